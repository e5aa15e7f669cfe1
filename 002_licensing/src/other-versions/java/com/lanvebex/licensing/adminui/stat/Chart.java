/*
 * Turns time-stamped license usage samples for one day, month or year into a bar chart image shown
 * as this label's icon, and prints the chart and a table of its values. update calls createImage,
 * which keeps the samples inside the period and sorts them into bars by hour, day of month or
 * month index. For each bar it keeps the sample with the highest used/count rate, then draws the
 * axes, grid, bars and a rotated Y caption, and overlays a click button on each non-empty bar.
 * createImage fills the fields usedPerBar, countPerBar, periodType and shownPeriod, which print
 * reads later, so printing shows the last update. Page 0 prints the component scaled down, and
 * page 1 prints a table whose rows come from the bar buttons' timestamps.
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
import java.util.List;
import java.util.SortedMap;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The chart is a JLabel that shows either the no-data text or the rendered image; bar buttons are
 * added as child components with explicit bounds that match the drawn bars.
 */
public class Chart extends JLabel implements Printable
{
    /**
     * 0 = day, 1 = month, 2 = year. print reads it to map a timestamp back to a bar index.
     */
    private int             periodType;
    private String          title;
    /**
     * Indexed like the bars: the used and total license counts of the sample kept for each bar.
     * They are replaced only when createImage finds data, so a no-data update leaves the previous
     * arrays.
     */
    private long[]          usedPerBar, countPerBar;
    /**
     * Kept for print, which needs the period to turn a year-period timestamp into a month index.
     */
    private PeriodInfo      shownPeriod;
    private final AdminUIDialog dialog;

    /**
     * Thin dashed line (2 px on, 2 px off) used for the horizontal grid.
     */
    private static final Stroke DEFAULT_GRID_STROKE = new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{2, 2}, 0);

    public Chart(AdminUIDialog dialog) {
        super();
        this.dialog = dialog;
        // The label itself has no tooltip; each bar button carries its own.
        setToolTipText(null);
        setName("Chart");
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A null image means no sample falls in the period and shows the localized no-data text
     * centred. Otherwise the image is anchored top-left so that the button bounds, computed in
     * image coordinates, line up with the painted bars.
     */
    public void update(PeriodInfo period, SortedMap<Long, LicenseInfos> data, Consumer<ChartBarButton> onClickAction)
    {
        periodType = period.getPeriodType();

        final BufferedImage image = createImage(period, data, onClickAction);

        if (image == null) {
            setText(AdminMain.getNls("ChartDialog.NoData"));
            setIcon(null);
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
        } else {
            setText(null);
            setIcon(new ImageIcon(image));
            setHorizontalAlignment(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.TOP);
        }
    }

    private BufferedImage createImage(PeriodInfo period, SortedMap<Long, LicenseInfos> data,
            Consumer<ChartBarButton> onClickAction)
    {
        // Old bar buttons are removed first, even when this call then returns null, so stale
        // buttons never stay over a no-data message.
        removeAll();
        periodType = period.getPeriodType();
        shownPeriod = period;

        // First retrieve the values to set between the two dates
        SortedMap<Long, LicenseInfos> values = null;
        // The four branches cover every position of the data's ends relative to the period. The
        // newest sample is kept; a sample at the stop time is not.
        if (data == null || data.isEmpty())
            values = null;
        else if (data.firstKey() <= period.getStartTime()
                && data.lastKey() < period.getStopTime())
            values = data.tailMap(period.getStartTime());
        else if (data.firstKey() <= period.getStartTime()
                && data.lastKey() >= period.getStopTime())
            values = data.subMap(period.getStartTime(), period.getStopTime());
        else if (data.firstKey() > period.getStartTime()
                && data.lastKey() < period.getStopTime())
            values = data;
        else if (data.firstKey() > period.getStartTime()
                && data.lastKey() >= period.getStopTime())
            values = data.headMap(period.getStopTime());

        // A null result makes update show the no-data text, and the per-bar fields stay as they
        // were.
        if (values == null || values.isEmpty())
            return null;

        // Every bar is drawn with the license object of the earliest sample in range.
        final LicenseForStats license = values.get(values.firstKey()).getLicense();

        // First do the caluclations
        final Calendar calendar = Calendar.getInstance();
        final String xAxisName;
        // For year periods start becomes the 0-11 month of the start time and end its year;
        // otherwise end stays 0, which switches off the year captions under the month labels.
        int nbBars = 0, maxLabels = 0, end = 0, start = 0;

        final int periodType = period.getPeriodType();
        String[] xLabels = new String[0];

        // Period types: 0 = day, 1 = month, 2 = year
        if (period.getPeriodType() == 2) {
            calendar.setTimeInMillis(period.getStartTime());
            start = calendar.get(Calendar.MONTH);
            end = calendar.get(Calendar.YEAR);
        }

        switch (periodType)
        {
            // 24 bars but 25 tick labels (0 to 24), so the last tick marks the end of hour 23.
            case 0:
                xAxisName = AdminMain.getNls("ChartDialog.AbsHour");
                nbBars = 24;
                maxLabels = nbBars + 1;
                xLabels = new String[maxLabels];
                for (int i = 0; i < maxLabels; ++i)
                    xLabels[i] = Integer.toString(i);
                break;
            case 1:
                // The bar count is the length of the month that contains the stop time; for a
                // 29-day month the labels run from 1 to 29.
                calendar.setTimeInMillis(period.getStopTime());
                nbBars = maxLabels = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                xLabels = new String[nbBars];
                for (int i = 0; i < maxLabels; ++i)
                    xLabels[i] = Integer.toString(i + 1);
                xAxisName = AdminMain.getNls("ChartDialog.AbsDay");
                break;
            case 2:
                nbBars = maxLabels = period.getNbMonthForPeriod();
                xLabels = new String[nbBars];
                xAxisName = null;
                // Labels start at the start month and wrap with modulo 12. With start 10 and 14
                // months the indices run 10, 11, 0, 1, ... 11.
                for (int i = start; i < start + maxLabels; ++i)
                    xLabels[i-start] = ReportTab.nlsShortMonthNames[i % 12];
                break;
            default:
                xAxisName = null;
                break;
        }

        countPerBar = new long[nbBars];
        usedPerBar = new long[nbBars];
        // Holds the timestamp of the latest sample in each bar, or 0 for an empty bar. It supplies
        // the button data and the tooltip dates.
        final long[] dataPerBar = new long[nbBars];

        int nMaxBar = 0;
        for (Long key : values.keySet())
        {
            final LicenseInfos info = values.get(key);

            calendar.setTimeInMillis(key);
            switch (periodType)
            {
                case 0:
                    nMaxBar = calendar.get(Calendar.HOUR_OF_DAY);
                    break;
                case 1:
                    nMaxBar = calendar.get(Calendar.DAY_OF_MONTH) - 1;
                    break;
                case 2:
                    nMaxBar = period.getIndiceMonth(key);
                    break;
            }

            // Keys come in ascending order, so the last sample of a bar overwrites the earlier
            // timestamps.
            dataPerBar[nMaxBar] = key;

            // Zero-count samples are skipped, which also avoids dividing by zero. The rate is an
            // integer percent. Example: the bar holds 3 of 10 (30%); a sample of 5 of 20 (25%) is
            // ignored; a sample of 6 of 20 (30%) ties, so count becomes max(10, 20) = 20 and used
            // becomes max(3, 6) = 6, and these two maxima may come from different samples.
            if (info.getCount() > 0)
            {
                final long previousRate = countPerBar[nMaxBar] != 0 ?(usedPerBar[nMaxBar] * 100) / countPerBar[nMaxBar] : 0;
                final long rate = (info.getUsed() * 100) / info.getCount();
                if (rate > previousRate)
                {
                    countPerBar[nMaxBar] = info.getCount();
                    usedPerBar[nMaxBar] = info.getUsed();
                }
                else if (rate == previousRate) {
                    countPerBar[nMaxBar] = Math.max(countPerBar[nMaxBar], info.getCount());
                    usedPerBar[nMaxBar] = Math.max(usedPerBar[nMaxBar], info.getUsed());
                }
            }
        }

        final float fontMultiplier = LookAndFeelProperties.getFontSizeMultiplier();

        // Each bar slot is 25 px times the font multiplier, and the width never drops below 31
        // slots. With multiplier 1 and 24 bars: width 600, minWidth 775, totalWidth 775 + 80 =
        // 855. The height is fixed: the X axis sits at y 450, the Y axis at x 80, and the plot top
        // at y 30.
        final float stepX = 25f * fontMultiplier;
        final int minWidth = (int) (stepX * 31);
        final int height = 500;
        final int width = (int) (stepX * nbBars); // The initial width needed for all the bars
        final int X_AXIS_POS = 80;
        final int Y_AXIS_POS = 30;
        final int actualWidthB = width; // The actual space used by the bars
        final int XAxisPos = height - 50;
        final int totalWidth = Math.max(actualWidthB, minWidth) + X_AXIS_POS;

        final BufferedImage bufimg = new BufferedImage(totalWidth, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = bufimg.createGraphics();

        g2.setColor(Color.white);
        g2.fillRect(0, 0, totalWidth, height);
        g2.setPaint(Color.black);

        // Draw X and Y Axis
        g2.setStroke(new BasicStroke());
        g2.setColor(Color.black);

        final Font font = new Font("SansSerif", Font.PLAIN, (int) (12 * fontMultiplier));
        g2.setFont(font);

        double currentX = X_AXIS_POS;
        double addX = stepX;

        float Xspan;
        // A 12-month year spreads its ticks over the whole width using integer division, for
        // example (855 - 80) / 13 = 59 px. The non-day branches shift the ticks by half a step so
        // they sit under the bar centres. Day ticks stay on the slot edges because they mark hour
        // boundaries.
        if (period.getPeriodType() == 2 && nbBars == 12)
        {
            addX = (totalWidth - X_AXIS_POS) / (nbBars + 1);
            currentX += addX / 2;
            g2.draw(new Line2D.Float(X_AXIS_POS, XAxisPos, Xspan = X_AXIS_POS + (float) (nbBars * addX), XAxisPos));
        }
        else if (period.getPeriodType() != 0)
        {
            currentX += addX / 2;
            g2.draw(new Line2D.Float(X_AXIS_POS, XAxisPos, Xspan = X_AXIS_POS + actualWidthB, XAxisPos));
        }
        else
            g2.draw(new Line2D.Float(X_AXIS_POS, XAxisPos, Xspan = X_AXIS_POS + actualWidthB, XAxisPos));

        // startX is where the current year's run of month labels begins, and textWidth is the
        // width of the year caption.
        double startX = currentX;
        final int textWidth = end != 0 ? g2.getFontMetrics().stringWidth(Integer.toString(end)) : 0;

        for (int i = 0; i < maxLabels; ++i)
        {
            g2.draw(new Line2D.Double(currentX, XAxisPos, currentX, XAxisPos + 5));
            // Labels are shifted 7 px left so that short numbers sit roughly centred on their
            // tick.
            g2.drawString(xLabels[i], (int) (currentX - 7), XAxisPos + 20);

            if (end != 0)
            {
                // At the last month of a year, or at the last label, the year is centred under its
                // run, but only if the run is wider than the text. startX is then set to 0, so
                // nothing more is captioned until a January label.
                if (xLabels[i].equals(ReportTab.nlsShortMonthNames[11]) || i == maxLabels - 1)
                {
                    if (startX > 0 && currentX - startX > textWidth)
                        g2.drawString(Integer.toString(end), (int) (startX + (currentX - startX - textWidth) / 2), XAxisPos + 40);

                    startX = 0;
                }
                else if (i != 0 && xLabels[i].equals(ReportTab.nlsShortMonthNames[0]))
                {
                    ++end;
                    startX = currentX;
                }
            }

            currentX = currentX + addX;
        }

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (xAxisName != null)
            g2.drawString(xAxisName, X_AXIS_POS + (actualWidthB - X_AXIS_POS) / 2, XAxisPos + 40);

        g2.draw(new Line2D.Float(X_AXIS_POS - 1, Y_AXIS_POS, X_AXIS_POS - 1, XAxisPos));

        // The scale uses the largest count of any sample in range, not just of the samples kept
        // per bar.
        long dataMax = 0;
        for (LicenseInfos info : values.values())
            dataMax = Math.max(dataMax, info.getCount());

        // unit becomes a power of ten and the maximum is rounded up to a multiple of it. For 250:
        // step 25 gives unit 10 and step 2, which gives unit 100 and step 0; the maximum becomes
        // ceil(2.5) * 100 = 300, with ticks at 300, 200 and 100. For 37 the unit is 10 and the
        // maximum 40; for 5 the unit stays 1.
        long step = dataMax / 10;
        long unit = 1;
        while (step > 1)
        {
            unit *= 10;
            step /= 10;
        }
        dataMax = (long) Math.ceil(dataMax / (double) unit) * unit;

        // stepY is pixels per license over the 420 px plot height; for a maximum of 300 it is 1.4.
        final float stepY = (XAxisPos - Y_AXIS_POS) / (float) dataMax;
        long yVal = dataMax;

        final NumberFormat nf = NumberFormat.getInstance();

        final FontMetrics metrics = g2.getFontMetrics();
        // Ticks go from the top down, each one unit lower, with the numbers right-aligned 10 px
        // left of the axis and their baseline on the tick.
        for (float pointY = Y_AXIS_POS; pointY < XAxisPos; pointY += stepY * unit)
        {
            g2.draw(new Line2D.Double(X_AXIS_POS, pointY, X_AXIS_POS - 5, pointY));

            final String s = nf.format(yVal);
            final int textx = X_AXIS_POS - metrics.stringWidth(s) - 10;

            g2.drawString(s, textx, pointY);

            yVal -= unit;
        }

        // Draw Y ruler
        g2.setPaint(Color.lightGray);
        g2.setStroke(DEFAULT_GRID_STROKE);
        yVal = dataMax;
        // The grid lines use the same y positions as the ticks and run to Xspan, the end of the X
        // axis.
        for (float pointY = Y_AXIS_POS; pointY < XAxisPos; pointY += stepY * unit)
        {
            g2.draw(new Line2D.Double(X_AXIS_POS, pointY, Xspan, pointY));
            yVal -= unit;
        }

        // Draw the bars and rulers
        double Xpos = X_AXIS_POS;
        // Month and year bars are centred on their tick; day bars fill the slot between hour ticks
        // i and i + 1.
        if (period.getPeriodType() != 0)
            Xpos += addX / 2 - stepX / 2;

        for (int i = 0; i < nbBars; ++i)
        {
            final long moment = dataPerBar[i];
            // An empty bar keeps moment 0, so its name and tooltip describe the epoch, but no
            // button is created for it.
            calendar.setTimeInMillis(moment);

            boolean withCursor = true;
            String name = "";
            String tooltip = "";
            switch (periodType)
            {
                case 0:
                    name = ReportTab.nlsShortMonthNames[calendar.get(Calendar.MONTH)] + "_D" + calendar.get(Calendar.DAY_OF_MONTH) + "_H"
                            + calendar.get(Calendar.HOUR_OF_DAY);
                    final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    // Day bars get no loupe cursor. The end hour wraps, so hour 23 shows as 23 to
                    // 0.
                    tooltip = AdminMain.getNls("ChartDialog.Tooltip.Day.Text", hour, (hour + 1) % 24);
                    withCursor = false;
                    break;
                case 1:
                    name = ReportTab.nlsShortMonthNames[calendar.get(Calendar.MONTH)] + "_D" + calendar.get(Calendar.DAY_OF_MONTH);
                    tooltip = AdminMain.getNls("ChartDialog.Tooltip.Month.Text", DateFormat.getDateInstance(DateFormat.MEDIUM).format(moment));
                    break;
                case 2:
                    name = ReportTab.nlsShortMonthNames[calendar.get(Calendar.MONTH)] + '_' + calendar.get(Calendar.YEAR);
                    tooltip = AdminMain.getNls("ChartDialog.Tooltip.Year.Text", ReportTab.nlsLongMonthNames[calendar.get(Calendar.MONTH)],
                            calendar.get(Calendar.YEAR));
                    break;
            }

            tooltip += AdminMain.getNls("ChartDialog.ChartTitle.Lic", usedPerBar[i], countPerBar[i]);

            // Only bars with licenses get a button. Its custom data is the bar's timestamp, which
            // the click handler and print read back.
            final ChartBarButton button = countPerBar[i] > 0 ? new ChartBarButton(name, tooltip, moment, withCursor, onClickAction) : null;

            // The height is rounded up to whole pixels (stepY 1.4 and count 3 give 4.2, then 5),
            // and the bar grows upward from the X axis.
            final double valueY = (float) Math.ceil(stepY * countPerBar[i]);
            final Rectangle2D rec2 = new Rectangle2D.Double(Xpos, XAxisPos - valueY, stepX, valueY);
            final LicenseInfos li = new LicenseInfos(license, usedPerBar[i], countPerBar[i]);
            final ChartBar cB = new ChartBar(li, rec2);

            if (button != null)
                button.setBounds(rec2.getBounds());

            cB.draw(g2, GradientBarPainter.Edge.BOTTOM);

            if (button != null)
                add(button);

            Xpos += addX;
        }

        // When the main window has an OdtOverride set, it receives the per-bar arrays for this
        // period type.
        final OdtOverride odt = dialog.getAdminMain().odtOverride;
        if (odt != null) {
            odt.checkStatData(period.getPeriodType(), usedPerBar, countPerBar, dataPerBar);
        }


        // Rotating by -90 degrees maps (x, y) to (y, -x), so the caption drawn at (-240, 20) lands
        // at x 20, y 240, halfway up the axis and reading upward. The second rotation restores the
        // transform.
        final AffineTransform rotater = new AffineTransform();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        rotater.setToRotation(-Math.PI / 2);
        g2.transform(rotater);
        g2.setColor(Color.black);
        g2.drawString(AdminMain.getNls("ChartDialog.OrdValue"), -(Y_AXIS_POS + XAxisPos) / 2, X_AXIS_POS - 60);
        rotater.setToRotation(Math.PI / 2);
        g2.transform(rotater);

        return bufimg;
    }

    @Override
    public Dimension getPreferredSize()
    {
        final Icon icon = getIcon();
        // With no icon the label holds only the no-data text, which gets a fixed 120 x 500 size.
        if (icon == null)
            return new Dimension(120, 500);
        else
            return new Dimension(icon.getIconWidth(), icon.getIconHeight());
    }

    /**
     * Returns 0 (Printable.PAGE_EXISTS) for every page index. Page 0 is the chart and page 1 the
     * data table; other indices draw nothing after the translate.
     */
    @Override
    public int print(final Graphics g, final PageFormat pageFormat, final int pageIndex)
    {
        final NumberFormat nf = NumberFormat.getInstance();
        // There is one button per non-empty bar, and their timestamps become the table rows.
        List<ChartBarButton> buttons = new ArrayList<>();
        for (Component comp : getComponents()) {
            if (comp instanceof ChartBarButton) {
                buttons.add((ChartBarButton) comp);
            }
        }

        final Font font = new Font("Serif", Font.PLAIN, 10);
        final FontMetrics metrics = g.getFontMetrics(font);
        final int txtLineHeight = metrics.getHeight();
        final Graphics2D g2 = (Graphics2D) g;
        // Moves the origin to the printable area so that the drawing can use coordinates starting
        // at 0.
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        switch (pageIndex)
        {
            // Print the chart
            case 0:
                final double scalingFactorX = 0.8;
                final double scalingFactorY = 0.8;

                g.setFont(font);

                // Shrinks to 80% before printAll, which paints the label image and its child
                // buttons, which paint nothing.
                g2.transform(AffineTransform.getScaleInstance(scalingFactorX, scalingFactorY));
                printAll(g);
                g.setFont(new Font("SansSerif", Font.BOLD, 24));
                g.drawString(title, (int) pageFormat.getImageableX(), (int) (pageFormat.getImageableHeight() + pageFormat.getImageableY()));

                break;
            // Print the data
            case 1:
                final int pageWidth = (int) pageFormat.getImageableWidth();
                final int pageHeight = (int) pageFormat.getImageableHeight();

                final int bufWidth = pageWidth + 1;
                final int bufHeight = pageHeight + 1;

                // The table is drawn into an off-screen image one pixel larger than the page and
                // then copied onto the page in a single drawImage.
                final BufferedImage bufImg = new BufferedImage(bufWidth, bufHeight, BufferedImage.TYPE_3BYTE_BGR);
                final Graphics2D g2d = bufImg.createGraphics();
                g2d.clearRect(0, 0, bufWidth, bufHeight);
                g2d.setColor(Color.white);
                g2d.fillRect(0, 0, bufWidth, bufHeight);
                g2d.setColor(Color.black);

                int lineHeight = 20;
                final double X = 1;
                final double Y = 1;
                final double width = pageFormat.getImageableWidth() - 1;

                g2d.draw(new Line2D.Double(X, Y, width, Y));

                // The page is split into three equal columns: time, used and total.
                final int widthGap = pageWidth / 3;
                final int secondWidthGap = 2 * widthGap;

                if (periodType == 0)
                    g2d.drawString(AdminMain.getNls("ChartDialog.PrintBoard.Clock"), 15, 15);
                else
                    g2d.drawString(AdminMain.getNls("ChartDialog.PrintBoard.Date"), 15, 15);

                g2d.drawString(AdminMain.getNls("ChartDialog.PrintBoard.Use"), widthGap + 5, 15);
                g2d.drawString(AdminMain.getNls("ChartDialog.PrintBoard.Count"), secondWidthGap + 5, 15);
                g2d.draw(new Line2D.Double(X, lineHeight, width, lineHeight));

                // Draw all the contents
                if (usedPerBar != null && countPerBar != null)
                {
                    String contentsText = "";
                    final int len = buttons.size();

                    List<Long> dataStamps = new ArrayList<>(buttons.size());
                    for (int i=0; i<len; ++i) {
                        dataStamps.add((Long) buttons.get(i).getCustomData());
                    }
                    // Sorting puts the rows in ascending time order, whatever the order of the
                    // child components.
                    Collections.sort(dataStamps);
                    final Calendar cal = Calendar.getInstance();
                    for (Long label : dataStamps) {
                        // rowY is 15 px below the previous separator, and lineHeight then grows by
                        // the font height plus 5. With a 13 px font the rows sit at 35, 53, 71 and
                        // so on.
                        final int rowY = lineHeight + 15; // leave space for text
                        long nrUsed = 0, nrAvailable = 0;
                        if (periodType == 0)
                        {
                            cal.setTimeInMillis(label);
                            // The timestamp is mapped back to a bar index the same way createImage
                            // did: hour of day, day of month minus one, or the period's month
                            // index.
                            nrUsed = usedPerBar[cal.get(Calendar.HOUR_OF_DAY)];
                            nrAvailable = countPerBar[cal.get(Calendar.HOUR_OF_DAY)];
                            contentsText = Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + "H-" + Integer.toString(cal.get(Calendar.HOUR_OF_DAY) + 1)
                                    + "H ";
                            g2d.drawString(contentsText, 5, rowY);
                        }
                        else if (periodType == 1)
                        {
                            cal.setTimeInMillis(label);
                            nrUsed = usedPerBar[cal.get(Calendar.DAY_OF_MONTH) - 1];
                            nrAvailable = countPerBar[cal.get(Calendar.DAY_OF_MONTH) - 1];
                            contentsText = Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) + ' '
                                    + ReportTab.nlsLongMonthNames[cal.get(Calendar.MONTH)]
                                    + ' ' + Integer.toString(cal.get(Calendar.YEAR));

                            g2d.drawString(contentsText, 5, rowY);
                        }
                        else if (periodType == 2)
                        {
                            cal.setTimeInMillis(label);
                            g2d.drawString(ReportTab.nlsLongMonthNames[cal.get(Calendar.MONTH)] + ' ' + Integer.toString(cal.get(Calendar.YEAR)), 5,
                                    rowY);
                            nrUsed = usedPerBar[shownPeriod.getIndiceMonth(label)];
                            nrAvailable = countPerBar[shownPeriod.getIndiceMonth(label)];
                        }

                        g2d.drawString(nf.format(nrUsed), widthGap + 5, rowY);
                        g2d.drawString(nf.format(nrAvailable), secondWidthGap + 5, rowY);
                        g2d.draw(new Line2D.Double(X, rowY + 5, width, rowY + 5));

                        lineHeight += txtLineHeight + 5;
                    }
                }

                // The column dividers and outer borders run from the top line to below the last
                // row.
                g2d.draw(new Line2D.Double(widthGap, Y, widthGap, lineHeight));
                g2d.draw(new Line2D.Double(secondWidthGap, Y, secondWidthGap, lineHeight));
                g2d.draw(new Line2D.Double(X, Y, X, lineHeight));
                g2d.draw(new Line2D.Double(width, Y, width, lineHeight));

                // The page area is cleared before the table image is copied onto it.
                g.clearRect(0, 0, pageWidth, pageHeight);
                g.drawImage(bufImg, 0, 0, bufWidth, bufHeight, this);

                break;
        }

        return 0;
    }

}
