/*
 * A Swing button painted as a rounded rectangle, filled with its background color and outlined
 * with its foreground color, using the corner radius given at construction.
 */
package design;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

public class RoundedButton extends JButton {

    private final int radius;

    public RoundedButton(String text, int radius) {
        super(text);
        this.radius = radius;
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorderPainted(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getBackground());
        // The width and height are reduced by 1 so that the outline's right and bottom edges fall
        // inside the component.
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
        g2.setColor(getForeground());
        // The foreground serves as both the outline color and, through the superclass, the text
        // color.
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
        g2.dispose();
        // The shape is painted first, so the text drawn by the superclass sits on top.
        super.paintComponent(g);
    }
}
