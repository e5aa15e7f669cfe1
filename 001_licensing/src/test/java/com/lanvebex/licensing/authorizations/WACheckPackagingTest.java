/*
 * Asserts that every WACheckPackaging query comes back refused. The four authorisation checks
 * return false, and getProductInfo reports E_WAL_UNKNOWN_PRODUCT with no product. Each
 * product-list query gives an empty array with its own refusal code.
 */
package com.lanvebex.licensing.authorizations;

import static com.lanvebex.licensing.wa.WALicenserError.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** WACheckPackaging's public calls against the refusing stand-in of libJS0LCC. */
public class WACheckPackagingTest {

	private static void assertRc(String call, int expected, int rc) {
		assertEquals(call, errorToString(expected), errorToString(rc));
	}

	@Test
	public void nothingIsAuthorized() {
		assertFalse("product", WACheckPackaging.isProductAuthorized("PRD", "ROLE_A"));
		assertFalse("option", WACheckPackaging.isOptionAuthorized("OPT", "ROLE_A"));
		assertFalse("framework", WACheckPackaging.isFrameworkAuthorized("FWK", "ROLE_A"));
		assertFalse("workbench", WACheckPackaging.isWorkbenchAuthorized("WBK", "ROLE_A"));
	}

	@Test
	public void productInfoIsUnknownAndCached() {
		WAProdStatus info = WACheckPackaging.getProductInfo("PRD");
		assertRc("getProductInfo", E_WAL_UNKNOWN_PRODUCT, info.getRc());
		assertNull(info.getProduct());
		// Identity, not equality, is asserted, so this passes only if the second call hands back
		// the very status object cached by the first.
		assertSame(info, WACheckPackaging.getProductInfo("PRD"));
	}

	@Test
	public void productListsAreEmpty() {
		WAProdListStatus[] lists = {
			WACheckPackaging.getAuthorizingProductsList("PRD"),
			WACheckPackaging.getAuthorizedProductsList("PRD"),
			WACheckPackaging.getPrerequisiteProductsList("PRD"),
			WACheckPackaging.getUserExperiencesList() };
		// The codes follow the order of lists. The user-experience list reports
		// E_WAL_NO_AUTHORIZED_PRD, the same code as the authorized-products list.
		int[] codes = {E_WAL_NO_AUTHORIZING_PRD, E_WAL_NO_AUTHORIZED_PRD, E_WAL_NO_PREREQ_PRD, E_WAL_NO_AUTHORIZED_PRD};
		for (int i = 0; i < lists.length; i++) {
			assertRc("product list " + i, codes[i], lists[i].getRc());
			// Even a refused list carries an empty array rather than null, so reading its length
			// is safe here.
			assertEquals("product list " + i, 0, lists[i].getProducts().length);
		}
		// A refused user-experience list is not cached: the next call asks again.
		assertNotSame(lists[3], WACheckPackaging.getUserExperiencesList());
	}
}
