package com.lanvebex.licensing.data;

/**
 * A model type under an editor in the license tree; its children are LicenseTreeFeature nodes.
 */
public class LicenseTreeModelType extends LicenseTreeNode
{
	private static final long serialVersionUID = 1L;

	private final ModelType modelType;

	public LicenseTreeModelType(ModelType modelType)
	{
		this.modelType = modelType;
	}

	@Override
	public String getNodeName()
	{
		return modelType.name();
	}

	public ModelType getModelType()
	{
		return modelType;
	}
}
