package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server, which is not part of this project: a small working replacement
 * on the JDK's HTTP server. It keeps accounts, hearts and orders in memory and their photos and
 * logs in a data folder, and answers each v1/*.php call the way the app reads it. It can't send
 * mail: confirmation and recovery mails go to its log (mail.log in the data folder and standard
 * output), and confirming an account is the plain request the mail's link makes. The payment
 * page is a billing stand-in that always answers unpaid.
 *
 * Run: java stubs/server/stub/GalmeliaServer.java [port (8080)] [data folder (a new temporary one)]
 */
public class GalmeliaServer {

    /** One account; fields are named as the app names them. */
    public static class Account {
        public String uid, nome, apelido, email, phone, pais, endereco, codpostal, cidade, pass, pin, code;
        public boolean confirmed;
    }

    /** One heart: photos sent by the account sender to an email and/or phone. */
    public static class Heart {
        public String uid, sender, receiverEmail, receiverPhone;
        public long date;
        public boolean read;
    }

    public final List<Account> accounts = new ArrayList<>();
    public final List<Heart> hearts = new ArrayList<>();
    public final List<Map<String, String>> orders = new ArrayList<>();
    public final List<String> mails = new ArrayList<>();
    public final File data;
    public final File catalogue;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();

    public GalmeliaServer(int port, File data, File catalogue) throws IOException {
        this.data = data;
        this.catalogue = catalogue;
        new File(data, "profiles").mkdirs();
        new File(data, "enviadas").mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("galmelia").toFile();
        GalmeliaServer server = new GalmeliaServer(port, data, new File("stubs/server/catalogue"));
        server.start();
        System.out.println("Server replacement on " + server.url() + ", data in " + data);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The base URL the app points MainActivity.baseUrl at. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        byte[] body;
        String type = "text/plain; charset=utf-8";
        int status = 200;
        try {
            if (path.startsWith("v1/")) {
                query.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                synchronized (this) {
                    body = api(path.substring(3), query).getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.equals("paypal.php")) {
                type = "text/html; charset=utf-8";
                body = page("Payment", "<p>Order " + html(query.get("encomenda")) + ": " + html(query.get("e"))
                        + " &euro;</p><p>This is a stand-in for the billing service: no payment can be made"
                        + " here, so the order stays unpaid.</p><p><a href=\"mailto:orders@galmelia.invalid?subject=Order\">"
                        + "Contact</a></p>");
            } else if (path.equals("politica.html")) {
                type = "text/html; charset=utf-8";
                body = page("Privacy policy", "<p>Your profile, photos and hearts are kept only to deliver"
                        + " the hearts you send and show the ones you receive.</p>");
            } else {
                File file = path.startsWith("items/") ? new File(catalogue, path) : new File(data, path);
                boolean served = path.matches("(profiles|enviadas|items)/[\\w-]+\\.jpg") && file.isFile();
                body = served ? Files.readAllBytes(file.toPath()) : "not found".getBytes(StandardCharsets.UTF_8);
                type = served ? "image/jpeg" : type;
                status = served ? 200 : 404;
            }
        } catch (RuntimeException e) {
            body = "error".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String api(String call, Map<String, String> p) throws IOException {
        switch (call) {
            case "createprofile.php": {
                if (blank(p, "email", "pass", "name", "surname", "phone", "image")) return "error";
                if (account("email", p.get("email")) != null) return "error1";
                Account a = new Account();
                a.uid = String.valueOf(accounts.size() + 1);
                a.pin = String.format("%04d", random.nextInt(10000));
                a.code = Long.toHexString(random.nextLong());
                a.pass = p.get("pass");
                fill(a, p);
                savePhoto(new File(data, "profiles/" + a.uid + ".jpg"), p.get("image"));
                accounts.add(a);
                mail(a.email, "Confirm your account: " + url() + "v1/confirm.php?email="
                        + URLEncoder.encode(a.email, "UTF-8") + "&code=" + a.code);
                return "ok";
            }
            case "confirm.php": {
                Account a = account("email", p.get("email"));
                if (a == null || !a.code.equals(p.get("code"))) return "error";
                a.confirmed = true;
                return "ok";
            }
            case "login.php": {
                Account a = account("email", p.get("email"));
                if (a == null || !a.pass.equals(p.get("password"))) return "error";
                if (!a.confirmed) return "error1";
                Map<String, String> image = new LinkedHashMap<>();
                image.put("image", Base64.getEncoder().encodeToString(
                        Files.readAllBytes(new File(data, "profiles/" + a.uid + ".jpg").toPath())));
                return "{\"result\":" + json(List.of(profile(a))) + ",\"result2\":" + json(List.of(image)) + "}";
            }
            case "saveprofile.php": {
                Account a = account("uid", p.get("uid"));
                Account other = account("email", p.get("email"));
                if (a == null || !a.pass.equals(p.get("pass")) || other != null && other != a
                        || blank(p, "email", "name", "surname", "phone")) return "error";
                fill(a, p);
                if (!blank(p, "image")) savePhoto(new File(data, "profiles/" + a.uid + ".jpg"), p.get("image"));
                return "ok";
            }
            case "recoverpassword.php": {
                Account a = account("email", p.get("email"));
                if (a == null) return "error2";
                a.pass = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                mail(a.email, "Your new password: " + a.pass);
                return "ok";
            }
            case "sendlovecoin.php": {
                if (account("uid", p.get("uid")) == null || blank(p, "email") && blank(p, "phone")
                        || blank(p, "img1") && blank(p, "img2")) return "error";
                Heart h = new Heart();
                h.uid = String.valueOf(hearts.size() + 1);
                h.sender = p.get("uid");
                h.receiverEmail = p.getOrDefault("email", "");
                h.receiverPhone = p.getOrDefault("phone", "");
                h.date = now();
                for (int n = 1; n <= 2; n++) {
                    if (!blank(p, "img" + n)) savePhoto(new File(data, "enviadas/" + h.uid + "_" + n + ".jpg"), p.get("img" + n));
                }
                hearts.add(h);
                return "ok";
            }
            case "getreceived.php": {
                if (blank(p, "email") && blank(p, "phone")) return "error";
                List<Map<String, String>> rows = new ArrayList<>();
                for (Heart h : newestFirst()) {
                    if (!sentTo(h, p.get("email"), p.get("phone"))) continue;
                    Account from = account("uid", h.sender);
                    Map<String, String> row = heart(h);
                    row.put("sender_id", h.sender);
                    row.put("name", from.nome + " " + from.apelido);
                    rows.add(row);
                }
                return "{\"result\":" + json(rows) + "}";
            }
            case "getsent.php": {
                if (account("uid", p.get("uid")) == null) return "error";
                List<Map<String, String>> rows = new ArrayList<>();
                for (Heart h : newestFirst()) {
                    if (!h.sender.equals(p.get("uid"))) continue;
                    Account to = receiver(h);
                    Map<String, String> row = heart(h);
                    row.put("user", to == null ? "" : to.uid);
                    row.put("name", to == null ? "null" : to.nome);
                    row.put("surname", to == null ? "" : to.apelido);
                    rows.add(row);
                }
                return "{\"result\":" + json(rows) + "}";
            }
            case "read.php": {
                for (Heart h : hearts) {
                    if (h.uid.equals(p.get("uid"))) {
                        h.read = true;
                        return "ok";
                    }
                }
                return "error";
            }
            case "getBalance.php": {
                int sent = 0, received = 0;
                for (Heart h : hearts) {
                    if (h.sender.equals(p.get("uid"))) sent++;
                    if (sentTo(h, p.get("email"), p.get("phone"))) received++;
                }
                Map<String, String> row = new LinkedHashMap<>();
                row.put("enviadas", String.valueOf(sent));
                row.put("recebidas", String.valueOf(received));
                return "{\"result\":" + json(List.of(row)) + "}";
            }
            case "getitems.php": {
                List<Map<String, String>> rows = items(p.getOrDefault("lang", ""));
                if (rows.isEmpty()) rows = items("en");
                return rows.isEmpty() ? "error" : "{\"result\":" + json(rows) + "}";
            }
            case "encomenda.php": {
                if (blank(p, "nome", "email", "telemovel", "morada", "pedido", "valor")) return "error";
                orders.add(p);
                try (PrintWriter out = new PrintWriter(new FileWriter(new File(data, "orders.log"), true))) {
                    out.println(p);
                }
                return "ok";
            }
            default:
                return "error";
        }
    }

    /** The catalogue's rows for a language: lang, uid, name, price (cents), short and long description, editable. */
    private List<Map<String, String>> items(String lang) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(catalogue, "items.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length < 7 || !f[0].equals(lang)) continue;
            Map<String, String> row = new LinkedHashMap<>();
            row.put("uid", f[1]);
            row.put("name", f[2]);
            row.put("price", f[3]);
            row.put("breve_descricao", f[4]);
            row.put("descricao", f[5]);
            row.put("editavel", f[6]);
            rows.add(row);
        }
        return rows;
    }

    private void fill(Account a, Map<String, String> p) {
        a.email = p.get("email");
        a.phone = p.get("phone");
        a.nome = p.get("name");
        a.apelido = p.get("surname");
        a.endereco = p.getOrDefault("address", "");
        a.codpostal = p.getOrDefault("postal", "");
        a.cidade = p.getOrDefault("city", "");
        a.pais = p.getOrDefault("country", "");
    }

    private Map<String, String> profile(Account a) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("uid", a.uid);
        row.put("nome", a.nome);
        row.put("apelido", a.apelido);
        row.put("email", a.email);
        row.put("phone", a.phone);
        row.put("pais", a.pais);
        row.put("endereco", a.endereco);
        row.put("codpostal", a.codpostal);
        row.put("cidade", a.cidade);
        row.put("pin", a.pin);
        return row;
    }

    private Map<String, String> heart(Heart h) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("uid", h.uid);
        row.put("receiver_email", h.receiverEmail);
        row.put("receiver_phone", h.receiverPhone);
        row.put("date", String.valueOf(h.date));
        row.put("millis", String.valueOf(now()));
        row.put("read", String.valueOf(h.read));
        return row;
    }

    private Account account(String field, String value) {
        for (Account a : accounts) {
            String own = field.equals("uid") ? a.uid : a.email;
            if (value != null && own.equalsIgnoreCase(value)) return a;
        }
        return null;
    }

    private Account receiver(Heart h) {
        for (Account a : accounts) {
            if (sentTo(h, a.email, a.phone)) return a;
        }
        return null;
    }

    private static boolean sentTo(Heart h, String email, String phone) {
        return email != null && !email.isEmpty() && email.equalsIgnoreCase(h.receiverEmail)
                || phone != null && !phone.isEmpty() && phone.equals(h.receiverPhone);
    }

    private List<Heart> newestFirst() {
        List<Heart> list = new ArrayList<>(hearts);
        java.util.Collections.reverse(list);
        return list;
    }

    private void mail(String to, String text) throws IOException {
        String line = "mail to " + to + ": " + text;
        mails.add(line);
        System.out.println(line);
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(data, "mail.log"), true))) {
            out.println(line);
        }
    }

    private static void savePhoto(File file, String base64) throws IOException {
        Files.write(file.toPath(), Base64.getMimeDecoder().decode(base64));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean blank(Map<String, String> p, String... keys) {
        for (String key : keys) {
            if (p.getOrDefault(key, "").trim().isEmpty()) return true;
        }
        return false;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String json(List<Map<String, String>> rows) {
        StringBuilder out = new StringBuilder("[");
        for (Map<String, String> row : rows) {
            if (out.length() > 1) out.append(',');
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, String> e : row.entrySet()) {
                if (!first) out.append(',');
                first = false;
                out.append(quote(e.getKey())).append(':').append(quote(e.getValue()));
            }
            out.append('}');
        }
        return out.append(']').toString();
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }
}
