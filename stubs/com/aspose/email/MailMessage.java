/*
 * Stand-in for Aspose.Email's com.aspose.email.MailMessage (Aspose is not served here):
 * a mail with its addresses, date, plain and HTML bodies, attachments and inline (linked)
 * resources. EML is MIME made and read by Jakarta Mail; MSG is the OLE2 file of MsgFormat.
 */
package com.aspose.email;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class MailMessage {

    private static final Session SESSION = Session.getInstance(new Properties());

    private String subject;
    private MailAddress from;
    private final MailAddressCollection to = new MailAddressCollection();
    private final MailAddressCollection cc = new MailAddressCollection();
    private final MailAddressCollection bcc = new MailAddressCollection();
    private Date date;
    private String messageId;
    private String body;
    private String htmlBody;
    private final List<Attachment> attachments = new ArrayList<>();
    private final List<LinkedResource> linkedResources = new ArrayList<>();

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public MailAddress getFrom() {
        return from;
    }

    public void setFrom(MailAddress from) {
        this.from = from;
    }

    public MailAddressCollection getTo() {
        return to;
    }

    public MailAddressCollection getCC() {
        return cc;
    }

    public MailAddressCollection getBcc() {
        return bcc;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /** The plain text body, or the HTML body where the mail has no plain one. */
    public String getBody() {
        return body != null ? body : htmlBody;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    public boolean isBodyHtml() {
        return htmlBody != null;
    }

    /** The HTML body as text. */
    public String getHtmlBodyText() {
        return htmlBody == null ? body : htmlToText(htmlBody);
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public List<LinkedResource> getLinkedResources() {
        return linkedResources;
    }

    public void save(String path, SaveOptions options) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            save(out, options);
        }
    }

    public void save(OutputStream out, SaveOptions options) throws IOException {
        // Unlike Aspose.Email, which can also save formats such as MHTML, this stub writes only
        // MSG (when the options select it) or MIME EML.
        if (options.msg) {
            MsgFormat.write(this, out);
            return;
        }
        try {
            toMime().writeTo(out);
        } catch (MessagingException e) {
            throw new IOException(e);
        }
    }

    /** Reads an EML (MIME) or MSG (OLE2) mail. */
    public static MailMessage load(InputStream in) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(in);
        buffered.mark(8);
        byte[] magic = buffered.readNBytes(4);
        buffered.reset();
        // Only the OLE2 signature picks MSG, and all other input is parsed as MIME, so this stub
        // detects fewer input formats than Aspose.Email does.
        if (magic.length == 4 && (magic[0] & 0xFF) == 0xD0 && (magic[1] & 0xFF) == 0xCF && magic[2] == 0x11
                && (magic[3] & 0xFF) == 0xE0) {
            return MsgFormat.read(buffered);
        }
        try {
            return fromMime(new MimeMessage(SESSION, buffered));
        } catch (MessagingException e) {
            throw new IOException(e);
        }
    }

    /** HTML as text: tags dropped, entities decoded, block ends as line breaks (also the Aspose.Words stand-in's insertHtml). */
    public static String htmlToText(String html) {
        String text = html.replaceAll("(?is)<(script|style|head)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</p>|</div>|</tr>|</h[1-6]>|</li>", "\n")
                .replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return text.replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll(" *\n *", "\n").replaceAll("\n{3,}", "\n\n").trim();
    }

    // ---------- MIME ----------

    MimeMessage toMime() throws MessagingException {
        MimeMessage mime = new MimeMessage(SESSION) {
            @Override
            protected void updateMessageID() throws MessagingException {
                if (getHeader("Message-ID") == null) {
                    super.updateMessageID();
                }
            }
        };
        if (from != null) {
            mime.setFrom(internet(from));
        }
        mime.setRecipients(Message.RecipientType.TO, internet(to));
        mime.setRecipients(Message.RecipientType.CC, internet(cc));
        mime.setRecipients(Message.RecipientType.BCC, internet(bcc));
        mime.setSubject(subject == null ? "" : subject, "UTF-8");
        if (date != null) {
            mime.setSentDate(date);
        }
        if (messageId != null && !messageId.isEmpty()) {
            mime.setHeader("Message-ID", messageId.startsWith("<") ? messageId : "<" + messageId + ">");
        }
        if (attachments.isEmpty()) {
            fillBody(mime);
        } else {
            MimeMultipart mixed = new MimeMultipart("mixed");
            MimeBodyPart content = new MimeBodyPart();
            fillBody(content);
            mixed.addBodyPart(content);
            for (Attachment att : attachments) {
                MimeBodyPart part = dataPart(att);
                part.setDisposition(Part.ATTACHMENT);
                if (att.getName() != null) {
                    part.setFileName(att.getName());
                }
                mixed.addBodyPart(part);
            }
            mime.setContent(mixed);
        }
        mime.saveChanges();
        return mime;
    }

    private void fillBody(MimePart target) throws MessagingException {
        if (htmlBody == null) {
            target.setText(body == null ? "" : body, "UTF-8");
            return;
        }
        MimePart htmlTarget = target;
        MimeMultipart alternative = null;
        if (body != null) {
            alternative = new MimeMultipart("alternative");
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body, "UTF-8");
            alternative.addBodyPart(text);
            MimeBodyPart html = new MimeBodyPart();
            alternative.addBodyPart(html);
            htmlTarget = html;
        }
        if (linkedResources.isEmpty()) {
            htmlTarget.setText(htmlBody, "UTF-8", "html");
        } else {
            MimeMultipart related = new MimeMultipart("related");
            MimeBodyPart html = new MimeBodyPart();
            html.setText(htmlBody, "UTF-8", "html");
            related.addBodyPart(html);
            for (LinkedResource res : linkedResources) {
                MimeBodyPart part = dataPart(res);
                part.setContentID("<" + res.getContentId() + ">");
                part.setDisposition(Part.INLINE);
                if (res.getContentType().getName() != null) {
                    part.setFileName(res.getContentType().getName());
                }
                related.addBodyPart(part);
            }
            htmlTarget.setContent(related);
        }
        if (alternative != null) {
            target.setContent(alternative);
        }
    }

    private static MimeBodyPart dataPart(AttachmentBase att) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(att.data, att.getContentType().getMediaType())));
        return part;
    }

    private static InternetAddress internet(MailAddress a) throws MessagingException {
        try {
            return new InternetAddress(a.getAddress(), a.getDisplayName().isEmpty() ? null : a.getDisplayName(), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new MessagingException(e.getMessage());
        }
    }

    private static InternetAddress[] internet(MailAddressCollection list) throws MessagingException {
        if (list.isEmpty()) {
            return null;
        }
        InternetAddress[] out = new InternetAddress[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = internet(list.get(i));
        }
        return out;
    }

    private static MailMessage fromMime(MimeMessage mime) throws MessagingException, IOException {
        MailMessage m = new MailMessage();
        m.subject = mime.getSubject();
        Address[] from = mime.getFrom();
        if (from != null && from.length > 0) {
            m.from = mail(from[0]);
        }
        add(m.to, mime.getRecipients(Message.RecipientType.TO));
        add(m.cc, mime.getRecipients(Message.RecipientType.CC));
        add(m.bcc, mime.getRecipients(Message.RecipientType.BCC));
        m.date = mime.getSentDate();
        m.messageId = mime.getMessageID();
        m.walk(mime, false);
        return m;
    }

    private void walk(Part part, boolean inRelated) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multi = (Multipart) part.getContent();
            boolean related = part.isMimeType("multipart/related");
            for (int i = 0; i < multi.getCount(); i++) {
                walk(multi.getBodyPart(i), related);
            }
            return;
        }
        String disposition = part.getDisposition();
        boolean attached = Part.ATTACHMENT.equalsIgnoreCase(disposition);
        if (!attached && part.isMimeType("text/plain") && body == null) {
            body = part.getContent().toString();
        } else if (!attached && part.isMimeType("text/html") && htmlBody == null) {
            htmlBody = part.getContent().toString();
        } else {
            byte[] bytes = part.getInputStream().readAllBytes();
            String mediaType = new jakarta.mail.internet.ContentType(part.getContentType()).getBaseType().toLowerCase();
            String cid = part instanceof MimeBodyPart ? ((MimeBodyPart) part).getContentID() : null;
            if (cid != null && !attached && (inRelated || Part.INLINE.equalsIgnoreCase(disposition))) {
                linkedResources.add(new LinkedResource(bytes, mediaType, part.getFileName(), cid.replaceAll("^<|>$", "")));
            } else {
                attachments.add(new Attachment(bytes, part.getFileName(), mediaType));
            }
        }
    }

    private static void add(MailAddressCollection list, Address[] addresses) {
        if (addresses != null) {
            for (Address a : addresses) {
                list.add(mail(a));
            }
        }
    }

    private static MailAddress mail(Address a) {
        if (a instanceof InternetAddress) {
            InternetAddress ia = (InternetAddress) a;
            return new MailAddress(ia.getAddress(), ia.getPersonal());
        }
        return new MailAddress(a.toString(), null);
    }
}
