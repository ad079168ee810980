/*
 * Stand-in for Chilkat's com.chilkatsoft.CkImap (Chilkat is not served here):
 * the IMAP calls this project makes, handed to Jakarta Mail (Angus Mail's imap/imaps store).
 * Failures return false and leave their reason in lastErrorText(), as Chilkat does.
 */
package com.chilkatsoft;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class CkImap {

    private boolean ssl;
    private int port = 143;
    private String host;
    private Session session;
    private Store store;
    private Folder selected;
    private String lastError = "";
    private String authMethod = "LOGIN";

    public void put_Ssl(boolean ssl) {
        this.ssl = ssl;
    }

    public void put_Port(int port) {
        this.port = port;
    }

    /** "XOAUTH2": Login's password is an OAuth access token. */
    public void put_AuthMethod(String method) {
        authMethod = method;
    }

    /**
     * Only checks that a TCP connection to the host and port opens within 30 seconds, then closes
     * it and remembers the host name. Chilkat instead opens the IMAP session here, with TLS when
     * Ssl is set. In this stub the session, and any TLS, start only in Login.
     */
    public boolean Connect(String hostname) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(hostname, port), 30000);
            host = hostname;
            return true;
        } catch (Exception e) {
            return fail("Unable to connect to " + hostname + ":" + port + ": " + e.getMessage());
        }
    }

    public boolean Login(String user, String password) {
        try {
            Properties props = new Properties();
            props.put("mail.imap.ssl.enable", String.valueOf(ssl));
            if (authMethod.equalsIgnoreCase("XOAUTH2")) {
                props.put("mail.imap.auth.mechanisms", "XOAUTH2");
            }
            session = Session.getInstance(props);
            store = session.getStore("imap");
            store.connect(host, port, user, password);
            return true;
        } catch (Exception e) {
            store = null;
            return fail("Login failed: " + e.getMessage());
        }
    }

    public boolean Disconnect() {
        try {
            if (store != null) {
                store.close();
            }
            return true;
        } catch (Exception e) {
            return fail("Disconnect failed: " + e.getMessage());
        } finally {
            store = null;
            selected = null;
        }
    }

    /** The server's hierarchy separator. */
    public String get_SeparatorChar() {
        try {
            return String.valueOf(store.getDefaultFolder().getSeparator());
        } catch (Exception e) {
            fail("LIST failed: " + e.getMessage());
            return "/";
        }
    }

    public boolean SelectMailbox(String mailbox) {
        try {
            Folder folder = store.getFolder(mailbox);
            if (!folder.exists()) {
                return fail("Mailbox does not exist: " + mailbox);
            }
            if (selected != null && selected.isOpen()) {
                selected.close(false);
            }
            folder.open(Folder.READ_WRITE);
            selected = folder;
            return true;
        } catch (Exception e) {
            return fail("SelectMailbox failed: " + e.getMessage());
        }
    }

    public boolean CreateMailbox(String mailbox) {
        try {
            Folder folder = store.getFolder(mailbox);
            if (folder.exists()) {
                return fail("Mailbox already exists: " + mailbox);
            }
            if (!folder.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS)) {
                return fail("Cannot create mailbox: " + mailbox);
            }
            return true;
        } catch (Exception e) {
            return fail("CreateMailbox failed: " + e.getMessage());
        }
    }

    public boolean AppendMime(String mailbox, String mime) {
        try {
            Folder folder = store.getFolder(mailbox);
            MimeMessage message = new MimeMessage(session,
                    new ByteArrayInputStream(mime.getBytes(StandardCharsets.ISO_8859_1)));
            folder.appendMessages(new Message[] { message });
            return true;
        } catch (Exception e) {
            return fail("AppendMime failed: " + e.getMessage());
        }
    }

    public CkMessageSet GetAllUids() {
        try {
            CkMessageSet set = new CkMessageSet();
            UIDFolder uidFolder = (UIDFolder) selected;
            for (Message m : selected.getMessages()) {
                set.add(uidFolder.getUID(m));
            }
            return set;
        } catch (Exception e) {
            fail("GetAllUids failed: " + e.getMessage());
            return null;
        }
    }

    public CkEmail FetchSingle(long id, boolean bUid) {
        try {
            Message m = bUid ? ((UIDFolder) selected).getMessageByUID(id) : selected.getMessage((int) id);
            if (m == null) {
                fail("No message " + id);
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            m.writeTo(out);
            CkByteData data = new CkByteData();
            data.appendByteArray(out.toByteArray());
            CkEmail email = new CkEmail();
            return email.SetFromMimeBytes(data) ? email : null;
        } catch (Exception e) {
            fail("FetchSingle failed: " + e.getMessage());
            return null;
        }
    }

    public String lastErrorText() {
        return lastError;
    }

    private boolean fail(String error) {
        lastError = error;
        return false;
    }
}
