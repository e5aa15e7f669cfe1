package com.lanvebex.licensing.stat;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Interface for performing the drawing of the gradient on the bar
 */
public interface IDrawable {
	
	/**
	 * @param g2 : Graphic2D for painting
	 * @param edge : type of edge for BarRenderer
	 * @param b : boolean for drawLeft side
	 */
	public void draw(Graphics2D g2, RectangleEdge edge, boolean b);
	/**
	 * getRectangle implementation
	 * @return rect holding size and relative location of target on chart
	 */
	Rectangle getRectangle();
}
