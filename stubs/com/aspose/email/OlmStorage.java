/*
 * Stand-in for Aspose.Email's com.aspose.email.OlmStorage (Aspose is not served here):
 * reads an Outlook for Mac archive (.olm, a ZIP) in the layout of shared/OLM.md:
 * Accounts/<account>/ or Local/, a category directory (com.microsoft.__Messages, __Calendars,
 * __Contacts, __Tasks, __Notes), then the folder path and the XML file of one mail or of a
 * folder's items. Folders with the same path in two accounts are one folder.
 */
package com.aspose.email;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the folder tree once, in the constructor, from the sorted names of the archive's .xml
 * entries, and parses XML only on demand. OlmFolder calls read() with one entry name; read() picks
 * the category from the path, parses that entry and turns each item element into a MapiMessage
 * through item(). Mails keep their fields in MapiMessage. Events, contacts, tasks and notes get a
 * MapiCalendar, MapiContact, MapiTask or MapiNote item whose text() becomes the body. The ZipFile
 * stays open for these reads until dispose().
 */
public class OlmStorage {

    private static final Map<String, String> ITEM_TAGS = Map.of(
            "com.microsoft.__Messages", "email",
            "com.microsoft.__Calendars", "appointment",
            "com.microsoft.__Contacts", "contact",
            "com.microsoft.__Tasks", "task",
            "com.microsoft.__Notes", "note");

    private final ZipFile zip;
    private final List<OlmFolder> hierarchy = new ArrayList<>();

    public OlmStorage(String path) throws IOException {
        zip = new ZipFile(path);
        List<String> names = new ArrayList<>();
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".xml")) {
                names.add(entry.getName());
            }
        }
        Collections.sort(names);
        for (String name : names) {
            String[] parts = name.split("/");
            int category = parts[0].equals("Accounts") ? 2 : parts[0].equals("Local") ? 1 : -1;
            // An entry needs at least one folder level between the category and the file.
            // "Local/com.microsoft.__Messages/Inbox/1.xml" has 4 parts with the category at 1, so
            // it is kept. "Local/com.microsoft.__Messages/1.xml" has only 3 parts, so it is
            // skipped.
            if (category < 0 || parts.length < category + 3 || !ITEM_TAGS.containsKey(parts[category])) {
                continue;
            }
            List<OlmFolder> level = hierarchy;
            OlmFolder folder = null;
            String folderPath = "";
            for (int i = category + 1; i < parts.length - 1; i++) {
                folderPath = folderPath.isEmpty() ? parts[i] : folderPath + "/" + parts[i];
                folder = null;
                for (OlmFolder f : level) {
                    if (f.getName().equals(parts[i])) {
                        folder = f;
                    }
                }
                if (folder == null) {
                    folder = new OlmFolder(this, parts[i], folderPath);
                    level.add(folder);
                }
                level = folder.getSubFolders();
            }
            folder.entries.add(name);
        }
    }

    public List<OlmFolder> getFolderHierarchy() {
        return hierarchy;
    }

    public void dispose() {
        try {
            zip.close();
        } catch (IOException ignored) {
        }
    }

    /** The items of one XML entry. */
    List<MapiMessage> read(String entryName) {
        List<MapiMessage> items = new ArrayList<>();
        String category = null;
        for (String c : ITEM_TAGS.keySet()) {
            if (entryName.contains("/" + c + "/")) {
                category = c;
            }
        }
        try (InputStream in = zip.getInputStream(zip.getEntry(entryName))) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nodes = factory.newDocumentBuilder().parse(in).getElementsByTagName(ITEM_TAGS.get(category));
            for (int i = 0; i < nodes.getLength(); i++) {
                items.add(item(category, (Element) nodes.item(i)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + entryName + ": " + e.getMessage(), e);
        }
        return items;
    }

    private MapiMessage item(String category, Element e) throws IOException {
        MapiMessage m = new MapiMessage();
        switch (category) {
            case "com.microsoft.__Messages":
                m.subject = text(e, "OPFMessageCopySubject");
                m.date = date(text(e, "OPFMessageCopySentTime"));
                m.messageId = text(e, "OPFMessageCopyMessageID");
                List<String[]> from = addresses(e, "OPFMessageCopyFromAddresses", "OPFContactEmailAddressAddress", "OPFContactEmailAddressName");
                if (!from.isEmpty()) {
                    m.senderEmailAddress = from.get(0)[0];
                    m.senderName = from.get(0)[1];
                }
                recipients(m, e, "OPFMessageCopyToAddresses", MapiRecipient.TO);
                recipients(m, e, "OPFMessageCopyCCAddresses", MapiRecipient.CC);
                recipients(m, e, "OPFMessageCopyBCCAddresses", MapiRecipient.BCC);
                m.body = text(e, "OPFMessageCopyBody");
                m.htmlBody = text(e, "OPFMessageCopyHTMLBody");
                attachments(m, e);
                return m;
            case "com.microsoft.__Calendars":
                m.messageClass = "IPM.Appointment";
                m.subject = text(e, "OPFCalendarEventCopySummary");
                m.senderEmailAddress = text(e, "OPFCalendarEventCopyOrganizer");
                for (String[] a : addresses(e, "OPFCalendarEventCopyAttendeeList", "OPFCalendarAttendeeAddress", "OPFCalendarAttendeeName")) {
                    m.recipients.add(new MapiRecipient(a[0], a[1], MapiRecipient.TO));
                }
                m.body = text(e, "OPFCalendarEventCopyDescriptionPlain");
                MapiCalendar cal = new MapiCalendar(m.subject, text(e, "OPFCalendarEventCopyLocation"),
                        date(text(e, "OPFCalendarEventCopyStartTime")), date(text(e, "OPFCalendarEventCopyEndTime")),
                        m.senderEmailAddress, m.body, m.recipients);
                m.item = cal;
                m.body = cal.text();
                return m;
            case "com.microsoft.__Contacts":
                m.messageClass = "IPM.Contact";
                String first = text(e, "OPFContactCopyFirstName");
                String last = text(e, "OPFContactCopyLastName");
                String display = text(e, "OPFContactCopyDisplayName");
                if (display == null) {
                    display = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
                }
                List<String[]> mails = addresses(e, "OPFContactCopyEmailAddressList", "OPFContactEmailAddressAddress", "OPFContactEmailAddressName");
                MapiContact contact = new MapiContact(new MapiContact.NameInfo(first, last, display),
                        mails.isEmpty() ? null : mails.get(0)[0],
                        new MapiContact.ProfessionalInfo(text(e, "OPFContactCopyBusinessCompany"), text(e, "OPFContactCopyBusinessTitle")),
                        new MapiContact.Telephones(text(e, "OPFContactCopyBusinessPhone"), text(e, "OPFContactCopyCellPhone")));
                m.subject = display;
                m.item = contact;
                m.body = contact.text();
                return m;
            case "com.microsoft.__Tasks":
                m.messageClass = "IPM.Task";
                m.subject = text(e, "OPFTaskCopyName");
                MapiTask task = new MapiTask(m.subject, date(text(e, "OPFTaskCopyDueDateTime")), text(e, "OPFTaskCopyNotePlain"));
                m.item = task;
                m.body = task.text();
                return m;
            default:
                m.messageClass = "IPM.StickyNote";
                m.subject = text(e, "OPFNoteCopyTitle");
                MapiNote note = new MapiNote(m.subject, text(e, "OPFNoteCopyBody"));
                m.item = note;
                m.body = note.text();
                return m;
        }
    }

    private void attachments(MapiMessage m, Element e) throws IOException {
        NodeList list = e.getElementsByTagName("messageAttachment");
        for (int i = 0; i < list.getLength(); i++) {
            Element a = (Element) list.item(i);
            ZipEntry entry = zip.getEntry(a.getAttribute("OPFAttachmentURL"));
            if (entry == null) {
                continue;
            }
            byte[] bytes;
            try (InputStream in = zip.getInputStream(entry)) {
                bytes = in.readAllBytes();
            }
            String name = a.getAttribute("OPFAttachmentName");
            String type = a.getAttribute("OPFAttachmentContentType");
            String cid = a.getAttribute("OPFAttachmentContentID");
            if (cid.isEmpty()) {
                m.attachments.add(new Attachment(bytes, name, type));
            } else {
                m.linkedResources.add(new LinkedResource(bytes, type, name, cid));
            }
        }
    }

    private static void recipients(MapiMessage m, Element e, String tag, int type) {
        for (String[] a : addresses(e, tag, "OPFContactEmailAddressAddress", "OPFContactEmailAddressName")) {
            m.recipients.add(new MapiRecipient(a[0], a[1], type));
        }
    }

    /** [address, name] of each child element of the first element named tag. */
    private static List<String[]> addresses(Element e, String tag, String addressAttr, String nameAttr) {
        List<String[]> out = new ArrayList<>();
        NodeList holders = e.getElementsByTagName(tag);
        if (holders.getLength() == 0) {
            return out;
        }
        NodeList children = holders.item(0).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element a = (Element) children.item(i);
                if (!a.getAttribute(addressAttr).isEmpty()) {
                    String name = a.getAttribute(nameAttr);
                    out.add(new String[] { a.getAttribute(addressAttr), name.isEmpty() ? null : name });
                }
            }
        }
        return out;
    }

    private static String text(Element e, String tag) {
        NodeList list = e.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    private static Date date(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // A time without an offset is taken in the system default zone, and one with an offset
            // keeps it. Any other text makes the fallback throw, and read() wraps that in
            // IllegalStateException.
            return Date.from(LocalDateTime.parse(value.trim()).atZone(ZoneId.systemDefault()).toInstant());
        } catch (Exception e) {
            return Date.from(OffsetDateTime.parse(value.trim()).toInstant());
        }
    }
}
