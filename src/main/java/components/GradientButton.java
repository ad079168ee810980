/*
 * A Swing button whose background is a vertical gradient from one color at the top to another at
 * the bottom, white to light gray unless changed through the setters. The standard button painting
 * then draws the text and border over it.
 */
package components;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;

public class GradientButton extends JButton {

    private Color gradientColor1 = Color.WHITE;
    private Color gradientColor2 = Color.LIGHT_GRAY;

    public GradientButton() {
        // Delegates with null text, giving a button with no label.
        this(null);
    }

    public GradientButton(String text) {
        super(text);
        setContentAreaFilled(false);
        setFocusPainted(false);
    }

    public void setGradientColor1(Color color) {
        gradientColor1 = color;
        repaint();
    }

    public void setGradientColor2(Color color) {
        gradientColor2 = color;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        // The gradient runs from y = 0 to y = height along x = 0, so colors change only from top
        // to bottom.
        g2.setPaint(new GradientPaint(0, 0, gradientColor1, 0, getHeight(), gradientColor2));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
        // The content area is not filled, so the superclass draws the text and border over the
        // gradient without covering it.
        super.paintComponent(g);
    }
}
