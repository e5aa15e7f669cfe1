package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.data.ModelType;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.Serializable;

/**
 * Utility class for formating horizontal or vertical bars using gradient colored bars.
 */
public class GradientBarPainter implements BarPainter, Serializable {

    /** Split factors of the bar. */
    private double _g1, _g2, _g3;
    private Color _c0;
    private Color _c1;
    float _grad1, _grad2;
    boolean _cyclic = false;
    /** recover some license infos */
	private LicenseInfos _linfo;
    
    /**
	 * Constructor : initialize the different colors with gradient factors
	 * @param c0C0: main color for gradient 
	 * @param c1C1: color for no licenses or empty bar 
	 * @param info: license info containing type, count and used
	 */
    public GradientBarPainter(Color c0C0, Color c1C1, LicenseInfos info) {
    	_g1 = 0.1;
    	_g2 = 0.2;
    	_g3 = 0.95;
    	_c1 = c1C1;
    	_c0 = c0C0;
    	_linfo = info;
    	//initialize gradient specifities
    	if (_linfo.getModelType() == ModelType.ConcurrentUser) {
    		_grad1=40; _grad2=35; _cyclic = true;
    	}
    	else if (_linfo.getModelType() == ModelType.NamedUser) {
    	}
    	else if (_linfo.getModelType() == ModelType.Token) {
    		_grad1=10; _grad2=0; _cyclic = true;
    	}
    	else if (_linfo.getModelType() == ModelType.Site) {
    		_grad1=35; _grad2=40; _cyclic = true;
    	}
    	//determine main color depending on usage ratio
    	double d = ((double)info.getUsed())/ (double)info.getCount();
    	if (d <= 0.75)
    		_c0 = new Color(0,255,0);
    	else if ((d > 0.75) && (d < 0.9))
    		_c0 = new Color(255,153,0);
    	else
    		_c0 = new Color(255,0,0);
    }
    
	/**
	 * method : for splitting shape per color with vertical gradient filling (left side)
	 * based on inspection of Gradient paint with normal space parameter
	 * @param g2 : Graphic2D for painting
	 * @param color1 : color specification between green and white
 	 * @param color2 : color specification between white and green
 	 * @param shape : shape containing size specification
	 */
    	public void ColorizeShapeLeft(Graphics2D g2, Color color1, Color color2, RectangularShape shape) {
		Rectangle2D[] rects = splitHorizontalBar(shape, _g1, _g2, _g3);
		Paint p;
		p = new GradientPaint(0, (float)rects[0].getMinY(), color1, 0, (float)rects[0].getMaxY(), Color.white);
		g2.setPaint(p);
		g2.fill(rects[0]);
	
		//grade shade
		p = new GradientPaint(0.0F, (float)rects[1].getMinY(), Color.white, 0.0F, (float)rects[1].getMaxY(), color1);
		g2.setPaint(p);
		g2.fill(rects[1]);
	
		//main bar : heart
		if (_linfo.getModelType() == ModelType.Token) {
			p = new GradientPaint(_grad1, (float)rects[2].getMaxY(), color2, _grad2, (float)rects[2].getMaxY(), color1,_cyclic);
		}
		else
			p = new GradientPaint(_grad1, (float)rects[2].getMinY(), color1, _grad2, (float)rects[2].getMaxY(), color2,_cyclic);
		
		g2.setPaint(p);
		g2.fill(rects[2]);
		
		//grade shade
		p = new GradientPaint(0.0F, (float)rects[3].getMinY(), color2, 0.0F, (float)rects[3].getMaxY(), color1);
		
		g2.setPaint(p);
		g2.fill(rects[3]);
	}
	
	/**
	 * method : for splitting shape per color with horizontal gradient filling (bottom side)
	 * based on inspection of Gradient paint with normal space parameter
	 * @param g2 : Graphic2D for painting
	 * @param color1 : color specification between green and white
	 * @param color2 : color specification between white and green
	 * @param shape : shape containing size specification
	 */
	
	public void ColorizeShapeBottom(Graphics2D g2, Color color1, Color color2, RectangularShape shape) {
		Rectangle2D[] rects = splitVerticalBar(shape, _g1, _g2, _g3);
		Paint p;
		p = new GradientPaint((float)rects[0].getMinX(), 0, color1, (float)rects[0].getMaxX(), 0, Color.white);
		g2.setPaint(p);
		g2.fill(rects[0]);
	
	
		//grade shade
		p = new GradientPaint((float)rects[1].getMinX(), 0.0F, Color.white, (float)rects[1].getMaxX(), 0.0F, color1);
		g2.setPaint(p);
		g2.fill(rects[1]);
	
		//grade heart
		if (_linfo.getModelType() == ModelType.Token) {
			p = new GradientPaint((float)rects[2].getMaxY(), _grad1, color2, (float)rects[2].getMaxY(), _grad2, color1,_cyclic);
		}
		else
			p = new GradientPaint((float)rects[2].getMinX(), _grad1, color1, (float)rects[2].getMaxX(), _grad2, color2,_cyclic);
	
		g2.setPaint(p);
		g2.fill(rects[2]);
	
		//grade shade
		p = new GradientPaint((float)rects[3].getMinX(), 0.0F, color2, (float)rects[3].getMaxX(), 0.0F, color1);
		g2.setPaint(p);
		g2.fill(rects[3]);
	
	}

	/**
	 * method : for splitting shape per color with gradient filling (left side) 
	 */
	public void paintBarLeft(Graphics2D g2, RectangularShape shape) {
		float f = 0.0F;
		Color c0 = _c0;
		Color c1 = _c1;
		Color cD = Color.gray;
		int m = _linfo.getCount();							//max count value
		if (m > 0)
			f = (float)_linfo.getUsed() / (float)m;	//usage value
	
		if (f == 0.0D) {
			ColorizeShapeLeft(g2, c1, cD, shape);
		} else {
			double d = shape.getWidth() * (double)f;	//lowest value
			Rectangle2D.Double rect1 = new Rectangle2D.Double(shape.getX(), shape.getY(), d, shape.getHeight());	//shape to paint100%->used
			Rectangle2D.Double rect2 = new Rectangle2D.Double(shape.getX() + d, shape.getY(), shape.getWidth() * (1.0D - (double)f), shape.getHeight());	//shape to paint used->0%
			ColorizeShapeLeft(g2, c0, cD, rect1);	//colorize 100%->used
			ColorizeShapeLeft(g2, c1, cD, rect2);	//coloriez used -> 0%
		}
	}

	/**
	 * method : for splitting shape per color with gradient filling (bottom side) 
	 */
	public void paintBarBottom(Graphics2D g2, RectangularShape shape) {
		float f = 0.0F;
		Color c0 = _c0;
		Color c1 = _c1;
		Color cD = Color.gray;
		int m = _linfo.getCount();							//max count value
		if (m > 0)
			f = (float)_linfo.getUsed() / (float)m;	//usage value
		
		if (f == 0.0D) {
			ColorizeShapeBottom(g2, c1, cD, shape);
		} else {
			double d = shape.getHeight() * (1.0D - (double)f);	//lowest value
			Rectangle2D.Double rect1 = new Rectangle2D.Double(shape.getX(), shape.getY() + d, shape.getWidth(), f * shape.getHeight());	//shape to paint used
			Rectangle2D.Double rect2 = new Rectangle2D.Double(shape.getX(), shape.getY(), shape.getWidth(), d);	//shape to paint 0% -> used
			ColorizeShapeBottom(g2, c0, cD, rect1);	//colorize used
			ColorizeShapeBottom(g2, c1, cD, rect2);	//coloriez 0->used
		}
	}


	public void paintBarShadow(Graphics2D g2, RectangularShape r, RectangleEdge excludedEdge, boolean pegShadow) {
        Rectangle2D shadow = createShadow(r, _shadowXOffset, _shadowYOffset, excludedEdge, pegShadow);
        g2.setPaint(_shadowPaint);
        g2.fill(shadow);
    }

    private Rectangle2D createShadow(RectangularShape r, double xOffset, double yOffset, RectangleEdge excludedEdge, boolean pegShadow) {
        double x0 = r.getMinX();
        double x1 = r.getMaxX();
        double y0 = r.getMinY();
        double y1 = r.getMaxY();
        if (excludedEdge == RectangleEdge.TOP) {
            x0 += xOffset;
            x1 += xOffset;
            if (!pegShadow) {
                y0 += yOffset;
            }
            y1 += yOffset;
        } else if (excludedEdge == RectangleEdge.BOTTOM) {
            x0 += xOffset;
            x1 += xOffset;
            y0 += yOffset;
            if (!pegShadow) {
                y1 += yOffset;
            }
        } else if (excludedEdge == RectangleEdge.LEFT) {
            if (!pegShadow) {
                x0 += xOffset;
            }
            x1 += xOffset;
            y0 += yOffset;
            y1 += yOffset;
        } else if (excludedEdge == RectangleEdge.RIGHT) {
            x0 += xOffset;
            if (!pegShadow) {
                x1 += xOffset;
            }
            y0 += yOffset;
            y1 += yOffset;
        }
        return new Rectangle2D.Double(x0, y0, (x1 - x0), (y1 - y0));
    }
    private double _shadowXOffset;

    private double _shadowYOffset;

    private transient Paint _shadowPaint;

	/**
	 * method to split a shape in 4 blocs
	 * @param shape : shape containing size specification
	 * @param g1 : local ranges for coloring 
	 * @param g2 : local ranges for coloring
	 * @param g3 : local ranges for coloring  
	 */
    private Rectangle2D[] splitVerticalBar(RectangularShape shape, double g1, double g2, double g3) {
		Rectangle2D[] rects = new Rectangle2D[4];

		double x0 = shape.getMinX();
		double x1 = Math.rint(x0 + shape.getWidth() * g1);
		double x2 = Math.rint(x0 + shape.getWidth() * g2);
		double x3 = Math.rint(x0 + shape.getWidth() * g3);

		rects[0] = new Rectangle2D.Double(shape.getMinX(), shape.getMinY(), x1 - x0, shape.getHeight());
		rects[1] = new Rectangle2D.Double(x1, shape.getMinY(), x2 - x1, shape.getHeight());
		rects[2] = new Rectangle2D.Double(x2, shape.getMinY(), x3 - x2, shape.getHeight());
		rects[3] = new Rectangle2D.Double(x3, shape.getMinY(), shape.getMaxX() - x3, shape.getHeight());
		return rects;
	     }
	    
	/**
	 * method to split a shape in 4 blocs
	 * @param shape : shape containing size specification
	 * @param g1 : local ranges for coloring 
	 * @param g2 : local ranges for coloring
	 * @param g3 : local ranges for coloring  
	 */
	    private Rectangle2D[] splitHorizontalBar(RectangularShape shape, double g1, double g2, double g3) {
		Rectangle2D[] rects = new Rectangle2D[4];

		double y0 = shape.getMinY();
		double y1 = Math.rint(y0 + shape.getHeight() * g1);
		double y2 = Math.rint(y0 + shape.getHeight() * g2);
		double y3 = Math.rint(y0 + shape.getHeight() * g3);

		rects[0] = new Rectangle2D.Double(shape.getMinX(), shape.getMinY(), shape.getWidth(), y1 - y0);
		rects[1] = new Rectangle2D.Double(shape.getMinX(), y1, shape.getWidth(), y2 - y1);
		rects[2] = new Rectangle2D.Double(shape.getMinX(), y2, shape.getWidth(), y3 - y2);
		rects[3] = new Rectangle2D.Double(shape.getMinX(), y3, shape.getWidth(), shape.getMaxY() - y3);
		return rects;
	     }
	    
		/**
		 * equals method
		 * @return true if objects are equal
		 */
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof GradientBarPainter)) {
				return false;
			}
			GradientBarPainter that = (GradientBarPainter) obj;
			if (this._g1 != that._g1) {
				return false;
			}
			if (this._g2 != that._g2) {
				return false;
			}
			if (this._g3 != that._g3) {
				return false;
			}
			return true;
		}

}
