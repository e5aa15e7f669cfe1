package com.lanvebex.licensing.data;

/**
 * An offline extraction of a license, carried in the process-name slot of a ClientInfo.
 * Text form: OFFLINE|license type|target id (hex)|expiration date (ms)|license id, e.g.
 * OFFLINE|Nodelock|1a2b3c|1700000000000|00000-00000-00000-00000-0000Z.
 */
public final class OfflineInfo
{
	private static final String PREFIX = "OFFLINE|";

	private final LicenseType licenseType;
	private final long targetId;
	private final long expirationDate;
	private final UID licenseId;

	public OfflineInfo(LicenseType licenseType, long targetId, long expirationDate, UID licenseId)
	{
		this.licenseType = licenseType;
		this.targetId = targetId;
		this.expirationDate = expirationDate;
		this.licenseId = licenseId;
	}

	/** Tells whether a process name holds an OfflineInfo. */
	public static boolean isOfflineInfo(String text)
	{
		return text.startsWith(PREFIX);
	}

	/**
	 * Parses the text form made by toString.
	 * @throws IllegalArgumentException when text is not that form
	 */
	public static OfflineInfo fromString(String text)
	{
		String[] f = text.split("\\|", -1);
		if( f.length != 5 || !isOfflineInfo(text) )
			throw new IllegalArgumentException("not an offline info: " + text);
		return new OfflineInfo(LicenseType.valueOf(f[1]), Long.parseUnsignedLong(f[2], 16), Long.parseLong(f[3]), UID.fromString(f[4]));
	}

	@Override
	public String toString()
	{
		return PREFIX + licenseType.name() + '|' + Long.toHexString(targetId) + '|' + expirationDate + '|' + licenseId.toProductId();
	}

	public LicenseType getLicenseType()
	{
		return licenseType;
	}

	public long getTargetId()
	{
		return targetId;
	}

	public long getExpirationDate()
	{
		return expirationDate;
	}

	public UID getLicenseId()
	{
		return licenseId;
	}
}
