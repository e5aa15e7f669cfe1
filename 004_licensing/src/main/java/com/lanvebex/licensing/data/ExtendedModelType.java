package com.lanvebex.licensing.data;

/**
 * The model of a license as requested from or shown by the server, one per ModelType of the
 * same name.
 */
public enum ExtendedModelType
{
	ConcurrentUser, NamedUser, Token, Site, Credit;

	/** The extended model of a plain model. */
	public static ExtendedModelType get(ModelType modelType)
	{
		return valueOf(modelType.name());
	}
}
