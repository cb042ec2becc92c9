// The backend stand-in: a stand-in for the publisher's backend, which can't be had here. It
// answers the app's requests by path (the app's setting rewrites scheme, host and port to this
// server), from the catalogue in /backend/data.properties and the state it keeps while it runs.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class BackendServer {
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String XML = "text/xml; charset=UTF-8";

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Store store;
    private final SecureRandom random = new SecureRandom();
    private volatile int pdfChunkMillis;   // test accessors below: slow or failing PDF downloads
    private volatile boolean pdfFails, analyticsFails;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        store = new Store(baseUrl);
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread t = new Thread(task, "backend-stand-in");
            t.setDaemon(true); // a test that forgets stop() does not keep its JVM alive
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Binds 127.0.0.1 on the port (0 = any free port) and starts answering. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public static void main(String[] args) {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(backend.baseUrl());
    }

    /** For example "http://127.0.0.1:8089", without a trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // What tests read: what would have gone out by e-mail, and what the server recorded.

    /** The PIN last issued for the address (it would arrive by e-mail), or null. */
    public String lastPin(String email) {
        synchronized (store) { return store.pins.get(Store.key(email)); }
    }

    /** The password last sent for the address by getNewPw, or null. */
    public String mailedPassword(String email) {
        synchronized (store) { return store.mailedPasswords.get(Store.key(email)); }
    }

    /** "ordered" or "provided" for an issue id (ebinr_year_number) the account ordered, else null. */
    public String orderStatus(String email, String issueId) {
        synchronized (store) {
            for (Store.Order o : store.orders) {
                if (o.email.equals(Store.key(email)) && o.issue.id().equals(issueId)) return o.status;
            }
            return null;
        }
    }

    /** Registered devices: device id -> "email devicetype". */
    public Map<String, String> devices() {
        synchronized (store) { return new LinkedHashMap<>(store.devices); }
    }

    /** Push ids: push (registration) id -> e-mail address. */
    public Map<String, String> pushIds() {
        synchronized (store) { return new LinkedHashMap<>(store.pushIds); }
    }

    /** Restored purchases, each "email orderid productid purchasetoken". */
    public List<String> restoredPurchases() {
        synchronized (store) { return new ArrayList<>(store.restoredPurchases); }
    }

    /** The analytics uploads received, each body unzipped. */
    public List<String> analyticsUploads() {
        synchronized (store) { return new ArrayList<>(store.analyticsUploads); }
    }

    // What tests may change: the state of an order and how PDFs are served.

    /** The account's order of the issue expires: it is listed as "finished", without its PDF, until re-ordered. */
    public void expireOrder(String email, String issueId) {
        synchronized (store) {
            for (Store.Order o : store.orders) {
                if (o.email.equals(Store.key(email)) && o.issue.id().equals(issueId)) o.status = "finished";
            }
        }
    }

    /** The account subscribes to the app's title: every issue of it is ordered for it and provided. */
    public void subscribe(String email) {
        synchronized (store) {
            String ordernumber = store.newOrderNumber();
            for (Store.IssueData i : store.mainTitle().issues) store.addOrder(email, i, ordernumber, null).status = "provided";
        }
    }

    /** PDFs are sent 256 bytes at a time with this pause between (0: at once), so a download takes a while. */
    public void slowPdfs(int millisPerChunk) {
        pdfChunkMillis = millisPerChunk;
    }

    /** While set, PDF downloads are answered with a server error. */
    public void failPdfs(boolean fail) {
        pdfFails = fail;
    }

    /** While set, analytics uploads are answered with a server error. */
    public void failAnalytics(boolean fail) {
        analyticsFails = fail;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/els/") && method.equals("POST")) {
                if (analyticsFails) {
                    send(ex, 500, "text/plain", "server error");
                    return;
                }
                boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
                InputStream in = new ByteArrayInputStream(raw);
                String upload = new String((gzip ? new GZIPInputStream(in) : in).readAllBytes(), StandardCharsets.UTF_8);
                synchronized (store) { store.analyticsUploads.add(upload); }
                send(ex, 200, "text/plain", "OK");
            } else if (path.startsWith("/files/") || path.startsWith("/covers/") || path.startsWith("/shop/")) {
                if (!method.equals("GET") && !method.equals("HEAD")) send(ex, 405, "text/plain", "GET only");
                else file(ex, path);
            } else {
                String body = new String(raw, StandardCharsets.UTF_8);
                Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                String lower = path.toLowerCase();
                synchronized (store) {
                    if (path.equals("/PressekatalogSearch/Details") && method.equals("POST")) {
                        send(ex, 200, XML, details(xmlFields(body)));
                    } else if (path.equals("/DownloadService/download") && method.equals("POST")) {
                        download(ex, body);
                    } else if (lower.equals("/mailverifier/api/pincoderequest") && method.equals("GET")) {
                        send(ex, 200, JSON, pincodeRequest(query.get("email")));
                    } else if (lower.equals("/mailverifier/api/pincodecheck") && method.equals("GET")) {
                        send(ex, 200, JSON, pincodeCheck(query.get("email"), query.get("pincode")));
                    } else if (lower.matches("/checkoutsvcjsonxml/api/checkout/?") && method.equals("POST")) {
                        send(ex, 200, JSON, checkout(body));
                    } else {
                        send(ex, 404, "text/plain", "no route for " + method + " " + path);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("backend stand-in: " + method + " " + path + ": " + e);
            send(ex, 400, "text/plain", "bad request: " + e.getMessage());
        }
    }

    // POST /PressekatalogSearch/Details: title info, or with familyissues=true the issue list.

    private String details(Map<String, String> req) {
        Store.Title t = store.titles.get(toInt(req.get("ebinr"), -1));
        if (t == null) {
            return "<page status=\"notfound\"><message>" + esc("Unbekannte ebinr " + req.get("ebinr"))
                    + "</message><content></content></page>";
        }
        StringBuilder x = new StringBuilder("<page status=\"ok\"><content><item>");
        Store.IssueData latest = t.issues.get(0);
        x.append(el("ebinr", t.ebinr)).append(el("title", t.name)).append(el("subtitle", t.subtitle))
                .append(el("number", latest.number)).append(el("year", latest.year))
                .append(el("pdfissueprice", latest.price)).append(el("publisherid", t.publisherid))
                .append(el("issuesperyear", t.issuesperyear)).append(el("groups", t.groups))
                .append(el("detailpage", t.detailpage)).append("<proposalformlist>");
        String[] formKeys = {"proposaltype", "proposaltitletype", "country", "totalamount", "currency", "ispurchasable", "numissues"};
        for (String[] form : t.proposalForms) x.append("<proposalform>").append(els(formKeys, form)).append("</proposalform>");
        x.append("</proposalformlist><productlinklist>");
        String[] linkKeys = {"linktype", "linkurl", "linktext", "description"};
        for (String[] link : t.productLinks) x.append("<productlink>").append(els(linkKeys, link)).append("</productlink>");
        x.append("</productlinklist>");
        if ("true".equals(req.get("familyissues"))) {
            // numissues caps the whole list: the newest issues of the title and (for the app's own
            // title) its family together, newest first, the title's own first on the same date. So a
            // larger numissues gives the list before plus the next older issues, which is how the app
            // pages (IssueManager.loadArchive asks for what it holds plus 20 and appends the tail).
            List<Store.Title> listed = new ArrayList<>(List.of(t));
            if (t == store.mainTitle()) {
                for (Store.Title other : store.titles.values()) if (other != t) listed.add(other);
            }
            List<Store.IssueData> newest = new ArrayList<>();
            for (Store.Title lt : listed) newest.addAll(lt.issues);
            newest.sort(Comparator.comparing((Store.IssueData i) -> -i.year).thenComparing(i -> -toInt(i.number, 0)));
            newest = newest.subList(0, Math.max(0, Math.min(toInt(req.get("numissues"), 20), newest.size())));
            x.append(issueItems(t, newest));
            StringBuilder family = new StringBuilder();
            for (Store.Title other : listed.subList(1, listed.size())) {
                if (other.issues.stream().noneMatch(newest::contains)) continue;
                family.append("<item>").append(el("ebinr", other.ebinr)).append(el("title", other.name))
                        .append(issueItems(other, newest)).append("</item>");
            }
            // Only the app's own title lists the family; an empty element would not parse as one.
            if (t == store.mainTitle() && family.length() > 0) x.append("<familytitles>").append(family).append("</familytitles>");
        }
        return x.append("</item></content></page>").toString();
    }

    /** The issues element the app reads as ContentUrl list, the title's issues among those listed; present even when empty. */
    private String issueItems(Store.Title t, List<Store.IssueData> listed) {
        StringBuilder x = new StringBuilder("<issues>");
        for (Store.IssueData i : t.issues) {
            if (!listed.contains(i)) continue;
            x.append("<item>").append(el("ebinr", t.ebinr)).append(el("number", i.number)).append(el("year", i.year))
                    .append(el("title", "Ausgabe " + i.number + "/" + i.year)).append(el("doctype", "per"))
                    .append(el("status", "purchasable")).append(el("ispurchasable", "true"))
                    .append(el("cover", coverUrl(i))).append(el("imagebig", coverUrl(i)))
                    .append(el("teaserpdf", baseUrl + "/files/" + i.id() + "_teaser.pdf")).append("</item>");
        }
        return x.append("</issues>").toString();
    }

    // POST /DownloadService/download, told apart by "action" (JSON or XML body).

    private void download(HttpExchange ex, String body) throws Exception {
        boolean json = body.trim().startsWith("{");
        @SuppressWarnings("unchecked")
        Map<String, Object> j = json ? (Map<String, Object>) Json.parse(body) : null;
        Map<String, String> x = json ? null : xmlFields(body);
        String action = json ? Json.str(j, "action") : x.get("action");
        switch (String.valueOf(action)) {
            case "requestUrls": send(ex, 200, JSON, requestUrls(j)); break;
            case "provideOrder": send(ex, 200, XML, provideOrder(x)); break;
            case "getCustomerExists": send(ex, 200, XML, customerExists(x.get("email"))); break;
            case "getCustomer": send(ex, 200, XML, customer(x.get("email"), x.get("checksum"))); break;
            case "getNewPw": send(ex, 200, JSON, newPassword(Json.str(j, "email"))); break;
            case "restoreContent": send(ex, 200, JSON, restoreContent(j)); break;
            case "newDevice": send(ex, 200, JSON, newDevice(j)); break;
            case "subscribePushMessage": send(ex, 200, JSON, subscribePush(j)); break;
            default: send(ex, 400, JSON, result(false, "unknown action " + action));
        }
    }

    private String requestUrls(Map<String, Object> req) {
        List<String> emails = strings(req.get("email"));
        int only = toInt(Json.str(req, "ebinr"), -1);        // filters only when it names a title
        int first = toInt(Json.str(req, "firstebinr"), -1);
        Map<String, Store.Order> owned = new LinkedHashMap<>();
        for (Store.Order o : store.orders) {
            if (!emails.contains(o.email) || (store.titles.containsKey(only) && o.issue.title.ebinr != only)) continue;
            Store.Order seen = owned.get(o.issue.id());
            if (seen == null || o.status.equals("provided")) owned.put(o.issue.id(), o);
        }
        List<Store.Order> list = new ArrayList<>(owned.values());
        list.sort(Comparator.comparing((Store.Order o) -> o.issue.title.ebinr != first)
                .thenComparing(o -> o.issue.title.ebinr)
                .thenComparing(o -> -o.issue.year)
                .thenComparing(o -> -toInt(o.issue.number, 0)));
        int from = toInt(Json.str(req, "from"), -1);
        int to = toInt(Json.str(req, "to"), -1);
        boolean hasNext = false;
        if (from >= 0 && to >= 0) { // the app counts from 1, both ends included: 1..30, then 31..60
            hasNext = to < list.size();
            int start = Math.min(Math.max(from - 1, 0), list.size());
            list = list.subList(start, Math.max(start, Math.min(to, list.size())));
        }
        List<Object> urls = new ArrayList<>();
        for (Store.Order o : list) {
            Store.IssueData i = o.issue;
            Map<String, Object> u = new LinkedHashMap<>();
            u.put("ebinr", i.title.ebinr);
            u.put("number", i.number);
            u.put("year", i.year);
            u.put("ordernumber", o.ordernumber);
            u.put("doctype", "per");
            u.put("status", o.status);
            u.put("title", i.title.name + " " + i.number + "/" + i.year);
            u.put("ispurchasable", false);
            u.put("cover", coverUrl(i));
            u.put("imagebig", coverUrl(i));
            u.put("teaserpdf", baseUrl + "/files/" + i.id() + "_teaser.pdf");
            if (o.status.equals("provided")) u.put("pdf", baseUrl + "/files/" + i.id() + ".pdf");
            urls.add(u);
            // The publisher delivers a paid order (checkout or restore) by itself: listed once as ordered, then provided.
            if (o.status.equals("ordered") && o.purchaseToken != null) o.status = "provided";
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("contentUrls", urls);
        reply.put("hasnext", hasNext);
        return Json.write(reply);
    }

    private String provideOrder(Map<String, String> req) {
        for (Store.Order o : store.orders) {
            if (o.ordernumber.equals(req.get("ordernumber")) && req.get("number") != null
                    && Store.sameNumber(o.issue.number, req.get("number")) && o.issue.year == toInt(req.get("year"), -1)) {
                o.status = "provided"; // the next requestUrls poll lists it as provided, with its pdf
                return message("result", "true", "resultType", "success",
                        "resultMsg", "Ausgabe " + o.issue.number + "/" + o.issue.year + " wird bereitgestellt.");
            }
        }
        return message("result", "false", "resultType", "failed", "resultMsg", "Bestellung nicht gefunden.");
    }

    private String customerExists(String email) {
        Store.Account a = store.account(email, false);
        return message("result", String.valueOf(a != null), "pw", String.valueOf(a != null && a.password != null));
    }

    /**
     * The password is never sent: the checksum is SHA-256 over the password's UTF-8 bytes, "&" and
     * the app's web-service key, which its native stand-in gives as empty, as 64 upper-case hex digits.
     */
    private String customer(String email, String checksum) {
        Store.Account a = store.account(email, false);
        if (a == null || a.password == null || !sha256Hex(a.password + "&").equalsIgnoreCase(String.valueOf(checksum))) {
            return message("cnr", "", "firstname", "", "lastname", "", "resultType", "failed");
        }
        return message("cnr", a.cnr, "firstname", a.firstname, "lastname", a.lastname, "resultType", "success");
    }

    private String newPassword(String email) {
        Store.Account a = store.account(email, false);
        if (a == null) return result(false, "Unbekannte E-Mail-Adresse.");
        if (a.password == null) a.password = Long.toString(78364164096L + Math.floorMod(random.nextLong(), 2742745743360L), 36); // 8 of [0-9a-z]
        store.mailedPasswords.put(a.email, a.password);
        System.out.println("backend stand-in: mail to " + a.email + ": password " + a.password);
        return result(true, "Das Passwort wurde an " + a.email + " gesendet.");
    }

    private String restoreContent(Map<String, Object> req) {
        List<String> emails = strings(req.get("email"));
        if (emails.isEmpty()) return result(false, "Keine E-Mail-Adresse angegeben.");
        int restored = 0;
        for (Object item : req.get("purchases") instanceof List ? (List<?>) req.get("purchases") : List.of()) {
            if (!(item instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> p = (Map<String, Object>) item;
            String orderId = Json.str(p, "orderid"), product = Json.str(p, "productid"), token = Json.str(p, "purchasetoken");
            List<Store.IssueData> issues = issuesOfProduct(product);
            String ordernumber = issues.isEmpty() ? null : store.newOrderNumber();
            for (String email : emails) {
                store.restoredPurchases.add(email + " " + orderId + " " + product + " " + token);
                for (Store.IssueData i : issues) store.addOrder(email, i, ordernumber, token);
            }
            if (!issues.isEmpty()) restored++;
        }
        return result(true, restored + " Käufe wiederhergestellt.");
    }

    /** "12345_2025_5" (also "..._2025_00005") is one issue; "12345_abo_012[_001]" the whole title. */
    private List<Store.IssueData> issuesOfProduct(String product) {
        String[] f = String.valueOf(product).split("_");
        Store.Title t = store.titles.getOrDefault(toInt(f[0], -1), store.mainTitle());
        if (Arrays.asList(f).contains("abo")) return t.issues;
        Store.IssueData i = f.length >= 3 ? store.findIssue(t.ebinr, toInt(f[f.length - 2], -1), f[f.length - 1]) : null;
        return i == null ? List.of() : List.of(i);
    }

    private String newDevice(Map<String, Object> req) {
        String device = Json.str(req, "deviceid");
        if (device == null || device.isEmpty()) return result(false, "Keine Geräte-ID.");
        store.devices.put(device, Store.key(Json.str(req, "email")) + " " + Json.str(req, "devicetype"));
        return result(true, "Gerät registriert.");
    }

    private String subscribePush(Map<String, Object> req) {
        String pushId = Json.str(req, "deviceid");
        if (pushId == null || pushId.isEmpty() || pushId.equals("null")) return result(false, "Keine Push-ID.");
        // The checksum: SHA-256 over action, deviceid, ebinr, email, id and pushtype, each followed by "&",
        // and the web-service key (empty from the native stand-in), as 64 upper-case hex digits.
        String signed = "";
        for (String k : new String[] {"action", "deviceid", "ebinr", "email", "id", "pushtype"}) signed += Json.str(req, k) + "&";
        if (!sha256Hex(signed).equalsIgnoreCase(String.valueOf(Json.str(req, "checksum")))) return result(false, "Prüfsumme falsch.");
        store.pushIds.put(pushId, Store.key(Json.str(req, "email")));
        return result(true, "Push-Nachrichten abonniert.");
    }

    // GET /MailVerifier/api/PincodeRequest and /pincodecheck. The mail verifier only confirms an
    // address; it makes no shop customer (getCustomerExists stays false for it).

    private String pincodeRequest(String email) {
        String address = Store.key(email);
        if (!address.contains("@")) return emailResult("1", "Ungültige E-Mail-Adresse.");
        String pin = String.format("%04d", random.nextInt(10000));
        store.pins.put(address, pin);
        System.out.println("backend stand-in: mail to " + address + ": PIN " + pin);
        return emailResult("0", "Die PIN wurde an " + address + " gesendet.");
    }

    private String pincodeCheck(String email, String pincode) {
        String pin = store.pins.get(Store.key(email));
        if (pin == null) return emailResult("2", "Für diese E-Mail-Adresse wurde keine PIN angefordert.");
        if (pincode == null || !pin.equals(pincode.trim())) return emailResult("3", "Die PIN ist falsch.");
        return emailResult("0", "Die E-Mail-Adresse ist bestätigt.");
    }

    // POST /CheckoutSvcJsonXml/api/Checkout/: a PurchaseItemData receipt becomes an order.

    private String checkout(String body) {
        Map<String, Object> req;
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> parsed = (Map<String, Object>) Json.parse(body);
            req = parsed;
        } catch (RuntimeException e) {
            return checkoutResult(1, null, "Ungültige Anfrage.");
        }
        String email = Json.str(req, "customerMailaddress");
        String token = Json.str(req, "PurchaseToken");
        String receipt = Json.str(req, "receiptdata");
        String form = String.valueOf(Json.str(req, "proposalform")).toLowerCase();
        Store.Title t = store.titles.get(toInt(Json.str(req, "ebinr"), -1));
        if (email == null || !email.contains("@")) return checkoutResult(2, null, "Keine gültige E-Mail-Adresse.");
        if ((token == null || token.isEmpty()) && (receipt == null || receipt.isEmpty())) {
            return checkoutResult(3, null, "Kaufbeleg fehlt.");
        }
        if (t == null) return checkoutResult(4, null, "Unbekannter Titel.");
        for (Store.Order o : store.orders) {
            if (token != null && token.equals(o.purchaseToken)) return checkoutResult(0, o.ordernumber, "Bereits bestellt.");
        }
        if (form.startsWith("e_abo")) {
            String ordernumber = store.newOrderNumber();
            for (Store.IssueData i : t.issues) store.addOrder(email, i, ordernumber, token);
            return checkoutResult(0, ordernumber, "Abonnement bestellt.");
        }
        Store.IssueData issue = store.findIssue(t.ebinr, toInt(Json.str(req, "issueyear"), -1), Json.str(req, "issuenumber"));
        if (issue == null) return checkoutResult(5, null, "Unbekannte Ausgabe.");
        return checkoutResult(0, store.addOrder(email, issue, null, token).ordernumber, "Ausgabe bestellt.");
    }

    // GET /files/<id>.pdf, /files/<id>_teaser.pdf, /covers/<id>.png, /shop/<ebinr>[/...].

    private void file(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.indexOf('/', 1) + 1);
        if (path.startsWith("/shop/")) {
            Store.Title t = store.titles.get(toInt(name.split("/")[0], -1));
            if (t == null) send(ex, 404, "text/plain", "unknown title");
            else send(ex, 200, "text/html; charset=UTF-8", "<html><body><h1>" + esc(t.name) + "</h1><p>" + esc(t.subtitle)
                    + "</p><p>" + esc(path) + "</p></body></html>");
            return;
        }
        boolean teaser = name.endsWith("_teaser.pdf");
        String id = name.replaceFirst("(_teaser)?\\.(pdf|png)$", "");
        String[] f = id.split("_");
        Store.IssueData i = f.length == 3 ? store.findIssue(toInt(f[0], -1), toInt(f[1], -1), f[2]) : null;
        if (i == null || !name.matches(".+\\.(pdf|png)") || path.startsWith("/covers/") != name.endsWith(".png")) {
            send(ex, 404, "text/plain", "no such file");
        } else if (name.endsWith(".png")) {
            send(ex, 200, "image/png", Files.png(i.title.ebinr + i.year + toInt(i.number, 0)));
        } else {
            String head = i.title.name + " " + i.number + "/" + i.year;
            List<String> pages = teaser ? List.of(head + " - Leseprobe")
                    : List.of(head, i.title.subtitle, "Seite 3", "Seite 4");
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
            if (pdfFails) send(ex, 500, "text/plain", "server error");
            else if (pdfChunkMillis > 0 && ex.getRequestMethod().equals("GET")) sendSlowly(ex, Files.pdf(pages));
            else send(ex, 200, "application/pdf", Files.pdf(pages));
        }
    }

    // Reply helpers.

    private String coverUrl(Store.IssueData i) {
        return baseUrl + "/covers/" + i.id() + ".png";
    }

    private static String message(String... pairs) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><XMLMessage><Document><Message>");
        for (int k = 0; k < pairs.length; k += 2) x.append(el(pairs[k], pairs[k + 1]));
        return x.append("</Message></Document></XMLMessage>").toString();
    }

    private static String result(boolean ok, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", ok);
        m.put("resultType", ok ? "success" : "failed");
        m.put("resultMsg", msg);
        return Json.write(m);
    }

    private static String emailResult(String type, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Type", type);
        m.put("Message", msg);
        return Json.write(m);
    }

    private static String checkoutResult(int code, String ordernumber, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("ordernumber", ordernumber == null ? "" : ordernumber);
        m.put("message", msg);
        return Json.write(m);
    }

    private static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    private static String els(String[] names, String[] values) {
        StringBuilder x = new StringBuilder();
        for (int k = 0; k < names.length; k++) x.append(el(names[k], k < values.length ? values[k] : ""));
        return x.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The text of each child element of the root, as the app's gateways send them. */
    private static Map<String, String> xmlFields(String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        Map<String, String> fields = new HashMap<>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) fields.put(n.getNodeName(), n.getTextContent().trim());
        }
        return fields;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** A JSON list of addresses (or one address) as lower-case keys. */
    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        for (Object o : value instanceof List ? (List<?>) value : value == null ? List.of() : List.of(value)) {
            if (o != null) out.add(Store.key(o.toString()));
        }
        return out;
    }

    private static int toInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendSlowly(HttpExchange ex, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/pdf");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int off = 0; off < bytes.length; off += 256) {
                out.write(bytes, off, Math.min(256, bytes.length - off));
                out.flush();
                Thread.sleep(pdfChunkMillis);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the app cancelled the download and closed the connection
        }
        ex.close();
    }

    /** Always with Content-Length (never chunked); HEAD gets the headers only. */
    private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
