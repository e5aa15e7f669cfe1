package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.monitoring.Item;

/**
 * Asks the server for its monitoring counters, or to reset its message counters; the answer
 * carries the counters tree.
 */
public interface IManageCounters extends IAdminMessage {

	void resetMessageCounters();

	Item getMonitoringItems();
}
