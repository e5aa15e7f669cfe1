package com.lanvebex.licensing.authorization;

import com.lanvebex.licensing.util.Misc;

/**
 * A named range of IP addresses, from its low address to its high address (both included).
 */
public class IPRangeAdminView extends FilterItemAdminView {

	private static final long serialVersionUID = 1L;

	private byte[] lowAddress;
	private byte[] highAddress;

	public byte[] getLowAddress() {
		return lowAddress;
	}

	public void setLowAddress(byte[] lowAddress) {
		this.lowAddress = lowAddress;
	}

	public byte[] getHighAddress() {
		return highAddress;
	}

	public void setHighAddress(byte[] highAddress) {
		this.highAddress = highAddress;
	}

	/**
	 * The name followed by the range as text, e.g. "office (10.0.0.0/24)".
	 */
	public String getStringValue() {
		return getName() + " (" + Misc.toIPFormat(lowAddress, highAddress) + ")";
	}

	@Override
	public boolean isIPType() {
		return true;
	}
}
