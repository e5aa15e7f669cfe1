/*
 * Renders license usage statistics as a bar chart image shown in a label, and prints it. update
 * narrows the histogram to the given period. createImage folds those entries into one bar per
 * hour, day or month, paints axes, grid and bars onto a BufferedImage, and overlays a
 * ChartBarButton carrying the selection callback on each non-empty bar. The label then shows that
 * image as its icon, or a no-data message. The per-bar used and count arrays, the period type and
 * the period are kept in fields so print can later reproduce the chart on page 0 and a table of
 * the same values on page 1, so update must run before printing.
 */
package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.admin.stats.LicenseForStats;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.OdtOverride;
import com.lanvebex.licensing.adminui.dialog.AdminUIDialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A JLabel whose icon is the chart image and whose child components are the bar buttons; the
 * buttons line up with the bars because the icon is drawn at the component's top-left corner.
 */
public class Chart extends JLabel implements Printable {

	/**
	 * Thin dashed stroke for the horizontal grid lines: half a pixel wide, 2 units drawn then 2
	 * skipped.
	 */
	private static final Stroke DEFAULT_GRID_STROKE = new BasicStroke(
			(float) 0.5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
			(float) 0, new float[] { (float) 2.0, (float) 2.0 },
			(float) 0);

	/**
	 * 0 for day, 1 for month, 2 for year; kept from the last update so print can pick the row
	 * label and recompute the bar index.
	 */
	private int periodType;

	private String title;

	/**
	 * Used licenses per bar, indexed by bar position; same length as countPerBar, refilled by each
	 * createImage and read by print.
	 */
	private long[] usedPerBar;

	private long[] countPerBar;

	/**
	 * Period of the last update; print uses it to map a month timestamp back to its bar index.
	 */
	private PeriodInfo shownPeriod;
	
	/**
	 * Used only to reach the AdminMain's odtOverride after drawing.
	 */
	private final AdminUIDialog dialog;

	public Chart(AdminUIDialog dialog) {
		this.dialog = dialog;
		// Clears the label's own tooltip; each bar button gets its own tooltip text instead.
		setToolTipText(null);
		this.setName("Chart");
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void update(PeriodInfo periodInfo,
			SortedMap<Long, LicenseInfos> histo,
			Consumer<ChartBarButton> buttonSelectCb) {
		periodType = periodInfo.getPeriodType();
		shownPeriod = periodInfo;
		BufferedImage img = this.createImage(periodInfo, histo,
				buttonSelectCb);
		// A null image means the histogram is null, empty or has no entry inside the period.
		if (img == null) {
			this.setText(AdminMain.getNls("ChartDialog.NoData"));
			this.setIcon(null);
			this.setHorizontalAlignment(SwingConstants.CENTER);
			this.setVerticalAlignment(SwingConstants.CENTER);
		} else {
			this.setText(null);
			this.setIcon(new ImageIcon(img));
			// Top-left alignment keeps icon pixel coordinates equal to component coordinates,
			// which the bar buttons' bounds rely on.
			this.setHorizontalAlignment(SwingConstants.LEFT);
			this.setVerticalAlignment(SwingConstants.TOP);
		}
	}

	private BufferedImage createImage(PeriodInfo periodInfo,
			SortedMap<Long, LicenseInfos> histo,
			Consumer<ChartBarButton> buttonSelectCb) {
		// Drops the previous bar buttons so repeated updates don't stack them.
		this.removeAll();
		periodType = periodInfo.getPeriodType();

		SortedMap<Long, LicenseInfos> sub = null;

		// The branches below narrow the histogram to keys in [start, stop): tailMap when it ends
		// before stop, subMap when it spans both ends, the whole map when it lies inside, headMap
		// when it begins after start.
		if (histo == null || histo.isEmpty()) {
			return null;

		} else if (histo.firstKey() <= periodInfo.getStartTime()
				&& (histo.lastKey() < periodInfo.getStopTime())) {
			sub = histo.tailMap(periodInfo.getStartTime());
		} else if (histo.firstKey() <= periodInfo.getStartTime()
				&& (histo.lastKey() >= periodInfo.getStopTime())) {
			sub = histo.subMap(periodInfo.getStartTime(),
					periodInfo.getStopTime());
		} else if (histo.firstKey() > periodInfo.getStartTime()
				&& (histo.lastKey() < periodInfo.getStopTime())) {
			sub = histo;
		} else if (histo.firstKey() > periodInfo.getStartTime()
				&& (histo.lastKey() >= periodInfo.getStopTime())) {
			sub = histo.headMap(periodInfo.getStopTime());
		}

		if ((sub == null) || (sub.isEmpty()))
			return null;

		
		// The license of the first entry in range is reused for every bar's LicenseInfos.
		LicenseForStats gettingLicense = sub.get(sub.firstKey()).getLicense();
		Calendar helpCalendar = Calendar.getInstance();

		int nbBars = 0;
		int nbXAxis = 0;
		long iterator = 0;
		int currentMonth = 0;
		int currentYear = 0;

		String[] xAxisText = new String[0];

		// Period types: 0 = day (one bar per hour), 1 = month (one bar per
		// day), 2 = year (one bar per month). The day view has one more
		// X-axis label than bars.
		if (periodInfo.getPeriodType() == 2) {
			// Only the year view sets currentMonth and currentYear; a currentYear of 0 later means
			// no year labels are drawn.
			helpCalendar.setTimeInMillis(periodInfo.getStartTime());
			currentMonth = helpCalendar.get(Calendar.MONTH);
			currentYear = helpCalendar.get(Calendar.YEAR);
		}

		switch (periodInfo.getPeriodType()) {
		case 0:
			nbBars = 24;
			nbXAxis = 25;
			xAxisText = new String[nbXAxis];
			for (iterator = 0; iterator < xAxisText.length; iterator++) {
				xAxisText[(int) iterator] = Integer.toString((int) iterator);
			}
			break;

		case 1:
			// Bar count is the length of the month containing the stop time, e.g. 29 for a
			// February in a leap year.
			helpCalendar.setTimeInMillis(periodInfo.getStopTime());
			nbBars = helpCalendar.getActualMaximum(Calendar.DATE);
			nbXAxis = nbBars;
			xAxisText = new String[nbXAxis];
			for (iterator = 0; iterator < xAxisText.length; iterator++) {
				xAxisText[(int) iterator] = Integer
						.toString((int) iterator + 1);
			}
			break;

		case 2:
			nbBars = periodInfo.getNbMonthForPeriod();
			nbXAxis = nbBars;
			xAxisText = new String[nbXAxis];
			for (iterator = 0; iterator < xAxisText.length; iterator++) {
				// Month labels start at the start month and wrap, e.g. a 3-month period from
				// November gives Nov, Dec, Jan.
				xAxisText[(int) iterator] = ReportTab.nlsShortMonthNames[(currentMonth + (int) iterator) % 12];
			}
			break;
		}

		countPerBar = new long[nbBars];
		usedPerBar = new long[nbBars];
		long[] periodValue = new long[nbBars];

		int iBar = 0;
		// Several entries can fall in one bar; periodValue keeps the last, latest key, and the bar
		// keeps the entry with the highest integer usage percentage.
		for (long key : sub.keySet()) {
			LicenseInfos val = sub.get(key);
			helpCalendar.setTimeInMillis(key);

			switch (periodInfo.getPeriodType()) {
			case 0:
				iBar = helpCalendar.get(Calendar.HOUR_OF_DAY);
				break;

			case 1:
				iBar = helpCalendar.get(Calendar.DATE) - 1;
				break;

			case 2:
				iBar = periodInfo.getIndiceMonth(key);
				break;
			}

			periodValue[iBar] = key;

			// Check LicenseInfos
			if (val.getCount() > 0) {
				long keepValue = 0;
				if (countPerBar[iBar] != 0)
					keepValue = (usedPerBar[iBar] * 100 / countPerBar[iBar]);

				long testValue = val.getUsed() * 100 / val.getCount();
				// E.g. 3/10 (30%) then 5/10 (50%) replaces the bar with 5/10; a later 10/20 (also
				// 50%) ties, so count becomes max(10,20)=20 and used max(5,10)=10.
				if (testValue > keepValue) {
					countPerBar[iBar] = val.getCount();
					usedPerBar[iBar] = val.getUsed();
				} else if (testValue == keepValue) {
					countPerBar[iBar] = Math.max(countPerBar[iBar],
							val.getCount());
					usedPerBar[iBar] = Math.max(usedPerBar[iBar],
							val.getUsed());
				}
			}
		}

		final float redim = LookAndFeelProperties.getFontSizeMultiplier();
		final float widthPerBar = 25f * redim;

		final int leftPadding = 80;
		final int TOP_PADDING = 30;
		final int height = 500;
		final int defaultWidth = (int) (widthPerBar * nbBars);
		final int startX = leftPadding;
		// startY is the x-axis baseline, 50 pixels above the bottom, leaving room for the labels;
		// TOP_PADDING is the top of the y-axis.
		final int startY = height - 50;
		final int endX = defaultWidth;
		// The image is at least as wide as 31 bars plus the left padding, so month views of any
		// length and shorter views share one width; with a multiplier of 1, 24 bars give max(600,
		// 775)+80 = 855 pixels.
		final int imageWidth = Math.max(defaultWidth, (int) (31f * widthPerBar)) + leftPadding;
		final int imageHeight = height;

		final BufferedImage image = new BufferedImage(imageWidth, imageHeight,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		g2.setColor(Color.white);
		g2.fillRect(0, 0, imageWidth, imageHeight);

		g2.setPaint(Color.black);
		g2.setStroke(new BasicStroke());

		g2.setColor(Color.black);
		g2.setFont(new java.awt.Font("SansSerif", Font.PLAIN,
				(int) (12f * redim)));

		double xLine = startX;
		double incWidth = widthPerBar;
		Shape line;

		float endXLine;

		// A full year is spread over the whole image width
		if (periodInfo.getPeriodType() == 2 && nbBars == 12) {
			// Integer division: with a multiplier of 1, (855-80)/13 = 59 pixels per month, and the
			// first tick sits half a step in.
			incWidth = ((imageWidth - startX) / (nbBars + 1));
			xLine += (incWidth / 2.0);

			line = new java.awt.geom.Line2D.Float((float) startX, (float) startY,
					(float) ((float) startX + (float) (nbBars * incWidth)),
					(float) startY);
			endXLine = (float) ((float) startX + (float) (nbBars * incWidth));
			g2.draw(line);
		} else if (periodInfo.getPeriodType() == 0) {
			// Day view ticks start at the origin because its 25 labels mark hour boundaries and
			// the bars sit between them.
			line = new java.awt.geom.Line2D.Float((float) startX, (float) startY,
					(float) (startX + endX), (float) startY);
			endXLine = startX + endX;
			g2.draw(line);
		} else {
			// The half-step offset centers each label under its bar.
			xLine += (incWidth / 2.0);
			line = new java.awt.geom.Line2D.Float((float) startX, (float) startY,
					(float) (startX + endX), (float) startY);
			endXLine = startX + endX;
			g2.draw(line);
		}

		
		// savedX marks where the current year's run of months begins; the first run starts at the
		// first tick.
		double savedX = xLine;
		int widthYear = 0;
		if (currentYear != 0)
			widthYear = g2.getFontMetrics().stringWidth(
					Integer.toString(currentYear));

		for (int i = 0; i < xAxisText.length; i++) {

			line = new java.awt.geom.Line2D.Double(xLine, startY, xLine,
					startY + 5);
			g2.draw(line);
			// Label starts 7 pixels left of its tick.
			g2.drawString(xAxisText[i], (int) (xLine - 7), startY + 20);
			
			if (currentYear != 0) {

				// At December or the last label, the year is centered between savedX and this
				// tick, but only if that span is wider than the year text.
				if (xAxisText[i].equals(ReportTab.nlsShortMonthNames[11])
						|| (i == xAxisText.length - 1)) {
					if ((savedX > 0) && ((xLine - savedX) > widthYear))
						g2.drawString(
								Integer.toString(currentYear),
								(int) (savedX + (((xLine - savedX) - widthYear) / 2)),
								startY + 40);
					savedX = 0;

				} else if ((i != 0)
						&& xAxisText[i].equals(ReportTab.nlsShortMonthNames[0])) {
					// A January past the first label begins the next year, so the counter and span
					// start move here.
					currentYear++;
					savedX = xLine;
				}
			}
			xLine += incWidth;
		}

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// The year view has no axis title; its year numbers use that row instead.
		String axeNLS = null;
		switch (periodInfo.getPeriodType()) {
		case 0:
			axeNLS = AdminMain
					.getNls("ChartDialog.AbsHour");
			break;
		case 1:
			axeNLS = AdminMain
					.getNls("ChartDialog.AbsDay");
			break;
		}

		if (axeNLS != null) {
			g2.drawString(axeNLS, startX + ((endX - startX) / 2), startY + 40);
		}

		// Ordinatee
		line = new java.awt.geom.Line2D.Float((float) (startX) - 1,
				(float) TOP_PADDING, (float) (startX) - 1, (float) startY);
		g2.draw(line);

		// The scale uses the largest raw entry count in range, which is at least any bar's kept
		// count.
		long maxCount = 0;
		for (LicenseInfos value : sub.values()) {
			maxCount = Math.max(maxCount, value.getCount());
		}

		// Rounds the maximum up to a step one power of ten below its magnitude: 250 gives step 100
		// and top 300; 37 gives step 10 and top 40; 15 keeps step 1.
		long maxRound = maxCount / 10;
		long mutiplicand = 1;
		while (maxRound > 1) {
			maxRound /= 10;
			mutiplicand *= 10;
		}

		maxCount = (long) Math.ceil((double) maxCount / mutiplicand)
				* mutiplicand;

		// draw a little tick at every rounded step
		float value = (((float) (startY - TOP_PADDING)) / (float) maxCount);

		long jludow = maxCount;
		NumberFormat ifmt1 = NumberFormat.getInstance();

		// Pixels per step, e.g. 140 for top 300, so ticks are labeled 300, 200 and 100; the loop
		// stops before the baseline, so 0 gets no label.
		final float nfOrd = ((float) (startY - TOP_PADDING) / (float) maxCount)
				* mutiplicand;
		
		FontMetrics fm = g2.getFontMetrics();
		
		for (float iLittle = TOP_PADDING; iLittle < startY; iLittle += nfOrd) {
			line = new java.awt.geom.Line2D.Double((float) startX, iLittle,
					(float) (startX - 5), iLittle);
			g2.draw(line);
			
			String nf = ifmt1.format(jludow);
			int width = fm.stringWidth(nf);
			// Right-aligned 10 pixels left of the axis.
			g2.drawString(nf, (float)( startX - width - 10), iLittle);
			jludow -= mutiplicand;
		}
		
		g2.setPaint(Color.lightGray);
		g2.setStroke(DEFAULT_GRID_STROKE);
		
		long iStat = maxCount;
		// Grid lines repeat the tick positions across to the end of the x-axis.
		for (float iLittle = TOP_PADDING; iLittle < startY; iLittle += nfOrd) {
			line = new java.awt.geom.Line2D.Double((float) startX, iLittle,
					(float) endXLine, iLittle);
			g2.draw(line);
			
			iStat -= mutiplicand;
		}
		
		double incBarWidth = startX;
		// Day bars start at the origin and fill the gap between hour ticks; other bars are
		// centered on their tick by offsetting half the step minus half the bar width.
		if (periodInfo.getPeriodType() != 0)
			incBarWidth += (incWidth / 2.0) - widthPerBar / 2.0;
		for (int i = 0; i < nbBars; i++) {
			// A bar with no entries keeps time 0 but gets no button, since its count is 0.
			long time = periodValue[i];

			helpCalendar.setTimeInMillis(time);
			String rably = "";
			String xAxeText = "";
			// Month and year bars pass true to ChartBarButton, hour bars false.
			boolean daySelection = (periodInfo.getPeriodType() != 0);

			switch (periodInfo.getPeriodType()) {
			case 0:
				// rably is built from month, date and hour and handed to the button.
				rably = ReportTab.nlsShortMonthNames[helpCalendar
						.get(Calendar.MONTH)]
						+ "_D"
						+ helpCalendar.get(Calendar.DATE)
						+ "_H"
						+ helpCalendar.get(Calendar.HOUR_OF_DAY);
								final int hour = helpCalendar.get(Calendar.HOUR_OF_DAY);
				xAxeText = AdminMain.getNls("ChartDialog.Tooltip.Day.Text", hour, (hour + 1) % 24);
				break;

			case 1:
				rably = ReportTab.nlsShortMonthNames[helpCalendar
						.get(Calendar.MONTH)]
						+ "_D"
						+ helpCalendar.get(Calendar.DATE);
								xAxeText = AdminMain.getNls("ChartDialog.Tooltip.Month.Text", DateFormat.getDateInstance(DateFormat.MEDIUM).format(time));
				break;

			case 2:
				rably = ReportTab.nlsShortMonthNames[helpCalendar
						.get(Calendar.MONTH)]
						+ "_" + helpCalendar.get(Calendar.YEAR);
				xAxeText = AdminMain.getNls("ChartDialog.Tooltip.Year.Text", ReportTab.nlsLongMonthNames[helpCalendar
						.get(Calendar.MONTH)], helpCalendar.get(Calendar.YEAR));
				break;
			}

			final String tooltipText = xAxeText + AdminMain.getNls("ChartDialog.ChartTitle.Lic", usedPerBar[i], countPerBar[i]);
			// Buttons exist only for bars with licenses; print later rebuilds its table from these
			// buttons.
			final ChartBarButton button = (countPerBar[i] > 0 ? new ChartBarButton(rably, tooltipText, time, daySelection, buttonSelectCb) : null);

			// Height is rounded up, so any nonzero count shows at least one pixel.
			final double dRevisedHeightRect = (float) Math.ceil(value
					* countPerBar[i]);

			Rectangle2D rect = new java.awt.geom.Rectangle2D.Double(incBarWidth,
					(double) startY - dRevisedHeightRect,
					(double) widthPerBar, dRevisedHeightRect);

			LicenseInfos infosPulse = new LicenseInfos(gettingLicense,
					usedPerBar[i], countPerBar[i]);
			ChartBar bar = new ChartBar(infosPulse, rect);

			if (button != null) {
				// The button covers the bar exactly, since the icon is drawn at the component
				// origin.
				button.setBounds(rect.getBounds());
			}

			bar.draw(g2, GradientBarPainter.Edge.BOTTOM);

			if (button != null) {
				this.add(button);
			}

			incBarWidth = incBarWidth + incWidth;
		}

		// Lets the AdminMain's odtOverride, when set, inspect the final per-bar values.
		OdtOverride odtOverride = dialog.getAdminMain().odtOverride;
		if (odtOverride != null)
			odtOverride.checkStatData(periodInfo.getPeriodType(), usedPerBar, countPerBar, periodValue);
		AffineTransform at = new AffineTransform();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// Draws the y-axis title a quarter turn counterclockwise: the point (-240, 20) in rotated
		// space lands at x 20, y 240, halfway up the axis; the opposite rotation then restores the
		// transform.
		at.setToRotation(-Math.PI / 2);
		g2.transform(at);
		g2.setColor(Color.black);
		g2.drawString(AdminMain.getNls("ChartDialog.OrdValue"),
				-(startY + TOP_PADDING) / 2, leftPadding - 60);
		at.setToRotation(Math.PI / 2);
		g2.transform(at);

		return image;
	}

	@Override
	public Dimension getPreferredSize() {
		Icon icon = this.getIcon();
		// 120 by 500 when only the no-data text is shown, else the image size.
		return icon == null ? new Dimension(120, 500) : new Dimension(icon
				.getIconWidth(), icon.getIconHeight());
	}

	@Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
		int margin = 1;
		double lSysScale = 0.8;

		NumberFormat numberFormat = NumberFormat.getInstance();

		List<ChartBarButton> selections = new ArrayList<>();
		// Rows come from the bar buttons, so only bars with a nonzero count are listed.
		for (Component component : getComponents()) {
			if (component instanceof ChartBarButton)
				selections.add((ChartBarButton) component);
		}

		Font boardFont = new Font("Serif", Font.PLAIN, 10);
		int h = g.getFontMetrics(boardFont).getHeight();

		Graphics2D g2 = (Graphics2D) g;

		// Moves the origin to the printable area for both pages.
		g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

		switch (pageIndex) {

		case 0:
			// Printing the Chart to page 1.
			g.setFont(boardFont);
			g2.transform(AffineTransform.getScaleInstance(lSysScale, lSysScale));
			printAll(g);

			g.setFont(new Font("SansSerif", Font.BOLD, 24));
			// Drawn in the translated and scaled space; title must have been set, since drawString
			// rejects null.
			g.drawString(title, (int) (pageFormat.getImageableX()),
					(int) (pageFormat.getImageableHeight() + pageFormat
							.getImageableY()));
			break;
		case 1: {
			// Printing the table of values to page 2, painted on a
			// BufferedImage
			int w = (int) pageFormat.getImageableWidth() + 1;
			int h1 = (int) pageFormat.getImageableHeight() + 1;

			BufferedImage bi = new BufferedImage(w, h1,
					BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g2d = bi.createGraphics();
			g2d.clearRect(0, 0, w, h1);
			g2d.setColor(Color.white);
			g2d.fillRect(0, 0, w, h1);
			g2d.setColor(Color.black);

			int xInit = 20;
			double line_x = margin;
			double line_y = margin;
			double line_x1 = pageFormat.getImageableWidth() - margin;
			g2d.draw(new Line2D.Double(line_x, line_y, line_x1, line_y));

			// Page width split into thirds for the label, used and count columns.
			int eachWidth = (w - 1) / 3;
			int eachWidth2 = 2 * eachWidth;

			if (periodType == 0)
				g2d.drawString(AdminMain.getNls("ChartDialog.PrintBoard.Clock"), 15, 15);
			else
				g2d.drawString(AdminMain.getNls("ChartDialog.PrintBoard.Date"), 15, 15);

			g2d.drawString(AdminMain.getNls("ChartDialog.PrintBoard.Use"),
					eachWidth + 5, 15);
			g2d.drawString(AdminMain.getNls("ChartDialog.PrintBoard.Count"),
					eachWidth2 + 5, 15);

			g2d.draw(new Line2D.Double(line_x, 20, line_x1, 20));

			if ((usedPerBar != null) && (countPerBar != null)) {
				ArrayList<Long> tabKey = new ArrayList<>();

				int nbElts = selections.size();
				for (int iter = 0; iter < nbElts; iter++) {
					tabKey.add((Long) selections.get(iter).getCustomData());
				}
				// Sorted so rows run in time order whatever the child order.
				Collections.sort(tabKey);
				Calendar helpCal = Calendar.getInstance();

				Iterator<?> iterTabKey = tabKey.iterator();

				while (iterTabKey.hasNext()) {
					Long time = (Long) iterTabKey.next();
					String pulseString = "";
					int iPosYDraw = xInit + 15;

					long use = 0;
					long count = 0;

					// The bar index is recomputed as in createImage: hour of day, day of month
					// minus one, or month index.
					if (periodType == 0) {
						helpCal.setTimeInMillis(time);
						use = usedPerBar[helpCal.get(Calendar.HOUR_OF_DAY)];
						count = countPerBar[helpCal.get(Calendar.HOUR_OF_DAY)];
						// Hour
						pulseString = Integer.toString(helpCal
								.get(Calendar.HOUR_OF_DAY))
								+ "H-"
								+ Integer.toString(helpCal
										.get(Calendar.HOUR_OF_DAY) + 1)
								+ "H ";
					} else if (periodType == 1) {
						helpCal.setTimeInMillis(time);
						use = usedPerBar[helpCal.get(Calendar.DATE) - 1];
						count = countPerBar[helpCal.get(Calendar.DATE) - 1];
						// Day
						pulseString = Integer.toString(helpCal
								.get(Calendar.DATE))
								+ " "
								+ ReportTab.nlsLongMonthNames[helpCal
										.get(Calendar.MONTH)]
								+ " "
								+ Integer.toString(helpCal.get(Calendar.YEAR));
					} else if (periodType == 2) {
						helpCal.setTimeInMillis(time);
						// Month
						pulseString = ReportTab.nlsLongMonthNames[helpCal
								.get(Calendar.MONTH)]
								+ " "
								+ Integer
										.toString(helpCal.get(Calendar.YEAR));
						int iMonth = shownPeriod.getIndiceMonth(time);
						use = usedPerBar[iMonth];
						count = countPerBar[iMonth];
					}

					g2d.drawString(pulseString, 5, iPosYDraw);
					g2d.drawString(numberFormat.format(use), eachWidth + 5,
							iPosYDraw);
					g2d.drawString(numberFormat.format(count), eachWidth2 + 5,
							iPosYDraw);

					iPosYDraw = iPosYDraw + 5;
					g2d.draw(new Line2D.Double(line_x, iPosYDraw, line_x1,
							iPosYDraw));

					// Each row advances by one 10-point line plus 5 pixels; the first row's
					// baseline is at 35.
					xInit = xInit + h + 5;
				}
			}

			// Column and border lines run down to the bottom of the last row.
			g2d.draw(new Line2D.Double((double) eachWidth, line_y,
					(double) eachWidth, (double) (xInit)));
			g2d.draw(new Line2D.Double((double) eachWidth2, line_y,
					(double) eachWidth2, (double) (xInit)));

			g2d.draw(new Line2D.Double(line_x, line_y, line_x, (double) (xInit)));
			g2d.draw(new Line2D.Double(line_x1, line_y, line_x1, (double) (xInit)));

			// Draw the Board.
			g.clearRect(0, 0, (int) pageFormat.getImageableWidth(),
					(int) pageFormat.getImageableHeight());
			// The origin is already at the printable area, so the table image fills it.
			g.drawImage(bi, 0, 0, w, h1, this);
			break;
		}
		default:
			break;
		}
		return Printable.PAGE_EXISTS;
	}

}
