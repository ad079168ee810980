/*
 * Appends lines stamped with the local date and time to olm_to_all.log in the user's Documents
 * folder. The Throwable overload turns the stack trace into text and sends it through the same
 * synchronized writer, so lines from different threads never interleave.
 */
package code;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;

public class Logger {

    public static final File LOG_FILE = new File(System.getProperty("user.home") + File.separator + "Documents",
            "olm_to_all.log");

    public static synchronized void log(String message) {
        // Creates Documents first because FileWriter cannot open a file whose folder is missing; a
        // failed write only prints to standard error and never reaches the caller.
        LOG_FILE.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(LOG_FILE, true))) {
            out.println(LocalDateTime.now() + " " + message);
        } catch (IOException e) {
            System.err.println("Cannot write log: " + e.getMessage());
        }
    }

    /** Logs the stack trace. */
    public static void log(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        log(sw.toString());
    }
}
