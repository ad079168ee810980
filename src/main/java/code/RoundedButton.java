/*
 * A Swing button that paints itself as an antialiased rounded rectangle (corner arc 16) in a
 * chosen color, darkened while pressed, with bold white text drawn by the standard button painting
 * on top.
 */
package code;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

public class RoundedButton extends JButton {

    private Color buttonColor;

    public RoundedButton(String text, Color color) {
        super(text);
        buttonColor = color;
        // With the content area and border not painted, only the rounded fill drawn in
        // paintComponent shows behind the text.
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setForeground(Color.WHITE);
        setFont(new Font("Segoe UI", Font.BOLD, 13));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public void setButtonColor(Color color) {
        buttonColor = color;
        // repaint makes a color change show at once, without waiting for some other event.
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getModel().isPressed() ? buttonColor.darker() : buttonColor);
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
        g2.dispose();
        // The fill is painted first, so the text drawn by the superclass lands on top of it.
        super.paintComponent(g);
    }
}
