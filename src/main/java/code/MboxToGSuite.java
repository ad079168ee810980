/*
 * Builds Google API clients for Gmail, Directory, Calendar and People over one shared transport
 * and JSON factory, and uses them to list a domain's users, make nested Gmail labels, insert raw
 * mail and add calendars and events. Every client is authorized through forUser, which narrows a
 * service account to one scope and delegates it to the target user, and passes any other
 * credentials through unchanged. ensureLabelExists yields the label id that safeUpload files mail
 * under. getOrCreateICSCalendar yields the calendar id that uploadAppointmentToGoogle inserts
 * into, using a client from getCalendarServiceforOlm.
 */
package code;

import activation.AllData;

import com.aspose.email.MailMessage;
import com.aspose.email.MapiCalendar;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiRecipient;
import com.aspose.email.SaveOptions;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.directory.Directory;
import com.google.api.services.directory.DirectoryScopes;
import com.google.api.services.directory.model.User;
import com.google.api.services.directory.model.Users;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.PeopleServiceScopes;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Google services that OlmToAll calls, on Google's API clients over new NetHttpTransport(). */
public class MboxToGSuite {

    /**
     * One transport and one JSON factory are shared by every client built in this class.
     */
    static final NetHttpTransport TRANSPORT = new NetHttpTransport();
    static final GsonFactory JSON = GsonFactory.getDefaultInstance();

    public static Calendar calendarService;
    public static PeopleService peopleService;

    /** A service account acts as the user (domain-wide delegation); a signed-in account is itself. */
    static HttpCredentialsAdapter forUser(GoogleCredentials auth, String userId, String scope) {
        // Only service-account credentials are scoped and delegated, so for a signed-in account
        // the scope argument has no effect and the calls run as that account whatever userId is
        // passed.
        if (auth instanceof ServiceAccountCredentials) {
            return new HttpCredentialsAdapter(((ServiceAccountCredentials) auth).createScoped(List.of(scope)).createDelegated(userId));
        }
        return new HttpCredentialsAdapter(auth);
    }

    static Gmail gmail(GoogleCredentials auth, String userId) {
        // A new client is built on each call; safeUpload builds one per attempt.
        return new Gmail.Builder(TRANSPORT, JSON, forUser(auth, userId, GmailScopes.MAIL_GOOGLE_COM))
                .setApplicationName(AllData.messageboxtitle).build();
    }

    /** The domain's users, read as the admin. */
    static List<User> listDomainUsers(GoogleCredentials auth, String admin) throws IOException {
        Directory directory = new Directory.Builder(TRANSPORT, JSON, forUser(auth, admin, DirectoryScopes.ADMIN_DIRECTORY_USER_READONLY))
                .setApplicationName(AllData.messageboxtitle).build();
        List<User> all = new ArrayList<>();
        String page = null;
        do {
            // "my_customer" is the Directory API alias for the admin's own customer, and 500 is
            // the page maximum; for example, 1200 users take three requests returning 500, 500 and
            // 200.
            Users users = directory.users().list().setCustomer("my_customer").setMaxResults(500).setPageToken(page).execute();
            // A page may carry no user list at all, so a null list is skipped rather than added.
            if (users.getUsers() != null) {
                all.addAll(users.getUsers());
            }
            // The loop ends when the response has no next-page token.
            page = users.getNextPageToken();
        } while (page != null);
        return all;
    }

    /** The id of the nested label labelParts[0]/labelParts[1]/..., each level made where missing. */
    public static String ensureLabelExists(GoogleCredentials auth, String userId, List<String> labelParts) throws IOException {
        Gmail gmail = gmail(auth, userId);
        // The label list is fetched once, before the loop, so each level is matched only against
        // labels that existed before this call.
        List<Label> labels = gmail.users().labels().list(userId).execute().getLabels();
        String name = "";
        String id = null;
        for (String part : labelParts) {
            // Empty parts are skipped so that no "A//B" names are built; if every part is empty,
            // or the list is empty, the method returns null.
            if (part.isEmpty()) {
                continue;
            }
            // The name grows one level per part; for example ["Work", "2020", "Q1"] gives "Work",
            // then "Work/2020", then "Work/2020/Q1", and the id of the deepest level is returned.
            name = name.isEmpty() ? part : name + "/" + part;
            id = null;
            for (Label l : labels == null ? List.<Label>of() : labels) {
                // Matching ignores case, and if several labels match, the last one in the list
                // wins.
                if (l.getName().equalsIgnoreCase(name)) {
                    id = l.getId();
                }
            }
            if (id == null) {
                // Because levels are visited from top to bottom, a parent label is always created
                // before its child.
                id = gmail.users().labels().create(userId, new Label().setName(name)
                        .setLabelListVisibility("labelShow").setMessageListVisibility("show")).execute().getId();
            }
        }
        return id;
    }

    /** The raw mail into the user's mailbox under that label, keeping its date; retried on rate limits. */
    public static void safeUpload(GoogleCredentials auth, MailMessage message, String userId, String labelId) throws IOException, InterruptedException {
        ByteArrayOutputStream eml = new ByteArrayOutputStream();
        // The message is serialized to EML bytes, which Gmail's raw field takes as base64url text.
        message.save(eml, SaveOptions.getDefaultEml());
        Message mail = new Message().setRaw(Base64.getUrlEncoder().encodeToString(eml.toByteArray())).setLabelIds(List.of(labelId));
        for (int attempt = 1;; attempt++) {
            try {
                // The "dateHeader" source makes Gmail take the message's internal date from its
                // Date header rather than from the time of upload.
                gmail(auth, userId).users().messages().insert(userId, mail).setInternalDateSource("dateHeader").execute();
                return;
            } catch (GoogleJsonResponseException e) {
                // Rate limits (429) and server errors (5xx) are retried, up to three attempts in
                // all; other client errors stop at once. A final failure is printed and logged but
                // not thrown, so the caller cannot tell the message was not stored.
                if (attempt == 3 || (e.getStatusCode() != 429 && e.getStatusCode() < 500)) {
                    System.err.println("❌ Gmail upload failed: " + message.getSubject() + " | " + e.getStatusMessage());
                    Logger.log(e);
                    return;
                }
                // The back-off grows linearly, 2 s after the first attempt and 4 s after the
                // second; there is no sleep after the third.
                Thread.sleep(2000L * attempt);
            }
        }
    }

    public static Calendar getCalendarServiceforOlm(String userId, GoogleCredentials auth) {
        return new Calendar.Builder(TRANSPORT, JSON, forUser(auth, userId, CalendarScopes.CALENDAR))
                .setApplicationName(AllData.messageboxtitle).build();
    }

    /** The id of the user's calendar of that name, made where missing. */
    public static String getOrCreateICSCalendar(Calendar service, String userId, String name) throws IOException {
        List<CalendarListEntry> entries = service.calendarList().list().execute().getItems();
        for (CalendarListEntry e : entries == null ? List.<CalendarListEntry>of() : entries) {
            // The summary must match exactly, including case, and the first matching calendar is
            // used.
            if (name.equals(e.getSummary())) {
                return e.getId();
            }
        }
        // With no match, a new secondary calendar with that summary is created for the authorized
        // account.
        return service.calendars().insert(new com.google.api.services.calendar.model.Calendar().setSummary(name)).execute().getId();
    }

    public static void uploadAppointmentToGoogle(MapiMessage mapiMsg, Calendar service, String calendarId) throws IOException {
        // The cast succeeds only when the message converts to a calendar item; any other item
        // throws ClassCastException.
        MapiCalendar cal = (MapiCalendar) mapiMsg.toMapiMessageItem();
        // A missing end date falls back to the start date, which gives a zero-length event.
        Event event = new Event().setSummary(cal.getSubject()).setLocation(cal.getLocation()).setDescription(cal.getBody())
                .setStart(new EventDateTime().setDateTime(new DateTime(cal.getStartDate())))
                .setEnd(new EventDateTime().setDateTime(new DateTime(cal.getEndDate() != null ? cal.getEndDate() : cal.getStartDate())));
        List<EventAttendee> attendees = new ArrayList<>();
        // Each MAPI recipient becomes an attendee carrying its address and display name.
        for (MapiRecipient r : mapiMsg.getRecipients()) {
            attendees.add(new EventAttendee().setEmail(r.getEmailAddress()).setDisplayName(r.getDisplayName()));
        }
        event.setAttendees(attendees);
        service.events().insert(calendarId, event).execute();
    }

    /** The People service of the user: through the service-account key file, or the signed-in account. */
    public static PeopleService getPeopleService(String jsonPath, String userId) throws IOException {
        // The signed-in credentials are used unless a key-file path is given, in which case the
        // service account read from that file replaces them.
        GoogleCredentials auth = MainFrame.gmailModernAuth;
        if (jsonPath != null) {
            try (InputStream in = new FileInputStream(jsonPath)) {
                // The lambda gives the credentials the shared transport for their token requests.
                auth = ServiceAccountCredentials.fromStream(in, () -> TRANSPORT);
            }
        }
        return new PeopleService.Builder(TRANSPORT, JSON, forUser(auth, userId, PeopleServiceScopes.CONTACTS))
                .setApplicationName(AllData.messageboxtitle).build();
    }
}
