package com.selsaren.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.AMeasureMember;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;

import java.util.List;
import java.util.Set;

/**
 * Abstract class of a proxy measure. Will be used on all proxy measures to add the application dependency.
 */
public abstract class AProxyMeasure extends AMeasureMember implements IDistributedMeasureMember {

	private static final long serialVersionUID = 1L;

	/** Continuous query handler keys. **/
	protected List<String> handlerKeys;

	/** UI display details. **/
	protected String folder;
	protected String group;

	/** Context dependencies. **/
	protected Set<Class<? extends IContextValue>> contextDependencies;

	/** Level information. **/
	protected ILevelInfo levelInfo;

	/** Is the measure visible? **/
	protected boolean visible;

	/** Application definition. **/
	protected IQueryClusterDefinition.IDistributedApplicationDefinition application;

	/**
	 * Constructor.
	 */
	public AProxyMeasure() {
		super(null);
	}

	/**
	 * Constructor of a proxy measure: retrieve description of the measure.
	 * 
	 * @param measure
	 *            the measure
	 * @param name
	 *            the name of the measure
	 */
	public AProxyMeasure(IMeasureMember measure, String name) {
		super(name);
		this.properties = measure.getProperties();
		this.handlerKeys = measure.getContinuousQueryHandlerKeys();
		this.folder = measure.getFolder();
		this.group = measure.getGroup();
		this.contextDependencies = measure.getContextDependencies();
		this.visible = measure.isVisible();
	}

	// === IMeasureMember implementation === //

	/**
	 * @return the handlerKeys
	 */
	@Override
	public List<String> getContinuousQueryHandlerKeys() {
		return this.handlerKeys;
	}

	/**
	 * @return the contextDependencies
	 */
	@Override
	public Set<Class<? extends IContextValue>> getContextDependencies() {
		return this.contextDependencies;
	}

	/**
	 * @return the folder
	 */
	@Override
	public String getFolder() {
		return this.folder;
	}

	/**
	 * @return whether the measure is visible
	 */
	@Override
	public boolean isVisible() {
		return this.visible;
	}

	public int getDataType() {
		return 128;
	}

	/**
	 * @return the group
	 */
	@Override
	public String getGroup() {
		return this.group;
	}

	@Override
	public String toString() {
		return this.name;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * @return the hierarchy information of the level of this measure
	 */
	public IHierarchyInfo getHierarchyInfo() {
		return getLevelInfo().getHierarchyInfo();
	}

	/**
	 * @return the level information
	 */
	public ILevelInfo getLevelInfo() {
		return this.levelInfo;
	}

	/**
	 * @param levelInfo
	 *            the level information to set
	 */
	public void setLevelInfo(ILevelInfo levelInfo) {
		this.levelInfo = levelInfo;
	}

	// === IDistributedMeasureMember implementation === //

	@Override
	public IQueryClusterDefinition.IDistributedApplicationDefinition getApplication() {
		return this.application;
	}

	@Override
	public void setApplication(IQueryClusterDefinition.IDistributedApplicationDefinition application) {
		this.application = application;

	}

}
