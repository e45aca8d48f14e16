// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.ordering.IComparator;

import java.io.Serializable;
import java.util.Properties;

public class LevelInfo implements ILevelInfo, Serializable {

	private static final long serialVersionUID = 1L;

	/** Orders members by their natural order, values of different classes by class name, null first. */
	public static final IComparator<Object> NATURAL_ORDER = new NaturalOrderComparator();

	protected final String name;
	protected final Properties properties;
	protected final int ordinal;
	protected final IField field;
	protected final IComparator<Object> comparator;
	protected final ClassificationType classificationType;
	protected final LevelType levelType;
	protected final Properties memberProperties;
	protected final IHierarchyInfo hierarchyInfo;

	public LevelInfo(String name, Properties properties, int ordinal, IField field, IComparator<Object> comparator,
			ClassificationType classificationType, LevelType levelType, Properties memberProperties, IHierarchyInfo hierarchyInfo) {
		this.name = name;
		this.properties = properties;
		this.ordinal = ordinal;
		this.field = field;
		this.comparator = comparator == null ? NATURAL_ORDER : comparator;
		this.classificationType = classificationType == null ? ClassificationType.REGULAR : classificationType;
		this.levelType = levelType == null ? LevelType.REGULAR : levelType;
		this.memberProperties = memberProperties;
		this.hierarchyInfo = hierarchyInfo;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchyInfo;
	}

	@Override
	public IField getField() {
		return field;
	}

	@Override
	public IComparator<Object> getComparator() {
		return comparator;
	}

	@Override
	public ClassificationType getClassificationType() {
		return classificationType;
	}

	@Override
	public LevelType getLevelType() {
		return levelType;
	}

	@Override
	public Properties getMemberProperties() {
		return memberProperties;
	}

	@Override
	public Object getUnknownMemberDiscriminator() {
		return field == null ? null : field.getDefaultValue();
	}

	@Override
	public String toString() {
		return "Level " + name + " [" + ordinal + "]";
	}

	protected static class NaturalOrderComparator implements IComparator<Object> {

		private static final long serialVersionUID = 1L;

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public int compare(Object a, Object b) {
			if (a == b) {
				return 0;
			} else if (a == null || b == null) {
				return a == null ? -1 : 1;
			} else if (a.getClass() == b.getClass() && a instanceof Comparable) {
				return ((Comparable) a).compareTo(b);
			} else if (a.getClass() != b.getClass()) {
				return a.getClass().getName().compareTo(b.getClass().getName());
			}
			return a.toString().compareTo(b.toString());
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof NaturalOrderComparator;
		}

		@Override
		public int hashCode() {
			return NaturalOrderComparator.class.hashCode();
		}
	}
}
