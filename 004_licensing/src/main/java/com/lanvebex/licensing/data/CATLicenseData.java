package com.lanvebex.licensing.data;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One license: the fields of the clear-text part of its license file (see
 * LICENSE-FILE-FORMAT.md and CATLicenseDataParser) and the whole file (getRawData), which is what
 * is sent to a server to enroll it. Keys of the clear text that are no field of this class form
 * the key/value section (getKeys, getValues, getKeyValue, getKeyValueMap), in file order.
 */
public class CATLicenseData implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Marks the end of the clear text of a license file, current format. */
	public static final byte[] BLOCKSEPARATOR_2_1 = "\n-----BLOCK 2.1-----".getBytes(StandardCharsets.ISO_8859_1);
	/** Marks the end of the clear text of a license file, older format. */
	public static final byte[] BLOCKSEPARATOR_2_0 = "\n-----BLOCK 2.0-----".getBytes(StandardCharsets.ISO_8859_1);
	/** The editor of the product's own licenses (default editor of nomad requests). */
	public static final UID EditorV6UID = UID.fromString("5E756A80-1C80-478D-B83A-1D5913677621");

	private UID licenseId, editorId;
	private String editorName, feature;
	private ModelType modelType;
	private LicenseType licenseType;
	private CommercialType commercialType;
	private int quantity, release, maxUsageDuration, maxUsagePeriod;
	private int repGroupIndex, repFileIndex, repFileQuantity;
	private long startDate, endDate, maxReleaseDate, generationDate;
	private long computerId, computerId2, computerId3, generatorId;
	private String computerName, customerSite, customerCountry, customerId, genCompany;
	private String[] additionalInfos;
	private LinkedHashMap<String, String> keyValues = new LinkedHashMap<String, String>();
	private byte[] rawData;

	/** An empty record, filled with the setters. */
	public CATLicenseData()
	{
	}

	/**
	 * Reads a license from the key/value pairs of its clear text, in file order.
	 * @throws IllegalArgumentException (or java.time.DateTimeException) when a required key is
	 *         missing or a value has not the form of its key
	 */
	public CATLicenseData(Map<String, String> clearText, byte[] rawData)
	{
		LinkedHashMap<String, String> f = new LinkedHashMap<String, String>(clearText);
		licenseId = UID.fromString(required(f, "LicenseId"));
		editorId = UID.fromString(required(f, "EditorId"));
		feature = required(f, "Feature");
		modelType = ModelType.valueOf(required(f, "Model"));
		editorName = f.remove("Editor");
		String s;
		if( (s = f.remove("LicenseType")) != null )
			licenseType = LicenseType.valueOf(s);
		if( (s = f.remove("CommercialType")) != null )
			commercialType = CommercialType.valueOf(s);
		quantity = number(f.remove("Quantity"));
		release = number(f.remove("Release"));
		maxUsageDuration = number(f.remove("MaxUsageDuration"));
		maxUsagePeriod = number(f.remove("MaxUsagePeriod"));
		repGroupIndex = number(f.remove("RepGroupIndex"));
		repFileIndex = number(f.remove("RepFileIndex"));
		repFileQuantity = number(f.remove("RepFileQuantity"));
		startDate = date(f.remove("StartDate"));
		endDate = date(f.remove("EndDate"));
		maxReleaseDate = date(f.remove("MaxReleaseDate"));
		generationDate = date(f.remove("GenerationDate"));
		computerId = hex(f.remove("ComputerId"));
		computerId2 = hex(f.remove("ComputerId1"));
		computerId3 = hex(f.remove("ComputerId2"));
		generatorId = hex(f.remove("GeneratorId"));
		computerName = f.remove("ComputerName");
		// callers compare the customer fields without a null check: "" when the file names none
		customerSite = Objects.toString(f.remove("CustomerSite"), "");
		customerCountry = Objects.toString(f.remove("CustomerCountry"), "");
		customerId = Objects.toString(f.remove("CustomerId"), "");
		genCompany = f.remove("GenCompany");
		List<String> infos = new ArrayList<String>();
		while( (s = f.remove("AdditionalInfo" + infos.size())) != null )
			infos.add(s);
		if( !infos.isEmpty() )
			additionalInfos = infos.toArray(new String[infos.size()]);
		keyValues = f;
		this.rawData = rawData;
	}

	/** A copy of another license (for subclasses that add to it). */
	protected CATLicenseData(CATLicenseData o)
	{
		licenseId = o.licenseId; editorId = o.editorId; editorName = o.editorName; feature = o.feature;
		modelType = o.modelType; licenseType = o.licenseType; commercialType = o.commercialType;
		quantity = o.quantity; release = o.release; maxUsageDuration = o.maxUsageDuration; maxUsagePeriod = o.maxUsagePeriod;
		repGroupIndex = o.repGroupIndex; repFileIndex = o.repFileIndex; repFileQuantity = o.repFileQuantity;
		startDate = o.startDate; endDate = o.endDate; maxReleaseDate = o.maxReleaseDate; generationDate = o.generationDate;
		computerId = o.computerId; computerId2 = o.computerId2; computerId3 = o.computerId3; generatorId = o.generatorId;
		computerName = o.computerName; customerSite = o.customerSite; customerCountry = o.customerCountry;
		customerId = o.customerId; genCompany = o.genCompany; additionalInfos = o.additionalInfos;
		keyValues = new LinkedHashMap<String, String>(o.keyValues); rawData = o.rawData;
	}

	private static String required(Map<String, String> f, String key)
	{
		String v = f.remove(key);
		if( v == null || v.isEmpty() )
			throw new IllegalArgumentException("missing " + key);
		return v;
	}

	private static int number(String v)
	{
		return v == null ? 0 : Integer.parseInt(v);
	}

	/** Epoch milliseconds, yyyy-MM-dd (UTC midnight) or an ISO instant (2024-05-01T12:00:00Z). */
	private static long date(String v)
	{
		if( v == null )
			return 0;
		if( v.matches("-?\\d+") )
			return Long.parseLong(v);
		if( v.length() == 10 )
			return LocalDate.parse(v).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		return Instant.parse(v).toEpochMilli();
	}

	private static long hex(String v)
	{
		return v == null ? 0 : Long.parseUnsignedLong(v, 16);
	}

	/** True when this license was generated after other, or other is null. */
	public boolean isNewer(CATLicenseData other)
	{
		return other == null || generationDate > other.generationDate;
	}

	/** The value of a key of the key/value section, or defaultValue. */
	public String getKeyValue(String key, String defaultValue)
	{
		String v = keyValues.get(key);
		return v == null ? defaultValue : v;
	}

	/** The key/value section (String to String), in file order. */
	@SuppressWarnings("rawtypes")
	public Map getKeyValueMap()
	{
		return keyValues;
	}

	public String[] getKeys()
	{
		return keyValues.keySet().toArray(new String[keyValues.size()]);
	}

	/** The values of the key/value section, in the order of getKeys. */
	public String[] getValues()
	{
		return keyValues.values().toArray(new String[keyValues.size()]);
	}

	public UID getLicenseId() { return licenseId; }
	public UID getEditorId() { return editorId; }
	public String getEditorName() { return editorName; }
	public String getFeature() { return feature; }
	public ModelType getModelType() { return modelType; }
	public ExtendedModelType getExtendedModelType() { return ExtendedModelType.get(modelType); }
	public LicenseType getLicenseType() { return licenseType; }
	public CommercialType getCommercialType() { return commercialType; }
	public int getQuantity() { return quantity; }
	public int getRelease() { return release; }
	public int getMaxUsageDuration() { return maxUsageDuration; }
	public int getMaxUsagePeriod() { return maxUsagePeriod; }
	public int getRepGroupIndex() { return repGroupIndex; }
	public int getRepFileIndex() { return repFileIndex; }
	public int getRepFileQuantity() { return repFileQuantity; }
	public long getStartDate() { return startDate; }
	public long getEndDate() { return endDate; }
	public long getMaxReleaseDate() { return maxReleaseDate; }
	public long getGenerationDate() { return generationDate; }
	/** The target id the license is for; for failover, the first of three. */
	public long getComputerId() { return computerId; }
	/** Second failover target id (key ComputerId1). */
	public long getComputerId2() { return computerId2; }
	/** Third failover target id (key ComputerId2). */
	public long getComputerId3() { return computerId3; }
	public long getGeneratorId() { return generatorId; }
	public String getComputerName() { return computerName; }
	public String getCustomerSite() { return customerSite; }
	public String getCustomerCountry() { return customerCountry; }
	public String getCustomerId() { return customerId; }
	public String getGenCompany() { return genCompany; }
	/** The AdditionalInfo0..n values, or null when there is none. */
	public String[] getAdditionalInfos() { return additionalInfos; }
	/** The whole license file. */
	public byte[] getRawData() { return rawData; }

	public void setEditorName(String editorName) { this.editorName = editorName; }
	public void setEditorId(UID editorId) { this.editorId = editorId; }
	public void setCustomerId(String customerId) { this.customerId = customerId; }
	public void setFeature(String feature) { this.feature = feature; }
	public void setQuantity(int quantity) { this.quantity = quantity; }
	public void setEndDate(long endDate) { this.endDate = endDate; }
	public void setMaxReleaseDate(long maxReleaseDate) { this.maxReleaseDate = maxReleaseDate; }
	public void setModelType(ModelType modelType) { this.modelType = modelType; }
	public void setRelease(int release) { this.release = release; }
}
