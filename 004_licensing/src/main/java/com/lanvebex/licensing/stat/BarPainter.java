package com.lanvebex.licensing.stat;

import java.awt.Graphics2D;
import java.awt.geom.RectangularShape;

/**
 * business interface for Bar painting
 * 
 *
 */

public interface BarPainter {
	
	
	/**
	 * paints a bar
	 * 
	 * @param g graphic context
	 * @param r a rectangle 
	 */
	void paintBarLeft(Graphics2D g, RectangularShape r);
	
	/**
	 * Paints a bar standing on its bottom edge; ChartBar calls it when the bar base is
	 * RectangleEdge.BOTTOM.
	 */
	void paintBarBottom(Graphics2D g, RectangularShape r);

	
	/**
	 * paints the bar shadow
	 * 
	 * @param g graphic context
	 * @param r a rectangle 
	 * @param barBase base of the base : left or bottom
	 * @param pegged true if peg present; false otherwise
	 */
	
	void paintBarShadow(Graphics2D g, RectangularShape r, RectangleEdge barBase, boolean pegged);


}
