/*
 * Renders each entry of a license-type combo list as its text plus a small gradient swatch. It
 * finds the value's position in the type array by identity and builds the four gradient images
 * anew on every call. It then picks the icon at that position, with no icon at position 0. The
 * same label is returned for every cell, with its colours, icon and text reset each time.
 */
package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.adminui.ComboBoxListElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class LicenseTypeRenderer extends JLabel implements ListCellRenderer {
	/**
	 * These are the entries the renderer recognises; their positions pick the icon, and only
	 * positions 0 to 4 have one.
	 */
	private ComboBoxListElement _licenseType[];

	/****************************
	 * Constructor
	 ****************************/
	public LicenseTypeRenderer(ComboBoxListElement type[]) {
		setOpaque(true);
		setHorizontalAlignment(LEFT);

		_licenseType = type;
	}
	
	/****************************
	 * Gradient cell rendering function
	 ****************************/
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The search starts at 1 and compares references, so element 0 and any value not in the
		// array both fall to position 0.
		int typeIndex = 0;
		for (int cpt=1; cpt<_licenseType.length; cpt++) {
			if (value == _licenseType[cpt]) {
				typeIndex = cpt;
				break;
			}
		}

		// Each swatch is 50 by 10 pixels to match rect below.
		BufferedImage noColorImage = new BufferedImage(50, 10, BufferedImage.TYPE_INT_RGB);
		BufferedImage reserveImage = new BufferedImage(50, 10, BufferedImage.TYPE_INT_RGB);
		BufferedImage autoSwitchImage = new BufferedImage(50, 10, BufferedImage.TYPE_INT_RGB);
		BufferedImage consultImage = new BufferedImage(50, 10, BufferedImage.TYPE_INT_RGB);

		Graphics2D g2d_noColor = noColorImage.createGraphics();
		Graphics2D g2d_reserve = reserveImage.createGraphics();
		Graphics2D g2d_autoSwitch = autoSwitchImage.createGraphics();
		Graphics2D g2d_consult = consultImage.createGraphics();

		RectangularShape rect = new Rectangle2D.Double(0,0,50,10);

		// The first paint is a plain top-to-bottom white-to-gray fade. The other three are cyclic
		// paints with slanted or horizontal axes, giving stripes.
		GradientPaint p_noColor = new GradientPaint(0, 0, Color.white, 0, 10, Color.gray);
		GradientPaint p_reserve = new GradientPaint(40, (float)rect.getMinY(), Color.white, 35, (float)rect.getMaxY(), Color.gray, true);
		GradientPaint p_autoSwitch = new GradientPaint(10, (float)rect.getMaxY(), Color.white, 0, (float)rect.getMaxY(), Color.gray, true);
		GradientPaint p_consult = new GradientPaint(35, (float)rect.getMinY(), Color.gray, 40, (float)rect.getMaxY(), Color.white, true);

		g2d_noColor.setPaint(p_noColor);
		g2d_noColor.fill(rect.getBounds2D());
		g2d_noColor.draw(rect);
		g2d_noColor.dispose();

		g2d_reserve.setPaint(p_reserve);
		g2d_reserve.fill(rect.getBounds2D());
		g2d_reserve.draw(rect);
		g2d_reserve.dispose();

		g2d_autoSwitch.setPaint(p_autoSwitch);
		g2d_autoSwitch.fill(rect.getBounds2D());
		g2d_autoSwitch.draw(rect);
		g2d_autoSwitch.dispose();

		g2d_consult.setPaint(p_consult);
		g2d_consult.fill(rect.getBounds2D());
		g2d_consult.draw(rect);
		g2d_consult.dispose();

		ImageIcon noColorIcon     = null;
		// Icons are offset by one from the images: position 1 shows the plain fade, 2 the reserve
		// paint, 3 the auto-switch paint, and 4 the consult paint.
		ImageIcon reserveIcon     = new ImageIcon(noColorImage);
		ImageIcon autoSwitchIcon  = new ImageIcon(reserveImage);
		ImageIcon consultIcon     = new ImageIcon(autoSwitchImage);
		ImageIcon offlineIcon     = new ImageIcon(consultImage);
		
		String    text  = String.valueOf(_licenseType[typeIndex]);
		// The icon table has five entries, so a match at position 5 or beyond throws
		// ArrayIndexOutOfBoundsException.
		ImageIcon icon  = new ImageIcon[]{noColorIcon,reserveIcon,autoSwitchIcon,consultIcon,offlineIcon}[typeIndex];

		// Colours come from the list each time because this one label is reused for selected and
		// unselected cells.
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		}
		else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		setIcon(icon);
		setText(text);
		
		return this;
	}
}
