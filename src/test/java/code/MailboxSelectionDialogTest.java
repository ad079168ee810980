/*
 * Drives MailboxSelectionDialog on the event thread with two licensed users and one unlicensed
 * user. The Licensed, Unlicensed and All buttons switch the table's rows, the search field narrows
 * them, and Apply hands the checked users to the FileMailboxMapping and fires the apply callback.
 * The checks after onEdt run only once every click inside it has finished, because onEdt waits for
 * its block.
 */
package code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class MailboxSelectionDialogTest {

    /**
     * Reads column 1, the principal name, from the model for each view row. It therefore lists the
     * shown users only while the dialog's model itself holds just the filtered rows.
     */
    private static List<String> shownUsers(JTable table) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++) {
            shown.add((String) table.getModel().getValueAt(i, 1));
        }
        return shown;
    }

    @Test
    void filtersSearchAndApplyHandOnlyLicensedChoices() throws Exception {
        UserInfo2 adele = new UserInfo2("Adele Vance", "adele@contoso.example", "Mailbox", true);
        UserInfo2 alex = new UserInfo2("Alex Wilber", "alex@contoso.example", "Mailbox", true);
        UserInfo2 guest = new UserInfo2("Guest", "guest@contoso.example", "Unlicensed", false);
        FileMailboxMapping mapping = new FileMailboxMapping(new File("a.olm"));
        // A one-slot array lets the callback lambda count its calls, because a plain local int
        // could not be changed from inside the lambda.
        int[] applied = new int[1];

        SwingTestSupport.onEdt(() -> {
            MailboxSelectionDialog dialog = new MailboxSelectionDialog(mapping, List.of(adele, alex, guest));
            dialog.setApplyCallback(() -> applied[0]++);
            JTable table = SwingTestSupport.find(dialog, JTable.class, t -> true);
            JButton licensed = SwingTestSupport.find(dialog, JButton.class, b -> b.getText().startsWith("Licensed"));
            JButton unlicensed = SwingTestSupport.find(dialog, JButton.class, b -> b.getText().startsWith("Unlicensed"));
            JButton all = SwingTestSupport.find(dialog, JButton.class, b -> b.getText().startsWith("All"));
            JButton apply = SwingTestSupport.find(dialog, JButton.class, b -> "Apply".equals(b.getText()));
            JTextField search = SwingTestSupport.find(dialog, JTextField.class, f -> true);

            // The label carries the count of licensed users. That count is two here, since the
            // third user was built with false.
            assertEquals("Licensed (2)", licensed.getText());
            licensed.doClick();
            assertEquals(List.of("adele@contoso.example", "alex@contoso.example"), shownUsers(table));
            unlicensed.doClick();
            assertEquals(List.of("guest@contoso.example"), shownUsers(table));
            // Unlicensed rows cannot be ticked: column 0 of the only shown row is not editable.
            assertFalse(table.getModel().isCellEditable(0, 0));

            all.doClick();
            // The lowercase text must still find the second user by its display name, and that
            // user's licensed row must be editable.
            search.setText("wilber");
            assertEquals(List.of("alex@contoso.example"), shownUsers(table));
            assertTrue(table.getModel().isCellEditable(0, 0));
            table.getModel().setValueAt(true, 0, 0);
            // Clearing the search before Apply checks two things: the tick set while the table was
            // filtered survives the change of rows, and Apply then hands over only that user.
            search.setText("");
            apply.doClick();
        });

        assertEquals(List.of(alex), mapping.getSelectedMailboxes());
        // One Apply click must give exactly one callback.
        assertEquals(1, applied[0]);
    }
}
