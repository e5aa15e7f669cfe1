/*
 * Invisible button laid over a chart bar. It paints nothing, shows a tooltip and optionally a
 * loupe cursor, and on click passes itself to the consumer so the handler can read its custom
 * data. softEnable switches it off without disabling the Swing button: the tooltip and cursor are
 * removed and clicks are ignored. Enabling it again restores the saved tooltip and the cursor.
 */
package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.adminui.AdminMain;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.function.Consumer;

import javax.swing.JButton;

public class ChartBarButton extends JButton
{
    /**
     * Shared by all instances, built once from the loupe.gif icon with its hotspot at (2, 3).
     */
    private static final Cursor loupe = Toolkit.getDefaultToolkit().createCustomCursor(AdminMain.createImageIcon("loupe.gif").getImage(), new Point(2, 3),
            AdminMain.getNls("ChartDialog.CursorName"));
    private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    private final Object customData;
    private final Consumer<ChartBarButton> consumer;
    private String tooltipText;
    private final boolean withCursor;
    /**
     * Clicks reach the consumer only while this is true; softEnable changes it.
     */
    private boolean active;

    public ChartBarButton(String name, String toolTip, Object customData,
            boolean withCursor, Consumer<ChartBarButton> consumer) {

        this.customData = customData;
        this.withCursor = withCursor;
        this.consumer = consumer;
        setName(name);
        if (withCursor)
            setCursor(loupe);
        setToolTipText(toolTip);
        addActionListener(event -> action());
        setOpaque(false);
        active = true;
    }

    private final void action() {
        // An inactive button still receives clicks but ignores them.
        if (active) {
            consumer.accept(this);
        }
    }

    public final Object getCustomData() {
        return customData;
    }

    public void softEnable(boolean enable)
    {
        if (enable)
        {
            if (!active)
            {
                setToolTipText(tooltipText);
                if (withCursor)
                    setCursor(loupe);

                active = true;
            }
        }
        else
        {
            // The active guard keeps a second disable from overwriting the saved tooltip with
            // null.
            if (active)
            {
                tooltipText = getToolTipText();
                setToolTipText(null);
                if (withCursor)
                    setCursor(defaultCursor);

                active = false;
            }
        }
    }

    /**
     * Painting nothing lets the bar in the chart image below show through, and also keeps buttons
     * out of printAll output.
     */
    @Override
    public void paint(Graphics g) {}
}
