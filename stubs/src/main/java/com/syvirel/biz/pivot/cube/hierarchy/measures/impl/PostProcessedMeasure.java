// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.fwk.Registry;

import java.util.List;
import java.util.Set;

public class PostProcessedMeasure<AggregatedType> extends AMeasureMember implements IPostProcessedMeasure<AggregatedType> {

	private static final long serialVersionUID = 1L;

	protected final String postProcessorName;
	protected final String postProcessorPluginKey;
	protected final String folder;
	protected final String group;
	protected final boolean visible;
	protected ILevelInfo levelInfo;
	protected Set<Class<? extends IContextValue>> contextDependencies;
	protected List<String> continuousQueryHandlerKeys;

	public PostProcessedMeasure(String name, String postProcessorPluginKey, String folder, String group, boolean visible) {
		super(name);
		this.postProcessorName = name;
		this.postProcessorPluginKey = postProcessorPluginKey;
		this.folder = folder;
		this.group = group;
		this.visible = visible;
	}

	/** Creates the post-processor registered under the plugin key, from its name, the context and the measure's properties. */
	@SuppressWarnings("unchecked")
	public IPostProcessor<? extends AggregatedType> createPostProcessor(IPostProcessorCreationContext context) {
		return Registry.getExtendedPlugin(IPostProcessor.class).valueOf(postProcessorPluginKey)
				.create(postProcessorName, context, getProperties());
	}

	@Override
	public String getPostProcessorType() {
		return postProcessorPluginKey;
	}

	@Override
	public String getFolder() {
		return folder;
	}

	@Override
	public String getGroup() {
		return group;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	public ILevelInfo getLevelInfo() {
		return levelInfo;
	}

	public void setLevelInfo(ILevelInfo levelInfo) {
		this.levelInfo = levelInfo;
	}

	@Override
	public Set<Class<? extends IContextValue>> getContextDependencies() {
		return contextDependencies;
	}

	@Override
	public List<String> getContinuousQueryHandlerKeys() {
		return continuousQueryHandlerKeys;
	}
}
