package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.data.ModelType;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.Serializable;

/**
 * Graphics rendering for gradient colored bars
 */
public class GradientBarPainter implements Serializable {
	public static enum Edge {
		TOP, BOTTOM, LEFT, RIGHT
	}

	// Colors for the bars
	private static Color green = Color.green;
	/**
	 * Thresholds in getColor: a ratio up to 0.75 is green, 0.9 or above is red, anything between
	 * is orange. For example, 0.8 gives orange.
	 */
	private static Color orange = new Color(255, 153, 0);
	private static Color red = Color.red;

	// The "pixel" length of the transition/color gradient areas as a fraction
	// of the bar length:
	private final double _g1 = .1; // Main (left/bottom) color zone
	/**
	 * Sub-bar boundaries as fractions of the bar: 0-10%, 10-20%, 20-95% and 95-100%.
	 */
	private final double _g2 = .2; // Blend of main color gradients into
									// neutral color
	private final double _g3 = .95; // Right/Top color zone

	private Color _c0;
	private final Color _c1;
	private final LicenseInfos _linfo;
	/**
	 * Start and end coordinates of the middle band's gradient, in absolute user space rather than
	 * relative to the bar. NamedUser leaves both at 0 and _cyclic false.
	 */
	float _grad1;
	float _grad2;
	boolean _cyclic = false;

	/**
	 * Retrieve the main bar color based on the fraction of used tokens &
	 * licenses
	 */
	public static Color getColor(double fraction) {
		Color mainColor = orange;
		if (fraction <= .75) {
			mainColor = green;
		} else if (fraction >= .9) {
			mainColor = red;
		}
		return mainColor;
	}

	/**
	 * Basic Gradient colored bar
	 * 
	 * @param c0 Color of the used part
	 * @param c1 Color of the remaining part        
	 * @param Linfo License parameters (tokens/licenses)
	 */
	public GradientBarPainter(Color c0, Color c1, LicenseInfos Linfo) {
		_c1 = c1;
		_c0 = c0;
		_linfo = Linfo;
		
		if (_linfo.getLicense().getModelType() == ModelType.ConcurrentUser) {
			_grad1 = 40F;
			_grad2 = 35F;
			_cyclic = true;
		} else if (_linfo.getLicense().getModelType() == ModelType.NamedUser) {

		} else if (_linfo.getLicense().getModelType() == ModelType.Token) {
			_grad1 = 10F;
			_grad2 = 00F;
			_cyclic = true;
		} else if (_linfo.getLicense().getModelType() == ModelType.Site) {
			_grad1 = 35F;
			_grad2 = 40F;
			_cyclic = true;
		}
		
        // The c0 argument is always replaced here. With count 0 and used 0 the division gives NaN,
        // neither threshold matches, and the color is orange.
        _c0 = getColor((double) Linfo.getUsed() / Linfo.getCount()); // Individual Color Depending on Feature
	}
	
	/**
	 * Fills the Left bar depending on its geometry & model type
	 * 
	 * @param g2      Graphics2D to fill
	 * @param c1      Color on the left side
	 * @param c2      Color for other side
	 * @param bar     Bar to fill
	 */
	private void ColorizeShapeLeft(Graphics2D g2, Color c1, Color c2, RectangularShape bar) {
		// Map the _g fractions to the bar's location:
		Rectangle2D[] subBars = splitHorizontalBar(bar, _g1, _g2, _g3);

		// Bands run across the bar's thickness: fade to white, back to the color, a patterned
		// middle, and the gray-to-color edge, which gives a shaded look.
		g2.setPaint(new GradientPaint(0, (float) subBars[0].getMinY(), c1, 0, (float) subBars[0].getMaxY(), Color.white));
		g2.fill(subBars[0]);
		g2.setPaint(new GradientPaint(0, (float) subBars[1].getMinY(), Color.white, 0, (float) subBars[1].getMaxY(), c1));
		g2.fill(subBars[1]);
		
		// For Token models, filling from "Full" -> "Empty" 
		if (_linfo.getLicense().getModelType() == ModelType.Token) {
			// For Token the points share a y, so the cycle repeats horizontally every 10 units,
			// starting from c2. Other models use a diagonal from (_grad1, minY) to (_grad2, maxY).
			GradientPaint paint = new GradientPaint(_grad1, (float) subBars[2].getMaxY(), c2, _grad2, (float) subBars[2].getMaxY(), c1, _cyclic);
			g2.setPaint(paint);
		}
		else {
			GradientPaint paint = new GradientPaint(_grad1, (float) subBars[2].getMinY(), c1, _grad2, (float) subBars[2].getMaxY(), c2, _cyclic);
			g2.setPaint(paint);
		}

		g2.fill(subBars[2]);
		g2.setPaint(new GradientPaint(0, (float) subBars[3].getMinY(), c2, 0, (float) subBars[3].getMaxY(), c1));
		g2.fill(subBars[3]);
	}
	
	/**
	 * Fills the bottom bar depending on its geometry & model type
	 * 
	 * @param g2      Graphics2D to fill
	 * @param c1      Color on the left side
	 * @param c2      Color for other side
	 * @param bar     Bar to fill
	 */
	private void ColorizeShapeBottom(Graphics2D g2, Color c1, Color c2, RectangularShape bar) {
	
		// Map the _g fractions to the bar's location:
		Rectangle2D[] subBars = splitVerticalBar(bar, _g1, _g2, _g3);
		
    	g2.setPaint(new GradientPaint((float) subBars[0].getMinX(), 0, c1, (float) subBars[0].getMaxX(), 0, Color.white));
		g2.fill(subBars[0]);
		g2.setPaint(new GradientPaint((float) subBars[1].getMinX(), 0, Color.white, (float) subBars[1].getMaxX(), 0, c1));

		g2.fill(subBars[1]);
		
		// For Token models, filling from "Full" -> "Empty" 
		if (_linfo.getLicense().getModelType() == ModelType.Token) {
			GradientPaint paint = new GradientPaint((float) subBars[2].getMaxY(), _grad1, c2, (float) subBars[2].getMaxY(), _grad2, c1, _cyclic);
			g2.setPaint(paint);
		}
		else {
			GradientPaint paint = new GradientPaint((float) subBars[2].getMinX(), _grad1, c1, (float) subBars[2].getMaxX(), _grad2, c2, _cyclic);
			g2.setPaint(paint);
		}
		g2.fill(subBars[2]);
		g2.setPaint(new GradientPaint((float) subBars[3].getMinX(), 0, c2, (float) subBars[3].getMaxX(), 0, c1));
		g2.fill(subBars[3]);
	}

	/**
	 * Fill the bar starting from the left: the used part first, then the
	 * remaining part.
	 * 
	 * @param g2    Graphics2D object on which we have to fill color
	 * @param shape Shape to be filled
	 */
	public void paintBarLeft(Graphics2D g2, RectangularShape shape) {
		
		Color c0 = _c0;
		Color c1 = _c1;
		Color cf = Color.gray;
		
		// Stays 0 when count is 0, so the whole bar is painted as remaining.
		float fraction = 0;
		long nTot = _linfo.getCount();
		
		// Fraction used in regard to the total number of tokens
		if (nTot>0) {
			fraction = _linfo.getUsed()/(float)nTot;
		}
		
		// Because used never exceeds count, fraction stays within 0..1 and the free part's width
		// is never negative.
		if (fraction == 0) {
			ColorizeShapeLeft(g2, c1, cf, shape);
		}
		else {

			// Example: width 200 with 3 of 4 used gives a 150-unit used part from x and a 50-unit
			// free part starting at x+150.
			double barLength = shape.getWidth() * fraction; 
			
			Rectangle2D.Double freeBar = new Rectangle2D.Double(shape.getX() + barLength, shape.getY(), (1 - fraction) * shape.getWidth(), shape.getHeight());

			ColorizeShapeLeft(g2, c0, cf, new Rectangle2D.Double(shape.getX(),shape.getY(),barLength,shape.getHeight()));
			ColorizeShapeLeft(g2, c1, cf, freeBar);
		}
	}

	public void paintBarBottom(Graphics2D g2, RectangularShape shape) {

		Color c0 = _c0;
		Color c1 = _c1;
		Color cf = Color.gray;
		
		float fraction = 0;
		long nTot = _linfo.getCount();

		// Fraction used in regard to the total number of tokens
		if (nTot>0) {
			fraction = _linfo.getUsed()/(float)nTot;
		}
		
		if (fraction == 0) {
			ColorizeShapeBottom(g2, c1, cf, shape);
		}
		else {
			
			// The used part sits at the bottom because y grows downward. Example: height 100 and
			// fraction 0.25 give a 75-unit free part on top and a used part of 25 starting at
			// y+75.
			double barLength = shape.getHeight() * (1 - fraction);
			
			Rectangle2D.Double usedBar = new Rectangle2D.Double(shape.getX(),shape.getY() + barLength,shape.getWidth(), fraction * shape.getHeight());
			Rectangle2D.Double freeBar = new Rectangle2D.Double(shape.getX(), shape.getY(), shape.getWidth(),barLength);

			ColorizeShapeBottom(g2, c0, cf, usedBar);
			ColorizeShapeBottom(g2, c1, cf, freeBar);
		}
	}

	/**
	 * Split a geometric shape into 4 rectangles for rendering with a gradient fill
	 * around specified 'seams'.
	 * 
	 * @param bar bounds of original shape
	 * @param projectionFraction fraction of total bar's width at which to
	 *            start the transition between colors.
	 * @param crossOverFraction
	 *            fraction of the total bar's width at which to start returning
	 *            to neutral color
	 * @param c1Max fraction of the total bar's width
	 * @return An array of Rectangle2D shapes that reflect the 4 bar segments
	 */
	private Rectangle2D[] splitVerticalBar(RectangularShape bar, double projectionFraction, double crossOverFraction, double c1Max) {

		Rectangle2D[] subBars = new Rectangle2D[4];

		double minX = bar.getMinX();

		// Find locations for " seams" between the colors: Round them to to
		// avoid aliasing errors
		double projectionX = Math.rint(minX + (bar.getWidth() * projectionFraction));
		double crossOverX = Math.rint(minX + (bar.getWidth() * crossOverFraction));
		double c1MaxX = Math.rint(minX + (bar.getWidth() * c1Max));

		// First subBar is everything up to the projection point
		subBars[0] = new Rectangle2D.Double(bar.getMinX(), bar.getMinY(), projectionX - minX, bar.getHeight());
		// second bar is from projection point to the crossover point:
		subBars[1] = new Rectangle2D.Double(projectionX, bar.getMinY(), crossOverX - projectionX, bar.getHeight());
		// third from cross over to flat c1 color:
		subBars[2] = new Rectangle2D.Double(crossOverX, bar.getMinY(), c1MaxX - crossOverX, bar.getHeight());
		// fourth is c1 to right side:
		subBars[3] = new Rectangle2D.Double(c1MaxX, bar.getMinY(), bar.getMaxX() - c1MaxX, bar.getHeight());

		return subBars;
	}
	
	/**
	 * Same split along y, used for bars filled from the left, so the shading runs across their
	 * height.
	 */
	private Rectangle2D[] splitHorizontalBar(RectangularShape bar, double projectionFraction, double crossOverFraction, double c1Max) {

		Rectangle2D[] subBars = new Rectangle2D[4];

		double minY = bar.getMinY();

		// First - Find locations for " seams" between the colors: Round them to to
		// avoid aliasing errors
		double projectionY = Math.rint(minY + (bar.getHeight() * projectionFraction));
		double crossOverY = Math.rint(minY + (bar.getHeight() * crossOverFraction));
		double c1MaxY = Math.rint(minY + (bar.getHeight() * c1Max));

		// First subBar is everything up to the projection point
		subBars[0] = new Rectangle2D.Double(bar.getMinX(), bar.getMinY(), bar.getWidth(), projectionY - minY);
		// second bar is from projection point to the crossover point:
		subBars[1] = new Rectangle2D.Double(bar.getMinX(), projectionY, bar.getWidth(), crossOverY - projectionY);
		// third from cross over to flat c1 color:
		subBars[2] = new Rectangle2D.Double(bar.getMinX(), crossOverY, bar.getWidth(), c1MaxY - crossOverY);
		// fourth is c1 to right side:
		subBars[3] = new Rectangle2D.Double(bar.getMinX(), c1MaxY, bar.getWidth(), bar.getMaxY() - c1MaxY);

		return subBars;
	}
}
