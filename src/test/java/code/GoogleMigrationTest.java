package code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.CloudStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Google Workspace migrations through the cloud stand-in (stubs/cloud), started in-process. */
class GoogleMigrationTest {

    @TempDir
    static Path dir;
    static CloudStandIn cloud;
    static Path keyFile;

    @BeforeAll
    static void start() throws Exception {
        cloud = CloudStandIn.start(Files.writeString(dir.resolve("seed.json"), Microsoft365MigrationTest.SEED));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\\n"
                + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\\n-----END PRIVATE KEY-----\\n";
        keyFile = Files.writeString(dir.resolve("key.json"), "{\"type\":\"service_account\",\"project_id\":\"olm\",\"private_key_id\":\"k1\","
                + "\"private_key\":\"" + pem + "\",\"client_email\":\"migrator@olm.iam.gserviceaccount.com\",\"client_id\":\"1\","
                + "\"token_uri\":\"https://oauth2.googleapis.com/token\"}");
    }

    @BeforeEach
    void emptyMailboxes() {
        cloud.lists.clear();
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    /** Signs the admin in with the key file and waits for the Workspace users dialog. */
    static MainFrame signIn(File olm) throws Exception {
        MainFrame frame = OlmTestSupport.frame(olm);
        SwingUtilities.invokeLater(() -> {
            MainFrame.Email_clients.doClick();
            MainFrame.comboBox_ForClients.setSelectedItem("Google Workspace");
            MainFrame.textField_username_p3.setText("adele@contoso.example");
            MainFrame.btn_Sign_p3.doClick();
        });
        choose("Service account key file", keyFile.toFile());
        OlmTestSupport.inDialog("Google Workspace Users", JTable.class, t -> true);
        return frame;
    }

    static void choose(String title, File file) throws Exception {
        JFileChooser chooser = OlmTestSupport.inDialog(title, JFileChooser.class, c -> true);
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Picks these users for the first file in GSuiteUserSelectionDialog, then Next and Convert. */
    static String migrateTo(MainFrame frame, List<String> users) throws Exception {
        SwingUtilities.invokeLater(() -> {
            MainFrame.gSuiteUsers.editCellAt(0, 2);
            ((JButton) MainFrame.gSuiteUsers.getEditorComponent()).doClick();
        });
        JTable table = OlmTestSupport.inDialog("Select GSuite Users", JTable.class, t -> true);
        JButton apply = OlmTestSupport.inDialog("Select GSuite Users", JButton.class, b -> "Apply".equals(b.getText()));
        JButton next = OlmTestSupport.inDialog("Google Workspace Users", JButton.class, b -> "Next >".equals(b.getText()));
        SwingTestSupport.onEdt(() -> {
            for (int i = 0; i < table.getRowCount(); i++) {
                table.setValueAt(users.contains(table.getValueAt(i, 1)), i, 0);
            }
            apply.doClick();
        });
        SwingTestSupport.onEdt(next::doClick);
        OlmTestSupport.until(() -> MainFrame.btn_converter.isEnabled() && MainFrame.panel_Options.isVisible());
        SwingTestSupport.onEdt(() -> MainFrame.textField_customfolder.setText("Converted"));
        return OlmTestSupport.convertAndWait(frame);
    }

    static List<Object> names(String key, String field) {
        return cloud.lists.getOrDefault(key, List.of()).stream().map(m -> m.get(field)).collect(Collectors.toList());
    }

    @Test
    void workspaceMigratesIntoEachChosenUserWithNestedLabels() throws Exception {
        MainFrame frame = signIn(OlmTestSupport.sample().write(dir, "sample.olm"));
        assertEquals("Completed,Completed", migrateTo(frame, List.of("adele@contoso.example", "alex@contoso.example")));
        for (String user : List.of("adele@contoso.example", "alex@contoso.example")) {
            List<Object> labels = names("g:" + user + "/labels", "name");
            assertTrue(labels.containsAll(List.of("Converted", "Converted/Inbox", "Converted/Inbox/Projects")), labels.toString());
            List<Map<String, Object>> mails = cloud.lists.get("g:" + user + "/messages");
            assertEquals(2, mails.size());
            String raw = new String(Base64.getUrlDecoder().decode(mails.get(0).get("raw").toString()));
            assertTrue(raw.contains("Subject: Plain hello"));
            Object inbox = cloud.lists.get("g:" + user + "/labels").stream().filter(l -> l.get("name").equals("Converted/Inbox")).findFirst().get().get("id");
            assertEquals(List.of(inbox), mails.get(0).get("labelIds"));
            Object calendar = cloud.lists.get("g:" + user + "/calendars").get(0).get("id");
            assertEquals(List.of("Team meeting"), names("g:" + user + "/" + calendar + "/events", "summary"));
            assertEquals(1, cloud.lists.get("g:" + user + "/contacts").size());
        }
    }

    @Test
    void gmailOAuthSignsInInTheBrowserAndMigratesUnderNestedLabels() throws Exception {
        MainFrame frame = OlmTestSupport.frame(OlmTestSupport.sample().write(dir, "sample.olm"));
        SwingUtilities.invokeLater(() -> {
            MainFrame.Email_clients.doClick();
            MainFrame.comboBox_ForClients.setSelectedItem("Gmail (OAuth 2.0)");
            MainFrame.textField_username_p3.setText("adele@contoso.example");
            MainFrame.btn_Sign_p3.doClick();
        });
        assertEquals("Completed", Microsoft365MigrationTest.convert(frame));
        List<Object> labels = names("g:adele@contoso.example/labels", "name");
        assertTrue(labels.containsAll(List.of("Converted", "Converted/Inbox", "Converted/Inbox/Projects")), labels.toString());
        assertEquals(2, cloud.lists.get("g:adele@contoso.example/messages").size());
    }

    @Test
    void aContactMetAgainGetsNoSecondCopy() throws Exception {
        String contact = "<contacts><contact><OPFContactCopyDisplayName>Carol King</OPFContactCopyDisplayName>"
                + "<OPFContactCopyEmailAddressList><contactEmailAddress OPFContactEmailAddressAddress=\"carol@x.example\"/>"
                + "</OPFContactCopyEmailAddressList></contact></contacts>";
        File olm = OlmTestSupport.olm().entry("Local/com.microsoft.__Contacts/Contacts/A.xml", contact)
                .entry("Local/com.microsoft.__Contacts/Contacts/Work/B.xml", contact).write(dir, "people.olm");
        MainFrame frame = signIn(olm);
        assertEquals("Completed", migrateTo(frame, List.of("alex@contoso.example")));
        List<Map<String, Object>> contacts = cloud.lists.get("g:alex@contoso.example/contacts");
        assertEquals(1, contacts.size());
        Map<?, ?> org = (Map<?, ?>) ((List<?>) contacts.get(0).get("organizations")).get(0);
        assertEquals("people.olmalex@contoso.example", org.get("name"));
    }

    @Test
    void csvImportOffersOnlyItsUsers() throws Exception {
        Path csv = Files.writeString(dir.resolve("users.csv"), "User\nalex@contoso.example\nMegan Bowen\n");
        signIn(OlmTestSupport.sample().write(dir, "sample.olm"));
        JButton importCsv = OlmTestSupport.inDialog("Google Workspace Users", JButton.class, b -> "Import CSV".equals(b.getText()));
        SwingUtilities.invokeLater(importCsv::doClick);
        choose("Open", csv.toFile());
        assertEquals("2 user(s) imported.", SwingTestSupport.closeMessageBox("CSV Import"));
        assertEquals(List.of("alex@contoso.example", "megan@contoso.example"),
                MainFrame.visibleGSuiteUsers.stream().map(u -> u.getPrimaryEmail()).collect(Collectors.toList()));
        assertTrue(MainFrame.csvImported);
        SwingUtilities.invokeLater(() -> SwingUtilities.getWindowAncestor(MainFrame.gSuiteUsers).dispose());
    }
}
