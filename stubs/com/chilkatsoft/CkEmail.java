/*
 * Stand-in for Chilkat's com.chilkatsoft.CkEmail (Chilkat is not served here):
 * one MIME message, parsed by Jakarta Mail. getMime() keeps the bytes as ISO-8859-1 text
 * so that CkImap.AppendMime gets the same bytes back.
 */
package com.chilkatsoft;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class CkEmail {

    private byte[] mime = new byte[0];
    private MimeMessage message;
    private String lastError = "";

    public boolean SetFromMimeBytes(CkByteData data) {
        try {
            byte[] bytes = data.toByteArray();
            message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bytes));
            mime = bytes;
            return true;
        } catch (Exception e) {
            lastError = "SetFromMimeBytes: " + e.getMessage();
            return false;
        }
    }

    public String getMime() {
        return new String(mime, StandardCharsets.ISO_8859_1);
    }

    public String emailDateStr() {
        try {
            String[] date = message == null ? null : message.getHeader("Date");
            return date == null ? "" : date[0];
        } catch (Exception e) {
            return "";
        }
    }

    public String lastErrorText() {
        return lastError;
    }
}
