/*
 * Checks the value rules of several data classes. OfflineInfo text must round-trip, and malformed
 * text must be rejected. LicensingParameter and MailConfigEvent.Parameter enforce their bounds or
 * choices. A clone of ServerParametersStruct must get cluster arrays of its own.
 */
package com.lanvebex.licensing.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DataRulesTest
{
	@Test
	public void offlineInfoText()
	{
		UID id = UID.generateUID();
		// The target id has its top bit set, so it is negative as a long, which checks that the
		// sign survives the text form.
		OfflineInfo info = new OfflineInfo(LicenseType.Nodelock, 0xFEDCBA9876543210L, 1700000000000L, id);
		String text = info.toString();
		assertTrue(OfflineInfo.isOfflineInfo(text));
		assertFalse(OfflineInfo.isOfflineInfo("CATIA.exe"));
		OfflineInfo back = OfflineInfo.fromString(text);
		assertEquals(LicenseType.Nodelock, back.getLicenseType());
		assertEquals(0xFEDCBA9876543210L, back.getTargetId());
		assertEquals(1700000000000L, back.getExpirationDate());
		assertEquals(id, back.getLicenseId());
		// Each malformed form must throw IllegalArgumentException. The forms are: one field short,
		// an unknown license type, a non-numeric target id, and a wrong leading tag.
		for( String bad : new String[] {"OFFLINE|Nodelock|1|2", "OFFLINE|Bogus|1|2|" + id, "OFFLINE|Nodelock|xyz|2|" + id, "x|Nodelock|1|2|" + id} )
			try
			{
				OfflineInfo.fromString(bad);
				fail(bad);
			}
			catch( IllegalArgumentException e )
			{
			}
	}

	@Test
	public void licensingParameterRange()
	{
		LicensingParameter p = new LicensingParameter("MaxClients", 1, 10, 5);
		// 10 is the upper bound and is accepted. 11 throws, and the earlier value 10 is kept.
		p.setValue(10);
		try
		{
			p.setValue(11);
			fail();
		}
		catch( IllegalArgumentException e )
		{
		}
		assertEquals(10, p.getValue());
	}

	@Test
	public void mailParameters()
	{
		// With the range flag true, the two extra values are bounds. " 90" is accepted despite its
		// leading space, while 101 and text fail. A Long is refused even though 60 lies in range,
		// while the Integer 50 on the lower bound passes.
		MailConfigEvent.Parameter<Integer> range = new MailConfigEvent.Parameter<Integer>("Threshold", 80, true, 50, 100);
		assertArrayEquals(new String[] {"50", "100"}, range.getRangeBounds());
		assertTrue(range.testValueAndSet(" 90"));
		assertEquals(Integer.valueOf(90), range.getParameterValue());
		assertFalse(range.testValueAndSet("101"));
		assertFalse(range.testValueAndSet("ninety"));
		assertFalse(range.testValueAndSet((Object) Long.valueOf(60)));
		assertTrue(range.testValueAndSet((Object) Integer.valueOf(50)));
		assertEquals(Integer.valueOf(50), range.getParameterValue());

		// With the flag false, the extra values are the allowed choices and getRangeBounds is
		// null. A parameter with no choices accepts any string.
		MailConfigEvent.Parameter<String> choice = new MailConfigEvent.Parameter<String>("Level", "low", false, "low", "high");
		assertNull(choice.getRangeBounds());
		assertFalse(choice.testValueAndSet("mid"));
		assertTrue(choice.testValueAndSet("high"));
		assertEquals("high", choice.getParameterValue());
		MailConfigEvent.Parameter<String> free = new MailConfigEvent.Parameter<String>("Text", "", false);
		assertTrue(free.testValueAndSet("anything"));
	}

	@Test
	public void serverParametersClone() throws CloneNotSupportedException
	{
		// Cluster slots are numbered from 1 in a three-element array: setClusterID(3, 7) fills the
		// last entry, and unset names read as "". Changes to the clone must not reach the
		// original.
		ServerParametersStruct p = new ServerParametersStruct("srv", 42L);
		p.setClusterName(1, "a");
		p.setClusterID(3, 7L);
		ServerParametersStruct c = (ServerParametersStruct) p.clone();
		c.setClusterName(1, "b");
		c.setClusterID(3, 8L);
		assertEquals("a", p.getClusterName(1));
		assertArrayEquals(new long[] {0, 0, 7}, p.getClusterIDs());
		assertArrayEquals(new String[] {"b", "", ""}, c.getClusterNames());
	}
}
