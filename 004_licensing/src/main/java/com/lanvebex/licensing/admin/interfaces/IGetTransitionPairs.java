package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.V5V6Pair;

import java.util.List;

/**
 * Asks the server for its V5/V6 transition pairs; the answer carries them and the registered V6
 * ids.
 */
public interface IGetTransitionPairs extends IAdminMessage {

	List<V5V6Pair> getPairs();

	List<String> getRegisteredV6Ids();
}
