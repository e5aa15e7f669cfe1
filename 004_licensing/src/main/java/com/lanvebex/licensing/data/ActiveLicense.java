/*
 * Holds a serializable record of one license a server serves: its editor, feature, model type,
 * license id, customer fields, a quantity and an in-use count. Every field is final and set once
 * in the constructor. The getters only read the fields back.
 */
package com.lanvebex.licensing.data;

import java.io.Serializable;

/**
 * A license the server is currently serving, with its quantity and how much of it is in use.
 */
public class ActiveLicense implements Serializable
{
	/**
	 * This value is kept at 1L; changing it makes instances serialized with the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private final UID editorId;
	private final String editorName;
	private final String feature;
	private final ModelType modelType;
	private final UID licenseId;
	private final String customerId;
	private final String customerSite;
	private final String customerCountry;
	/**
	 * The constructor takes quantity and inuse as given. It checks neither their sign nor that
	 * inuse stays within quantity.
	 */
	private final int quantity;
	private final int inuse;

	public ActiveLicense(UID editorId, String editorName, String feature, ModelType modelType, UID licenseId, String customerId,
			String customerSite, String customerCountry, int quantity, int inuse)
	{
		this.editorId = editorId;
		this.editorName = editorName;
		this.feature = feature;
		this.modelType = modelType;
		this.licenseId = licenseId;
		this.customerId = customerId;
		this.customerSite = customerSite;
		this.customerCountry = customerCountry;
		this.quantity = quantity;
		this.inuse = inuse;
	}

	public UID getEditorId()
	{
		return editorId;
	}

	public String getEditorName()
	{
		return editorName;
	}

	public String getFeature()
	{
		return feature;
	}

	public ModelType getModelType()
	{
		return modelType;
	}

	public UID getLicenseId()
	{
		return licenseId;
	}

	public String getCustomerId()
	{
		return customerId;
	}

	public String getCustomerSite()
	{
		return customerSite;
	}

	public String getCustomerCountry()
	{
		return customerCountry;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public int getInuse()
	{
		return inuse;
	}
}
