/*
 * Builds .olm zip archives in memory and drives MainFrame through conversions for the tests.
 * Entries are kept in insertion order, and the mail counter numbers each message so its entry and
 * attachment names are distinct; write then zips them to a file. The static helpers poll on the
 * event thread. until, with its two-minute limit, is the wait that the others rest on. frame,
 * convertAndWait and convert chain adding the file, pressing Convert, waiting for the end and
 * reading the statuses.
 */
package code;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds .olm archives in the layout of shared/OLM.md and runs conversions the way Convert does. */
final class OlmTestSupport {

    /**
     * Prefix of every message and attachment entry in the archive.
     */
    static final String ACCOUNT = "Accounts/me@x.example/";
    /**
     * The bytes stored for each HTML mail's inline image entry.
     */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    /**
     * Insertion order is the order entries are zipped; putting a name again replaces its bytes in
     * place.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<>();
    /**
     * Count of mails added so far; it numbers the next mail's entry and attachment names.
     */
    private int mails;

    private OlmTestSupport() {
    }

    static OlmTestSupport olm() {
        return new OlmTestSupport();
    }

    /** The archive of the tests: a plain mail with an attachment, an HTML mail with an inline image, an event, a contact. */
    static OlmTestSupport sample() {
        // Two mails, one in Inbox with the attachment notes.txt and one in Inbox/Projects with an
        // HTML body, then one calendar event and one contact. The tests rely on the subjects, the
        // event summary and the contact's display name given here.
        return olm()
                .mail("Inbox", "Plain hello", "2024-03-05T09:30:00", "Hello Bob\nFrom here on", null, "notes.txt", "attached notes".getBytes(StandardCharsets.UTF_8))
                .mail("Inbox/Projects", "Html news", "2024-04-01T10:00:00", "News text",
                        "<p>News <b>bold</b><img src=\"cid:logo1\"></p>", null, null)
                .entry("Local/com.microsoft.__Calendars/Calendar/Calendar.xml", "<appointments><appointment>"
                        + "<OPFCalendarEventCopySummary>Team meeting</OPFCalendarEventCopySummary>"
                        + "<OPFCalendarEventCopyLocation>Room 1</OPFCalendarEventCopyLocation>"
                        + "<OPFCalendarEventCopyStartTime>2024-03-06T10:00:00</OPFCalendarEventCopyStartTime>"
                        + "<OPFCalendarEventCopyEndTime>2024-03-06T11:00:00</OPFCalendarEventCopyEndTime>"
                        + "<OPFCalendarEventCopyOrganizer>ann@x.example</OPFCalendarEventCopyOrganizer>"
                        + "<OPFCalendarEventCopyDescriptionPlain>Agenda</OPFCalendarEventCopyDescriptionPlain>"
                        + "<OPFCalendarEventCopyAttendeeList><appointmentAttendee OPFCalendarAttendeeAddress=\"bob@x.example\" "
                        + "OPFCalendarAttendeeName=\"Bob\"/></OPFCalendarEventCopyAttendeeList></appointment></appointments>")
                .entry("Local/com.microsoft.__Contacts/Contacts/Contacts.xml", "<contacts><contact>"
                        + "<OPFContactCopyFirstName>Carol</OPFContactCopyFirstName><OPFContactCopyLastName>King</OPFContactCopyLastName>"
                        + "<OPFContactCopyDisplayName>Carol King</OPFContactCopyDisplayName>"
                        + "<OPFContactCopyEmailAddressList><contactEmailAddress OPFContactEmailAddressAddress=\"carol@x.example\"/>"
                        + "</OPFContactCopyEmailAddressList><OPFContactCopyBusinessCompany>Acme</OPFContactCopyBusinessCompany>"
                        + "<OPFContactCopyBusinessTitle>CTO</OPFContactCopyBusinessTitle>"
                        + "<OPFContactCopyBusinessPhone>+1 555 0100</OPFContactCopyBusinessPhone>"
                        + "<OPFContactCopyCellPhone>+1 555 0199</OPFContactCopyCellPhone></contact></contacts>");
    }

    OlmTestSupport entry(String name, String xml) {
        entries.put(name, xml.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** One mail; an HTML body gets the inline image logo1, an attachment name gets those bytes. */
    OlmTestSupport mail(String folder, String subject, String sent, String body, String html, String attachment, byte[] bytes) {
        // Incremented first, so the first mail is number 1. It is stored at ACCOUNT +
        // "com.microsoft.__Messages/Inbox/message_00001.xml", with its attachment at
        // "com.microsoft.__Attachments/1_notes.txt"; the second mail's image becomes "2_logo.png".
        mails++;
        StringBuilder list = new StringBuilder();
        if (attachment != null) {
            String url = ACCOUNT + "com.microsoft.__Attachments/" + mails + "_" + attachment;
            entries.put(url, bytes);
            // The attachment goes into the list ahead of the inline image when a mail has both.
            list.append("<messageAttachment OPFAttachmentName=\"").append(attachment)
                    .append("\" OPFAttachmentContentType=\"application/octet-stream\" OPFAttachmentURL=\"").append(url).append("\"/>");
        }
        if (html != null) {
            String url = ACCOUNT + "com.microsoft.__Attachments/" + mails + "_logo.png";
            entries.put(url, PNG);
            list.append("<messageAttachment OPFAttachmentName=\"logo.png\" OPFAttachmentContentType=\"image/png\" "
                    + "OPFAttachmentContentID=\"logo1\" OPFAttachmentURL=\"").append(url).append("\"/>");
        }
        // Subject, time and plain body go in unescaped, so they must not hold &, < or >. The HTML
        // body is escaped so it stays text inside its element. The message id combines the
        // subject's hash code and the sent time.
        String xml = "<emails><email><OPFMessageCopySubject>" + subject + "</OPFMessageCopySubject>"
                + "<OPFMessageCopySentTime>" + sent + "</OPFMessageCopySentTime>"
                + "<OPFMessageCopyMessageID>&lt;" + subject.hashCode() + "." + sent + "@x.example&gt;</OPFMessageCopyMessageID>"
                + "<OPFMessageCopyFromAddresses><emailAddress OPFContactEmailAddressAddress=\"ann@x.example\" OPFContactEmailAddressName=\"Ann\"/></OPFMessageCopyFromAddresses>"
                + "<OPFMessageCopyToAddresses><emailAddress OPFContactEmailAddressAddress=\"bob@x.example\" OPFContactEmailAddressName=\"Bob\"/></OPFMessageCopyToAddresses>"
                + "<OPFMessageCopyBody>" + body + "</OPFMessageCopyBody>"
                + (html == null ? "" : "<OPFMessageCopyHTMLBody>" + html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</OPFMessageCopyHTMLBody>")
                + "<OPFMessageCopyAttachmentList>" + list + "</OPFMessageCopyAttachmentList></email></emails>";
        // The %05d pad keeps message entries in numeric order when their names are sorted, up to
        // 99999 mails.
        return entry(ACCOUNT + "com.microsoft.__Messages/" + folder + "/message_" + String.format("%05d", mails) + ".xml", xml);
    }

    File write(Path dir, String name) throws IOException {
        File file = dir.resolve(name).toFile();
        // FileOutputStream replaces an existing file of that name, and try-with-resources finishes
        // and closes the zip even when a write throws.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return file;
    }

    /** A new window with the file added and its folders checked, as Add File(s) and Next leave it. */
    static MainFrame frame(File olm) throws Exception {
        // A one-slot array carries the frame out of the event-thread lambda.
        MainFrame[] frame = new MainFrame[1];
        SwingTestSupport.onEdt(() -> {
            frame[0] = new MainFrame();
            frame[0].addOlmFiles(java.util.List.of(olm), "Single Files");
            frame[0].buildFilesPathMaintain();
        });
        return frame[0];
    }

    /** Waits until the condition, read on the event thread, holds. */
    static void until(java.util.function.BooleanSupplier condition) throws Exception {
        // The limit is 120000 ms. The condition is read on the event thread at least once, then
        // again every 100 ms, until it holds or the time runs out.
        long end = System.currentTimeMillis() + 120000;
        boolean[] ok = new boolean[1];
        while (!ok[0] && System.currentTimeMillis() < end) {
            SwingTestSupport.onEdt(() -> ok[0] = condition.getAsBoolean());
            Thread.sleep(100);
        }
        // assertNotNull gets "" on success and null on time-out, so only a time-out fails, with
        // the message "timed out".
        assertNotNull(ok[0] ? "" : null, "timed out");
    }

    /**
     * Presses Sign in until signedIn holds. MSAL's interactive sign-in has a race (it can read its request's
     * future before setting it, a NullPointerException); a user presses Sign in again, and so does this.
     */
    static void signInPastMsalRace(java.util.function.BooleanSupplier signedIn) throws Exception {
        // Each attempt presses Sign in and waits for sign-in or an error box, then rechecks
        // signedIn on the event thread. A failed attempt must show a NullPointerException and
        // count below 3, so three presses are the most: the third failure breaks the assertion and
        // the test.
        for (int attempt = 1;; attempt++) {
            // invokeLater, since the click may block for the whole interactive sign-in.
            javax.swing.SwingUtilities.invokeLater(MainFrame.btn_Sign_p3::doClick);
            until(() -> signedIn.getAsBoolean() || SwingTestSupport.showing(activation.AllData.messageboxtitle));
            boolean[] ok = new boolean[1];
            SwingTestSupport.onEdt(() -> ok[0] = signedIn.getAsBoolean());
            if (ok[0]) {
                return;
            }
            String message = SwingTestSupport.closeMessageBox(activation.AllData.messageboxtitle);
            org.junit.jupiter.api.Assertions.assertTrue(attempt < 3 && message.contains("NullPointerException"), message);
        }
    }

    /** Waits for the showing dialog of that title to hold such a component, and returns it. */
    static <T extends java.awt.Component> T inDialog(String title, Class<T> type, java.util.function.Predicate<T> test) throws Exception {
        Object[] found = new Object[1];
        until(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                // Every showing dialog with the title is searched. If several share the title, the
                // last one scanned decides, even when it holds no match.
                if (w instanceof javax.swing.JDialog && w.isShowing() && title.equals(((javax.swing.JDialog) w).getTitle())) {
                    found[0] = SwingTestSupport.find((javax.swing.JDialog) w, type, test);
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The showing component of that class in any window (a popup's too). */
    static <T extends java.awt.Component> T findShowing(Class<T> type) throws Exception {
        Object[] found = new Object[1];
        until(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w.isShowing()) {
                    // A match in a later window replaces an earlier one, but a window without a
                    // match leaves an earlier match in place.
                    T c = SwingTestSupport.find(w, type, x -> x.isShowing());
                    found[0] = c != null ? c : found[0];
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Presses Convert and waits for the run's end; returns the progress rows' statuses. */
    static String convertAndWait(MainFrame frame) throws Exception {
        SwingTestSupport.onEdt(() -> MainFrame.btn_converter.doClick());
        // The New Conversion button becoming visible marks the end of the run.
        until(() -> frame.btnNewConversion.isVisible());
        StringBuilder statuses = new StringBuilder();
        SwingTestSupport.onEdt(() -> {
            // Column 3 of each progress row joined by commas; four rows give
            // "Completed,Completed,Completed,Completed".
            for (int i = 0; i < MainFrame.progressModel.getRowCount(); i++) {
                statuses.append(i == 0 ? "" : ",").append(MainFrame.progressModel.getValueAt(i, 3));
            }
            // Disposed here, so the caller gets only the statuses.
            frame.dispose();
        });
        return statuses.toString();
    }

    /**
     * Adds the file to a new window, picks the destination, sets the options, presses Convert and waits for the
     * end; returns the file's output root <destination>/Converted/OLM(Single Files)/<file name>.
     */
    static Path convert(File olm, String destination, Path out, Consumer<MainFrame> options) throws Exception {
        MainFrame frame = frame(olm);
        SwingTestSupport.onEdt(() -> {
            MainFrame.comboBox_ForClients.setSelectedItem(destination);
            MainFrame.tf_Destination_Location.setText(out.toString());
            MainFrame.textField_customfolder.setText("Converted");
            options.accept(frame);
        });
        String status = convertAndWait(frame);
        // For sample.olm under out this is out/Converted/OLM(Single Files)/sample. replace drops
        // every ".olm" in the name, not only the ending.
        Path root = out.resolve("Converted").resolve("OLM(Single Files)").resolve(olm.getName().replace(".olm", ""));
        // Passes only when the run reports exactly one row reading Completed; otherwise it fails
        // with the statuses.
        assertNotNull(status.equals("Completed") ? root : null, "conversion ended with " + status);
        return root;
    }

    static String read(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }
}
