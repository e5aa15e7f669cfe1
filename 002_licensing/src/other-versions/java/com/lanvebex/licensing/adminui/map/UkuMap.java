package com.lanvebex.licensing.adminui.map;

import com.lanvebex.licensing.adminui.AdminMain;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class UkuMap extends JPanel implements MouseMotionListener, MouseListener, MouseWheelListener {
	
	/**
	 * Button that has no border and content area
	 */
	static class FlatButton extends JButton {
		
		public FlatButton(final String name, final String tooltip, final ImageIcon image) {
			super(image);
			setName(name);
			setToolTipText(tooltip);
			setBorder(null);
			setBorderPainted(false);
			setContentAreaFilled(false);
			setSize(getPreferredSize());
		}
		
	}
	
	/**
	 * Button showing an icon at the country location
	 */
	static class CountryButton extends FlatButton {
		
		final Country country;
		
		public CountryButton(final String name, final String tooltip, final ImageIcon image
						, final Country country) {
			super(name, tooltip, image);
			this.country = country;
		}
		
	}
	
	final BufferedImage world;
	final int worldWidth, worldHeight;
	final ImageIcon license, zoom, hand, reframe;
	final CountryISO3166 countryIso;
	
	final Point translate;
	final JButton zoomOrMoveBtn, reframeBtn;
	float scale;
	boolean zoomMode;
	Point draggedPoint, pressedPoint;
	boolean needsButtonRelocation;
	
	public UkuMap() {
		setName("UkuMap");
		world=getImage("/resources/images/BlankMap-World-large.png");
		worldWidth=world.getWidth();
		worldHeight=world.getHeight();
		license=new ImageIcon(getImage("/resources/images/file_localisation.gif"));
		zoom=new ImageIcon(getImage("/resources/images/zoom.jpg"));
		hand=new ImageIcon(getImage("/resources/images/hand.jpg"));
		reframe=new ImageIcon(getImage("/resources/images/reframe.jpg"));
		countryIso=new CountryISO3166();
		zoomMode=true;
		translate=new Point();
		zoomOrMoveBtn=new FlatButton("Zoom", AdminMain.getNls("Map.Tooltip.MoveMap.Text"), hand);
		zoomOrMoveBtn.addActionListener(e -> toggleZM());
		reframeBtn=new FlatButton("Reframe", AdminMain.getNls("Map.Tooltip.ReframeMap.Text"), reframe);
		reframeBtn.addActionListener(e -> reframe());
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		addComponentListener(new ComponentAdapter() {
			
			@Override
			public void componentResized(final ComponentEvent e) {
				scale=((float)UkuMap.this.getWidth())/worldWidth;
				translate.move(0, 0);
				needsButtonRelocation=true;
				repaint();
			}
			
		});
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setLayout(null);
	}
	
	private static BufferedImage getImage(final String path) {
		BufferedImage image=null;
		try {
			image=ImageIO.read(AdminMain.class.getResource(path));
		}
		catch(final IOException e) {
		}
		return image;
	}
	
	private void toggleZM() {
		zoomMode=!zoomMode;
		ImageIcon img;
		String tooltip;
		if(zoomMode) {
			img=hand;
			tooltip=AdminMain.getNls("Map.Tooltip.MoveMap.Text");
		}
		else {
			img=zoom;
			tooltip=AdminMain.getNls("Map.Tooltip.ReframeMap.Text");
		}
		zoomOrMoveBtn.setIcon(img);
		zoomOrMoveBtn.setToolTipText(tooltip);
	}
	
	private void reframe() {
		translate.move(0, 0);
		scale=((float)getWidth())/worldWidth;
		needsButtonRelocation=true;
		repaint();
	}
	
	/**
	 * Fill map with buttons at country location
	 * 
	 * @param licUsage list of country location with their licenses usage by server
	 */
	public void setCountryData(final Map<String, List<MapTab.LicensesPerServer>> licUsage) {
		removeAll();
		add(zoomOrMoveBtn);
		add(reframeBtn);
		for(final String code : licUsage.keySet()) {
			final Country c=countryIso.get(code);
			if(c!=null) {
				final List<MapTab.LicensesPerServer> lic=licUsage.get(code);
				final StringBuilder tooltip=new StringBuilder("<html><i>")
								.append(AdminMain.getNls("Map.Tooltip.Country.Text")).append("</i><b>")
								.append(c.getName()).append(" (").append(code).append(")</b><br><i>")
								.append(AdminMain.getNls("Map.Tooltip.Server.Text")).append("</i>");
				int j=0;
				for(final MapTab.LicensesPerServer l : lic) {
					if((j%2)==0) tooltip.append("<br>&nbsp; &nbsp; &nbsp;");
					tooltip.append("<b>").append(l.server).append("</b> (")
									.append(NumberFormat.getInstance().format(l.numberOfLicenses))
									.append(") ");
					j++;
				}
				tooltip.append("</i></b></html>");
				add(new CountryButton(code, tooltip.toString(), license, c));
			}
		}
		needsButtonRelocation=true;
	}
	
	private void relocateButtons(final AffineTransformOp op) {
		if(scale<=0) return;
		
		zoomOrMoveBtn.setLocation(getWidth()-50, 50);
		reframeBtn.setLocation(getWidth()-50, 75);
		for(final Component cmp : getComponents()) {
			if(!(cmp instanceof CountryButton)) continue;
			final CountryButton btn=(CountryButton)cmp;
			final Country c=btn.country;
			final Point2D.Double src=new Point2D.Double(c.getX(), c.getY());
			final Point2D dst=new Point2D.Double();
			op.getPoint2D(src, dst);
			btn.setLocation((int)dst.getX(), (int)dst.getY());
		}
		needsButtonRelocation=false;
	}
	
	// Pairs of (maximum scale, minimum country area) deciding which country names are drawn
	private static final double[] scaleSuperficie=new double[] { .4, 500_000, .7, 300_000, 1, 200_000, 1.3
					, 100_000, 1.7, 55_000, 2.3, 3_000, 3, 0 };
	
	@Override
	public void paintComponent(final Graphics g) {
		if(scale<=0) return;
		
		AffineTransform at=AffineTransform.getTranslateInstance(-translate.x, -translate.y);
		at.concatenate(AffineTransform.getScaleInstance(scale, scale));
		AffineTransformOp op=new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
		
		if(needsButtonRelocation) relocateButtons(op);
		super.paintComponent(g);
		
		final int sw=(int)(scale*worldWidth), sh=(int)(scale*worldHeight);
		
		// draw clean background
		g.setColor(new Color(216, 230, 231));
		g.clearRect(0, 0, getWidth(), getHeight());
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// draw map
		g.drawImage(world, -translate.x, -translate.y, sw, sh, null);
		
		// draw country names
		g.setColor(Color.black);
		final int delta=(scale>=2)?2:(scale>=1?4:(scale>=.5?8:11));
		for(final Country c : countryIso.values()) {
			final double superficie=c.getSuperficie();
			for(int i=0; i<scaleSuperficie.length; i+=2) {
				if(scale<=scaleSuperficie[i]) {
					if(superficie>scaleSuperficie[i+1]) {
						g.setFont(getFont());
						final Point2D.Double src=new Point2D.Double(c.getX(), c.getY());
						final Point2D dst=new Point2D.Double();
						op.getPoint2D(src, dst);
						final int x=(int)(dst.getX()-delta), y=(int)dst.getY();
						if(c.getName().contains("\n")) {
							final String[] split=c.getName().split("\n");
							for(int k=0; k<split.length; k++) {
								g.drawString(split[k], x, y+k*10);
							}
						}
						else g.drawString(c.getName(), x, y);
					}
					break;
				}
			}
		}
		
		// draw selection frame
		if(zoomMode && pressedPoint!=null && draggedPoint!=null) {
			g.drawRect(Math.min(pressedPoint.x, draggedPoint.x), Math.min(pressedPoint.y, draggedPoint.y)
							, Math.abs(pressedPoint.x-draggedPoint.x), Math.abs(pressedPoint.y-draggedPoint.y));
		}
	}
	
	@Override
	public void mouseDragged(final MouseEvent e) {
		if(!zoomMode && draggedPoint!=null) {
			final int dx=draggedPoint.x-e.getPoint().x, dy=draggedPoint.y-e.getPoint().y;
			final int oldX=translate.x, oldY=translate.y;
			final int newTX=(oldX+dx<0)?0:((oldX+getWidth()>=worldWidth*scale)?(oldX-Math.abs(dx)):(oldX+dx));
			final int newTY=(oldY+dy<0)?0:((oldY+getHeight()>worldHeight*scale)?(oldY-Math.abs(dy)):(oldY+dy));
			translate.move(newTX, newTY);
			needsButtonRelocation=true;
		}
		draggedPoint=e.getPoint();
		repaint();
	}
	
	@Override
	public void mouseMoved(final MouseEvent e) {
	}
	
	@Override
	@AdminMain.Generated(message="")
	public void mouseClicked(final MouseEvent e) {
	}
	
	@Override
	public void mouseReleased(final MouseEvent e) {
		if(zoomMode && pressedPoint!=null) {
			final int dx=Math.abs(pressedPoint.x-e.getPoint().x), dy=Math.abs(pressedPoint.y-e.getPoint().y);
			if(dx!=0 && dy!=0) {
				final Point p=new Point(translate);
				p.translate(Math.min(draggedPoint.x, pressedPoint.x)
								, Math.min(draggedPoint.y, pressedPoint.y));
				final Point pp=new Point();
				final int w=getWidth(), h=getHeight();
				final float newScale=Math.min(scale*Math.max(((float)w)/dx, ((float)h)/dy), 3);
				final float s=newScale/scale;
				new AffineTransformOp(AffineTransform.getScaleInstance(s, s)
								, AffineTransformOp.TYPE_BILINEAR).getPoint2D(p, pp);
				translate.move(pp.x-w/3, pp.y-h/3);
				scale=newScale;
				pressedPoint=null;
				draggedPoint=null;
				needsButtonRelocation=true;
				repaint();
			}
		}
	}
	
	@Override
	public void mousePressed(final MouseEvent e) {
		pressedPoint=draggedPoint=e.getPoint();
	}
	
	@Override
	public void mouseEntered(final MouseEvent e) {
	}
	
	@Override
	public void mouseExited(final MouseEvent e) {
	}
	
	@Override
	public void mouseWheelMoved(final MouseWheelEvent e) {
		final int newZoom=e.getWheelRotation();
		final float minScale=((float)getWidth())/worldWidth;
		if((newZoom<0 && scale+.1<3) || (newZoom>0 && scale>minScale)) {
			final Point p=new Point(e.getPoint());
			final Point pp=new Point();
			final float deltaScale=(newZoom<0)?.1f:-.1f;
			final double oldSize=worldWidth*scale;
			scale+=deltaScale;
			final double f=worldWidth*scale/oldSize;
			final AffineTransformOp op=new AffineTransformOp(AffineTransform.getScaleInstance(f, f)
							, AffineTransformOp.TYPE_BILINEAR);
			final double newF;
			if(newZoom<0) {
				p.translate(translate.x, translate.y);
				newF=1;
			}
			else {
				newF=f;
			}
			op.getPoint2D(p, pp);
			translate.move((int)(translate.x*newF)+pp.x-p.x, (int)(translate.y*newF)+pp.y-p.y);
		}
		draggedPoint=pressedPoint=null;
		needsButtonRelocation=true;
		repaint();
	}
	
}
