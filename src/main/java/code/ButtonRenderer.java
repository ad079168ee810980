package code;

import activation.AllData;

import components.GradientButton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ButtonRenderer extends GradientButton implements TableCellRenderer {

    public ButtonRenderer() {
        setOpaque(true);                                      			   // Make the button drawable
        setFocusable(false);                                  			   // Disable focus
        setRequestFocusEnabled(false);                        			   // Disable focus request
        setForeground(AllData.colorWhite);                    			   // Text color
        setGradientColor1(AllData.color1);                      		   // Top color
        setGradientColor2(AllData.color2);                    			   // Bottom color
        setPreferredSize(new Dimension(60, 35));     			   		   // Button size
        setMargin(new Insets(2, 5, 2, 5));     					   		   // Padding inside button
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // A fresh button per call, so no state from another cell carries over; its label is always
        // "Download", whatever the cell value.
        GradientButton button = new GradientButton("Download");                 // Create a new button each time
        button.setFocusable(false);                                             // Disable focus
        button.setRequestFocusEnabled(false);                                   // Disable focus request
        button.setForeground(AllData.colorWhite);                               // Text color
        button.setGradientColor1(AllData.color1);                               // Top color
        button.setGradientColor2(AllData.color2);                               // Bottom color
        button.setPreferredSize(new Dimension(100, 30));                        // Button size
        button.setMargin(new Insets(2, 5, 2, 5));     					   		// Padding inside button

        // This only ever raises a row to 35 pixels, never lowers it. Once the row is tall enough
        // the check skips setRowHeight, so later paints do not resize the table again.
        if (table.getRowHeight(row) < 35) {
            table.setRowHeight(row, 35);
        }

        return button;
    }
}
