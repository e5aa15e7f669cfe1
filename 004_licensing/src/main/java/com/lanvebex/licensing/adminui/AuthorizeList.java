/*
 * Lists three modes for an authorization list: none, black, white.
 */
package com.lanvebex.licensing.adminui;

public enum AuthorizeList
{
	NO_LIST,
	BLACK_LIST,
	WHITE_LIST
}
