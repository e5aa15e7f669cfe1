/*
 * Builds and caches the small host-status icons for the admin UI. A grayed, a plain, a restricted
 * and a red-crossed computer icon are made once when the class loads. A diagram icon for a
 * three-node failover group is drawn on demand. The cached icons are reachable only through the
 * getters, and only after scaleIcons has set their scaled copies. toGray and toRed are the image
 * helpers that derive two of the base icons.
 */
package com.lanvebex.licensing.adminui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Manages host icons.
 */
public class IconManager {
  private static final Color transparentColor = new Color(0, 0, 0, 0);
  private static final Color bgGreen = new Color(154, 205, 50);
  private static final Color bgRed = new Color(255, 69, 0);
  private static final Color bgOrange = new Color(255, 215, 0);
  private static final Color hostLines = new Color(105, 105, 105); // dimgray

  private static final ImageIcon notConnectedIcon = toGray(AdminMain.createImageIcon("computer.gif"), "not connected");
  private static final ImageIcon connectedIcon = AdminMain.createImageIcon("computer.gif", "connected");
  private static final ImageIcon connectedROIcon = AdminMain.createImageIcon("computerRO.gif", "connected restricted");
  /**
   * The red cross is laid over the plain computer image, not over the grayed one.
   */
  private static final ImageIcon notAvailableIcon = toRed(AdminMain.createImageIcon("computer.gif"), AdminMain.createImageIcon("redcross.gif"), "not ready");

  /**
   * These four stay null until scaleIcons first runs, so the getters return null before that call;
   * each later call replaces all four.
   */
  private static ImageIcon scaledNotConnectedIcon;
  private static ImageIcon scaledConnectedIcon;
  private static ImageIcon scaledConnectedROIcon;
  private static ImageIcon scaledNotAvailableIcon;

  private IconManager() {
  }

  /**
   * Converts a color icon to a gray one.
   */
  public static final ImageIcon toGray(ImageIcon image, String text) {
    // The source is drawn into an ARGB buffer first, so that every pixel can be read with getRGB
    // whatever the source image type.
    BufferedImage bi1 = new BufferedImage(image.getIconWidth(), image.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g1 = bi1.createGraphics();
    g1.drawImage(image.getImage(), null, null);
    final int w = bi1.getWidth();
    final int h = bi1.getHeight();
    BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int argb = bi1.getRGB(x, y);
        final int alpha = argb & 0xff000000; // to keep alpha unchanged
        int r = ((argb >> 16) & 0xff) - 128; // r: [-128, 127]
        int g = ((argb >> 8) & 0xff) - 128; // g: [-128, 127]
        int b = (argb & 0xff) - 64; // b: [-64, 191]
        // Ties keep the earlier component because the tests are strict. For example, (200,100,50)
        // gives r=72, g=-28 and b=-14, so v=72 and the gray is 200. Pure blue (0,0,255) gives
        // b=191, which wins, and 319 is clamped down to 255.
        int v = r; // component with the largest deviation wins
        if (Math.abs(g) > Math.abs(v)) v = g;
        if (Math.abs(b) > Math.abs(v)) v = b;
        v = Math.max(Math.min(128 + v, 255), 0); // lum changed centered on 128
        int ab = (v << 16) | (v << 8) | v | alpha; // gray lum: v in RGB
        bi2.setRGB(x, y, ab);
      }
    }
    return new ImageIcon(bi2, text);
  }

  /**
   * Overlays one icon over another.
   */
  public static ImageIcon toRed(ImageIcon image, ImageIcon overlay, String text) {
    // The canvas takes the base icon's size and the overlay is drawn at its top-left corner, so
    // any part of the overlay beyond that size is cut off and a smaller overlay is not centered.
    BufferedImage bi1 = new BufferedImage(image.getIconWidth(), image.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g1 = bi1.createGraphics();
    g1.drawImage(image.getImage(), null, null);
    g1.drawImage(overlay.getImage(), null, null);
    return new ImageIcon(bi1, text);
  }

  /**
   * Creates a failover icon.
   */
  public static final ImageIcon generateFailoverIcon(int status, ImageIcon[] icons, String text) {
    // The square's side is three row heights. Each of the arrays below is one node center as {x,
    // y}; with a row height of 20 the side is 60 and the centers are (14,12), (44,30) and (14,48).
    final int size = LookAndFeelProperties.getRowHeight() * 3;
    final int[] x = {size / 6 + 4, size / 6 + 2};
    final int[] y = {2 * (size / 3) + 4, size / 3 + size / 6};
    final int[] z = {size / 6 + 4, 2 * (size / 3) + size / 6 - 2};
    final BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    final Graphics g = image.getGraphics();
    // status indexes failoverCases, so it must lie within that array. Only the low two bits choose
    // the fill: 0 is transparent, 1 orange, 2 green and 3 falls to the default red.
    final byte bk = (byte) (ServerConnection.failoverCases[status] & 0x03);
    Color c = bgRed;
    if (bk == 0) {
      c = transparentColor;
    } else if (bk == 2) {
      c = bgGreen;
    } else if (bk == 1) {
      c = bgOrange;
    }
    g.setColor(c);
    g.fillRect(0, 0, size, size);
    g.setColor(hostLines);
    final int w = g.getFontMetrics().stringWidth("?");
    final int h = g.getFontMetrics().getMaxAscent();
    // Each pair of nodes gets either a link or a "?" at its midpoint; a link is two lines one
    // pixel apart for thickness. Here any bit of 0xa0 links the first and second nodes, and
    // otherwise bit 0x1 marks that pair unknown.
    if ((status & 0xa0) != 0) {
      g.drawLine(x[0] + 8, x[1] - 1, y[0] - 6, y[1] - 5);
      g.drawLine(x[0] + 8, x[1] - 0, y[0] - 6, y[1] - 4);
    } else if ((status & 0x1) == 0x1) {
      // The text is centered by moving left by half its width and down by half the font's ascent
      // from the midpoint.
      g.drawString("?", (y[0] + x[0]) / 2 - w / 2, (y[1] + x[1]) / 2 + h / 2);
    }
    // Any bit of 0xa links the second and third nodes; otherwise bit 0x100 puts a "?" between
    // them.
    if ((status & 0xa) != 0) {
      g.drawLine(y[0] - 6, y[1] + 1, z[0] + 8, z[1] - 3);
      g.drawLine(y[0] - 6, y[1] - 0, z[0] + 8, z[1] - 4);
    } else if ((status & 0x100) == 0x100) {
      g.drawString("?", (y[0] + z[0]) / 2 - w / 2, (y[1] + z[1]) / 2 + h / 2);
    }
    // Any bit of 0x44 links the first and third nodes; otherwise bit 0x10 puts a "?" between them.
    if ((status & 0x44) != 0) {
      g.drawLine(x[0], x[1] + 10, z[0], z[1] - 9);
      g.drawLine(x[0] + 1, x[1] + 10, z[0] + 1, z[1] - 9);
    } else if ((status & 0x10) == 0x10) {
      g.drawString("?", (x[0] + z[0]) / 2 - w / 2, (x[1] + z[1]) / 2 + h / 2);
    }
    // One offset taken from the first icon's width centers all three icons, so icons needs at
    // least three entries of equal width. The icons are drawn last so they cover the line ends.
    final int r = icons[0].getIconWidth() / 2 - 1;
    g.drawImage(icons[0].getImage(), x[0] - r, x[1] - r, null, null);
    g.drawImage(icons[1].getImage(), y[0] - r, y[1] - r, null, null);
    g.drawImage(icons[2].getImage(), z[0] - r, z[1] - r, null, null);
    return new ImageIcon(image, text);
  }

  public static ImageIcon getNotConnectedIcon() {
    return scaledNotConnectedIcon;
  }

  public static ImageIcon getNotAvailableIcon() {
    return scaledNotAvailableIcon;
  }

  public static ImageIcon getConnectedROIcon() {
    return scaledConnectedROIcon;
  }

  public static ImageIcon getConnectedIcon() {
    return scaledConnectedIcon;
  }

  /**
   * A scale of exactly 1.0 reuses the original icons without resampling. Any other value rebuilds
   * all four from the unscaled originals, so repeated calls do not compound.
   */
  public static void scaleIcons(float scale) {
    if (scale == 1.0f) {
      scaledNotConnectedIcon = notConnectedIcon;
      scaledConnectedIcon = connectedIcon;
      scaledConnectedROIcon = connectedROIcon;
      scaledNotAvailableIcon = notAvailableIcon;
    } else {
      scaledNotConnectedIcon = scale(notConnectedIcon, scale);
      scaledConnectedIcon = scale(connectedIcon, scale);
      scaledConnectedROIcon = scale(connectedROIcon, scale);
      scaledNotAvailableIcon = scale(notAvailableIcon, scale);
    }
  }

  private static ImageIcon scale(ImageIcon sourceIcon, float scale) {
    // Sizes are truncated: a 16-pixel icon becomes 24 at 1.5 and 20 at 1.3 (20.8). A result of
    // zero makes the BufferedImage constructor throw IllegalArgumentException.
    int width = (int) (sourceIcon.getIconWidth() * scale);
    int height = (int) (sourceIcon.getIconHeight() * scale);
    final BufferedImage scaledImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g2 = scaledImg.createGraphics();
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.drawImage(sourceIcon.getImage(), 0, 0, width, height, null);
    g2.dispose();
    // The description is carried over, so the scaled icon keeps its state text.
    return new ImageIcon(scaledImg, sourceIcon.getDescription());
  }
}
