/*
 * One bar of license usage: it holds a LicenseInfos value and a rectangle, and paints it with a
 * GradientBarPainter whose colour depends on the used/count ratio. The first constructor takes a
 * ready-made rectangle and draws no text; Chart uses it for vertical bars. The second builds a
 * horizontal bar whose length is proportional to the count and draws a caption with the feature
 * name, the counts and a percentage.
 */
package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.adminui.LookAndFeelProperties;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ChartBar
{

    private final LicenseInfos _linfo;
    private final boolean drawText;
    private final Rectangle2D _recBar;
    /**
     * _stepX, _stepY, _pt and _maxCount are set only by the second constructor and keep their
     * default values with the first.
     */
    private float _stepX, _stepY;
    private Point2D _pt;
    private long _maxCount;
    private static final Color lightGray = new Color(204, 204, 204);
    /**
     * Height in pixels of the horizontal bars built by the second constructor.
     */
    public static int DEFAULT_BETW_Y = 14;

    public ChartBar(final LicenseInfos linfo, final Rectangle2D rec)
    {
        _linfo = linfo;
        // getBounds gives the smallest integer rectangle enclosing the given one, so fractional
        // bar edges are widened to whole pixels.
        _recBar = rec.getBounds();
        drawText = false;
    }

    public ChartBar(final LicenseInfos linfo, final Point2D pt, final float stepX, final float stepY, final long maxCount)
    {
        _linfo = linfo;
        _stepX = stepX;
        _stepY = stepY;
        _pt = pt;
        _maxCount = maxCount;
        // Length is count times stepX; a count of 8 with stepX 10 gives an 80 x 14 bar.
        _recBar = new Rectangle2D.Double(_pt.getX(), _pt.getY(), _stepX * (float) linfo.getCount(), ChartBar.DEFAULT_BETW_Y);
        drawText = true;
    }

    public void draw(final Graphics2D g, final GradientBarPainter.Edge drawBar)
    {
        final long usedLicense = _linfo.getUsed();
        final long countLicense = _linfo.getCount();

        g.setPaint(Color.black);

        final Color textAndVGradientColor = GradientBarPainter.getColor((double) usedLicense / (double) (countLicense));

        // dessiner le rectangle de licenses count
        final Color horizGradientColor = ChartBar.lightGray;
        final int endXCount = (int) ((float) (countLicense) * _stepX);
        final GradientBarPainter groupPainter = new GradientBarPainter(textAndVGradientColor, horizGradientColor, _linfo);

        // BOTTOM is the edge Chart uses; any other value paints no bar.
        if (drawBar == GradientBarPainter.Edge.LEFT) {
            groupPainter.paintBarLeft(g, _recBar);
        }
        else if (drawBar == GradientBarPainter.Edge.BOTTOM) {
            groupPainter.paintBarBottom(g, _recBar);
        }

        if (drawText)
        {
            // The percent keeps one decimal: used 7 of 9 gives 7000 / 9 = 777 in long division,
            // then / 10F = 77.7, so the caption reads "feature : 7 / 9 - 77.7%". The conditional
            // mixes long and float, so a zero count prints 0.0.
            final String str = new StringBuilder(_linfo.getLicense().getFeature()).append(" : ").append(usedLicense).append(" / ").append(countLicense)
                    .append(" - ").append(countLicense == 0 ? countLicense : (usedLicense * 1000 / countLicense / 10F)).append('%').toString();
            g.setPaint(Color.black);
            g.setFont(new Font("SansSerif", Font.PLAIN, (int) (12 * LookAndFeelProperties.getFontSizeMultiplier())));
            // The text starts 5 px right of the bar's corner, with its baseline one stepY below
            // the bar top.
            g.drawString(str, (float) (_pt.getX() + 5), (float) (_pt.getY() + _stepY));
        }
    }

    public Rectangle getRectangle()
    {
        final Rectangle bounds = _recBar.getBounds();
        // Width is stepX times maxCount, so the region spans the whole scale rather than just the
        // filled bar, and the height gets an extra half step.
        final Rectangle2D.Float rec2 = new Rectangle2D.Float((float) bounds.x, (float) bounds.y, _stepX * _maxCount, (float) bounds.height + _stepY / 2);
        return rec2.getBounds();
    }

}
