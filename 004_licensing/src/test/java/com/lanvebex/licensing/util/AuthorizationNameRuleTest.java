package com.lanvebex.licensing.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AuthorizationNameRuleTest
{
	@Test
	public void userAndHostNames()
	{
		assertEquals("John Smith", AuthorizationNameRule.transformUserName("  John\u0007 Smith\u0000 "));
		assertEquals("pc-01.corp.example", AuthorizationNameRule.transformHostName(" PC-01 .Corp.EXAMPLE\n"));
		// a blank fragment typed in host mode disappears
		assertEquals("", AuthorizationNameRule.transformHostName(" "));
	}
}
