package code;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class HostSelectionDialogTest {

    @Test
    void chosenHostLandsWithoutItsLabelAndContinueWithoutChoiceShowsError() throws Exception {
        JTextField target = new JTextField("previous.example");
        HostSelectionDialog[] dialog = new HostSelectionDialog[1];
        SwingTestSupport.onEdt(() -> dialog[0] = new HostSelectionDialog(null, target, "p3"));
        JButton cont = SwingTestSupport.find(dialog[0], JButton.class, b -> "Continue".equals(b.getText()));

        SwingUtilities.invokeLater(cont::doClick);
        assertEquals("Please select a host.", SwingTestSupport.closeMessageBox("Error"));
        SwingTestSupport.onEdt(() -> { });
        assertEquals("previous.example", target.getText());

        @SuppressWarnings("unchecked")
        JList<String> list = SwingTestSupport.find(dialog[0], JList.class, l -> true);
        SwingTestSupport.onEdt(() -> {
            list.setSelectedValue("Office 365 [outlook.office365.com]", false);
            cont.doClick();
        });
        assertEquals("outlook.office365.com", target.getText());
    }
}
