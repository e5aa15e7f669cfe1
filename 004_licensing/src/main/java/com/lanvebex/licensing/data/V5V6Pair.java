package com.lanvebex.licensing.data;

import java.io.Serializable;

/**
 * Links a V5 user name to a V6 id. status tells what the server did with the pair.
 */
public class V5V6Pair implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String v5User;
	public String v6Id;
	public byte status;
}
