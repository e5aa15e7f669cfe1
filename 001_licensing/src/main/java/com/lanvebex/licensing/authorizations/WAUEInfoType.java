package com.lanvebex.licensing.authorizations;

/**
 * UNDEFINED is the WAProdData default until setUeInfoType receives a valid name.
 */
public enum WAUEInfoType {
	UNDEFINED,
	BASE,
	OPTION,
	AGGREGATE
}
