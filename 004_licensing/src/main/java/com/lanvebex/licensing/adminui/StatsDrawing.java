/*
 * Draws a scrollable day of per-minute statistics as two log-scaled line charts, with durations in
 * the top half and message counts in the bottom half, and builds tooltips for the minute under the
 * pointer. setData stores the arrays and works out how many decades each Y axis spans. paint and
 * getToolTipText both call initRange first, which reads the enclosing JViewport to find the
 * visible slice of minutes (arrayOffset, drawNumber). paint draws in viewport coordinates, so the
 * chart frames stay fixed while scrolling only shifts which minutes are drawn. Graph bounds
 * written by paint are later read by getToolTipText, so hit-testing uses the layout of the last
 * paint.
 */
package com.lanvebex.licensing.adminui;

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

/**
 * 
 * Draws monitoring statistics graphs (durations and message counts).
 */
 public class StatsDrawing extends JPanel {
    /**
     * One sample slot per minute; used both to step time labels and to turn array indexes into
     * timestamps.
     */
    private static final long oneMinute = 60 * 1000;
    /**
     * Last index of a day of minute samples (1439); initRange maps the full panel width onto this
     * many columns and clamps the visible window to it.
     */
    private static final int oneDayRange = 60 * 24 - 1;
    
    // ~~~Colours~~~
    
    private static final Color additionalChartColor = Color.red;
    private static final Color chartColor = Color.green;
    private static final Color textColor = Color.yellow;
    protected static final Color graphColor = new Color(46, 139, 87); //seagreen
    private static final Color backgroundColor = Color.black;
    
    /**
     * Horizontal insets of both chart frames; the Y-axis labels are drawn at x 0, inside
     * LEFTMARGIN.
     */
    private static final int LEFTMARGIN = 20;
    private static final int RIGHTMARGIN = 5;
    
    protected static final int MARGIN = 25;
    /**
     * Localised label texts, looked up once per instance when it is constructed.
     */
    private final String TOOLTIP_AVERAGE = AdminMain.getNls("Monitoring.Tooltip.Average.Text");
    private final String TOOLTIP_LONGEST = AdminMain.getNls("Monitoring.Tooltip.Longest.Text");
    private final String TOOLTIP_COUNT = AdminMain.getNls("Monitoring.Tooltip.Count.Text");
    private final String SUMMARY_COUNT = AdminMain.getNls("Monitoring.Summary.Count.Text");
    private final String SUMMARY_DURATION = AdminMain.getNls("Monitoring.Summary.Duration.Text");
    private final String SUMMARY_LONGEST = AdminMain.getNls("Monitoring.Summary.Longest.Text");
    private final String UNIT_MILLISEC = AdminMain.getNls("Monitoring.Unit.Millisecond.Text");
    private final String UNIT_MICROSEC = AdminMain.getNls("Monitoring.Unit.Microsecond.Text");
    private final String UNIT_SEC = AdminMain.getNls("Monitoring.Unit.Second.Text");
    
    // ~~~Members to persist across functions to decouple functions~~~
    private int frameWidth;
    private int frameHeight;
    /**
     * Graphics of the offscreen image, created in paint and disposed at its end.
     */
    private Graphics2D g2d;
    private int ascent, descent;
    
    // ~~~Members for messageCounts~~~
    private int [] messageCounts;
    /**
     * Bounds of the message-count chart in viewport coordinates, set by paint and reused by
     * getToolTipText for hit-testing.
     */
    private double msgCountGraphX;
    private double msgCountGraphY;
    private double msgCountGraphW;
    private double msgCountGraphH;
    /**
     * Largest non-zero count, or Double.MIN_VALUE when every count is zero.
     */
    private double msgCountMaxValue;
    /**
     * Number of decades on the count axis; the top gridline stands for 10 to this power.
     */
    private double msgCountMaxOrd;
    
    // ~~~Members for durations~~~
    private double [] longestDurations;
    private double[] durations;
    private double durationGraphX;
    private double durationGraphY;
    private double durationGraphW;
    private double durationGraphH;
    private double durationMaxValue;
    private double durationMaxOrd; 
    
    // ~~~Members for time range and graph area~~~
    private long startTime;
    /**
     * Timestamp of the first visible column, startTime moved right by arrayOffset minutes.
     */
    private long displayedStartTime;
    /**
     * Full-height plot band (below one text row, above another), computed on every paint.
     */
    protected int graphY;
    protected int graphH;
    
    /**
     * Unit suffixes for the duration axis; unitHigh is always 1000 times unitLow, which the axis
     * labels rely on when they switch units from the third decade up.
     */
    private String unitLow; 
    private String unitHigh;
    
    // ~~~Members that are calculated used in painting and tooltip handling~~~
    private int drawNumber;
    /**
     * Index of the first visible minute and the number of visible minutes, both derived from the
     * viewport in initRange.
     */
    private int arrayOffset;
    /**
     * Scroll position of the viewport; subtracted from mouse coordinates and used to translate
     * drawing so it stays in viewport coordinates.
     */
    private Point imagePosition;
    
    public StatsDrawing(){
        this.setBackground(backgroundColor);
    }

    /**
     * Minimum and maximum both return the preferred size, so a layout keeps the panel at exactly
     * its preferred width, which initRange treats as the full day.
     */
    @Override
    public Dimension getMinimumSize( ) {
        return getPreferredSize( );
    }
    
    @Override
    public Dimension getMaximumSize( ) {
        return getPreferredSize( );
    }
    
    /**
     * After this, paint draws only the empty frames and getToolTipText returns null, because both
     * check the arrays for null.
     */
    public void clearData() {
        startTime = 0;
        durations = null;
        longestDurations = null;
        messageCounts = null;
    }
    
    /**
     * Sets the data that will be displayed.
     * @param time
     * @param messageCounts
     * @param durations
     * @param longestDurations
     * @param useMicroseconds
     */
    public void setData(final long time, final int[] messageCounts, final double[] durations, final double[] longestDurations, final boolean useMicroseconds) {
        // A call with missing counts or durations is ignored, and the previously shown data stays
        // in place.
        if(messageCounts==null || durations == null){
            return;
        }
        unitLow = (useMicroseconds) ? UNIT_MICROSEC : UNIT_MILLISEC;
        unitHigh = (useMicroseconds) ? UNIT_MILLISEC : UNIT_SEC;
        // Index 0 of the arrays is shown as one minute after the given time.
        startTime = time + oneMinute; //data is offset by one minute
        this.durations = durations;
        this.longestDurations = longestDurations;
        this.messageCounts = messageCounts;
        
        // Double.MIN_VALUE serves as a marker for "no non-zero sample"; zero samples are skipped,
        // so an all-zero series keeps the marker.
        msgCountMaxValue = Double.MIN_VALUE;
        
        for ( int i=0; i < messageCounts.length; i++){
            if(messageCounts[i] != 0){
                msgCountMaxValue = Math.max(msgCountMaxValue, messageCounts[i]);
            }
        }
        
        // With no data the axis still shows three decades (10, 100, 1000) so the frame has
        // gridlines.
        if(msgCountMaxValue == Double.MIN_VALUE){
            msgCountMaxOrd = 3; //Let it be 3.
        } else {
            // Decade count is the integer part of log10 plus one: a maximum of 250 gives 2.398 +
            // 1, so 3 decades topped by 1000; a maximum of exactly 100 also gives 3.
            msgCountMaxOrd = (int) (Math.log10(msgCountMaxValue) + 1);
        }
        
        durationMaxValue = Double.MIN_VALUE;
        
        // The longest duration of a minute is only taken into the maximum when its average is
        // non-zero, and it is read at the same index as durations.
        for ( int i=0; i < durations.length; i++){
            if(durations[i] != 0){
                durationMaxValue = Math.max(durationMaxValue, durations[i]);
                if(longestDurations != null){
                    durationMaxValue = Math.max(durationMaxValue, longestDurations[i]);               
                }
            }
            
        }
        
        if(durationMaxValue == Double.MIN_VALUE){
             durationMaxOrd = 3; //Let it be 3.
        } else {
            durationMaxOrd = (int)(Math.log10(durationMaxValue) + 1);
        }   
    }
    
    @Override
    public void paint(Graphics imgG) {
        // Recomputes the frame size, visible window and scroll position before anything is laid
        // out.
        initRange();
        Color parentEgnbg = this.getParent().getBackground();
        Rectangle clip = imgG.getClipBounds();
        long sum = 0;
        long longestDurationSum = 0;
        long durationsCounterSum = 0;
        long nonZeroDurations = 0;
        // The image covers only the clip area; the translation below shifts drawing so that
        // coordinates are relative to the viewport's visible corner, e.g. with view position 1440
        // and clip x 1440 nothing shifts horizontally.
        BufferedImage bimg = (BufferedImage)createImage(clip.width, clip.height);
        g2d = bimg.createGraphics();
        g2d.setFont( getFont() );
        g2d.setBackground( getBackground() );
        g2d.clearRect(0, 0, frameWidth, frameHeight);
        g2d.translate(imagePosition.x- clip.x, imagePosition.y - clip.y);
        //Determine height
        FontMetrics fontMetrics = g2d.getFontMetrics();
        this.ascent = fontMetrics.getAscent();
        this.descent= fontMetrics.getDescent();
        int height = fontMetrics.getHeight();
        
        //Calculate vertical space
        double offsetY = ascent+descent;
        // Integer division happens before the conversion to double, so an odd remainder goes to
        // the 5-pixel spacer: a 305-pixel frame gives halves of 150.
        double halfHeight = (frameHeight - 5) / 2; //integer division, 5 pixel spacer between the graphs
        
        displayedStartTime = startTime + (arrayOffset * oneMinute);
       
        graphY = (int) offsetY;
        graphH = (int) (frameHeight - (2*offsetY) - 0.5);
        
        Rectangle2D.Double labelRectangle = new Rectangle2D.Double();
        Line2D.Double graphLine = new Line2D.Double();
        
        //
        // ~~~~~~~~~~ (shared) declaration, initialisation and population~~~~~~~~~~
        //
        // ===============Message Count=================
        msgCountGraphX = LEFTMARGIN;
        // The count chart sits in the lower half, one text row below its top and leaving a row at
        // the bottom for time labels.
        msgCountGraphY = frameHeight - halfHeight + offsetY; 
        msgCountGraphW = frameWidth - msgCountGraphX - RIGHTMARGIN;
        msgCountGraphH = halfHeight - (2*offsetY) - 0.5;
        
        Rectangle graphRect = new Rectangle( (int)msgCountGraphX, (int)msgCountGraphY, (int)msgCountGraphW, (int)msgCountGraphH);

        g2d.setColor(graphColor);
        g2d.draw(graphRect);
        
        // Graphs
        if(messageCounts != null){
            //Calculations for Y
            double drawHeight = msgCountGraphH / msgCountMaxOrd;
            // Each visible minute gets an equal slice of the width; drawNumber of 350 over 700
            // pixels gives 2 pixels per minute.
            double drawWidth =  msgCountGraphW / drawNumber;

            //Draw horizontal lines
            double iy = msgCountGraphY;
            double ox = msgCountGraphX;
            double ow = msgCountGraphX + msgCountGraphW;
            
            // Minor gridlines inside each decade, placed at the log positions of 9 down to 2
            // measured from the decade's top line: with drawHeight 40, the line for 9 sits 40 × (1
            // − 0.954) ≈ 1.8 pixels below it.
            double[] yFaceCoords = new double[8];  
            for ( int iFace = 0; iFace < yFaceCoords.length; iFace++ ){
                yFaceCoords[iFace] = drawHeight * (1 - Math.log10(9 - iFace) );
            }
            
            // Draws maxOrd+1 major lines from top to bottom; minor lines are skipped after the
            // bottom line so none fall below the frame.
            for (int i = (int) msgCountMaxOrd; i >= 0; i--) {
                graphLine.setLine(ox, iy, ow, iy);
                g2d.setColor(graphColor);
                g2d.draw(graphLine);   

                //Draw faces
                if(i > 0){
                    for(int iFace = 0; iFace < yFaceCoords.length; iFace++){                        
                        graphLine.setLine(ox, iy + yFaceCoords[iFace], ow, iy + yFaceCoords[iFace]);
                        g2d.draw(graphLine);

                    }                                     
                }
                
                iy += drawHeight;
            }

            double timeDrawWidth = msgCountGraphW /  drawNumber;

            //Draw Time Bars
            drawTimeBars(g2d, displayedStartTime, timeDrawWidth, msgCountGraphX, msgCountGraphY, msgCountGraphW, msgCountGraphH, frameHeight - descent);

            //Draw Message count
            g2d.setColor(chartColor);
            double ax = msgCountGraphX; //draw/avearge x
            // The line starts at the minute just left of the window (or index 0 when the window
            // starts at 0), so the first segment joins smoothly with the off-screen data.
            double ay = msgCountGraphY + msgCountGraphH - ((messageCounts[(arrayOffset == 0 ? 0 : arrayOffset-1)] == 0)?0:(Math.log10(messageCounts[(arrayOffset == 0 ? 0 : arrayOffset-1)])* drawHeight)); //draw/average y
            
            sum = 0;
            for (int i = 0; i  < drawNumber; i++) {
                double dx = ax + drawWidth;
                sum = sum + messageCounts[arrayOffset + i];
                // A zero count is drawn on the baseline, since log10 of 0 is negative infinity; a
                // count of 1 also sits on the baseline because log10(1) is 0.
                double dy =  msgCountGraphY + msgCountGraphH - ((messageCounts[arrayOffset + i] == 0)?0:(Math.log10(messageCounts[arrayOffset + i]) * drawHeight)); 

                graphLine.setLine(ax, ay, dx, dy);
                g2d.draw(graphLine);

                ax = dx;
                ay = dy;
            }

            //Y axis labels
            iy = msgCountGraphY;
            for (int i = (int) msgCountMaxOrd; i  > 0; i--) {
                String countText = NumberFormat.getInstance().format(Math.pow(10, i));
                g2d.setColor(textColor);
                g2d.drawString(countText, 0, (int)iy + height/2);
                
                iy += drawHeight;
            } 
            // Average messages per visible minute, using integer division: 1000 messages over 350
            // minutes shows 2.
            String summary = SUMMARY_COUNT + (sum/drawNumber);
            int sumLength = fontMetrics.stringWidth(summary);
            g2d.setColor(textColor);
            g2d.drawString(summary, (int) (msgCountGraphX + msgCountGraphW) - sumLength, (int) msgCountGraphY + ascent  );  
        }

        // ~~~~~~~~~~ Spacer ~~~~~~~~~
        labelRectangle.setRect(0, (int) halfHeight,frameWidth,5);
        g2d.setColor(parentEgnbg);
        g2d.fill(labelRectangle);

        // ===============Durations===================
        durationGraphX = LEFTMARGIN;
        // The duration chart occupies the top half, from one text row down, and its time labels
        // are placed just above the spacer.
        durationGraphY = offsetY; 
        durationGraphW = frameWidth - durationGraphX - RIGHTMARGIN;
        durationGraphH = halfHeight - (2*offsetY) - 0.5;
        
        graphRect = new Rectangle( (int)durationGraphX, (int)durationGraphY, (int)durationGraphW, (int)durationGraphH);

        g2d.setColor(graphColor);
        g2d.draw(graphRect);
        
        // Graphs
        if(durations != null){
            //Calculations for Y
            double drawHeight = durationGraphH / durationMaxOrd;
            double drawWidth =  durationGraphW / drawNumber; 

            //Draw horizontal lines
            double iy = durationGraphY;
            double ox = durationGraphX;
            double ow = durationGraphX + durationGraphW;
            
            double[] yFaceCoords = new double[8];  
            for ( int iFace = 0; iFace < yFaceCoords.length; iFace++ ){
                yFaceCoords[iFace] = drawHeight * (1 - Math.log10(9 - iFace) );
            }
            
            for (int i = (int) durationMaxOrd; i >= 0; i--) {
                graphLine.setLine(ox, iy, ow, iy);
                g2d.setColor(graphColor);
                g2d.draw(graphLine);   

                //Draw faces
                if(i > 0){
                    for(int iFace = 0; iFace < yFaceCoords.length; iFace++){                        
                        graphLine.setLine(ox, iy + yFaceCoords[iFace], ow, iy + yFaceCoords[iFace]);
                        g2d.draw(graphLine);

                    }                                     
                }
                
                iy += drawHeight;
            }

            double timeDrawWidth = durationGraphW /  drawNumber;

            //Draw Time Bars
            drawTimeBars(g2d, displayedStartTime, timeDrawWidth, durationGraphX, durationGraphY, durationGraphW, durationGraphH, (int) (halfHeight - descent));

            //Draw longest durations
        
            if(longestDurations != null){
                g2d.setColor(additionalChartColor);
                double ax = durationGraphX; //draw/avearge x
                // Values below 1 are drawn on the baseline, which keeps negative logarithms from
                // pushing the line below the frame.
                double ay = durationGraphY + durationGraphH - ((longestDurations[(arrayOffset == 0 ? 0 : arrayOffset-1)] < 1)?0:(Math.log10(longestDurations[(arrayOffset == 0 ? 0 : arrayOffset-1)])* drawHeight)); //draw/average y
                // Despite its name, this holds the largest longest-duration in the visible window,
                // truncated to whole units.
                longestDurationSum = (int) longestDurations[arrayOffset];
                for (int i = 0; i  < drawNumber; i++) {
                    double dx = ax + drawWidth;
                    longestDurationSum = Math.max(longestDurationSum, (int) longestDurations[arrayOffset + i]);
                    double dy =  durationGraphY + durationGraphH - ((longestDurations[arrayOffset + i] < 1)?0:(Math.log10(longestDurations[arrayOffset + i]) * drawHeight)); 

                    graphLine.setLine(ax, ay, dx, dy);
                    g2d.draw(graphLine);

                    ax = dx;
                    ay = dy;
                }               
            }
            //Draw Average
            g2d.setColor(chartColor);
            
            double ax = durationGraphX; //draw/avearge x
            // Same baseline rule and starting point as the longest-duration line, drawn afterwards
            // so the average line lies on top.
            double ay = durationGraphY + durationGraphH - ((durations[(arrayOffset == 0 ? 0 : arrayOffset-1)] < 1)?0:(Math.log10(durations[(arrayOffset == 0 ? 0 : arrayOffset-1)])* drawHeight)); //draw/average y
            
            durationsCounterSum = 0;
            for (int i = 0; i  < drawNumber; i++) {
                double dx = ax + drawWidth;
                // Durations are truncated to whole units before summing, and only minutes with a
                // non-zero average count towards the divisor, so idle minutes do not lower the
                // shown average.
                durationsCounterSum = durationsCounterSum + (int) durations[arrayOffset + i];
                if(durations[arrayOffset + i]!=0){
                    nonZeroDurations++;
                }
                double dy =  durationGraphY + durationGraphH - ((durations[arrayOffset + i] < 1)?0:(Math.log10(durations[arrayOffset + i]) * drawHeight)); 

                graphLine.setLine(ax, ay, dx, dy);
                g2d.draw(graphLine);

                ax = dx;
                ay = dy;
            }

            //Y axis labels
            iy = durationGraphY;
            for (int i = (int) durationMaxOrd; i  > 0; i--) {
                String unit = " " + unitLow;
                int exponent = i;
                
                // From the third decade up the label switches to the larger unit: with
                // microseconds, decade 4 reads "10 ms" rather than "10,000 µs".
                if(i >= 3){
                    exponent = i-3;
                    unit = " " + unitHigh;
                }
                
                String countText = NumberFormat.getInstance().format(Math.pow(10, exponent))+unit;
                
                g2d.setColor(textColor);
                g2d.drawString(countText, 0, (int)iy + height/2);

                iy += drawHeight;
            } 
  
            // The summary is omitted when every visible minute has a zero average, which also
            // avoids dividing by zero.
            if(nonZeroDurations > 0){
                //Draw summary
                String summary = SUMMARY_DURATION + (durationsCounterSum /nonZeroDurations) + " " + unitLow;
                if(longestDurations != null){
                    summary += "("  + SUMMARY_LONGEST + longestDurationSum +  ")";
                }
                int sumLength = fontMetrics.stringWidth(summary);
                g2d.setColor(textColor);
                g2d.drawString(summary, (int) (durationGraphX + durationGraphW) - sumLength, (int) durationGraphY + ascent  );                     
            }
        }

        // Copies the finished image back to the clip origin, undoing the translation applied to
        // the offscreen graphics.
        imgG.drawImage(bimg, clip.x , clip.y, this);
        g2d.dispose();
    }
    
    /**
     * Draws vertical time gridlines with short-time labels; widthOffset is the label's baseline y,
     * and a line is drawn only on minutes whose epoch millisecond value is a whole multiple of the
     * chosen interval.
     */
    private static final void drawTimeBars(Graphics2D refG, long startTime, double width, double x0, double y0, double graphWidth, double graphHeight, int widthOffset){
        Graphics2D g2d = refG;
        double ix =  x0;
        double iy0 = y0;
        double iyMax = y0 + graphHeight;
        
        long offset = startTime;
        FontMetrics fontMetriks = g2d.getFontMetrics();
        int height = fontMetriks.getHeight();
        
        Line2D.Double graphLine = new Line2D.Double();
        
        // Number of minute columns across the graph, rounded to the nearest whole column.
        int maxX = (int) ((graphWidth/width) + 0.5);
        
        // Wider windows get sparser bars: 400 visible minutes gives one bar per 60 minutes, 100
        // minutes one per 15, under 30 minutes one per minute.
        int modulus = 120;
        if(maxX > 720){//every 2 hours
            modulus = 120;
        } else if(maxX >= 360){ //every hour
            modulus = 60;
        } else if(maxX>=180){ //every 30 min
            modulus = 30;
        } else if(maxX>=90){ //every 15 min
            modulus = 15;
        } else if(maxX>=30){ //every 5 min
            modulus = 5;
        } else{
            modulus = 1;
        }
                
        int modMillis = (int)(modulus * oneMinute);
       
        while(ix < x0 + graphWidth){
            // Labels appear only when offset lands exactly on an interval boundary, so the first
            // timestamp must be a whole minute for any bar to be drawn.
            if(offset % (modMillis)  == 0){
                
                g2d.setColor(textColor);
                // The label is shifted left by half the font height as an approximate centring on
                // the line.
                g2d.drawString(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(offset)), (int) ix - height/2, widthOffset);
                g2d.setColor(graphColor);
                graphLine.setLine(ix, iy0, ix, iyMax);
                g2d.draw(graphLine);
            }
           
            ix += width;
            offset += oneMinute;
        }
    }
    
    @Override
    public String getToolTipText( java.awt.event.MouseEvent e ){
        initRange();
        // Converts the mouse x from panel coordinates to the viewport coordinates used by paint.
        double x = e.getPoint().x - imagePosition.x;
        
        long time = -1;
        int msgCount = -1;

        String avgDurStr = null;
        String longestDurStr = null;
        
        if(messageCounts != null && x >= msgCountGraphX && x <= msgCountGraphX + msgCountGraphW){
            //pointer is inside this graph
            double drawWidth =  msgCountGraphW / drawNumber; 
                    
            // Pixel column to minute index: x 101 on a 2-pixel slice with LEFTMARGIN 20 gives
            // column 40, then arrayOffset is added.
            int index = (int) ((x-msgCountGraphX)/drawWidth);
            index += arrayOffset;

            // Clamped to the durations length and then used for messageCounts as well, so both
            // arrays are expected to have the same length.
            index = Math.min( Math.max(index,0), durations.length-1);
            time = startTime + (oneMinute * index);
            msgCount = messageCounts[index];  
        }
        
        // Both charts share the same x range, so a pointer inside one is usually inside both and
        // this block supplies the time used in the tooltip.
        if(durations != null && x >= durationGraphX && x <= durationGraphX + durationGraphW){
            //pointer is inside this graph
            double drawWidth =  durationGraphW / drawNumber; 
                    
            int index = (int) ((x-durationGraphX)/drawWidth);
            index += arrayOffset;
            index = Math.min( Math.max(index, 0), durations.length-1);
            time = startTime + (oneMinute * index);
            avgDurStr = NumberFormat.getInstance().format(durations[index]);
            if(longestDurations != null){
                longestDurStr = NumberFormat.getInstance().format(longestDurations[index]);
            }
        }
        
        // The tooltip is built as HTML, which Swing renders as multiple lines.
        if(time != -1){
            
            StringBuilder toolTip = new StringBuilder ("<html>");
            toolTip.append("<B>").append(DateFormat.getTimeInstance(DateFormat.SHORT).format(new java.util.Date(time))).append("</B>");
            if(avgDurStr != null){
                toolTip.append("<BR><I>").append(TOOLTIP_AVERAGE).append("</I><B>").append(avgDurStr).append(" ").append(unitLow).append("</B>");
            }
            if(longestDurStr != null){
                toolTip.append("<BR><I>").append(TOOLTIP_LONGEST).append("</I><B>").append(longestDurStr).append(" ").append(unitLow).append("</B>");
            }
            if(msgCount != -1){
                toolTip.append("<BR><I>").append(TOOLTIP_COUNT).append("</I><B>").append(msgCount).append("</B>");
            }
            toolTip.append("</html>");
            return toolTip.toString();
        }
        // Returning null makes Swing show no tooltip outside the charts or when there is no data.
        return null;
    }
    
    /**
     * Maps the panel's full width onto a day of minutes and the viewport onto the visible slice;
     * the parent must be a JViewport or the cast fails.
     */
    private final void initRange(){
        JViewport parentTable =(JViewport) getParent();
        // The panel's own size is the full scrollable width, while the viewport's size is the
        // visible part.
        Dimension preferred = getSize();
        Dimension initialExtent = parentTable.getSize(); 
        
        imagePosition =  parentTable.getViewPosition();
        
        frameWidth = initialExtent.width;
        frameHeight = initialExtent.height;
        
        float preferredTempWidth = (float) (preferred.width - 25);
        float initialTempWidth = (float) (initialExtent.width - 25);
        // With a 2905-pixel panel and 725-pixel viewport, 25 (equal to LEFTMARGIN plus
        // RIGHTMARGIN) is taken from both, giving 700 × 1439 / 2880 ≈ 349.8, rounded to 350
        // minutes; view position 1440 gives an offset of 719.5, rounded to 720.
        float drawNumberFloat =  (initialTempWidth* oneDayRange) / preferredTempWidth;
        float arrayOffsetFloat =  (imagePosition.x * oneDayRange) / preferredTempWidth;
        
        drawNumber = Math.round(drawNumberFloat);   
        arrayOffset = Math.round(arrayOffsetFloat);
    
        // Rounding can push the window past the last minute, so drawNumber is cut to keep
        // arrayOffset + drawNumber within oneDayRange.
        if(arrayOffset + drawNumber > oneDayRange){
            drawNumber = oneDayRange - arrayOffset;
        }
    }
}
