/*
 * Builds Swing icons for the admin UI from other icons or from a status matrix. It makes a
 * gray-toned copy of an icon, overlays one icon on another, and draws a 48x48 picture of three
 * hosts placed in a triangle. In that picture, the background color, the link lines and the "?"
 * marks all come from a 3x3 boolean matrix. All methods are static and share only the constant
 * colors, canvas size and host positions.
 */
package com.lanvebex.licensing.adminui.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class IconManager {
	private final static Color transparentColor = new Color(0,0,0,0);
	private final static Color bgGreen=new Color(154,205,50);
	private final static Color bgRed=new Color(255,69, 0);
	private final static Color bgOrange=new Color(255,215,0);
	private final static Color hostLines=new Color(105, 105, 105);
	private final static int size = 48;
	private final static int hostRadius = 7;
	/**
	 * Centers of the three hosts on the 48x48 canvas: top-left, right-middle and bottom-left.
	 */
	private final static int[] point0 = {12, 10};
	private final static int[] point1 = {36, 24};
	private final static int[] point2 = {12, 38};
	public final static ImageIcon toGray(ImageIcon imageIcon, String description) {
		final BufferedImage source=new BufferedImage(imageIcon.getIconWidth(),imageIcon.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
		// Drawing into an ARGB buffer makes getRGB return packed ARGB, whatever the icon's own
		// image type.
		source.createGraphics().drawImage(imageIcon.getImage(),null,null);
		final int width=source.getWidth();
		final int height=source.getHeight();
		final BufferedImage target=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);

		for(int iy=0;iy<height;iy++) {
			for(int ix=0;ix<width;ix++) {
				final int pixel=source.getRGB(ix,iy);
				final int transparent = pixel &0xFF000000;
				int grayR = ((pixel >> 16)&0xFF)-128;
				final int grayG = ((pixel >> 8)&0xFF)-128;
				int grayB = (pixel &0xFF)-64;
				// Each channel's distance from its midpoint (128, 128, 64) is compared, and the
				// largest one wins, with earlier channels winning ties; for the pixel (200,100,30)
				// the distances are 72, -28 and -34, so the gray is 128+72=200.
				if (Math.abs(grayG) > Math.abs(grayR)) grayR = grayG;
				if (Math.abs(grayB) > Math.abs(grayR)) grayR = grayB;
				// Clamps to 0..255; for (100,100,250) the blue distance is 186, which gives 314
				// and is clamped to 255. Alpha is kept as it was.
				grayR = Math.min(128 + grayR, 255);
				grayR = Math.max(grayR, 0);

				target.setRGB(ix, iy, transparent | (grayR << 16) | (grayR << 8) | grayR);

			}
		}
		return new ImageIcon(target, description);
	}


	// Draws the second icon over the first one.
	public static ImageIcon toRed(final ImageIcon imageIcon, final ImageIcon redCircle, final String description) {
		// The output has the first icon's size, and both images are drawn at 0,0, so any part of
		// the overlay beyond that size is cut off.
		final BufferedImage target = new BufferedImage(imageIcon.getIconWidth(),imageIcon.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = target.createGraphics();
		g.drawImage(imageIcon.getImage(), null, null);
		g.drawImage(redCircle.getImage(), null, null);
		return new ImageIcon(target, description);
	}



	public final static ImageIcon generateFailoverIcon(boolean[][] status, ImageIcon[] image, String description) {
		final BufferedImage buffImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		final Graphics g = buffImage.getGraphics();
		// status and image each need three entries, and each status row needs three, or an
		// ArrayIndexOutOfBoundsException is thrown.
		final boolean[] status0 = status[0];
		final boolean[] status1 = status[1];
		final boolean[] status2 = status[2];
		// Background color:
		Color bgColor = null;
		// The diagonal entries choose which hosts count. The off-diagonal entries in those hosts'
		// rows then give green if all are true, red if all are false and orange if mixed. The
		// eight branches cover every diagonal combination, so bgColor is never left null. For
		// example, if only status0[0] is set with status0[1] true and status0[2] false, the result
		// is orange.
		if(!status0[0] && !status1[1] && !status2[2]) bgColor = transparentColor;
		else if(status0[0] && !status1[1] && !status2[2]) {
			if(status0[1] && status0[2]) bgColor = bgGreen;
			else if( !status0[1] && !status0[2]) bgColor = bgRed;
			else bgColor = bgOrange;
		} else if(!status0[0] && status1[1] && !status2[2]) {
			if(status1[0] && status1[2]) bgColor = bgGreen;
			else if( !status1[0] && !status1[2]) bgColor = bgRed;
			else bgColor = bgOrange;
		} else if(!status0[0] && !status1[1] && status2[2]) {
			if(status2[0] && status2[1]) bgColor = bgGreen;
			else if( !status2[0] && !status2[1]) bgColor = bgRed;
			else bgColor = bgOrange;
		} else if(status0[0] && status1[1] && !status2[2]) {
			if(status0[1] && status0[2] && status1[0] && status1[2]) bgColor = bgGreen;
			else if( !status0[1] && !status0[2] && !status1[0] && !status1[2]) bgColor = bgRed;
			else bgColor = bgOrange;
		} else if(status0[0] && !status1[1] && status2[2]) {
			if(status0[1] && status0[2] && status2[0] && status2[1]) bgColor = bgGreen;
			else if( !status0[1] && !status0[2] && !status2[0] && !status2[1]) bgColor = bgRed;
			else bgColor = bgOrange;
		} else if(!status0[0] && status1[1] && status2[2]) {
			if(status1[0] && status1[2] && status2[0] && status2[1]) bgColor = bgGreen;
			else if( !status1[0] && !status1[2] && !status2[0] && !status2[1]) bgColor = bgRed;
			else bgColor = bgOrange;
		} else if(status0[0] && status1[1] && status2[2]) {
			if(status0[1] && status0[2] && status1[0] && status1[2] && status2[0] && status2[1]) bgColor = bgGreen;
			else if( !status0[1] && !status0[2] && !status1[0] && !status1[2] && !status2[0] && !status2[1]) bgColor = bgRed;
			else bgColor = bgOrange;
		}
		g.setColor(bgColor);
		// With transparentColor the fill has alpha 0, so the canvas stays transparent.
		g.fillRect(0, 0, size, size);
		// Link segments between hosts:
		g.setColor(hostLines);
		final int widthOfQuestionMark = g.getFontMetrics().stringWidth("?");
		final int heightOfQuestionMark = g.getFontMetrics().getMaxAscent();

		// line from host 0 to host 1
		if(status0[1] || status1[0]) {
			// A link is drawn when either entry for the pair is true. The two parallel one-pixel
			// lines make a two-pixel segment, and the offsets stop it short of the host icons.
			g.drawLine(point0[0] + 8, point0[1] - 1, point1[0] - 6, point1[1] - 5);
			g.drawLine(point0[0] + 8, point0[1] + 0, point1[0] - 6, point1[1] - 4);
		} else if(!status0[0] && !status1[1] && status2[2]) {
			// A "?" is drawn only when the third host is the only one with its diagonal set, at
			// the midpoint (24,17) for hosts 0 and 1. The width and ascent offsets roughly center
			// the glyph there.
			g.drawString("?",
					(point1[0] + point0[0]) / 2 - widthOfQuestionMark / 2,
					(point1[1] + point0[1]) / 2 + heightOfQuestionMark / 2);
		}
		// line from host 1 to host 2
		if(status1[2] || status2[1]) {
			g.drawLine(point1[0] - 6, point1[1] + 1, point2[0] + 8, point2[1] - 3);
			g.drawLine(point1[0] - 6, point1[1] - 0, point2[0] + 8, point2[1] - 4);
		} else if(!status2[2] && !status1[1] && status0[0]) {
			g.drawString("?",
					(point1[0] + point2[0]) / 2 - widthOfQuestionMark / 2,
					(point1[1] + point2[1]) / 2 + heightOfQuestionMark / 2);
		}
		// line from host 2 to host 0
		if(status0[2] || status2[0]) {
			g.drawLine(point0[0], point0[1] + 10, point2[0], point2[1] - 9);
			g.drawLine(point0[0] + 1, point0[1] + 10, point2[0] + 1, point2[1] - 9);
		} else if(!status0[0] && !status2[2] && status1[1]) {
			g.drawString("?",
					(point0[0] + point2[0]) / 2 - widthOfQuestionMark / 2,
					(point0[1] + point2[1]) / 2 + heightOfQuestionMark / 2);
		}
		// Icons that indicate the hosts:
		g.drawImage(image[0].getImage(), point0[0] - hostRadius, point0[1] - hostRadius, null, null);
		// Each image's top-left corner is hostRadius (7) pixels up and left of the host center, so
		// a 14-pixel icon sits centered on it.
		g.drawImage(image[1].getImage(), point1[0] - hostRadius, point1[1] - hostRadius, null, null);
		g.drawImage(image[2].getImage(), point2[0] - hostRadius, point2[1] - hostRadius, null, null);
		return new ImageIcon(buffImage, description);
	}

}
