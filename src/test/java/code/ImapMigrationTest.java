package code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.CloudStandIn;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IMAP migrations into GreenMail, in-process; Office 365 through the sign-in stand-in and XOAUTH2. */
class ImapMigrationTest {

    @TempDir
    static Path dir;
    static File sample;
    static GreenMail imap;

    @BeforeAll
    static void start() throws Exception {
        sample = OlmTestSupport.sample().write(dir, "sample.olm");
        imap = new GreenMail(new ServerSetup(3143, "127.0.0.1", "imap"));
        imap.start();
        imap.setUser("bob@x.example", "bob@x.example", "secret-pw");
    }

    @AfterAll
    static void stop() {
        imap.stop();
    }

    static MainFrame signIn(String host, String port, String user, String password) throws Exception {
        MainFrame frame = OlmTestSupport.frame(sample);
        SwingTestSupport.onEdt(() -> {
            MainFrame.Email_clients.doClick();
            MainFrame.comboBox_ForClients.setSelectedItem("IMAP Server");
            MainFrame.textField_domain_name_p3.setText(host);
            MainFrame.tf_portNo_p3.setText(port);
            MainFrame.textField_username_p3.setText(user);
            MainFrame.passwordField_p3.setText(password);
            if (!host.equals("outlook.office365.com")) {
                MainFrame.btn_Sign_p3.doClick();
            }
        });
        if (host.equals("outlook.office365.com")) {
            OlmTestSupport.signInPastMsalRace(() -> MainFrame.btn_converter.isEnabled());
        }
        return frame;
    }

    static String convert(MainFrame frame) throws Exception {
        OlmTestSupport.until(() -> MainFrame.btn_converter.isEnabled() && MainFrame.panel_Options.isVisible());
        SwingTestSupport.onEdt(() -> MainFrame.textField_customfolder.setText("Converted"));
        return OlmTestSupport.convertAndWait(frame);
    }

    static Store store(String user, String password, int port, boolean ssl) throws Exception {
        Properties props = new Properties();
        props.put("mail.imap.ssl.enable", String.valueOf(ssl));
        Store store = Session.getInstance(props).getStore("imap");
        store.connect("127.0.0.1", port, user, password);
        return store;
    }

    @Test
    void migrationCreatesTheFolderTreeAndAppendsTheMails() throws Exception {
        assertEquals("Completed", convert(signIn("localhost", "3143", "bob@x.example", "secret-pw")));
        Store store = store("bob@x.example", "secret-pw", 3143, false);
        Folder inbox = store.getFolder("Converted.Inbox");
        inbox.open(Folder.READ_ONLY);
        Message[] mails = inbox.getMessages();
        assertEquals(1, mails.length);
        assertEquals("Plain hello", mails[0].getSubject());
        assertEquals(1, FileConversionTest.countParts(new MimeMessage((MimeMessage) mails[0]), Part.ATTACHMENT));
        assertEquals(1, store.getFolder("Converted.Inbox.Projects").getMessageCount());
        store.close();
    }

    @Test
    void aWrongPasswordIsRefusedAndNothingIsAppended() throws Exception {
        imap.setUser("eve@x.example", "eve@x.example", "right-pw");
        signIn("localhost", "3143", "eve@x.example", "wrong-pw");
        assertTrue(SwingTestSupport.closeMessageBox(activation.AllData.messageboxtitle).startsWith("Sign-in failed: Login failed"));
        SwingTestSupport.onEdt(() -> assertFalse(MainFrame.btn_converter.isEnabled()));
        Store store = store("eve@x.example", "right-pw", 3143, false);
        assertEquals(1, store.getDefaultFolder().list().length);
        store.close();
    }

    @Test
    void office365SignsInWithMicrosoftAndLogsInWithXoauth2() throws Exception {
        CloudStandIn cloud = CloudStandIn.start(Files.writeString(dir.resolve("seed.json"), Microsoft365MigrationTest.SEED));
        System.setProperty("greenmail.tls.keystore.file", Path.of("stubs/cloud/keystore.p12").toAbsolutePath().toString());
        GreenMail office = new GreenMail(new ServerSetup(993, "127.0.0.1", "imaps"));
        office.getManagers().getUserManager().setAuthRequired(false);
        office.start();
        try {
            assertEquals("Completed", convert(signIn("outlook.office365.com", "993", "", "")));
            assertEquals("adele@contoso.example", MainFrame.input_userName);
            assertEquals(1, office.getManagers().getImapHostManager()
                    .getFolder(office.getManagers().getUserManager().getUser("adele@contoso.example"), "Converted.Inbox").getMessageCount());
        } finally {
            office.stop();
            cloud.stop();
        }
    }
}
