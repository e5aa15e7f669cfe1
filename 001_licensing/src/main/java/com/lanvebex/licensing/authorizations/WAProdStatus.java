package com.lanvebex.licensing.authorizations;

/**
 * Result for a single product. After a failure only rc is set and product stays null.
 */
public class WAProdStatus {
	private WAProdData product;
	private int rc;
	
	public WAProdData getProduct() {
		return product;
	}

	public void setProduct(WAProdData product) {
		this.product = product;
	}

	public int getRc() {
		return rc;
	}

	public void setRc(int rc) {
		this.rc = rc;
	}
}
