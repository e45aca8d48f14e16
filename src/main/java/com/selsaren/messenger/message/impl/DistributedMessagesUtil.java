package com.selsaren.messenger.message.impl;

import com.selsaren.pivot.cube.hierarchy.measures.impl.AProxyMeasure;
import com.selsaren.pivot.cube.hierarchy.measures.impl.DistributedMeasuresUtil;
import com.selsaren.pivot.cube.hierarchy.measures.impl.DistributedPostProcessedMeasure;
import com.selsaren.pivot.cube.hierarchy.measures.impl.ProxyPostProcessedMeasure;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.axis.impl.AxisDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.measure.impl.MeasureDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisHierarchyExchanger;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.SerializationUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Serializer/deserializer for the distributed messages family.
 * 
 */
public class DistributedMessagesUtil {
	
	public static final int DEFAULT_OUTPUT_SIZE = 10_000_000;
	
	/**
	 * Reads an element count from the stream.
	 * @param in The input stream to read from
	 * @return The non-negative count
	 * @throws IOException Any IO problems, or a negative count
	 */
	private static int readCount(ObjectInput in) throws IOException {
		// A negative count would make the reading loops run zero times and leave the stream out of
		// step, so it is rejected at once.
		final int count = in.readInt();
		if (count < 0) {
			throw new StreamCorruptedException("Negative element count: " + count);
		}
		return count;
	}
	
	/**
	 * Serialize this member's descendants, up to the leaf, using DFS-search
	 * @param member The member to write
	 * @param out The outputstream to write the member to
	 * @throws IOException
	 */
	public static void recursiveWriteChildren(final IAxisHierarchy localHierarchy, final IAxisMember member, final ObjectOutput out) throws IOException {
		// Layout per member: true, the child's discriminator and that child's subtree, repeated
		// for each child, then a closing false. For example, root with children A (child A1) and B
		// gives true A true A1 false false true B false false. Recursion depth equals the
		// hierarchy depth.
		final Iterator<? extends IAxisMember> it = localHierarchy.getChildrenIterator(member);
		while (it.hasNext()) {
			// There are more members
			out.writeBoolean(true);
			final IAxisMember child = it.next();
			// Write the child
			SerializationUtil.writeDiscriminator(out, child.getDiscriminator());
			// Write the descendants of this child
			recursiveWriteChildren(localHierarchy, child, out);
		}
		// No more members
		out.writeBoolean(false);
	}
	
	/**
	 * Serialize the given dimensions.
	 * 
	 * @param dimensions The hierarchies beans
	 * @param out The outputstream to write to
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void serializeDimensions(final String applicationId,
			final List<? extends IDimension<? extends IHierarchy>> dimensions,
			ObjectOutput out,
			IMeasuresProvider measuresProvider,
			boolean serializeHierarchyMembers,
			boolean useApplicationMeasureGroups, 
			boolean useApplicationMeasureNames,
			boolean useApplicationMeasureGroupsSuffix,
			boolean allPostProcessorsAreDistributed) throws IOException {
		// The list must be non-empty, because get(0) below throws on an empty list even after the
		// count is written.
		final int numDimensions = dimensions.size();
		out.writeInt(numDimensions);
		// First dimension has to be the measures dimension
		if (dimensions.get(0) != null) {
			out.writeBoolean(true);
			serializeMeasureDimension(applicationId, (IDimension) dimensions.get(0), out, measuresProvider, useApplicationMeasureGroups, useApplicationMeasureNames, useApplicationMeasureGroupsSuffix, allPostProcessorsAreDistributed);
		} else {
			out.writeBoolean(false);
		}
		for (int d = 1; d < numDimensions; ++d) {
			serializeAxisDimension(applicationId, (IDimension) dimensions.get(d), out, serializeHierarchyMembers, useApplicationMeasureGroups, useApplicationMeasureGroupsSuffix);
		}
	}
	
	/**
	 * Retrieve the distribution beans from the given input stream
	 * @param in Input stream to read from
	 * @return The hierarchies distribution beans
	 */
	public static List<IDimension<? extends IHierarchy>> deserializeDimensions(ObjectInput in, boolean deserializeHierarchyMembers) throws IOException, ClassNotFoundException {
		// The index-0 flag is read whatever the count is, so the result always has at least one
		// entry, possibly null.
		final int numDimensions = readCount(in);
		List<IDimension<? extends IHierarchy>> dimensions = new ArrayList<>();
		// First dimension has to be the measures dimension
		if (in.readBoolean()) {
			dimensions.add(deserializeMeasureDimension(in));
		} else {
			dimensions.add(null);
		}
		// Axis hierarchies
		for (int d = 1; d < numDimensions; ++d) {
			dimensions.add(deserializeAxisDimension(in, deserializeHierarchyMembers));
		}
		return dimensions;
	}
	
	/**
	 * Serialize an {@link IDimension} containing {@link IMeasureHierarchy}. All measures on the specified
	 * {@code dimension} are converted to {@link AProxyMeasure}s.
	 * <p>
	 * <b>Note:</b> The {@link IDimension#getDefaultHierarchy()} will be the only hierarchy written.  
	 * @param applicationId The current application's ID
	 * @param dimension The dimension to serialize
	 * @param out The output stream to write to
	 * @param measuresProvider The provider to use to create {@link AProxyMeasure}
	 * @param allPostProcessorsAreDistributed If true all post processors are converted to distributed.
	 */
	public static void serializeMeasureDimension(String applicationId,
			IDimension<? extends IMeasureHierarchy> dimension,
			ObjectOutput out,
			IMeasuresProvider measuresProvider,
			boolean useApplicationMeasureGroups, 
			boolean useApplicationMeasureNames,
			boolean useApplicationMeasureGroupsSuffix,
			boolean allPostProcessorsAreDistributed) throws IOException {
		
		// Only the unfiltered default hierarchy is written, so other hierarchies of this dimension
		// are dropped.
		final IMeasureHierarchy measureHierarchy = MeasuresUtil.getUnfilteredMeasureHierarchy(Collections.singletonList(dimension.getDefaultHierarchy()));
		serializeMeasureHierarchy(applicationId, measureHierarchy, out, measuresProvider, useApplicationMeasureGroups, useApplicationMeasureNames, useApplicationMeasureGroupsSuffix, allPostProcessorsAreDistributed);
	}
	
	/**
	 * Deserialize the measure dimension bean.
	 * @param in The input stream to read from
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IDimension<? extends IMeasureHierarchy> deserializeMeasureDimension(ObjectInput in) throws IOException, ClassNotFoundException  {
		final IMeasureHierarchy measureHierarchy = deserializeMeasureHierarchy(in);
		// The dimension info is taken from the hierarchy info, as the stream carries no separate
		// dimension info here.
		return (IDimension) new MeasureDimension(Collections.singletonList(measureHierarchy), measureHierarchy.getHierarchyInfo().getDimensionInfo());
	}

	/**
	 * Serialize an {@link IMeasureHierarchy} then writes down an the array of {@link IMeasureMember}. 
	 * All measures on the specified {@code measureHierarchy} are converted to {@link AProxyMeasure}s.
	 * @param applicationId The current application ID
	 * @param measureHierarchy The hierarchy to serialize
	 * @param out The output stream to write to
	 * @param measuresProvider The provider to use to create {@link AProxyMeasure}
	 * @param allPostProcessorsAreDistributed If true all post processors are converted to distributed.
	 */
	public static void serializeMeasureHierarchy(String applicationId,
			IMeasureHierarchy measureHierarchy,
			ObjectOutput out,
			IMeasuresProvider measuresProvider,
			boolean useApplicationMeasureGroups,
			boolean useApplicationMeasureNames,
			boolean useApplicationMeasureGroupsSuffix,
			boolean allPostProcessorsAreDistributed) throws IOException {
		out.writeObject(measureHierarchy.getHierarchyInfo());
		final List<? extends IMeasureMember> measureMembers = measureHierarchy.retrieveMembers();
		final List<AProxyMeasure> clonedMembers = new ArrayList<>(measureMembers.size());
		for (IMeasureMember measure : measureMembers) {
			AProxyMeasure toAdd;
			// Native measures always carry the application ID. Other measures carry it only when
			// useApplicationMeasureNames is set.
			if (MeasuresUtil.isNativeMeasure(measure) == false) {
				if(useApplicationMeasureNames) {
					// Use the application ID
					toAdd = DistributedMeasuresUtil.createProxyMeasure(measure, measuresProvider, applicationId, allPostProcessorsAreDistributed);
				} else {
					// Use the actual measure ID
					toAdd = DistributedMeasuresUtil.createProxyMeasure(measure, measuresProvider, allPostProcessorsAreDistributed);
				}
			} else {
				// Native Measures
				toAdd = DistributedMeasuresUtil.createProxyMeasure(measure, measuresProvider, applicationId, allPostProcessorsAreDistributed);
			}

			// useApplicationMeasureGroups wins over the suffix option. With the suffix option,
			// group "Risk" and application "APP1" become "Risk.APP1", and a null group stays null.
			// With neither flag, the proxy keeps whatever group createProxyMeasure gave it.
			if (useApplicationMeasureGroups) {
				toAdd.setGroup(applicationId);
			} else if (useApplicationMeasureGroupsSuffix) {
				final String originalGroup = measure.getGroup();
				final String newGroup = originalGroup != null ? originalGroup.concat("." + applicationId): null;
				toAdd.setGroup(newGroup);
			}
			
			clonedMembers.add(toAdd);
		}
		// The count is written only after every proxy is built, so a failure while building writes
		// no partial list.
		out.writeInt(clonedMembers.size());
		for (IMeasureMember m : clonedMembers) {
			out.writeObject(m);
		}
	}
	
	/**
	 * Deserialize an {@link IMeasureHierarchy} that was serialized by {@link #serializeMeasureHierarchy(String, IMeasureHierarchy, ObjectOutput, IMeasuresProvider, boolean, boolean, boolean, boolean)}
	 * If the input stream contains a {@link ProxyPostProcessedMeasure} it will be replaced by a {@link DistributedPostProcessedMeasure} of the
	 * same type. If not the {@link AProxyMeasure} is kept as is.
	 * @param in The input stream to read from
	 * @return A reconstructed {@link IMeasureHierarchy} with either {@link AProxyMeasure}s and/or {@link DistributedPostProcessedMeasure}s
	 * depending on whether the serialized hierarchy contained {@link ProxyPostProcessedMeasure} or not.
	 * @throws IOException Any IO problems
	 * @throws ClassNotFoundException Post processor class not found during deserialise (post processor classes must be on the local classpath)
	 */
	public static IMeasureHierarchy deserializeMeasureHierarchy(ObjectInput in) throws IOException, ClassNotFoundException {
		final IHierarchyInfo hInfo = (IHierarchyInfo) in.readObject();
		final int numMeasures = readCount(in);
		final List<IMeasureMember> measures = new ArrayList<>();
		for (int m = 0; m < numMeasures; ++m) {
			// Every entry must be an AProxyMeasure or the cast fails. Post-processed proxies are
			// rebuilt as DistributedPostProcessedMeasure, with null properties turned into an
			// empty Properties.
			final AProxyMeasure proxy = (AProxyMeasure) in.readObject();
			if (proxy instanceof ProxyPostProcessedMeasure) {
				// Retrieve properties
				final Properties postProcessorProperties = proxy.getProperties() == null ? new Properties() : proxy.getProperties();
				// Create distributed post processed measure using same remote post processor.
				final DistributedPostProcessedMeasure<?> postProcessedMeasure = new DistributedPostProcessedMeasure<>(proxy.getName(),
						((ProxyPostProcessedMeasure) proxy).getPostProcessorType(), proxy.getFolder(), proxy.getGroup(), proxy.isVisible());
				postProcessedMeasure.setProperties(postProcessorProperties);
				postProcessedMeasure.setApplication(proxy.getApplication());
				measures.add(postProcessedMeasure);
			} else {
				measures.add(proxy);
			}
		}
		return new MeasureHierarchy(hInfo, measures);
	}
	
	/**
	 * Serialize an {@link IDimension} containing {@link IAxisHierarchy}
	 * @param dimension The IDimension to serialize
	 * @param out The output stream to write to
	 * @param serializeHierarchyMembers Whether the hierarchy members should be serialized. 
	 */
	public static  void serializeAxisDimension(String applicationId, 
			IDimension<? extends IAxisHierarchy> dimension, 
			ObjectOutput out, 
			boolean serializeHierarchyMembers, 
			boolean useApplicationMeasureGroups, 
			boolean useApplicationMeasureGroupsSuffix) throws IOException {
		
		// Stream order is hierarchy count, hierarchies, dimension info, then default hierarchy
		// name, and deserializeAxisDimension reads in that order.
		final List<? extends IAxisHierarchy> hierarchies = dimension.getHierarchies();
		out.writeInt(hierarchies.size());
		for (IAxisHierarchy hierarchy : hierarchies) {
			serializeAxisHierarchy(hierarchy, out, serializeHierarchyMembers);
		}
		// Retrieve the dimension info and decorate it with an application measure group.
		final IDimensionInfo dimInfo = computeDimensionInfo(applicationId, dimension, useApplicationMeasureGroups, useApplicationMeasureGroupsSuffix);
		out.writeObject(dimInfo);
		out.writeUTF(dimension.getDefaultHierarchy().getName());
	}
	
	/**
	 * The same precedence as for measures applies: the application group alone, else each group
	 * suffixed with "." plus the application ID, else the original groups. In the suffix branch
	 * every group must be non-null, since concat is called on it.
	 */
	public static IDimensionInfo computeDimensionInfo(final String applicationId, IDimension<? extends IAxisHierarchy> dimension, boolean useApplicationMeasureGroups, boolean useApplicationMeasureGroupsSuffix) {
		final Set<String> newMeasureGroups;
		if(useApplicationMeasureGroups) {
			// The application ID is the only group
			newMeasureGroups = Collections.singleton(applicationId);
		} else if(useApplicationMeasureGroupsSuffix){
			final Set<String> oldGroups = dimension.getDimensionInfo().getGroups();
			final HashSet<String> newGroups = new HashSet<>();
			for (String group: oldGroups) {
				group = group.concat("." + applicationId);
				newGroups.add(group);
			}
			newMeasureGroups = newGroups;
		} else {
			// Keep the original groups
			newMeasureGroups = dimension.getDimensionInfo().getGroups();
		}
		return new DimensionInfo(
				dimension.getName(),
				dimension.getProperties(),
				dimension.getOrdinal(),
				newMeasureGroups,
				dimension.getDimensionInfo().isVisible(),
				dimension.getDimensionInfo().getDimensionType()
				);
	}
	
	
	/**
	 * Deserialize an {@link IDimension} containing {@link IAxisHierarchy}
	 * @param in The input stream to read from
	 * @param deserializeHierarchyMembers Whether the input should contain hierarchies with members (true) or only hierarchy metadata (false)
	 * @throws IOException Any IO problems
	 * @throws ClassNotFoundException Unknown class
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static  IDimension<? extends IAxisHierarchy> deserializeAxisDimension(ObjectInput in, boolean deserializeHierarchyMembers) throws IOException, ClassNotFoundException{
		final int numHierarchies = readCount(in);
		final List<IAxisHierarchy> hierarchies = new ArrayList<>();
		for (int h = 0; h < numHierarchies; ++h) {
			hierarchies.add(deserializeAxisHierarchy(in, deserializeHierarchyMembers));
		}
		final IDimensionInfo info = (IDimensionInfo) in.readObject();
		final String defaultHierarchy = in.readUTF();
		return (IDimension) new AxisDimension(hierarchies, info, defaultHierarchy);
	}
	
	/**
	 * Serialize the given hierarchies. The measure hierarchy is never written.
	 * @param hierarchies The hierarchies to write, may be null
	 * @param out The output stream to write to
	 * @param serializeHierarchyMembers Whether the hierarchy members should be serialized
	 * @throws IOException
	 */
	public static void serializeHierarchies(final List<? extends IHierarchy> hierarchies,
			ObjectOutput out,
			final boolean serializeHierarchyMembers) throws IOException {
		// The leading boolean tells a null list (false) from a present one, including an empty
		// one.
		if (hierarchies == null) {
			out.writeBoolean(false);
			return; // Nothing to do.
		}
		out.writeBoolean(true);

		final int numHierarchies = hierarchies.size();
		out.writeInt(numHierarchies);

		// Measure hierarchy
		{
			// Skip because this operation is not supported yet.
			out.writeBoolean(false);
		}
		// Entries from index 1 must be IAxisHierarchy or null, or the cast throws
		// ClassCastException.
		for (int h = 1; h < numHierarchies; ++h) {
			final IAxisHierarchy hierarchy = (IAxisHierarchy) hierarchies.get(h);
			if (hierarchy != null) {
				out.writeBoolean(true);
				serializeAxisHierarchy(hierarchy, out, serializeHierarchyMembers);
			} else {
				out.writeBoolean(false);
			}
		}
	}
	
	/**
	 * Deserialize 
	 * @param in The intput stream to read from 
	 * @return deserialized hierarchies
	 * @throws IOException Any IO problems
	 * @throws ClassNotFoundException Classes declared in the input could not be found in local classpath.
	 */
	public static List<IHierarchy> deserializeHierarchies(final ObjectInput in, final boolean deserializeHierarchyMembers) throws IOException, ClassNotFoundException {

		if (!in.readBoolean()) {
			// Not filled
			return null;
		}
		final int numHierarchies = readCount(in);
		final List<IHierarchy> hierarchies = new ArrayList<>();

		// Measure hierarchy
		IHierarchy measureHierarchy = null;
		// The measure flag is read even when the count is 0, matching the writer, which always
		// writes it.
		if(in.readBoolean()) {
			measureHierarchy = deserializeMeasureHierarchy(in);
		}
		// With a count of 0 the result is an empty list rather than null.
		if (numHierarchies > 0) {
			hierarchies.add(measureHierarchy);
		}
		// Axis hierarchies
		for (int h = 1; h < numHierarchies; ++h) {
			if(in.readBoolean()) {
				hierarchies.add(deserializeAxisHierarchy(in, deserializeHierarchyMembers));
			} else {
				hierarchies.add(null);
			}
		}
		return hierarchies;
	}
	
	/**
	 * @param hierarchy The hierarchy bean to write
	 * @param out The outputstream to wite to
	 * @throws IOException Any IO problems
	 */
	public static void serializeAxisHierarchy(IAxisHierarchy hierarchy, ObjectOutput out, boolean serializeHierarchyMembers) throws IOException {
		// Write the hierarchy info bean
		final IHierarchyInfo hInfo = hierarchy.getHierarchyInfo();
		out.writeObject(hInfo);

		// Write the levels
		serializeLevelsInfo(hierarchy.getLevels(), out);
		// Write the members
		if(serializeHierarchyMembers) {
				// Start at the root, that is the hierarchy itself
			final IAxisMember root = hierarchy.retrieveMembers(-1).get(0);
			recursiveWriteChildren(hierarchy, root, out);
		}
	}
	
	/**
	 * Deserialize an axis hierarchy bean
	 * @param in The inputstream to read from
	 * @return The hierarchy bean
	 * @throws IOException Any IO problems
	 * @throws ClassNotFoundException Unknown class
	 */
	public static IAxisHierarchy deserializeAxisHierarchy(ObjectInput in, boolean deserializeHierarchyMembers) throws IOException, ClassNotFoundException {
		final IHierarchyInfo info = (IHierarchyInfo) in.readObject();
		final List<ILevelInfo> levelsInfo = deserializeLevelsInfo(in);
		final AxisHierarchyExchanger exchanger = new AxisHierarchyExchanger(info, levelsInfo);
		// This flag must match the serializeHierarchyMembers value used when writing, because the
		// stream does not record whether members follow. A mismatch leaves every later read out of
		// step.
		if(deserializeHierarchyMembers) {
			exchanger.addMembersFromInputStream(in);
		}
		return exchanger;
	}
	
	/**
	 * Writes the levels to the stream
	 * @param levels The levels to write
	 * @param out Outputstream to write to
	 * @throws IOException Any IO problems
	 */
	public static void serializeLevelsInfo(List<? extends ILevel> levels, ObjectOutput out) throws IOException {
		// Only level info is written, in the hierarchy's level order, and the reader rebuilds the
		// list in that same order.
		out.writeInt(levels.size());
		for (ILevel level : levels) {
			out.writeObject(level.getLevelInfo());
		}
	}
	
	/**
	 * Read levels from an object stream
	 * @param in Inputstream to read from
	 * @return The levels
	 * @throws IOException Any IO problems
	 * @throws ClassNotFoundException Unknown Class
	 */
	public static List<ILevelInfo> deserializeLevelsInfo(ObjectInput in) throws IOException, ClassNotFoundException {
		final int numLevels = readCount(in);
		final List<ILevelInfo> info = new ArrayList<>();
		for (int l = 0; l < numLevels; ++l) {
			info.add((ILevelInfo) in.readObject());
		}
		return info;
	}

}
