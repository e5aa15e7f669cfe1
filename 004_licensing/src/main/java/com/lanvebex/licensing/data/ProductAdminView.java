package com.lanvebex.licensing.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * A licensed product in the usage report. Binary record (tag 'F'): product (UTF), release (int),
 * customer id (UTF), commercial type (boolean present, then UTF), model (ModelType), count,
 * in use (int each), max release date, expiration date (long each).
 */
public class ProductAdminView implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String product;
	private final int release;
	private final String customerId;
	private final String commercialType;
	private final ModelType licenseModel;
	private final int count;
	private final int inuse;
	private final long maxReleaseDate;
	private final long expirationDate;

	/** The product of a license, count of it of which inuse are in use. */
	public ProductAdminView(CATLicenseData license, int count, int inuse)
	{
		this(license.getFeature(), license.getRelease(), license.getCustomerId() == null ? "" : license.getCustomerId(),
				license.getCommercialType() == null ? null : license.getCommercialType().name(), license.getModelType(), count, inuse,
				license.getMaxReleaseDate(), license.getEndDate());
	}

	private ProductAdminView(String product, int release, String customerId, String commercialType, ModelType licenseModel, int count,
			int inuse, long maxReleaseDate, long expirationDate)
	{
		this.product = product;
		this.release = release;
		this.customerId = customerId;
		this.commercialType = commercialType;
		this.licenseModel = licenseModel;
		this.count = count;
		this.inuse = inuse;
		this.maxReleaseDate = maxReleaseDate;
		this.expirationDate = expirationDate;
	}

	public static ProductAdminView readFrom(DataInput in) throws IOException
	{
		String product = in.readUTF();
		int release = in.readInt();
		String customerId = in.readUTF();
		String commercialType = in.readBoolean() ? in.readUTF() : null;
		ModelType model = ModelType.readFrom(in);
		int count = in.readInt();
		int inuse = in.readInt();
		long maxReleaseDate = in.readLong();
		return new ProductAdminView(product, release, customerId, commercialType, model, count, inuse, maxReleaseDate, in.readLong());
	}

	public void writeTo(DataOutput out) throws IOException
	{
		out.writeUTF(product);
		out.writeInt(release);
		out.writeUTF(customerId);
		out.writeBoolean(commercialType != null);
		if( commercialType != null )
			out.writeUTF(commercialType);
		licenseModel.writeTo(out);
		out.writeInt(count);
		out.writeInt(inuse);
		out.writeLong(maxReleaseDate);
		out.writeLong(expirationDate);
	}

	/** The feature name. */
	public String getProduct()
	{
		return product;
	}

	public int getRelease()
	{
		return release;
	}

	public String getCustomerId()
	{
		return customerId;
	}

	/** The CommercialType name, null when the license has none. */
	public String getCommercialType()
	{
		return commercialType;
	}

	public ModelType getLicenseModel()
	{
		return licenseModel;
	}

	public int getCount()
	{
		return count;
	}

	public int getInuse()
	{
		return inuse;
	}

	public long getMaxReleaseDate()
	{
		return maxReleaseDate;
	}

	public long getExpirationDate()
	{
		return expirationDate;
	}
}
