package code;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.api.services.directory.model.User;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

class GSuiteUserSelectionDialogTest {

    private static User user(String email) {
        return new User().setPrimaryEmail(email);
    }

    @Test
    void searchSelectAllAndApplyFillTheMappingKeepingEarlierChoices() throws Exception {
        FileGSuiteMapping mapping = new FileGSuiteMapping(new File("a.olm"), 0);
        mapping.setSelectedUsers(List.of("ann@corp.example"));
        int[] applied = new int[1];

        SwingTestSupport.onEdt(() -> {
            GSuiteUserSelectionDialog dialog = new GSuiteUserSelectionDialog(mapping,
                    List.of(user("ann@corp.example"), user("bob@corp.example"), user("bea@corp.example")));
            dialog.setApplyCallback(() -> applied[0]++);
            JTable table = SwingTestSupport.find(dialog, JTable.class, t -> true);
            JTextField search = SwingTestSupport.find(dialog, JTextField.class, f -> true);
            JButton apply = SwingTestSupport.find(dialog, JButton.class, b -> "Apply".equals(b.getText()));

            search.setText("b");
            assertEquals(2, table.getRowCount());
            assertEquals("bob@corp.example", table.getValueAt(0, 1));

            JTableHeader header = table.getTableHeader();
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            assertEquals(Boolean.TRUE, table.getValueAt(1, 0));
            search.setText("bo");
            search.setText("b");
            assertEquals(Boolean.TRUE, table.getValueAt(1, 0));
            apply.doClick();
        });

        assertEquals(List.of("ann@corp.example", "bob@corp.example", "bea@corp.example"), mapping.getSelectedUsers());
        assertEquals(1, applied[0]);
    }
}
