/*
 * Two loopback servers whose handlers share this object's maps under its lock. The cognito handler
 * maps each Google token to an identity and records every access key it issues. The api handler
 * finds the signer's identity through identify and signature before reading or writing store under
 * "stage/identity/list". Calls must come in order: GetId, then GetCredentialsForIdentity with the
 * same token, then signed API requests; items reads what they left.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's cloud API and for AWS Cognito Identity, for tests and runs on this
 * machine (no real server can be had). Plain JDK code: it runs inside Robolectric tests and on its
 * own: java -cp target/classes backend.BackendStandIn [cognitoPort=18443] [apiPort=18080].
 *
 * Cognito part (HTTPS, the AWS SDK speaks nothing else): GetId gives one identity per Google login
 * token; GetCredentialsForIdentity issues a new access key each call, all of them staying valid.
 * API part (plain HTTP): /prod/... and /dev/... per identity, found from the SigV4-signed request
 * (access key, session token and signature are checked): POST profile, session, survey store the
 * JSON object and answer it in a one-item array; GET sessions, surveys answer the stored objects as
 * they were posted; DELETE sessions, surveys remove them.
 *
 * start() makes target/backend/localhost.p12 (a self-signed localhost key store made by keytool,
 * never committed) and target/backend/regions.xml (cognito-identity in us-east-1 -> this Cognito
 * port). A JVM using it needs these settings before its first HTTPS call (jvmSettings prints them):
 *   -Djavax.net.ssl.trustStore=target/backend/localhost.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
 *   -Dcom.amazonaws.regions.RegionUtils.fileOverride=target/backend/regions.xml
 * and the app's R.string.base_url = getBaseUrl(), i.e. http://localhost:<apiPort>/. Under
 * Robolectric, start() is called from inside a test (see start).
 */
public class BackendStandIn {

    public static final File DIR = new File("target/backend");
    public static final String PASSWORD = "changeit";
    private static final String JSON = "application/json", AMZ_JSON = "application/x-amz-json-1.1";
    private static final Pattern PATH = Pattern.compile("/(prod|dev)/(\\w+)/?");
    private static final Pattern AUTH = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/"
            + "aws4_request, ?SignedHeaders=([^,]+), ?Signature=(\\w+)");
    /** Method and path name -> the list it works on. */
    private static final Map<String, String> ROUTES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        for (String route : new String[] {"POST profile profile", "POST session sessions", "POST survey surveys",
                "GET sessions sessions", "GET surveys surveys", "DELETE sessions sessions", "DELETE surveys surveys"}) {
            ROUTES.put(route.substring(0, route.lastIndexOf(' ')), route.substring(route.lastIndexOf(' ') + 1));
        }
    }

    private final HttpsServer cognito;
    private final HttpServer api;
    /** Google login token -> identity id. */
    private final Map<String, String> identities = new HashMap<>();
    /** Access key -> {identity id, secret key, session token}. */
    private final Map<String, String[]> keys = new HashMap<>();
    /** "stage/identity/list" -> JSON objects as received. */
    private final Map<String, List<String>> store = new HashMap<>();

    /**
     * Starts both servers on the loopback address (0 = any free port) and writes the region file
     * for the Cognito port. The SSLContext is made here, from the first security provider: under
     * Robolectric that is Conscrypt once a test runs, and SunJSSE's TLS then fails every handshake
     * ("Connection reset": its EC setup breaks on Conscrypt's EC parameters), so a test calls this
     * from inside a test method (or @Before), not earlier.
     */
    public static BackendStandIn start(int cognitoPort, int apiPort) throws Exception {
        return new BackendStandIn(cognitoPort, apiPort);
    }

    private BackendStandIn(int cognitoPort, int apiPort) throws Exception {
        char[] password = PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        cognito = HttpsServer.create(new InetSocketAddress(loopback, cognitoPort), 0);
        cognito.setHttpsConfigurator(new HttpsConfigurator(ssl));
        cognito.createContext("/", this::cognito);
        api = HttpServer.create(new InetSocketAddress(loopback, apiPort), 0);
        api.createContext("/", this::api);
        cognito.start();
        api.start();
        writeRegions(getCognitoPort());
    }

    public int getCognitoPort() {
        return cognito.getAddress().getPort();
    }

    public int getApiPort() {
        return api.getAddress().getPort();
    }

    /** The app's R.string.base_url. */
    public String getBaseUrl() {
        return "http://localhost:" + getApiPort() + "/";
    }

    public void stop() {
        cognito.stop(0);
        api.stop(0);
    }

    /** The stored JSON objects of one stage ("prod", "dev") and list ("profile", "sessions", "surveys"), over all identities. */
    public synchronized List<String> items(String stage, String name) {
        List<String> all = new ArrayList<>();
        store.forEach((key, items) -> {
            if (key.startsWith(stage + "/") && key.endsWith("/" + name)) all.addAll(items);
        });
        return all;
    }

    /** Makes (once) the self-signed localhost key store, which is also the JVM's trust store; returns its path. */
    public static synchronized String keystore() throws IOException, InterruptedException {
        File file = new File(DIR, "localhost.p12").getAbsoluteFile();
        if (!file.exists()) {
            DIR.mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).redirectOutput(new File(DIR, "keytool.log")).start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed to make " + file);
        }
        return file.getPath();
    }

    /** Writes the AWS SDK's region file sending cognito-identity in us-east-1 here; returns its path. */
    public static String writeRegions(int cognitoPort) throws IOException {
        DIR.mkdirs();
        File file = new File(DIR, "regions.xml").getAbsoluteFile();
        Files.write(file.toPath(), ("<Regions><Region><Name>us-east-1</Name><Domain>amazonaws.com</Domain>"
                + "<Endpoint><ServiceName>cognito-identity</ServiceName><Http>false</Http><Https>true</Https>"
                + "<Hostname>localhost:" + cognitoPort + "</Hostname></Endpoint></Region></Regions>\n")
                .getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** The JVM options a run against a stand-in with this Cognito port needs (files made here). */
    public static String jvmSettings(int cognitoPort) throws IOException, InterruptedException {
        return "-Djavax.net.ssl.trustStore=" + keystore() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD
                + " -Djavax.net.ssl.trustStoreType=PKCS12 -Dcom.amazonaws.regions.RegionUtils.fileOverride="
                + writeRegions(cognitoPort);
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 18443,
                args.length > 1 ? Integer.parseInt(args[1]) : 18080);
        System.out.println("Cognito stand-in: https://localhost:" + backend.getCognitoPort() + "/");
        System.out.println("R.string.base_url: " + backend.getBaseUrl());
        System.out.println("JVM settings: " + jvmSettings(backend.getCognitoPort()));
    }

    private void cognito(HttpExchange exchange) throws IOException {
        String body = new String(read(exchange), StandardCharsets.UTF_8);
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        String token = field(body, "accounts.google.com"), identity = field(body, "IdentityId");
        String answer = null;
        synchronized (this) {
            // Any token string gets an identity here. AWS Cognito verifies the Google token and
            // also takes an identity pool id, which is never read here.
            if (target.equals("AWSCognitoIdentityService.GetId") && token != null) {
                identity = identities.computeIfAbsent(token, t -> "us-east-1:" + UUID.randomUUID());
                answer = "{\"IdentityId\":\"" + identity + "\"}";
            } else if (target.equals("AWSCognitoIdentityService.GetCredentialsForIdentity")
                    && identity != null && identity.equals(identities.get(token))) {
                String key = "ASIA" + hex(randomBytes(8)).toUpperCase(), secret = base64(30), session = base64(96);
                // AWS refuses temporary credentials after their Expiration. Here a key stays valid
                // for the life of the server, whatever Expiration was sent.
                keys.put(key, new String[] {identity, secret, session});
                answer = "{\"IdentityId\":\"" + identity + "\",\"Credentials\":{\"AccessKeyId\":\"" + key
                        + "\",\"SecretKey\":\"" + secret + "\",\"SessionToken\":\"" + session
                        + "\",\"Expiration\":" + (System.currentTimeMillis() / 1000 + 3600) + "}}";
            }
        }
        if (answer == null) {
            send(exchange, 400, AMZ_JSON, "{\"__type\":\"NotAuthorizedException\",\"message\":\"Invalid login token.\"}");
        } else {
            send(exchange, 200, AMZ_JSON, answer);
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        byte[] body = read(exchange);
        String method = exchange.getRequestMethod();
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        String list = path.matches() ? ROUTES.get(method + " " + path.group(2)) : null;
        if (list == null) {
            send(exchange, 404, JSON, "{\"message\":\"Not Found\"}");
            return;
        }
        String identity = identify(exchange, body);
        if (identity == null) {
            send(exchange, 403, JSON, "{\"message\":\"The security token included in the request is invalid.\"}");
            return;
        }
        String answer;
        synchronized (this) {
            List<String> items = store.computeIfAbsent(path.group(1) + "/" + identity + "/" + list, k -> new ArrayList<>());
            if (method.equals("POST")) {
                if (list.equals("profile")) items.clear();
                items.add(new String(body, StandardCharsets.UTF_8).trim());
                answer = "[" + items.get(items.size() - 1) + "]";
            } else {
                if (method.equals("DELETE")) items.clear();
                answer = "[" + String.join(",", items) + "]";
            }
        }
        send(exchange, 200, JSON, answer);
    }

    /** The identity whose issued key and session token signed this request, or null. */
    private String identify(HttpExchange exchange, byte[] body) {
        Matcher auth = AUTH.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        String[] key;
        synchronized (this) {
            key = auth.matches() ? keys.get(auth.group(1)) : null;
        }
        // X-Amz-Date only enters the string to sign. AWS also rejects a request whose date is too
        // far from its clock, and checks the scope's region and service; neither check is made
        // here.
        if (key == null || !key[2].equals(exchange.getRequestHeaders().getFirst("X-Amz-Security-Token"))) return null;
        try {
            return signature(exchange, auth, key[1], body).equals(auth.group(6)) ? key[0] : null;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Recomputes the AWS Signature V4 of a request over the headers its Authorization names. */
    private static String signature(HttpExchange exchange, Matcher auth, String secret, byte[] body)
            throws GeneralSecurityException {
        StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n')
                .append(exchange.getRequestURI().getRawPath()).append('\n')
                .append(Objects.toString(exchange.getRequestURI().getRawQuery(), "")).append('\n');
        for (String header : auth.group(5).split(";")) {
            // Header values are only trimmed, and the raw query is used unsorted. AWS Signature V4
            // also collapses inner runs of spaces and sorts query parameters, so requests that
            // contain either are signed differently there.
            canonical.append(header).append(':')
                    .append(String.valueOf(exchange.getRequestHeaders().getFirst(header)).trim()).append('\n');
        }
        canonical.append('\n').append(auth.group(5)).append('\n').append(hex(sha256(body)));
        String scope = auth.group(2) + "/" + auth.group(3) + "/" + auth.group(4) + "/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + exchange.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + scope
                + "\n" + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] signingKey = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] {auth.group(2), auth.group(3), auth.group(4), "aws4_request", toSign}) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            signingKey = mac.doFinal(part.getBytes(StandardCharsets.UTF_8));
        }
        return hex(signingKey);
    }

    /** A string field of a small JSON body, as written (the SDK's strings carry no escapes). */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String base64(int n) {
        return Base64.getEncoder().encodeToString(randomBytes(n));
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
