/*
 * Part of the Aspose.Email stand-in (Aspose is not served here): a minimal Outlook .msg file.
 * Written as an OLE2 compound file with Apache POI's POIFS in the MS-OXMSG layout (string
 * properties in __substg1.0_ streams, fixed ones in __properties_version1.0, one storage a
 * recipient and an attachment); read back with POI's HSMF MAPIMessage.
 */
package com.aspose.email;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.RecipientChunks;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Saves a MailMessage as an OLE2 .msg and loads one back. write builds every stream in a fresh
 * POIFS tree. Each string or binary property goes through bytes(), which adds its stream and a
 * size entry to that storage's Props. The top-level __properties_version1.0 stream is therefore
 * written last, once the recipient and attachment counts are known. read fills a new MailMessage
 * from POI's MAPIMessage and leaves unset any field whose chunk is missing.
 */
final class MsgFormat {

    private static final int STRING = 0x001F;
    private static final int BINARY = 0x0102;
    private static final int INT = 0x0003;
    private static final int TIME = 0x0040;

    private MsgFormat() {
    }

    /** Property stream entries of one storage. */
    private static final class Props {
        /**
         * The buffer has a fixed size: at 16 bytes an entry it holds 4096 / 16 = 256 entries per
         * storage, and grow() throws rather than enlarging it.
         */
        final ByteBuffer buf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);

        void entry(int id, int type, long value) {
            grow();
            buf.putInt((id << 16) | type).putInt(6).putLong(value);
        }

        void sized(int id, int type, int size) {
            grow();
            buf.putInt((id << 16) | type).putInt(6).putInt(size).putInt(0);
        }

        private void grow() {
            if (buf.remaining() < 16) {
                throw new IllegalStateException("too many properties");
            }
        }

        byte[] bytes(byte[] header) {
            byte[] out = new byte[header.length + buf.position()];
            System.arraycopy(header, 0, out, 0, header.length);
            System.arraycopy(buf.array(), 0, out, header.length, buf.position());
            return out;
        }
    }

    private static void string(DirectoryEntry dir, Props props, int id, String value) throws IOException {
        if (value != null) {
            bytes(dir, props, id, STRING, value.getBytes(StandardCharsets.UTF_16LE));
        }
    }

    private static void bytes(DirectoryEntry dir, Props props, int id, int type, byte[] value) throws IOException {
        dir.createDocument(String.format("__substg1.0_%04X%04X", id, type), new ByteArrayInputStream(value));
        props.sized(id, type, value.length + (type == STRING ? 2 : 0));
    }

    static void write(MailMessage m, OutputStream out) throws IOException {
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            DirectoryEntry root = fs.getRoot();
            Props props = new Props();
            string(root, props, 0x001A, "IPM.Note");
            string(root, props, 0x0037, m.getSubject() == null ? "" : m.getSubject());
            string(root, props, 0x1000, m.getHtmlBodyText() == null ? "" : m.getHtmlBodyText());
            if (m.getHtmlBody() != null) {
                bytes(root, props, 0x1013, BINARY, m.getHtmlBody().getBytes(StandardCharsets.UTF_8));
            }
            if (m.getFrom() != null) {
                string(root, props, 0x0C1A, m.getFrom().getDisplayName().isEmpty() ? m.getFrom().getAddress() : m.getFrom().getDisplayName());
                string(root, props, 0x0C1E, "SMTP");
                string(root, props, 0x0C1F, m.getFrom().getAddress());
                string(root, props, 0x0042, m.getFrom().getDisplayName());
                string(root, props, 0x0065, m.getFrom().getAddress());
            }
            string(root, props, 0x0E04, names(m.getTo()));
            string(root, props, 0x0E03, names(m.getCC()));
            string(root, props, 0x0E02, names(m.getBcc()));
            string(root, props, 0x1035, m.getMessageId());
            if (m.getDate() != null) {
                long fileTime = (m.getDate().getTime() + 11644473600000L) * 10000L;
                props.entry(0x0039, TIME, fileTime);
                props.entry(0x0E06, TIME, fileTime);
            }

            int recipients = 0;
            recipients = recipients(root, m.getTo(), MapiRecipient.TO, recipients);
            recipients = recipients(root, m.getCC(), MapiRecipient.CC, recipients);
            recipients = recipients(root, m.getBcc(), MapiRecipient.BCC, recipients);

            int attachments = 0;
            for (Attachment att : m.getAttachments()) {
                DirectoryEntry dir = root.createDirectory(String.format("__attach_version1.0_#%08X", attachments));
                Props ap = new Props();
                ap.entry(0x0E21, INT, attachments);
                ap.entry(0x3705, INT, 1);
                string(dir, ap, 0x3707, att.getName());
                string(dir, ap, 0x3704, att.getName());
                string(dir, ap, 0x370E, att.getContentType().getMediaType());
                bytes(dir, ap, 0x3701, BINARY, att.data);
                dir.createDocument("__properties_version1.0", new ByteArrayInputStream(ap.bytes(new byte[8])));
                attachments++;
            }

            DirectoryEntry nameId = root.createDirectory("__nameid_version1.0");
            for (String stream : new String[] { "00020102", "00030102", "00040102" }) {
                // The three named-property streams are created empty, so the file carries no
                // named-property mappings.
                nameId.createDocument("__substg1.0_" + stream, new ByteArrayInputStream(new byte[0]));
            }

            ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
            header.putLong(0).putInt(recipients).putInt(attachments).putInt(recipients).putInt(attachments).putLong(0);
            root.createDocument("__properties_version1.0", new ByteArrayInputStream(props.bytes(header.array())));
            fs.writeFilesystem(out);
        }
    }

    private static int recipients(DirectoryEntry root, MailAddressCollection list, int type, int index) throws IOException {
        for (MailAddress a : list) {
            DirectoryEntry dir = root.createDirectory(String.format("__recip_version1.0_#%08X", index));
            Props rp = new Props();
            rp.entry(0x0C15, INT, type);
            rp.entry(0x3000, INT, index);
            string(dir, rp, 0x3001, a.getDisplayName().isEmpty() ? a.getAddress() : a.getDisplayName());
            string(dir, rp, 0x3002, "SMTP");
            string(dir, rp, 0x3003, a.getAddress());
            string(dir, rp, 0x39FE, a.getAddress());
            dir.createDocument("__properties_version1.0", new ByteArrayInputStream(rp.bytes(new byte[8])));
            index++;
        }
        return index;
    }

    private static String names(MailAddressCollection list) {
        StringBuilder sb = new StringBuilder();
        for (MailAddress a : list) {
            sb.append(sb.length() == 0 ? "" : "; ").append(a.getDisplayName().isEmpty() ? a.getAddress() : a.getDisplayName());
        }
        return sb.toString();
    }

    static MailMessage read(InputStream in) throws IOException {
        MAPIMessage msg = new MAPIMessage(in);
        MailMessage m = new MailMessage();
        try {
            m.setSubject(msg.getSubject());
        } catch (ChunkNotFoundException ignored) {
        }
        try {
            m.setBody(msg.getTextBody());
        } catch (ChunkNotFoundException ignored) {
        }
        try {
            m.setHtmlBody(msg.getHtmlBody());
        } catch (ChunkNotFoundException ignored) {
        }
        try {
            m.setDate(msg.getMessageDate().getTime());
        } catch (ChunkNotFoundException ignored) {
        }
        if (msg.getMainChunks().getEmailFromChunk() != null) {
            String name = msg.getMainChunks().getDisplayFromChunk() == null ? null : msg.getMainChunks().getDisplayFromChunk().getValue();
            m.setFrom(new MailAddress(msg.getMainChunks().getEmailFromChunk().getValue(), name));
        }
        if (msg.getMainChunks().getMessageId() != null) {
            m.setMessageId(msg.getMainChunks().getMessageId().getValue());
        }
        List<String> cc = split(msg, 0x0E03);
        List<String> bcc = split(msg, 0x0E02);
        // Recipients are sorted by whether their name appears in the DisplayCc or DisplayBcc text,
        // not by the type entry that recipients() stores, unlike Aspose, which keeps each
        // recipient's own type. A To recipient whose name equals a CC name is read back as CC.
        for (RecipientChunks r : msg.getRecipientDetailsChunks()) {
            String name = r.getRecipientName();
            MailAddress a = new MailAddress(r.getRecipientEmailAddress(), name);
            (cc.contains(name) ? m.getCC() : bcc.contains(name) ? m.getBcc() : m.getTo()).add(a);
        }
        for (AttachmentChunks a : msg.getAttachmentFiles()) {
            String name = a.getAttachLongFileName() != null ? a.getAttachLongFileName().getValue() : a.getAttachFileName().getValue();
            String type = a.getAttachMimeTag() != null ? a.getAttachMimeTag().getValue() : null;
            m.getAttachments().add(new Attachment(a.getAttachData().getValue(), name, type));
        }
        return m;
    }

    private static List<String> split(MAPIMessage msg, int id) {
        try {
            String value = id == 0x0E03 ? msg.getDisplayCC() : msg.getDisplayBCC();
            return value.isEmpty() ? List.of() : List.of(value.split(";\\s*"));
        } catch (ChunkNotFoundException e) {
            return List.of();
        }
    }
}
