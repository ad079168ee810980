/*
 * Converts the folders of one OLM mailbox file into a single chosen target: per-message files
 * (EML, MSG, PNG, DOCX, PDF, ICS, VCF), an appended CSV, MBOX or Thunderbird archives, a PST, or
 * uploads to Microsoft 365, Gmail/Google Workspace or an IMAP server. OlmToFileFormatConversion
 * walks the folder entries kept in MainFrame.filesPathMaintain for the file and prepares a
 * matching container for each folder. It then passes each message through resume-skip, date
 * filter, duplicate check and progress recording before a destination branch writes it. Static
 * fields such as count_destination, skip, rowIndex, db and CONTACT_CACHE are reset or reassigned
 * by each call and read across its nested loops. The remaining methods clean folder and file
 * names, find or create PST folders, wrap text onto images, classify MAPI items by message class
 * and create People API contacts.
 */
package code;

import activation.AllData;
import activation.UtilityClass;

import com.aspose.cells.Encoding;
import com.aspose.cells.TxtSaveOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.email.Attachment;
import com.aspose.email.FolderInfo;
import com.aspose.email.LinkedResource;
import com.aspose.email.MailAddress;
import com.aspose.email.MailAddressCollection;
import com.aspose.email.MailConversionOptions;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiCalendar;
import com.aspose.email.MapiContact;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiNote;
import com.aspose.email.MapiRecipient;
import com.aspose.email.MapiTask;
import com.aspose.email.MboxrdStorageWriter;
import com.aspose.email.OlmFolder;
import com.aspose.email.OlmStorage;
import com.aspose.email.PersonalStorage;
import com.aspose.email.SaveOptions;
import com.aspose.email.system.exceptions.NullReferenceException;
import com.aspose.pdf.facades.PdfContentEditor;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.ImportFormatMode;
import com.aspose.words.SaveFormat;
import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkEmail;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.Biography;
import com.google.api.services.people.v1.model.EmailAddress;
import com.google.api.services.people.v1.model.Name;
import com.google.api.services.people.v1.model.Organization;
import com.google.api.services.people.v1.model.Person;
import com.google.api.services.people.v1.model.PhoneNumber;
import com.microsoft.graph.models.MailFolder;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import mbox.validation.MboxProcessingDB;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * Has no instance state: the conversion shares data between its loops and its Swing callbacks
 * through these static fields and through MainFrame's static fields.
 */
public class OlmToAll {

     /**
      * Counts every message the iterator hands back across all folders of the current OLM file,
      * including ones later skipped by resume, filter or duplicate checks. It is reset to zero at
      * the start of each conversion, shown as the numerator of the progress label, stored as
      * progress when a PDF part is written, and compared with AllData.demoCount to end demo runs.
      */
     static int count_destination;
     /**
      * Row of MainFrame.progressModel that belongs to userId when the run is per user (Microsoft
      * 365 without app authentication, or Google Workspace); -1 means no row was found and the
      * conversion returns. Other runs write their progress to row 0 instead, and the Swing lambdas
      * below read this field when they run on the event thread.
      */
     public static int rowIndex = -1;
     /**
      * Number of messages of the current folder that an earlier run already handled, loaded from
      * the database only when the resume checkbox (chckPre) is ticked; messages whose position in
      * the folder is at most this value are counted but not written. It keeps its last value
      * between folders and calls, but it is only read under chckPre.
      */
     static int skip=0;
     /**
      * Replaced with a new MboxProcessingDB at the start of each conversion; the instance calls
      * below go through it, while hasPreviousMigrationforOLM is called statically on the class.
      */
     public static MboxProcessingDB db= new MboxProcessingDB();
     /**
      * Cleared before each message is read; the PST branch reads it right after
      * MboxToAll.checkAndSplitPstIfNeeded returns and, when it is true, moves on without adding
      * the message.
      */
     static boolean overSized = false;
     /**
      * Maps a lowercased email address to the Person the People API returned when that contact was
      * created, so a later contact with the same address goes to the label-update path instead of
      * creating another Person. It is cleared at the start of each conversion, so the lookup only
      * spans one OLM file, and contacts with no email are never stored in it.
      */
     static final Map<String, Person> CONTACT_CACHE = new HashMap<>();
    /**
     * Runs the whole conversion of OLM file curr into the target named by destination. type
     * selects which entries of MainFrame.filesPathMaintain.get(curr) are processed (their first
     * element must equal it, ignoring case). destination_path is first replaced by
     * MboxToAll.creatingFolderAccordingToDest and then used as the base for every folder, and
     * userId picks the progress row and the cloud account. Returns early when the file has no
     * folder mapping or the user's progress row is missing; once opened, the OlmStorage is
     * disposed in the finally block on every exit.
     */
    @SuppressWarnings("deprecation")
    public static void OlmToFileFormatConversion(File curr, String destination, String destination_path, String type, 
           FolderInfo folder,String userId) throws Exception {
       long currentSizeBytes = 0;
       // Hashes of messages already seen in the current folder when duplicate removal is on
       // without MBOX merging; it is cleared as each folder path is rebuilt, so duplicates are
       // only detected within one folder.
       Set<String> seenHashes  = new HashSet<>();
       // Reused per message in one-PDF-per-message mode: cleared and refilled with the current
       // message's attachments right before they are embedded into that message's PDF.
       List<Attachment> allAttachments = new ArrayList<>();
       List<LinkedResource> allLinkedResources = new ArrayList<>();
          // Attachments and inline resources collected for the PDF batch being built in merged-PDF
          // mode. When a part is written, only the entries that belonged to that part are embedded
          // and removed, and the rest stay for the next part.
          ArrayList<Attachment> batchAttachments = new ArrayList<>();
        ArrayList<LinkedResource> batchInlineResources = new ArrayList<>();
             // Resetting the counter makes the first calendar item of this file create a new
             // calendar in the Microsoft 365 and Google branches; later items reuse that calendar.
             MainFrame.IcsCount=0;
       count_destination=0;
       // Google calendar id returned when the first appointment of this file is handled, then
       // reused for every later appointment in the same call.
       String icsCalendarId = null;
        // The merged PDF batch used when chckbxSavePdf is ticked. Each message's document is
        // appended until the estimated size would pass MainFrame.maxPdfSize; the batch is then
        // saved as a part and restarted, and the last batch of a folder is saved after its message
        // loop.
        Document mergedDoc = null;
        // Date filter bounds from the UI; both are read only when chckbx_Mail_Filter is ticked.
        Date startDate = MainFrame.mailfilterstartdate;
        Date endDate = MainFrame.mailfilterenddate;
        // Used only for the free-space check before each message, so that check measures the
        // volume of the path typed in the destination field.
        File selectedFolder = new File(MainFrame.tf_Destination_Location.getText().trim());
        String attachmentPath = null;
        OlmStorage storage = null;
        Font unicodeFont = new Font("Arial Unicode MS", Font.PLAIN, 14);
        int counter = 1;
     
        String gmailLabelId="";
        CONTACT_CACHE.clear();
        // Base name of the OLM file without extension; it names MBOX archives and split parts, and
        // prefixes the root-level PST folders for calendar, contact, task and note items.
        String fileNameForMbox = UtilityClass.FileNameWithoutExtension(curr).trim();
        try {

            // A Font built for a family that is not installed reports another family name, so this
            // check switches to the logical Dialog font when Arial Unicode MS is missing.
            if (unicodeFont == null || !unicodeFont.getFamily().equals("Arial Unicode MS")) {

                unicodeFont = new Font("Dialog", Font.PLAIN, 14);
            }
            // Picks the database scope for this run. Local-file destinations and the IMAP server
            // get "ROOT", Microsoft 365 with delegated authentication and Google Workspace use the
            // admin custom name stored for userId, and the remaining cloud destinations keep
            // whatever customIdForDb already held.
            if (!destination.equalsIgnoreCase("Microsoft 365") && !destination.equalsIgnoreCase("Outlook.com (Microsoft 365)") && !destination.equalsIgnoreCase("GoDaddy (Microsoft 365)") && !destination.equalsIgnoreCase("Gmail (App Authentication)") && !destination.equalsIgnoreCase("Gmail (OAuth 2.0)") && !destination.equalsIgnoreCase("Google Workspace")) {
                MainFrame.customIdForDb = "ROOT";
            } else if (destination.equalsIgnoreCase("Microsoft 365") && !MainFrame.isAppAuth || destination.equalsIgnoreCase("Google Workspace")) {
                MainFrame.customIdForDb = MainFrame.adminCustomName.get(userId);
            }
             // From here on destination_path is the folder or label base returned by
             // MboxToAll.creatingFolderAccordingToDest, and every database key below is built from
             // this new value.
             destination_path = MboxToAll.creatingFolderAccordingToDest(curr, destination, destination_path, type, userId);

            // Opened before the mapping check, so the early return below still reaches the finally
            // block that disposes it.
            storage = new OlmStorage(curr.getAbsolutePath());

            if (!MainFrame.filesPathMaintain.containsKey(curr)) {
                System.err.println("⚠ No OLM folder mapping found.");
                return;
            }
            // A new database helper for each conversion; the resume, upsert, progress and
            // completion calls below all go through it.
            db=new  MboxProcessingDB();

            // Per-user runs must have a progress row. contains is a substring test, so the first
            // row whose column 1 text includes userId is used; without any match the method
            // returns before touching any folder.
            if (destination.equalsIgnoreCase("Microsoft 365") && !MainFrame.isAppAuth || destination.equalsIgnoreCase("Google Workspace")) {
                rowIndex = -1;
                for (int i = 0; i < MainFrame.progressModel.getRowCount(); i++) {
                    Object val = MainFrame.progressModel.getValueAt(i, 1);
                    if (val != null && val.toString().contains(userId)) {
                        rowIndex = i;
                        break;
                    }
                }

                if (rowIndex == -1) {
                    System.err.println("⚠️ No table row found for user: " + userId);
                    return;
                }

            }

            // Each entry holds the item type at index 0 and the slash-separated OLM folder path at
            // index 1.
            ArrayList<ArrayList<String>> folderList
                    = MainFrame.filesPathMaintain.get(curr);

            // Used only as the denominator of the progress label;
            // MainFrame.getTotalOlmMessageCount is given the storage's full folder hierarchy
            // rather than the selected entries.
            int totalMailCount = MainFrame.getTotalOlmMessageCount(
                    storage.getFolderHierarchy()
            );
            for (ArrayList<String> folderEntry : folderList) {

                // The stop flags are checked before each folder, each path segment and each
                // message; a stop inside the message loop still lets the end-of-folder saves run
                // before this check ends the outer loop.
                if (MainFrame.stop || MainFrame.userStop) {
                    break;
                }

              // Only entries whose first element equals type, ignoring case, are converted in this
              // call.
              if(!folderEntry.get(0).equalsIgnoreCase(type)){
                  continue;
              }
                String olmFolderPath = folderEntry.get(1);
                // Set after the resume scan for existing split files has run once for this folder,
                // so later messages keep the index that scan found.
                boolean mboxSkipMerge = false;

                // The loop below rebuilds the OLM path while dropping empty segments, so
                // "Inbox//Work/" becomes "Inbox/Work". That normalized runningPath is the key for
                // the folder lookup, the database rows and the destination names.
                String[] pathParts = olmFolderPath.split("/");
                StringBuilder runningPath = new StringBuilder();
                // One MBOX writer per folder for the unsplit modes; it is created on the first
                // message and disposed after the folder's message loop.
                MboxrdStorageWriter writer = null;
                // Number used in the next merged-PDF part name, which is curr's name plus "_Part"
                // plus this number; it restarts at 1 for each folder.
                int fileIndexForPdf = 1;
                int mailCountInFolder = 0;
                long currentSize = 0;
                // Approximate bytes of the messages waiting in messageBuffer for the next
                // size-split MBOX part; maxSize is the part limit taken from
                // MainFrame.maxMboxSize.
                long bufferedSize = 0;
                long maxSize = MainFrame.maxMboxSize;
                // Index of the next "_Split_" MBOX part. In resume mode it is replaced by one more
                // than the highest index already on disk, or by 0 when no split file exists.
                int mboxFileIndex = 1;
                // Numbers the separate files written for single messages larger than maxSize,
                // starting at 1 for each folder.
                int oversizedAttachIndex = 1;
                // Messages held for the next size-split MBOX part; whatever is left after the
                // message loop is written as one final part.
                List<MailMessage> messageBuffer = new ArrayList<>();

                for (String part : pathParts) {
                    // Clearing here, inside the segment loop, empties the duplicate set at the
                    // start of every folder, so duplicate detection without merging never crosses
                    // folders.
                    seenHashes.clear();
                    if (MainFrame.stop || MainFrame.userStop) {
                        break;
                    }

                    if (part == null || part.trim().isEmpty()) {
                        continue;
                    }

                    if (runningPath.length() > 0) {
                        runningPath.append("/");
                    }

                    runningPath.append(part);
                }

                // Resolve final OLM folder
                OlmFolder olmFolder
                        = MainFrame.findOlmFolder(
                                storage.getFolderHierarchy(),
                                runningPath.toString()
                        );

                // A path that no longer resolves in the storage is passed over without any
                // database record or output.
                if (olmFolder == null) {
                    continue;
                }
                if (MainFrame.chckPre.isSelected()) {
                    if (!destination.equalsIgnoreCase("Microsoft 365") && !destination.equalsIgnoreCase("IMAP Server") && !destination.equalsIgnoreCase("Outlook.com (Microsoft 365)") && !destination.equalsIgnoreCase("GoDaddy (Microsoft 365)") && !destination.equalsIgnoreCase("Gmail (App Authentication)") && !destination.equalsIgnoreCase("Gmail (OAuth 2.0)") && !destination.equalsIgnoreCase("Google Workspace")) {
                        boolean exists = MboxProcessingDB.hasPreviousMigrationforOLM(curr.getAbsolutePath(), runningPath.toString(), destination, destination_path, MainFrame.customIdForDb);
                        if (exists) {
                            skip = db.getSkipCounterforOLM(curr.getAbsolutePath(), runningPath.toString(), destination_path, MainFrame.customIdForDb);

                        } else {
                            skip = 0;
                        }
                    } else {
                        boolean exists = MboxProcessingDB.hasPreviousMigrationforOLM(curr.getAbsolutePath(), runningPath.toString(), destination, userId + "/" + destination_path, MainFrame.customIdForDb);
                        if (exists) {
                            skip = db.getSkipCounterforOLM(curr.getAbsolutePath(), runningPath.toString(), userId + "/" + destination_path, MainFrame.customIdForDb);

                        } else {
                            skip = 0;
                        }

                    }

                }
                // The folder's record is written and given its default state before any message is
                // processed, using the same key shape as the resume lookup above.
                if (!destination.equalsIgnoreCase("Microsoft 365") && !destination.equalsIgnoreCase("IMAP Server") && !destination.equalsIgnoreCase("Outlook.com (Microsoft 365)") && !destination.equalsIgnoreCase("GoDaddy (Microsoft 365)") && !destination.equalsIgnoreCase("Gmail (App Authentication)") && !destination.equalsIgnoreCase("Gmail (OAuth 2.0)") && !destination.equalsIgnoreCase("Google Workspace")) {
                    db.upsertFileforOLM(curr.getAbsolutePath(), runningPath.toString(), MainFrame.getFileCreationDate(curr.getAbsolutePath()), destination, destination_path, MainFrame.customIdForDb);
                    db.markDefaultforOLM(curr.getAbsolutePath(), runningPath.toString(), destination_path, MainFrame.customIdForDb);
                } else {
                    db.upsertFileforOLM(curr.getAbsolutePath(), runningPath.toString(), MainFrame.getFileCreationDate(curr.getAbsolutePath()), destination, userId + "/" + destination_path, MainFrame.customIdForDb);
                    db.markDefaultforOLM(curr.getAbsolutePath(), runningPath.toString(), userId + "/" + destination_path, MainFrame.customIdForDb);

                }
                // Each segment has \ / : * ? " < > | replaced with "_" and the segments are joined
                // with the platform separator, so "Inbox/Q1:Q2" becomes "Inbox\Q1_Q2" on Windows;
                // the branches below build their containers from this value.
                String sanitizedPath
                        = Arrays.stream(runningPath.toString().split("/"))
                                .map(s -> s.replaceAll("[\\\\/:*?\"<>|]", "_"))
                                .collect(Collectors.joining(File.separator));

                FolderInfo targetFolder = null;
                File thunderbirdMboxFile = null;
                String outputPath;

                // Any failure while preparing the target container is logged and the folder's
                // messages then go to destination_path itself, as set in the catch below.
                try {

                    // Thunderbird layout: every segment becomes an empty mailbox file, and every
                    // segment except the last also gets a sibling "<name>.sbd" directory that
                    // holds the next level. For "Inbox\Work" under base B this creates B/Inbox,
                    // B/Inbox.sbd and B/Inbox.sbd/Work; outputPath ends as B/Inbox.sbd and
                    // thunderbirdMboxFile as B/Inbox.sbd/Work, which the MBOX branch then writes
                    // into.
                    if (destination.equalsIgnoreCase("Mozilla Thunderbird")) {
                        File currentBase = new File(destination_path);
                        String[] parts = sanitizedPath.split(Pattern.quote(File.separator));

                        for (int i = 0; i < parts.length; i++) {
                            String part = parts[i].trim();
                            if (part.isEmpty()) {
                                continue;
                            }

                            File mboxFile = new File(currentBase, part);
                            if (!mboxFile.exists()) {
                                mboxFile.createNewFile();
                                System.out.println("📦 Created Thunderbird MBOX: " + mboxFile.getAbsolutePath());
                            }

                            thunderbirdMboxFile = mboxFile;

                            // create .sbd ONLY if there are more folders after this one
                            if (i < parts.length - 1) {
                                File sbdDir = new File(currentBase, part + ".sbd");
                                if (!sbdDir.exists()) {
                                    sbdDir.mkdirs();
                                    System.out.println("📁 Created Thunderbird .sbd: " + sbdDir.getAbsolutePath());
                                }
                                currentBase = sbdDir;
                            }
                        }

                        outputPath = currentBase.getAbsolutePath();

                    } else if (destination.equalsIgnoreCase("Outlook Data File (.PST)")) {

                        // The PST target mirrors the OLM path under the root of MainFrame.pst,
                        // matched case-insensitively by getOrCreatePstFolder, while outputPath
                        // stays the base destination path.
                        folder = MboxToAll.rebuildHierarchy(curr, MainFrame.pst.getRootFolder(), type);
                        targetFolder = getOrCreatePstFolder(MainFrame.pst, MainFrame.pst.getRootFolder(), runningPath.toString());
                        outputPath = destination_path;

                    } else if (destination.equalsIgnoreCase("Gmail (OAuth 2.0)") || destination.equalsIgnoreCase("Gmail (App Authentication)") || destination.equalsIgnoreCase("Google Workspace")) {
                        // Gmail labels use "/" between levels, so backslashes are turned back into
                        // slashes first. Every segment, including those of destination_path, is
                        // passed through sanitizeForGmail, and the id returned by
                        // MboxToGSuite.ensureLabelExists is used for every upload from this
                        // folder.
                        sanitizedPath = sanitizedPath.replace('\\', '/');
                        outputPath = destination_path + "/" + sanitizedPath;

                        String[] partsLabel = outputPath.split(Pattern.quote("/"));
                        ArrayList<String> tempList = new ArrayList<>();
                        for (int i = 0; i < partsLabel.length; i++) {
                            tempList.add(sanitizeForGmail(partsLabel[i]));
                        }
                        gmailLabelId = MboxToGSuite.ensureLabelExists(
                                MainFrame.gmailModernAuth,
                                userId,
                                tempList
                        );

                    } else if (destination.equalsIgnoreCase("IMAP Server")) {

                        // The IMAP mailbox path is built one segment at a time with the server
                        // delimiter in MainFrame.destinationDelim, each segment cleaned by
                        // sanitizeForImap. validParent holds the deepest mailbox reached so far,
                        // which the failure cases below fall back to.
                        sanitizedPath = sanitizedPath.replace('\\', '/');
                        outputPath = destination_path.replace("/", MainFrame.destinationDelim);

                        String[] partsLabel = sanitizedPath.split(Pattern.quote("/"));
                        String validParent = outputPath;

                        for (String part : partsLabel) {

                            String cleanPart = sanitizeForImap(part);
                            String newPath = outputPath.isEmpty()
                                    ? cleanPart
                                    : outputPath + MainFrame.destinationDelim + cleanPart;

                            // A successful select means the mailbox exists and nothing is created;
                            // otherwise the loop below keeps calling CreateMailbox until one of
                            // its outcomes ends it.
                            if (!MainFrame.imap.SelectMailbox(newPath)) {
                                boolean renamedTried = false;
                                while (true) {
                                    boolean ok = MainFrame.imap.CreateMailbox(newPath);

                                    if (ok) {
                                        System.out.println("✅ Created folder: " + newPath);
                                        outputPath = newPath;
                                        validParent = newPath;
                                        break;
                                    }

                                    String errLower = MainFrame.imap.lastErrorText().toLowerCase();

                                    // Network issue → wait & retry same folder
                                    if (isNetworkError(errLower)) {
                                        // A network error blocks here, polling checkInternet every
                                        // 2 seconds with no upper limit, and then retries the same
                                        // CreateMailbox call.
                                        System.out.println("🌐 Network issue — waiting...");
                                        while (true) {
                                            if (checkInternet()) {
                                                break;
                                            }
                                            Thread.sleep(2000);
                                        }
                                        continue; // retry same folder
                                    }

                                    // Folder already exists
                                    if (errLower.contains("already exists")) {
                                        // When the server reports that the mailbox already exists
                                        // it is selected; if that select also fails, outputPath
                                        // stays where it was.
                                        if (MainFrame.imap.SelectMailbox(newPath)) {
                                            outputPath = newPath;
                                            validParent = newPath;
                                        }
                                        break;
                                    }

                                    // Path too long → STOP going deeper
                                    if (errLower.contains("too large") || errLower.contains("name is too large")) {

                                        System.err.println("⛔ Path too long, using parent: " + validParent);

                                        // Use last valid folder as final mailbox
                                        outputPath = validParent;
                                        break;
                                    }

                                    // Rename fallback, tried only once
                                    if (!renamedTried && (errLower.contains("name not allowed")
                                            || errLower.contains("cannot create")
                                            || errLower.contains("invalid")
                                            || errLower.contains("whitespace"))) {

                                        // The rename is tried once per segment: a rejected "Work"
                                        // under parent P is retried as P plus the delimiter plus
                                        // "Work_copy", and if that also fails one of the other
                                        // outcomes takes over.
                                        renamedTried = true;
                                        newPath = validParent + MainFrame.destinationDelim + cleanPart + "_copy";
                                        continue;
                                    }

                                    // Any other error → fall back to the last valid folder
                                    System.err.println("❌ IMAP error, skipping folder: " + newPath);
                                    System.err.println(MainFrame.imap.lastErrorText());
                                    outputPath = validParent;
                                    break;

                                }
                            } else {
                                outputPath = newPath;
                                validParent = newPath;
                            }
                          
                        }

                    } else if (destination.equalsIgnoreCase("Microsoft 365") || destination.equalsIgnoreCase("Outlook.com (Microsoft 365)") || destination.equalsIgnoreCase("GoDaddy (Microsoft 365)")) {

                        // parentFolderId starts from MainFrame.foldForOffice, and the branch
                        // stores the chosen folder id back there because processMailMessage later
                        // receives MainFrame.foldForOffice as its target.
                        String currentPath = destination_path;
                        String parentFolderId = MainFrame.foldForOffice;

                        System.out.println("this is running part  " + runningPath);

                        if (MainFrame.MappedMailboxes.isSelected()) {

                            // The whole running path is compared, so only a single-segment folder
                            // such as "Sent Items" maps onto the well-known folder "sentitems"; a
                            // nested path like "Inbox/Work" never matches and is created as an
                            // ordinary folder.
                            String normalized = runningPath.toString().trim().toLowerCase();
                            System.out.println("Normalized label part: " + normalized);

                            String wellKnownFolder = switch (normalized) {
                                case "inbox" ->
                                    "inbox";

                                case "sent", "sent items", "sent mail", "sent messages" ->
                                    "sentitems";

                                case "drafts", "draft" ->
                                    "drafts";

                                case "deleted items", "deleted", "trash", "bin", "wastebasket" ->
                                    "deleteditems";

                                case "junk", "junk e-mail", "spam", "bulk mail" ->
                                    "junkemail";

                                case "archive", "archived", "all mail" ->
                                    "archive";

                                case "outbox" ->
                                    "outbox";
                                case "conversation history" ->
                                    "conversationhistory";

                                case "calendar", "calendars" ->
                                    "calendar";

                                case "contacts", "address book" ->
                                    "contacts";

                                case "notes" ->
                                    "notes";

                                case "journal" ->
                                    "journal";

                                case "tasks", "to-do", "todo" ->
                                    "tasks";

                                default ->
                                    null;
                            };
                            if (wellKnownFolder != null) {
                                // Well-known folder ids are cached in MainFrame.folderIdCache
                                // under userId plus "/" plus the well-known name, so each is
                                // fetched from Graph only while its key is missing.
                                String cacheKey = userId + "/" + wellKnownFolder;

                                if (!MainFrame.folderIdCache.containsKey(cacheKey)) {
                                    try {
                                        MailFolder sysFolder = MainFrame.graphClient.users(userId).mailFolders(wellKnownFolder).buildRequest().get();
                                        System.out.println(
                                                "Mapped Gmail label '" + runningPath.toString()
                                                + "' to Outlook folder '" + wellKnownFolder
                                                + "' for user " + userId
                                        );

                                        MainFrame.folderIdCache.put(cacheKey, sysFolder.id);
                                    } catch (Exception e) {
                                        System.err.println(
                                                "⚠️ Failed to fetch system folder '"
                                                + wellKnownFolder + "': " + e.getMessage()
                                        );
                                        // This continue belongs to the folder loop, so when the
                                        // well-known folder cannot be fetched the whole OLM folder
                                        // is skipped.
                                        continue;
                                    }
                                }

                                parentFolderId = MainFrame.folderIdCache.get(cacheKey);
                                MainFrame.foldForOffice = parentFolderId;

                            } else {
                                // Ordinary folders are created under destination_path + "/" +
                                // runningPath, for example "OLM/Inbox/Work", and the id is cached
                                // under userId + "/" + that path, so creation is only attempted
                                // when the key is missing.
                                currentPath
                                        = currentPath.isEmpty()
                                        ? runningPath.toString()
                                        : currentPath + "/" + runningPath.toString();

                                String cacheKey = userId + "/" + currentPath;

                                if (!MainFrame.folderIdCache.containsKey(cacheKey)) {
                                    parentFolderId
                                            = MainFrame.createMailFolderForUser(MainFrame.graphClient, userId, currentPath, MainFrame.isAppAuth);

                                    MainFrame.folderIdCache.put(cacheKey, parentFolderId);
                                } else {
                                    parentFolderId
                                            = MainFrame.folderIdCache.get(cacheKey);
                                }

                                MainFrame.foldForOffice = parentFolderId;
                            }

                        } else {

                            // Without mailbox mapping every folder, including Inbox and Sent, is
                            // recreated under destination_path with the same cache rule as above.
                            currentPath
                                    = currentPath.isEmpty()
                                    ? runningPath.toString()
                                    : currentPath + "/" + runningPath.toString();

                            String cacheKey = userId + "/" + currentPath;

                            if (!MainFrame.folderIdCache.containsKey(cacheKey)) {

                                parentFolderId
                                        = MainFrame.createMailFolderForUser(
                                                MainFrame.graphClient,
                                                userId,
                                                currentPath,
                                                MainFrame.isAppAuth
                                        );

                                MainFrame.folderIdCache.put(cacheKey, parentFolderId);
                            } else {
                                parentFolderId
                                        = MainFrame.folderIdCache.get(cacheKey);
                            }

                            MainFrame.foldForOffice = parentFolderId;
                        }

                        // For Microsoft 365 the target is the folder id kept in
                        // MainFrame.foldForOffice; outputPath does not address the cloud folder.
                        outputPath = destination_path;

                    } else {

                        // Every other file destination mirrors the sanitized folder path as a
                        // directory tree under destination_path.
                        File hierarchyDir = new File(destination_path, sanitizedPath);
                        if (!hierarchyDir.exists()) {
                            hierarchyDir.mkdirs();
                        }
                        outputPath = hierarchyDir.getAbsolutePath();
                    }

                } catch (Exception e) {
                            Logger.log(e);
                    e.printStackTrace();
                    outputPath = destination_path;
                }
                 
                System.out.println("📂 Processing OLM Folder: " + outputPath);

                    Iterable<MapiMessage> mapiMessages;

// An enumeration failure skips only this folder; the database record written above stays as it is.
try {
    mapiMessages = olmFolder.enumerateMapiMessages();
} catch (Exception e) {
    System.err.println("❌ Failed to enumerate OLM folder.");
    continue;
}

// The iterator is driven by hand so that hasNext and next can each fail on a damaged entry and be
// handled per message instead of ending the folder.
Iterator<MapiMessage> it = mapiMessages.iterator();
// Running estimate of the bytes of attachments and inline resources collected for the current PDF
// batch; the share of a written part is subtracted right after that part is saved.
long attachmentEstimatedSize=0;
while (true) {

    MapiMessage mapiMsg = null;
    overSized=false;
    try {
        // Hard protection against iterator corruption
        if (!it.hasNext()) break;
    } catch (Throwable t) {
        // A throw from hasNext is reported and the loop asks hasNext again.
        System.err.println("⚠ Corrupted OLM entry during hasNext(). Skipping...");
        continue;
    }

    try {
        // Three failure kinds are separated: a NullReferenceException skips the entry, an
        // IllegalAccessError skips only when it comes from the JPEG reader and otherwise ends the
        // folder, and any other Throwable skips when isWin32TimeError matches its cause chain and
        // otherwise ends the folder.
        mapiMsg = it.next();

    } catch (NullReferenceException ex) {
      Logger.log(ex);
         System.err.println("⚠ NullReferenceException – skipping message");
        continue;                 // ✅ do NOT break here

    }catch (IllegalAccessError err) {
        Logger.log(err);
       
         err.printStackTrace();
        // JPEG reader module access: skip only this message
        if (err.getMessage() != null && err.getMessage().contains("com.sun.imageio.plugins.jpeg.JPEGImageReader")) {
             System.err.println("🚫 Skipping message due to JPEG reader access restriction (Java 22 module system)");
            System.err.println("🔍 Aspose.Email cannot access internal class: com.sun.imageio.plugins.jpeg.JPEGImageReader");
            System.err.println("💡 Fix: use --add-exports/--add-opens OR safely skip this message.");
          
         continue;          // message skipped safely
        }

        break;                      // any other IllegalAccess should stop
}catch (Throwable t) {
    if (isWin32TimeError(t)) {
        System.err.println("⚠ Win32 FILETIME error – skipping message");
        continue;               // ✅ skip only this message
    }
    Logger.log(t);
   
    break;                      // ❌ unknown fatal error
}

   

    // Both counters advance before any filter, so a message skipped by resume, date or duplicate
    // rules still takes up a position; mailCountInFolder is the value compared with skip and
    // stored as folder progress.
    count_destination++;
    mailCountInFolder++;

    // ---------------- RESUME SKIP ----------------
    if (MainFrame.chckPre.isSelected()
            && mailCountInFolder <= skip) {

        // With skip = 40, for example, the first 40 messages of the folder are only counted here
        // and message 41 is the first one converted.
        System.out.println("⏩ Skipped by resume option: " + mapiMsg.getSubject());

        // The skipped message still counts toward the displayed total, and the same progress
        // update as for a converted message is sent before moving on.
        MainFrame.totalMailCount++;

        // Per-user runs update their own row from a lambda on the event thread, bumping
        // MainFrame.msgCountForIds there; the row shows "Failed" with count 0 once userStop is
        // set.
        if (destination.equalsIgnoreCase("Microsoft 365") && !MainFrame.isAppAuth || destination.equalsIgnoreCase("Google Workspace")) {
            SwingUtilities.invokeLater(() -> {
                try {
                    long now = System.currentTimeMillis();
                    String duration = MboxToAll.formatDuration(now - MainFrame.starttime);

                    MainFrame.msgCountForIds++;
                    MainFrame.progressModel.setValueAt(duration, rowIndex, 4);

                    if (MainFrame.userStop) {
                        MainFrame.progressModel.setValueAt("Failed", rowIndex, 3);
                        MainFrame.progressModel.setValueAt("0", rowIndex, 5);

                    } else {
                        MainFrame.progressModel.setValueAt(MainFrame.msgCountForIds, rowIndex, 5);
                    }
                    MainFrame.progressModel.fireTableRowsUpdated(rowIndex, rowIndex);
                } catch (Exception ex) {
                       Logger.log(ex);
                    ex.printStackTrace();
                }
            });
        } else {
            long now = System.currentTimeMillis();
            String duration = MboxToAll.formatDuration(now - MainFrame.starttime);

            // Other runs publish the elapsed time and MainFrame.totalMailCount from a background
            // thread; process then runs on the event thread and writes both values to row 0.
            SwingWorker<Void, Object[]> worker = new SwingWorker<>() {

                @Override
                protected Void doInBackground() {
                    publish(new Object[]{
                        duration,
                        MainFrame.totalMailCount
                    });
                    return null;
                }

                @Override
                protected void process(List<Object[]> chunks) {
                    for (Object[] data : chunks) {
                        String duration = (String) data[0];
                        int totalMailCount = (int) data[1];
                        MainFrame.progressModel.setValueAt(duration, 0, 4);
                        MainFrame.progressModel.setValueAt(totalMailCount, 0, 5);
                        MainFrame.progressModel.fireTableRowsUpdated(0, 0);

                    }
                }
            };

            worker.execute();
        }

        continue; // ✅ skip already processed
    }

    // A stop request marks the status column (index 3) "Stop" on the matching row and leaves the
    // message loop; the end-of-folder saves below still run.
    if (MainFrame.stop || MainFrame.userStop) {
        if (destination.equalsIgnoreCase("Microsoft 365") && !MainFrame.isAppAuth || destination.equalsIgnoreCase("Google Workspace")) {
            MainFrame.progressModel.setValueAt("Stop", rowIndex, 3);
        } else {
            MainFrame.progressModel.setValueAt("Stop", 0, 3);

        }

        break;

    }

    MailMessage message;
 
    try {
        // Conversion uses default options; a null result moves on without adding to
        // MainFrame.totalMailCount.
        message = mapiMsg.toMailMessage(new MailConversionOptions());
          if (message == null) {
           
     continue;
      }
       System.out.println("✅ Processing: " + message.getSubject());
        // Placeholder addresses replace blank recipients in To, CC and Bcc before any writer sees
        // the message.
        sanitizeRecipients(message);

    }catch (IllegalAccessError err) {
      
        // Handle JPEG reader access violation error gracefully
        if (err.getMessage() != null && err.getMessage().contains("com.sun.imageio.plugins.jpeg.JPEGImageReader")) {
             // On the JPEG reader error the message is converted once more with TNEF conversion
             // off and its inline resources dropped; if that fails the message is skipped, and any
             // other IllegalAccessError ends the folder.
             System.err.println("⚠ JPEG module error. Retrying conversion...");
            
            // Retry the conversion with fresh options
            try {
                MailConversionOptions safeOptions = new MailConversionOptions();
                safeOptions.setConvertAsTnef(false);
                message = mapiMsg.toMailMessage(safeOptions);
                
                // Drop inline resources
                 if (message.getLinkedResources() != null) {
                      message.getLinkedResources().clear();
                  }
                   sanitizeRecipients(message);
                
            } catch (Exception rebuildEx) {
                System.err.println("❌ Rebuild failed. Skipping message.");
                continue;
            }
        } else {
            // If it's a different error, stop processing this folder
            break;
        }

    } catch (OutOfMemoryError oom) {
         // An out-of-memory error during conversion skips the message after requesting garbage
         // collection and pausing 200 ms.
         Logger.log(oom);
        oom.printStackTrace();
        System.err.println("⚠ Skipped large OLM message (OOM)");
        System.gc();
        try {
            Thread.sleep(200);
        } catch (InterruptedException ignored) {
        }
        continue;

    } catch (Exception ex) {
         Logger.log(ex);
        ex.printStackTrace();
        System.err.println("⚠ Skipped corrupt OLM message");
          continue;
    }
      
      
   
          // Any exception in this block, from the free-space dialog to the progress writes, skips
          // the message.
          try {
              // Low-space check for local destinations only, with 200 MB as the threshold. It runs
              // before every message, so after the user answers Yes the dialog comes back for each
              // later message while space stays under 200 MB.
              long buffer = 200L * 1024 * 1024;
              long usable = selectedFolder.getUsableSpace();
              if (usable < buffer && !destination.equalsIgnoreCase("Microsoft 365") && !destination.equalsIgnoreCase("IMAP Server") && !destination.equalsIgnoreCase("Outlook.com (Microsoft 365)") && !destination.equalsIgnoreCase("GoDaddy (Microsoft 365)") && !destination.equalsIgnoreCase("Gmail (App Authentication)") && !destination.equalsIgnoreCase("Gmail (OAuth 2.0)") && !destination.equalsIgnoreCase("Google Workspace")) {

                     String htmlMsg = "<center>(Storage Insufficient!!)<br>"
                      + "Required: %.2f MB<br>"
                            + "Available: %.2f MB<br>"
                            + "Do you still want to continue?</center>";

                    // With 150 MB free the dialog reads Required: 200.00 MB and Available: 150.00
                    // MB, both formatted with two decimals.
                    String dialogMessage = String.format(htmlMsg, buffer/(1024.0 * 1024.0), usable/(1024.0 * 1024.0));
                    int choice = JOptionPane.showConfirmDialog(
                            null,
                            "<html>" + dialogMessage + "</html>",
                            AllData.messageboxtitle,
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            new ImageIcon(MainFrame.class.getResource("/information.png"))
                    );

                    if (choice != JOptionPane.YES_OPTION) {
                        // Declining sets the global stop flag, marks the row "Stop" and leaves the
                        // message loop; the outer folder loop then stops as well.
                        MainFrame.stop = true;
                            if (MainFrame.stop) {
                            if (destination.equalsIgnoreCase("Microsoft 365") && !MainFrame.isAppAuth || destination.equalsIgnoreCase("Google Workspace")) {
                                MainFrame.progressModel.setValueAt("Stop", rowIndex, 3);
                            } else {
                                MainFrame.progressModel.setValueAt("Stop", 0, 3);

                            }

                            break;
                        }
                        
                    } else{
                         Logger.log("Warning: Low disk space. Proceeding with conversion. "+usable / (1024.0 * 1024.0)+ " < " + buffer / (1024.0 * 1024.0));
                        
                    }
            }
       
                // MainFrame.stop may also have been set elsewhere; userStop leaves the loop
                // without touching the status column.
                if (MainFrame.stop) {
                    if (destination.equalsIgnoreCase("Microsoft 365") && !MainFrame.isAppAuth || destination.equalsIgnoreCase("Google Workspace")) {
                                MainFrame.progressModel.setValueAt("Stop", rowIndex, 3);
                            } else {
                                MainFrame.progressModel.setValueAt("Stop", 0, 3);

                            }

                    break;
                }
                if (MainFrame.userStop) {
                    break;
                }
                // The subject is cut to 50 characters plus "..." only for the progress label, so a
                // 60-character subject shows its first 50 characters.
                String subject = message.getSubject();
                if (subject != null && subject.length() > 50) {
                    subject = subject.substring(0, 50) + "...";
                } 
                // When start and end are the same instant no message is filtered out. Otherwise a
                // message without a date, or one strictly before the start or strictly after the
                // end, is skipped; Date.before and Date.after are strict, so both bounds are
                // included.
                if (MainFrame.chckbx_Mail_Filter.isSelected()) {

                    Date msgDate = message.getDate();

                    // skip ONLY if date range is NOT same
                    if (!startDate.equals(endDate)) {

                        if (msgDate == null
                                || msgDate.before(startDate)
                                || msgDate.after(endDate)) {

                            System.out.println("⏩ Skipped by date filter: "
                                    + message.getSubject());
                            continue; // ✅ continue MUST be inside this if
                        }
                    }
                }

                // MboxToAll.duplicacyMail supplies the hash. With MBOX merging on, hashes go into
                // MainFrame.seenHashesAcrossFiles, which this method never clears, so duplicates
                // are dropped across folders and files; otherwise only within the current folder.
                if (MainFrame.chckbxRemoveDuplicacy.isSelected()) {
                    String hash = MboxToAll.duplicacyMail(message);
                    if (MainFrame.chckbx_merger_mbox.isSelected()) {
                        if (MainFrame.seenHashesAcrossFiles.contains(hash)) {
                            System.out.println("⏩ Skipped duplicate: " + message.getSubject() + " " + message.getFrom().getAddress());
                            continue; // ✅ skip duplicate
                        }
                        MainFrame.seenHashesAcrossFiles.add(hash);
                    } else {

                        if (seenHashes.contains(hash)) {
                            System.out.println("⏩ Skipped duplicate:  ");
                            continue; // ✅ skip duplicate
                        }
                        seenHashes.add(hash);
                    }
                }
                // Progress is saved before the message is written, with mailCountInFolder as the
                // count and the same key shape as the folder record, userId-prefixed for cloud and
                // IMAP targets.
                if (!destination.equalsIgnoreCase("Microsoft 365") && !destination.equalsIgnoreCase("IMAP Server") && !destination.equalsIgnoreCase("Outlook.com (Microsoft 365)") && !destination.equalsIgnoreCase("GoDaddy (Microsoft 365)") && !destination.equalsIgnoreCase("Gmail (App Authentication)") && !destination.equalsIgnoreCase("Gmail (OAuth 2.0)") && !destination.equalsIgnoreCase("Google Workspace")) {
                    db.updateProgressforOLM(curr.getAbsolutePath(), runningPath.toString(), destination_path, MainFrame.customIdForDb, mailCountInFolder);
                } else {
                    db.updateProgressforOLM(curr.getAbsolutePath(), runningPath.toString(), userId + "/" + destination_path, MainFrame.customIdForDb, mailCountInFolder);

                }
                // Shows the truncated subject and count_destination against the hierarchy-wide
                // total, for example "Count: (12/340)".
                MainFrame.lbl_progressreport.setText("Converting File : " + subject + " Count: (" + count_destination + "/" + totalMailCount + ")");
                Logger.log("✅ Processing: " + message.getSubject());
            
        } catch (Exception ex) {
             Logger.log(ex);
             continue;
        }

        // EML: names come from MboxToAll.namingconventionmail through sanitizeForWindows, and
        // collisions get "_1", "_2" and so on, so "Report.eml" is followed by "Report_1.eml";
        // handleAttachmentAndGetOutputFile may then replace the chosen file.
        if (destination.equalsIgnoreCase("Email Message (.EML)")) {

            File outFile = null;
            String safeName = MboxToAll.namingconventionmail(message);
            String baseName = sanitizeForWindows(safeName);
            outFile = new File(outputPath, baseName + ".eml");

            int count = 1;
            while (outFile.exists()) {
                outFile = new File(outputPath, baseName + "_" + count + ".eml");
                count++;
            }
                outFile = MboxToAll.handleAttachmentAndGetOutputFile(message, outputPath, outFile);

            try {
                // With the with-attachments option and any attachment or inline resource present,
                // the message is saved to memory and reloaded as a separate MailMessage whose
                // attachment list is cleared before writing; the original message keeps its
                // attachments.
                if (MainFrame.attWith.isSelected() && (message.getAttachments() != null && message.getAttachments().size() > 0 || message.getLinkedResources().size() > 0)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    message.save(bos, SaveOptions.getDefaultEml());

                    ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                    MailMessage clonedMessage = MailMessage.load(bis);
                    clonedMessage.getAttachments().clear();
                    clonedMessage.save(outFile.getAbsolutePath(), SaveOptions.getDefaultEml());
                } else {
                    message.save(outFile.getAbsolutePath(), SaveOptions.getDefaultEml());
                }
                counter++;
                            } catch (Exception ex) {
                                System.err.println("❌ Failed to save OLM → EML: "
                                        + outFile.getAbsolutePath());
                             Logger.log(ex);
                                        ex.printStackTrace();
                                        ex.printStackTrace();

                            }
        }
        else if (destination.equalsIgnoreCase("Image File (.PNG)")) {

            // PNG: one A4-shaped page image per message showing headers, body text, attachment
            // names and, for appointments and contacts, their item fields.
            File outFile = null;
            String safeName = MboxToAll.namingconventionmail(message);
            String baseName = sanitizeForWindows(safeName);
            outFile = new File(outputPath, baseName + ".png");
            // When attachments are saved separately they go next to the image in outputPath; with
            // the without-attachments option they are cleared, which also removes them from the
            // attachment list drawn below.
            if (MainFrame.chckbxSaveAttachment.isSelected() && MainFrame.attWith.isSelected()) {
                MboxToAll.saveAttachmentsFromMessage(message, outputPath, destination);
            } else if (MainFrame.chckbxSaveAttachment.isSelected() && MainFrame.attWitho.isSelected()) {
                message.getAttachments().clear();
            }
            // Collisions get "_1", "_2" suffixes as in the EML branch.
            int count = 1;
            while (outFile.exists()) {
                outFile = new File(outputPath, baseName + "_" + count + ".png");
                count++;
            }

            try {
                String from = (message.getFrom() != null) ? message.getFrom().toString() : "";
                String to = (message.getTo() != null) ? message.getTo().toString() : "";
                String cc = (message.getCC() != null) ? message.getCC().toString() : "";
                String bcc = (message.getBcc() != null) ? message.getBcc().toString() : "";
                String fullSubject = (message.getSubject() != null) ? message.getSubject() : "";
                String date = (message.getDate() != null) ? message.getDate().toString() : "";
                // Appointment and contact sections are chosen from the MAPI message class prefix,
                // not from the converted MailMessage.
                boolean isCalendar
                        = mapiMsg.getMessageClass() != null
                        && mapiMsg.getMessageClass().startsWith("IPM.Appointment");

                boolean isContact
                        = mapiMsg.getMessageClass() != null
                        && mapiMsg.getMessageClass().startsWith("IPM.Contact");
                // HTML bodies are reduced to text by replacing every tag with a space; entities
                // such as &amp; stay as written.
                String body;
                if (message.isBodyHtml()) {
                    // Strip HTML tags
                    body = message.getBody().replaceAll("<[^>]+>", " ");
                } else {
                    body = message.getBody();
                }
                  // The page image has a fixed height, so bodies over 6000 characters are cut and
                  // end with a truncation marker.
                  final int MAX_BODY_CHARS = 6000;

                    if (body != null && body.length() > MAX_BODY_CHARS) {
                        body = body.substring(0, MAX_BODY_CHARS)
                                + "\n\n[Body truncated]";
                    }

                List<String> attachmentNames = new ArrayList<>();
                if (message.getAttachments() != null) {
                    message.getAttachments().forEach(a -> {
                        if (a.getName() != null && !a.getName().isEmpty()) {
                            attachmentNames.add(a.getName());
                        }
                    });
                }
                // === Setup image canvas ===
                int width = 1240, height = 1754; // A4 size at 150 DPI
                // Nothing enlarges the canvas, so text drawn below y = 1754 falls outside the
                // image and is not shown.
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, width, height);
                g.setColor(Color.BLACK);

                // === Enable text antialiasing for sharpness ===
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                Font headerFont = new Font("Segoe UI", Font.BOLD, 22);
                Font labelFont = new Font("Segoe UI", Font.BOLD, 16);
                Font textFont = new Font("Segoe UI", Font.PLAIN, 16);

                // Text starts 60 px from the left and top, and maxWidth of 1120 px leaves a 60 px
                // margin on the right; each wrapped line moves y down by 22 px.
                int x = 60, y = 60, lineHeight = 22;
                int maxWidth = width - 120; // margin on both sides

                // === Write email details header ===
                g.setFont(headerFont);
                // drawWrappedText returns the y just below what it drew, so each call continues
                // where the previous one stopped.
                y = drawWrappedText(g, "Subject: " + fullSubject, x, y, maxWidth, lineHeight);

                g.setFont(labelFont);
                y += 10;
                y = drawWrappedText(g, "From: " + from, x, y, maxWidth, lineHeight);
                y = drawWrappedText(g, "To: " + to, x, y, maxWidth, lineHeight);
                if (!cc.isEmpty()) {
                    y = drawWrappedText(g, "Cc: " + cc, x, y, maxWidth, lineHeight);
                }
                if (!bcc.isEmpty()) {
                    y = drawWrappedText(g, "Bcc: " + bcc, x, y, maxWidth, lineHeight);
                }
                y = drawWrappedText(g, "Date: " + date, x, y, maxWidth, lineHeight);
                y += 20;
                // === Email body section ===
                g.setFont(textFont);
                y = drawWrappedText(g, body != null ? body : "", x, y, maxWidth, lineHeight);

                // === Attachments (if any) ===
                if (!attachmentNames.isEmpty()) {
                    // The heading is drawn with drawString rather than wrapped, and each
                    // attachment name is indented 20 px.
                    y += 20;
                    g.setFont(labelFont);
                    g.drawString("Attachments:", x, y);
                    y += lineHeight;
                    g.setFont(textFont);
                    for (String name : attachmentNames) {
                        y = drawWrappedText(g, "• " + name, x + 20, y, maxWidth, lineHeight);
                    }
                }
                if (isCalendar) {
                    // The item is converted to a MapiCalendar because its message class starts
                    // with IPM.Appointment.
                    MapiCalendar cal = (MapiCalendar) mapiMsg.toMapiMessageItem();

                    g.setFont(labelFont);
                    y += 20;
                    g.drawString("📅 Calendar Event", x, y);
                    y += lineHeight;
                    g.setFont(textFont);

                    // Null fields print as empty text; start and end appear in Date.toString form.
                    y = drawWrappedText(g, "Title: " + safe(cal.getSubject()), x, y, maxWidth, lineHeight);
                    y = drawWrappedText(g, "Location: " + safe(cal.getLocation()), x, y, maxWidth, lineHeight);
                    y = drawWrappedText(g, "Start: " + safe(cal.getStartDate()), x, y, maxWidth, lineHeight);
                    y = drawWrappedText(g, "End: " + safe(cal.getEndDate()), x, y, maxWidth, lineHeight);

// Organizer
                    String organizer = "";
                    // The organizer falls back to the sender email address and then to the sender
                    // name when the calendar has none.
                    if (cal.getOrganizer() != null && !cal.getOrganizer().isEmpty()) {
                        organizer = cal.getOrganizer().toString();
                    } else if (mapiMsg.getSenderEmailAddress() != null) {
                        organizer = mapiMsg.getSenderEmailAddress();
                    } else if (mapiMsg.getSenderName() != null) {
                        organizer = mapiMsg.getSenderName();
                    }

                    if (!organizer.isEmpty()) {
                        y = drawWrappedText(g, "Organizer: " + organizer, x, y, maxWidth, lineHeight);
                    }
// Attendees
                    List<String> attendees = new ArrayList<>();

                    // Attendees are the MAPI recipients, each shown by email address or, when that
                    // is empty, by display name; recipients with neither are left out.
                    if (mapiMsg.getRecipients() != null) {
                        for (MapiRecipient r : mapiMsg.getRecipients()) {

                            String val = null;

                            if (r.getEmailAddress() != null && !r.getEmailAddress().isEmpty()) {
                                val = r.getEmailAddress();
                            } else if (r.getDisplayName() != null && !r.getDisplayName().isEmpty()) {
                                val = r.getDisplayName();
                            }

                            if (val != null) {
                                attendees.add(val);
                            }
                        }
                    }

                    if (!attendees.isEmpty()) {
                        y += 10;
                        y = drawWrappedText(g, "Attendees:", x, y, maxWidth, lineHeight);

                        for (String att : attendees) {
                            y = drawWrappedText(g, "• " + att, x + 20, y, maxWidth, lineHeight);
                        }
                    }

                    y += 20;
                }
                if (isContact) {
                    // Contacts show given name and surname, the Email1 entry, company, job title
                    // and business phone; missing values print as empty text.
                    MapiContact con = (MapiContact) mapiMsg.toMapiMessageItem();

                    g.setFont(labelFont);
                    y += 20;
                    g.drawString("👤 Contact", x, y);
                    y += lineHeight;
                    g.setFont(textFont);

                    y = drawWrappedText(g, "Name: "
                            + safe(con.getNameInfo().getGivenName()) + " "
                            + safe(con.getNameInfo().getSurname()), x, y, maxWidth, lineHeight);

                    y = drawWrappedText(g, "Email: "
                            + safe(con.getElectronicAddresses().getEmail1()), x, y, maxWidth, lineHeight);

                    y = drawWrappedText(g, "Company: "
                            + safe(con.getProfessionalInfo().getCompanyName()), x, y, maxWidth, lineHeight);

                    y = drawWrappedText(g, "Job Title: "
                            + safe(con.getProfessionalInfo().getTitle()), x, y, maxWidth, lineHeight);

                    y = drawWrappedText(g, "Phone: "
                            + safe(con.getTelephones().getBusinessTelephoneNumber()), x, y, maxWidth, lineHeight);

                    y += 20;
                }
                // The graphics context is released before the image is encoded; ImageIO writes the
                // PNG to outFile.
                g.dispose();
                ImageIO.write(image, "png", outFile);
                counter++;

            } catch (Exception ex) {
                 System.err.println("❌ Failed to save OLM → PNG: "
                        + outFile.getAbsolutePath());
        ex.printStackTrace();
            Logger.log(ex);
                        ex.printStackTrace();
            }
        } else if (destination.equalsIgnoreCase("Word Document (.DOCX)")) {

             // DOCX: the same naming, collision and attachment rules as the PNG branch, with the
             // same header, body, attachment, calendar and contact content written as paragraphs.
             String safeName = MboxToAll.namingconventionmail(message);
            String baseName = sanitizeForWindows(safeName);
           
            File outFile = new File(outputPath, baseName + ".docx");
            if (MainFrame.chckbxSaveAttachment.isSelected() && MainFrame.attWith.isSelected()) {
                MboxToAll.saveAttachmentsFromMessage(message, outputPath, destination);
            } else if (MainFrame.chckbxSaveAttachment.isSelected() && MainFrame.attWitho.isSelected()) {
                message.getAttachments().clear();
            }
            int count = 1;
            while (outFile.exists()) {
                outFile = new File(outputPath, baseName + "_" + count + ".docx");
                count++;
            }
            // try-with-resources closes the XWPFDocument after it has been written, and also when
            // writing fails.
            try (XWPFDocument doc = new XWPFDocument()) {

                String from = (message.getFrom() != null) ? message.getFrom().toString() : "";
                String to = (message.getTo() != null) ? message.getTo().toString() : "";
                String cc = (message.getCC() != null) ? message.getCC().toString() : "";
                String bcc = (message.getBcc() != null) ? message.getBcc().toString() : "";
                String fullSubject = (message.getSubject() != null) ? message.getSubject() : "";
                String date = (message.getDate() != null) ? message.getDate().toString() : "";
                boolean isCalendar
                        = mapiMsg.getMessageClass() != null
                        && mapiMsg.getMessageClass().startsWith("IPM.Appointment");

                boolean isContact
                        = mapiMsg.getMessageClass() != null
                        && mapiMsg.getMessageClass().startsWith("IPM.Contact");
                // Unlike the PNG branch, the body here is not truncated.
                String body;
                if (message.isBodyHtml()) {
                    body = message.getBody().replaceAll("<[^>]+>", " ");
                } else {
                    body = message.getBody();
                }

                List<String> attachmentNames = new ArrayList<>();
                if (message.getAttachments() != null) {
                    message.getAttachments().forEach(a -> {
                        if (a.getName() != null && !a.getName().isEmpty()) {
                            attachmentNames.add(a.getName());
                        }
                    });
                }

                // --- Helper to write lines ---
                BiConsumer<String, Boolean> addLine = (text, bold) -> {
                    // Each call adds one paragraph with a single run: bold text at 14 pt, normal
                    // text at 11 pt, and null becomes empty text.
                    XWPFParagraph p = doc.createParagraph();
                    XWPFRun run = p.createRun();
                    run.setBold(bold);
                    run.setFontFamily("Segoe UI");
                    run.setFontSize(bold ? 14 : 11);
                    run.setText(text != null ? text : "");
                };

                // 🧾 Headers
                addLine.accept("Subject: " + fullSubject, true);
                addLine.accept("From: " + from, false);
                addLine.accept("To: " + to, false);
                if (!cc.isEmpty()) {
                    addLine.accept("Cc: " + cc, false);
                }
                if (!bcc.isEmpty()) {
                    addLine.accept("Bcc: " + bcc, false);
                }
                addLine.accept("Date: " + date, false);
                doc.createParagraph(); // spacing

                // ✉ Body
                addLine.accept(body != null ? body : "", false);

                // 📎 Attachments
                if (!attachmentNames.isEmpty()) {
                    doc.createParagraph();
                    addLine.accept("Attachments:", true);
                    for (String name : attachmentNames) {
                        addLine.accept("• " + name, false);
                    }
                }
                if (isCalendar) {
                    MapiCalendar cal = (MapiCalendar) mapiMsg.toMapiMessageItem();

                    doc.createParagraph();
                    addLine.accept("📅 Calendar Event", true);
                    addLine.accept("Title: " + safe(cal.getSubject()), false);
                    addLine.accept("Location: " + safe(cal.getLocation()), false);
                    addLine.accept("Start: " + safe(cal.getStartDate()), false);
                    addLine.accept("End: " + safe(cal.getEndDate()), false);

// Organizer
                    String organizer = "";
                    // Here the organizer falls back only to the sender email address.
                    if (cal.getOrganizer() != null && !cal.getOrganizer().isEmpty()) {
                        organizer = cal.getOrganizer().toString();
                    } else if (mapiMsg.getSenderEmailAddress() != null) {
                        organizer = mapiMsg.getSenderEmailAddress();
                    }

                    if (!organizer.isEmpty()) {
                        addLine.accept("Organizer: " + organizer, false);
                    }

// Attendees
                    List<String> attendees = new ArrayList<>();

                    // Each recipient is listed by email address when that is non-null, otherwise
                    // by display name.
                    if (mapiMsg.getRecipients() != null) {
                        for (MapiRecipient r : mapiMsg.getRecipients()) {
                            if (r.getEmailAddress() != null) {
                                attendees.add(r.getEmailAddress());
                            } else if (r.getDisplayName() != null) {
                                attendees.add(r.getDisplayName());
                            }
                        }
                    }

                    if (!attendees.isEmpty()) {
                        addLine.accept("Attendees:", true);
                        for (String attendee : attendees) {
                            addLine.accept("• " + attendee, false);
                        }
                    }
                }
                if (isContact) {
                    MapiContact con = (MapiContact) mapiMsg.toMapiMessageItem();

                    doc.createParagraph();
                    addLine.accept("👤 Contact", true);
                    addLine.accept("Name: "
                            + safe(con.getNameInfo().getGivenName()) + " "
                            + safe(con.getNameInfo().getSurname()), false);

                    addLine.accept("Email: "
                            + safe(con.getElectronicAddresses().getEmail1()), false);

                    addLine.accept("Company: "
                            + safe(con.getProfessionalInfo().getCompanyName()), false);

                    addLine.accept("Job Title: "
                            + safe(con.getProfessionalInfo().getTitle()), false);

                    addLine.accept("Phone: "
                            + safe(con.getTelephones().getBusinessTelephoneNumber()), false);
                }
                // 💾 Save DOCX
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    // The document is written in one go once all paragraphs are in place.
                    doc.write(fos);
                }

                counter++;

            } catch (Exception ex) {
                 System.err.println("❌ Failed to save OLM → DOCX: "
                        + outFile.getAbsolutePath());
                         Logger.log(ex);
             ex.printStackTrace();
                        ex.printStackTrace();

            }

        } else if (destination.equalsIgnoreCase("Outlook Message (.MSG)")) {

            // MSG: the same naming and attachment handling as EML, saved in Unicode MSG format.
            File outFile = null;

            String safeName = MboxToAll.namingconventionmail(message);
            String baseName = sanitizeForWindows(safeName);
            outFile = new File(outputPath, baseName + ".msg");

            int count = 1;
            while (outFile.exists()) {
                outFile = new File(outputPath, baseName + "_" + count + ".msg");
                count++;
            }

            outFile = MboxToAll.handleAttachmentAndGetOutputFile(message, outputPath, outFile);

            try {
                if (MainFrame.attWith.isSelected() && (message.getAttachments() != null && message.getAttachments().size() > 0 || message.getLinkedResources().size() > 0)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    message.save(bos, SaveOptions.getDefaultMsgUnicode());

                    ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                    MailMessage clonedMessage = MailMessage.load(bis);
                    clonedMessage.getAttachments().clear();
                    clonedMessage.save(outFile.getAbsolutePath(), SaveOptions.getDefaultMsgUnicode());
                } else {
                    message.save(outFile.getAbsolutePath(), SaveOptions.getDefaultMsgUnicode());
                }
                counter++;

            } catch (Exception ex) {
                 System.err.println("❌ Failed to save OLM → msg: "
                        + outFile.getAbsolutePath());
        ex.printStackTrace();
           Logger.log(ex);
                        ex.printStackTrace();

            }
        } else if (destination.equalsIgnoreCase("PDF")) {

            // Two PDF modes: without chckbxSavePdf every message becomes its own PDF; with it
            // messages are appended to a merged document written in size-limited parts.
            File outFile = null;
            String sub = MboxToAll.namingconventionmail(message);
            if (!MainFrame.chckbxSavePdf.isSelected()) {

                String baseName = sanitizeForWindows(sub);
                int count = 1;
                outFile = new File(outputPath, baseName + ".pdf");

                while (outFile.exists()) {
                    // Collisions here append the number without an underscore, so "Report.pdf" is
                    // followed by "Report1.pdf".
                    outFile = new File(outputPath, baseName + count + ".pdf");
                    count++;
                }

                message.getHtmlBodyText();
                // Headers are written as plain lines with the subject in bold; a null header field
                // prints as "null" through string concatenation.
                Document pdfDoc = new Document();
                DocumentBuilder pdfBuilder = new DocumentBuilder(pdfDoc);

                pdfBuilder.getFont().setBold(true);
                pdfBuilder.writeln("Subject: " + message.getSubject());
                pdfBuilder.getFont().setBold(false);
                pdfBuilder.writeln("From: " + message.getFrom());
                pdfBuilder.writeln("To: " + message.getTo());
                pdfBuilder.writeln("Date: " + message.getDate());
                pdfBuilder.writeln("CC: " + message.getCC());
                pdfBuilder.writeln("BCC: " + message.getBcc());
                
                  // The HTML body is preferred; a plain-text message passes its text body into the
                  // same HTML insertion.
                  String htmlBody = (message.getHtmlBody() != null)
                ? message.getHtmlBody()
                : message.getBody();

        // Inline images are referenced in HTML as cid: links, so each is rewritten into a data URI
        // that carries the resource bytes in the HTML itself, for example "cid:img1" becomes
        // "data:image/png;base64,...". A missing content type defaults to image/png, and a failing
        // resource is logged and left as it was.
        if (message.getLinkedResources() != null) {
            for (LinkedResource res : message.getLinkedResources()) {

                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                    res.save(baos);

                    String base64 = Base64.getEncoder()
                            .encodeToString(baos.toByteArray());

                    String cid = res.getContentId();

                    String mimeType = res.getContentType() != null
                            ? res.getContentType().getMediaType()
                            : "image/png";

                    if (cid != null && !cid.isEmpty()) {
                        htmlBody = htmlBody.replace(
                                "cid:" + cid,
                                "data:" + mimeType + ";base64," + base64
                        );
                    }

                } catch (Exception e) {                Logger.log(e);
                    System.out.println("⚠️ Failed to convert inline resource to base64: "
                            + e.getMessage());
                }
            }
        }

                pdfBuilder.writeln("Body:");
                // MboxToAll.safeInsertHtml inserts the rewritten HTML, and a separator line
                // follows the body.
                MboxToAll.safeInsertHtml(pdfBuilder, htmlBody);
                pdfBuilder.writeln("\n------------------------------------------\n");

                // With the inline option, each attachment and inline resource that MboxToAll
                // converts to a non-empty document is appended after the body; a failing one is
                // logged and skipped.
                if (MainFrame.chckbxSaveAttachment.isSelected() && MainFrame.attIn.isSelected()) {
                    if (message.getAttachments() != null) {
                        for (Attachment att : message.getAttachments()) {

                            try {
                                Document attDoc = MboxToAll.convertAttachmentToPdf(att);
                                if (attDoc != null && attDoc.getChildNodes().getCount() > 0) {
                                    pdfBuilder.moveToDocumentEnd();
                                    pdfDoc.appendDocument(attDoc, ImportFormatMode.KEEP_SOURCE_FORMATTING);
                                    System.out.println("📎 Merged attachment: " + att.getName());
                                }
                            } catch (Exception ex) {
                    Logger.log(ex);
                                System.out.println("⚠️ Could not convert attachment: " + att.getName());
                            }
                        }
                    }

                    if (message.getLinkedResources() != null) {
                        for (LinkedResource res : message.getLinkedResources()) {
                            try {
                                Document resDoc = MboxToAll.convertLinkedResourceToPdf(res);
                                if (resDoc != null && resDoc.getChildNodes().getCount() > 0) {
                                    pdfBuilder.moveToDocumentEnd();
                                    pdfDoc.appendDocument(resDoc, ImportFormatMode.KEEP_SOURCE_FORMATTING);
                                    System.out.println("🖼️ Merged linked resource: " + res.getContentId());
                                }
                            } catch (Exception ex) {
                    Logger.log(ex);
                                System.out.println("⚠️ Could not convert linked resource: " + res.getContentId());
                            }
                        }
                    }
                }

                try {
                    mergedDoc = pdfDoc.deepClone();
                    pdfDoc.save(outFile.getAbsolutePath(), SaveFormat.PDF);
                } catch (Exception e) {Logger.log(e);
                    System.out.println("❌ Failed to create PDF: " + e.getMessage());
                    continue;
                }

                // A missing file after saving skips the attachment handling for this message.
                if (!outFile.exists()) {
                    System.out.println("❌ PDF not created: " + outFile.getAbsolutePath());
                    continue;
                }

                // Handle attachments based on user options
                if (MainFrame.chckbxSaveAttachment.isSelected()) {
                    // Attachment options after saving: with attachments they are saved beside the
                    // PDF, without attachments nothing more happens, and with the save-attachment
                    // box unticked the attachments and inline resources are embedded as file
                    // attachments inside the PDF itself.
                    if (MainFrame.attWith.isSelected()) {
                        // Save attachments separately
                        MboxToAll.saveAttachmentsFromMessage(message, outputPath, destination);
                    } else if (MainFrame.attWitho.isSelected()) {
                        // Attachments are dropped
                    }
                } else {
                    // Embed attachments into PDF

                    try {
                        // PdfContentEditor binds to the saved file and writes the embedded files
                        // back into the same path.
                        PdfContentEditor editor = new PdfContentEditor();
                        editor.bindPdf(outFile.getAbsolutePath());

                        // Clear previous batch
                        allAttachments.clear();

                        // Collect current email's attachments
                        if (message.getAttachments() != null) {
                            for (Attachment att : message.getAttachments()) {
                                allAttachments.add(att);
                            }
                        }

                        allLinkedResources.clear();

                        // Collect linked resources
                        if (message.getLinkedResources() != null) {
                            for (LinkedResource res : message.getLinkedResources()) {
                                allLinkedResources.add(res);
                            }
                        }

                        // Each attachment is saved to memory and embedded under its own name.
                        if (allAttachments != null) {
                            // Add all attachments to PDF
                            for (Attachment att : allAttachments) {
                                try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
                                    att.save(byteStream);

                                    editor.addDocumentAttachment(
                                            new ByteArrayInputStream(byteStream.toByteArray()),
                                            att.getName(),
                                            ""
                                    );
                                }

                            }
                        }

                        // Add all linked resources as attachments
                        if (!allLinkedResources.isEmpty()) {
                            try {
                                for (LinkedResource att : allLinkedResources) {

                                    // Add each linked resource as an attachment
                                    try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
                                        att.save(byteStream);

                                        // Inline resources are embedded under their content-type
                                        // name.
                                        editor.addDocumentAttachment(
                                                new ByteArrayInputStream(byteStream.toByteArray()),
                                                att.getContentType().getName(),
                                                ""
                                        );
                                    }

                                }
                                // Clear linked resources after adding them as attachments
                                allLinkedResources.clear();
                            } catch (Exception e) {Logger.log(e);
                                System.out.println("⚠️ Failed to embed linked resources: " + e.getMessage());
                            }
                        }
                        editor.save(outFile.getAbsolutePath());

                    } catch (Exception e) {Logger.log(e);
                        System.out.println("⚠️ Failed to embed attachments: " + e.getMessage());
                    }

                }

                counter++;

            } else {
                // Merged mode: the message document is built as above and then added to the batch
                // held in mergedDoc.
                Document pdfDoc = new Document();
                DocumentBuilder pdfBuilder = new DocumentBuilder(pdfDoc);

                           pdfBuilder.getFont().setBold(true);
                           pdfBuilder.writeln("Subject: " + message.getSubject());
                           pdfBuilder.getFont().setBold(false);
                           pdfBuilder.writeln("From: " + message.getFrom());
                           pdfBuilder.writeln("To: " + message.getTo());
                           pdfBuilder.writeln("Date: " + message.getDate());
                           pdfBuilder.writeln("CC: " + message.getCC());
                           pdfBuilder.writeln("BCC: " + message.getBcc());
                String htmlBody = (message.getHtmlBody() != null)? message.getHtmlBody(): message.getBody();

                if (message.getLinkedResources() != null) {
                    for (LinkedResource res : message.getLinkedResources()) {

                        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                            res.save(baos);

                            String base64 = Base64.getEncoder()
                                    .encodeToString(baos.toByteArray());

                            String cid = res.getContentId();

                            String mimeType = res.getContentType() != null
                                    ? res.getContentType().getMediaType()
                                    : "image/png";

                            if (cid != null && !cid.isEmpty()) {
                                htmlBody = htmlBody.replace(
                                        "cid:" + cid,
                                        "data:" + mimeType + ";base64," + base64
                                );
                            }

                        } catch (Exception e) {       Logger.log(e);
                            System.out.println("⚠️ Failed to convert inline resource to base64: "
                                    + e.getMessage());
                        }
                    }
                }

                  pdfBuilder.writeln("Body:");
                   MboxToAll.safeInsertHtml(pdfBuilder, htmlBody);
                pdfBuilder.writeln("\n------------------------------------------\n");

                // The batch before this email: a part saved below holds only these
                int previousAttachments = batchAttachments.size();
                // The attachment estimate before this message is kept so that, when the earlier
                // batch is written, only its share is subtracted and this message's estimate
                // carries on into the new batch.
                int previousInlineResources = batchInlineResources.size();
                long previousEstimatedSize = attachmentEstimatedSize;

                // Handle attachments based on user options
                if (MainFrame.chckbxSaveAttachment.isSelected() && MainFrame.attWith.isSelected()) {
                    // Option 1: Save attachments separately (don't embed in PDF)
                    MboxToAll.saveAttachmentsFromMessage(message, outputPath, destination);

                } else if (MainFrame.chckbxSaveAttachment.isSelected() && MainFrame.attWitho.isSelected()) {
                    // Option 2: Remove attachments (don't save or embed)

                } else if (MainFrame.chckbxSaveAttachment.isSelected()) {
                    // Option 3: Convert attachments and append them to the PDF

                    // Process regular attachments
                    if (message.getAttachments() != null) {
                        // Converted attachments and inline resources are appended only when they
                        // produce at least one page.
                        for (Attachment att : message.getAttachments()) {
                            Document attDoc = MboxToAll.convertAttachmentToPdf(att);
                            if (attDoc != null && attDoc.getPageCount() > 0) {
                                pdfDoc.appendDocument(attDoc, ImportFormatMode.KEEP_SOURCE_FORMATTING);
                            }
                        }
                    }

                    // Process linked resources
                    if (message.getLinkedResources() != null) {
                        for (LinkedResource res : message.getLinkedResources()) {
                            Document resDoc = MboxToAll.convertLinkedResourceToPdf(res);
                            if (resDoc != null && resDoc.getPageCount() > 0) {
                                pdfDoc.appendDocument(resDoc, ImportFormatMode.KEEP_SOURCE_FORMATTING);
                            }
                        }
                    }
                }
                else {
                    // Option 4: Collect attachments to embed into the batch PDF
           
                     if (message.getAttachments() != null) {
                    // Attachments to embed later are measured by saving them to memory; each adds
                    // its byte length plus 2048 to the estimate, so a 1,048,576-byte file adds
                    // 1,050,624.
                    for (Attachment att : message.getAttachments()) {
                           
                          try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                              att.save(baos);
                              long size = baos.size();
                              
                              attachmentEstimatedSize += (size + 2048); 
                              
                              batchAttachments.add(att);
                          }
                         
                        }
                  }

               if (message.getLinkedResources() != null) {
                    for (LinkedResource res : message.getLinkedResources()) {
                           
                          try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                              res.save(baos);
                              long size = baos.size();
                              
                              attachmentEstimatedSize += (size + 2048); 
                              
                              batchInlineResources.add(res);
                          }
                       
                        }
                  }
                }

                // Temp merge check to estimate the batch size
                Document tempMerge = (mergedDoc == null) ? pdfDoc.deepClone() : mergedDoc.deepClone();
                // The size is measured by saving a copy of the batch plus this message to
                // temp_merge_check.pdf in outputPath; the estimate is that file's length plus the
                // collected attachment bytes, and the temp file is deleted in the finally block.
                if (mergedDoc != null) {
                    tempMerge.appendDocument(pdfDoc, ImportFormatMode.KEEP_SOURCE_FORMATTING);
                }

                File tempFile = new File(outputPath, "temp_merge_check.pdf");
                try {
                    tempMerge.save(tempFile.getAbsolutePath());
                    long estimatedSize = tempFile.length() + attachmentEstimatedSize;

                    // Over the limit with a batch already open, the batch without this message is
                    // written as the next part and this message starts the new batch. With
                    // maxPdfSize 10 MB, a 9 MB batch and a message that pushes the estimate to 11
                    // MB, Part1 holds the 9 MB and the message opens Part2; a first message that
                    // alone is over the limit simply becomes the batch.
                    if (estimatedSize > MainFrame.maxPdfSize) {
                        if (mergedDoc != null) {
                            String pdfFileName;
                            String baseName = curr.getName() + "_Part" + fileIndexForPdf;
                            File pdfFile = new File(outputPath, baseName + ".pdf");
                            // In resume mode an existing part is kept and the new one gets " (1)",
                            // " (2)" and so on; otherwise the existing part file is overwritten.
                            if (MainFrame.chckPre.isSelected()) {
                                int pdfCounter = 1;
                                while (pdfFile.exists()) {
                                    String newName = baseName + " (" + pdfCounter + ").pdf";
                                    pdfFile = new File(outputPath, newName);
                                    pdfCounter++;
                                }
                                pdfFileName = pdfFile.getAbsolutePath();

                            } else {
                                pdfFileName = pdfFile.getAbsolutePath();

                            }
                            mergedDoc.save(pdfFileName);
                            System.out.println("📄 Saved batch: " + pdfFileName);

                            // Progress for PDF parts is recorded against outputPath with
                            // count_destination.
                            db.updateProgress(
                                    curr.getAbsolutePath(),
                                    outputPath,
                                    MainFrame.customIdForDb,
                                    count_destination
                            );

                            // Embedding happens only when the save-attachment box is unticked; the
                            // entries up to the counts taken before this message belong to the
                            // written part.
                            if (!MainFrame.chckbxSaveAttachment.isSelected()) {
                                PdfContentEditor editor = new PdfContentEditor();

                                try {
                                    editor.bindPdf(pdfFileName);

                                    // Embed the attachments of the batch's emails
                                    for (int i = 0; i < previousAttachments; i++) {
                                        Attachment att = batchAttachments.get(i);
                                        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
                                            att.save(byteStream);
                                            // An attachment without a name gets "attachment_" plus
                                            // the current time in milliseconds and its index.
                                            String attName = (att.getName() != null && !att.getName().isEmpty()) ? att.getName() : "attachment_" + System.currentTimeMillis() + "_" + i;

                                            editor.addDocumentAttachment(
                                                    new ByteArrayInputStream(byteStream.toByteArray()),
                                                    attName,
                                                    ""
                                            );
                                            System.out.println("Embedded attachment: " + attName);
                                        } catch (Exception ex) {Logger.log(ex);
                                            System.out.println("⚠️ Failed to embed attachment: " + ex.getMessage());
                                        }
                                    }
                                    // Removing only the first previousAttachments entries leaves
                                    // this message's attachments for the next part.
                                    batchAttachments.subList(0, previousAttachments).clear();

                                    // Embed the linked resources of the batch's emails
                                    for (int i = 0; i < previousInlineResources; i++) {
                                        LinkedResource res = batchInlineResources.get(i);
                                        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
                                            res.save(byteStream);

                                            // The extension comes from the MIME subtype, so
                                            // "image/jpeg" gives ".jpeg"; without a media type it
                                            // stays ".bin".
                                            String extension = ".bin";
                                            if (res.getContentType() != null && res.getContentType().getMediaType() != null) {
                                                String mime = res.getContentType().getMediaType();
                                                if (mime.contains("/")) {
                                                    extension = "." + mime.substring(mime.indexOf("/") + 1);
                                                }
                                            }

                                            // The content-type name is used when present;
                                            // otherwise "inline_resource_" plus the 1-based index
                                            // plus the extension.
                                            String fileName = (res.getContentType() != null && res.getContentType().getName() != null) ? res.getContentType().getName() : "inline_resource_" + (i + 1) + extension;

                                            editor.addDocumentAttachment(
                                                    new ByteArrayInputStream(byteStream.toByteArray()),
                                                    fileName,
                                                    ""
                                            );

                                            System.out.println("Embedded inline resource: " + fileName);
                                        } catch (Exception ex) {
                                            Logger.log(ex);
                                            System.out.println("⚠️ Failed to embed inline resource: " + ex.getMessage());
                                        }
                                    }
                                    batchInlineResources.subList(0, previousInlineResources).clear();

                                    editor.save(pdfFileName);
                                    System.out.println("✅ PDF with attachments saved to: " + pdfFileName);

                                } catch (Exception e) {Logger.log(e);
                                    System.out.println("⚠️ Failed to embed attachments: " + e.getMessage());
                                    e.printStackTrace();
                                }

                            } else {
                                System.out.println("⏩ Skipping attachment embedding as per user selection");
                            }
                            // mergedDoc is cleared and the part number advanced;
                            // attachmentEstimatedSize keeps only what this message added.
                            mergedDoc = null;
                            fileIndexForPdf++;
                            attachmentEstimatedSize -= previousEstimatedSize;
                        }
                        mergedDoc = pdfDoc.deepClone();
                    } else {
                        // Under the limit the message is appended to the open batch, or starts it
                        // when none is open.
                        if (mergedDoc == null) {
                            mergedDoc = pdfDoc.deepClone();
                        } else {
                            mergedDoc.appendDocument(pdfDoc, ImportFormatMode.KEEP_SOURCE_FORMATTING);
                        }
                        System.out.println("✅ Added email to current batch");
                    }

                    System.out.println("✅ Processed: " + message.getSubject()
                            + " | Current batch size: " + estimatedSize / (1024.0 * 1024.0) + " MB");

                } finally {
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }
                counter++;
            }
        } else if (destination.equalsIgnoreCase("CSV Spreadsheet (.CSV)")) {
            // CSV: one file per output directory, named after the OLM file. Each message is
            // written as a fresh single-sheet workbook saved in CSV form and appended to that
            // file, so the header row goes in only when the file did not exist before this
            // message.
            counter++;
            // Every field passes through MboxToAll.safeExcelString, list-like fields through
            // MboxToAll.cleanValue first; the sent and received columns both take the message
            // date, and the MessageClass column takes the message id.
            String sub = MboxToAll.safeExcelString(MboxToAll.cleanValue(message.getSubject()));
            String body = MboxToAll.safeExcelString(message.getBody());
            String from = MboxToAll.safeExcelString(message.getFrom() != null ? message.getFrom().getAddress() : "");
            String to = MboxToAll.safeExcelString(MboxToAll.cleanValue(message.getTo()));
            String cc = MboxToAll.safeExcelString(MboxToAll.cleanValue(message.getCC()));
            String bcc = MboxToAll.safeExcelString(MboxToAll.cleanValue(message.getBcc()));
            String sentDate = MboxToAll.safeExcelString(message.getDate() != null ? message.getDate().toString() : "");
            String receivedDate = MboxToAll.safeExcelString(message.getDate() != null ? message.getDate().toString() : "");
            String messageClass = MboxToAll.safeExcelString(MboxToAll.cleanValue(message.getMessageId()));
            File outFile = null;
            if (destination.equalsIgnoreCase("CSV Spreadsheet (.CSV)")) {
                String fileName = UtilityClass.FileNameWithoutExtension(curr).trim();
                outFile = new File(outputPath + File.separator + fileName + ".csv");
                // Check if the CSV file already exists
                boolean fileExists = outFile.exists();

                // Handle attachments properly for CSV
                if (MainFrame.chckbxSaveAttachment.isSelected()) {
                    // attachmentPath only records which option applied; with the with-attachments
                    // option the files are saved beside the CSV.
                    if (MainFrame.attWith.isSelected()) {
                        // Save attachments separately
                        MboxToAll.saveAttachmentsFromMessage(message, outputPath, destination);
                    } else if (MainFrame.attWitho.isSelected()) {
                        // Skip attachments
                        if (message.getAttachments() != null && message.getAttachments().size() != 0) {
                            attachmentPath = "you selected without attachment option so attachment removed successfully";
                        } else {
                            attachmentPath = "No Attachments";
                        }
                    } else {
                        attachmentPath = "No Attachments";
                    }
                } else {
                    attachmentPath = "No Attachments";
                }

                // The stream is opened in append mode and the workbook is saved straight into it
                // with UTF-8 encoding.
                try (FileOutputStream fout = new FileOutputStream(outFile, true)) {
                    Workbook workbook = new Workbook();
                    Worksheet sheet = workbook.getWorksheets().get(0);
                    TxtSaveOptions saveOptions = new TxtSaveOptions();
                    saveOptions.setEncoding(Encoding.getUTF8());

                    // Row 0 holds the header for a new file; otherwise the data starts at row 0,
                    // because each workbook carries only this one message.
                    int currentRow = 0;

                    // Write the header only if the file did not exist
                    if (!fileExists) {
                        sheet.getCells().get(currentRow, 0).putValue("Subject");
                        sheet.getCells().get(currentRow, 1).putValue("Body");
                        sheet.getCells().get(currentRow, 2).putValue("From");
                        sheet.getCells().get(currentRow, 3).putValue("To");
                        sheet.getCells().get(currentRow, 4).putValue("Cc");
                        sheet.getCells().get(currentRow, 5).putValue("Bcc");
                        sheet.getCells().get(currentRow, 6).putValue("SentDate");
                        sheet.getCells().get(currentRow, 7).putValue("ReceivedDate");
                        sheet.getCells().get(currentRow, 8).putValue("MessageClass");
                        sheet.getCells().get(currentRow, 9).putValue("AttachmentPath");

                        currentRow++; // Move to next row after header
                    }

                    // Write email data directly into the file
                    sheet.getCells().get(currentRow, 0).putValue(sub);
                    sheet.getCells().get(currentRow, 1).putValue(body);
                    sheet.getCells().get(currentRow, 2).putValue(from);
                    sheet.getCells().get(currentRow, 3).putValue(to);
                    sheet.getCells().get(currentRow, 4).putValue(cc);
                    sheet.getCells().get(currentRow, 5).putValue(bcc);
                    sheet.getCells().get(currentRow, 6).putValue(sentDate);
                    sheet.getCells().get(currentRow, 7).putValue(receivedDate);
                    sheet.getCells().get(currentRow, 8).putValue(messageClass);
                    sheet.getCells().get(currentRow, 9).putValue("N/A");

                    // Save to CSV file
                    workbook.save(fout, saveOptions);

                } catch (Exception e) {Logger.log(e);
                    e.printStackTrace();
                }
            }

        }
        else if (destination.equalsIgnoreCase("MBOX Mail Archive (.MBOX)") || destination.equalsIgnoreCase("Mozilla Thunderbird")) {
            // MBOX and Thunderbird: attachments saved separately go to destination_path rather
            // than the folder's outputPath and are then cleared from the message; the
            // without-attachments option only clears them.
            System.out.println(message.getSubject() + " 201////////////   ");
            if (MainFrame.chckbxSaveAttachment.isSelected()) {
                if (MainFrame.attWith.isSelected()) {
                    System.out.println("Enter in attachment options ");
                    MboxToAll.saveAttachmentsFromMessage(message, destination_path, destination);
                    message.getAttachments().clear();
                } else if (MainFrame.attWitho.isSelected()) {
                    message.getAttachments().clear();
                }

            }
            
            // Size-split mode: each message is serialized to EML in memory, and its length plus a
            // fixed 150 bytes is taken as its size in the archive.
            if (MainFrame.chckbx_merger_mbox.isSelected() && MainFrame.sizeMbox_chkbox.isSelected()) {
                counter++;
                ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
                message.save(tempStream, SaveOptions.getDefaultEml());
                byte[] msgBytes = tempStream.toByteArray();
                long estimatedSize = msgBytes.length + 150;

                System.out.println("✅ Processing: " + message.getSubject());
                System.out.println("Size of message: " + estimatedSize
                        + " | Max size: " + maxSize + " | Buffered: " + bufferedSize);

                // If single message exceeds limit → write to separate oversized file
                if (estimatedSize > maxSize) {
                    // A message larger than maxSize on its own gets a separate file
                    // "<name>_Attach_Too_Large_<n>.mbox", is counted in MainFrame.totalMailCount
                    // here and skips the common progress update at the end of the loop.
                    String largeFileName = fileNameForMbox + "_Attach_Too_Large_" + (oversizedAttachIndex++) + ".mbox";
                    File largeOutFile = new File(outputPath + File.separator + largeFileName);

                    // Create a new writer for the oversized file (recreate each time)
                    try (MboxrdStorageWriter writerAlone = new MboxrdStorageWriter(largeOutFile.getAbsolutePath(), false)) {
                        writerAlone.writeMessage(message);
                    }

                    System.out.println("⚠️ Oversized message written to: " + largeFileName
                            + " with size " + estimatedSize + " bytes");
                    MainFrame.totalMailCount++;
                    continue; // Skip adding to buffer
                }

                // --- Skip Mode Handling ---
                if (MainFrame.chckPre.isSelected() && !mboxSkipMerge) {
                    // Resume mode scans outputPath once per folder for "_Split_" files and reads
                    // the number between "_Split_" and the last dot, so with "Inbox_Split_7.mbox"
                    // on disk the next part is 8. Unparseable names are ignored, and with no split
                    // files numbering restarts at 0.
                    File folderPath = new File(outputPath);
                    File[] splitFiles = folderPath.listFiles((dir, name) -> name.contains("_Split_") && name.endsWith(".mbox"));

                    if (splitFiles != null && splitFiles.length > 0) {
                        int maxIndex = -1;

                        for (File f : splitFiles) {
                            try {
                                String fileName = f.getName();
                                String indexPart = fileName.substring(fileName.indexOf("_Split_") + 7, fileName.lastIndexOf("."));
                                int idx = Integer.parseInt(indexPart);
                                if (idx > maxIndex) {
                                    maxIndex = idx;
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        mboxFileIndex = maxIndex + 1;
                        System.out.println("⏩ Skip Mode: Next Split file will use index: " + mboxFileIndex);
                    } else {
                        mboxFileIndex = 0;
                        System.out.println("ℹ No previous split files found → starting from 0");
                    }

                    mboxSkipMerge = true;
                }

                // --- Add to Buffer ---
                messageBuffer.add(message);
                // The buffer is flushed once its total reaches maxSize, and the message that
                // crosses the limit is included, so a part can pass maxSize by up to one message:
                // with maxSize 50 MB, 48 MB of buffered messages plus a 5 MB message are written
                // together as 53 MB.
                bufferedSize += estimatedSize;

                // --- Write split file if buffer full ---
                if (bufferedSize >= maxSize) {
                    File outFile = new File(outputPath + File.separator + fileNameForMbox + "_Split_" + (mboxFileIndex++) + ".mbox");
                    try (MboxrdStorageWriter writerSplit = new MboxrdStorageWriter(outFile.getAbsolutePath(), false)) {
                        for (MailMessage msg : messageBuffer) {
                            writerSplit.writeMessage(msg);
                        }
                    }

                    System.out.println("✅ Written Split_" + (mboxFileIndex - 1) + ".mbox with approx. " + bufferedSize + " bytes");
                    messageBuffer.clear();
                    bufferedSize = 0;
                }
            } else if (MainFrame.chckbx_merger_mbox.isSelected() && MainFrame.nofiles_chkbox.isSelected()) {
                // Merge-into-one mode: one archive per folder named after the OLM file, opened on
                // the first message; with resume on and the file present it is opened with true as
                // the second argument, which the log calls append mode.
                if (writer == null) {
                    File outFile = new File(outputPath + File.separator + fileNameForMbox + ".mbox");

                    if (MainFrame.chckPre.isSelected()) {
                        // Skip mode
                        if (outFile.exists()) {
                            System.out.println("⏩ Skip mode: Existing split file found → opening in append mode: " + outFile);
                            writer = new MboxrdStorageWriter(outFile.getAbsolutePath(), true);
                        } else {
                            System.out.println("🆕 Creating new split file: " + outFile);
                            writer = new MboxrdStorageWriter(outFile.getAbsolutePath(), false);
                        }
                    } else {
                        // Non-skip mode → always new file
                        System.out.println("🆕 Creating new split file: " + outFile);
                        writer = new MboxrdStorageWriter(outFile.getAbsolutePath(), false);
                    }
                }

                writer.writeMessage(message);
            } else {

                // Default mode writes into the Thunderbird mailbox file prepared above, or into
                // "<name>.mbox" in outputPath for plain MBOX; the writer stays open for the rest
                // of the folder.
                if (thunderbirdMboxFile == null) {
                    thunderbirdMboxFile = new File(outputPath, fileNameForMbox + ".mbox");
                }
                if (writer == null) {
                    if (MainFrame.chckPre.isSelected()) {
                        if (thunderbirdMboxFile.exists()) {
                            System.out.println("⏩ Skip mode: Existing split file found → opening in append mode: " + thunderbirdMboxFile);
                            writer = new MboxrdStorageWriter(thunderbirdMboxFile.getAbsolutePath(), true);
                        } else {
                            System.out.println("🆕 Creating new split file: " + thunderbirdMboxFile);
                            writer = new MboxrdStorageWriter(thunderbirdMboxFile.getAbsolutePath(), false);
                        }
                    } else {
                        // Non-skip mode → always new file
                        System.out.println("🆕 Creating new split file: " + thunderbirdMboxFile);
                        writer = new MboxrdStorageWriter(thunderbirdMboxFile.getAbsolutePath(), false);
                    }
                }

                writer.writeMessage(message);
            }

        }
        else if (destination.equalsIgnoreCase("Outlook Data File (.PST)")) {
            // PST: attachments saved separately go to the parent directory of outputPath and are
            // then cleared from the MailMessage.
            boolean addedToLabel = false;
            File parentFile = new File(outputPath);
                   String fname = UtilityClass.FileNameWithoutExtension(parentFile).trim();
                    currentSize = MainFrame.pstFile.length();
                    if (MainFrame.chckbxSaveAttachment.isSelected()) {
                if (MainFrame.attWith.isSelected()) {
                   MboxToAll.saveAttachmentsFromMessage(message, parentFile.getParent(), destination);
                  message.getAttachments().clear();
                } else if (MainFrame.attWitho.isSelected()) {
                   if (message.getAttachments() != null && message.getAttachments().size() > 0) {
                      message.getAttachments().clear();
                     }

                }
            }
            // Appointments, contacts, tasks and notes go to root-level PST folders named after the
            // OLM file, such as "<name>_Calendar", instead of the mirrored folder path; the
            // message classes are tested in that order.
            if (isCalendar(mapiMsg)) {

                MapiCalendar cal = (MapiCalendar) mapiMsg.toMapiMessageItem();
                FolderInfo calFolder = getOrCreateCalendarFolder(MainFrame.pst, fileNameForMbox+"_"+"Calendar");
                calFolder.addMapiMessageItem(cal);

            } else if (isContact(mapiMsg)) {

                MapiContact contact = (MapiContact) mapiMsg.toMapiMessageItem();
                FolderInfo conFolder = getOrCreateContactsFolder(MainFrame.pst, fileNameForMbox+"_"+"Contacts");
                conFolder.addMapiMessageItem(contact);

            } else if (isTask(mapiMsg)) {

                MapiTask task = (MapiTask) mapiMsg.toMapiMessageItem();
                // getOrCreateTaskFolder and getOrCreateNotesFolder throw when a same-named folder
                // of another kind exists, and nothing in this branch catches that, so it ends the
                // conversion.
                FolderInfo f = getOrCreateTaskFolder(MainFrame.pst, fileNameForMbox+"_"+"Tasks");
                f.addMapiMessageItem(task);

          } else if (isNote(mapiMsg)) {
              MapiNote note = (MapiNote) mapiMsg.toMapiMessageItem();
                 FolderInfo f = getOrCreateNotesFolder(MainFrame.pst, fileNameForMbox+"_"+"Notes");
                     f.addMapiMessageItem(note);

            } else {
                // Add the original MapiMessage when available
                targetFolder = MboxToAll.checkAndSplitPstIfNeeded(curr, destination_path, fname, targetFolder, type, false, message,runningPath.toString());
                    if(overSized){
                               continue;
                         }               
                if (mapiMsg != null) {
                    targetFolder.addMessage(mapiMsg);
                } else {
                    // Fallback: convert through EML
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        message.save(baos, SaveOptions.getDefaultEml());
                        try (ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray())) {
                            MapiMessage fallbackMsg = MapiMessage.fromStream(bais);
                            targetFolder.addMessage(fallbackMsg);
                        }
                    }
                }

            }

            counter++;

        }
        else if (destination.equalsIgnoreCase("Calendar File (.ICS)")) {
            // ICS: only items whose class starts with IPM.Appointment are written; others are
            // reported and produce no file.
            String safeName = MboxToAll.namingconventionmail(message);
            String baseName = sanitizeForWindows(safeName);
            File outFile = new File(outputPath, baseName + ".ics");

            int count = 1;
            while (outFile.exists()) {
                outFile = new File(outputPath, baseName + "_" + count + ".ics");
                count++;
            }

            try {
                // ✅ Check if message is calendar
                if (mapiMsg.getMessageClass() != null && mapiMsg.getMessageClass().startsWith("IPM.Appointment")) {
                    MapiCalendar cal = (MapiCalendar) mapiMsg.toMapiMessageItem();
                  cal.save(outFile.getAbsolutePath(), 0); // iCalendar format
                    counter++;
                } else {

                    System.err.println("⚠ Not a calendar item, skipping ICS");
                }
            } catch (Exception ex) {
                 System.err.println("❌ Failed to save ICS: "
                        + outFile.getAbsolutePath());
            Logger.log(ex);
                ex.printStackTrace();
        ex.printStackTrace();

            }

        }
        else if (destination.equalsIgnoreCase("Contact File (.VCF)")) {
            // VCF: only items whose class starts with IPM.Contact are written, named and suffixed
            // like the other file outputs.
            String safeName = MboxToAll.namingconventionmail(message);
            String baseName = sanitizeForWindows(safeName);
            File outFile = new File(outputPath, baseName + ".vcf");

            int count = 1;
            while (outFile.exists()) {
                outFile = new File(outputPath, baseName + "_" + count + ".vcf");
                count++;
            }

            try {
                // ✅ Check if message is contact
                if (mapiMsg.getMessageClass() != null && mapiMsg.getMessageClass().startsWith("IPM.Contact")) {
                    MapiContact contact = (MapiContact) mapiMsg.toMapiMessageItem();
                    contact.save(outFile.getAbsolutePath(), 0); // vCard format
                    counter++;
                } else {
                    System.err.println("⚠ Not a contact item, skipping VCF");
                }
            } catch (Exception ex) {                Logger.log(ex);
                        ex.printStackTrace();
                System.err.println("❌ Failed to save VCF: "
                        + outFile.getAbsolutePath());
                ex.printStackTrace();

            }
        } else if (destination.equalsIgnoreCase("Microsoft 365") || destination.equalsIgnoreCase("Outlook.com (Microsoft 365)") || destination.equalsIgnoreCase("GoDaddy (Microsoft 365)")) {
            // Appointments go to one calendar created for the first appointment of this file,
            // named curr's name plus userId plus the current time; contacts and mail are handed to
            // the MboxToAll helpers, mail into the folder id in MainFrame.foldForOffice.
            try {
                System.out.println("error first ..........");
                
               boolean isCalendar
                       = mapiMsg.getMessageClass() != null
                       && mapiMsg.getMessageClass().startsWith("IPM.Appointment");

               boolean isContact
                       = mapiMsg.getMessageClass() != null
                       && mapiMsg.getMessageClass().startsWith("IPM.Contact");

               if (isCalendar) {
                      String idname=curr.getName()+userId+System.currentTimeMillis();
                   if(MainFrame.IcsCount==0){
                   MainFrame.calendarId=MboxToAll.getOrCreateCalendar(userId, idname, MainFrame.ACCESS_TOKEN);
                   MainFrame.IcsCount++;
                 }
                   
                   // Without a calendar id the method returns, ending the whole conversion; the
                   // finally block still disposes the storage.
                   if (MainFrame.calendarId == null) {
                       System.out.println("❌ Cannot find/create calendar.");
                       return;
                   }
                   MboxToAll.saveOlmCalendarToOffice365(
                           mapiMsg,
                           userId,
                           MainFrame.calendarId
                   );

                     System.out.println("error second ..........");
               }
               else if (isContact) {

                   MboxToAll.saveOlmContactToOffice365(
                           mapiMsg,
                           userId
                   );

               }
               else {
                    MboxToAll.processMailMessage(curr, type, destination_path, message, userId, MainFrame.foldForOffice, false, destination);
            }
            } catch (Exception e) {
                  // On any failure the connection icon is switched while checkInternet fails, the
                  // code waits in 2-second steps until it succeeds, and the message is logged as
                  // failed without another attempt.
                  if (!checkInternet()) {
                     MainFrame.lbl_connecting_p4.setIcon(new ImageIcon(MainFrame.class.getResource("/images.jpg")));
                  }
                  while (!checkInternet()) {
                        System.out.println("Network Error. Please check your connection.");
                      try {
                        Thread.sleep(2000); 
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    MainFrame.lbl_connecting_p4.setIcon(new ImageIcon(MainFrame.class.getResource("/download.png")));
                    Logger.log(e);
                System.out.println("❌ Failed to process Office 365 email: " + e.getMessage());
            }
        } else if(destination.equalsIgnoreCase("Gmail (OAuth 2.0)") || destination.equalsIgnoreCase("Gmail (App Authentication)") || destination.equalsIgnoreCase("Google Workspace")){
            // Google: appointments go to one calendar created on the first appointment of this
            // file, contacts go through createContactFromMapi with curr's name plus userId as the
            // label, and mail goes to the label id prepared for this folder. Nothing here catches
            // exceptions, so a failure leaves the method through the outer finally.
            boolean isCalendar
                    = mapiMsg.getMessageClass() != null
                    && mapiMsg.getMessageClass().startsWith("IPM.Appointment");

            boolean isContact
                    = mapiMsg.getMessageClass() != null
                    && mapiMsg.getMessageClass().startsWith("IPM.Contact");

            if (isCalendar) {


              String idname=curr.getName()+userId+System.currentTimeMillis();
                       if(MainFrame.IcsCount==0){
                      MboxToGSuite.calendarService = MboxToGSuite.getCalendarServiceforOlm(userId,MainFrame.gmailModernAuth);
                      icsCalendarId= MboxToGSuite.getOrCreateICSCalendar(MboxToGSuite.calendarService, userId,idname);
                   MainFrame.IcsCount++;
                 }
                      
                    MboxToGSuite.uploadAppointmentToGoogle(mapiMsg, MboxToGSuite.calendarService, icsCalendarId);
            } else if (isContact) {

                  // The People service is created once and then kept in MboxToGSuite for later
                  // contacts.
                  if (MboxToGSuite.peopleService == null) {
                                MboxToGSuite.peopleService = MboxToGSuite.getPeopleService(MainFrame.jsonPath,userId);
                     }
                createContactFromMapi(MboxToGSuite.peopleService, mapiMsg, (curr.getName()+userId));
            } else {
                   MboxToGSuite.safeUpload(MainFrame.gmailModernAuth,message,userId,gmailLabelId);
               }
            

        }else if (destination.equalsIgnoreCase("IMAP Server")) {
            try {
                // With the without-attachments option the message is rebuilt with an empty
                // attachment list before upload.
                if (message.getAttachments() != null && message.getAttachments().size() != 0 || message.getLinkedResources() != null && message.getLinkedResources().size() == 0) {
                    if (MainFrame.chckbxSaveAttachment.isSelected()) {
                        if (!MainFrame.attWith.isSelected()) {
                            if (MainFrame.attWitho.isSelected()) {
                                // Drop attachments from the message
                                message = MboxToAll.rebuildMessageWithoutAttachments(message,new ArrayList<>());

                            }

                        }
                    }

                }

                // The message goes through EML bytes into a Chilkat email so AppendMime receives
                // its full MIME text; a MIME load failure skips the message.
                ByteArrayOutputStream emlStream = new ByteArrayOutputStream();
                message.save(emlStream, SaveOptions.getDefaultEml());

                // ✅ Build MIME using Chilkat
                CkByteData ckData = new CkByteData();
                ckData.appendByteArray(emlStream.toByteArray());

                CkEmail email = new CkEmail();
                if (!email.SetFromMimeBytes(ckData)) {
                    System.err.println("❌ Failed to load MIME: " + email.lastErrorText());
                    continue;
                }

                // ✅ Append to the IMAP mailbox
                if (!MainFrame.imap.AppendMime(outputPath, email.getMime())) {
                    // Size-related refusals (TOOBIG, message size, request entity or quota errors)
                    // trigger one retry with fewer attachments; any other refusal is thrown to the
                    // catch below.
                    String errorMsg = MainFrame.imap.lastErrorText();
                    System.err.println("❌ Append failed: " + errorMsg);

                    // 🔹 Handle "message too big"
                    if (errorMsg.contains("TOOBIG") || errorMsg.contains("Message size exceeds")
                            || errorMsg.contains("RequestEntityTooLarge") || errorMsg.contains("QuotaExceeded")) {

                        System.out.println("⚠️ Message too big → Splitting attachments...");

                        // Split attachments
                        List<Attachment> saveLocally = new ArrayList<>();
                        List<Attachment> keepInMessage = new ArrayList<>();
                        long totalSize = 0L;
                        // Attachments are kept in order while their running total stays within 19
                        // MB, and the rest are saved locally; for attachments of 8, 9 and 5 MB,
                        // the first two (17 MB) stay and the 5 MB one is saved locally because 22
                        // MB would pass the limit.
                        long limitBytes = 19L * 1024 * 1024; // 19 MB threshold

                        for (Attachment att : message.getAttachments()) {
                            try (InputStream is = att.getContentStream()) {
                                byte[] attBytes = is.readAllBytes();
                                long size = attBytes.length;

                                if (totalSize + size > limitBytes) {
                                    saveLocally.add(att);
                                    MboxToAll.saveAttachmentsToLocal_UsingAsposeAttachment(Collections.singletonList(att));
                                    System.out.println("📦 Saving locally: " + att.getName());
                                } else {
                                    keepInMessage.add(att);
                                    totalSize += size;
                                    System.out.println("⬆️ Keeping in message: " + att.getName());
                                }
                            }
                        }

                        // Rebuild message with trimmed attachments
                        message = MboxToAll.rebuildMessageWithoutAttachments(message, keepInMessage);

                        // Save new MIME and retry append
                        ByteArrayOutputStream retryStream = new ByteArrayOutputStream();
                        message.save(retryStream, SaveOptions.getDefaultEml());

                        CkByteData retryData = new CkByteData();
                        retryData.appendByteArray(retryStream.toByteArray());

                        CkEmail retryEmail = new CkEmail();
                        if (!retryEmail.SetFromMimeBytes(retryData)) {
                            System.err.println("❌ Failed to load MIME on retry: " + retryEmail.lastErrorText());
                        } else if (!MainFrame.imap.AppendMime(outputPath, retryEmail.getMime())) {
                            System.err.println("❌ Retry Append failed: " + MainFrame.imap.lastErrorText());
                        } else {
                            counter++;
                            System.out.println("✅ Retry Append successful for message with trimmed attachments.");
                        }

                    } else {
                        throw new Exception(errorMsg);
                    }
                } else {
                    counter++;
                }

            } catch (Exception ex) {Logger.log(ex);
                ex.printStackTrace();
                System.err.println("❌ Exception during IMAP append: " + ex.getMessage());

                // Network/internet retry logic
                if (!checkInternet()) {
                    // After an exception the code waits for connectivity, reconnects with port 993
                    // and the stored credentials, and appends the message once more; if
                    // reconnection fails the message is skipped.
                    while (!checkInternet()) {
                        System.out.println("🌐 Waiting for internet...");
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
                boolean reconnected = MboxToAll.reconnectImap(MainFrame.imap, MainFrame.secret, 993, true, MainFrame.input_userName, MainFrame.clientId, outputPath);
                if (!reconnected) {
                    System.err.println("❌ IMAP reconnection failed. Skipping message.");
                    continue;
                }
                // Retry append after reconnection
                ByteArrayOutputStream retryStream = new ByteArrayOutputStream();
                message.save(retryStream, SaveOptions.getDefaultEml());

                CkByteData retryData = new CkByteData();
                retryData.appendByteArray(retryStream.toByteArray());

                CkEmail retryEmail = new CkEmail();
                if (!retryEmail.SetFromMimeBytes(retryData)) {
                    System.err.println("❌ Failed to load MIME on retry: " + retryEmail.lastErrorText());
                } else if (!MainFrame.imap.AppendMime(outputPath, retryEmail.getMime())) {
                    System.err.println("❌ Retry Append failed: " + MainFrame.imap.lastErrorText());
                } else {
                    counter++;
                    System.out.println("✅ Retry Append successful for message with trimmed attachments.");
                }

            }
        }
           
            // Every message that reaches a destination branch is added to
            // MainFrame.totalMailCount, whether or not it was written.
            MainFrame.totalMailCount++;
            
        // The same progress update as for resume-skipped messages.
        if (destination.equalsIgnoreCase("Microsoft 365") && !MainFrame.isAppAuth || destination.equalsIgnoreCase("Google Workspace")) {

            SwingUtilities.invokeLater(() -> {
                try {
                    long now = System.currentTimeMillis();
                    String duration = MboxToAll.formatDuration(now - MainFrame.starttime);

                    MainFrame.msgCountForIds++;
                    MainFrame.progressModel.setValueAt(duration, rowIndex, 4);

                    if (MainFrame.userStop) {
                        MainFrame.progressModel.setValueAt("Failed", rowIndex, 3);
                        MainFrame.progressModel.setValueAt("0", rowIndex, 5);

                    } else {
                        MainFrame.progressModel.setValueAt(MainFrame.msgCountForIds, rowIndex, 5);
                    }
                    MainFrame.progressModel.fireTableRowsUpdated(rowIndex, rowIndex);
                } catch (Exception ex) {Logger.log(ex);
                    ex.printStackTrace();
                       ex.printStackTrace();
                }
            });
        } else {
            long now = System.currentTimeMillis();
            String duration = MboxToAll.formatDuration(now - MainFrame.starttime);

            SwingWorker<Void, Object[]> worker = new SwingWorker<>() {

                @Override
                protected Void doInBackground() {
                    publish(new Object[]{
                        duration,
                        MainFrame.totalMailCount
                    });
                    return null;
                }

                @Override
                protected void process(List<Object[]> chunks) {
                    for (Object[] data : chunks) {
                        String duration = (String) data[0];
                        int totalMailCount = (int) data[1];
                        MainFrame.progressModel.setValueAt(duration, 0, 4);
                        MainFrame.progressModel.setValueAt(totalMailCount, 0, 5);
                        MainFrame.progressModel.fireTableRowsUpdated(0, 0);

                    }
                }
            };

            worker.execute();
        }
           
           // Demo runs stop once count_destination reaches AllData.demoCount; setting
           // MainFrame.stop also ends the folder loop.
           if(MainFrame.demo && AllData.demoCount<=count_destination){
               MainFrame.stop = true;
               break;
           }
          

    }

    // A folder is marked completed only when the run was not stopped, so a stopped folder keeps
    // its in-progress record.
    if (!MainFrame.stop) {
         if (!destination.equalsIgnoreCase("Microsoft 365") && !destination.equalsIgnoreCase("IMAP Server") && !destination.equalsIgnoreCase("Outlook.com (Microsoft 365)") && !destination.equalsIgnoreCase("GoDaddy (Microsoft 365)") && !destination.equalsIgnoreCase("Gmail (App Authentication)") && !destination.equalsIgnoreCase("Gmail (OAuth 2.0)") && !destination.equalsIgnoreCase("Google Workspace") ) {
             db.markCompletedforOLM(curr.getAbsolutePath(), runningPath.toString(), destination_path, MainFrame.customIdForDb);
        } else{
            db.markCompletedforOLM(curr.getAbsolutePath(), runningPath.toString(), userId + "/" +destination_path , MainFrame.customIdForDb);
        }
       
    }
    // After the loop the open PDF batch is written as the final part with fileIndexForPdf in its
    // name; its collected attachments are embedded unless the save-attachment box is ticked
    // without the inline option.
    if (destination.equalsIgnoreCase("PDF") && MainFrame.chckbxSavePdf.isSelected()) {
        try {
            // A missing or empty batch writes nothing.
            if (mergedDoc != null && mergedDoc.getPageCount() > 0) {
                String pdfFileName = outputPath + File.separator + curr.getName() + "_Part" + fileIndexForPdf + ".pdf";

                mergedDoc.save(pdfFileName);
                System.out.println("📄 Saved final PDF part: " + pdfFileName);
                boolean shouldEmbed = MainFrame.chckbxSaveAttachment.isSelected() && MainFrame.attIn.isSelected();

                // Process attachments for final part
                if (!shouldEmbed && MainFrame.chckbxSaveAttachment.isSelected()) {

                    System.out.println("✅ PDF saved without embedding attachments: " + pdfFileName);
                } else {
                    PdfContentEditor editor = new PdfContentEditor();
                    editor.bindPdf(pdfFileName);

                    // Attachments
                    for (int i = 0; i < batchAttachments.size(); i++) {
                        Attachment att = batchAttachments.get(i);
                        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
                            att.save(byteStream);
                            String attName = (att.getName() != null && !att.getName().isEmpty()) ? att.getName() : "attachment_" + System.currentTimeMillis() + "_" + i;
                            editor.addDocumentAttachment(new ByteArrayInputStream(byteStream.toByteArray()), attName, ""
                            );
                            System.out.println("Embedded attachment: " + attName);
                        } catch (Exception ex) {
                            System.out.println("⚠️ Failed to embed attachment: " + ex.getMessage());
                        }
                    }
                    // All remaining batch entries belong to this last part, so both lists are
                    // emptied after embedding.
                    batchAttachments.clear();

                    // Linked resources
                    for (int i = 0; i < batchInlineResources.size(); i++) {
                        LinkedResource res = batchInlineResources.get(i);
                        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
                            res.save(byteStream);

                            String extension = ".bin";
                            if (res.getContentType() != null && res.getContentType().getMediaType() != null) {
                                String mime = res.getContentType().getMediaType();
                                if (mime.contains("/")) {
                                    extension = "." + mime.substring(mime.indexOf("/") + 1);
                                }
                            }

                            String resName = (res.getContentType() != null && res.getContentType().getName() != null)
                                    ? res.getContentType().getName()
                                    : "inline_resource_" + (i + 1) + extension;

                            editor.addDocumentAttachment(
                                    new ByteArrayInputStream(byteStream.toByteArray()),
                                    resName,
                                    ""
                            );
                            System.out.println("Embedded inline resource: " + resName);
                        } catch (Exception ex) {    Logger.log(ex);
                            System.out.println("⚠️ Failed to embed inline resource: " + ex.getMessage());
                        }
                    }
                    batchInlineResources.clear();

                    // Save PDF with attachments
                    editor.save(pdfFileName);
                    System.out.println("✅ PDF with attachments saved to: " + pdfFileName);
                }

                // Reset batch state
                mergedDoc = null;
                attachmentEstimatedSize = 0;
                fileIndexForPdf++;
            }
        } catch (Exception e) {    Logger.log(e);
            System.out.println("⚠️ Error saving final PDF with attachments: " + e.getMessage());
            e.printStackTrace();
        }
    }
  
    // Messages still buffered in size-split mode form the last "_Split_" part.
    if (!messageBuffer.isEmpty()) {
        File outFile = new File(outputPath + File.separator + fileNameForMbox + "_Split_" + (mboxFileIndex++) + ".mbox");
          try (MboxrdStorageWriter finalWriter = new MboxrdStorageWriter(outFile.getAbsolutePath(), false)) {
            for (MailMessage msg : messageBuffer) {
                finalWriter.writeMessage(msg);
            }
        }
        System.out.println("✅ Final Split_" + mboxFileIndex + ".mbox with approx. " + (bufferedSize) + " bytes");
    }
    // Disposing closes this folder's single-archive writer; the next folder opens its own.
    if(writer != null){
        writer.dispose();
    }
  }
} finally {
    // Runs after any return or exception once the storage has been opened.
    if (storage != null) {
        storage.dispose();
    }
    }

    }
    
     /**
      * Lowercases the error and looks for substrings; "bad" matches any text containing those
      * letters, so "BAD command" returns true, and null returns false.
      */
     public static boolean isFolderNameCreateError(String err) {
    if (err == null) return false;
    err = err.toLowerCase();

    return err.contains("folder name is too large")
        || err.contains("clientbug")
        || err.contains("invalid mailbox")
        || err.contains("create folder")
        || err.contains("bad");
}

      /**
       * Walks the slash-separated path from root, matching each segment case-insensitively among
       * the current folder's subfolders and creating it when absent; "Inbox/Work" yields root >
       * Inbox > Work, and an empty path returns root unchanged.
       */
      public static FolderInfo getOrCreatePstFolder(PersonalStorage pst, FolderInfo root, String olmPath) {
        FolderInfo current = root;

        for (String part : olmPath.split("/")) {
            if (part == null || part.trim().isEmpty()) continue;

            FolderInfo child = null;
            for (FolderInfo f : current.getSubFolders()) {
                if (f.getDisplayName().equalsIgnoreCase(part)) {
                    child = f;
                    break;
                }
            }

            if (child == null) {
                child = current.addSubFolder(part);
            }

            current = child;
        }
        return current;
    }
   
    /**
     * Walks the cause chain and returns true at the first message containing Win32, FILETIME,
     * invalid or ArgumentOutOfRange, so any error whose message contains "invalid" also counts.
     */
    private static boolean isWin32TimeError(Throwable t) {
    while (t != null) {
        String msg = t.getMessage();
        if (msg != null &&
            (msg.contains("Win32") ||
             msg.contains("FILETIME") ||
             msg.contains("invalid") ||
             msg.contains("ArgumentOutOfRange"))) {
            return true;
        }
        t = t.getCause();
    }
    return false;
}
/**
 * Turns a name into a Windows file name: control characters are removed, \ / : * ? " < > | become
 * "_", whitespace runs collapse, trailing dots and spaces are removed, and the result is cut to
 * 150 characters. For "  Re: Q1?  notes.. " the steps give "Re_ Q1_ notes"; null, blank or all-dot
 * input returns "Unknown".
 */
public static String sanitizeForWindows(String name) {
    if (name == null || name.trim().isEmpty()) return "Unknown";

    // Remove control characters
    name = name.replaceAll("[\\p{Cntrl}]", "");

    // Replace illegal Windows characters: \ / : * ? " < > |
    name = name.replaceAll("[\\\\/:*?\"<>|]", "_");

    // Collapse multiple spaces
    name = name.replaceAll("\\s+", " ").trim();

    // Remove trailing dots/spaces (Windows treats `.` and space at end as invalid)
    name = name.replaceAll("[\\. ]+$", "");

    // Truncate long names
    if (name.length() > 150) {
        name = name.substring(0, 150);
    }

    // If name ends up empty → fallback
    return name.isEmpty() ? "Unknown" : name;
}

 /**
  * Compares the message class case-insensitively, so "ipm.contact" also matches; a null message or
  * class returns false. isCalendar below does the same for IPM.APPOINTMENT.
  */
 public static boolean isContact(MapiMessage msg) {
        if (msg == null) {
            return false;
        }
        String cls = msg.getMessageClass();
        return cls != null && cls.toUpperCase().startsWith("IPM.CONTACT");
    }

    public static boolean isCalendar(MapiMessage msg) {
        if (msg == null) {
            return false;
        }
        String cls = msg.getMessageClass();
        return cls != null && cls.toUpperCase().startsWith("IPM.APPOINTMENT");
    }

    /**
     * Only root-level folders are searched: a contacts-class folder with the name wins, otherwise
     * a same-named folder of any class is reused as it is, and only when neither exists is a new
     * IPF.Contact folder created.
     */
    private static FolderInfo getOrCreateContactsFolder(
            PersonalStorage pst,
            String contactsFolderName) {

        FolderInfo root = pst.getRootFolder();
        FolderInfo sameNameFolder = null;

        for (FolderInfo f : root.getSubFolders()) {

            // Exact match (container class + name)
            if ("IPF.Contact".equalsIgnoreCase(f.getContainerClass())
                    && f.getDisplayName().equalsIgnoreCase(contactsFolderName)) {
                return f;
            }

            // Same name, different container class
            if (f.getDisplayName().equalsIgnoreCase(contactsFolderName)) {
                sameNameFolder = f;
            }
        }

        // Folder exists but not contacts
        if (sameNameFolder != null) {
            return sameNameFolder;
        }

        // Create contacts folder
        FolderInfo contacts = root.addSubFolder(contactsFolderName);
        contacts.changeContainerClass("IPF.Contact");
        return contacts;
    }

    /**
     * Unlike the contacts and calendar lookups, a same-named root folder of another class is not
     * reused: it causes an IllegalStateException.
     */
    private static FolderInfo getOrCreateNotesFolder(PersonalStorage pst, String name) {
        FolderInfo root = pst.getRootFolder();
        for (FolderInfo f : root.getSubFolders()) {
            if (f.getDisplayName().equalsIgnoreCase(name)) {
                if (!"IPF.StickyNote".equalsIgnoreCase(f.getContainerClass())) {
                    throw new IllegalStateException("Folder exists but is not Notes");
                }
                return f;
            }
        }
        FolderInfo f = root.addSubFolder(name);
        f.changeContainerClass("IPF.StickyNote");
        return f;
    }

    /**
     * Null becomes empty text; any other value uses its toString form.
     */
    private static String safe(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * Draws text at x from baseline y and returns the y for the next line. Lines are split on \n
     * after removing \r, words are packed greedily while the line fits maxWidth, and each
     * paragraph ends with an extra half line; with lineHeight 22, two short paragraphs move y by
     * 22 + 11 + 22 + 11 = 66. Null or empty text returns y unchanged.
     */
    private static int drawWrappedText(
            Graphics2D g,
            String text,
            int x,
            int y,
            int maxWidth,
            int lineHeight) {

        if (text == null || text.isEmpty()) {
            return y;
        }

        FontMetrics fm = g.getFontMetrics();

        String[] paragraphs = text.replace("\r", "").split("\n");

        for (String paragraph : paragraphs) {

            StringBuilder line = new StringBuilder();
            String[] words = paragraph.split("\\s+");

            for (String word : words) {

                // ================= BREAK VERY LONG WORD =================
                while (fm.stringWidth(word) > maxWidth) {

                    // A word wider than maxWidth is cut at its longest fitting prefix: cut grows
                    // while the prefix fits and then steps back one, and each piece goes on its
                    // own line until the remainder fits.
                    int cut = 1;
                    while (cut < word.length()
                            && fm.stringWidth(word.substring(0, cut)) <= maxWidth) {
                        cut++;
                    }
                    cut--;

                    g.drawString(word.substring(0, cut), x, y);
                    y += lineHeight;

                    word = word.substring(cut);
                }

                // ================= NORMAL WRAPPING =====================
                String testLine =
                        line.length() == 0 ? word : line + " " + word;

                // When adding the word would overflow, the pending line is drawn and the word
                // starts the next one.
                if (fm.stringWidth(testLine) > maxWidth) {

                    g.drawString(line.toString(), x, y);
                    y += lineHeight;

                    line = new StringBuilder(word);

                } else {
                    line = new StringBuilder(testLine);
                }
            }

            if (line.length() > 0) {
                g.drawString(line.toString(), x, y);
                y += lineHeight;
            }

            // Paragraph spacing
            y += lineHeight / 2;
        }

        // The returned value already includes the half-line spacing after the last paragraph.
        return y;
    }


    /**
     * The same rule as the notes lookup: a same-named root folder that is not IPF.Task throws.
     */
    private static FolderInfo getOrCreateTaskFolder(PersonalStorage pst, String name) {
        FolderInfo root = pst.getRootFolder();
        for (FolderInfo f : root.getSubFolders()) {
            if (f.getDisplayName().equalsIgnoreCase(name)) {
                if (!"IPF.Task".equalsIgnoreCase(f.getContainerClass())) {
                    throw new IllegalStateException("Folder exists but is not Task");
                }
                return f;
            }
        }
        FolderInfo f = root.addSubFolder(name);
        f.changeContainerClass("IPF.Task");
        return f;
    }

    /**
     * The same search order as the contacts lookup, with IPF.Appointment as the class.
     */
    private static FolderInfo getOrCreateCalendarFolder(
            PersonalStorage pst,
            String calendarName) {

        FolderInfo root = pst.getRootFolder();
        FolderInfo sameNameFolder = null;

        for (FolderInfo f : root.getSubFolders()) {

            // Exact match (container class + name)
            if ("IPF.Appointment".equalsIgnoreCase(f.getContainerClass())
                    && f.getDisplayName().equalsIgnoreCase(calendarName)) {
                return f;
            }

            // Same name, different container class
            if (f.getDisplayName().equalsIgnoreCase(calendarName)) {
                sameNameFolder = f;
            }
        }

        // Folder exists but not a calendar
        if (sameNameFolder != null) {
            return sameNameFolder;
        }

        // Create calendar folder
        FolderInfo calendar = root.addSubFolder(calendarName);
        calendar.changeContainerClass("IPF.Appointment");
        return calendar;
    }
     /**
      * Case-sensitive prefix test on the message class, unlike isContact and isCalendar; msg must
      * not be null.
      */
     private static boolean isTask(MapiMessage msg) {
        return msg.getMessageClass() != null
                && msg.getMessageClass().startsWith("IPM.Task");
    }

    private static boolean isNote(MapiMessage msg) {
        return msg.getMessageClass() != null
                && msg.getMessageClass().startsWith("IPM.StickyNote");
    } 
  /**
   * Creates a People API contact from an OLM contact item, or adds fileLabel as an organization to
   * a contact created earlier in this conversion with the same email. Non-contact items and items
   * that fail to convert return without action, listed HTTP errors skip the contact, and other API
   * errors are thrown to the caller.
   */
  public static void createContactFromMapi(
        PeopleService peopleService,
        MapiMessage mapiMsg,
        String fileLabel) throws IOException {

    // ================= SAFE EXTRACTION =================
    MapiContact contact;
    try {
        // toMapiMessageItem is called twice, once for the type check and once for the cast; any
        // exception there means nothing is created.
        if (!(mapiMsg.toMapiMessageItem() instanceof MapiContact)) {
            return;
        }
        contact = (MapiContact) mapiMsg.toMapiMessageItem();
    } catch (Exception e) {
        return;
    }

    String firstName = null;
    String lastName = null;
    String fullName = null;

    if (contact.getNameInfo() != null) {
        firstName = contact.getNameInfo().getGivenName();
        lastName = contact.getNameInfo().getSurname();
        fullName = contact.getNameInfo().getDisplayName();
    }

    // Name fallback: display name, else given name plus surname; given "Ann" with no surname gives
    // "Ann", no given name with surname "Lee" gives "Lee" after trimming, and neither gives
    // "Unknown Contact".
    if (fullName == null || fullName.isBlank()) {
        fullName = ((firstName != null ? firstName : "")
                + (lastName != null ? " " + lastName : "")).trim();
    }

    if (fullName.isBlank()) {
        fullName = "Unknown Contact";
    }

    String email = null;
    if (contact.getElectronicAddresses() != null
            && contact.getElectronicAddresses().getEmail1() != null) {
        // Only the Email1 slot is read; other addresses on the item are not copied.
        email = contact.getElectronicAddresses().getEmail1().getEmailAddress();
    }

    boolean hasEmail = (email != null && !email.isBlank());

    String phone = null;
    if (contact.getTelephones() != null) {
        // Only the mobile number is copied, and it is stored with type "mobile".
        phone = contact.getTelephones().getMobileTelephoneNumber();
    }

    // ================= LOOK UP IN CACHE =================
    Person existingContact = null;
    if (hasEmail) {
        existingContact = CONTACT_CACHE.get(email.toLowerCase());
    }

    // ================= CREATE CONTACT =================
    if (existingContact == null) {

        // The new Person always gets a name; email and phone are added only when present, and
        // fileLabel is stored both as an organization titled "Imported from OLM" and in the
        // biography.
        Person person = new Person();

        // Name (ALWAYS safe)
        Name name = new Name()
                .setGivenName(firstName)
                .setFamilyName(lastName)
                .setDisplayName(fullName);
        person.setNames(Collections.singletonList(name));

        // Email (OPTIONAL)
        if (hasEmail) {
            person.setEmailAddresses(
                    Collections.singletonList(
                            new EmailAddress().setValue(email)
                    )
            );
        }

        // Phone (OPTIONAL)
        if (phone != null && !phone.isBlank()) {
            person.setPhoneNumbers(
                    Collections.singletonList(
                            new PhoneNumber().setValue(phone).setType("mobile")
                    )
            );
        }

        // Organization (Label)
        person.setOrganizations(
                Collections.singletonList(
                        new Organization()
                                .setName(fileLabel)
                                .setTitle("Imported from OLM")
                )
        );

        // Biography
        person.setBiographies(
                Collections.singletonList(
                        new Biography().setValue("Imported from OLM file: " + fileLabel)
                )
        );

        Person created;
        try {
            created = peopleService.people()
                    .createContact(person)
                    .execute();
        } catch (GoogleJsonResponseException ex) {
            int code = ex.getStatusCode();

            // Statuses 400, 403, 409, 429, 502 and 503 skip this contact with a log line; any
            // other status is rethrown.
            if (code == 400 || code == 403 || code == 409
                    || code == 429 || code == 502 || code == 503) {

                System.err.println(
                        "⚠ Contact skipped → "
                        + fullName
                        + " | " + ex.getStatusMessage()
                );
                return;
            }
            throw ex;
        }

        // Only created contacts that have an email are cached.
        if (hasEmail) {
            CONTACT_CACHE.put(email.toLowerCase(), created);
        }

        System.out.println("✔ Contact created → " + fullName);
        return;
    }

    // ================= LABEL UPDATE =================
    List<Organization> orgs = existingContact.getOrganizations() != null
            ? new ArrayList<>(existingContact.getOrganizations())
            : new ArrayList<>();

    // The existing organizations are copied and fileLabel is appended only if no organization
    // already has that name, ignoring case; the update sends just the organizations field.
    boolean exists = orgs.stream()
            .anyMatch(o -> fileLabel.equalsIgnoreCase(o.getName()));

    if (!exists) {

        orgs.add(
                new Organization()
                        .setName(fileLabel)
                        .setTitle("Imported from OLM")
        );

        try {
            peopleService.people()
                    .updateContact(
                            existingContact.getResourceName(),
                            new Person().setOrganizations(orgs)
                    )
                    .setUpdatePersonFields("organizations")
                    .execute();
        } catch (GoogleJsonResponseException ex) {
            int code = ex.getStatusCode();

            // The same skip list applies to updates, except that 409 is rethrown here.
            if (code == 400 || code == 403 || code == 429
                    || code == 502 || code == 503) {

                System.err.println(
                        "⚠ Label update skipped → "
                        + fullName
                        + " | " + ex.getStatusMessage()
                );
                return;
            }
            throw ex;
        }

        System.out.println("🔄 Label added → " + fullName);
    }
}


    /**
     * Cleans one IMAP mailbox segment: NFKC normalization, whitespace runs to "_", leading and
     * trailing underscores removed, \ / : * ? " < > | replaced with "_", a cut to 80 characters,
     * and blank becomes "Folder". For "  My  Folder: A " the result is "My_Folder__A"; null also
     * returns "Folder".
     */
    private static String sanitizeForImap(String name) {
        if (name == null) {
            return "Folder";
        }

        // Normalize unicode
        name = Normalizer.normalize(name, Normalizer.Form.NFKC);
        // Replace whitespace with underscore
        name = name.replaceAll("\\s+", "_");

        // Remove leading/trailing underscores
        name = name.replaceAll("^_+|_+$", "");
        // Replace characters not allowed in folder names
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");

        // Limit folder name length (safety)
        if (name.length() > 80) {
            name = name.substring(0, 80);
        }

        if (name.isBlank()) {
            name = "Folder";
        }

        return name;
    }

   

    /**
     * Cleans a Gmail label: every character outside letters, digits, space, _, /, . and - becomes
     * "_", repeated slashes collapse, segments are trimmed and empty ones dropped, and the result
     * is cut to 225 characters. "Work//Café: Notes" becomes "Work/Caf__ Notes", and null or blank
     * input returns "Imported".
     */
    public static String sanitizeForGmail(String label) {

        if (label == null || label.isBlank()) {
            return "Imported";
        }

        // 1. Replace any disallowed characters
        // Allowed: letters, numbers, spaces, _, -, /, .
        label = label.replaceAll("[^a-zA-Z0-9 _/.-]", "_");

        // 2. Remove multiple slashes
        label = label.replaceAll("/+", "/");

        // 3. Split into parts and clean each
        String[] parts = label.split("/");

        StringBuilder cleaned = new StringBuilder();

        for (String p : parts) {

            p = p.trim();

            // Remove empty segments
            if (p.isEmpty()) {
                continue;
            }

            cleaned.append(p).append("/");
        }

        // 4. Remove last slash
        if (cleaned.length() > 0) {
            cleaned.setLength(cleaned.length() - 1);
        }

        // 5. Gmail label limit safety
        if (cleaned.length() > 225) {
            cleaned.setLength(225);
        }

        return cleaned.toString();
    }

    /**
     * Lowercased substring test for timeout, socket, unable-to-connect, connection-reset, network
     * or no-route wording; null is not a network error.
     */
    public static boolean isNetworkError(String err) {
        if (err == null) {
            return false;
        }
        err = err.toLowerCase();

        return err.contains("timeout")
                || err.contains("socket")
                || err.contains("unable to connect")
                || err.contains("connection reset")
                || err.contains("network")
                || err.contains("no route to host");
    }

    /**
     * Lowercased substring test for "too large" or "clientbug"; null returns false.
     */
    private static boolean isPathTooLong(String err) {
        if (err == null) {
            return false;
        }
        err = err.toLowerCase();
        return err.contains("too large")
                || err.contains("clientbug");
    }

    /**
     * Only To, CC and Bcc are checked; the sender is left as it is.
     */
    private static void sanitizeRecipients(MailMessage mail) {

        sanitizeCollection(mail.getTo());
        sanitizeCollection(mail.getCC());
        sanitizeCollection(mail.getBcc());
    }

    /**
     * Any entry that is null or has a blank address is replaced in place by a placeholder address
     * with the display name "Unknown"; the list keeps its size and order.
     */
    private static void sanitizeCollection(MailAddressCollection col) {

        if (col == null) {
            return;
        }

        for (int i = 0; i < col.size(); i++) {

            MailAddress r = col.get_Item(i);

            if (r == null
                    || r.getAddress() == null
                    || r.getAddress().isBlank()) {

                col.set_Item(
                        i,
                        new MailAddress("unknown@local", "Unknown")
                );
            }
        }
    }

    /**
     * Opens a connection to a fixed web address and returns true when it connects, false on a
     * malformed address or any I/O failure; the wait loops above call it every 2 seconds.
     */
    public static boolean checkInternet() {
        try {
            URL url = new URL("http://www.google.com");
            URLConnection connection = url.openConnection();
            connection.connect();
            System.out.println("Internet is connected");
            return true;
        } catch (MalformedURLException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

}
