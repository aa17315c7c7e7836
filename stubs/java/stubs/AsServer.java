/*
 * A small working replacement of the maker's authentication server (AS), which cannot be had
 * here, for the app's login, logout, password change and version check. Not the real server.
 * POST /api/login_check_json.php (form fields fqdn, password, query, retry, new_password) answers
 * JSON; GET /api/version.php answers the newest app version as plain text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AsServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The newest app version served by /api/version.php; a test may change it. */
    public volatile String version;

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> addresses = new HashMap<>();
    private final Map<String, String> otp = new HashMap<>();
    private final Set<String> inUse = new HashSet<>();
    private final HttpsServer server;

    /** Reads the accounts and starts on 127.0.0.1 at a free port. */
    public AsServer(String accountsFile, String version) throws Exception {
        this(accountsFile, version, 0);
    }

    private AsServer(String accountsFile, String version, int port) throws Exception {
        this.version = version;
        for (String line : Files.readAllLines(Path.of(accountsFile))) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            String[] f = t.split("\\s+");
            if (f.length != 4) throw new IllegalArgumentException("bad account line: " + line);
            passwords.put(f[0], f[1]);
            addresses.put(f[0], f[2].equals("-") ? "" : f[2]);
            otp.put(f[0], f[3]);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/api/login_check_json.php", this::check);
        server.createContext("/api/version.php", ex -> send(ex, "text/plain", this.version));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "as-server");
            t.setDaemon(true);
            return t;
        }));
        // HttpServer's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("as.keystore", "target/as.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public synchronized boolean inUse(String fqdn) {
        return inUse.contains(fqdn);
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].isEmpty()) continue;
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        send(ex, "application/json", answer(form));
    }

    private synchronized String answer(Map<String, String> form) {
        String fqdn = form.getOrDefault("fqdn", "");
        String query = form.getOrDefault("query", "");
        boolean right = passwords.containsKey(fqdn) && passwords.get(fqdn).equals(form.get("password"));
        if (!right) return "{\"result\":0}";
        String addr = json(addresses.get(fqdn));
        switch (query) {
            case "login":
                if (inUse.contains(fqdn) && !"1".equals(form.get("retry"))) {
                    return "{\"result\":1,\"key\":\"\",\"adat_running\":\"1\",\"ad_address\":" + addr + "}";
                }
                inUse.add(fqdn);
                byte[] b = new byte[16];
                RANDOM.nextBytes(b);
                StringBuilder key = new StringBuilder();
                for (byte x : b) key.append(String.format("%02x", x & 0xff));
                return "{\"result\":1,\"key\":\"" + key + "\",\"ad_address\":" + addr
                        + ",\"adat_running\":\"0\",\"isOTP\":" + json(otp.get(fqdn)) + "}";
            case "logout":
                inUse.remove(fqdn);
                return "{\"result\":1}";
            case "registration_pass":
                String next = form.get("new_password");
                if (next == null || next.isEmpty()) return "{\"result\":0}";
                passwords.put(fqdn, next);
                return "{\"result\":1}";
            default:
                return "{\"result\":0}";
        }
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (var os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** java stubs/java/stubs/AsServer.java PORT ACCOUNTS [VERSION] */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: AsServer PORT ACCOUNTS [VERSION]");
            System.exit(2);
        }
        String version = args.length > 2 ? args[2] : "1.0.71";
        AsServer as = new AsServer(args[1], version, Integer.parseInt(args[0]));
        System.out.println(as.url());
        Thread.currentThread().join();
    }
}
