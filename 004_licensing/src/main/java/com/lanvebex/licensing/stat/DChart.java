/*
 * Draws license-usage statistics as a bar chart into an image, shows it as this label's icon, and
 * prints it. update records the period's frequency, then calls createImage. createImage narrows
 * the sample maps to the period, summing several maps per timestamp first, and builds a DrawChart
 * for the axis geometry. It then folds the samples into one slot per hour, day of month or month,
 * draws one bar per slot, and adds a ChartBarButton over each bar that has licenses. The per-slot
 * arrays _used and _count and the range _start/_end stay on the object, where the tooltip builder,
 * the second printed page and the optional text file read them. Frequencies 0 to 3 mean hours of a
 * day, days of a month, months of a year and months across a longer span.
 */
package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.NotBoundException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A JLabel so the finished chart can be set as its icon, with ChartBarButton children placed over
 * the bars through setBounds. Printable exposes two pages: the chart and a table of the slot
 * values.
 */
public class DChart extends JLabel implements Printable {

	/**
	 * getShortMonths returns 13 entries for the Gregorian calendar, the last one empty.
	 * drawAxeNLabel relies on that to wrap month indices by 12, and the entries name the bar
	 * buttons and file lines.
	 */
	private DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
	private final String[] nlsMonthName = dfs.getShortMonths();
	/**
	 * The Rec names are used when recording and the Out names when replaying. check_data picks one
	 * by frequency.
	 */
	private static String nameRec_more = "stat_rec_yearly.txt" ;
	private static String nameRec_yearly = "stat_rec_yearly.txt" ;
	private static String nameRec_daily = "stat_rec_daily.txt" ;
	private static String nameRec_monthly = "stat_rec_monthly.txt" ;
	private static String nameOut_more = "stat_out_yearly.txt" ;
	private static String nameOut_yearly = "stat_out_yearly.txt" ;
	private static String nameOut_daily = "stat_out_daily.txt" ;
	private static String nameOut_monthly = "stat_out_monthly.txt" ;

	/**
	 * Read once at class load, so a later change of the default locale does not affect the month
	 * names.
	 */
	private static Locale currentLocal = Locale.getDefault();
	private SimpleDateFormat dateFormat ;
	/**
	 * months holds full month names for tooltips and the printed table, and shortMonths holds
	 * abbreviated ones for the X axis labels.
	 */
	private String[] months;
	private String[] shortMonths ;

	/**
	 * Axes, labels and bars of the chart for one period.
	 */
	class DrawChart {
		/**
		 * The plot area is the image minus a 10% margin on each side, with minY at the top and
		 * maxY on the X axis. The constructor must run before drawAxeNLabel, because it sets the
		 * outer factor used for the Y ticks.
		 */
		float maxX;
		float minX;
		float maxY;
		float minY;
		/**
		 * halfStepX shifts bars within a slot, while startStepX shifts the ticks and labels from
		 * the left edge of the plot.
		 */
		float halfStepX = 0.0F;
		float startStepX = 0.0F;
		/**
		 * stepX_label is the pixel distance between slots, stepX_bar is a bar's width and
		 * stepY_label is the number of pixels per license.
		 */
		float stepX_label;
		float stepX_bar;
		float stepY_label;
		//First value on the X axe
		int xmin;
		//Number of values on the X axe
		int modulo;
		/**
		 * Top value of the Y axis, rounded up to a multiple of factor, so it is never below 1.
		 */
		int max = 1;
		PeriodInfo pinfo;

		/**
		 * With the 750x500 image, minX is 75, maxX 675, minY 50 and maxY 450, which leaves a
		 * 600x400 plot area.
		 */
		public DrawChart(SortedMap<Long, LicenseInfos> map, PeriodInfo pinfo, float width, float height) {
			this.pinfo = pinfo;
			modulo = 0;
			minX = width / 10.0F;
			minY = height / 10.0F;
			maxX = width - width / 10.0F;
			maxY = height - height / 10.0F;
			long stopTime = this.pinfo.getStopTime();
			long startTime = this.pinfo.getStartTime();
			Calendar calStart = Calendar.getInstance();
			calStart.setTimeInMillis(startTime);
			Calendar calStop = Calendar.getInstance();
			calStop.setTimeInMillis(stopTime);
			int startDay = calStart.get(Calendar.DAY_OF_MONTH);
			int startMonth = calStart.get(Calendar.MONTH);
			int stopMonth = calStop.get(Calendar.MONTH);
			int stopYear = calStop.get(Calendar.YEAR);
			// Unknown frequencies leave modulo at 0 and the steps unset, so no ticks are drawn.
			switch (pinfo.getFrequence()) {
			// 25 fixed slots of STEP_X pixels, numbered by hour from the start hour, so they may
			// run past maxX on a narrow image.
			case 0: // daily
				modulo = 25;
				xmin = calStart.get(Calendar.HOUR_OF_DAY);
				stepX_bar = STEP_X;
				stepX_label = STEP_X;
				halfStepX = 0.0F;
				startStepX = 0.0F;
				break;
			case 1: // monthly
				// One more slot than the stop month has days, so labels can start at 1. For a
				// 30-day month that is 31 slots of 600/31 ≈ 19.35 px, with the ticks half a slot
				// in.
				modulo = PeriodInfo.getNbDaysInMonth(stopMonth, stopYear) + 1;
				xmin = startDay;
				stepX_label = (maxX - minX) / modulo;
				stepX_bar = stepX_label;
				halfStepX = 0.0F;
				startStepX = stepX_label / 2.0F;
				break;
			case 2: // yearly
				// Twelve 50 px slots with 25 px bars. A tick sits at minX+25+pos*50 and its bar
				// spans minX+12.5+pos*50 to minX+37.5+pos*50, centred on the tick.
				modulo = 12;
				xmin = startMonth;
				stepX_label = (maxX - minX) / modulo;
				stepX_bar = STEP_X;
				halfStepX = stepX_label / 2.0F;
				startStepX = halfStepX;
				break;
			case 3: // period
				// One slot per month that PeriodInfo counts between start and stop.
				modulo = PeriodInfo.getNbMonthForPeriod(startTime, stopTime);
				xmin = startMonth;
				stepX_label = (maxX - minX) / modulo;
				stepX_bar = stepX_label;
				halfStepX = 0.0F;
				startStepX = stepX_label / 2.0F;
				break;
			default:
				break;
			}
			// Also sets the outer factor as a side effect.
			max = getMaxLicAvailable(map);
		}

		/**
		 * Draws the X ticks and labels, the axis caption, the Y ticks and the dashed grid. It
		 * relies on max and factor from the constructor.
		 */
		void drawAxeNLabel(Graphics2D g2d) {
			//X axe
			g2d.setColor(Color.black);
			g2d.draw(new Line2D.Float(minX, maxY, maxX, maxY));
			int labelModulo = this.modulo;
			// Month labels for a period wrap every 12 months (13 symbols minus the empty one), so
			// their count may exceed 12.
			if (pinfo.getFrequence() == 3) {
				labelModulo = nlsMonthName.length - 1;
			}
			int xEnd = this.modulo;
			int freq = pinfo.getFrequence();
			// For month axes the loop runs modulo times starting at xmin. For a yearly chart
			// starting in April (xmin 3), x goes 3..14 and x % 12 gives April through March. Daily
			// and monthly loops run only from xmin to modulo-1.
			if (freq == 2 || freq == 3) {
				xEnd += this.xmin;
			}
			float posX = minX + startStepX;
			for (int x = this.xmin; x < xEnd; x++) {
				g2d.draw(new Line2D.Double(posX, maxY, posX, maxY + 5.0F));
				int monthIndex = x % labelModulo;
				if (freq != 2 && freq != 3) {
					g2d.drawString(Integer.toString(x), posX - 5.0F, maxY + 20.0F);
				} else {
					g2d.drawString(shortMonths[monthIndex], posX - 7.0F, maxY + 20.0F);
				}
				posX += stepX_label;
			}
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			String hourCaption = AdminMain.getString("ChartDialog.AbsHour");
			String dayCaption = AdminMain.getString("ChartDialog.AbsDay");
			String monthCaption = AdminMain.getString("ChartDialog.AbsMonth");
			// A period chart gets no caption under the X axis.
			switch (pinfo.getFrequence()) {
			case 0:
				g2d.drawString(hourCaption, minX + (maxX - minX) / 2.0F, maxY + 40.0F);
				break;
			case 1:
				g2d.drawString(dayCaption, minX + (maxX - minX) / 2.0F, maxY + 40.0F);
				break;
			case 2:
				g2d.drawString(monthCaption, minX + (maxX - minX) / 2.0F, maxY + 40.0F);
				break;
			default:
				break;
			}

			//Y axe
			g2d.draw(new Line2D.Float(minX - 1.0F, this.minY, minX - 1.0F, maxY));
			// With a 400 px plot and max 400, each license is 1 px tall.
			stepY_label = (maxY - this.minY) / this.max;
			int value = this.max;
			// Ticks go down from the top every factor licenses. With max 400 and factor 100 they
			// read 400, 300, 200 and 100. The loop stops before maxY, so 0 is marked only by the X
			// axis itself.
			for (float y = this.minY; y < maxY; y += factor * stepY_label) {
				g2d.draw(new Line2D.Double(minX, y, minX - 5.0F, y));
				g2d.drawString(Integer.toString(value), minX - 35.0F, y);
				value -= factor;
			}

			//Grid
			g2d.setPaint(Color.lightGray);
			g2d.setStroke(DEFAULT_GRID_STROKE);
			int gridValue = this.max;
			// Grid lines fall on the same rows as the Y ticks, using the dashed stroke.
			for (float y = this.minY; y < maxY; y += factor * stepY_label) {
				g2d.draw(new Line2D.Double(minX, y, maxX, y));
				gridValue -= factor;
			}
		}

		/**
		 * Draws the bar for slot index, count licenses high from the X axis, and moves the slot's
		 * button onto it. It returns false without drawing when LicUsedAvailException is thrown
		 * while building or drawing the bar.
		 */
		boolean drawBar(Graphics2D g2d, int index, int used, int count, ModelType model, UID uu, long time, ChartBarButton button) {
			int pos;
			// Period indices are already 0-based. Other slots are shifted by xmin and wrap through
			// modulo, so on a daily chart starting at hour 20, hour 2 lands at 2+25-20 = 7.
			if (pinfo.getFrequence() == 3) {
				pos = index;
			} else if (index < xmin) {
				pos = index + modulo - xmin;
			} else {
				pos = index - xmin;
			}
			float posX = minX + pos * stepX_label;
			float barHeight = stepY_label * count;
			// Offsets the bar by half of halfStepX. In the yearly case that is 12.5 px, which
			// together with the 25 px width centres the bar on the tick drawn at startStepX.
			float barX = posX + halfStepX / 2.0F;
			// Rounding up makes any non-zero count show at least 1 px, e.g. 0.4 px becomes 1.
			double ceil = Math.ceil(barHeight);
			float rectHeight = (float) ceil;
			float rectY = (float) (maxY - ceil);
			Rectangle2D rect = new Rectangle2D.Float(barX, rectY, stepX_bar, rectHeight);
			try {
				LicenseInfos barInfos = new LicenseInfos(used, count, model, uu);
				IDrawable drawable = new ChartBar(barInfos, null, rect);
				// The button takes the bar's exact bounds so a click on the bar reaches its
				// listener.
				if (button != null) {
					button.setBounds(rect.getBounds());
				}
				drawable.draw(g2d, RectangleEdge.BOTTOM, false);
				return true;
			} catch (LicUsedAvailException e) {
				return false;
			}
		}
	}

	/**
	 * 0.5 px line with 2 px dashes and 2 px gaps, used for the grid.
	 */
	private static final Stroke DEFAULT_GRID_STROKE = new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[]{2.0f, 2.0f}, 0.0f);
	
	//Chart title
	private String _title;
	//Range for X (depend on _freq) 
	private int _start; 
	/**
	 * _start is inclusive and _end exclusive, and the arrays are sized _end. A monthly chart
	 * therefore leaves slot 0 unused so that a day of month is its own index.
	 */
	private int _end; 
	//Data 
	private int[] _used;
	private int[] _count;
	//% use/licences
	private float[] _pusec;
	//Chart image
	private BufferedImage _bim;
	/**
	 * Kept after drawing, but rebuilt by each createImage.
	 */
	private DrawChart _drawData; 
	/**
	 * Only entries of this model type count toward the Y axis maximum.
	 */
	private ModelType _model ;
	//X step
	private static final float STEP_X = 25.0F;
	/**
	 * Default image size. createImage ends up using this width and height for every chart it
	 * draws.
	 */
	private static int DEFAULT_WIDTH = 750;
	private static int DEFAULT_HEIGHT = 500;

	/**
	 * Copy of the period frequency, set by update and read by the tooltip builder, print and
	 * write_data.
	 */
	private int _freq;

	//Step of the Y axe labels
	private int factor ;

	/**
	 * The title is printed under the chart. The type selects which entries scale the Y axis.
	 */
	public DChart(String title, ModelType type ) {
		// Set Title
		super();
		_title = title;
		_model = type ;

		// Y ticks step by one license until getMaxLicAvailable sets a power of ten.
		factor = 1 ;

		setToolTipText(null);
		setName("Chart");

		dateFormat = new SimpleDateFormat("EEE d MMM yyyy", currentLocal);
		months = dateFormat.getDateFormatSymbols().getMonths();
		shortMonths = dateFormat.getDateFormatSymbols().getShortMonths();
	}
	
	public void setTitle(String title){
		_title = title;
	}

	/**
	 * _freq must be set before createImage, because the tooltips built while drawing read it.
	 */
	public void update(PeriodInfo period, SortedMap<Long, LicenseInfos>[] maps, ActionListener l) {
		_freq = period.getFrequence();
		//Create Picture
		createImage(period, maps, l);
		
		// A null image means no data, so the label shows a centred message instead of an icon.
		if (_bim == null) {
			setText(AdminMain.getString("ChartDialog.NoData"));
			setIcon(null);
			// Center label horizontally and vertically
			setHorizontalAlignment(SwingConstants.CENTER);
			setVerticalAlignment(SwingConstants.CENTER);
		} 
		else {
			this.setText(null);
			this.setIcon(new ImageIcon(_bim));
			this.setHorizontalAlignment(SwingConstants.LEFT);
	        this.setVerticalAlignment(SwingConstants.TOP);
		}
	}

	/**
	 * The chart buttons are collected in the order they were added, which follows the slot order.
	 * Page 1 uses their custom data for row dates.
	 */
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) {

		List<ChartBarButton> listButton = new ArrayList<ChartBarButton>();

		for (Component comp : this.getComponents()) {
			if (comp instanceof ChartBarButton)
				listButton.add((ChartBarButton) comp);
		}

		// Only pages 0 and 1 exist.
		if (pageIndex > 1) {
			return Printable.NO_SUCH_PAGE;
		}

		Font font = new Font("Serif", Font.PLAIN, 10);
		int fontHeight = g.getFontMetrics(font).getHeight();
		Graphics2D g2d = (Graphics2D) g;
		// Moves the origin to the printable area, so both pages draw from its top-left corner.
		g2d.translate(pf.getImageableX(), pf.getImageableY());

		switch (pageIndex) {

		case 0:

			// Page 0 paints the label, with its icon and child buttons, at 80% of its size.
			double scalex = 0.8;
			double scaley = 0.8;
			g.setFont(font);
			g2d.transform(AffineTransform.getScaleInstance(scalex, scaley));
			this.printAll(g);

			// Write Title below chart
			Font FontTitle = new Font("SansSerif", Font.BOLD, 24);
			//Set font
			g.setFont(FontTitle);
			//Position
			int posString_X = (int)pf.getImageableX();
			int posString_Y = (int) (pf.getImageableHeight() + pf.getImageableY());
			g.drawString(_title, posString_X, posString_Y);
			break;

		case 1:
			// Page 1 draws a bordered table into an off-screen white image the size of the
			// printable area, then copies it to the page.
			int widthPage = (int) pf.getImageableWidth();
			int heightPage = (int) pf.getImageableHeight();
			BufferedImage buffImg = new BufferedImage(widthPage + 1, heightPage + 1, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g2 = buffImg.createGraphics();
			g2.clearRect(0, 0, widthPage + 1, heightPage + 1);
			g2.setColor(Color.white);
			g2.fillRect(0, 0, widthPage + 1, heightPage + 1);
			g2.setColor(Color.black);

			int posHeight = 20;
			// START draw all line
			Line2D lineTop = new Line2D.Double(1, 1, pf.getImageableWidth() - 1, 1);
			g2.draw(lineTop);
			// Draw a board
			int secondCol = widthPage / 3;
			int thirdCol = 2 * secondCol;

			// The three columns
			if (_freq == 0)
				g2.drawString(AdminMain.getString("ChartDialog.PrintBoard.Clock"), 15, 15);
			else
				g2.drawString(AdminMain.getString("ChartDialog.PrintBoard.Date"), 15, 15);
			g2.drawString(AdminMain.getString("ChartDialog.PrintBoard.Use"), secondCol + 5, 15);
			g2.drawString(AdminMain.getString("ChartDialog.PrintBoard.Count"), thirdCol + 5, 15);
			//Draw the line
			Line2D LineCol = new Line2D.Double(1, posHeight, pf.getImageableWidth() - 1, posHeight);
			g2.draw(LineCol);
			
			if (_used != null && _count != null) {
				// Row bound is the button count, plus one for monthly charts because their slots
				// start at 1. Slots with a zero count get no row.
				int size = listButton.size(); 
				if(_freq == 1)
					size= size+1; 				
				for (int i = 0; i < size; i++) {
					if (_count[i] != 0) {
						Calendar cal = Calendar.getInstance();
						if (_freq == 0)
						{
							// A daily row for slot 9 reads "9H-10H ".
							String s = new String().concat(new Integer(i).toString()).concat("H-").concat(new Integer(i + 1).toString()).concat("H ");
							g2.drawString(s, 5, posHeight + 15);
						}
						else if (_freq == 1)
						{
							// A monthly slot i reads its date from the button one position
							// earlier, because the first button belongs to day 1.
							cal.setTimeInMillis((Long) (listButton
									.get(i - 1)).getCustomData());
							String sd = new String();
							dateFormat.setCalendar(cal);
							sd = sd.concat(new Integer(cal.get(Calendar.DAY_OF_MONTH)).toString()).concat(" ").concat(months[cal.get(Calendar.MONTH)]).concat(" ").concat((new Integer(cal.get(Calendar.YEAR)).toString()));
							g2.drawString(sd, 5, posHeight + 15);
						} 
						else if (_freq == 2) 
						{
							cal.setTimeInMillis((Long) (listButton.get(i)).getCustomData());

							String sd = new String();
							sd = sd.concat(months[cal.get(Calendar.MONTH)]).concat(" ").concat(new Integer(cal.get(Calendar.YEAR)).toString());
							g2.drawString(sd, 5, posHeight + 15);
						}
						
						g2.drawString(new String(new Integer(_used[i]).toString()), secondCol + 5, posHeight + 15);
						g2.drawString(new String(new Integer(_count[i]).toString()), thirdCol + 5, posHeight + 15);
						LineCol = new Line2D.Double(1, posHeight + 15 + 5, pf.getImageableWidth() - 1, posHeight + 15 + 5);
						g2.draw(LineCol);
						// Each drawn row moves the cursor down by one font height plus 5 px.
						posHeight += fontHeight + 5; 
												
					}
				}
			}
			//Update big column
			Line2D lineMiddle = new Line2D.Double(secondCol, 1, secondCol, posHeight);
			// Vertical borders run from the top down to the last row drawn, so the table ends
			// where the data ends.
			Line2D lineRight = new Line2D.Double(thirdCol, 1, thirdCol, posHeight);
			Line2D lineLeft = new Line2D.Double(1, 1, 1, posHeight);
			Line2D lineBottom = new Line2D.Double(pf.getImageableWidth() - 1, 1, pf.getImageableWidth() - 1, posHeight);
			g2.draw(lineMiddle);
			g2.draw(lineRight);
			g2.draw(lineLeft);
			g2.draw(lineBottom);

			// Clears the page area before drawing the table image over it.
			g.clearRect(0, 0, widthPage, heightPage);
			g.drawImage(buffImg, 0, 0, widthPage + 1, heightPage + 1, this);
			break;

		default:
			break;
		}

		return Printable.PAGE_EXISTS;
	}
	
	/**
	 * Merges several sample maps into one keyed by timestamp. It returns null for a null or empty
	 * array.
	 */
	private SortedMap<Long, LicenseInfos> maximizeSubMap(SortedMap<Long, LicenseInfos>[] subMaps){
	    
		if ((subMaps==null) || subMaps.length==0) 
			return null;
		
	    SortedMap<Long,LicenseInfos> maximizedMap = new TreeMap<Long,LicenseInfos>();
	    
	    try{
	        int used, maxUsed, count, maxCount;
	        ModelType model;
	        UID uu;
	        LicenseInfos infos;
	        
	        // The first map's entries are copied as they are.
	        for(Long lg: subMaps[0].keySet()){
	            Calendar.getInstance().setTimeInMillis(lg); 
	            maximizedMap.put(lg, subMaps[0].get(lg)); 
	        }
	        
	        //Sum the values of the other maps
	        for(int i = 1; i <subMaps.length; i++){
	        	
	            for(Long lg: subMaps[i].keySet()){
	                
	                infos = subMaps[i].get(lg); 
	                Calendar.getInstance().setTimeInMillis(lg);
	                used = infos.getUsed(); 
	                maxUsed = infos.getMaxUsed();
	                count = infos.getCount(); 
	                maxCount = infos.getMaxCount(); 
	                model = infos.getModelType(); 
	                uu = infos.getEditorId(); 
	                boolean exists = false;
	                
	                // For a timestamp already present, all four counts are added. Used 2 of 5 and
	                // used 1 of 3 become used 3 of 8, keeping the earlier entry's model type and
	                // editor id.
	                if(maximizedMap.containsKey(lg)){
	                	LicenseInfos prev_infos = maximizedMap.get(lg);
	                	used += prev_infos.getUsed(); 
	                	count += prev_infos.getCount(); 
	                    maxUsed += prev_infos.getMaxUsed() ; 
	                    maxCount += prev_infos.getMaxCount();
	                    model = prev_infos.getModelType(); 
	                    uu = prev_infos.getEditorId(); 
	                    exists = true;
	                }
	                if(exists) maximizedMap.remove(lg); 
	                maximizedMap.put(lg, new LicenseInfos(used,maxUsed,count, maxCount,model, uu));
	            }
	        }	        
	    } catch(LicUsedAvailException e){}
	    
	    // If building a merged LicenseInfos throws LicUsedAvailException, merging stops and the
	    // entries merged so far are returned.
	    return maximizedMap;
	}

	/**
	 * Rebuilds the chart image, the slot arrays and the bar buttons for one period.
	 */
	private void createImage(PeriodInfo period, SortedMap<Long, LicenseInfos>[] infos, ActionListener l) {
		
		//Size for Image
		int intWidth;
		int intHeight;
		
		//Remove old image
		removeAll();
		// Old bar buttons are removed first, so even an early return clears them.
		if	(infos == null || infos.length == 0)
			return;

		// The stop month and year give the day count for monthly slots.
		long fin = period.getStopTime();
		Calendar calend = Calendar.getInstance();
		calend.setTimeInMillis(fin);
		int endMonth = calend.get(Calendar.MONTH);
		int endYear = calend.get(Calendar.YEAR);

		//factor for scale axe Y
		int maxscale = 1;

		Calendar calStart = Calendar.getInstance();
		Calendar calStop = Calendar.getInstance();
		calStart.setTimeInMillis(period.getStartTime());
		calStop.setTimeInMillis(period.getStopTime());

		//Keep only the data inside the period
		SortedMap<Long, LicenseInfos> subMap = null;
		// A single map is sliced directly. Several maps are summed by timestamp first, then cut to
		// the range from start, inclusive, to stop, exclusive.
		if (infos.length == 1) {
			SortedMap<Long, LicenseInfos> singleMap = infos[0];
			if (singleMap != null && singleMap.size() > 0) {
				// Picks the part of the map inside the period from whichever ends overlap. The
				// newest sample is kept; a sample at the stop time is not.
				if (singleMap.firstKey() <= period.getStartTime() && singleMap.lastKey() < period.getStopTime()) {
					subMap = singleMap.tailMap(period.getStartTime());
				} else if (singleMap.firstKey() <= period.getStartTime()
						&& singleMap.lastKey() >= period.getStopTime()) {
					subMap = singleMap.subMap(period.getStartTime(), period.getStopTime());
				} else if (singleMap.firstKey() > period.getStartTime()
						&& singleMap.lastKey() < period.getStopTime()) {
					subMap = singleMap;
				} else if (singleMap.firstKey() > period.getStartTime()
						&& singleMap.lastKey() >= period.getStopTime()) {
					subMap = singleMap.headMap(period.getStopTime());
				}
			}
		} else {
			subMap = maximizeSubMap(infos).subMap(period.getStartTime(), period.getStopTime());
		}

		//Generate Image size 
		float interHeight = DEFAULT_HEIGHT;
		float interWidth = DEFAULT_WIDTH;
		// With maxscale fixed at 1 this computes (int)250/8 = 31, which is below 750, so the width
		// falls back to DEFAULT_WIDTH.
		float btn_maxX = (int) (STEP_X * maxscale * 10) / 8;

		if(btn_maxX<DEFAULT_WIDTH) btn_maxX = DEFAULT_WIDTH; 

		intWidth = (int) btn_maxX;
		intHeight = (int) interHeight;
		if(subMap == null)
			interHeight /= 2;

		if (subMap == null || subMap.size() == 0) {
			_bim = null;
			return ;
		}

		_bim = new BufferedImage(intWidth, intHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = _bim.createGraphics();
		g2d.setColor(Color.white);
		g2d.fillRect(0, 0, intWidth, intHeight);
		g2d.setPaint(Color.black);
		g2d.setStroke(new BasicStroke());

		//Get Set of date
		Set<Long> set = subMap.keySet();

		//Draw axe and caption
		_drawData = new DrawChart(subMap, period, btn_maxX, interHeight);
		// Building DrawChart before this switch sets factor and max before the axes are drawn. The
		// switch sets the slot range: hours 0..23, days 1..n, months 0..11, or one slot per month
		// of the period.
		switch (_freq) {
		case 0: // daily
			_end = 24;
			_start = 0;
			break;
		case 1: // monthly
			{
				int nbDaysInMonth = PeriodInfo.getNbDaysInMonth(endMonth, endYear);
				_end = nbDaysInMonth + 1;
				_start = 1;
			}
			break;
		case 2: // yearly
			_end = 12;
			_start = 0;
			break;
		case 3: // period
			{
				long sTime = period.getStartTime();
				Calendar sTCal = Calendar.getInstance();
				sTCal.setTimeInMillis(sTime);
				long tStop = period.getStopTime();
				Calendar stop = Calendar.getInstance();
				stop.setTimeInMillis(tStop);
				// A period chart takes its slot count from the geometry so that bars and ticks
				// agree.
				_end = _drawData.modulo; 
				_start = 0;
			}
			break;
		default:
			break;
		}
		_drawData.drawAxeNLabel(g2d);

		//Get start month and year
		int startMonth = calStart.get(Calendar.MONTH);
		int startYear = calStart.get(Calendar.YEAR);

		//Status
		_used = new int[_end];
		// tmpTime keeps a representative time per slot, with -1 marking a slot that received no
		// sample. write_data skips those slots.
		_pusec = new float[_end];
		_count = new int[_end];
		long[] tmpTime = new long[_end];

		for (int t = 0; t < _end; t++) {
			_used[t] = 0;
			_count[t] = 0;
			_pusec[t] = 0f;
			tmpTime[t] = -1;
		}

		//Model
		ModelType model = ModelType.NamedUser;
		UID uu = null;

		LicenseInfos infos_gdm;

		//Generate Rectangle
		switch (period.getFrequence()) {
		// Daily slots keep the highest maxUsed and the highest maxCount independently. Samples at
		// 10:05 (used 3, count 10) and 10:40 (used 5, count 8) give hour 10 used 5 and count 10.
		case 0: // daily
			{
				//Generate values
				for (Long date : set) {

					//CAlendar get
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(date);
					int month = cal.get(Calendar.MONTH);
					int year = cal.get(Calendar.YEAR);
					int day = cal.get(Calendar.DAY_OF_MONTH);
					int hour = cal.get(Calendar.HOUR_OF_DAY);

					//Use and Total with year & month & day  & hour
					infos_gdm = subMap.get(date);
					
					// Truncates the sample time to the start of its hour for the slot's time.
					cal.set(year, month, day, hour, 0, 0);
					tmpTime[hour] = cal.getTimeInMillis();

					int useMax = _used[hour];
					int totalMax = _count[hour];
					if (infos_gdm.getMaxUsed() > useMax)
						_used[hour] = infos_gdm.getMaxUsed();
					if (infos_gdm.getMaxCount() > totalMax)
						_count[hour] = infos_gdm.getMaxCount();
					model = infos_gdm.getModelType();
					uu = infos_gdm.getEditorId();

				}

				break;
			}
		case 1: // monthly
			{
				//Generate values
				for (Long date : set) {

					//CAlendar get
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(date);
					int month = cal.get(Calendar.MONTH);
					int year = cal.get(Calendar.YEAR);
					int day = cal.get(Calendar.DAY_OF_MONTH);

					infos_gdm = subMap.get(date);

					// A day's slot time is midnight of that day.
					cal.set(year, month, day, 0,0,0);
					tmpTime[day] = cal.getTimeInMillis();

					// Monthly, yearly and period slots keep the sample with the highest use ratio.
					// A slot holding 2/10 (0.2) is replaced by 3/10 (0.3), which is then replaced
					// by 1/2 (0.5).
					float meanMax = 0f;

					if (_count[day] != 0) {
						meanMax = (float) _used[day] / _count[day];
					}
					 // A sample with zero use never beats a ratio. It replaces the slot only when
					 // its license count is higher, so idle slots show the most licenses seen.
					 if(infos_gdm.getMaxUsed()==0){
							if (infos_gdm.getMaxCount() > _count[day]) {
								_count[day] = infos_gdm.getMaxCount();
								_used[day] = infos_gdm.getMaxUsed();
								_pusec[day] = (float) infos_gdm.getMaxUsed() / infos_gdm.getMaxCount();
							}
						}else if ((infos_gdm.getMaxCount() != 0) && (float) infos_gdm.getMaxUsed() / (float) infos_gdm.getMaxCount()> meanMax) {
							_pusec[day] = (float) infos_gdm.getMaxUsed() / (float) infos_gdm.getMaxCount();
							_used[day] = infos_gdm.getMaxUsed();
							_count[day] = infos_gdm.getMaxCount();
						}
					  
					model = infos_gdm.getModelType();
					uu = infos_gdm.getEditorId();
				}

				break;
			}
		case 2: // yearly
			{

				int[] monthToYear = new int[_end];
				//Make Shift if less one year
				monthToYear[startMonth] = startYear;
				for (int a = startMonth; a < 12; a++) {
					monthToYear[a] = startYear - 1;
				}
				for (int a = 0; a <= startMonth; a++) {
					monthToYear[a] = startYear;
				}
				//Generate values
				Long date;
				for (Iterator<Long> it = set.iterator(); it.hasNext();) {
					date = it.next();
					long key = date.longValue();
					//CAlendar get
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(key);
					int month = cal.get(Calendar.MONTH);
					int year = cal.get(Calendar.YEAR);
					
					infos_gdm = subMap.get(key);
					
					// A yearly slot's time is moved to the month's last day, using the day count
					// from PeriodInfo.
					cal.set(year, month, PeriodInfo.getNbDaysInMonth(month,year));
					tmpTime[month] = cal.getTimeInMillis();

					float meanMax = 0.0f;
					if (_count[month] != 0) {
						meanMax = (float) _used[month] / _count[month];
					}

					if(infos_gdm.getMaxUsed()==0){
						if (infos_gdm.getMaxCount() > _count[month]) {
							_count[month] = infos_gdm.getMaxCount();
							_used[month] = infos_gdm.getMaxUsed();
							_pusec[month] = (float) infos_gdm.getMaxUsed() / infos_gdm.getMaxCount();
						}
					}else if ((infos_gdm.getMaxCount() != 0) && (float) infos_gdm.getMaxUsed() / (float) infos_gdm.getMaxCount()> meanMax) {
						_pusec[month] = (float) infos_gdm.getMaxUsed() / (float) infos_gdm.getMaxCount();
						_used[month] = infos_gdm.getMaxUsed();
						_count[month] = infos_gdm.getMaxCount();
					}
					
					model = infos_gdm.getModelType();
					uu = infos_gdm.getEditorId();
				}

				break;
			}
		case 3: // period
			//Generate values
			Long date;
			for (Iterator<Long> it = set.iterator(); it.hasNext();) {
				date = it.next();
				try {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(date);
					float meanMax = 0.0f;
					// PeriodInfo maps the sample time to its month offset in the period. Samples
					// for which it throws NotBoundException are skipped.
					int nbMnth = PeriodInfo.getIndiceMonth(period.getStartTime(),period.getStopTime(), date);

					if (_count[nbMnth] != 0.0f) {
						meanMax = (float) _used[nbMnth] / (float) _count[nbMnth];
					}
					infos_gdm = subMap.get(date);
					_pusec[nbMnth] = (float) infos_gdm.getMaxUsed() / (float) infos_gdm.getMaxCount();
					
					if(infos_gdm.getMaxUsed()==0){
						if (infos_gdm.getMaxCount() > _count[nbMnth]) {
							_count[nbMnth] = infos_gdm.getMaxCount();
							_used[nbMnth] = infos_gdm.getMaxUsed();
							_pusec[nbMnth] = (float) infos_gdm.getMaxUsed() / infos_gdm.getMaxCount();
						}
					}else if ((infos_gdm.getMaxCount() != 0) && (float) infos_gdm.getMaxUsed() / (float) infos_gdm.getMaxCount()> meanMax) {
						_pusec[nbMnth] = (float) infos_gdm.getMaxUsed() / (float) infos_gdm.getMaxCount();
						_used[nbMnth] = infos_gdm.getMaxUsed();
						_count[nbMnth] = infos_gdm.getMaxCount();
					}
					model = infos_gdm.getModelType();
					// Samples arrive in ascending time order, so the slot keeps the time of its
					// latest sample.
					tmpTime[nbMnth] = date.longValue();
					uu = infos_gdm.getEditorId();
				} catch (NotBoundException e) {}
			}
			break;
		default:
			break;
		}

		//Draw data
		_drawData.stepY_label = (_drawData.maxY - _drawData.minY) / _drawData.max;

		// stepY_label is recomputed from max before the bars use it. index counts slots from 0
		// regardless of _start, and the tooltip builder maps it back to the slot.
		int index = 0;
		// Loops over every slot, including empty ones, which have a zero count and are drawn with
		// zero height.
		for (int j = _start; j < _end; j++) {
			Calendar parseCal = Calendar.getInstance();
			parseCal.setTimeInMillis(tmpTime[j]);

			// The button's flag is false only for daily charts.
			boolean findex = (period.getFrequence() == 0) ? false : true;

			// An empty slot has time -1, so its name is built from the instant just before the
			// epoch.
			long btnValue = tmpTime[j];
			
			StringBuilder strBtnName = new StringBuilder();

			//Draw Button
			switch (period.getFrequence()) {
			case 0:
				strBtnName.append(nlsMonthName[parseCal.get(Calendar.MONTH)]);
				strBtnName.append('_').append('D').append(parseCal.get(Calendar.DAY_OF_MONTH));
				strBtnName.append('_').append('H').append(parseCal.get(Calendar.HOUR_OF_DAY));
				break;

			case 1:
				strBtnName.append(nlsMonthName[parseCal.get(Calendar.MONTH)]);
				strBtnName.append('_').append('D').append(parseCal.get(Calendar.DAY_OF_MONTH));
				break;

			case 2:
				strBtnName.append(nlsMonthName[parseCal.get(Calendar.MONTH)]);
				break;
				
			case 3:
				strBtnName.append(	nlsMonthName[parseCal.get(Calendar.MONTH)]);
				strBtnName.append("_");
				strBtnName.append(parseCal.get(Calendar.YEAR));
				break;

			default:
				break;
			}

			//Draw use
			ChartBarButton chartButton2 = (_count[j] > 0) ? new ChartBarButton(strBtnName.toString(), getTooltipText(btnValue, index), btnValue,
					findex,  l) : null;
			index++;

			// Only slots with licenses get a button. A button is added only when its bar was
			// actually drawn.
			if (_drawData.drawBar(g2d, j, _used[j], _count[j], model, uu, tmpTime[j], chartButton2)) {
				if (chartButton2 != null)
					add(chartButton2);
			}
		}//end for

		//create csv file RECORD 
		java.lang.String csv_file = check_data(period.getFrequence());
		// create csv file
		if(csv_file!=null) { 
			// A file is written only when check_data resolves a path from the environment.
			write_data(csv_file, _used, _count, tmpTime, model, uu);
		}

		// Create a new affine transform : 90 degrees anti-clockwise around origin
        AffineTransform shiftAT = new AffineTransform();
	    // Rotating by -90° turns the user point (x, y) into device point (y, -x). The caption is
	    // drawn at device x = minX-60, left of the tick labels, and device y = (minY+maxY)/2, the
	    // middle of the plot.
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        shiftAT.setToRotation(-Math.PI/2.0);
        g2d.transform(shiftAT); 
        g2d.setColor(Color.black);
		g2d.drawString(AdminMain.getString("ChartDialog.OrdValue"), -(_drawData.minY+_drawData.maxY)/2.0f, _drawData.minX-60.0f);
	    // Go back to original
        shiftAT.setToRotation(Math.PI/2.0);
	    // Rotating back by +90° restores the original transform.
	    g2d.transform(shiftAT);
	}

	/**
	 * Builds a bar's tooltip from the slot time and the slot counts. index is the position counted
	 * from _start.
	 */
	private String getTooltipText(long value, int index) {
		int i = index;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(value);
		int month = cal.get(Calendar.MONTH);

		StringBuilder res = new StringBuilder();

		switch (_freq) {

		case 0: // daily
		{
			int beginHour = cal.get(Calendar.HOUR_OF_DAY);

			res.append(beginHour);
			res.append(AdminMain.getString("ChartDialog.PrintBoard.Hour"));
			res.append(AdminMain.getString("ChartDialog.PrintBoard.Tiret"));
			// The end hour wraps, so slot 23 reads 23 to 0.
			res.append((beginHour + 1) % 24);
			res.append(AdminMain.getString("ChartDialog.PrintBoard.Hour"));
			res.append(AdminMain.getString("ChartDialog.PrintBoard.Semicolon"));
		}
		break;

		// Falls through into the yearly case to add month and year after the day. It shifts index
		// by one because monthly slots start at 1.
		case 1: // monthly, data starts at index 1
			res.append(cal.get(Calendar.DAY_OF_MONTH));
			res.append(" ");
			i++;
		case 2: // yearly
			res.append(months[month]);
			res.append(" ");
			res.append(cal.get(Calendar.YEAR));
			res.append(AdminMain.getString("ChartDialog.PrintBoard.Semicolon"));
			break;
		case 3: // period
			res.append(months[month]);
			res.append(" ");
			res.append(cal.get(Calendar.YEAR));
			res.append(AdminMain.getString("ChartDialog.PrintBoard.Semicolon"));
			break;
		default:
			break;
		}

		// Reads the slot counts, which createImage has already filled for every slot before it
		// builds the tooltips.
		if (_used != null && _count != null) {
			res.append(_used[i]);
			res.append(AdminMain.getString("ChartDialog.ChartTitle.Lic"));
			res.append(AdminMain.getString("ChartDialog.ChartTitle.LicUsed"));
			res.append(", ");
			res.append(_count[i]);
			res.append(AdminMain.getString("ChartDialog.ChartTitle.LicAvailable"));
		}

		return res.toString();
	}

	//Get size
	@Override
	public Dimension getPreferredSize() {
		// With no image, reserves a narrow 120x500 area for the no-data message.
		if (_bim == null)
			return new Dimension(120, 500);
		else
			return new Dimension(_bim.getWidth(), _bim.getHeight());
	}

	/**
	 * Returns the highest maxCount among entries of _model, at least 1, rounded up to a multiple
	 * of a power of ten. It stores that power in factor for the Y ticks.
	 */
	private int getMaxLicAvailable(SortedMap<Long, LicenseInfos> map) {
		int maxLicAvailable = 1;
		
		if (map == null)
			return maxLicAvailable;
		LicenseInfos infos_;
		 
		for (Object o : map.values()) {

			infos_ = (LicenseInfos) o;
			// Entries of other model types do not affect the scale.
			if(infos_.getModelType()==_model){
				int a = infos_.getMaxCount();
				if (a > maxLicAvailable)
					maxLicAvailable = a;
				}
		
		}//end for
		int maxscale2 = maxLicAvailable/10; 
		
		int maxscale = 1; 
		// The loop drops digits while the value is above 1. For 347: 34 → 3 → 0, so factor is 100
		// and max becomes ceil(3.47)*100 = 400. For 15: 1 stops at once, so factor stays 1 and max
		// stays 15. For 25: factor 10 and max 30.
		while( maxscale2>1 )
		{
			maxscale2=(int)((double)maxscale2/10.0); 
			maxscale = maxscale * 10;
		}
		
		this.factor = maxscale;
		maxLicAvailable = (int) Math.ceil((double) maxLicAvailable / maxscale);
		maxLicAvailable *= maxscale;
		
		return maxLicAvailable;
	}


	/**
	 * Writes one line per filled slot between _start and _end to the named file, replacing its
	 * contents. It returns the File, or null when no name is given.
	 */
	private File write_data(String arg_filename, int[] arg_use, int[] arg_avai, long[] arg_mili, ModelType model, UID uu){

		if(arg_filename == null ) return null;
		final	File f = new File(arg_filename);

		java.lang.String NEWLINE = System.getProperty("line.separator"); 
	
		try
		{
			// createNewFile only ensures the file exists. The FileWriter then truncates any
			// earlier contents.
			f.createNewFile();

			//use FileWriter 
			BufferedWriter w = new BufferedWriter(new FileWriter(f));
			
			for( int i = _start  ; i < _end ; i++)
			{
				// No data for this value
				if( arg_mili[i] != -1 )
				{
					// Each line's label uses the same pattern as the button name, except yearly
					// lines, which also carry the year.
					Calendar parseCal = Calendar.getInstance();
					parseCal.setTimeInMillis(arg_mili[i]);					
					StringBuilder strBtnName = new StringBuilder();
	
					// Jan_D17_H1
					switch (_freq) {
					case 0:
						strBtnName.append(nlsMonthName[parseCal.get(Calendar.MONTH)]);
						strBtnName.append('_').append('D').append(parseCal.get(Calendar.DAY_OF_MONTH));
						strBtnName.append('_').append('H').append(parseCal.get(Calendar.HOUR_OF_DAY));
						break;
		
					case 1:
						strBtnName.append(nlsMonthName[parseCal.get(Calendar.MONTH)]);
						strBtnName.append('_').append('D').append(parseCal.get(Calendar.DAY_OF_MONTH));
						break;
		
					case 2:
						// Jan_2007
						strBtnName.append(nlsMonthName[parseCal.get(Calendar.MONTH)]);
						strBtnName.append("_");
						strBtnName.append(parseCal.get(Calendar.YEAR));
						break;
						
					case 3:
						strBtnName.append(	nlsMonthName[parseCal.get(Calendar.MONTH)]);
						strBtnName.append("_");
						strBtnName.append(parseCal.get(Calendar.YEAR));
						break;

					default:
						break;
					}
					// A monthly line reads, e.g., "Mar_D5 => use: 3 , count: 10".
					w.write(
									(	"" + new String(strBtnName.toString() ) + " => use: "
											+ new String( new Integer(arg_use[i]).toString() )
											+ " , count: " + new String( new Integer(arg_avai[i]).toString() ) +
									NEWLINE).concat("")
									);
				}//end if
			} //end for
			// Any IOException ends the write silently, and the File is returned anyway.
			w.close(); 
		}catch(IOException ex) {}
		return f;
	}

	/**
	 * Resolves the output path from environment variables. It returns null when ADL_ODT_TMP is
	 * unset.
	 */
	private java.lang.String check_data(int int_freq) {
		java.lang.String path = null;
		java.lang.String client_feature_launch_adress =  System.getenv("ADL_ODT_TMP"); 
		if(client_feature_launch_adress == null )
			return path;
		
		java.lang.String CatRecordCapturerClient_nv =  System.getenv("CATRECORDCAPTURE"); 
		java.lang.String CatRecordReplayClient = System.getenv("CATRECORDREPLAY"); 
		java.lang.String split_delim = System.getenv("ADL_ODT_SLASH"); 

		// Record mode applies when CATRECORDCAPTURE is set and CATRECORDREPLAY is not. The path is
		// that directory, the ADL_ODT_SLASH separator and the Rec name for the frequency.
		if(CatRecordCapturerClient_nv!=null&&CatRecordReplayClient==null){
			// record
			path = CatRecordCapturerClient_nv.concat(split_delim) ;
			if(int_freq == 0)
				path = path.concat(nameRec_daily) ;
			else if(int_freq == 1)
				path = path.concat(nameRec_monthly) ;
			else if(int_freq == 2)
				path = path.concat(nameRec_yearly) ;
			else if(int_freq == 3)
				path = path.concat(nameRec_more) ;

		}else if(CatRecordReplayClient!=null&&CatRecordCapturerClient_nv==null){
			// replay
			path = client_feature_launch_adress.concat(split_delim) ;
			// Replay mode writes under ADL_ODT_TMP with the Out name for the frequency. A
			// frequency outside 0..3 leaves just the directory and separator.
			if(int_freq == 0)
				path = path.concat(nameOut_daily) ;
			else if(int_freq == 1)
				path = path.concat(nameOut_monthly) ;
			else if(int_freq == 2)
				path = path.concat(nameOut_yearly) ;
			else if(int_freq == 3)
				path = path.concat(nameOut_more) ;
		}
		// When both mode variables are set, or neither is, the path stays null and no file is
		// written.
		return path;
	}
}
