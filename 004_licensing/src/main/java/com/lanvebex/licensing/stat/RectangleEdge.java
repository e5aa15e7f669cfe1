package com.lanvebex.licensing.stat;

/**
 * An edge of a rectangle: the side a bar grows from, or the side its shadow leaves out.
 */
public enum RectangleEdge {
	TOP, BOTTOM, LEFT, RIGHT
}
