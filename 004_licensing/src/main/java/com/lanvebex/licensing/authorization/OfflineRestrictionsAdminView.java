package com.lanvebex.licensing.authorization;

/**
 * The offline restrictions of a feature: a keyword, a maximum offline duration in days and an
 * optional ALLOW or DENY list (rule NONE when there is no list). An empty keyword and a maximum
 * duration of -1 mean "not set".
 */
public class OfflineRestrictionsAdminView extends AuthorizationListWithFeature {

	private static final long serialVersionUID = 1L;

	private String keyword = "";
	private int maxDuration = -1;

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public int getMaxDuration() {
		return maxDuration;
	}

	public void setMaxDuration(int maxDuration) {
		this.maxDuration = maxDuration;
	}
}
