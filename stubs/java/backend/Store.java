// Part of the backend stand-in: a stand-in for the publisher's backend, which can't be had here.
// The catalogue from /backend/data.properties and the state kept while the server runs. Callers
// hold the Store's lock while they read or change the state.
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class Store {

    static final class Title {
        int ebinr, publisherid, issuesperyear;
        String name, subtitle, groups, detailpage;
        final List<IssueData> issues = new ArrayList<>();
        final List<String[]> proposalForms = new ArrayList<>();
        final List<String[]> productLinks = new ArrayList<>();
    }

    static final class IssueData {
        final Title title;
        final int year;
        final String number, price;

        IssueData(Title title, int year, String number, String price) {
            this.title = title;
            this.year = year;
            this.number = number;
            this.price = price;
        }

        /** Same shape as the app's Issue.getId(): ebinr_year_number. */
        String id() {
            return title.ebinr + "_" + year + "_" + number;
        }
    }

    static final class Account {
        String email, password, firstname, lastname, cnr;
    }

    static final class Order {
        String ordernumber, email, status, purchaseToken;
        IssueData issue;
    }

    final Map<Integer, Title> titles = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> pins = new HashMap<>();
    final Map<String, String> mailedPasswords = new HashMap<>();
    final List<Order> orders = new ArrayList<>();
    final Map<String, String> devices = new LinkedHashMap<>();   // device id -> "email devicetype"
    final Map<String, String> pushIds = new LinkedHashMap<>();   // push id -> email
    final List<String> restoredPurchases = new ArrayList<>();    // "email orderid productid token"
    final List<String> analyticsUploads = new ArrayList<>();
    private int nextOrder = 100000;

    Store(String baseUrl) {
        Properties data = new Properties();
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/data.properties")) {
            if (in == null) throw new IllegalStateException("/backend/data.properties is not on the classpath");
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : data.stringPropertyNames()) {
            data.setProperty(key, data.getProperty(key).replace("{base}", baseUrl));
        }
        for (String ebinr : data.getProperty("titles").split("\\s*,\\s*")) {
            String p = "title." + ebinr + ".";
            Title t = new Title();
            t.ebinr = Integer.parseInt(ebinr);
            t.name = data.getProperty(p + "name");
            t.subtitle = data.getProperty(p + "subtitle");
            t.publisherid = Integer.parseInt(data.getProperty(p + "publisherid"));
            t.issuesperyear = Integer.parseInt(data.getProperty(p + "issuesperyear"));
            t.groups = data.getProperty(p + "groups");
            t.detailpage = data.getProperty(p + "detailpage");
            for (String issue : list(data, p + "issues", ",")) {
                // number/year/price; "12-1/2024-2022/3.99" is numbers 12 down to 1 of each year 2024 down to 2022
                String[] f = issue.split("/");
                int[] years = range(f[1]), numbers = range(f[0]);
                for (int y = years[0]; y != years[1] + years[2]; y += years[2]) {
                    for (int n = numbers[0]; n != numbers[1] + numbers[2]; n += numbers[2]) {
                        t.issues.add(new IssueData(t, y, f[0].contains("-") ? String.valueOf(n) : f[0], f[2]));
                    }
                }
            }
            for (String form : list(data, p + "proposalforms", ";")) t.proposalForms.add(form.split("\\s+"));
            for (String link : list(data, p + "productlinks", ";")) t.productLinks.add(link.split("\\s*\\|\\s*"));
            titles.put(t.ebinr, t);
        }
        for (String line : list(data, "accounts", ";")) {
            String[] f = line.split("\\s+");
            Account a = account(f[0], true);
            a.password = f[1];
            a.firstname = f[2];
            a.lastname = f[3];
            a.cnr = f[4];
        }
        for (String line : list(data, "orders", ";")) {
            String[] f = line.split("\\s+");
            addOrder(f[0], findIssue(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]), null, null).status = f[4];
        }
    }

    private static List<String> list(Properties data, String key, String separator) {
        List<String> items = new ArrayList<>();
        for (String item : data.getProperty(key, "").split(separator)) {
            if (!item.isBlank()) items.add(item.trim());
        }
        return items;
    }

    /** "12-1" as {12, 1, -1}, "5" as {5, 5, 1}: first, last and step. */
    private static int[] range(String text) {
        String[] ends = text.trim().split("-");
        int first = Integer.parseInt(ends[0].trim()), last = Integer.parseInt(ends[ends.length - 1].trim());
        return new int[] {first, last, last < first ? -1 : 1};
    }

    Title mainTitle() {
        return titles.values().iterator().next();
    }

    IssueData findIssue(int ebinr, int year, String number) {
        Title t = titles.get(ebinr);
        if (t == null || number == null) return null;
        for (IssueData i : t.issues) {
            if (i.year == year && sameNumber(i.number, number)) return i;
        }
        return null;
    }

    /** "5" and "00005" name the same issue. */
    static boolean sameNumber(String a, String b) {
        try {
            return Integer.parseInt(a.trim()) == Integer.parseInt(b.trim());
        } catch (NumberFormatException e) {
            return a.trim().equals(b.trim());
        }
    }

    static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    /** The account of an e-mail address; null if unknown and not to be created. */
    Account account(String email, boolean create) {
        Account a = accounts.get(key(email));
        if (a == null && create && key(email).contains("@")) {
            a = new Account();
            a.email = key(email);
            accounts.put(a.email, a);
        }
        return a;
    }

    /**
     * Records an order in status "ordered"; the same issue ordered twice keeps its first order. It
     * makes no shop customer: those are the seeded accounts.
     */
    Order addOrder(String email, IssueData issue, String ordernumber, String purchaseToken) {
        for (Order o : orders) {
            if (o.email.equals(key(email)) && o.issue == issue) return o;
        }
        Order o = new Order();
        o.ordernumber = ordernumber != null ? ordernumber : newOrderNumber();
        o.email = key(email);
        o.issue = issue;
        o.status = "ordered";
        o.purchaseToken = purchaseToken;
        orders.add(o);
        return o;
    }

    String newOrderNumber() {
        return "UK-" + (nextOrder++);
    }
}
