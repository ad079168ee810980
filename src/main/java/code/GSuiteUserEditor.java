/*
 * Edits a table cell through a button that opens a modal user-picking dialog for the file in that
 * row. getTableCellEditorComponent records the row and labels the button; a click reads the File
 * from column 1 of that row and opens the dialog. When the dialog applies, the button and column 2
 * get either a count such as "3 User(s)" or a prompt chosen by whether a CSV was imported. The
 * editor then stops editing, so the table stores the button text.
 */
package code;

import java.awt.Component;
import java.io.File;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class GSuiteUserEditor extends DefaultCellEditor {

    /**
     * One button is reused for every edited cell, and its text is the value the editor reports
     * back.
     */
    private final JButton button = new JButton();

    /**
     * Set by getTableCellEditorComponent; the click listener reads it, so the button must be shown
     * for a row before it can be clicked.
     */
    private int currentRow;

    public GSuiteUserEditor(JCheckBox checkBox) {
        super(checkBox);

        button.setFocusPainted(false);

        button.addActionListener(e -> {

            // The row is the one passed to the editor, and column 1 of that table is expected to
            // hold a File.
            File file = (File) MainFrame.gSuiteUsers.getValueAt(currentRow, 1);
            openGSuiteUserDialog(file,button);
        });
    }


    /**
     * The mapping is looked up by file and must exist, because the apply callback dereferences it.
     * The dialog is modal, so setVisible blocks until the callback disposes it or the panel's
     * Cancel closes its window.
     */
    public void openGSuiteUserDialog(File file, Component parent) {

        FileGSuiteMapping mapping = MainFrame.gSuiteMappings.get(file);

        GSuiteUserSelectionDialog panel =
                new GSuiteUserSelectionDialog(mapping, MainFrame.visibleGSuiteUsers);

        JDialog dialog = new JDialog();

        dialog.setModal(true);

        dialog.setTitle("Select GSuite Users");

        dialog.getContentPane().add(panel);

        panel.setApplyCallback(() -> {

            String text;

            // An empty selection falls back to the same prompt text that
            // getTableCellEditorComponent uses for blank cells; two selected emails give "2
            // User(s)".
            if (mapping.getSelectedUsers().isEmpty()) {
                if (MainFrame.csvImported) {
                    text = "Select CSV Users";
                } else {
                    text = "Select Directory Users";
                }
            } else {
                text = mapping.getSelectedUsers().size() + " User(s)";
            }

            // Update editor button
            button.setText(text);

            // Update table column 2
            ((DefaultTableModel) MainFrame.gSuiteUsers.getModel()).setValueAt(text, mapping.getTableRow(), 2);

            // Close dialog
            dialog.dispose();

            // Stop cell editing
            fireEditingStopped();
        });

        // Packing after the panel is added sizes the dialog from the panel's preferred size.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);

        dialog.setVisible(true);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        currentRow = row;

        String text;

        // A null or whitespace-only cell value shows the prompt instead, so an empty cell never
        // yields a blank button.
        if (value != null && !value.toString().trim().isEmpty()) {
            text = value.toString();
        }
        else {
            if (MainFrame.csvImported) {
                text = "Select CSV Users";
            } else {
                text = "Select Directory Users";
            }
        }

        button.setText(text);

        return button;
    }

    @Override
    public Object getCellEditorValue() {
        // Returning the label makes the table write the prompt or count text into the cell when
        // editing stops.
        return button.getText();
    }
}
