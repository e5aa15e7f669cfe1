/*
 * Draws per-minute monitoring statistics as two log-scaled line charts in a scrolled panel:
 * average and longest message durations in the top half and message counts in the bottom half,
 * with a strip of the parent's background between them. setData stores the arrays and works out
 * how many decades each vertical axis needs. Every paint and tooltip request first calls
 * initRange, which maps the viewport's scroll position and width onto a window of array indices
 * (arrayOffset, drawNumber). paint renders only that window into an off-screen image pinned to the
 * visible area, and getToolTipText maps the mouse x back to an array index.
 */
package com.lanvebex.licensing.adminui.monitoring;

import com.lanvebex.licensing.adminui.AdminMain;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JViewport;

@SuppressWarnings("serial")
public class StatsDrawing extends JPanel {

	/**
	 * Milliseconds per minute; each array entry covers one minute.
	 */
	private static final long oneMinute = 60000L;
	/**
	 * Number of minute slots the full panel width represents; initRange caps arrayOffset +
	 * drawNumber at this, so the data arrays need at least this many entries.
	 */
	private static final int oneDayRange = 1439; // 23h59min

	public StatsDrawing() {
		setName("Drawing"); // no NLS
		
		setBackground(backgroundColor);
	}

	/**
	 * Clears the drawing data.
	 */
	public void clearData() {
		
		startTime = 0;
		durations = null;
		longestDurations = null;
		messageCounts = null;
	}
	
	/**
	 * Sets the data for the drawing and resets the display start date, the display length and the displayed range.
	 * 
	 * @param time - the start time of the period 
	 * @param messageCounts - an array that contains node message counts
	 * @param durations - an array that contains node message durations
	 * @param longestDurations - an array that contains node message longest durations
	 * @param useMicro - true when the most significant unit is microseconds, false if it is milliseconds
	 */
	public void setData(long time, int[] messageCounts, double[] durations, double[] longestDurations, boolean useMicro) {
		// Invalid data
		if (messageCounts == null || durations == null)
			return;
		
		unitLow  = useMicro ? UNIT_MICROSEC : UNIT_MILLISEC;
		unitHigh = useMicro ? UNIT_MILLISEC : UNIT_SEC;
		
		// Entry i is labelled time + (i + 1) minutes, both on the time bars and in tooltips.
		startTime = time + oneMinute;
		this.durations = durations;
		this.longestDurations = longestDurations;
		this.messageCounts = messageCounts;

		// Evaluate graph's Y scale for messages
		msgCountMaxValue = Double.MIN_VALUE;
		// Only non-zero counts are scanned; with none, three decades are shown. Otherwise the
		// decade count is 1 + floor(log10(max)), e.g. max 250 gives 3 (axis up to 1000) and max
		// 1000 gives 4.
		for (int i = 0; i < messageCounts.length; i++)
			if (messageCounts[i] != 0)
				msgCountMaxValue = Math.max(msgCountMaxValue, (double)messageCounts[i]);
		
		// Evaluate graph's Y max
		if( msgCountMaxValue == Double.MIN_VALUE )
			msgCountMaxOrd = 3;
		else
			msgCountMaxOrd = (int) (1 + Math.log10(msgCountMaxValue));

		// Evaluate graph's Y scale for durations
		double maxDur = Double.MIN_VALUE;
		// A longest value counts toward the scale only where its average is non-zero, and
		// longestDurations, when given, must be at least as long as durations. The decade rule is
		// the same as for counts.
		for (int i = 0; i < durations.length; i++) {
			double dur = durations[i];
			double longestDur = (longestDurations == null ? 0 : longestDurations[i]);
			if (dur != 0)
				maxDur = Math.max(Math.max(maxDur, dur), longestDur);
		}

		// Evaluate graph's Y max
		if (maxDur == Double.MIN_VALUE)
			durationMaxOrd = 3;
		else
			durationMaxOrd = (int) (1 + Math.log10(maxDur));
	}

	// Drawing data
	private int   frameWidth;
	/**
	 * Viewport size in pixels, refreshed by initRange; drawing coordinates are relative to the
	 * viewport, not to the whole panel.
	 */
	private int   frameHeight;
	private int[] messageCounts;
	/**
	 * Graph rectangles are recomputed on each paint and reused by getToolTipText to hit-test the
	 * mouse position.
	 */
	private double msgCountGraphX;
	private double msgCountGraphY;
	private double msgCountGraphW;
	private double msgCountGraphH;
	private double msgCountMaxValue;
	/**
	 * Number of decades on the count axis, set by setData.
	 */
	private double msgCountMaxOrd;
	private double[] longestDurations;
	private double[] durations;
	private double durationGraphX;
	private double durationGraphY;
	private double durationGraphW;
	private double durationGraphH;
	/**
	 * Number of decades on the duration axis, set by setData.
	 */
	private double durationMaxOrd;
	private long startTime;
	private long displayedStartTime;
	/**
	 * Set in paint to the top of the duration area and to the height from there to the bottom
	 * label margin; not read in this class.
	 */
	protected int graphY;
	protected int graphH;

	// Drawing colors
	private static final Color additionalChartColor = Color.red;
	private static final Color chartColor = Color.green;
	private static final Color textColor = Color.yellow;
	protected static final Color graphColor = new Color(46, 139, 87);
	private static final Color backgroundColor = Color.black;

	// Drawing margins
	private static final int LEFTMARGIN = 20;
	private static final int RIGHTMARGIN = 5;
	/**
	 * Width subtracted from both panel and viewport width in initRange when mapping pixels to
	 * minutes.
	 */
	protected static final int MARGIN = 25;

	// Tooltip text
	private final String TOOLTIP_AVERAGE = AdminMain.getNls("Monitoring.Tooltip.Average.Text");
	private final String TOOLTIP_LONGEST = AdminMain.getNls("Monitoring.Tooltip.Longest.Text");
	private final String TOOLTIP_COUNT = AdminMain.getNls("Monitoring.Tooltip.Count.Text");

	// Summary text
	private final String SUMMARY_COUNT = AdminMain.getNls("Monitoring.Summary.Count.Text");
	private final String SUMMARY_DURATION = AdminMain.getNls("Monitoring.Summary.Duration.Text");
	private final String SUMMARY_LONGEST = AdminMain.getNls("Monitoring.Summary.Longest.Text");

	// Unit text
	private final String UNIT_MILLISEC = AdminMain.getNls("Monitoring.Unit.Millisecond.Text");
	private final String UNIT_MICROSEC = AdminMain.getNls("Monitoring.Unit.Microsecond.Text");
	private final String UNIT_SEC = AdminMain.getNls("Monitoring.Unit.Second.Text");

	/**
	 * Unit names chosen by setData; the high unit is always the next one up by a factor of 1000
	 * from the low one, which the duration scale labels rely on.
	 */
	private String unitLow;
	private String unitHigh;

	@Override
	public void paint(Graphics graphics) {
		// Must come first: it sets frameWidth, frameHeight, imagePosition, arrayOffset and
		// drawNumber used below.
		initRange();
		Color parentBackColor = getParent().getBackground();
		Rectangle clip = graphics.getClipBounds();
		long longestMax = 0, durationTotal = 0, durationAverage = 0;
		long messageTotal = 0;
		BufferedImage off_Image = (BufferedImage) createImage(clip.width, clip.height);
		Graphics2D g = off_Image.createGraphics();
		g.setFont(getFont());
		g.setBackground(getBackground());
		g.clearRect(0, 0, frameWidth, frameHeight);
		// Shifts drawing so that viewport coordinate 0 lands at the view position in panel space;
		// the charts stay fixed in the visible area while scrolling only changes which minutes are
		// drawn.
		g.translate(imagePosition.x - clip.x, imagePosition.y - clip.y);
		FontMetrics metrics = g.getFontMetrics();
		int ascent = metrics.getAscent();
		int descent = metrics.getDescent();
		int fontBoxHeight = metrics.getHeight();
		// One text line high; used as the top and bottom margin of each chart area for the time
		// labels.
		double xoffset = ascent + descent;
		// Integer division: half the height left after the 5-pixel separator, giving each chart
		// area its band.
		double yoffset = (frameHeight - RIGHTMARGIN) / 2;
		displayedStartTime = startTime + arrayOffset * oneMinute;
		graphY = (int) xoffset;
		graphH = (int) (frameHeight - 2 * xoffset - 0.5);
		Rectangle2D.Double rect = new Rectangle2D.Double();
		Line2D.Double line = new Line2D.Double();

		// Messages Area
		double msgX = msgCountGraphX = LEFTMARGIN;
		double msgY = msgCountGraphY = frameHeight - yoffset + xoffset;
		msgCountGraphH = yoffset - xoffset * 2. - 0.5;
		msgCountGraphW = frameWidth - msgCountGraphX - RIGHTMARGIN;

		Rectangle msgRect = new Rectangle((int) msgX, (int) msgY, (int) msgCountGraphW, (int) msgCountGraphH);
		g.setColor(graphColor);
		g.draw(msgRect);
		if (messageCounts != null) {
			// Each decade gets Y_Unit pixels; each minute gets X_Unit pixels horizontally.
			double Y_Unit = msgCountGraphH / msgCountMaxOrd;
			double X_Unit = msgCountGraphW / drawNumber;
			double currentY = msgCountGraphY;
			double currentX = msgCountGraphX;
			double endX = msgCountGraphX + msgCountGraphW;
			double dY;
			// Offsets of the minor grid lines for 9, 8, ..., 2 inside a decade measured from its
			// top, e.g. 9 sits at Y_Unit*(1-log10 9) ≈ 0.05*Y_Unit and 2 at ≈ 0.70*Y_Unit.
			double ts[] = new double[8];
			for (int j = 0; j < ts.length; j++) {
				ts[j] = Y_Unit * (1.0 - Math.log10((double) (9 - j)));
			}
			// Draws msgCountMaxOrd + 1 major lines top to bottom; the bottom baseline (i == 0)
			// gets no minor lines because no decade lies below it.
			for (int i = (int) msgCountMaxOrd; i >= 0;) {
				line.setLine(currentX, currentY, endX, currentY);
				g.setColor(graphColor);
				g.draw(line);
				if (i > 0) {
					for (int j = 0; j < ts.length; j++) {
						dY = ts[j];
						line.setLine(currentX, currentY + dY, endX, currentY + dY);
						g.draw(line);
					}
				}
				currentY += Y_Unit;
				i--;
			}
			double interval = msgCountGraphW / drawNumber;
			drawTimeBars(g, displayedStartTime, interval, msgCountGraphX, msgCountGraphY, msgCountGraphW, msgCountGraphH, frameHeight - descent);

			g.setColor(chartColor);
			double currentMsX = msgCountGraphX;
			double currentMsY = msgCountGraphY + msgCountGraphH;
			double startMsY = currentMsY;
			double startMsX = currentMsX;
			// The line enters from the value of the minute just before the window, so scrolling
			// does not start the curve at the baseline.
			int start = (arrayOffset == 0 ? 0 : arrayOffset - 1);
			startMsY = startMsY - Math.log10(messageCounts[start] + 1) * Y_Unit;
			messageTotal = 0;

			for (int i = 0; i < drawNumber; ) {
				currentMsX = startMsX + X_Unit;
				messageTotal += messageCounts[arrayOffset + i];
				// Plots log10(count + 1) decades above the baseline so zero sits on the baseline,
				// e.g. 9 messages rise exactly one decade; sample i ends at x = graphX + (i + 1) *
				// X_Unit.
				currentMsY = msgCountGraphY + msgCountGraphH - Math.log10(messageCounts[arrayOffset + i] + 1) * Y_Unit;
				line.setLine(startMsX, startMsY, currentMsX, currentMsY);
				g.draw(line);
				startMsX = currentMsX;
				startMsY = currentMsY;
				i++;
			}
			// scale text
			currentY = msgCountGraphY;
			// Labels run from 10^msgCountMaxOrd at the top down to 10; the baseline is unlabelled.
			for (int k = (int) msgCountMaxOrd; k > 0; k--) {
				String text = NumberFormat.getInstance().format(Math.pow(10, k));
				g.setColor(textColor);
				g.drawString(text, 0, (int) currentY + fontBoxHeight / 2);
				currentY += Y_Unit;
			}
			// summary
			long value = messageTotal / drawNumber;
			// The value is the integer average of messages per displayed minute; drawNumber must
			// be positive here or the long division throws ArithmeticException.
			String summary = SUMMARY_COUNT + value;
			int bwidth = metrics.stringWidth(summary);
			g.setColor(textColor);
			g.drawString(summary, (int) (msgCountGraphX + msgCountGraphW) - bwidth, (int) msgCountGraphY + ascent);
		}

		// Separator
		rect.setRect(0, (int) yoffset, frameWidth, RIGHTMARGIN);
		// Paints the gap between the two charts in the parent's colour.
		g.setColor(parentBackColor);
		g.fill(rect);

		// Duration Area

		double durX = durationGraphX = LEFTMARGIN;
		// The duration chart occupies the top half, starting one text line down.
		double durY = durationGraphY = xoffset;
		durationGraphH = yoffset - xoffset * 2. - 0.5;
		durationGraphW = frameWidth - durationGraphX - RIGHTMARGIN;
		Rectangle durRect = new Rectangle((int) durX, (int) durY, (int) durationGraphW, (int) durationGraphH);
		g.setColor(graphColor);
		g.draw(durRect);

		if (durations != null) {
			double Y_Unit = durationGraphH / durationMaxOrd;
			double X_Unit = durationGraphW / drawNumber;

			double currentY = durationGraphY;
			double currentX = durationGraphX;
			double endX = durationGraphX + durationGraphW;
			double dY;
			double ts[] = new double[8];
			for (int j = 0; j < ts.length; j++) {
				ts[j] = Y_Unit * (1.0 - Math.log10((double) (9 - j)));
			}
			for (int i = (int) durationMaxOrd; i >= 0;) {
				line.setLine(currentX, currentY, endX, currentY);
				g.setColor(graphColor);
				g.draw(line);
				if (i > 0) {
					for (int j = 0; j < ts.length; j++) {
						dY = ts[j];
						line.setLine(currentX, currentY + dY, endX, currentY + dY);
						g.draw(line);
					}
				}
				currentY += Y_Unit;
				i--;
			}
			double interval = durationGraphW / drawNumber;
			drawTimeBars(g, displayedStartTime, interval, durationGraphX, durationGraphY, durationGraphW, durationGraphH, (int) yoffset - descent);

			double currentDurX, currentDurY, startDurY, startDurX;
			if (longestDurations != null) {
				g.setColor(additionalChartColor);
				currentDurX = durationGraphX;
				currentDurY = durationGraphY + durationGraphH;
				startDurY = currentDurY;
				startDurX = currentDurX;
				int start = (arrayOffset == 0 ? 0 : arrayOffset - 1);
				// Durations below 1 are drawn on the baseline and larger ones log10(value) decades
				// up, with no +1 shift, e.g. 1000 lands three decades up.
				startDurY = startDurY - (longestDurations[start] < 1. ? 0. : Math.log10(longestDurations[start]) * Y_Unit);
				// Tracks the largest longest value in the window, truncated to a whole number, for
				// the summary.
				longestMax = (int) longestDurations[arrayOffset];
				for (int i = 0; i < drawNumber;) {
					currentDurX = startDurX + X_Unit;
					longestMax = Math.max(longestMax, (int) longestDurations[arrayOffset + i]);
					currentDurY = durationGraphY + durationGraphH - (longestDurations[arrayOffset + i] < 1. ? 0. : Math.log10(longestDurations[arrayOffset + i]) * Y_Unit);
					line.setLine(startDurX, startDurY, currentDurX, currentDurY);
					// skip segments lying entirely on the baseline
					if (startDurY != durationGraphY + durationGraphH || currentDurY != durationGraphY + durationGraphH)
						g.draw(line);
					startDurX = currentDurX;
					startDurY = currentDurY;
					i++;
				}
			}
			g.setColor(chartColor);
			currentDurX = durationGraphX;
			currentDurY = durationGraphY + durationGraphH;
			startDurY = currentDurY;
			startDurX = currentDurX;
			// Counts minutes with a non-zero average so idle minutes do not pull the summary
			// average down.
			int numberCount = 0;
			int start = (arrayOffset == 0 ? 0 : arrayOffset - 1);
			startDurY = startDurY - (durations[start] < 1. ? 0. : Math.log10(durations[start]) * Y_Unit);
			durationTotal = 0;
			for (int i = 0; i < drawNumber;) {
				currentDurX = startDurX + X_Unit;
				// Each value is truncated before summing, e.g. 10.7, 0 and 5.2 give a total of 15
				// over 2 minutes and an average of 7.
				durationTotal += (int) durations[arrayOffset + i];
				if (durations[arrayOffset + i] != 0.)
					numberCount++;
				currentDurY = durationGraphY + durationGraphH - (durations[arrayOffset + i] < 1. ? 0. : Math.log10(durations[arrayOffset + i]) * Y_Unit);
				line.setLine(startDurX, startDurY, currentDurX, currentDurY);
				g.draw(line);
				startDurX = currentDurX;
				startDurY = currentDurY;
				i++;
			}
			// scale text
			currentY = durationGraphY;
			for (int k = (int) durationMaxOrd; k > 0; k--) {
				// From the third decade up the label switches to the higher unit with the exponent
				// reduced by 3, e.g. with microseconds k = 4 reads "10" in milliseconds.
				String unit = ' ' + unitLow;
				int n = k;
				if (k >= 3) {
					n = k - 3;
					unit = ' ' + unitHigh;
				}
				String text = NumberFormat.getInstance().format(Math.pow(10, n)) + unit;
				g.setColor(textColor);
				g.drawString(text, 0, (int) currentY + fontBoxHeight / 2);
				currentY += Y_Unit;
			}
			// summary
			if (numberCount > 0) {
				durationAverage = durationTotal / numberCount;
				String summary = SUMMARY_DURATION + durationAverage + ' ' + unitLow;
				if (longestDurations != null)
					summary += '(' + SUMMARY_LONGEST + longestMax + ')';
				int bwidth = metrics.stringWidth(summary);
				g.setColor(textColor);
				g.drawString(summary, (int) (durationGraphX + durationGraphW) - bwidth, (int) durationGraphY + ascent);
			}
		}
		// Copies the off-screen image back at the clip origin, undoing the translation offset.
		graphics.drawImage(off_Image, clip.x, clip.y, this);
		g.dispose();
	}

	// In order to have a round number of minutes for x-axis.
	
	// x component is the ratio of width/x-interval-unit (x-unit)
	// y component is the number of minutes for x-unit.
	//
	// The algorithm picks the first div/min pair whose div
	// value is lower than or equal to the x component.
	private final static int [] ratioStep = new int [] { 12*60+1, 120, 
		                                        6* 60, 60, 
		                                        3* 60, 30, 
		                                        90, 15, 
		                                        30,5, 
		                                        0, 1};

	/**
	 * Walks one minute column at a time from the graph's left edge and draws a vertical line with
	 * a short time label wherever the minute is a whole multiple of the chosen step.
	 */
	private static final void drawTimeBars(Graphics2D g, long start, 
			                        double xUnit, double x, double y, double sizeX, double sizeY, int labelY)
	{	
		double xOrigin = x;
		double topY    = y;
		double bottomY = y + sizeY;
		long curTime = start;	

		int fontBoxHeight = g.getFontMetrics().getHeight();

		Line2D.Double line = new Line2D.Double();

		// Number of minute columns across the width, rounded.
		int ratioInt = (int) ((sizeX / xUnit) + 0.5);
		int step=120;

		// Takes the first pair whose threshold is at most ratioInt: 721 or more minutes gives a
		// 120-minute step, 360 gives 60, 180 gives 30, 90 gives 15, 30 gives 5, and anything from
		// 0 gives 1.
		for( int i=0; i<ratioStep.length; i +=2 )
		{
			if( ratioInt >= ratioStep[i] ) 
			{
				step = ratioStep[i+1];
				break;
			}
		}
		while( x < xOrigin + sizeX)
		{
			int s = (int)(step * oneMinute);

			// Alignment is to multiples of the step since the epoch in milliseconds, not to the
			// window start, so the first line may fall anywhere in the window.
			if( ( curTime%s == 0 ) ) 
			{
				g.setColor(textColor);
				// The label is centred roughly by moving half a font height left of the line.
				String date = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(curTime));
				g.drawString(date, (int)x-fontBoxHeight/2 , labelY);

				g.setColor(graphColor);
				line.setLine(x, topY, x,  bottomY);
				g.draw(line);
			}
			x += xUnit;
			curTime += oneMinute;
		}
	}

	/**
	 * Both chart areas share the same x range, so a hover anywhere across the width reports time,
	 * average, longest and count together, whatever the vertical position.
	 */
	@Override
	public String getToolTipText(MouseEvent event) {
		initRange();
		// Converts to viewport coordinates to match the rectangles computed by paint.
		double x = event.getPoint().x - imagePosition.x;

		long time = -1;
		int count = -1;
		String avg = null;
		String longest = null;
		String createdtooltip = null;

		if ((messageCounts != null) && (x >= msgCountGraphX) && (x <= msgCountGraphX + msgCountGraphW)) {
			double graphIntervalX = msgCountGraphW / drawNumber;

			// Column index is floor of the pixel offset over the column width plus arrayOffset,
			// e.g. with 2-pixel columns an offset of 7 gives arrayOffset + 3; it is then clamped
			// to the array range.
			int arraypos = (int) ((x - msgCountGraphX) / graphIntervalX) + arrayOffset;
			// limit at array bounds
			arraypos = Math.min(Math.max(arraypos, 0), durations.length - 1);
			// Uses the same minute labelling as setData's startTime.
			time = startTime + oneMinute * arraypos;
			count = messageCounts[arraypos];

		}
		if ((durations != null) && (x >= durationGraphX) && (x <= durationGraphX + durationGraphW)) {
			double graphIntervalX = durationGraphW / drawNumber;

			int arraypos = (int) ((x - durationGraphX) / graphIntervalX) + arrayOffset;
			arraypos = Math.min(Math.max(arraypos, 0), durations.length - 1);
			time = startTime + oneMinute * arraypos;
			avg = NumberFormat.getInstance().format(durations[arraypos]);
			if (longestDurations != null)
				longest = NumberFormat.getInstance().format(longestDurations[arraypos]);
		}

		// Returns null when the mouse is outside both graphs or no data is set, which shows no
		// tooltip.
		if (time != -1) {
			StringBuilder result = new StringBuilder("<html>"); // no NLS
			result.append("<B>").append(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time))).append("</B>"); // no NLS
			if (avg != null)
				result.append("<BR><I>").append(TOOLTIP_AVERAGE).append("</I><B>").append(avg).append(" ").append(unitLow).append("</B>"); // no NLS
			if (longest != null)
				result.append("<BR><I>").append(TOOLTIP_LONGEST).append("</I><B>").append(longest).append(" ").append(unitLow).append("</B>"); // no NLS
			if (count != -1)
				result.append("<BR><I>").append(TOOLTIP_COUNT).append("</I><B>").append(count).append("</B>"); // no NLS
			result.append("</html>");
			createdtooltip = result.toString();
		}

		return createdtooltip;
	}
	
	/*
	 * Call this when updating the drawing range/displayed part of chart.
	 */
	private final void initRange()
	{
		// The panel must be placed in a JViewport; the cast fails otherwise.
		JViewport view = (JViewport) getParent();
		Dimension drawSize = getSize();
		Dimension viewSize = view.getSize();
		imagePosition = view.getViewPosition();


		this.frameWidth = viewSize.width;
		this.frameHeight = viewSize.height;

		// The whole panel width minus MARGIN spans oneDayRange minutes.
		float maxXUnit = (float)(drawSize.width - MARGIN);
		// Visible minutes scale with the viewport's share of that width, e.g. panel 2903 wide and
		// viewport 745 give 1439*720/2878 ≈ 360 minutes.
		float remainDuration = (float) (oneDayRange) * (viewSize.width - MARGIN) / maxXUnit;

		// starting point.
		float start = (float) (oneDayRange) * (imagePosition.x) / maxXUnit;
		// With the same panel and a view position of 1439, start is 719.5 and arrayOffset is 720.
		arrayOffset = Math.round(start);

		// Capped so the window never passes the last slot, e.g. min(360, 1439 - 720) = 360.
		drawNumber = Math.min(Math.round(remainDuration), oneDayRange - arrayOffset);

	}
	/**
	 * Number of minutes drawn in the visible window.
	 */
	private int drawNumber;
	private int arrayOffset;	// index in the array for begin
	/**
	 * Current viewport scroll position, set by initRange.
	 */
	private Point imagePosition;
}
