package com.lanvebex.licensing.authorizations;

import java.util.HashMap;
import java.util.Map;

/**
 * Labels must stay distinct, because BY_LABEL keeps only the last constant stored under a repeated
 * label.
 */
public enum WABrandType {
	DS_BRAND_CATIA       ("CATIA"), 
	DS_BRAND_SIMULIA     ("SIMULIA"), 
	DS_BRAND_DELMIA      ("DELMIA"), 
	DS_BRAND_ENOVIA      ("ENOVIA"), 
	DS_BRAND_SOLIDWORKS  ("SOLIDWORKS"), 
	DS_BRAND_3DVIA       ("3DVIA"), 
	DS_BRAND_GEOVIA      ("GEOVIA"), 
	DS_BRAND_SWYM        ("SWYM"), 
	DS_BRAND_NETVIBES    ("NETVIBES"), 
	DS_BRAND_EXALEAD     ("EXALEAD"), 
	DS_BRAND_3DEXPERIENCE("3DEXPERIENCE"), 
	DS_BRAND_3DS_OPEN    ("3DS_OPEN"), 
	DS_BRAND_BIOVIA      ("BIOVIA"),
	DS_BRAND_3DEXCITE    ("3DEXCITE"),
	DS_BRAND_DELMIAWORKS ("DELMIAWORKS"),
	DS_BRAND_QUINTIQ     ("QUINTIQ"),
	DS_BRAND_3DSOPEN     ("3DSOPEN"),
	DS_BRAND_NONE        ("");
	
	public final String label;
	private static final Map<String, WABrandType> BY_LABEL;
	
	static {
		// The map is filled here rather than in the constructor, since the enum constants are
		// built before this static field is set.
		BY_LABEL = new HashMap<String, WABrandType>();
		for (WABrandType e : values()) {
			BY_LABEL.put(e.label, e);
		}
	}
	
	private WABrandType(String label) {
		this.label = label;
	}
	
	/**
	 * Matches the label exactly and is case-sensitive. Returns null for an unknown or null label.
	 */
	public static WABrandType valueOfLabel(String label) {
		return BY_LABEL.get(label);
	}
	
}
