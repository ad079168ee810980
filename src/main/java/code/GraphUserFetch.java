/*
 * Pages through the Graph users collection 50 at a time, requesting only display name, principal
 * name and mail. The result is a list of string rows: a header first, then one row per distinct
 * trimmed principal name, each pre-marked "true" with the fixed status "Mailbox". A null display
 * name becomes an empty string.
 */
package code;

import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import okhttp3.Request;

public class GraphUserFetch {
 
    // Returns a header row followed by one [select, displayName, userPrincipalName, status] row per unique user
    public static List<String[]> fetchAllUsers(GraphServiceClient<Request> graphClient) throws Exception {

        if (graphClient == null) {
            throw new Exception("Graph client not initialized.");
        }

        // Deduplication is keyed on the trimmed principal name. A null name becomes "", so all
        // users without one collapse into a single row.
        HashSet<String> uniqueUsers = new HashSet<>();
        List<String[]> result = new ArrayList<>();

        result.add(new String[]{"Select", "Display Name", "UserPrincipalName", "Mailbox Status"});

        UserCollectionPage usersPage = graphClient.users().buildRequest()
            .select("displayName,userPrincipalName,mail")
            .top(50)
            .get();

        do {
            List<User> userList = usersPage.getCurrentPage();

            for (User user : userList) {

                String upn = user.userPrincipalName != null
                    ? user.userPrincipalName.trim() : "";

                // The first occurrence wins, and later duplicates on any page are dropped.
                if (!uniqueUsers.contains(upn)) {
                	uniqueUsers.add(upn);
                    result.add(new String[]{
                        "true",
                        user.displayName != null ? user.displayName : "",
                        upn,
                        "Mailbox"
                    });
                }
            }

            // Each next-page link issues a new request; 120 users arrive as pages of 50, 50 and
            // 20, and the loop stops when no link remains.
            if (usersPage.getNextPage() != null) {
                usersPage = usersPage.getNextPage().buildRequest().get();
            } else {
                break;
            }

        } while (usersPage.getCurrentPage() != null);

        return result;
    }
    

}
