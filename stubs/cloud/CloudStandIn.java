/*
 * Stand-in for the cloud servers this program talks to (Microsoft's sign-in and Graph, Google's
 * OAuth and APIs, and http://www.google.com for checkInternet), which no machine here reaches.
 * Plain JDK: one HTTPS server on 127.0.0.1:443 routed by the Host header, one HTTP server on
 * 127.0.0.1:80. The program reaches it through stubs/cloud/hosts and a truststore holding the
 * stand-in's self-signed certificate, which is made with keytool on first start (see README).
 * It keeps in memory what the program sends and answers the APIs' GET calls from it; its users
 * come from a seed file: {"users":[{"displayName","userPrincipalName","licensed","allowed","admin"}]}
 * (allowed: the signed-in admin may open that mailbox; admin: who signs in when no login hint is given).
 *
 * Start: java stubs/cloud/CloudStandIn.java <seed.json>
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {

    public static final String PASSWORD = "changeit";
    static final String[] HOSTS = { "login.microsoftonline.com", "graph.microsoft.com", "oauth2.googleapis.com",
            "accounts.google.com", "gmail.googleapis.com", "www.googleapis.com", "people.googleapis.com",
            "admin.googleapis.com", "outlook.office365.com", "www.google.com", "localhost" };

    final List<Map<String, Object>> users = new ArrayList<>();
    /** token, authorization code or refresh token -> the user principal name, or "app" */
    final Map<String, String> grants = new ConcurrentHashMap<>();
    /** collections of stored objects, by key such as "adele@x/contacts" */
    public final Map<String, List<Map<String, Object>>> lists = new ConcurrentHashMap<>();
    final Map<String, Map<String, Object>> byId = new ConcurrentHashMap<>();
    private HttpsServer https;
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]));
        System.out.println("Cloud stand-in listening on 127.0.0.1:443 and :80");
    }

    /** Makes the certificate and truststore where missing, loads the seed and starts both servers. */
    public static CloudStandIn start(Path seed) throws Exception {
        CloudStandIn s = new CloudStandIn();
        for (Object u : (List<?>) ((Map<?, ?>) Json.parse(Files.readString(seed))).get("users")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> user = (Map<String, Object>) u;
            user.put("id", UUID.nameUUIDFromBytes(user.get("userPrincipalName").toString().getBytes()).toString());
            s.users.add(user);
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        s.https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.https.createContext("/", s::handle);
        s.https.setExecutor(Executors.newCachedThreadPool());
        s.https.start();
        s.http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        s.http.createContext("/", ex -> s.send(ex, 200, "text/plain", "ok"));
        s.http.start();
        return s;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    static Path dir() {
        return Paths.get(System.getProperty("cloud.dir", "stubs/cloud"));
    }

    /** keystore.p12 (key and certificate for every host name), truststore.p12 and cert.pem, made with keytool. */
    static synchronized SSLContext sslContext() throws Exception {
        Path keystore = dir().resolve("keystore.p12");
        if (!Files.exists(keystore)) {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String h : HOSTS) {
                san.append(",dns:").append(h);
            }
            run(keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=cloud stand-in", "-ext", san.toString(), "-keystore", keystore.toString(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
            run(keytool, "-exportcert", "-rfc", "-alias", "cloud", "-keystore", keystore.toString(), "-storepass", PASSWORD,
                    "-file", dir().resolve("cert.pem").toString());
            run(keytool, "-importcert", "-noprompt", "-alias", "cloud", "-file", dir().resolve("cert.pem").toString(),
                    "-keystore", dir().resolve("truststore.p12").toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", command));
        }
    }

    // ---------- requests ----------

    /** One request: its host, path, query, form or JSON body and the principal of its bearer token. */
    static final class Call {
        String host;
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body;
        String principal;

        Map<String, String> form() {
            return decode(new String(body, StandardCharsets.UTF_8));
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            return body.length == 0 ? new LinkedHashMap<>() : (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> decode(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Call c = new Call();
            c.host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            c.method = ex.getRequestMethod();
            c.path = URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"), StandardCharsets.UTF_8);
            if (ex.getRequestURI().getRawQuery() != null) {
                c.query = decode(ex.getRequestURI().getRawQuery());
            }
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            c.body = in.readAllBytes();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                c.principal = grants.get(auth.substring(7));
            }
            Object[] answer = route(c);
            send(ex, (Integer) answer[0], (String) answer[1], (String) answer[2]);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", Json.write(Map.of("error", Map.of("code", "InternalError", "message", String.valueOf(e)))));
        }
    }

    private void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Object[] json(int status, Object body) {
        return new Object[] { status, "application/json", Json.write(body) };
    }

    static Object[] error(int status, String code, String message) {
        return json(status, Map.of("error", Map.of("code", code, "message", message)));
    }

    Object[] route(Call c) {
        switch (c.host) {
            case "login.microsoftonline.com":
                return microsoftLogin(c);
            case "graph.microsoft.com":
                return c.principal == null ? error(401, "InvalidAuthenticationToken", "Access token is empty or invalid.") : graph(c);
            case "oauth2.googleapis.com":
                return googleToken(c);
            case "accounts.google.com":
                return authorizePage(c, "get");
            case "admin.googleapis.com":
            case "gmail.googleapis.com":
            case "www.googleapis.com":
            case "people.googleapis.com":
                return c.principal == null ? googleError(401, "Request had invalid authentication credentials.") : google(c);
            default:
                return error(404, "NotFound", c.host + c.path);
        }
    }

    // ---------- users and tokens ----------

    Map<String, Object> user(String idOrUpn) {
        for (Map<String, Object> u : users) {
            if (u.get("id").equals(idOrUpn) || u.get("userPrincipalName").toString().equalsIgnoreCase(idOrUpn)) {
                return u;
            }
        }
        return null;
    }

    String signInUser(String loginHint) {
        Map<String, Object> hinted = loginHint == null ? null : user(loginHint);
        if (hinted != null) {
            return hinted.get("userPrincipalName").toString();
        }
        for (Map<String, Object> u : users) {
            if (Boolean.TRUE.equals(u.get("admin"))) {
                return u.get("userPrincipalName").toString();
            }
        }
        return users.get(0).get("userPrincipalName").toString();
    }

    String grant(String principal) {
        String token = "st-" + UUID.randomUUID();
        grants.put(token, principal);
        return token;
    }

    static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The authorize page: the usual form that a browser posts (or gets) to the app's redirect. */
    Object[] authorizePage(Call c, String method) {
        // A code is issued at once for the hinted user, or for the admin-flagged user when the
        // hint is absent or unknown, with no password or consent step as the real sign-in pages
        // have. client_id, scope and any PKCE challenge are ignored, and the token endpoint never
        // checks a code_verifier.
        String code = grant(signInUser(c.query.get("login_hint")));
        StringBuilder html = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"")
                .append(method).append("\" action=\"").append(c.query.get("redirect_uri")).append("\">");
        html.append("<input type=\"hidden\" name=\"code\" value=\"").append(code).append("\"/>");
        if (c.query.get("state") != null) {
            html.append("<input type=\"hidden\" name=\"state\" value=\"").append(c.query.get("state")).append("\"/>");
        }
        return new Object[] { 200, "text/html", html.append("</form></body></html>").toString() };
    }

    Object[] microsoftLogin(Call c) {
        String tenant = c.path.split("/")[1];
        if (c.path.endsWith("/discovery/instance")) {
            return json(200, Map.of("tenant_discovery_endpoint", "https://login.microsoftonline.com/" + tenant + "/v2.0/.well-known/openid-configuration",
                    "api-version", "1.1", "metadata", List.of(Map.of("preferred_network", "login.microsoftonline.com",
                            "preferred_cache", "login.windows.net",
                            "aliases", List.of("login.microsoftonline.com", "login.windows.net", "login.microsoft.com", "sts.windows.net")))));
        }
        if (c.path.endsWith("/.well-known/openid-configuration")) {
            String base = "https://login.microsoftonline.com/" + tenant;
            return json(200, Map.of("authorization_endpoint", base + "/oauth2/v2.0/authorize", "token_endpoint", base + "/oauth2/v2.0/token",
                    "issuer", base + "/v2.0", "device_authorization_endpoint", base + "/oauth2/v2.0/devicecode"));
        }
        if (c.path.endsWith("/oauth2/v2.0/authorize")) {
            return authorizePage(c, "post");
        }
        if (c.path.endsWith("/oauth2/v2.0/token")) {
            Map<String, String> form = c.form();
            String grantType = form.get("grant_type");
            // Any caller gets an app token here without its client secret or tenant being checked,
            // unlike Microsoft's token endpoint, which rejects a wrong secret.
            if ("client_credentials".equals(grantType)) {
                return json(200, Map.of("token_type", "Bearer", "expires_in", 3599, "access_token", grant("app")));
            }
            String principal = grants.remove("authorization_code".equals(grantType) ? form.get("code") : form.get("refresh_token"));
            if (principal == null) {
                return error(400, "invalid_grant", "The code or refresh token is not valid.");
            }
            Map<String, Object> u = user(principal);
            String tid = UUID.nameUUIDFromBytes(tenant.getBytes()).toString();
            long now = System.currentTimeMillis() / 1000;
            // The id token is unsigned (alg none and an empty signature part), whereas Microsoft
            // signs its ID tokens. expires_in is only reported: no access token issued here is
            // ever removed from grants.
            String idToken = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "."
                    + b64(Json.write(Map.of("tid", tid, "oid", u.get("id"), "preferred_username", principal, "name", u.get("displayName"),
                            "iss", "https://login.microsoftonline.com/" + tid + "/v2.0", "aud", String.valueOf(form.get("client_id")),
                            "iat", now, "nbf", now, "exp", now + 3600))) + ".";
            Map<String, Object> token = new LinkedHashMap<>();
            token.put("token_type", "Bearer");
            token.put("scope", String.valueOf(form.get("scope")));
            token.put("expires_in", 3599);
            token.put("ext_expires_in", 3599);
            token.put("access_token", grant(principal));
            token.put("refresh_token", grant(principal));
            token.put("id_token", idToken);
            token.put("client_info", b64(Json.write(Map.of("uid", u.get("id"), "utid", tid))));
            return json(200, token);
        }
        return error(404, "NotFound", c.path);
    }

    // ---------- Microsoft Graph ----------

    List<Map<String, Object>> list(String key) {
        return lists.computeIfAbsent(key, k -> new ArrayList<>());
    }

    Map<String, Object> add(String key, Map<String, Object> object) {
        object.put("id", UUID.randomUUID().toString());
        list(key).add(object);
        byId.put(object.get("id").toString(), object);
        return object;
    }

    /** The mailbox's top-level folders, its well-known folders made on first use. */
    synchronized List<Map<String, Object>> rootFolders(String upn) {
        String key = upn + "/mailFolders";
        if (!lists.containsKey(key)) {
            String[][] known = { { "Inbox", "inbox" }, { "Sent Items", "sentitems" }, { "Drafts", "drafts" },
                    { "Deleted Items", "deleteditems" }, { "Junk Email", "junkemail" }, { "Archive", "archive" }, { "Outbox", "outbox" } };
            for (String[] k : known) {
                Map<String, Object> f = new LinkedHashMap<>(Map.of("displayName", k[0], "wellKnownName", k[1]));
                add(key, f);
            }
        }
        return list(key);
    }

    Object[] graph(Call c) {
        String[] p = c.path.replaceFirst("^/v1\\.0/?", "").split("/");
        if (p[0].equals("me") ) {
            p = ("users/" + c.principal + c.path.replaceFirst("^/v1\\.0/me", "")).split("/");
        }
        if (!p[0].equals("users")) {
            return error(404, "NotFound", c.path);
        }
        if (p.length == 1) {
            // The skip token is a plain offset into the seed list, whereas Graph's skip tokens are
            // opaque.
            int top = Integer.parseInt(c.query.getOrDefault("$top", "100"));
            int skip = Integer.parseInt(c.query.getOrDefault("$skiptoken", "0"));
            List<Map<String, Object>> page = users.subList(Math.min(skip, users.size()), Math.min(skip + top, users.size()));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("value", page.stream().map(CloudStandIn::graphUser).toList());
            if (skip + top < users.size()) {
                out.put("@odata.nextLink", "https://graph.microsoft.com/v1.0/users?$top=" + top + "&$skiptoken=" + (skip + top));
            }
            return json(200, out);
        }
        Map<String, Object> u = user(p[1]);
        if (u == null) {
            return error(404, "ErrorInvalidUser", "The requested user '" + p[1] + "' is invalid.");
        }
        String upn = u.get("userPrincipalName").toString();
        if (p.length == 2) {
            return json(200, graphUser(u));
        }
        if (!c.principal.equals("app") && !c.principal.equalsIgnoreCase(upn) && !Boolean.TRUE.equals(u.get("allowed"))) {
            return error(403, "ErrorAccessDenied", "Access is denied. Check credentials and try again.");
        }
        String key;
        switch (p[2]) {
            case "mailFolders":
                List<Map<String, Object>> roots = rootFolders(upn);
                if (p.length == 3) {
                    key = upn + "/mailFolders";
                    break;
                }
                Map<String, Object> folder = byId.get(p[3]);
                for (Map<String, Object> f : roots) {
                    if (p[3].equalsIgnoreCase(String.valueOf(f.get("wellKnownName")))) {
                        folder = f;
                    }
                }
                if (folder == null) {
                    return error(404, "ErrorItemNotFound", "The specified folder could not be found in the store.");
                }
                if (p.length == 4) {
                    return json(200, folder);
                }
                key = upn + "/" + folder.get("id") + "/" + p[4];
                break;
            case "calendars":
                key = p.length == 3 ? upn + "/calendars" : upn + "/" + p[3] + "/" + p[4];
                break;
            case "contacts":
                key = upn + "/contacts";
                break;
            default:
                return error(404, "NotFound", c.path);
        }
        if (c.method.equals("POST")) {
            Map<String, Object> object = c.json();
            if (key.endsWith("/childFolders") || key.endsWith("/mailFolders")) {
                for (Map<String, Object> f : list(key)) {
                    if (f.get("displayName").equals(object.get("displayName"))) {
                        return error(409, "ErrorFolderExists", "A folder with the specified name already exists.");
                    }
                }
            }
            return json(201, add(key, object));
        }
        // A GET answers with at most $top items, 1000 when absent, and no @odata.nextLink. It
        // ignores $filter, $select and $orderby, which Graph applies.
        int top = Integer.parseInt(c.query.getOrDefault("$top", "1000"));
        List<Map<String, Object>> all = list(key);
        return json(200, Map.of("value", all.subList(0, Math.min(top, all.size()))));
    }

    static Map<String, Object> graphUser(Map<String, Object> u) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", u.get("id"));
        out.put("displayName", u.get("displayName"));
        out.put("userPrincipalName", u.get("userPrincipalName"));
        out.put("mail", u.get("userPrincipalName"));
        out.put("assignedLicenses", Boolean.TRUE.equals(u.get("licensed"))
                ? List.of(Map.of("skuId", "c7df2760-2c81-4ef7-b578-5b5392b571df", "disabledPlans", List.of())) : List.of());
        return out;
    }

    // ---------- Google ----------

    static Object[] googleError(int status, String message) {
        return json(status, Map.of("error", Map.of("code", status, "message", message, "status", "ERROR")));
    }

    /** Service-account JWT grants sign in the JWT's subject; authorization codes and refresh tokens their user. */
    Object[] googleToken(Call c) {
        Map<String, String> form = c.form();
        String principal;
        if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
            // The assertion's signature is never verified; its payload alone names the user, sub
            // or else iss. Google verifies the signed service-account JWT.
            Map<?, ?> claims = (Map<?, ?>) Json.parse(new String(Base64.getUrlDecoder().decode(form.get("assertion").split("\\.")[1]), StandardCharsets.UTF_8));
            principal = String.valueOf(claims.get("sub") != null ? claims.get("sub") : claims.get("iss"));
        } else {
            principal = grants.remove("authorization_code".equals(form.get("grant_type")) ? form.get("code") : form.get("refresh_token"));
        }
        if (principal == null) {
            return json(400, Map.of("error", "invalid_grant", "error_description", "Bad code or refresh token."));
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("access_token", grant(principal));
        token.put("expires_in", 3599);
        token.put("token_type", "Bearer");
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
            token.put("refresh_token", grant(principal));
        }
        return json(200, token);
    }

    /** Directory users, Gmail labels and messages, Calendar calendars and events, People contacts. */
    Object[] google(Call c) {
        String[] p = c.path.replace("/me/", "/" + c.principal + "/").replace(":", "/:").split("/");
        String path = String.join("/", p);
        if (path.startsWith("/admin/directory/v1/users")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> u : users) {
                list.add(Map.of("id", u.get("id"), "primaryEmail", u.get("userPrincipalName"), "name", Map.of("fullName", u.get("displayName"))));
            }
            return json(200, Map.of("kind", "admin#directory#users", "users", list));
        }
        String key;
        String wrapper;
        if (path.startsWith("/gmail/v1/users/")) {
            key = "g:" + p[4] + "/" + p[5];
            wrapper = p[5];
            if (p[5].equals("labels") && c.method.equals("POST")) {
                for (Map<String, Object> l : list(key)) {
                    if (l.get("name").equals(c.json().get("name"))) {
                        return googleError(409, "Label name exists or conflicts");
                    }
                }
            }
        } else if (path.startsWith("/calendar/v3/")) {
            key = p.length > 5 && p[5].equals("events") ? "g:" + c.principal + "/" + p[4] + "/events" : "g:" + c.principal + "/calendars";
            wrapper = "items";
        } else if (path.startsWith("/v1/people")) {
            key = "g:" + c.principal + "/contacts";
            wrapper = "connections";
            if (path.endsWith("/:updateContact")) {
                Map<String, Object> person = byId.get(p[3]);
                // The whole body is merged into the stored contact, with no updatePersonFields or
                // etag check as the People API requires.
                person.putAll(c.json());
                return json(200, person);
            }
        } else {
            return googleError(404, "Not found: " + c.path);
        }
        if (c.method.equals("POST")) {
            Map<String, Object> object = add(key, c.json());
            // Every POST answer gets resourceName and threadId from the new id, whichever API it
            // reaches, while each real API returns only its own fields.
            object.put("resourceName", "people/" + object.get("id"));
            object.put("threadId", object.get("id"));
            return json(200, object);
        }
        return json(200, Map.of(wrapper, list(key)));
    }

    // ---------- JSON ----------

    /** A small JSON reader (objects as Maps, arrays as Lists) and writer. */
    public static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        public static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            ws();
            char ch = s.charAt(i);
            if (ch == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    i++;
                    m.put(k, value());
                    ws();
                    if (s.charAt(i++) == '}') {
                        return m;
                    }
                }
            }
            if (ch == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i++) == ']') {
                        return l;
                    }
                }
            }
            if (ch == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            switch (word) {
                case "true":
                    return true;
                case "false":
                    return false;
                case "null":
                    return null;
                default:
                    return word.contains(".") || word.contains("e") || word.contains("E") ? (Object) Double.parseDouble(word) : (Object) Long.parseLong(word);
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (s.charAt(i) != '"') {
                char ch = s.charAt(i++);
                if (ch == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(ch);
                }
            }
            i++;
            return sb.toString();
        }

        public static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(first ? "" : ",");
                    first = false;
                    write(sb, e.getKey().toString());
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) {
                    sb.append(k == 0 ? "" : ",");
                    write(sb, ((List<?>) v).get(k));
                }
                sb.append(']');
            } else if (v instanceof String) {
                sb.append('"');
                for (char ch : ((String) v).toCharArray()) {
                    if (ch == '"' || ch == '\\') {
                        sb.append('\\').append(ch);
                    } else if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
                }
                sb.append('"');
            } else {
                sb.append(v);
            }
        }
    }
}
