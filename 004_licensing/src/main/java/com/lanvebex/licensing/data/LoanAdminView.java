/*
 * Holds one loan record of the usage report and converts it to and from its binary form. readFrom
 * builds an instance field by field, and writeTo emits the same fields in the same order, so the
 * two methods must always change together. The offline fields are read and written only when
 * hasOffline is true; otherwise they keep their defaults (null or 0). Every other member is a
 * plain getter or setter over these fields.
 */
package com.lanvebex.licensing.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * A consumer's loan of a license in the usage report, with its offline extraction if any.
 * Binary record (tag 'C'): consolidation, last user, last host (UTF each), granted date, last
 * used (long each), quantity, retention time, casual usage time (int each), in excess, has
 * offline (boolean each); with an offline extraction then: offline user, offline host (UTF
 * each), target id (long), offline license id (UID), offline granted and expiration dates (long
 * each), license type (ordinal byte).
 */
public class LoanAdminView implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String consolidation;
	private String lastUser;
	private String lastHost;
	private long grantedDate;
	private long lastUsed;
	private int quantity;
	private int retentionTime;
	private int casualUsageTime;
	private boolean inExcess;
	/**
	 * Decides whether the seven offline fields below are in the binary record, so set it together
	 * with them. When it is true, writeTo needs non-null offline names, offlineLicenseId and
	 * licenseType.
	 */
	private boolean hasOffline;
	private String offlineUserName;
	private String offlineHostName;
	private long offlineTargetId;
	private UID offlineLicenseId;
	private long offlineGrantedDate;
	private long offlineExpirationDate;
	private LicenseType licenseType;

	/**
	 * Reads the fields in exactly the order writeTo writes them; reading one out of place shifts
	 * every later field. The tag byte is not read here.
	 */
	public static LoanAdminView readFrom(DataInput in) throws IOException
	{
		LoanAdminView l = new LoanAdminView();
		l.consolidation = in.readUTF();
		l.lastUser = in.readUTF();
		l.lastHost = in.readUTF();
		l.grantedDate = in.readLong();
		l.lastUsed = in.readLong();
		l.quantity = in.readInt();
		l.retentionTime = in.readInt();
		l.casualUsageTime = in.readInt();
		l.inExcess = in.readBoolean();
		l.hasOffline = in.readBoolean();
		// The offline part follows only when the flag just read is true. When it is false, the
		// offline strings, the UID and licenseType stay null and the numbers stay 0.
		if( l.hasOffline )
		{
			l.offlineUserName = in.readUTF();
			l.offlineHostName = in.readUTF();
			l.offlineTargetId = in.readLong();
			l.offlineLicenseId = UID.readFrom(in);
			l.offlineGrantedDate = in.readLong();
			l.offlineExpirationDate = in.readLong();
			// readByte is signed, so a stored byte of 0x80 or more comes back negative. The check
			// rejects that, and with n LicenseType constants it also rejects any value of n or
			// more.
			int type = in.readByte();
			if( type < 0 || type >= LicenseType.values().length )
				throw new IOException("invalid license type " + type);
			l.licenseType = LicenseType.values()[type];
		}
		return l;
	}

	/**
	 * Writes no tag byte and mirrors readFrom's field order. writeUTF throws NullPointerException
	 * on a null string, so the three leading strings need values.
	 */
	public void writeTo(DataOutput out) throws IOException
	{
		out.writeUTF(consolidation);
		out.writeUTF(lastUser);
		out.writeUTF(lastHost);
		out.writeLong(grantedDate);
		out.writeLong(lastUsed);
		out.writeInt(quantity);
		out.writeInt(retentionTime);
		out.writeInt(casualUsageTime);
		out.writeBoolean(inExcess);
		out.writeBoolean(hasOffline);
		if( hasOffline )
		{
			out.writeUTF(offlineUserName);
			out.writeUTF(offlineHostName);
			out.writeLong(offlineTargetId);
			offlineLicenseId.writeTo(out);
			out.writeLong(offlineGrantedDate);
			out.writeLong(offlineExpirationDate);
			// The ordinal goes out as one byte, so reordering LicenseType constants changes the
			// meaning of records already stored.
			out.writeByte(licenseType.ordinal());
		}
	}

	/** The consolidation key (client internal id). */
	public String getConsolidation()
	{
		return consolidation;
	}

	public void setConsolidation(String consolidation)
	{
		this.consolidation = consolidation;
	}

	public String getLastUser()
	{
		return lastUser;
	}

	public void setLastUser(String lastUser)
	{
		this.lastUser = lastUser;
	}

	/** Host name, followed by '/' and the address when known. */
	public String getLastHost()
	{
		return lastHost;
	}

	public void setLastHost(String lastHost)
	{
		this.lastHost = lastHost;
	}

	public long getGrantedDate()
	{
		return grantedDate;
	}

	public void setGrantedDate(long grantedDate)
	{
		this.grantedDate = grantedDate;
	}

	public long getLastUsed()
	{
		return lastUsed;
	}

	public void setLastUsed(long lastUsed)
	{
		this.lastUsed = lastUsed;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public int getRetentionTime()
	{
		return retentionTime;
	}

	public void setRetentionTime(int retentionTime)
	{
		this.retentionTime = retentionTime;
	}

	public int getCasualUsageTime()
	{
		return casualUsageTime;
	}

	public void setCasualUsageTime(int casualUsageTime)
	{
		this.casualUsageTime = casualUsageTime;
	}

	public boolean isInExcess()
	{
		return inExcess;
	}

	public void setInExcess(boolean inExcess)
	{
		this.inExcess = inExcess;
	}

	public boolean hasOffline()
	{
		return hasOffline;
	}

	public void setHasOffline(boolean hasOffline)
	{
		this.hasOffline = hasOffline;
	}

	public String getOfflineUserName()
	{
		return offlineUserName;
	}

	public void setOfflineUserName(String offlineUserName)
	{
		this.offlineUserName = offlineUserName;
	}

	public String getOfflineHostName()
	{
		return offlineHostName;
	}

	public void setOfflineHostName(String offlineHostName)
	{
		this.offlineHostName = offlineHostName;
	}

	public long getOfflineTargetId()
	{
		return offlineTargetId;
	}

	public void setOfflineTargetId(long offlineTargetId)
	{
		this.offlineTargetId = offlineTargetId;
	}

	public UID getOfflineLicenseId()
	{
		return offlineLicenseId;
	}

	public void setOfflineLicenseId(UID offlineLicenseId)
	{
		this.offlineLicenseId = offlineLicenseId;
	}

	public long getOfflineGrantedDate()
	{
		return offlineGrantedDate;
	}

	public void setOfflineGrantedDate(long offlineGrantedDate)
	{
		this.offlineGrantedDate = offlineGrantedDate;
	}

	public long getOfflineExpirationDate()
	{
		return offlineExpirationDate;
	}

	public void setOfflineExpirationDate(long offlineExpirationDate)
	{
		this.offlineExpirationDate = offlineExpirationDate;
	}

	/** The license type of the offline extraction. */
	public LicenseType getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(LicenseType licenseType)
	{
		this.licenseType = licenseType;
	}
}
