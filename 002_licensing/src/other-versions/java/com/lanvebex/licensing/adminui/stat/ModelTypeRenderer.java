/*
 * Draws a small 50×10 gradient swatch beside each entry of a model-type combo box list. Each
 * entry's name is looked up as a `ModelType` constant, and that constant's ordinal picks a
 * `GradientPaint` from a static table built once when the class loads. A single label instance
 * renders every cell, so colours, icon and text are reset on each call.
 */
package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.adminui.ComboBoxListElement;
import com.lanvebex.licensing.data.ModelType;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ModelTypeRenderer extends JLabel implements ListCellRenderer<ComboBoxListElement> {

    /**
     * Matches the 50×10 image made for every cell, so the fill covers the whole swatch; the
     * gradient coordinates below are placed inside this box.
     */
    private static final RectangularShape rectShape = new Rectangle2D.Double(0, 0, 50, 10);
    /**
     * Indexed by `ModelType` ordinal. Entries not set in the static block stay null. Credit reuses
     * the Token entry, so those two models look the same. The three paints built with `true` are
     * cyclic, so they repeat as stripes instead of clamping at the end colours.
     */
    private static final GradientPaint[] gradients = new GradientPaint[ModelType.values().length];
    static {
        // NamedUser style
        gradients[ModelType.NamedUser.ordinal()] = new GradientPaint(0f, 0f, Color.white, 0f, 10f, Color.gray);
        // ConcurrentUser style
        gradients[ModelType.ConcurrentUser.ordinal()] = new GradientPaint((float)rectShape.getCenterX() + 15,
            (float)rectShape.getMinY(), Color.white, (float)rectShape.getCenterX() + 10, (float)rectShape.getMaxY(),
            Color.gray, true);

        // Token style
        gradients[ModelType.Token.ordinal()] = new GradientPaint(10f, (float)rectShape.getMaxY(), Color.white, 0f,
            (float)rectShape.getMaxY(), Color.gray, true);

        // Site style
        gradients[ModelType.Site.ordinal()] = new GradientPaint((float)rectShape.getCenterX() + 10,
            (float)rectShape.getMinY(), Color.gray, (float)rectShape.getCenterX() + 15, (float)rectShape.getMaxY(),
            Color.white, true);

        // Credits use Tokens style
        gradients[ModelType.Credit.ordinal()] = gradients[ModelType.Token.ordinal()];
    }

    /**
     * The label must be opaque, or the selection background set in the render method would never
     * be painted.
     */
    public ModelTypeRenderer() {
        setOpaque(true);
        setHorizontalAlignment(LEFT);
    }

    /**
     * Returns this same label for every row, so each property shown must be set on every call, or
     * values left over from the last row would show through.
     */
    @Override
    public Component getListCellRendererComponent(JList<? extends ComboBoxListElement> list, ComboBoxListElement value,
            int index, boolean isSelected, boolean cellHasFocus) {

        // A new image per call, so one cell's swatch never bleeds into another.
        BufferedImage bi = new BufferedImage(50, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = bi.createGraphics();
        ImageIcon icon = null;
        try {
            // ModelType.valueOf throws when the name is not a known model type
            ModelType model = ModelType.valueOf(value.getName());
            // Picks the paint by ordinal. The icon is created only after `valueOf` succeeds, so
            // unknown names leave `icon` null.
            g2.setPaint(gradients[model.ordinal()]);
            icon = new ImageIcon(bi);
        } catch (Exception e) {
            // No icon for an unknown model type.
        }
        // Runs whether or not a model was matched.
        g2.fill(rectShape.getBounds2D());
        g2.draw(rectShape);
        g2.dispose();
        // Colours come from the list, so the selected row is highlighted in that list's own
        // selection colours.
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }
        // A null icon clears any swatch left by the previous row.
        setIcon(icon);
        setText(value.toString());
        return this;
    }
}
