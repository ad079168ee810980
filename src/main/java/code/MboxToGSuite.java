package code;

import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.people.v1.PeopleService;
import com.google.auth.oauth2.GoogleCredentials;

import java.util.List;

/** Google services that OlmToAll calls. */
public class MboxToGSuite {

    public static Calendar calendarService;
    public static PeopleService peopleService;

    public static String ensureLabelExists(GoogleCredentials auth, String userId, List<String> labelParts) throws Exception {
        throw new UnsupportedOperationException("Gmail is not wired yet");
    }

    public static void safeUpload(GoogleCredentials auth, MailMessage message, String userId, String labelId) throws Exception {
        throw new UnsupportedOperationException("Gmail is not wired yet");
    }

    public static Calendar getCalendarServiceforOlm(String userId, GoogleCredentials auth) throws Exception {
        throw new UnsupportedOperationException("Google Calendar is not wired yet");
    }

    public static String getOrCreateICSCalendar(Calendar service, String userId, String name) throws Exception {
        throw new UnsupportedOperationException("Google Calendar is not wired yet");
    }

    public static void uploadAppointmentToGoogle(MapiMessage mapiMsg, Calendar service, String calendarId) throws Exception {
        throw new UnsupportedOperationException("Google Calendar is not wired yet");
    }

    public static PeopleService getPeopleService(String jsonPath, String userId) throws Exception {
        throw new UnsupportedOperationException("Google People is not wired yet");
    }
}
