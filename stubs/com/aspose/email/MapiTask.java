/* Stand-in for Aspose.Email's com.aspose.email.MapiTask (Aspose is not served here): a task. */
package com.aspose.email;

import java.util.Date;

public class MapiTask {

    private final String subject;
    private final Date dueDate;
    private final String body;

    MapiTask(String subject, Date dueDate, String body) {
        this.subject = subject;
        this.dueDate = dueDate;
        this.body = body;
    }

    String text() {
        return "Task: " + MapiCalendar.nz(subject) + "\nDue: " + MapiCalendar.nz(dueDate) + "\n\n" + MapiCalendar.nz(body);
    }
}
