package code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.CloudStandIn;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import mbox.validation.AccessTokenServiceSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Migrations into Microsoft 365 through the cloud stand-in (stubs/cloud), started in-process. */
class Microsoft365MigrationTest {

    /**
     * Five users with these roles: the first is the admin who signs in when no login hint is
     * given; the third is unlicensed but allowed; the fourth is licensed but not allowed, so the
     * admin gets access denied on that mailbox; the fifth repeats the second's display name under
     * another principal name.
     */
    static final String SEED = "{\"users\":["
            + "{\"displayName\":\"Adele Vance\",\"userPrincipalName\":\"adele@contoso.example\",\"licensed\":true,\"allowed\":true,\"admin\":true},"
            + "{\"displayName\":\"Alex Wilber\",\"userPrincipalName\":\"alex@contoso.example\",\"licensed\":true,\"allowed\":true},"
            + "{\"displayName\":\"Megan Bowen\",\"userPrincipalName\":\"megan@contoso.example\",\"licensed\":false,\"allowed\":true},"
            + "{\"displayName\":\"Lee Gu\",\"userPrincipalName\":\"lee@contoso.example\",\"licensed\":true,\"allowed\":false},"
            + "{\"displayName\":\"Alex Wilber\",\"userPrincipalName\":\"alexw@contoso.example\",\"licensed\":true,\"allowed\":true}]}";

    /**
     * Static, so the directory lives for the whole class and holds the seed and the sample archive
     * that every test reuses.
     */
    @TempDir
    static Path dir;
    static CloudStandIn cloud;
    static File sample;

    @BeforeAll
    static void start() throws Exception {
        cloud = CloudStandIn.start(Files.writeString(dir.resolve("seed.json"), SEED));
        sample = OlmTestSupport.sample().write(dir, "sample.olm");
    }

    @BeforeEach
    void emptyMailboxesAndStartSignedOut() {
        // Clearing lists drops every stored folder, message, event and contact, so the next
        // request to a mailbox makes its well-known folders again. Tokens already issued stay
        // valid.
        cloud.lists.clear();
        // Nulling the static token fields keeps a token from an earlier test from silently signing
        // in the next one.
        mbox.validation.AccessTokenServiceSource.refreshToken = null;
        mbox.validation.AccessTokenServiceSource.tokenCacheString = null;
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    /** The stand-in's folder at this path of the mailbox, or null. */
    static Map<String, Object> folder(String upn, String path) {
        // Walks the path one display name at a time: the first segment among the mailbox's
        // top-level folders, each later segment among the children of the folder found before it.
        // For "Converted/Inbox" it finds Converted under upn/mailFolders, then Inbox under
        // upn/<Converted id>/childFolders. Any missing segment returns null.
        String key = upn + "/mailFolders";
        Map<String, Object> found = null;
        for (String name : path.split("/")) {
            found = cloud.lists.getOrDefault(key, List.of()).stream().filter(f -> name.equals(f.get("displayName"))).findFirst().orElse(null);
            if (found == null) {
                return null;
            }
            key = upn + "/" + found.get("id") + "/childFolders";
        }
        return found;
    }

    /**
     * Subjects of the messages posted into that folder, in the order they were stored. An existing
     * folder with no messages gives an empty list.
     */
    static List<Object> subjects(String upn, String path) {
        return cloud.lists.getOrDefault(upn + "/" + folder(upn, path).get("id") + "/messages", List.of()).stream()
                .map(m -> m.get("subject")).collect(Collectors.toList());
    }

    /**
     * With app set, it signs in with tenant, client id and secret in one click. Otherwise it
     * presses Sign in through the retry helper until the Migration Mode dialog shows, so this
     * branch only suits accounts for which that dialog appears.
     */
    static MainFrame signIn(String user, boolean app) throws Exception {
        MainFrame frame = OlmTestSupport.frame(sample);
        SwingTestSupport.onEdt(() -> {
            MainFrame.Email_clients.doClick();
            MainFrame.comboBox_ForClients.setSelectedItem("Microsoft 365");
            MainFrame.textField_username_p3.setText(user);
            if (app) {
                frame.chckAppAuth.doClick();
                frame.tfTenantId.setText("contoso-tenant");
                frame.tfClientId.setText("app-client");
                MainFrame.passwordField_p3.setText("app-secret");
            }
        });
        if (app) {
            SwingTestSupport.onEdt(MainFrame.btn_Sign_p3::doClick);
        } else {
            OlmTestSupport.signInPastMsalRace(() -> SwingTestSupport.showing("Migration Mode"));
        }
        return frame;
    }

    /**
     * With radio 0 the predicate accepts everything, so the first radio button stays selected.
     * With any other value, b != mode rejects that first button and selects the next radio button
     * found.
     */
    static void chooseMode(int radio) throws Exception {
        JRadioButton mode = OlmTestSupport.inDialog("Migration Mode", JRadioButton.class, b -> true);
        JButton next = OlmTestSupport.inDialog("Migration Mode", JButton.class, b -> b.getText().startsWith("Next"));
        // The presses go through invokeLater so this thread is not held by whatever modal dialog
        // Next opens. Callers then wait for that dialog themselves through inDialog.
        SwingUtilities.invokeLater(() -> {
            ((JRadioButton) SwingTestSupport.find((JDialog) SwingUtilities.getWindowAncestor(mode), JRadioButton.class,
                    b -> b != mode || radio == 0)).setSelected(true);
            next.doClick();
        });
    }

    static String convert(MainFrame frame) throws Exception {
        // Waits until Convert is enabled and the options panel shows. It then sets the custom
        // folder to Converted, the root that every folder() path here starts with.
        OlmTestSupport.until(() -> MainFrame.btn_converter.isEnabled() && MainFrame.panel_Options.isVisible());
        SwingTestSupport.onEdt(() -> MainFrame.textField_customfolder.setText("Converted"));
        return OlmTestSupport.convertAndWait(frame);
    }

    @Test
    void appRegistrationMigratesFoldersMailsEventAndContact() throws Exception {
        MainFrame frame = signIn("alex@contoso.example", true);
        assertEquals("Completed", convert(frame));
        assertEquals(List.of("Plain hello"), subjects("alex@contoso.example", "Converted/Inbox"));
        assertEquals(List.of("Html news"), subjects("alex@contoso.example", "Converted/Inbox/Projects"));
        Map<String, Object> mail = cloud.lists.get("alex@contoso.example/" + folder("alex@contoso.example", "Converted/Inbox").get("id") + "/messages").get(0);
        assertEquals("ann@x.example", ((Map<?, ?>) ((Map<?, ?>) mail.get("from")).get("emailAddress")).get("address"));
        assertEquals("notes.txt", ((Map<?, ?>) ((List<?>) mail.get("attachments")).get(0)).get("name"));
        // The lists were cleared before this test, so the first calendar is one the migration
        // created.
        Map<String, Object> calendar = cloud.lists.get("alex@contoso.example/calendars").get(0);
        Map<String, Object> event = cloud.lists.get("alex@contoso.example/" + calendar.get("id") + "/events").get(0);
        assertEquals("Team meeting", event.get("subject"));
        assertEquals("Carol King", cloud.lists.get("alex@contoso.example/contacts").get(0).get("displayName"));
    }

    @Test
    void adminMigratesIntoTheAllowedUsersItChose() throws Exception {
        MainFrame frame = signIn("adele@contoso.example", false);
        // Mode 0 leads to the User Management dialog.
        chooseMode(0);
        JButton next = OlmTestSupport.inDialog("User Management", JButton.class, b -> b.getText().startsWith("Next"));
        JTable table = OlmTestSupport.inDialog("User Management", JTable.class, t -> true);
        // Row 3 is the fourth seed user if the table keeps the seed's order. Waiting until it
        // reads Denied makes sure the access checks ran before Next is pressed.
        OlmTestSupport.until(() -> next.isEnabled() && "Denied".equals(table.getModel().getValueAt(3, 4)));
        SwingUtilities.invokeLater(next::doClick);
        // Pressing Next leads to a message box titled Info, which must be closed before
        // converting.
        SwingTestSupport.closeMessageBox("Info");
        // One progress row per allowed user, four here; the denied user gets no row.
        assertEquals("Completed,Completed,Completed,Completed", convert(frame));
        for (String upn : List.of("adele@contoso.example", "alex@contoso.example", "megan@contoso.example", "alexw@contoso.example")) {
            assertEquals(List.of("Plain hello"), subjects(upn, "Converted/Inbox"));
        }
        assertFalse(cloud.lists.containsKey("lee@contoso.example/mailFolders"));
    }

    @Test
    void signOutThenAnotherAccountMigratesIntoTheSecondAccount() throws Exception {
        MainFrame frame = OlmTestSupport.frame(sample);
        SwingTestSupport.onEdt(() -> {
            MainFrame.Email_clients.doClick();
            MainFrame.comboBox_ForClients.setSelectedItem("Outlook.com (Microsoft 365)");
            MainFrame.textField_username_p3.setText("megan@contoso.example");
        });
        // Signed in counts here as the Sign out button being visible.
        OlmTestSupport.signInPastMsalRace(MainFrame.btn_signout_p3::isVisible);
        SwingTestSupport.onEdt(() -> {
            // After signing out, the next sign-in must give the second account, and the migration
            // must land in that mailbox rather than the first one.
            MainFrame.btn_signout_p3.doClick();
            MainFrame.comboBox_ForClients.setSelectedItem("GoDaddy (Microsoft 365)");
            MainFrame.textField_username_p3.setText("adele@contoso.example");
        });
        OlmTestSupport.signInPastMsalRace(MainFrame.btn_signout_p3::isVisible);
        assertEquals("Completed", convert(frame));
        assertEquals(List.of("Plain hello"), subjects("adele@contoso.example", "Converted/Inbox"));
        assertTrue(folder("megan@contoso.example", "Converted") == null);
    }

    @Test
    void getAccessTokenPrintsTheSignedInUser() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Captures System.out with autoflush and restores it in finally, even when main throws.
        System.setOut(new PrintStream(out, true));
        try {
            GetAccessToken.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString().endsWith("adele@contoso.example" + System.lineSeparator()), out.toString());
    }

    @Test
    void folderMappingMigratesEachFileIntoItsMailboxes() throws Exception {
        MainFrame frame = signIn("adele@contoso.example", false);
        // Mode 1 leads to the Folder Mapping dialog.
        chooseMode(1);
        JButton save = OlmTestSupport.inDialog("Folder Mapping", JButton.class, b -> b.getText().startsWith("Save Mapping"));
        JTable table = OlmTestSupport.inDialog("Folder Mapping", JTable.class, t -> true);
        OlmTestSupport.until(save::isEnabled);
        SwingTestSupport.onEdt(() -> {
            // The editor of column 1 is a button; clicking it opens the MailboxSelectionDialog for
            // row 0.
            table.editCellAt(0, 1);
            ((JButton) table.getEditorComponent()).doClick();
        });
        MailboxSelectionDialog mailboxes = OlmTestSupport.findShowing(MailboxSelectionDialog.class);
        SwingTestSupport.onEdt(() -> {
            JTable users = SwingTestSupport.find(mailboxes, JTable.class, t -> true);
            for (int i = 0; i < users.getRowCount(); i++) {
                // Ticks only the unlicensed-but-allowed user and unticks every other row.
                users.getModel().setValueAt("megan@contoso.example".equals(users.getModel().getValueAt(i, 1)), i, 0);
            }
            SwingTestSupport.find(mailboxes, JButton.class, b -> "Apply".equals(b.getText())).doClick();
            // Opening the editor again, the cell must now show that user. The menu selection is
            // then cleared so no open popup is left when Save Mapping is pressed.
            table.editCellAt(0, 1);
            ((JButton) table.getEditorComponent()).doClick();
            assertEquals("megan@contoso.example", table.getValueAt(0, 1));
            MenuSelectionManager.defaultManager().clearSelectedPath();
            save.doClick();
        });
        assertEquals("Completed", convert(frame));
        // Only the mapped mailbox gets the file's folders; another licensed user gets no Converted
        // folder at all.
        assertEquals(List.of("Html news"), subjects("megan@contoso.example", "Converted/Inbox/Projects"));
        assertTrue(folder("alex@contoso.example", "Converted") == null);

        // Convert more with another file: the mapping names a file no longer listed
        File other = OlmTestSupport.sample().write(dir, "other.olm");
        SwingTestSupport.onEdt(() -> {
            // Remove All empties the file list before the second archive is added and its folders
            // are built.
            frame.btnNewConversion.doClick();
            SwingTestSupport.find(frame, JButton.class, b -> "Remove All".equals(b.getText())).doClick();
            frame.addOlmFiles(List.of(other), "Single Files");
            frame.buildFilesPathMaintain();
        });
        // The run reports a single progress row, which must read Failed.
        assertEquals("Failed", OlmTestSupport.convertAndWait(frame));
    }

    @Test
    void anotherUsersSignInDoesNotGetTheEarlierUsersToken() throws Exception {
        // The first user signs in first, so that a token exists which the second source must not
        // pick up.
        new AccessTokenServiceSource("megan@contoso.example").getAccessToken();
        AccessTokenServiceSource adele = new AccessTokenServiceSource("adele@contoso.example");
        adele.getAccessToken();
        assertEquals("adele@contoso.example", adele.getUserName());
    }

    @Test
    void csvImportMatchesUserPrincipalNamesAndDisplayNames() throws Exception {
        // A header row, then a principal name, a display name, and a principal name that is not in
        // the seed.
        Path csv = Files.writeString(dir.resolve("users.csv"), "User\nalex@contoso.example\nMegan Bowen\nnobody@contoso.example\n");
        signIn("adele@contoso.example", false);
        chooseMode(0);
        JRadioButton csvRadio = OlmTestSupport.inDialog("User Management", JRadioButton.class, b -> b.getText().equals("CSV Import"));
        JButton importCsv = OlmTestSupport.inDialog("User Management", JButton.class, b -> b.getText().equals("Import CSV"));
        SwingUtilities.invokeLater(() -> {
            // Both presses run in one event-thread task: choose CSV mode, then open the file
            // chooser, whose dialog blocks inside that click.
            csvRadio.doClick();
            importCsv.doClick();
        });
        JFileChooser chooser = OlmTestSupport.inDialog("Open", JFileChooser.class, c -> true);
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(csv.toFile());
            // approveSelection closes the chooser as if Open were pressed, and hands the file to
            // the import.
            chooser.approveSelection();
        });
        JTable table = OlmTestSupport.inDialog("User Management", JTable.class, t -> true);
        // Two rows are expected: the unknown name is dropped and the display name is matched to
        // its user. Waiting for row 1 to read Allowed lets its access check finish.
        OlmTestSupport.until(() -> table.getModel().getRowCount() == 2 && "Allowed".equals(table.getModel().getValueAt(1, 4)));
        List<Object> upns = List.of(table.getModel().getValueAt(0, 2), table.getModel().getValueAt(1, 2));
        // The order of the rows is not fixed, so only membership is checked.
        assertTrue(upns.containsAll(List.of("alex@contoso.example", "megan@contoso.example")), upns.toString());
        // Disposes the User Management dialog on the event thread, so no modal dialog is left for
        // the next test.
        SwingUtilities.invokeLater(() -> SwingUtilities.getWindowAncestor(table).dispose());
    }
}
