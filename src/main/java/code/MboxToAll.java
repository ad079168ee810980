/*
 * Converts mails that are already parsed into each kind of output: local folder layouts, split PST
 * files, attachment files, document pages, CSV cells, duplicate keys, Microsoft 365 items sent
 * through the Graph client, and IMAP reconnects. State is shared through statics: pstPart here,
 * and MainFrame.pst and MainFrame.pstFile, which creatingFolderAccordingToDest opens per source
 * file and checkAndSplitPstIfNeeded replaces when a part fills. For a PST destination,
 * creatingFolderAccordingToDest must therefore run before any mail of that file is checked for
 * splitting. User choices, such as saving attachments, keeping them in the mail, or reusing an
 * existing PST, are read from MainFrame controls at each call rather than passed in.
 */
package code;

import activation.UtilityClass;

import com.aspose.email.Attachment;
import com.aspose.email.FileFormatVersion;
import com.aspose.email.FolderInfo;
import com.aspose.email.LinkedResource;
import com.aspose.email.MailAddress;
import com.aspose.email.MailAddressCollection;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiCalendar;
import com.aspose.email.MapiContact;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiRecipient;
import com.aspose.email.PersonalStorage;
import com.aspose.email.SaveOptions;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.chilkatsoft.CkImap;
import com.microsoft.graph.models.Attendee;
import com.microsoft.graph.models.AttendeeType;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.Contact;
import com.microsoft.graph.models.DateTimeTimeZone;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.Event;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Location;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.SingleValueLegacyExtendedProperty;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.SingleValueLegacyExtendedPropertyCollectionPage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

/** Conversion helpers that OlmToAll calls for every mail. */
public class MboxToAll {

    // Outlook's limit for a Unicode PST; a PST part is closed before it passes this size
    static long maxPstSize = 50L * 1024 * 1024 * 1024;
    /**
     * Number of the PST part now being written for the current source file. It is reset to 1 when
     * the file's folder is created and raised by one on each split, so the first split produces
     * the suffix _Part2.
     */
    static int pstPart = 1;

    /**
     * Destination names that mean a remote mailbox, not a local folder. They are matched
     * case-insensitively by isMailService.
     */
    static final String[] MAIL_SERVICES = { "Microsoft 365", "Outlook.com (Microsoft 365)", "GoDaddy (Microsoft 365)",
            "Gmail (OAuth 2.0)", "Gmail (App Authentication)", "Google Workspace", "IMAP Server" };

    /**
     * Returns true when the destination equals any of the listed names, ignoring case, so "imap
     * server" also counts as a mail service.
     */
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
        // The custom folder name is cleaned for Windows and is used both as the local parent
        // folder and as the mailbox root for services.
        String custom = OlmToAll.sanitizeForWindows(MainFrame.textField_customfolder.getText().trim());
        if (isMailService(destination)) {
            return custom;
        }
        String fname = OlmToAll.sanitizeForWindows(UtilityClass.FileNameWithoutExtension(curr).trim());
        // Builds the marker folder name from the source type and the type, so a type of "Single
        // Files" gives a name like OLM(Single Files).
        String marker = MainFrame.sourceType + "(" + type + ")";
        File base = new File(new File(destinationPath, custom), marker);
        File root;
        // Thunderbird needs the .sbd layout. The empty files created beside each .sbd directory
        // stand in for the mbox files of the marker and of the source file.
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
        // A PST destination gets a fresh store per source file, named after the file, and the part
        // counter restarts at 1.
        if (destination.equalsIgnoreCase("Outlook Data File (.PST)")) {
            pstPart = 1;
            MainFrame.pstFile = new File(root, fname + ".pst");
            // An existing PST is opened and appended to only when the reuse option is selected and
            // the file already exists; otherwise a new Unicode store is created at that path.
            MainFrame.pst = MainFrame.chckPre.isSelected() && MainFrame.pstFile.exists()
                    ? PersonalStorage.fromFile(MainFrame.pstFile.getAbsolutePath())
                    : PersonalStorage.create(MainFrame.pstFile.getAbsolutePath(), FileFormatVersion.Unicode);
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
        // The mail's size is estimated from its EML serialization, because the PST itself gives no
        // size for a single mail before it is added.
        ByteArrayOutputStream eml = new ByteArrayOutputStream();
        message.save(eml, SaveOptions.getDefaultEml());
        long size = eml.size();
        // A mail larger than a whole part could never fit, so it is flagged and the current folder
        // is returned unchanged.
        if (size > maxPstSize) {
            System.err.println("⚠ Mail larger than a PST part, skipped: " + message.getSubject());
            OlmToAll.overSized = true;
            return targetFolder;
        }
        // The estimate is compared with the PST's current length on disk. For example, a 49.9 GiB
        // file plus a 200 MiB mail passes 50 GiB and forces a split, while a 100 MiB mail would
        // still fit.
        if (MainFrame.pstFile.length() + size <= maxPstSize) {
            return targetFolder;
        }
        // The full store is disposed before the next one is created, so only one PST is held open.
        // The new part is placed in destinationPath as <fname>_Part<n>.pst.
        MainFrame.pst.dispose();
        pstPart++;
        MainFrame.pstFile = new File(destinationPath, fname + "_Part" + pstPart + ".pst");
        MainFrame.pst = PersonalStorage.create(MainFrame.pstFile.getAbsolutePath(), FileFormatVersion.Unicode);
        System.out.println("📦 New PST part: " + MainFrame.pstFile.getAbsolutePath());
        // The mail's folder path is rebuilt inside the new part, so the mail lands in the same
        // folder as it would have in the earlier part.
        return OlmToAll.getOrCreatePstFolder(MainFrame.pst, MainFrame.pst.getRootFolder(), folderPath);
    }

    /** The base file name of one mail: its subject and date. */
    public static String namingconventionmail(MailMessage message) {
        // A null or blank subject becomes "No Subject". Otherwise the trimmed subject is cut to
        // 100 characters to keep file names short.
        String subject = message.getSubject() == null || message.getSubject().isBlank() ? "No Subject" : message.getSubject().trim();
        if (subject.length() > 100) {
            subject = subject.substring(0, 100);
        }
        if (message.getDate() == null) {
            return subject;
        }
        // The time pattern has no colons, so the name stays valid on Windows. A mail without a
        // date is named by its subject alone.
        return subject + " " + new SimpleDateFormat("yyyy-MM-dd HHmmss").format(message.getDate());
    }

    /** EML and MSG: saves the attachments apart or drops them, as the options say; the mail keeps its file. */
    public static File handleAttachmentAndGetOutputFile(MailMessage message, String outputPath, File outFile) {
        // With the "with" option, attachments are written to disk and also stay in the mail. With
        // the "without" option, they are removed from the message before it is saved. With neither
        // option, the mail is left as it is.
        if (MainFrame.chckbxSaveAttachment.isSelected() && MainFrame.attWith.isSelected()) {
            saveAttachmentsFromMessage(message, outputPath, null);
        } else if (MainFrame.chckbxSaveAttachment.isSelected() && MainFrame.attWitho.isSelected()) {
            message.getAttachments().clear();
        }
        return outFile;
    }

    /** Writes the mail's attachments into <outputPath>/Attachments. */
    public static void saveAttachmentsFromMessage(MailMessage message, String outputPath, String destination) {
        // Does nothing for a mail without attachments, so no empty Attachments folder is created.
        if (message.getAttachments() != null && !message.getAttachments().isEmpty()) {
            writeAttachments(message.getAttachments(), new File(outputPath, "Attachments"));
        }
    }

    /** IMAP: attachments too big to append are kept in Documents/OLM to all attachments. */
    public static void saveAttachmentsToLocal_UsingAsposeAttachment(List<Attachment> attachments) {
        writeAttachments(attachments, new File(System.getProperty("user.home") + File.separator + "Documents", "OLM to all attachments"));
    }

    /**
     * Each attachment gets a name that is cleaned for Windows, with "attachment" used when it has
     * none. A write failure is logged, and the remaining attachments are still written.
     */
    private static void writeAttachments(List<Attachment> attachments, File dir) {
        dir.mkdirs();
        for (Attachment att : attachments) {
            String name = OlmToAll.sanitizeForWindows(att.getName() == null ? "attachment" : att.getName());
            File out = new File(dir, name);
            // The numeric suffix is always built from the original name and placed before the last
            // dot. If a.txt exists, the next file is a_1.txt, then a_2.txt. A name with no dot, or
            // with a leading dot only, gets the suffix at the end.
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

    /**
     * Inserts HTML into the document and falls back to plain text when the builder rejects it; a
     * null body writes nothing.
     */
    public static void safeInsertHtml(DocumentBuilder builder, String html) {
        if (html == null) {
            return;
        }
        try {
            builder.insertHtml(html);
        } catch (Exception e) {
            Logger.log(e);
            // The fallback replaces every tag with a space, so "<b>Hi</b>" is written as " Hi ".
            builder.writeln(html.replaceAll("<[^>]+>", " "));
        }
    }

    /** An image or text attachment as a document; null where it cannot be shown. */
    public static Document convertAttachmentToPdf(Attachment att) throws IOException {
        return partToDocument(att.getName(), att.getContentType().getMediaType(), att);
    }

    public static Document convertLinkedResourceToPdf(LinkedResource res) throws IOException {
        // For a linked resource, the title comes from the name parameter of its content type.
        return partToDocument(res.getContentType().getName(), res.getContentType().getMediaType(), res);
    }

    /**
     * Renders one MIME part as a short document: a bold "Attachment:" title followed by the image,
     * or by the text.
     */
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
            // Text parts are always decoded as UTF-8, whatever charset the part declares.
            builder.writeln(bytes.toString(StandardCharsets.UTF_8));
        }
        return doc;
    }

    /** A CSV cell: never null, within a spreadsheet cell's 32,767 characters. */
    public static String safeExcelString(String value) {
        // Null becomes an empty cell. A 40,000-character value is cut to its first 32,767
        // characters.
        if (value == null) {
            return "";
        }
        return value.length() > 32767 ? value.substring(0, 32767) : value;
    }

    public static String cleanValue(String value) {
        // Collapses every run of whitespace, including line breaks, to one space and trims the
        // ends, so "a \n  b " becomes "a b".
        return value == null ? "" : value.replaceAll("\\s+", " ").trim();
    }

    public static String cleanValue(MailAddressCollection addresses) {
        if (addresses == null) {
            return "";
        }
        // Joins only the bare addresses, without display names, using "; ". A null collection
        // gives an empty string.
        return addresses.stream().map(MailAddress::getAddress).collect(Collectors.joining("; "));
    }

    /** A hash that is equal for the same mail: message id, sender, subject, date and body. */
    public static String duplicacyMail(MailMessage message) {
        // The fields are joined with line breaks so that neighbouring values cannot run together.
        // A missing sender or date becomes an empty field, while a null id, subject or body is
        // rendered as "null" by string concatenation; in every case the same mail still yields the
        // same key.
        String key = message.getMessageId() + "\n" + (message.getFrom() == null ? "" : message.getFrom().getAddress()) + "\n"
                + message.getSubject() + "\n" + (message.getDate() == null ? "" : message.getDate().getTime()) + "\n"
                + message.getBody();
        try {
            // Returns the SHA-256 digest as 64 lowercase hex characters. A platform without
            // SHA-256 turns the checked exception into an IllegalStateException.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Formats elapsed time as HH:MM:SS. For example, 3,725,000 ms is 3,725 s, shown as 01:02:05.
     * Hours do not wrap, so 90,000 s is shown as 25:00:00.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** A copy of the mail whose attachments are only those of keep. */
    public static MailMessage rebuildMessageWithoutAttachments(MailMessage message, List<Attachment> keep) throws IOException {
        // The copy is parsed back from the serialized EML bytes, so clearing its attachment list
        // leaves the original message's attachments in place.
        ByteArrayOutputStream eml = new ByteArrayOutputStream();
        message.save(eml, SaveOptions.getDefaultEml());
        MailMessage copy = MailMessage.load(new ByteArrayInputStream(eml.toByteArray()));
        copy.getAttachments().clear();
        copy.getAttachments().addAll(keep);
        return copy;
    }

    // ---------- Microsoft 365 ----------

    /** The id of the user's calendar of that name, made where missing. */
    public static String getOrCreateCalendar(String userId, String name, String accessToken) {
        // Only the first page of calendars returned by Graph is searched, and names must match
        // exactly, including case.
        for (com.microsoft.graph.models.Calendar c : MainFrame.graphClient.users(userId).calendars().buildRequest().get().getCurrentPage()) {
            if (name.equals(c.name)) {
                return c.id;
            }
        }
        com.microsoft.graph.models.Calendar calendar = new com.microsoft.graph.models.Calendar();
        calendar.name = name;
        return MainFrame.graphClient.users(userId).calendars().buildRequest().post(calendar).id;
    }

    /**
     * The item must be a calendar, or the cast throws ClassCastException. Every recipient becomes
     * a required attendee.
     */
    public static void saveOlmCalendarToOffice365(MapiMessage mapiMsg, String userId, String calendarId) {
        MapiCalendar cal = (MapiCalendar) mapiMsg.toMapiMessageItem();
        Event event = new Event();
        event.subject = cal.getSubject();
        event.body = itemBody(cal.getBody(), false);
        event.start = graphTime(cal.getStartDate());
        // An appointment with no end date is given an end equal to its start.
        event.end = graphTime(cal.getEndDate() != null ? cal.getEndDate() : cal.getStartDate());
        if (cal.getLocation() != null) {
            event.location = new Location();
            event.location.displayName = cal.getLocation();
        }
        event.attendees = new ArrayList<>();
        for (MapiRecipient r : mapiMsg.getRecipients()) {
            Attendee a = new Attendee();
            a.emailAddress = emailAddress(r.getEmailAddress(), r.getDisplayName());
            a.type = AttendeeType.REQUIRED;
            event.attendees.add(a);
        }
        MainFrame.graphClient.users(userId).calendars(calendarId).events().buildRequest().post(event);
    }

    /**
     * The item must be a contact. Only the first e-mail address and the business phone are carried
     * over, each as a one-element list.
     */
    public static void saveOlmContactToOffice365(MapiMessage mapiMsg, String userId) {
        MapiContact con = (MapiContact) mapiMsg.toMapiMessageItem();
        Contact contact = new Contact();
        contact.givenName = con.getNameInfo().getGivenName();
        contact.surname = con.getNameInfo().getSurname();
        contact.displayName = con.getNameInfo().getDisplayName();
        if (con.getElectronicAddresses().getEmail1() != null) {
            contact.emailAddresses = List.of(emailAddress(con.getElectronicAddresses().getEmail1().getEmailAddress(), contact.displayName));
        }
        contact.companyName = con.getProfessionalInfo().getCompanyName();
        contact.jobTitle = con.getProfessionalInfo().getTitle();
        if (con.getTelephones().getBusinessTelephoneNumber() != null) {
            contact.businessPhones = List.of(con.getTelephones().getBusinessTelephoneNumber());
        }
        contact.mobilePhone = con.getTelephones().getMobileTelephoneNumber();
        MainFrame.graphClient.users(userId).contacts().buildRequest().post(contact);
    }

    /** The mail, with its sender, recipients, date, body and attachments, into that folder of the mailbox. */
    public static void processMailMessage(File curr, String type, String destinationPath, MailMessage message, String userId,
            String folderId, boolean flag, String destination) throws IOException {
        Message mail = new Message();
        mail.subject = message.getSubject();
        // The HTML body is sent when the mail has one; otherwise the plain text is sent with the
        // TEXT body type.
        mail.body = itemBody(message.isBodyHtml() ? message.getHtmlBody() : message.getBody(), message.isBodyHtml());
        if (message.getFrom() != null) {
            mail.from = recipient(message.getFrom());
            // The From address is also used as the sender, so the mailbox shows the original
            // author rather than the account doing the import.
            mail.sender = mail.from;
        }
        mail.toRecipients = recipients(message.getTo());
        mail.ccRecipients = recipients(message.getCC());
        mail.bccRecipients = recipients(message.getBcc());
        if (message.getDate() != null) {
            // The sent and received times are both set to the mail's own date in UTC.
            mail.sentDateTime = OffsetDateTime.ofInstant(message.getDate().toInstant(), ZoneOffset.UTC);
            mail.receivedDateTime = mail.sentDateTime;
        }
        mail.internetMessageId = message.getMessageId();
        // The mail is stored as read and carries a single extended property under the name
        // notDraft, so imported mail does not show up as unread new mail.
        mail.isRead = true;
        SingleValueLegacyExtendedProperty notDraft = new SingleValueLegacyExtendedProperty();
        notDraft.id = "Integer 0x0E07";
        notDraft.value = "1";
        mail.singleValueExtendedProperties = new SingleValueLegacyExtendedPropertyCollectionPage(List.of(notDraft), null);
        List<com.microsoft.graph.models.Attachment> files = new ArrayList<>();
        // Regular attachments are uploaded unless the "without attachments" option is selected.
        // Linked resources are always uploaded, as inline parts with their content ids.
        if (!(MainFrame.chckbxSaveAttachment.isSelected() && MainFrame.attWitho.isSelected())) {
            for (Attachment att : message.getAttachments()) {
                files.add(fileAttachment(att, att.getName(), null));
            }
        }
        for (LinkedResource res : message.getLinkedResources()) {
            files.add(fileAttachment(res, res.getContentType().getName(), res.getContentId()));
        }
        if (!files.isEmpty()) {
            mail.hasAttachments = true;
            mail.attachments = new AttachmentCollectionPage(files, null);
        }
        MainFrame.graphClient.users(userId).mailFolders(folderId).messages().buildRequest().post(mail);
    }

    /**
     * Reads the whole part into memory and wraps it as a Graph file attachment. It is marked
     * inline only when a content id is given, so that HTML cid: references still resolve.
     */
    private static FileAttachment fileAttachment(com.aspose.email.AttachmentBase part, String name, String contentId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        part.save(bytes);
        FileAttachment file = new FileAttachment();
        file.oDataType = "#microsoft.graph.fileAttachment";
        file.name = name == null ? "attachment" : name;
        file.contentType = part.getContentType().getMediaType();
        file.contentBytes = bytes.toByteArray();
        file.contentId = contentId;
        file.isInline = contentId != null;
        return file;
    }

    private static ItemBody itemBody(String content, boolean html) {
        ItemBody body = new ItemBody();
        body.contentType = html ? BodyType.HTML : BodyType.TEXT;
        body.content = content == null ? "" : content;
        return body;
    }

    private static DateTimeTimeZone graphTime(java.util.Date date) {
        DateTimeTimeZone time = new DateTimeTimeZone();
        // LocalDateTime.toString gives ISO text without an offset. The separate "UTC" zone tells
        // Graph how to read it. A null date throws here.
        time.dateTime = java.time.LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC).toString();
        time.timeZone = "UTC";
        return time;
    }

    private static EmailAddress emailAddress(String address, String name) {
        EmailAddress e = new EmailAddress();
        e.address = address;
        e.name = name;
        return e;
    }

    private static Recipient recipient(MailAddress address) {
        Recipient r = new Recipient();
        r.emailAddress = emailAddress(address.getAddress(), address.getDisplayName());
        return r;
    }

    /**
     * Expects a non-null collection and maps each address to a Graph recipient, keeping its
     * display name.
     */
    private static List<Recipient> recipients(MailAddressCollection addresses) {
        return addresses.stream().map(MboxToAll::recipient).collect(Collectors.toList());
    }

    // ---------- IMAP ----------

    /** Connects and logs in again (an Office 365 token refreshed first) and selects the mailbox. */
    public static boolean reconnectImap(CkImap imap, String secret, int port, boolean ssl, String user, String clientId,
            String mailbox) {
        // Any old session is closed first, and SSL and the port are set before Connect so that the
        // new session uses them.
        imap.Disconnect();
        imap.put_Ssl(ssl);
        imap.put_Port(port);
        String password = secret;
        // A client id means OAuth. A refreshed access token replaces the secret, is stored in
        // MainFrame.secret for later calls, and is used as an XOAUTH2 password. If the refresh
        // fails, the method returns false without connecting.
        if (clientId != null) {
            try {
                password = GetAccessToken.getRefreshAccessToken();
            } catch (Exception e) {
                Logger.log(e);
                return false;
            }
            MainFrame.secret = password;
            imap.put_AuthMethod("XOAUTH2");
        }
        // The steps are chained, so login runs only after a successful connect, and the mailbox is
        // selected only after a successful login. The host is read from the domain field every
        // time.
        boolean ok = imap.Connect(MainFrame.textField_domain_name_p3.getText().trim()) && imap.Login(user, password)
                && imap.SelectMailbox(mailbox);
        if (!ok) {
            System.err.println("❌ IMAP reconnect failed: " + imap.lastErrorText());
        }
        return ok;
    }

}
