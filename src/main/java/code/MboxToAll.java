package code;

import activation.UtilityClass;

import com.aspose.email.Attachment;
import com.aspose.email.FileFormatVersion;
import com.aspose.email.FolderInfo;
import com.aspose.email.LinkedResource;
import com.aspose.email.MailAddress;
import com.aspose.email.MailAddressCollection;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;
import com.aspose.email.PersonalStorage;
import com.aspose.email.SaveOptions;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.chilkatsoft.CkImap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

/** Conversion helpers that OlmToAll calls for every mail. */
public class MboxToAll {

    // Outlook's limit for a Unicode PST; a PST part is closed before it passes this size
    static long maxPstSize = 50L * 1024 * 1024 * 1024;
    static int pstPart = 1;

    static final String[] MAIL_SERVICES = { "Microsoft 365", "Outlook.com (Microsoft 365)", "GoDaddy (Microsoft 365)",
            "Gmail (OAuth 2.0)", "Gmail (App Authentication)", "Google Workspace", "IMAP Server" };

    static boolean isMailService(String destination) {
        for (String s : MAIL_SERVICES) {
            if (s.equalsIgnoreCase(destination)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The output root of one file: for files <destination>/<custom folder>/OLM(Single Files or Folder)/<file name>
     * (Thunderbird: OLM(Single Files).sbd/<file name>.sbd beside their mbox files); for a mail service the root
     * folder / label path inside the mailbox (the custom folder name).
     */
    public static String creatingFolderAccordingToDest(File curr, String destination, String destinationPath, String type,
            String userId) throws IOException {
        String custom = OlmToAll.sanitizeForWindows(MainFrame.textField_customfolder.getText().trim());
        if (isMailService(destination)) {
            return custom;
        }
        String fname = OlmToAll.sanitizeForWindows(UtilityClass.FileNameWithoutExtension(curr).trim());
        String marker = MainFrame.sourceType + "(" + type + ")";
        File base = new File(new File(destinationPath, custom), marker);
        File root;
        if (destination.equalsIgnoreCase("Mozilla Thunderbird")) {
            File sbd = new File(base.getParentFile(), marker + ".sbd");
            root = new File(sbd, fname + ".sbd");
            root.mkdirs();
            new File(base.getParentFile(), marker).createNewFile();
            new File(sbd, fname).createNewFile();
        } else {
            root = new File(base, fname);
            root.mkdirs();
        }
        if (destination.equalsIgnoreCase("Outlook Data File (.PST)")) {
            pstPart = 1;
            MainFrame.filechk = new File(root, fname + ".pst");
            MainFrame.pst = MainFrame.chckPre.isSelected() && MainFrame.filechk.exists()
                    ? PersonalStorage.fromFile(MainFrame.filechk.getAbsolutePath())
                    : PersonalStorage.create(MainFrame.filechk.getAbsolutePath(), FileFormatVersion.Unicode);
        }
        return root.getAbsolutePath();
    }

    /** The file's folder in the PST: every file has a PST of its own, so its root. */
    public static FolderInfo rebuildHierarchy(File curr, FolderInfo root, String type) {
        return root;
    }

    /**
     * Starts the next PST part when this mail would take the current one past maxPstSize, and returns the
     * mail's folder there; a mail that alone passes the limit sets OlmToAll.overSized.
     */
    public static FolderInfo checkAndSplitPstIfNeeded(File curr, String destinationPath, String fname, FolderInfo targetFolder,
            String type, boolean flag, MailMessage message, String folderPath) throws IOException {
        ByteArrayOutputStream eml = new ByteArrayOutputStream();
        message.save(eml, SaveOptions.getDefaultEml());
        long size = eml.size();
        if (size > maxPstSize) {
            System.err.println("⚠ Mail larger than a PST part, skipped: " + message.getSubject());
            OlmToAll.overSized = true;
            return targetFolder;
        }
        if (MainFrame.filechk.length() + size <= maxPstSize) {
            return targetFolder;
        }
        MainFrame.pst.dispose();
        pstPart++;
        MainFrame.filechk = new File(destinationPath, fname + "_Part" + pstPart + ".pst");
        MainFrame.pst = PersonalStorage.create(MainFrame.filechk.getAbsolutePath(), FileFormatVersion.Unicode);
        System.out.println("📦 New PST part: " + MainFrame.filechk.getAbsolutePath());
        return OlmToAll.getOrCreatePstFolder(MainFrame.pst, MainFrame.pst.getRootFolder(), folderPath);
    }

    /** The base file name of one mail: its subject and date. */
    public static String namingconventionmail(MailMessage message) {
        String subject = message.getSubject() == null || message.getSubject().isBlank() ? "No Subject" : message.getSubject().trim();
        if (subject.length() > 100) {
            subject = subject.substring(0, 100);
        }
        if (message.getDate() == null) {
            return subject;
        }
        return subject + " " + new SimpleDateFormat("yyyy-MM-dd HHmmss").format(message.getDate());
    }

    /** EML and MSG: saves the attachments apart or drops them, as the options say; the mail keeps its file. */
    public static File handleAttachmentAndGetOutputFile(MailMessage message, String outputPath, File outFile) {
        if (MainFrame.chckbxSaveAttachment.isSelected() && MainFrame.attWith.isSelected()) {
            saveAttachmentsFromMessage(message, outputPath, null);
        } else if (MainFrame.chckbxSaveAttachment.isSelected() && MainFrame.attWitho.isSelected()) {
            message.getAttachments().clear();
        }
        return outFile;
    }

    /** Writes the mail's attachments into <outputPath>/Attachments. */
    public static void saveAttachmentsFromMessage(MailMessage message, String outputPath, String destination) {
        if (message.getAttachments() != null && !message.getAttachments().isEmpty()) {
            writeAttachments(message.getAttachments(), new File(outputPath, "Attachments"));
        }
    }

    /** IMAP: attachments too big to append are kept in Documents/OLM to all attachments. */
    public static void saveAttachmentsToLocal_UsingAsposeAttachment(List<Attachment> attachments) {
        writeAttachments(attachments, new File(System.getProperty("user.home") + File.separator + "Documents", "OLM to all attachments"));
    }

    private static void writeAttachments(List<Attachment> attachments, File dir) {
        dir.mkdirs();
        for (Attachment att : attachments) {
            String name = OlmToAll.sanitizeForWindows(att.getName() == null ? "attachment" : att.getName());
            File out = new File(dir, name);
            for (int i = 1; out.exists(); i++) {
                int dot = name.lastIndexOf('.');
                out = new File(dir, dot > 0 ? name.substring(0, dot) + "_" + i + name.substring(dot) : name + "_" + i);
            }
            try (FileOutputStream fos = new FileOutputStream(out)) {
                att.save(fos);
            } catch (IOException e) {
                Logger.log(e);
                System.err.println("❌ Failed to save attachment: " + out.getAbsolutePath());
            }
        }
    }

    public static void safeInsertHtml(DocumentBuilder builder, String html) {
        if (html == null) {
            return;
        }
        try {
            builder.insertHtml(html);
        } catch (Exception e) {
            Logger.log(e);
            builder.writeln(html.replaceAll("<[^>]+>", " "));
        }
    }

    /** An image or text attachment as a document; null where it cannot be shown. */
    public static Document convertAttachmentToPdf(Attachment att) throws IOException {
        return partToDocument(att.getName(), att.getContentType().getMediaType(), att);
    }

    public static Document convertLinkedResourceToPdf(LinkedResource res) throws IOException {
        return partToDocument(res.getContentType().getName(), res.getContentType().getMediaType(), res);
    }

    private static Document partToDocument(String name, String mediaType, com.aspose.email.AttachmentBase part) throws IOException {
        boolean image = mediaType.startsWith("image/");
        if (!image && !mediaType.startsWith("text/")) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        part.save(bytes);
        Document doc = new Document();
        DocumentBuilder builder = new DocumentBuilder(doc);
        builder.getFont().setBold(true);
        builder.writeln("Attachment: " + (name == null ? "" : name));
        builder.getFont().setBold(false);
        if (image) {
            builder.insertImage(bytes.toByteArray());
        } else {
            builder.writeln(bytes.toString(StandardCharsets.UTF_8));
        }
        return doc;
    }

    /** A CSV cell: never null, within a spreadsheet cell's 32,767 characters. */
    public static String safeExcelString(String value) {
        if (value == null) {
            return "";
        }
        return value.length() > 32767 ? value.substring(0, 32767) : value;
    }

    public static String cleanValue(String value) {
        return value == null ? "" : value.replaceAll("\\s+", " ").trim();
    }

    public static String cleanValue(MailAddressCollection addresses) {
        if (addresses == null) {
            return "";
        }
        return addresses.stream().map(MailAddress::getAddress).collect(Collectors.joining("; "));
    }

    /** A hash that is equal for the same mail: message id, sender, subject, date and body. */
    public static String duplicacyMail(MailMessage message) {
        String key = message.getMessageId() + "\n" + (message.getFrom() == null ? "" : message.getFrom().getAddress()) + "\n"
                + message.getSubject() + "\n" + (message.getDate() == null ? "" : message.getDate().getTime()) + "\n"
                + message.getBody();
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** A copy of the mail whose attachments are only those of keep. */
    public static MailMessage rebuildMessageWithoutAttachments(MailMessage message, List<Attachment> keep) throws IOException {
        ByteArrayOutputStream eml = new ByteArrayOutputStream();
        message.save(eml, SaveOptions.getDefaultEml());
        MailMessage copy = MailMessage.load(new ByteArrayInputStream(eml.toByteArray()));
        copy.getAttachments().clear();
        copy.getAttachments().addAll(keep);
        return copy;
    }

    // ---------- Microsoft 365 ----------

    public static String getOrCreateCalendar(String userId, String name, String accessToken) throws Exception {
        throw new UnsupportedOperationException("Microsoft 365 calendars are not wired yet");
    }

    public static void saveOlmCalendarToOffice365(MapiMessage mapiMsg, String userId, String calendarId) throws Exception {
        throw new UnsupportedOperationException("Microsoft 365 events are not wired yet");
    }

    public static void saveOlmContactToOffice365(MapiMessage mapiMsg, String userId) throws Exception {
        throw new UnsupportedOperationException("Microsoft 365 contacts are not wired yet");
    }

    public static void processMailMessage(File curr, String type, String destinationPath, MailMessage message, String userId,
            String folderId, boolean flag, String destination) throws Exception {
        throw new UnsupportedOperationException("Microsoft 365 mails are not wired yet");
    }

    // ---------- IMAP ----------

    public static boolean reconnectImap(CkImap imap, String secret, int port, boolean ssl, String user, String clientId,
            String mailbox) {
        throw new UnsupportedOperationException("IMAP reconnect is not wired yet");
    }

}
