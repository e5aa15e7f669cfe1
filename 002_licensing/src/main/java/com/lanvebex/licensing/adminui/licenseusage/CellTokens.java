package com.lanvebex.licensing.adminui.licenseusage;

/**
 * Non-instantiable holder; its private constructor keeps anyone from creating one.
 */
public class CellTokens {
	
	private CellTokens() {} // no instances
}
