/* Stand-in for Aspose.Email's com.aspose.email.MapiNote (Aspose is not served here): a note. */
package com.aspose.email;

public class MapiNote {

    private final String subject;
    private final String body;

    MapiNote(String subject, String body) {
        this.subject = subject;
        this.body = body;
    }

    String text() {
        return "Note: " + MapiCalendar.nz(subject) + "\n\n" + MapiCalendar.nz(body);
    }
}
