/*
 * Stand-in for Aspose.Email's com.aspose.email.MapiMessage (Aspose is not served here):
 * one item of an .olm archive (mail, event, contact, task or note) with its message class.
 */
package com.aspose.email;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapiMessage {

    String subject;
    String messageClass = "IPM.Note";
    String senderName;
    String senderEmailAddress;
    String body;
    String htmlBody;
    String messageId;
    Date date;
    final List<MapiRecipient> recipients = new ArrayList<>();
    final List<Attachment> attachments = new ArrayList<>();
    final List<LinkedResource> linkedResources = new ArrayList<>();
    Object item;

    public String getSubject() {
        return subject;
    }

    public String getMessageClass() {
        return messageClass;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderEmailAddress() {
        return senderEmailAddress;
    }

    public List<MapiRecipient> getRecipients() {
        return recipients;
    }

    /** The item of an event, contact, task or note; a mail is its own item. */
    public Object toMapiMessageItem() {
        return item != null ? item : this;
    }

    /** The mail form: a new MailMessage each call. Items get their subject and a text body of their fields. */
    public MailMessage toMailMessage(MailConversionOptions options) {
        // The options argument is ignored here, unlike Aspose.Email, which honours it, for
        // instance making TNEF when asked.
        MailMessage m = new MailMessage();
        m.setSubject(subject);
        if (senderEmailAddress != null) {
            m.setFrom(new MailAddress(senderEmailAddress, senderName));
        }
        for (MapiRecipient r : recipients) {
            MailAddress a = new MailAddress(r.getEmailAddress(), r.getDisplayName());
            (r.getRecipientType() == MapiRecipient.CC ? m.getCC() : r.getRecipientType() == MapiRecipient.BCC ? m.getBcc() : m.getTo()).add(a);
        }
        m.setDate(date);
        m.setMessageId(messageId);
        m.setBody(body);
        m.setHtmlBody(htmlBody);
        m.getAttachments().addAll(attachments);
        m.getLinkedResources().addAll(linkedResources);
        return m;
    }

    /** Reads a mail saved as EML or MSG. */
    public static MapiMessage fromStream(InputStream in) throws IOException {
        return fromMailMessage(MailMessage.load(in));
    }

    public static MapiMessage fromMailMessage(MailMessage m) {
        MapiMessage msg = new MapiMessage();
        msg.subject = m.getSubject();
        if (m.getFrom() != null) {
            msg.senderEmailAddress = m.getFrom().getAddress();
            msg.senderName = m.getFrom().getDisplayName();
        }
        add(msg, m.getTo(), MapiRecipient.TO);
        add(msg, m.getCC(), MapiRecipient.CC);
        add(msg, m.getBcc(), MapiRecipient.BCC);
        msg.date = m.getDate();
        msg.messageId = m.getMessageId();
        msg.body = m.getHtmlBody() == null ? m.getBody() : m.getHtmlBodyText();
        msg.htmlBody = m.getHtmlBody();
        msg.attachments.addAll(m.getAttachments());
        msg.linkedResources.addAll(m.getLinkedResources());
        return msg;
    }

    private static void add(MapiMessage msg, MailAddressCollection list, int type) {
        for (MailAddress a : list) {
            msg.recipients.add(new MapiRecipient(a.getAddress(), a.getDisplayName(), type));
        }
    }
}
