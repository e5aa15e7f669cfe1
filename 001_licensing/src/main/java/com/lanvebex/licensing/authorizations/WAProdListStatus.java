package com.lanvebex.licensing.authorizations;

/**
 * Result of a list query. getUserExperiencesList treats rc 0 as success; after a failure only rc
 * may be set and products left null.
 */
public class WAProdListStatus {
	private WAProdData[] products;
	private int rc;
	
	public WAProdData[] getProducts() {
		return products;
	}

	public void setProducts(WAProdData[] products) {
		this.products = products;
	}

	public int getRc() {
		return rc;
	}

	public void setRc(int rc) {
		this.rc = rc;
	}
}
