/*
 * A Swing border that strokes an antialiased rounded rectangle in one color, thickness and corner
 * radius, and reserves equal insets on all four sides that grow with both the radius and the
 * thickness.
 */
package code;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

public class RoundedBorder extends AbstractBorder {

    private final int radius;
    private final Color color;
    private final int thickness;

    public RoundedBorder(int radius, Color color, int thickness) {
        this.radius = radius;
        this.color = color;
        this.thickness = thickness;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Drawing on a copy keeps the stroke and hint changes from leaking into the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        g2.setStroke(new BasicStroke(thickness));
        // A stroke is centered on its path, so the shape is moved in by half the thickness and
        // shrunk by the full thickness to keep it inside the bounds; for example, thickness 4 on a
        // 100x40 area draws at (2,2) with size 96x36.
        int half = thickness / 2;
        g2.drawRoundRect(x + half, y + half, width - thickness, height - thickness, radius, radius);
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // For example, radius 12 and thickness 2 give a padding of 12/3 + 2 = 6 on every side.
        int pad = radius / 3 + thickness;
        return new Insets(pad, pad, pad, pad);
    }
}
