/*
 * A table renderer for a validation-status column that centers the text in bold and colors it by
 * status: green for "Allowed", red for "Denied", orange for anything starting with "Checking", and
 * black otherwise.
 */
package code;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class ValidationCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        lbl.setFont(new Font("Segoe UI", Font.BOLD, 12));
        // A null value is treated as empty text, so it is drawn black.
        String text = value == null ? "" : value.toString();
        // Selected rows keep the selection foreground that the superclass set.
        if (!isSelected) {
            // "Allowed" and "Denied" match ignoring case, but the "Checking" prefix match is
            // case-sensitive; for example, "Checking..." is orange while "checking" is black.
            if (text.equalsIgnoreCase("Allowed")) {
                lbl.setForeground(new Color(0, 128, 0));
            } else if (text.equalsIgnoreCase("Denied")) {
                lbl.setForeground(new Color(200, 0, 0));
            } else if (text.startsWith("Checking")) {
                lbl.setForeground(new Color(230, 140, 0));
            } else {
                // The renderer component is reused from cell to cell, so the color has to be reset
                // here or the previous cell's color would carry over.
                lbl.setForeground(Color.BLACK);
            }
        }
        return lbl;
    }
}
