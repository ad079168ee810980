/* Stand-in for Aspose.Email's com.aspose.email.MapiCalendar (Aspose is not served here): an event; save writes iCalendar (VEVENT). */
package com.aspose.email;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class MapiCalendar {

    private final String subject;
    private final String location;
    private final Date startDate;
    private final Date endDate;
    private final String organizer;
    private final String body;
    private final List<MapiRecipient> attendees;

    MapiCalendar(String subject, String location, Date startDate, Date endDate, String organizer, String body,
            List<MapiRecipient> attendees) {
        this.subject = subject;
        this.location = location;
        this.startDate = startDate;
        this.endDate = endDate;
        this.organizer = organizer;
        this.body = body;
        this.attendees = attendees;
    }

    public String getSubject() {
        return subject;
    }

    public String getLocation() {
        return location;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getOrganizer() {
        return organizer;
    }

    public String getBody() {
        return body;
    }

    /** Writes the event as an iCalendar file; the format argument is ignored. */
    public void save(String path, int format) throws IOException {
        // Unlike Aspose.Email, which can also save an event as MSG, this stub writes iCalendar
        // text whatever format is asked for.
        Files.write(Paths.get(path), ics().getBytes(StandardCharsets.UTF_8));
    }

    String ics() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//OLM to all//EN\r\nBEGIN:VEVENT\r\n");
        sb.append("UID:").append(UUID.randomUUID()).append("\r\n");
        sb.append("DTSTAMP:").append(utc.format(new Date())).append("\r\n");
        if (startDate != null) {
            sb.append("DTSTART:").append(utc.format(startDate)).append("\r\n");
        }
        if (endDate != null) {
            sb.append("DTEND:").append(utc.format(endDate)).append("\r\n");
        }
        line(sb, "SUMMARY", subject);
        line(sb, "LOCATION", location);
        line(sb, "DESCRIPTION", body);
        if (organizer != null && !organizer.isEmpty()) {
            sb.append("ORGANIZER:mailto:").append(organizer).append("\r\n");
        }
        for (MapiRecipient r : attendees) {
            sb.append("ATTENDEE;CN=").append(escape(r.getDisplayName() == null ? r.getEmailAddress() : r.getDisplayName()))
                    .append(":mailto:").append(r.getEmailAddress()).append("\r\n");
        }
        return sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n").toString();
    }

    String text() {
        return "Title: " + nz(subject) + "\nLocation: " + nz(location) + "\nStart: " + nz(startDate) + "\nEnd: "
                + nz(endDate) + "\nOrganizer: " + nz(organizer) + "\n\n" + nz(body);
    }

    static String nz(Object o) {
        return o == null ? "" : o.toString();
    }

    static void line(StringBuilder sb, String name, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append(name).append(':').append(escape(value)).append("\r\n");
        }
    }

    static String escape(String value) {
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r", "").replace("\n", "\\n");
    }
}
