/*
 * Tests license file parsing. A full clear part is read back field by field, and the raw bytes are
 * kept as given. Both marker versions and the no-marker mode are accepted, while some files must
 * be refused with LicenseParsingException. parse encodes the text as ISO-8859-1, one byte per
 * character.
 */
package com.lanvebex.licensing.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.LicenseType;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.exceptions.LicenseParsingException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CATLicenseDataParserTest
{
	/**
	 * The clear part has no marker. InitUser holds a literal backslash-u escape that the parser
	 * turns into é. PricingStruct and InitUser are not mapped to fields. ComputerId1 feeds
	 * getComputerId2 and ComputerId2 feeds getComputerId3.
	 */
	private static final String CLEAR = "LicenseId=0F3C6A52-7D1B-4E8A-9C2B-5A1D3E4F6B70\n"
		+ "EditorId=5E756A80-1C80-478D-B83A-1D5913677621\nEditor=Sample Vendor\nFeature=MODELER\n"
		+ "Model=ConcurrentUser\nLicenseType=Failover\nQuantity=10\nStartDate=2024-01-01\n"
		+ "EndDate=2026-12-31T23:59:59Z\nGenerationDate=1700000000000\nComputerId=00A1B2C3D4E5F607\n"
		+ "ComputerId1=FFFFFFFFFFFFFFF0\nComputerId2=0000000000000003\nCustomerId=ACME-001\n"
		+ "PricingStruct=YLC\nAdditionalInfo0=first\nAdditionalInfo1=second\nInitUser=caf\\u00e9\n";

	private static CATLicenseData parse(String text) throws LicenseParsingException
	{
		return CATLicenseDataParser.getInstance().parse(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void roundTrip() throws Exception
	{
		// Lines after the marker are not read as fields: the feature stays MODELER although
		// Feature=NOT_READ follows. getRawData still returns the whole file.
		String file = CLEAR + "-----BLOCK 2.1-----\nFeature=NOT_READ\n";
		CATLicenseData l = parse(file);
		assertEquals("0F3C6A52-7D1B-4E8A-9C2B-5A1D3E4F6B70", l.getLicenseId().toString());
		assertEquals(CATLicenseData.EditorV6UID, l.getEditorId());
		assertEquals("MODELER", l.getFeature());
		assertEquals(ModelType.ConcurrentUser, l.getModelType());
		assertEquals(LicenseType.Failover, l.getLicenseType());
		assertNull(l.getCommercialType());
		assertEquals(10, l.getQuantity());
		assertEquals(1704067200000L, l.getStartDate());
		assertEquals(1798761599000L, l.getEndDate());
		assertEquals(1700000000000L, l.getGenerationDate());
		assertEquals("00A1B2C3D4E5F607", Misc.longToHexString(l.getComputerId()));
		// FFFFFFFFFFFFFFF0 read as a signed 64-bit value is -16.
		assertEquals(-16L, l.getComputerId2());
		assertEquals(3L, l.getComputerId3());
		assertArrayEquals(new String[] {"first", "second"}, l.getAdditionalInfos());
		// Unmapped keys come back in file order with unescaped values. getKeyValue returns the
		// given default for a key the file lacks.
		assertArrayEquals(new String[] {"PricingStruct", "InitUser"}, l.getKeys());
		assertArrayEquals(new String[] {"YLC", "caf\u00e9"}, l.getValues());
		assertEquals("YLC", l.getKeyValue("PricingStruct", null));
		assertEquals("none", l.getKeyValue("Recyclable", "none"));
		assertEquals(file, new String(l.getRawData(), StandardCharsets.ISO_8859_1));
		// the older marker, and no marker when allowed
		CATLicenseData older = parse(CLEAR.replace("1700000000000", "1700000000001") + "-----BLOCK 2.0-----\n");
		assertTrue(older.isNewer(l) && !l.isNewer(older) && l.isNewer(null));
		assertEquals("MODELER", CATLicenseDataParser.getInstance().parse(CLEAR.getBytes(StandardCharsets.ISO_8859_1), false).getFeature());
	}

	@Test
	public void badFiles()
	{
		// Each text must make parse throw; fail is reached only if it returns a license. Month 13
		// is the bad value in the last text.
		String[] bad = {CLEAR, // no marker
			CLEAR.replace("Feature=MODELER\n", "") + "-----BLOCK 2.1-----", // required key missing
			CLEAR.replace("StartDate=2024-01-01", "StartDate=2024-13-01") + "-----BLOCK 2.1-----"}; // bad value
		for( String text : bad )
		{
			try
			{
				parse(text);
				fail(text);
			}
			catch( LicenseParsingException expected )
			{
			}
		}
	}
}
