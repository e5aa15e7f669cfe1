/*
 * Runs one license-usage statistics query for a period and a set of filter values off the Swing
 * event thread, then exposes the resulting time-keyed map. The worker is its own progress
 * callback, so percentages reported by the statistics adapter become SwingWorker progress events.
 * done sets the final value to 100.
 */
package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.admin.stats.IStatsProgress;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.util.SortedMap;

import javax.swing.SwingWorker;

public class DataWorker extends SwingWorker<Void, Void> implements IStatsProgress {

	private final AdminMain adminMain;
	private final UID editorId;
	private final String feature;
	private final ModelType modelType;
	private final UID licenseId;
	private final String country;
	private final PeriodInfo periodInfos;

	/**
	 * Stays null until doInBackground has run, so read it through getMaps only after done.
	 */
	private SortedMap<Long, LicenseInfos> map;

	public DataWorker(AdminMain adminMain, PeriodInfo infos, String feature, ModelType modelType, UID editorId,
			UID licenseId, String country) {
		this.adminMain = adminMain;
		periodInfos = infos;
		this.feature = feature;
		this.modelType = modelType;
		this.editorId = editorId;
		this.licenseId = licenseId;
		this.country = country;
	}

	@Override
	public Void doInBackground() {
		setCompleted(0);
		computeLog();
		return null;
	}

	@Override
	public void done() {
		// Runs after doInBackground ends, even if computeLog threw, so listeners can see 100 while
		// the map is still null.
		setProgress(100);
	}

	@Override
	public void setCompleted(int percentage) {
		// SwingWorker rejects progress values outside 0 to 100, so the adapter must report within
		// that range.
		setProgress(percentage);
	}

	private void computeLog() {
		LicenseUsageStatsAdapter log = new LicenseUsageStatsAdapter(adminMain, periodInfos.getStartTime(),
				periodInfos.getStopTime());

		map = log.getStats(editorId, modelType, feature, licenseId, country, null, this);
	}
	
	public SortedMap<Long, LicenseInfos> getMaps() {
		return map;
	}
}
