/*
 * Draws one horizontal licence-usage bar and its text label, coloured by how much of the licence
 * count is in use. The constructors fix the bar rectangle, either as given or, in the scaled form,
 * from an origin point with a width of stepX times the licence count. draw builds a
 * GradientBarPainter from a status colour and light grey, paints the bar from the requested edge,
 * then writes "name : used / count - percent%" near the bar origin. getRectangle reports the area
 * the bar may take at full scale.
 */
package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.data.ModelType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Represents a Bar in the chart.
 */
public class ChartBar implements IDrawable {
	/**
	 * Default space (in pixels) between the bars
	 */
	public static int DEFAULT_BETW_Y = 14;
	public static final Font DEFAULT_LEGEND_FONT = new Font(
			Font.SANS_SERIF, Font.PLAIN, 12);

	/**
	 * License information shown by the bar
	 */
	private LicenseInfos _linfo = null;

	/**
	 * Bar rectangle.
	 */
	private Rectangle2D _recBar = null;


	private Point2D _pt;

	/**
	 * value for bar and shadow
	 */

	private float _stepY;
	private float _stepX;
	/** Name used in bar **/
	private String _text;
	/**
	 * maximum count, used to scale the bar width
	 */

	private int _maxCount;
	
	/**
	 * Basic Cstr
	 */
	public ChartBar(LicenseInfos info, String text, Rectangle2D rec) {
		_linfo = info;
		if (null != text) {
			_text = new String(text);
		}
		// to have rec in pixels
		_recBar = rec.getBounds();
	}

	public ChartBar(LicenseInfos info, String text, Rectangle rec) {
		_linfo = info;
		if (null != text) {
			_text = new String(text);
		}
		_recBar = rec;
	}

	/**
	 * Basic Cstr
	 */
	public ChartBar(LicenseInfos info, String text,
		Point2D pt, float stepX, float stepY, int maxCount) {
		_linfo = info;
		if (null != text) {
			_text = new String(text);
		}
		_stepX = stepX;
		_stepY = stepY;
		_pt = pt;
		_maxCount = maxCount;
		// Width grows with the licence count, e.g. stepX 2.5 and count 40 give 100 px, while the
		// height is always DEFAULT_BETW_Y.
		_recBar = new Rectangle2D.Double(
			_pt.getX(), _pt.getY(),
			_stepX * info.getCount(), DEFAULT_BETW_Y);
	}

	/**
	 * Draw the bar and shadow
	 */
	@Override
	public void draw(final Graphics2D g2, final RectangleEdge barBase,
		final boolean pegged) {
		g2.setPaint(Color.black);
		int used=_linfo.getUsed();
		int count=_linfo.getCount();
		double t = used / (double)count;
        
    	Color col2 = new Color(204,204,204);//Very Light Grey
    	Color col1;

        // Up to 75 % in use is green, above 75 % and below 90 % is orange, anything else is red,
        // so 18 of 20 (0.9) is red. With a zero count the ratio is infinite or NaN, fails both
        // tests and also gives red.
        if (t <= 0.75) {//Green  
        	col1 = new Color(0,255,0);
        } else if(t > 0.75 && t < 0.9){//Orange
        	col1 = new Color(255,153,0);           
        }
        else { // Red
        	col1 = new Color(255,0,0);
        }
          
		int wi = new Double(_stepX  * count).intValue();
		BarPainter bPainter;
		bPainter=new GradientBarPainter( col1, col2, _linfo );
			
		if (barBase == RectangleEdge.LEFT) {
			bPainter.paintBarLeft(g2, _recBar);
		} else if (barBase == RectangleEdge.BOTTOM) {
			// The shadow is drawn only for bottom-based bars, and before the bar so the bar covers
			// it.
			if (pegged) {
				bPainter.paintBarShadow(g2, _recBar,
					RectangleEdge.RIGHT, false);
			}
			bPainter.paintBarBottom(g2, _recBar);
		}
		
		//Now Print count //
				
		if(_text != null) {
			String ustr = new String(_text);
			ModelType md = _linfo.getModelType();
			// The suffix for the model is turned into a space, so the split below keeps only the
			// part before it as the display name.
			if(md == ModelType.NamedUser) ustr = ustr.replace(".n"," ");
			else if(md == ModelType.ConcurrentUser)
				ustr = ustr.replace(".c"," ");
			else if(md == ModelType.Token)
				ustr = ustr.replace(".t"," ");
			Font f = DEFAULT_LEGEND_FONT;
			_text = ustr.split(" ")[0];
			Rectangle2D rect = f.getStringBounds(new String("A"),g2.getFontRenderContext());
			// The name may use 60 % of the full-scale width, counted in widths of "A": stepX 2,
			// maxCount 100 and an 8-px "A" allow 15 characters before "..." is added.
			double width = _stepX * _maxCount * 0.6;
			int length=_text.length();
			if(_stepX > 0)
			    length=new Double(width/rect.getWidth()).intValue();
			if(ustr.length()>length){
			    ustr=_text.substring(0, length).concat("...");
			}
			ustr = ustr.concat(" : ").concat(new Integer(used).toString());
			 ustr = ustr.concat(" / ").concat(new Integer(count).toString());
			 ustr = ustr.concat(" - ");
			 
			 // The percentage uses integer division before conversion, so 7 of 9 prints 77.0.
			 if(count == 0)
				 ustr = ustr.concat(" 0 ");
			 else ustr = ustr.concat(new 
						Float(used * 100 / count).toString());
			 // put the %.
			 ustr = ustr.concat("%");
			   
			g2.setPaint(Color.black);
			g2.setFont(DEFAULT_LEGEND_FONT);
			double xx = _pt.getX() + wi + 10;
			double yy = _pt.getY() + (_stepY / 3);
			g2.drawString(ustr,
				(float) (_pt.getX() + 5),
				(float) (_pt.getY() + _stepY));
		}
	}

	@Override
	public Rectangle getRectangle() {
		// Width spans the scale for _maxCount licences rather than this bar's count, and height
		// adds half a step; with either rectangle constructor the steps and _maxCount stay 0, so
		// the width is 0.
		Rectangle r=_recBar.getBounds();
		Rectangle2D res=new Rectangle2D.Float(r.x, r.y, 
			_stepX * _maxCount , r.height+_stepY/2);
		return res.getBounds();
	}

}
