package com.lanvebex.licensing.data;

/**
 * Commercial kind of a license: standard or demonstration.
 */
public enum CommercialType
{
	STD, DEMO
}
