/*
 * Shows a usage chart for one licensed feature in a dialog, with drill-down from the period the
 * caller asked for to a single month and then to a single day. The constructor builds three
 * PeriodInfo levels, the layout and a DataWorker. onDialogShow starts the worker, and
 * propertyChange draws the chart and keeps the fetched map once progress reaches 100. Clicks on
 * chart bars go to onChartBarButton, which fills in the next level's time range and raises
 * periodInfoRank, while Back lowers it again. setLegendLabel keeps the chart title and the label
 * under the chart in step with the current level, and Close stops the worker before disposing the
 * dialog.
 */
package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.admin.stats.LicenseForStats;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.dialog.AdminUIDialog;
import com.lanvebex.licensing.data.ModelType;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.SortedMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

public class ChartDialog extends AdminUIDialog implements PropertyChangeListener {
	/**
	 * Drill-down levels indexed by periodInfoRank: level 0 is the period given by the caller,
	 * level 1 a single month and level 2 a single day.
	 */
	private final PeriodInfo[] periodInfos = new PeriodInfo[3];
	/**
	 * Current level in periodInfos, kept between 0 and 2: Back is disabled at 0 and bar clicks are
	 * ignored at 2.
	 */
	private int periodInfoRank;
	private final JLabel comment;
    /**
     * Set to null on close, so progress events that arrive afterwards are ignored by
     * propertyChange.
     */
    private DataWorker task;
    private final JProgressBar progressBar;
    private final Chart chart;
    /**
     * Fetched once by the worker and reused at every level; drilling down and going back only
     * change the period handed to the chart.
     */
    private SortedMap<Long, LicenseInfos> sortedMap;
    private static final long oneday = 86400000L;


	public ChartDialog(ReportTab parent,
			String dialogTitle, LicenseForStats licenseForStats,
			Filters filters, long startDate, long endDate) {
		super(parent.adminMain, "ChartDialog");

		// Init period information handling (0 = one day, 1 = one month)
        periodInfos[0] = new PeriodInfo(licenseForStats.getFeature(),
        		licenseForStats.getModelType(), startDate, endDate);
        // Levels 1 and 2 start as copies of level 0, so they keep its feature and model type. Only
        // their period type is set here; their start and stop times are written when a bar is
        // clicked.
        periodInfos[1] = new PeriodInfo(periodInfos[0]);
        periodInfos[1].setPeriodType(1);
        
        periodInfos[2] = new PeriodInfo(periodInfos[0]);
        periodInfos[2].setPeriodType(0);
        periodInfoRank = 0;
        
        // Add dialog components (progress bar and Chart Panel
        JPanel dialogContent = new JPanel();
        dialogContent.setLayout(new BoxLayout(dialogContent, BoxLayout.PAGE_AXIS));
        dialogContent.setBackground(Color.white);
        dialogContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // Progress bar
        progressBar = new JProgressBar();
        progressBar.setValue(0);
        progressBar.setMaximumSize(new Dimension(200, 75));
        progressBar.setAlignmentX(0.5f);
        progressBar.setAlignmentY(0.5f);
        progressBar.setVisible(true);

        // Init the data task
        task = new DataWorker(parent.adminMain, periodInfos[0], licenseForStats.getFeature(), licenseForStats.getModelType(),
        		licenseForStats.getEditorId(), filters.getLicenseId(), filters.getCountry());

        dialogContent.add(progressBar);
        
        // Chart pannel
        chart = new Chart(this);
        JScrollPane scrollPane = new JScrollPane(chart,
        		JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        		JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().setBackground(Color.white);
        scrollPane.setPreferredSize(new Dimension(855, 500));
        dialogContent.add(scrollPane);
        
        // Comment line label
        comment = new JLabel();
        comment.setBackground(Color.white);
        // The font size is scaled and then truncated, e.g. a multiplier of 1.25 gives (int) 22.5 =
        // 22 points.
        comment.setFont(new Font("SansSerif", Font.BOLD,
				(int) (18 * LookAndFeelProperties.getFontSizeMultiplier())));
        comment.setAlignmentX(0.5f);
        dialogContent.add(comment);
        
        // Show dialog
    	createAndShowDialog(AdminMain.getFrame(), licenseForStats.getFeature() + '_'
    			+ licenseForStats.getModelType().name(), licenseForStats.getFeature(),
    			null, dialogContent, true, Button.Back, Button.Print, Button.Close);
	}

	/**
	 * On dialog show, start data task.
	 */
    @Override
	protected void onDialogShow() {
        // Back starts disabled because level 0 has nothing to return to. The wait cursor stays
        // until propertyChange sees progress 100.
        backButton.setName("Previous");
		backButton.setEnabled(false);
        
		dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Run data task.
        task.addPropertyChangeListener(this);
        
        task.execute();
	}
	
    /**
     * Manage properly the size of the dialog.
     */
    @Override
	protected void manageDialogSize() {
        // Dimension of the dialog
        dialog.setSize(1000, dialog.getPreferredSize().height);
        setLegendLabel();

    }

    /**
     * Data task end callback
     */
    @Override
	public void propertyChange(PropertyChangeEvent event) {
        // Only "progress" events count, and only while the task is still set; onCloseButton clears
        // it so late events do nothing.
        if (task != null && event.getPropertyName().equals("progress")) {
            Integer progress = (Integer) event.getNewValue();
            progressBar.setValue(progress);
            // At 100 the map is taken from the worker and drawn at level 0. The chart then
            // replaces the progress bar and printing is enabled.
            if (progress == 100) {
            	progressBar.setIndeterminate(false);
            	progressBar.setValue(100);
            	sortedMap = task.getMaps();
            	chart.update(periodInfos[0], sortedMap, this::onChartBarButton);
            	printButton.setEnabled(true);
                dialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                progressBar.setVisible(false);
                chart.setVisible(true);
            }
        }
    }

	/**
	 * Overload {@link AdminUIDialog#onCloseButton()} to first stop data task.
	 */
    @Override
	protected void onCloseButton() {
		// Stops the worker and clears the field before disposing, so a closed dialog neither keeps
		// fetching nor reacts to its events.
		task.cancel(true);
		task = null;
        dialog.dispose();
	}

	/**
	 * Overload {@link AdminUIDialog#onBackButton()} to step back on periods.
	 */
    @Override
	protected void onBackButton() {
		// Reached only while the rank is above 0, because the button is disabled at 0. The lower
		// level still holds its earlier times, so nothing is fetched again.
		periodInfoRank--;
		setLegendLabel();
		backButton.setEnabled(periodInfoRank > 0);
    	chart.update(periodInfos[periodInfoRank], sortedMap,
    			this::onChartBarButton);
	}

    /**
     * On chart bar button callback
     * @param chartBarButton
     *            the chart bar button
     */
	private void onChartBarButton(ChartBarButton chartBarButton) {
		if (periodInfoRank >= 2) {
			// Only 1 day detail are available
			return;
		}
		
		// Each bar carries the start time in milliseconds of the period it stands for. Calendar
		// splits that time into fields in the default time zone.
		long convertedTime = (Long) chartBarButton.getCustomData();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(convertedTime);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int year = cal.get(Calendar.YEAR);
		PeriodInfo currentPeriodInfo = periodInfos[periodInfoRank];
		// The rank moves up before the switch, so the range worked out from the current level is
		// written into the next one. If the current type is neither 1 nor 2, the next level keeps
		// the times it copied from level 0.
		periodInfoRank++;
	    switch (currentPeriodInfo.getPeriodType()) {
	        // In a one-month view each bar is a day, so the next level covers only that day.
	        case 1:
	            cal.set(year, month, day, 0, 0, 0);
	            long startTime = cal.getTimeInMillis();
	            // One second short of the next midnight, so the range ends at 23:59:59 of the same
	            // day, e.g. 00:00:00 to 23:59:59, whatever the length of the day.
	            cal.add(Calendar.DAY_OF_MONTH, 1);
	            long stopTime = cal.getTimeInMillis() - 1000;
	            periodInfos[periodInfoRank].setStartTime(startTime);
	            periodInfos[periodInfoRank].setStopTime(stopTime);
	            break;
	        // In a multi-month view each bar is a month. The next level runs from the 1st at
	        // 00:00:00 to the last day at 23:59:59, with getActualMaximum giving the month's
	        // length, e.g. 30 for a 30-day month.
	        case 2:
	            cal.set(year, month, cal.getActualMaximum(Calendar.DAY_OF_MONTH),
	            		23, 59, 59);
	            stopTime = cal.getTimeInMillis();
	            cal.set(year, month, 1, 00, 00, 0);
	            startTime = cal.getTimeInMillis();
	            periodInfos[periodInfoRank].setStopTime(stopTime);
	            periodInfos[periodInfoRank].setStartTime(startTime);
	            break;
		}
		
		backButton.setEnabled(true);
		setLegendLabel();
		
	    chart.update(periodInfos[periodInfoRank], sortedMap,
	    		this::onChartBarButton);

	}

	/**
	 * Print the chart view.
	 */
    @Override
	protected void onPrintButton() {
		PrinterJob printJob = PrinterJob.getPrinterJob();

        // Printing is disabled for the whole job and enabled again afterwards, including after an
        // error or a cancelled dialog.
        printButton.setEnabled(false);
        
        // Create a portrait format.
        PageFormat portrait = printJob.defaultPage();
        portrait.setOrientation(PageFormat.PORTRAIT);

        // Create a landscape format.
        PageFormat landscape = printJob.defaultPage();
        landscape.setOrientation(PageFormat.LANDSCAPE);

        // Fill the book with some Printables.
        Book book = new Book();
        // The book holds two pages of the same chart, the first in landscape and the second in
        // portrait.
        book.append(chart, landscape);
        book.append(chart, portrait);

        printJob.setPageable(book);
        printJob.setJobName(getNls("PrintJobName"));

        try {
			// When odtOverride is set, its print result decides whether to print, in place of the
			// user's print dialog.
			if (adminMain.odtOverride != null 
					? adminMain.odtOverride.print(book)
					: printJob.printDialog()) {
			    printJob.print();
			}
		} catch (PrinterException ex) {
			/* No print because of error or because of User dialog cancel */
		}
	        
        printButton.setEnabled(true);
	}

    /**
     * Indexed by model type ordinal. It starts with the enum names, so a model type not given a
     * text below still shows its name.
     */
    private static final String nlsModelTypes[] = Arrays.stream(ModelType.values())
	    .map(ModelType::name).toArray(String[]::new);
    static {
    	nlsModelTypes[ModelType.ConcurrentUser.ordinal()] = AdminMain.getNls("Report.FilterList.ConcurrentUser");
    	nlsModelTypes[ModelType.NamedUser.ordinal()] = AdminMain.getNls("Report.FilterList.NamedUser");
    	nlsModelTypes[ModelType.Token.ordinal()] = AdminMain.getNls("Report.FilterList.Token");
    	nlsModelTypes[ModelType.Site.ordinal()] = AdminMain.getNls("Report.FilterList.Site");
    	nlsModelTypes[ModelType.Credit.ordinal()] = AdminMain.getNls("Report.FilterList.Credit");
    }
    
    private void setLegendLabel() {
        String productName, period;
        
		// A missing level leaves the title and label unchanged.
		if (periodInfos[periodInfoRank] == null) {
			return;
		}
		productName = periodInfos[periodInfoRank].getFeatureName();
		period = nlsModelTypes[periodInfos[periodInfoRank].getModelType().ordinal()];
		String commentary = "";
        
        // Type 0 shows the full date of the start time, type 1 the month name and year of the
        // start time, and type 2 the number of months in the period. Any other type leaves the
        // text empty.
        switch (periodInfos[periodInfoRank].getPeriodType()) {
        case 0:
            commentary = getNls("ChartTitle.LicDay",
            		productName, period,
            				DateFormat.getDateInstance(DateFormat.FULL)
            					.format(new Date(periodInfos[periodInfoRank].getStartTime())));
            break;
        case 1:
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(periodInfos[periodInfoRank].getStartTime());
            String month = ReportTab.nlsLongMonthNames[cal.get(Calendar.MONTH)];
			String year = Integer.toString(cal.get(Calendar.YEAR));
			commentary = getNls("ChartTitle.LicDay",
					productName, period, month + ' ' + year);
            break;
        case 2:
            commentary = getNls("ChartTitle.LicMonth",
            		productName, period, periodInfos[periodInfoRank].getNbMonthForPeriod());
            break;
        }
		// The same text is shown as the chart's title and in the label under the chart.
		chart.setTitle(commentary);
        comment.setText(commentary);
	}
}
