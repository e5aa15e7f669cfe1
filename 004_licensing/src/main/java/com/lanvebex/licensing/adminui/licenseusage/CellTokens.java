package com.lanvebex.licensing.adminui.licenseusage;

/**
 * Tokens shown in one table cell; the renderers draw them as one word-wrapped text.
 */
public class CellTokens {

	private final String[] tokens;

	public CellTokens(String[] tokens) {
		this.tokens = tokens == null ? new String[0] : tokens.clone();
	}

	@Override
	public String toString() {
		return String.join(" ", tokens);
	}
}
