/*
 * Draws a world map image inside a Swing panel and lets the user zoom and pan it. Over the map it
 * places a marker image on each country that has license reports, and country names filtered by
 * area for the current zoom. The transform is always translate(-translateX, -translateY) after
 * scale(scaleX, scaleY). The mouse handlers change these values and then call repaint, which
 * rebuilds the transform. Icons at the top right switch between box-zoom mode and drag-pan mode,
 * or reframe the map. The tooltip adds up license quantities for each selected, connected server
 * over the country under the cursor.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.LicenseDataReport;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class UkuMap extends JPanel implements MouseMotionListener,
		MouseListener, MouseWheelListener, ComponentListener {

	/**
	 * Horizontal offset, in screen pixels, of the scaled image. Paint draws the image at
	 * -translateX, so a larger value shifts the map to the left.
	 */
	private int translateX = 0;

	private int translateY = 0;

	/**
	 * Multiplies the image size. Every shown path sets scaleX and scaleY together, so getScale and
	 * the name-filtering logic read only scaleX.
	 */
	private float scaleX;

	private float scaleY;

	/**
	 * Scale at which the image width equals the panel width. It is recomputed on each paint, and
	 * wheel zoom-out stops once the scale falls below it.
	 */
	private float limit;

	/**
	 * When false, the next paint replaces the scale with limit (fit to width). Resizing clears it;
	 * setFactor and the third constructor set it so that a given scale survives the first paint.
	 */
	private boolean firstPaint = false;

	private BufferedImage bufImg = null;

	private AdminMain amain;

	/**
	 * Marker image whose top-left corner is placed at the mapped position of each reported
	 * country.
	 */
	private BufferedImage bufImgData = null;

	/**
	 * Icon drawn at (width-50, 50) while in pan mode, and replaced by bufImgHand while in box-zoom
	 * mode.
	 */
	private BufferedImage bufImgZoom = null;

	private BufferedImage bufImgHand = null;

	/**
	 * Reframe icon drawn at (width-50, 75). Clicking its 24x20 area restores the fit-width view.
	 */
	private BufferedImage bufImgInit = null;

	/**
	 * True means box-zoom mode (drag a rectangle to zoom into it); false means drag-pan mode.
	 * Clicking the top icon area toggles it.
	 */
	private boolean activeImg;

	/**
	 * draggedPoint is the last drag position, used for pan deltas. pressedPoint and releasedPoint
	 * are the corners of the zoom rectangle, and releasedPoint follows the mouse during a drag.
	 */
	private Point draggedPoint;

	private Point pressedPoint;

	private Point releasedPoint;

	/**
	 * Static, so each constructor replaces the instance that every UkuMap then reads.
	 */
	private static CountryISO3166 countryIso;

	/**
	 * Reports keyed by country code. When null, no markers are drawn and no country tooltip is
	 * built.
	 */
	private Hashtable<String, List<LicenseDataReport>> country;

	public UkuMap(AdminMain amain, BufferedImage bufImg,
			BufferedImage bufImgData, BufferedImage bufImgZoom,
			BufferedImage bufImgHand, BufferedImage bufImgInit) {
		// Only this constructor stores amain and the icon images, and registers the resize
		// listener that refits the map.
		super();
		this.amain = amain;
		this.bufImg = bufImg;
		this.bufImgData = bufImgData;
		this.bufImgZoom = bufImgZoom;
		this.bufImgHand = bufImgHand;
		this.bufImgInit = bufImgInit;
		// Starts in box-zoom mode. The 0.35 scale below is replaced on the first paint because
		// firstPaint is still false.
		activeImg = true;
		this.translateY = 0;
		this.translateX = 0;
		this.scaleX = 0.35f;
		this.scaleY = 0.35f;
		countryIso = new CountryISO3166();
		CountryISO3166.initCountryMap();

		addMouseListener(this);

		addMouseMotionListener(this);

		addMouseWheelListener(this);

		addComponentListener(this);

		// A non-null tooltip text registers the panel with Swing's tooltip manager, so
		// getToolTipText(MouseEvent) is consulted as the mouse moves.
		this.setToolTipText("");
	}

	public UkuMap(BufferedImage bufImg, BufferedImage bufImgData,
			Hashtable<String, List<LicenseDataReport>> country) {
		// Without icons; activeImg keeps its default false, so this panel starts in pan mode, and
		// it has no resize listener.
		super();
		this.bufImg = bufImg;
		this.bufImgData = bufImgData;
		this.translateY = 0;
		this.translateX = 0;
		this.scaleX = 0.35f;
		this.scaleY = 0.35f;
		this.country = country;
		countryIso = new CountryISO3166();
		CountryISO3166.initCountryMap();

		addMouseListener(this);

		addMouseMotionListener(this);

		addMouseWheelListener(this);

		this.setToolTipText("");
	}

	public UkuMap(BufferedImage bufImg, BufferedImage bufImgData,
			Hashtable<String, List<LicenseDataReport>> country, int factor,
			int x, int y) {
		super();
		this.bufImg = bufImg;
		this.bufImgData = bufImgData;
		this.translateX = x;
		this.translateY = y;
		// Integer factor is stored as the scale, and firstPaint=true stops paint from overwriting
		// it with the fit-width value.
		this.scaleX = this.scaleY = factor;
		this.firstPaint = true;
		this.country = country;
		countryIso = new CountryISO3166();
		CountryISO3166.initCountryMap();

		addMouseListener(this);

		addMouseMotionListener(this);

		addMouseWheelListener(this);

		this.setToolTipText("");
	}

	/**
	 * 
	 * method called when you resize the min panel
	 * 
	 */
	public void componentResized(ComponentEvent event) {
		// A resize refits the map to the new width on the next paint and scrolls back to the
		// top-left.
		firstPaint = false;
		translateY = 0;
		translateX = 0;
		repaint();
	}

	public void componentMoved(ComponentEvent event) {
	}

	public void componentHidden(ComponentEvent event) {
	}

	public void componentShown(ComponentEvent event) {
	}

	/**
	 * 
	 * The minimum size is the preferred size
	 * 
	 */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	/**
	 * 
	 * The maximum size is the preferred size
	 * 
	 */
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	/**
	 * 
	 * Paints directly without clearing the component first
	 * 
	 */
	public void update(Graphics g) {
		// Skips the default clear step; paint fills the background itself.
		paint(g);
	}

	/**
	 * 
	 * Sets the license reports, indexed by ISO 3166 country code
	 * 
	 * @param country
	 *            Hashtable of license reports per country
	 */
	public void setCountryData(Hashtable<String, List<LicenseDataReport>> country) {
		this.country = country;
	}

	/**
	 * 
	 * Scale returns
	 * 
	 */
	public float getScale() {
		return scaleX;
	}

	/**
	 * 
	 * getter translation X
	 * 
	 */
	public int getTranslateX() {
		return translateX;
	}

	/**
	 * 
	 * getter translation Y
	 * 
	 */
	public int getTranslateY() {
		return translateY;
	}

	/**
	 * 
	 * method which sets the zoom of the panel map
	 * 
	 */
	public void setFactor(float factor, int x, int y) {
		// Sets the state only; the caller must trigger a repaint to see it.
		this.scaleY = factor;
		this.scaleX = factor;
		this.firstPaint = true;
		this.translateX = x;
		this.translateY = y;
	}

	/**
	 * 
	 * Method required to paint the map (background, zoom, data of the map)
	 * 
	 */
	public void paint(Graphics g) {
		if (bufImg != null) {
			// Example: a panel 800 wide and an image 2000 wide give limit 0.4.
			limit = (float) getSize().width / (float) bufImg.getWidth();
			if (!firstPaint) {
				this.scaleX = limit;
				this.scaleY = limit;
				firstPaint = true;
			}
			// Displayed image size; for example, scale 0.4 on a 2000x1000 image gives 800x400.
			int xx = (new Double(scaleX * bufImg.getWidth())).intValue();
			int yy = (new Double(scaleY * bufImg.getHeight())).intValue();

			g.setColor(new Color(216, 230, 231));
			g.clearRect(0, 0, this.getSize().width, this.getSize().height);
			g.fillRect(0, 0, this.getSize().width, this.getSize().height);
			g.drawImage(bufImg, -this.translateX, -this.translateY, xx, yy,
					null);

			// mat = T·S, so a map point is scaled first and then shifted. For example, (1000,500)
			// with scale 0.4 and translate (100,0) maps to (300,200).
			AffineTransform mat = new AffineTransform();
			mat.setToTranslation(-this.translateX, -this.translateY);
			AffineTransform mat2 = new AffineTransform();
			mat2.setToScale(this.scaleX, this.scaleY);
			mat.concatenate(mat2);

			// The op is used only for getPoint2D point mapping, so the interpolation type has no
			// effect here.
			AffineTransformOp affineTransformOp = new AffineTransformOp(mat,
					AffineTransformOp.TYPE_BILINEAR);
			// Markers are drawn before the names, so the labels lie on top of them.
			displayCountryList(g, affineTransformOp);
			displayAllCountryName(g, affineTransformOp);

			if (activeImg) {
				if (bufImgHand != null) {
					g.drawImage(bufImgHand, this.getSize().width - 50, 50, this);
				}
				if (pressedPoint != null && releasedPoint != null) {
					// The four branches pick the top-left corner from whichever corner lies up and
					// left. For example, press (100,80) and release (40,120) give a rectangle at
					// (40,80) of size 60x40.
					if (releasedPoint.x < pressedPoint.x) {
						if (pressedPoint.y < releasedPoint.y) {
							g.drawRect(releasedPoint.x, pressedPoint.y, Math
									.abs(pressedPoint.x - releasedPoint.x),
									Math.abs(pressedPoint.y - releasedPoint.y));
						} else {
							g.drawRect(releasedPoint.x, releasedPoint.y, Math
									.abs(pressedPoint.x - releasedPoint.x),
									Math.abs(pressedPoint.y - releasedPoint.y));
						}
					} else if (pressedPoint.y < releasedPoint.y) {
						g.drawRect(pressedPoint.x, pressedPoint.y, Math
								.abs(releasedPoint.x - pressedPoint.x), Math
								.abs(releasedPoint.y - pressedPoint.y));
					} else {
						g.drawRect(pressedPoint.x, releasedPoint.y, Math
								.abs(releasedPoint.x - pressedPoint.x), Math
								.abs(releasedPoint.y - pressedPoint.y));
					}
				}
			} else {
				if (bufImgZoom != null) {
					g.drawImage(bufImgZoom, this.getSize().width - 50, 50, this);
				}
			}
			if (bufImgInit != null) {
				g.drawImage(bufImgInit, this.getSize().width - 50, 75, this);
			}
			g.dispose();
		}
	}

	/**
	 * 
	 * method that draws the special data on the map
	 * 
	 * @param g
	 *            Graphics p
	 * @param affineTransformOp
	 *            object
	 * 
	 */
	public void displayCountryList(Graphics g,
			AffineTransformOp affineTransformOp) {
		// Country codes missing from the ISO map are skipped silently.
		if (country != null) {
			g.setColor(Color.red);
			Hashtable<String, Country> hash = countryIso.getCountryMap();
			Enumeration<String> e = country.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				Country countryNew = hash.get(key);
				if (countryNew != null) {
					Point2D.Double pt = new Point2D.Double(countryNew.getX(),
							countryNew.getY());
					Point2D ptD = new Point2D.Double();
					affineTransformOp.getPoint2D(pt, ptD);
					g.drawImage(bufImgData, (new Double(ptD.getX())).intValue(),
							(new Double(ptD.getY())).intValue(), this);
				}
			}
		}
	}

	/**
	 * 
	 * Method which displays all the names of the countries, varying the
	 * visibility according to the '' scaleX ''
	 * 
	 * @param g
	 *            Graphics p
	 * @param affineTransformOp
	 *            object
	 * 
	 */
	public void displayAllCountryName(Graphics g,
			AffineTransformOp affineTransformOp) {
		Collection<Country> collection = countryIso.getCountryMap().values();

		g.setColor(Color.black);
		// Left shift of each label in pixels, shrinking as zoom grows: below 0.5 it is 11, up to 1
		// it is 8, up to 2 it is 4, and from 2 on it is 2.
		int x = 11;
		if (scaleX >= 2) {
			x = 2;
		} else if (scaleX >= 1) {
			x = 4;
		} else if (scaleX >= 0.5) {
			x = 8;
		}
		for (Country cntry : collection) {
			boolean display = false;
			// Smaller countries appear as the scale rises. For example, at 0.6 only areas above
			// 300000 are shown; from 2.3 to 3 every name is shown, and above 3 none are.
			if (scaleX <= 0.4) {
				display = (cntry.getSuperficie() > 500000);
			} else if (scaleX <= 0.7) {
				display = (cntry.getSuperficie() > 300000);
			} else if (scaleX <= 1) {
				display = (cntry.getSuperficie() > 200000);
			} else if (scaleX <= 1.3) {
				display = (cntry.getSuperficie() > 100000);
			} else if (scaleX <= 1.7) {
				display = (cntry.getSuperficie() > 55000);
			} else if (scaleX <= 2.3) {
				display = (cntry.getSuperficie() > 3000);
			} else if (scaleX <= 3) {
				display = true;
			}
			g.setFont(this.getFont());
			if (display) {
				Point2D ptD = new Point2D.Double();
				affineTransformOp.getPoint2D(new Point2D.Double(cntry.getX(),
						cntry.getY()), ptD);

				// Multi-line names are split on newlines and drawn 10 pixels apart, starting at
				// the mapped point.
				if (!cntry.getName().contains("\n")) {
					Double doubleVar = new Double(ptD.getX() - x);
					Double doubleVar2 = new Double(ptD.getY());
					g.drawString(cntry.getName(), doubleVar.intValue(),
							doubleVar2.intValue());
				} else {
					String[] tabCntry = cntry.getName().split("\n");
					for (int i = 0; i < tabCntry.length; i++) {
						Double doubleVar = new Double(ptD.getX() - x);
						Double doubleVar2 = new Double(ptD.getY() + (i * 10));
						g.drawString(tabCntry[i], doubleVar.intValue(),
								doubleVar2.intValue());
					}
				}
			}
		}
	}

	/**
	 * 
	 * method creates and returns the tooltip text variable, depending on the
	 * position of the cursor on the event handled
	 * 
	 */
	public String getToolTipText(MouseEvent event) {
		String text = null;
		Point pt = event.getPoint();
		// These hit areas match the icons drawn at (width-50, 50) and (width-50, 75).
		Rectangle2D rect = new Rectangle2D.Double((double) this.getSize().width - 50, 50, 24, 20);
		Rectangle2D rect1 = new Rectangle2D.Double((double) this.getSize().width - 50, 75, 24, 20);
		if (rect.contains(pt)) {
			if (activeImg) {
				text = new String(AdminMain.getString("Map.Tooltip.MoveMap.Text"));
			} else {
				text = new String(AdminMain.getString("Map.Tooltip.ZoomMap.Text"));
			}
			return text;
		}
		// The reframe text is only a fallback; a country hit further down returns its own text
		// instead.
		if (rect1.contains(pt)) {
			text = new String(AdminMain.getString("Map.Tooltip.ReframeMap.Text"));
		}
		if (country != null) {
			// Builds an index of connected, selected servers by computer name. A repeated name
			// keeps its first index, so nbServer counts distinct names and sizes nbToken.
			ServerConnection[] servers = amain.getServerCollection().getConnections();
			int nbServer = 0;
			int iServer = 0;
			Hashtable<String, Integer> hashServer = null;
			if (servers.length != 0) {
				hashServer = new Hashtable<String, Integer>(servers.length);
				for (int i = 0; i < servers.length; i++) {
					if (servers[i].isConnected() && servers[i].isSelected()	&& !hashServer.containsKey(servers[i].getComputerName())) {
						hashServer.put(servers[i].getComputerName(), new Integer(iServer));
						nbServer++;
						iServer++;
					}
				}
			}
			// The hit box is 16x16, starting 4 pixels up and to the left of the mapped country
			// point, roughly covering the marker.
			Enumeration<String> e = country.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				Country cntry = countryIso.getCountryMap().get(key);
				if (cntry != null) {
					int x = cntry.getX();
					int y = cntry.getY();
					Point2D ptDestination = new Point2D.Double();
					Point2D point2D = new Point2D.Double(x, y);
					// Same transform as in paint, rebuilt for each country.
					AffineTransform mat = new AffineTransform();
					mat.setToTranslation(-this.translateX, -this.translateY);
					AffineTransform mat2 = new AffineTransform();
					mat2.setToScale(this.scaleX, this.scaleY);
					mat.concatenate(mat2);
					AffineTransformOp affineTransformOp = new AffineTransformOp(mat, AffineTransformOp.TYPE_BILINEAR);
					affineTransformOp.getPoint2D(point2D, ptDestination);
					if (new Rectangle2D.Double(ptDestination.getX() - 4,
							ptDestination.getY() - 4, 16, 16).contains(pt)) {
						List<LicenseDataReport> lic = country.get(key);
						// With no qualifying server, nothing is returned for this country and the
						// search continues.
						if (hashServer != null && nbServer > 0) {
							int[] nbToken = new int[nbServer];
							for (int j = 0; j < lic.size(); j++) {
								LicenseDataReport itemLic = lic.get(j);
								// Only reports with status 4 count. Reports whose server name is
								// not in the index are skipped.
								if (itemLic.getStatus() == 4) {
									CATLicenseData data = itemLic
											.getLicenseData();
									ServerConnection server = (ServerConnection) itemLic
											.getServer();
									if (server != null) {
										Integer positionServer = hashServer.get(server.getComputerName());
										if (positionServer == null) {
											continue;
										}
										// Both branches give the same result because the array
										// starts at zero; each slot is the sum of quantities for
										// its server.
										if (nbToken[positionServer] == 0) {
											nbToken[positionServer] = data.getQuantity();
										} else {
											nbToken[positionServer] += data.getQuantity();
										}
									}
								}
							}
							// HTML tooltip with the country name and code, then servers two per
							// line, each with its token total. Server order follows Hashtable
							// enumeration, not the connection array.
							StringBuilder token = new StringBuilder("<html>");
							token.append("<i>");
							token.append(AdminMain.getString("Map.Tooltip.Country.Text"));
							token.append("</i>");
							token.append("<b>").append(cntry.getName());
							token.append(" (").append(key).append(")");
							token.append("</b>");
							StringBuilder serverBuffer = new StringBuilder("");
							Enumeration<String> e1 = hashServer.keys();
							int nbServ = 0;
							while (e1.hasMoreElements()) {
								String keyServer = e1.nextElement();
								Integer pos = hashServer.get(keyServer);
								if (nbServ % 2 == 0) {
									serverBuffer.append("<br>&nbsp; &nbsp; &nbsp;");
								}
								serverBuffer.append("<b>");
								serverBuffer.append(keyServer);
								serverBuffer.append("</b>");
								serverBuffer.append(" (" + nbToken[pos] + ")");
								serverBuffer.append(" ");
								nbServ++;
							}
							token.append("<br><i>");
							token.append(AdminMain.getString("Map.Tooltip.Server.Text"));
							token.append("</i>");
							token.append(serverBuffer.toString());
							token.append("</i>");
							token.append("</b>");
							token.append("</html>");
							return token.toString();
						}
					}
				}
			}
			return text;
		}
		return text;
	}

	/**
	 * 
	 * Method manages the event at the same time mouse movement and pressing the
	 * left mouse button simultaneously
	 * 
	 */
	public void mouseDragged(MouseEvent arg0) {
		// Pan mode only. The view moves opposite to the mouse delta: dragging right makes diffX
		// negative, lowers translateX, and slides the map right.
		if (!activeImg) {
			setCursor(new Cursor(Cursor.HAND_CURSOR));
			if (draggedPoint != null) {
				int diffX = draggedPoint.x - arg0.getPoint().x;
				int diffY = draggedPoint.y - arg0.getPoint().y;
				double widthImg = bufImg.getWidth() * scaleX;
				double heightImg = bufImg.getHeight() * scaleY;
				// A move past the left edge clamps to 0. Once the view reaches the image's right
				// edge, both inner branches lower translateX by |diffX|, so the view can only move
				// back.
				if ((translateX + diffX) < 0) {
					translateX = 0;
				} else if ((translateX + this.getSize().width) >= widthImg) {
					if (diffX > 0) {
						translateX -= diffX;
					} else {
						translateX += diffX;
					}
				} else {
					translateX += diffX;
				}

				if ((translateY + diffY) < 0) {
					translateY = 0;
				} else if ((translateY + this.getSize().height) > heightImg) {
					if (diffY > 0) {
						translateY -= diffY;
					} else {
						translateY += diffY;
					}
				} else {
					translateY += diffY;
				}
			}
		}
		// Keeping releasedPoint current lets paint show the live zoom rectangle in box-zoom mode.
		draggedPoint = releasedPoint = arg0.getPoint();
		repaint();
	}

	/**
	 * 
	 * method which displays differently the mouse icon when it passes over the
	 * two special images (exchange of hand / zoom)
	 * 
	 */
	public void mouseMoved(MouseEvent arg0) {
		// The hit area uses the size of the other icon, with its corner at the drawn position. The
		// cursor is set on the application frame, not on this panel.
		if (bufImgZoom != null && bufImgHand != null) {
			int x = 0;
			int y = 0;
			if (activeImg) {
				x = bufImgZoom.getWidth();
				y = bufImgZoom.getHeight();
			} else {
				x = bufImgHand.getWidth();
				y = bufImgHand.getHeight();
			}
			Rectangle2D rect = new Rectangle2D.Double(this.getSize()
					.getWidth() - 50, 50, x, y);
			JFrame frame = amain.getFrame();
			if (rect.contains(arg0.getPoint())) {
				frame.setCursor(new Cursor(Cursor.HAND_CURSOR));
			} else {
				frame.setCursor(Cursor.getDefaultCursor());
			}
			frame.repaint();
		}
	}

	/**
	 * 
	 * method that switches between zoom and move mode, or reframes the map
	 * 
	 */
	public void mouseClicked(MouseEvent arg0) {
		// Clicking the top icon toggles the mode. Clicking the lower icon resets to the same
		// fit-width scale that paint computes as limit, at the top-left.
		Rectangle2D rect = new Rectangle2D.Double((double) this.getSize().width - 50, 50, 24, 20);
		Rectangle2D rect1 = new Rectangle2D.Double((double) this.getSize().width - 50, 75, 24, 20);
		if (rect.contains(arg0.getPoint())) {
			if (activeImg) {
				activeImg = false;
			} else {
				activeImg = true;
			}
			repaint();
		} else if (rect1.contains(arg0.getPoint())) {
			translateY = 0;
			translateX = 0;
			float fact = (float) this.getSize().width / bufImg.getWidth();
			scaleY = fact;
			scaleX = fact;
			repaint();
		}
	}

	/**
	 * 
	 * method handling the event the mouse button release
	 * 
	 */
	public void mouseReleased(MouseEvent arg0) {
		// Restores the cursor that mouseMoved or a drag may have changed on the frame.
		JFrame frame = amain.getFrame();
		if (frame != null) {
			frame.setCursor(Cursor.getDefaultCursor());
		}
		if (activeImg) {
			if (pressedPoint != null) {
				int x = 0;
				int y = 0;
				if (arg0.getPoint().x < pressedPoint.x) {
					x = pressedPoint.x - arg0.getPoint().x;
				} else {
					x = arg0.getPoint().x - pressedPoint.x;
				}
				if (arg0.getPoint().y < pressedPoint.y) {
					y = pressedPoint.y - arg0.getPoint().y;
				} else {
					y = arg0.getPoint().y - pressedPoint.y;
				}
				if (x != 0 && y != 0) {
					// Integer division happens before the cast. A panel of 800x600 with a 300x400
					// box gives max(2, 1) = 2 times the current scale.
					float fact = scaleX * Math.max((float) (this.getSize().width / x),
							(float) (this.getSize().height / y));
					// Capped at 3, the same ceiling the wheel respects.
					if (fact > 3) {
						fact = 3;
					}
					// Factor by which the current scaled-image coordinates grow under the new
					// scale.
					float ratio = fact / scaleX;
					AffineTransform mat = new AffineTransform();
					mat.setToScale(ratio, ratio);
					this.scaleY = fact;
					this.scaleX = fact;
					Point ptFinal = new Point();
					// ptFinal is the box's top-left corner in scaled-image coordinates (screen
					// position plus translation).
					if (releasedPoint.x < pressedPoint.x) {
						if (releasedPoint.y < pressedPoint.y) {
							ptFinal.setLocation(this.translateX + releasedPoint.x, this.translateY + releasedPoint.y);
						} else {
							ptFinal.setLocation(this.translateX + releasedPoint.x, this.translateY + pressedPoint.y);
						}
					} else {
						if (releasedPoint.y < pressedPoint.y) {
							ptFinal.setLocation(this.translateX + pressedPoint.x, this.translateY + releasedPoint.y);
						} else {
							ptFinal.setLocation(this.translateX + pressedPoint.x, this.translateY + pressedPoint.y);
						}
					}
					AffineTransformOp affineTransformOp = new AffineTransformOp(mat, AffineTransformOp.TYPE_BILINEAR);
					Point ptD2 = new Point();
					affineTransformOp.getPoint2D(ptFinal, ptD2);
					// Places the box corner a third of the way into the panel. For example, with
					// ratio 2, corner (200,100) becomes (400,200); an 800x600 panel then gives
					// translate (134,0).
					this.translateX = ptD2.x - this.getSize().width / 3;
					this.translateY = ptD2.y - this.getSize().height / 3;
					// Clearing both points removes the rectangle from the next paint.
					releasedPoint = null;
					pressedPoint = null;
					repaint();
				}
			}
		}
	}

	/**
	 * 
	 * method handling the event push the left mouse button
	 * 
	 */
	public void mousePressed(MouseEvent e) {
		// A press starts both a possible zoom rectangle and a pan, whichever mode is active.
		pressedPoint = e.getPoint();
		draggedPoint = e.getPoint();
		releasedPoint = null;
	}

	public void mouseEntered(MouseEvent arg0) {
	}

	public void mouseExited(MouseEvent arg0) {
	}

	/**
	 * 
	 * maps the zoom in and zoom out according to the movement of the roller
	 * 
	 */
	public void mouseWheelMoved(MouseWheelEvent event) {
		Point coordClip = event.getPoint();
		int x = coordClip.x;
		int y = coordClip.y;
		// Negative rotation zooms in by 0.1. The check stops a step that would reach 3; for
		// example, 2.95 is refused, so the scale stays just below 3.
		if (event.getWheelRotation() < 0) {
			if (scaleX + 0.1 >= 3 && scaleY + 0.1 >= 3) {
				return;
			}
			double widthImg = bufImg.getWidth() * scaleX;
			scaleX += 0.1;
			scaleY += 0.1;
			double newWidthImg = bufImg.getWidth() * scaleX;
			double ratio = newWidthImg / widthImg;
			AffineTransform mat = new AffineTransform();
			mat.setToScale(ratio, ratio);
			AffineTransformOp affineTransformOp = new AffineTransformOp(mat, AffineTransformOp.TYPE_BILINEAR);
			Point ptD = new Point();
			// Keeps the map spot under the cursor fixed. With scale 1→1.1, cursor (100,100) and
			// translate (0,0), pt (100,100) becomes (110,110), so translate becomes (10,10) and
			// the spot stays at screen x 100.
			Point pt = new Point(coordClip.x + translateX, coordClip.y+ translateY);
			affineTransformOp.getPoint2D(pt, ptD);
			int diffX = ptD.x - pt.x;
			int diffY = ptD.y - pt.y;
			translateX = translateX + diffX;
			translateY = translateY + diffY;
		} else {
			// Zoom-out is refused only once the scale is below limit, so one step may land up to
			// 0.1 under the fit width; for example, limit 0.4 allows 0.45→0.35.
			if (scaleX < limit && scaleY < limit) {
				return;
			}
			double widthImg = bufImg.getWidth() * scaleX;
			scaleX -= 0.1;
			scaleY -= 0.1;
			double newWidthImg = bufImg.getWidth() * scaleX;
			double ratio = newWidthImg / widthImg;
			AffineTransform mat = new AffineTransform();
			mat.setToScale(ratio, ratio);
			AffineTransformOp affineTransformOp = new AffineTransformOp(mat,AffineTransformOp.TYPE_BILINEAR);
			Point ptD = new Point();
			affineTransformOp.getPoint2D(coordClip, ptD);
			int diffX = ptD.x - coordClip.x;
			int diffY = ptD.y - coordClip.y;
			// Also keeps the cursor spot fixed. With scale 1→0.9, cursor (100,100) and translate
			// (50,50), diff is -10 and translate becomes 35; (100+35)/0.9 = 150, the same map x as
			// before.
			translateX = (int) (translateX * ratio) + diffX;
			translateY = (int) (translateY * ratio) + diffY;
		}
		repaint();
	}

}
