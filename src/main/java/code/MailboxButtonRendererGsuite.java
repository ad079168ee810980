/*
 * Renders a table cell as a rounded, tinted button whose colours, tooltip and placeholder label
 * follow the static MainFrame.csvImported flag. getTableCellRendererComponent sets the text and
 * stores the background colour in a field. paintComponent then draws that colour before the normal
 * button painting adds the text. Because one renderer instance serves every cell, each call must
 * set all of these again.
 */
package code;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class MailboxButtonRendererGsuite extends JButton implements TableCellRenderer {

    private static final Color DIRECTORY_BACKGROUND = new Color(220, 245, 225);
    private static final Color DIRECTORY_FOREGROUND = new Color(30, 110, 55);

    private static final Color CSV_BACKGROUND = new Color(220, 235, 250);
    private static final Color CSV_FOREGROUND = new Color(35, 90, 150);

    private static final Color SELECTED_BACKGROUND = new Color(205, 225, 245);

    private static final Color BORDER_COLOR = new Color(185, 195, 205);
    /**
     * Set on every render call and read by paintComponent; this default only applies until the
     * first call.
     */
    private Color buttonBackground = DIRECTORY_BACKGROUND;

    public MailboxButtonRendererGsuite() {
        setOpaque(false);
        setFocusPainted(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setHorizontalAlignment(CENTER);
        setFont(new Font("Segoe UI", Font.BOLD, 11));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {

        // Null or blank values fall back to a prompt that names the current user source. The
        // selection and focus arguments do not change the look.
        String text = value == null ? "" : value.toString().trim();
        if (text.isEmpty()) {
            text = MainFrame.csvImported
                    ? "Select CSV Users"
                    : "Select Directory Users";
        }
        setText(text);
        if (MainFrame.csvImported) {
            buttonBackground = CSV_BACKGROUND;
            setForeground(CSV_FOREGROUND);
            setToolTipText("Click to select users imported from CSV");
        } else {
            buttonBackground = DIRECTORY_BACKGROUND;
            setForeground(DIRECTORY_FOREGROUND);
            setToolTipText("Click to select users fetched from Google Workspace");
        }
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy so the antialiasing hint does not carry over to the Graphics that
        // super.paintComponent uses; the copy is disposed even if painting throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(buttonBackground);
            // Insets the shape 3 px from each side and 4 px from the top and bottom, with 14 px
            // corner arcs. For a 100 by 30 cell it fills 94 by 22 at (3, 4).
            g2.fillRoundRect(
                    3,
                    4,
                    getWidth() - 6,
                    getHeight() - 8,
                    14,
                    14
            );
            g2.setColor(BORDER_COLOR);
            // The outline is one pixel smaller than the fill because drawRoundRect covers width +
            // 1 by height + 1 pixels. Here 93 by 21 ends on the same right and bottom edges as the
            // fill.
            g2.drawRoundRect(
                    3,
                    4,
                    getWidth() - 7,
                    getHeight() - 9,
                    14,
                    14
            );
        } finally {
            g2.dispose();
        }
        // Called last so the label is drawn over the shape. With content-area filling turned off
        // in the constructor, the superclass adds the text and no background of its own.
        super.paintComponent(g);
    }
}
