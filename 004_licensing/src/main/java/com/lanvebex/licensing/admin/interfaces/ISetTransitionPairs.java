package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.V5V6Pair;

import java.util.List;

/**
 * Sends the V5/V6 transition pairs; the answer carries a return code.
 */
public interface ISetTransitionPairs extends IAdminMessage {

	void setPairs(List<V5V6Pair> pairs);

	int getReturnCode();
}
