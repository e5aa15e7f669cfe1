/*
 * Draws a horizontal bar chart of license counts, one row per license under a numbered scale, and
 * keeps a clickable ChartBarButton child over each row. setData filters and sorts the rows,
 * rebuilds the buttons and records the largest count. paint then renders only the visible part
 * into an image the size of the enclosing viewport, and places each button over its bar. paint
 * casts the parent to JViewport, so the panel must sit directly inside a viewport.
 */
package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JViewport;

/**
 * Implement the drawing of the chart graphic.
 */
public class ChartPanel extends JLabel {
	public static final Paint DEFAULT_GRID_PAINT = Color.lightGray;

	public static final Stroke DEFAULT_GRID_STROKE = new BasicStroke(0.5f,
	        BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
	        0.0f, new float[] {2.0f, 2.0f}, 0.0f);

	private Graphics2D g2d;
	private final String title;
	private List<LicenseInfos> licenseInfosList;
	/**
	 * Largest license count among the rows, which sets the scale. It is -1 when there are no rows.
	 */
	private long licenseMaxCount;

	public ChartPanel(String title) {
		super();
		this.title = title;
		setName("ChartPanel");
	}

	public void setData(AdminMain adminMain,
			Collection<LicenseInfos> licenseInfosCollection,
			Filters filters, Consumer<ChartBarButton> chartBarButtonCallback) {
		// The buttons are added in the same sorted order as this list, and paint pairs them with
		// the rows by index.
		licenseInfosList = new ArrayList<>(
				LicenseInfos.filter(licenseInfosCollection, filters));
		licenseInfosList.sort(filters.getLicenseInfoComparator());
		if (adminMain.odtOverride != null) {
			adminMain.odtOverride.checkStatData(licenseInfosList);
		}
		
		removeAll();
		// A local with the same name as the field collects the maximum; the field is assigned once
		// the loop ends.
		long licenseMaxCount = -1;
		for (LicenseInfos licenseInfos: licenseInfosList) {
			String featureName = licenseInfos.getLicense().getFeature();
			ChartBarButton chartBarButton = new ChartBarButton(featureName, featureName
					+ "_" + licenseInfos.getLicense().getModelType().name(),
					licenseInfos, true, chartBarButtonCallback);
			add(chartBarButton);
			licenseMaxCount = Math.max(licenseMaxCount, licenseInfos.getCount());
		}
		this.licenseMaxCount = licenseMaxCount;
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension dimension = new Dimension();
		if (licenseInfosList != null) {
			dimension.width = getMaximumSize().width;
			// 45 pixels per row plus 120 for the title and scale, e.g. 10 rows give 570. The size
			// is zero before setData has run.
			dimension.height = (licenseInfosList.size()) * 45 + 80 + 40;
		}
		return dimension;
	}
	
    @Override
	public void paint(Graphics g) {
    	
        JViewport viewport = (JViewport) getParent();
        Dimension dim = viewport.getSize();
        Point pt = viewport.getViewPosition();
        
        int PanelWidth = dim.width;
        int PanelHeight = dim.height;
        // Only the area of the viewport is rendered. The image is drawn at the view position at
        // the end, so the title and scale stay in place while rows scroll beneath them.
        BufferedImage image = (BufferedImage) createImage(PanelWidth, PanelHeight);
        g2d = image.createGraphics();
        
        // Erase image
        g2d.clearRect(0, 0, PanelWidth, PanelHeight);
        g2d.setColor(Color.white);
        g2d.fillRect(0 , 0, PanelWidth, PanelHeight);
        
	    int bar_x = 50;
	    // The top of the first row in viewport coordinates: 100 pixels down, less the scroll
	    // offset.
	    int bar_y = 80 + 20 - pt.y;

	    long max = licenseMaxCount;
	    float ratio = LookAndFeelProperties.getFontSizeMultiplier();
	    int fontHeight = (int) (16 * ratio);

        g2d.setFont(new Font("SansSerif", Font.BOLD, fontHeight));
        g2d.setColor(Color.black);

        String commentary = title;
        g2d.drawString(commentary, PanelWidth / 3, 20 + 10);
        
	    long graduation_step = 1;
	    
	    // Makes the step a power of ten. For a maximum of 5000, the values 500, 50 and 5 are above
	    // 1, so the step is 1000 and ticks run 0 to 5000; a maximum of 150 gives a step of 10.
	    for (long number = max / 10; number > 1; number /= 10) {
	        graduation_step *= 10;
	    }
	    
	    
	    float ratioWidth = 0;
	    if (0 != max) {
	        // Pixels per license unit across the width left after two 50-pixel margins, e.g. a
	        // viewport 855 wide and a maximum of 5000 give 0.151. It stays 0 when the maximum is
	        // 0. With no rows the maximum is -1, so the tick loops never run.
	        ratioWidth = (float) (PanelWidth - bar_x * 2) / (float) max;
	    }
	    	    
	    fontHeight = (int) (12 * ratio);
        g2d.setFont(new Font("SansSerif", Font.PLAIN, fontHeight));
	    
	    Line2D.Double graduation;
	    
	    // Draw the line graduation of the chart
	    graduation = new Line2D.Double(bar_x, 80L,
	    		PanelWidth - bar_x, 80L);
	    g2d.draw(graduation);
	    
	    for (long number = 0; number <= max; number += graduation_step) {
	        float position = bar_x + number * ratioWidth;
		    graduation = new Line2D.Double(position, 75.0f,
		    		position, 80.0f);
	        g2d.draw(graduation);
	        commentary = NumberFormat.getInstance().format(number);
	        g2d.drawString(commentary, position - 3, 75.0f - 5);
	    }
	    
	    // Draw graduation dashed lines
	    g2d.setStroke(DEFAULT_GRID_STROKE);
	    g2d.setPaint(DEFAULT_GRID_PAINT);
	    
	    float y1lines = 80.0f;
	    float y2lines = y1lines + licenseInfosList.size()
	    	* (ratioWidth + 30.0f);
	    for (long number = 0; number <= max; number += graduation_step) {
	        float x1lines = bar_x + number * ratioWidth;
		    graduation = new Line2D.Double(x1lines, y1lines, x1lines, y2lines);
	        g2d.draw(graduation);
	    }
	    
	    ChartBarButton[] chartBarButtons = new ChartBarButton[licenseInfosList.size()];
	    int componentIndex = 0;
	    // Collects only ChartBarButton children, in the order setData added them.
	    for (Component component: getComponents()) {
	    	if (component instanceof ChartBarButton) {
		    	chartBarButtons[componentIndex++] = (ChartBarButton) component;
	    	}
	    }
	    
	    for (int chartNumber = 0; chartNumber < licenseInfosList.size(); chartNumber++) {
			LicenseInfos licenseInfos = licenseInfosList.get(chartNumber);
		    // Each row takes 15 pixels above the bar, a 30-pixel bar and 30 more below, 45 in all,
		    // which matches getPreferredSize.
		    bar_y += 15;
			ChartBar bar = new ChartBar(licenseInfos, new Point2D.Float(bar_x, bar_y),
					ratioWidth, 30.0f, max);
			Rectangle rectangle = bar.getRectangle();
			// Converts the bar back to panel coordinates. The button is made at least as wide as
			// the plot, so the whole row is clickable, and its bounds are set only when they
			// differ.
			rectangle.y += pt.y;
			if (! chartBarButtons[chartNumber].getBounds().equals(rectangle)) {
				chartBarButtons[chartNumber].setBounds(rectangle.x, rectangle.y,
						Math.max(rectangle.width, PanelWidth - bar_x * 2), rectangle.height);
			}
			// A row is drawn and its button enabled only when its top lies between just above the
			// scale line and the bottom of the viewport. Rows outside that band keep their buttons
			// but have them disabled.
			if (bar_y > y1lines - 3.5 && bar_y < PanelHeight) {
				bar.draw(g2d, GradientBarPainter.Edge.LEFT);
				chartBarButtons[chartNumber].softEnable(true);
			} else {
				chartBarButtons[chartNumber].softEnable(false);
			}
		    bar_y += 15 * 2;
	    }
	    g.clearRect(0, 0, PanelWidth, PanelHeight);
	    g.drawImage(image, pt.x, pt.y, PanelWidth, PanelHeight, this);

    }

}
