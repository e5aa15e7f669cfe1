/*
 * Writes several admin view records back to back into one DataOutputStream and reads them back in
 * the same order. Each readFrom must therefore consume exactly what its writeTo produced, and the
 * final read of -1 confirms that no bytes are left over. A second test builds a four-level license
 * tree and checks that toString indents each level by one more tab.
 */
package com.lanvebex.licensing.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class AdminViewsTest
{
	@Test
	public void usageRecordsRoundTrip() throws IOException
	{
		// The editor UID is also used as the loan's offline license id, so the loan check covers a
		// UID inside a loan record.
		UID editor = UID.generateUID();
		CATLicenseData lic = new CATLicenseData();
		lic.setFeature("ABC");
		lic.setRelease(3);
		lic.setCustomerId("C1");
		lic.setModelType(ModelType.Token);
		lic.setMaxReleaseDate(1000L);
		lic.setEndDate(2000L);
		LoanAdminView loan = new LoanAdminView();
		loan.setConsolidation("k");
		loan.setLastUser("u");
		loan.setLastHost("h/10.0.0.1");
		loan.setQuantity(2);
		loan.setHasOffline(true);
		loan.setOfflineUserName("ou");
		loan.setOfflineHostName("oh");
		loan.setOfflineTargetId(-5L);
		loan.setOfflineLicenseId(editor);
		loan.setOfflineExpirationDate(3000L);
		loan.setLicenseType(LicenseType.Failover);
		// This loan leaves every offline field unset, so reading it back covers the hasOffline
		// false branch.
		LoanAdminView plainLoan = new LoanAdminView();
		plainLoan.setConsolidation("k2");
		plainLoan.setLastUser("u2");
		plainLoan.setLastHost("h2");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		new EditorAdminView("Ed", editor).writeTo(out);
		// Of the two counts passed in, only the second is checked after reading, as getInuse.
		new ProductAdminView(lic, 5, 4).writeTo(out);
		loan.writeTo(out);
		plainLoan.writeTo(out);
		new ProcessAdminView("h", "u", "p.exe", 99L).writeTo(out);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(new EditorAdminView("Ed", editor), EditorAdminView.readFrom(in));
		ProductAdminView p = ProductAdminView.readFrom(in);
		assertEquals("ABC", p.getProduct());
		assertEquals(3, p.getRelease());
		// No commercial type was set, so it reads back as null. The expiration date comes from the
		// end date 2000, not the max release date 1000.
		assertNull(p.getCommercialType());
		assertEquals(ModelType.Token, p.getLicenseModel());
		assertEquals(4, p.getInuse());
		assertEquals(2000L, p.getExpirationDate());
		LoanAdminView l = LoanAdminView.readFrom(in);
		assertTrue(l.hasOffline());
		assertEquals("h/10.0.0.1", l.getLastHost());
		assertEquals(-5L, l.getOfflineTargetId());
		assertEquals(editor, l.getOfflineLicenseId());
		assertEquals(LicenseType.Failover, l.getLicenseType());
		LoanAdminView l2 = LoanAdminView.readFrom(in);
		assertFalse(l2.hasOffline());
		assertEquals("u2", l2.getLastUser());
		ProcessAdminView proc = ProcessAdminView.readFrom(in);
		assertEquals("p.exe", proc.getProcessName());
		assertEquals(99L, proc.getGrantedDate());
		assertEquals(-1, in.read());
	}

	@Test
	public void treeText()
	{
		LicenseTreeForAuthorizations root = new LicenseTreeForAuthorizations();
		LicenseTreeEditor editor = new LicenseTreeEditor(UID.generateUID(), "Ed");
		LicenseTreeModelType model = new LicenseTreeModelType(ModelType.NamedUser);
		LicenseTreeFeature feature = new LicenseTreeFeature("ABC");
		root.add(editor);
		editor.add(model);
		model.add(feature);
		feature.add(new LicenseTreeFeatureAttributeValue("V1"));
		// toString ends every line, the last one included, with the platform separator.
		String nl = System.lineSeparator();
		assertEquals("Ed" + nl + "\tNamedUser" + nl + "\t\tABC" + nl + "\t\t\tV1" + nl, root.toString());
		// Printing the tree must not add children: the feature still has its one value.
		assertEquals(1, feature.getChildren().size());
	}
}
