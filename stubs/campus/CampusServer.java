/*
 * Stand-in for the two campus servers that the app talks to, which can't be had here:
 * my.campus.example, the portal (its whitelist, and the start of sign-in), and fs.campus.example,
 * the sign-in server. Both are served over HTTPS on port 443 of this machine. The JVM resolves the
 * two hosts here through stubs/hosts and trusts target/campus.p12, the certificate made at build
 * time (pom.xml's argLine), which this server presents. Its accounts are stubs/users.csv, and its
 * whitelist stubs/whitelist.csv.
 */
package campus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CampusServer {

    private static HttpsServer server;
    /** Signed-in sessions: the CampusAuth cookie's value, and its username. */
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", CampusServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = exchange.getRequestURI().getPath();
        String requestId = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery().replaceFirst("^SAMLRequest=", "");
        if (host.equals("my.campus.example") && path.equals("/whitelist.csv")) {
            List<String> whitelist = Files.readAllLines(Paths.get("stubs/whitelist.csv"));
            send(exchange, 200, whitelist.get(whitelist.size() - 1));
        } else if (host.equals("my.campus.example") && path.equals("/")) {
            // The SAMLRequest parameter here is an underscore and a random UUID, unlike the SAML
            // HTTP-Redirect binding, in which it carries a deflated, Base64-encoded AuthnRequest;
            // the sign-in branches just copy whatever follows "SAMLRequest=" into InResponseTo.
            exchange.getResponseHeaders().set("Location", "https://fs.campus.example/adfs/ls/?SAMLRequest=_" + UUID.randomUUID());
            send(exchange, 302, "");
        } else if (host.equals("fs.campus.example") && path.equals("/adfs/ls/") && exchange.getRequestMethod().equals("GET")) {
            String cookies = String.valueOf(exchange.getRequestHeaders().get("Cookie"));
            String session = sessions.keySet().stream().filter(id -> cookies.contains("CampusAuth=" + id)).findFirst().orElse(null);
            send(exchange, 200, session == null ? signInPage(requestId, "") : handBackPage(requestId, sessions.get(session)));
        } else if (host.equals("fs.campus.example") && path.equals("/adfs/ls/")) {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            String account = form.get("UserName") + "," + form.get("Password");
            List<String> users = Files.readAllLines(Paths.get("stubs/users.csv"));
            if (users.contains(account)) {
                // As a sign-in server does, it sets the session cookie and sends the browser back to
                // the same address, where a GET with the cookie gets the hand-back page.
                String session = UUID.randomUUID().toString();
                sessions.put(session, form.get("UserName"));
                exchange.getResponseHeaders().add("Set-Cookie", "CampusAuth=" + session + "; Path=/adfs; Secure; HttpOnly");
                exchange.getResponseHeaders().set("Location", "https://fs.campus.example/adfs/ls/?SAMLRequest=" + requestId);
                send(exchange, 302, "");
            } else if (users.contains(account + ",expired")) {
                send(exchange, 200, "<html><body><p>Your password has expired.</p></body></html>");
            } else {
                send(exchange, 200, signInPage(requestId, "Incorrect user ID or password."));
            }
        } else {
            send(exchange, 404, "Not found");
        }
    }

    private static String handBackPage(String requestId, String username) {
        // This response has no ID, Version, IssueInstant, Issuer, namespace declarations or
        // signature, which a SAML 2.0 Response and its assertion carry. It names only the user and
        // the request it answers.
        String assertion = "<samlp:Response InResponseTo=\"" + requestId + "\"><saml:Assertion><saml:Subject><saml:NameID>"
                + username + "</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>";
        return "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"https://my.campus.example/\">"
                + "<input type=\"hidden\" name=\"SAMLResponse\" value=\""
                + Base64.getEncoder().encodeToString(assertion.getBytes(StandardCharsets.UTF_8)) + "\"/></form></body></html>";
    }

    private static String signInPage(String requestId, String error) {
        return "<html><body><p>" + error + "</p><form method=\"post\" action=\"/adfs/ls/?SAMLRequest=" + requestId + "\">"
                + "<input name=\"UserName\"/><input name=\"Password\" type=\"password\"/>"
                + "<input type=\"hidden\" name=\"AuthMethod\" value=\"FormsAuthentication\"/><input type=\"submit\" value=\"Sign in\"/></form></body></html>";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
