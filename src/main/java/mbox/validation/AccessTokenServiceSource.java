/*
 * Gets Microsoft Graph access tokens through MSAL. It loads client settings from a remote JSON
 * config, falling back to built-in values, and builds a public client whose token cache lives in
 * static fields. A refresh-token grant is tried before an interactive sign-in. Because the token
 * fields are static, every instance shares them, and constructing for a different user wipes them.
 * The cache hook re-serializes the cache after each change and extracts the refresh token that the
 * silent path depends on, so silent login returns null until a token request has filled the cache
 * in this process.
 */
package mbox.validation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.ITokenCacheAccessAspect;
import com.microsoft.aad.msal4j.ITokenCacheAccessContext;
import com.microsoft.aad.msal4j.InteractiveRequestParameters;
import com.microsoft.aad.msal4j.Prompt;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.RefreshTokenParameters;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.requests.GraphServiceClient;

import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import okhttp3.Request;

public class AccessTokenServiceSource implements GetAccessToken {

    // ---------- OAuth config ----------
    private static String CLIENT_ID;
    /**
     * Static, so each construction's loadConfig overwrites these (and CLIENT_ID) for every
     * instance; the most recent config wins.
     */
    private static String REDIRECT_URI;
    private static String AUTHORITY;

    /**
     * Shared mutable set, refilled by loadConfig and passed unchanged to both the refresh-token
     * and the interactive requests.
     */
    private static final Set<String> SCOPES = new HashSet<>();

    // In-memory token cache
    public static String tokenCacheString = null;

    // Refresh token kept in memory
    public static String refreshToken = null;

    // Final username obtained from MSAL account — always lowercase
    public static String globalUsername = null;

    /**
     * Built per instance in initMSAL, but its cache hook reads and writes the static token fields,
     * so all instances see one cache.
     */
    private PublicClientApplication app;

    /**
     * Static though assigned through this, so the last constructed instance's login hint is used
     * by every instance.
     */
    public static String username;

    private static String normalize(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    private static final String CONFIG_URL =
            "https://config.example/json-one/mbox-converter-credential.json";

    public AccessTokenServiceSource(String user) {
        // The in-memory token belongs to globalUsername: another user signs in anew
        if (!Objects.equals(normalize(user), globalUsername)) {
            tokenCacheString = null;
            refreshToken = null;
        }
        this.username = normalize(user);
        // Must precede initMSAL, which reads CLIENT_ID and AUTHORITY when building the client.
        loadConfig();
        initMSAL();
    }

    // ---------- Load OAuth config ----------
    private void loadConfig() {
        // Runs on every construction; any failure (network, malformed JSON, a missing key raising
        // NullPointerException) jumps to the catch, which resets all four settings, so values are
        // never left half from the server and half from the fallback.
        try (InputStreamReader r =
                     new InputStreamReader(new URL(CONFIG_URL).openStream())) {

            JsonObject obj = JsonParser.parseReader(r)
                    .getAsJsonObject()
                    .getAsJsonObject("office365");

            CLIENT_ID = obj.get("client_id").getAsString();
            REDIRECT_URI = obj.get("redirect_uri").getAsString();
            AUTHORITY = obj.get("authority").getAsString();

            // Cleared first because the set is static and scopes from an earlier load would
            // otherwise linger.
            SCOPES.clear();
            obj.getAsJsonArray("scopes").forEach(e -> SCOPES.add(e.getAsString()));

            System.out.println("✔ OAuth config loaded from server");

        } catch (Exception e) {
            System.err.println("⚠ Using fallback OAuth configuration");

            CLIENT_ID = "YOUR_CLIENT_ID";
            REDIRECT_URI = "http://localhost:35075";
            AUTHORITY = "https://login.microsoftonline.com/common";

            SCOPES.clear();
            SCOPES.addAll(Arrays.asList(
                    "User.Read",
                    "Mail.ReadWrite",
                    "MailboxSettings.Read",
                    "Calendars.ReadWrite",
                    "Contacts.ReadWrite",
                    "offline_access",
                    "openid",
                    "profile"
            ));
        }
    }

    // ---------- Init MSAL ----------
    private void initMSAL() {
        try {
            PublicClientApplication.Builder builder =
                    PublicClientApplication.builder(CLIENT_ID)
                            .authority(AUTHORITY);

            // MSAL calls these hooks around every cache read or write, which keeps the cache
            // contents in the static string between requests.
            builder.setTokenCacheAccessAspect(new ITokenCacheAccessAspect() {

                @Override
                public void beforeCacheAccess(ITokenCacheAccessContext ctx) {
                    // With a null string the cache starts empty, which is the state the
                    // constructor leaves after a user change.
                    if (tokenCacheString != null) {
                        ctx.tokenCache().deserialize(tokenCacheString);
                    }
                }

                @Override
                public void afterCacheAccess(ITokenCacheAccessContext ctx) {
                    // Only changed caches are re-serialized; refreshToken then follows the new
                    // cache and becomes null if it holds no refresh token.
                    if (ctx.hasCacheChanged()) {
                        tokenCacheString = ctx.tokenCache().serialize();
                        refreshToken = extractRefreshToken(tokenCacheString);
                    }
                }
            });

            app = builder.build();

        } catch (Exception ex) {
            // Turns builder failures into an unchecked exception, so the constructor throws
            // instead of leaving app null.
            throw new RuntimeException("MSAL initialization failed", ex);
        }
    }

    /**
     * Takes the first entry of the "RefreshToken" section of MSAL's serialized cache and returns
     * its secret; returns null when the section is absent or empty or parsing fails.
     */
    private String extractRefreshToken(String cacheJson) {
        try {
            JsonObject root = JsonParser.parseString(cacheJson).getAsJsonObject();

            JsonObject rtSection = root.getAsJsonObject("RefreshToken");
            if (rtSection == null || rtSection.entrySet().isEmpty()) return null;

            return rtSection.entrySet().iterator().next()
                    .getValue()
                    .getAsJsonObject()
                    .get("secret")
                    .getAsString();

        } catch (Exception e) {
            System.err.println("⚠ Error extracting RT: " + e.getMessage());
            return null;
        }
    }

    // ---------- Silent login ----------
    public String acquireTokenSilently() {

        try {
            // Non-null only after the cache hook has recorded a refresh token, that is after a
            // successful request for the same user in this process.
            if (refreshToken == null) {
                System.out.println("⚠ No in-memory refresh token → cannot do silent login.");
                return null;
            }

            RefreshTokenParameters params =
                    RefreshTokenParameters.builder(SCOPES, refreshToken).build();

            IAuthenticationResult result =
                    app.acquireToken(params).join();

            if (result == null || result.accessToken() == null) return null;

            System.out.println("✔ Silent refresh success.");
            // Records the account MSAL actually returned, which may differ from the login hint
            // passed to the constructor.
            globalUsername = normalize(result.account().username());
            return result.accessToken();

        } catch (Exception ex) {

            // Every failure returns null instead of throwing, which lets getAccessToken fall back
            // to interactive login.
            Throwable c = (ex.getCause() == null) ? ex : ex.getCause();
            System.err.println("❌ Silent refresh failed:");
            System.err.println("   Exception: " + c.getClass().getName());
            System.err.println("   Message:   " + c.getMessage());

            return null;
        }
    }

    // ---------- Interactive ----------
    public String acquireTokenInteractively() throws InteractiveAuthException {

        try {
            // A malformed redirect raises URISyntaxException, which the generic catch wraps.
            URI redirect = new URI(REDIRECT_URI);

            // SELECT_ACCOUNT shows the account picker even with a cached account; the normalized
            // username only pre-fills it.
            InteractiveRequestParameters params =
                    InteractiveRequestParameters.builder(redirect)
                            .scopes(SCOPES)
                            .prompt(Prompt.SELECT_ACCOUNT)
                            .loginHint(username)
                            .build();

            IAuthenticationResult result =
                    app.acquireToken(params).join();

            // Thrown inside the try, so the generic catch below wraps it again, keeping the same
            // message.
            if (result == null || result.accessToken() == null)
                throw new InteractiveAuthException("NULL token returned");

            globalUsername = normalize(result.account().username());
            System.out.println("🟢 Interactive login success.");

            return result.accessToken();

        } catch (CompletionException ce) {

            Throwable cause = ce.getCause() != null ? ce.getCause() : ce;
            throw new InteractiveAuthException(cause.getMessage(), cause);

        } catch (Exception e) {
            throw new InteractiveAuthException(e.getMessage(), e);
        }
    }

    // ---------- Method required by GetAccessToken ----------
    @Override
    public String getAccessToken() {
        // Silent first; only a null result triggers the interactive prompt, whose checked failure
        // is rethrown unchecked.
        String t = acquireTokenSilently();
        if (t != null) {
            return t;
        }

        try {
            return acquireTokenInteractively();
        } catch (InteractiveAuthException e) {
            throw new RuntimeException("Interactive login failed: " + e.getMessage(), e);
        }
    }

    @Override
    public String getRefreshAccessTokenForGraph() {
        // No interactive fallback: null when no refresh token is held or the refresh fails.
        return acquireTokenSilently();
    }

    @Override
    public String getUserName() {
        // Null until a silent or interactive login succeeds in this process.
        return globalUsername;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * These overrides return fixed values whatever the argument: null for personal tokens and
     * cache lookups, true for the expiry check.
     */
    @Override
    public String getPersonalAccessToken() { return null; }

    @Override
    public String getPersonalRefreshAccessTokenForGraph() { return null; }

    @Override
    public String getRefreshAccessToken() { return null; }

    @Override
    public boolean getAccessTokenExpiryFromTokenCache(String at) {
        return true;
    }

    @Override
    public String getAccessTokenFromTokenCache(String cacheJson) {
        return null;
    }

    @Override
    public String getTokenRefreshFromTokenCache(String cacheJson) {
        return null;
    }

    /**
     * Checked so callers of acquireTokenInteractively must handle a failed or cancelled sign-in.
     */
    public static class InteractiveAuthException extends Exception {
        public InteractiveAuthException(String msg) { super(msg); }
        public InteractiveAuthException(String msg, Throwable c) { super(msg, c); }
    }

    /**
     * The provider hands back an already-completed future with the same token for every request; a
     * new client is needed to use a different token.
     */
    public static GraphServiceClient<Request> getGraphClient(String accessToken) {

        IAuthenticationProvider authProvider = request -> {

            CompletableFuture<String> future = new CompletableFuture<>();
            future.complete(accessToken);
            return future;
        };

        return GraphServiceClient.builder()
                .authenticationProvider(authProvider)
                .buildClient();
    }

}
