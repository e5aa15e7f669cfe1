package com.lanvebex.licensing.util;

import java.util.Locale;

/**
 * How user and host names are written in authorizations. Both rules work character by character
 * (apart from the trimming of user names), so the UI can apply them to each typed fragment.
 * Names are compared ignoring case, so case is only changed where it means nothing: host names.
 */
public final class AuthorizationNameRule
{
	private AuthorizationNameRule()
	{
	}

	/**
	 * A user name without surrounding white space and without control characters; inner spaces
	 * stay (user names may hold them).
	 */
	public static String transformUserName(String name)
	{
		StringBuilder sb = new StringBuilder(name.length());
		for( char c : name.trim().toCharArray() )
			if( !Character.isISOControl(c) )
				sb.append(c);
		return sb.toString();
	}

	/**
	 * A host name in lower case, without any white space or control character (a host name holds
	 * neither).
	 */
	public static String transformHostName(String name)
	{
		StringBuilder sb = new StringBuilder(name.length());
		for( char c : name.toLowerCase(Locale.ROOT).toCharArray() )
			if( !Character.isWhitespace(c) && !Character.isSpaceChar(c) && !Character.isISOControl(c) )
				sb.append(c);
		return sb.toString();
	}
}
