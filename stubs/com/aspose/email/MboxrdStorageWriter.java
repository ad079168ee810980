/*
 * Stand-in for Aspose.Email's com.aspose.email.MboxrdStorageWriter (Aspose is not served here):
 * writes mails to an mbox file in the mboxrd form: a "From " line before each mail, every
 * body line that starts with ">*From " quoted with one more '>', a blank line after each mail.
 */
package com.aspose.email;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class MboxrdStorageWriter implements AutoCloseable {

    private static final Pattern FROM_LINE = Pattern.compile("^>*From ");

    private final OutputStream out;

    public MboxrdStorageWriter(String path, boolean append) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(path, append));
    }

    public void writeMessage(MailMessage message) throws IOException {
        ByteArrayOutputStream mime = new ByteArrayOutputStream();
        message.save(mime, SaveOptions.getDefaultEml());
        String sender = message.getFrom() != null && message.getFrom().getAddress() != null
                ? message.getFrom().getAddress() : "MAILER-DAEMON";
        Date date = message.getDate() != null ? message.getDate() : new Date();
        String asctime = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US).format(date);
        out.write(("From " + sender + " " + asctime + "\n").getBytes(StandardCharsets.US_ASCII));
        String text = mime.toString(StandardCharsets.ISO_8859_1).replace("\r\n", "\n");
        for (String line : text.split("\n", -1)) {
            if (FROM_LINE.matcher(line).find()) {
                out.write('>');
            }
            out.write(line.getBytes(StandardCharsets.ISO_8859_1));
            out.write('\n');
        }
        out.write('\n');
        out.flush();
    }

    public void dispose() throws IOException {
        out.close();
    }

    @Override
    public void close() throws IOException {
        dispose();
    }
}
