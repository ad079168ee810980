/*
 * Logs into an IMAP mailbox over SSL with Chilkat, lists every message UID in INBOX and fetches
 * each message one at a time with up to three attempts. It then prints the UIDs with their raw
 * date headers, sorted by parsed date. The static initializer loads the native library before main
 * runs and exits the process if loading fails. Messages that can't be fetched are skipped, so
 * fewer may be printed than the reported total.
 */
package mbox.validation;

import code.ChilkatLibraryLoader;

import com.chilkatsoft.CkEmail;
import com.chilkatsoft.CkGlobal;
import com.chilkatsoft.CkImap;
import com.chilkatsoft.CkMessageSet;

import jakarta.mail.internet.MailDateFormat;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CountFetcherBatch {

    static {
        try {
            ChilkatLibraryLoader.loadChilkatLibrary();
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Chilkat native library failed to load.");
            System.exit(1);
        }
    }

    public static void main(String[] args) {

        CkGlobal glob = new CkGlobal();
        // Chilkat objects need a successful unlock first; on failure the error is printed and main
        // returns.
        boolean ok = glob.UnlockBundle("YOUR_CHILKAT_UNLOCK_CODE");

        if (!ok) {
            System.out.println(glob.lastErrorText());
            return;
        }

        CkImap imap = new CkImap();
        imap.put_Ssl(true);
        imap.put_Port(993);

        // && short-circuits, so a failed connect skips login and select, and lastErrorText
        // describes the step that failed.
        boolean success = imap.Connect("imap.gmail.com")
                && imap.Login("user@mail.example", "YOUR_APP_PASSWORD")
                && imap.SelectMailbox("INBOX");

        if (!success) {
            System.out.println(imap.lastErrorText());
            return;
        }

        CkMessageSet allUids = imap.GetAllUids();
        if (allUids == null) {
            System.out.println(imap.lastErrorText());
            return;
        }

        System.out.println("Total messages: " + allUids.get_Count());

        // Keeps the raw date string rather than a parsed Date, so the output shows the header as
        // received.
        class MailInfo {

            long uid;
            String date;

            MailInfo(long uid, String date) {
                this.uid = uid;
                this.date = date;
            }
        }

        List<MailInfo> mailList = new ArrayList<>();

        /*
         * 🔥 Fetch one-by-one */
        for (int i = 0; i < allUids.get_Count(); i++) {
            long uid = allUids.GetId(i);

            CkEmail email = null;
            int retries = 0;
            // At most three attempts, sleeping 1 s, 2 s, then 3 s after each failure (including
            // the last), so a dead UID costs about 6 s; interrupts are ignored.
            while (retries < 3) {
                email = imap.FetchSingle(uid, true);

                if (email != null) {
                    break;
                }

                System.out.println("Retrying UID " + uid + " (attempt " + (retries + 1) + ")");
                try {
                    Thread.sleep(1000L * (retries + 1)); // backoff
                } catch (InterruptedException ignored) {
                }

                retries++;
            }

            if (email == null) {
                System.out.println("❌ Failed to fetch UID: " + uid + " after 3 retries");
                continue;
            }

            mailList.add(new MailInfo(uid, email.emailDateStr()));
        }

        // 🔥 Sort by date (unreadable dates last)
        MailDateFormat mailDate = new MailDateFormat();
        // parse with a ParsePosition returns null instead of throwing on unreadable dates, and
        // nullsLast moves those to the end; the sort is stable, so equal dates keep UID order.
        mailList.sort(Comparator.comparing(m -> mailDate.parse(m.date, new ParsePosition(0)),
                Comparator.nullsLast(Comparator.<Date>naturalOrder())));

        //  Print results
        for (MailInfo mail : mailList) {
            System.out.println("UID : " + mail.uid);
            System.out.println("DATE : " + mail.date);
        }
    }
}
