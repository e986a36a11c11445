/*
 * Stand-in for the app's job server, which can't be had here: a small working server on the JDK's
 * com.sun.net.httpserver. Users and jobs come from stubs/jobserver-data.xml; logins, bookings,
 * rejections, calendar syncs and push keys are kept in memory while it runs.
 * It answers POST /android/<page>.xml (form fields) with XML, and GET /gcal_auth (the calendar
 * auth address, standing in for Google's consent page). Run it alone: java stubs/JobServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JobServer {
    public final Map<String, Element> users = new HashMap<>();
    public final List<Element> jobs = new ArrayList<>();
    public final Map<String, String> bookedBy = new HashMap<>();   // job id -> email
    public final Map<String, String> tokens = new HashMap<>();     // server_token -> email
    public final Map<String, String> regKeys = new HashMap<>();    // server_token -> reg_key
    public final Set<String> rejected = new HashSet<>();           // email + " " + job id
    public final Set<String> booked = new HashSet<>();             // emails that have booked here
    public final Set<String> synced = new HashSet<>();             // emails whose calendar syncs
    public final List<String> pages = new ArrayList<>();           // pages asked for, in order
    private final HttpServer server;

    public JobServer(int port, String dataFile) throws Exception {
        Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dataFile)).getDocumentElement();
        for (Element user : children(data, "user")) users.put(user.getAttribute("email"), user);
        for (Element job : children(data, "job")) {
            jobs.add(job);
            if (job.hasAttribute("booked_by")) bookedBy.put(job.getAttribute("id"), job.getAttribute("booked_by"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        JobServer s = new JobServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, "stubs/jobserver-data.xml");
        System.out.println("Stand-in job server on http://127.0.0.1:" + s.port());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> in = form(path.equals("/gcal_auth") ? ex.getRequestURI().getRawQuery()
                : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Any GET that carries a known server token as its code links that user's calendar at once
        // and answers with a page. Google's consent page instead asks the user to sign in and
        // grant access before anything is linked.
        if (path.equals("/gcal_auth") && tokens.containsKey(in.get("code"))) {
            synced.add(tokens.get(in.get("code")));
            send(ex, 200, "text/html", "<html><body>Your calendar is now linked. You can go back to the app.</body></html>");
            return;
        }
        if (!path.startsWith("/android/") || !path.endsWith(".xml")) { send(ex, 404, "text/plain", "Not found"); return; }
        String page = path.substring(9, path.length() - 4);
        pages.add(page);
        try {
            Reply r = new Reply();
            if (page.equals("login")) {
                login(r, in);
            } else {
                String email = tokens.get(in.get("server_token"));
                if (email == null) { send(ex, 401, "text/plain", "Unknown token"); return; }
                String authUrl = "http://" + ex.getRequestHeaders().getFirst("Host") + "/gcal_auth?code=" + in.get("server_token");
                if (!answer(r, page, email, in, authUrl)) { send(ex, 404, "text/plain", "Unknown page"); return; }
            }
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(r.doc), new StreamResult(out));
            send(ex, 200, "text/xml; charset=utf-8", out.toString());
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    private void login(Reply r, Map<String, String> in) throws Exception {
        Element user = users.get(in.getOrDefault("email", ""));
        String salt = in.getOrDefault("salt", "");
        if (user != null && !salt.isEmpty() && digest(user.getAttribute("password") + salt).equals(in.get("password"))) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, user.getAttribute("email"));
            r.add("server_token", token);
        } else {
            r.add("error", "Wrong email or password.");
        }
    }

    private boolean answer(Reply r, String page, String email, Map<String, String> in, String authUrl) {
        Element user = users.get(email);
        Element job = job(in.get("job_id"), in.get("sa_id"));
        String id = job == null ? null : job.getAttribute("id");
        switch (page) {
            case "available_jobs":
                available(r, user);
                return true;
            case "book_job":
                if (job == null) {
                    r.add("error", "That job could not be found.");
                } else if (bookedBy.containsKey(id) || rejected.contains(email + " " + id)) {
                    r.add("result", "Sorry, that job is no longer available.");
                } else {
                    bookedBy.put(id, email);
                    r.add("result", "You are booked for " + text(job, "site") + ", " + text(job, "description") + ".");
                    r.add("booking_result_presentation", null);
                    if (booked.add(email)) r.add("show_rate_this_app", null);
                }
                available(r, user);
                return true;
            case "reject_job":
                if (job == null || bookedBy.containsKey(id) || children(job, "rejectable").isEmpty()) {
                    r.add("error", "That job can't be rejected.");
                } else {
                    rejected.add(email + " " + id);
                    r.add("result", "Job " + id + " rejected.");
                }
                available(r, user);
                return true;
            case "current_jobs":
                for (Element j : jobs) if (email.equals(bookedBy.get(j.getAttribute("id")))) r.addJob(j, false);
                return true;
            case "si":
            case "is":
                if (job == null || !email.equals(bookedBy.get(id))) r.add("error", "That job isn't one of yours.");
                else r.add("info_html", job.getAttribute(page + "_info"));
                return true;
            case "gcal_sync_status_with_auth_link":
                r.add("result", String.valueOf(synced.contains(email)));
                if (user.hasAttribute("outstanding_issue")) r.add("outstanding_issue", null);
                if (user.hasAttribute("needs_sas")) r.add("needs_sas", null);
                r.add("gcal_auth_url", authUrl);
                return true;
            case "gcal_auth_link":
                r.add("result", authUrl);
                r.add("gcal_auth_url", authUrl);
                return true;
            case "gcal_cancel_sync":
                r.add("result", synced.remove(email) ? "Calendar sync cancelled." : "Your calendar was not being synced.");
                r.add("gcal_auth_url", authUrl);
                return true;
            case "reg_key":
                regKeys.put(in.get("server_token"), in.get("reg_key"));
                r.add("result", "Push key saved.");
                return true;
            default:
                return false;
        }
    }

    /** Open jobs this user hasn't rejected; conflict on a day the user has a booked job on. */
    private void available(Reply r, Element user) {
        String email = user.getAttribute("email");
        if (user.hasAttribute("overall_error")) { r.add("overall_error", user.getAttribute("overall_error")); return; }
        Set<String> bookedDays = new HashSet<>();
        for (Element j : jobs) if (email.equals(bookedBy.get(j.getAttribute("id")))) bookedDays.add(j.getAttribute("date"));
        for (Element j : jobs) {
            String id = j.getAttribute("id");
            if (!bookedBy.containsKey(id) && !rejected.contains(email + " " + id)) r.addJob(j, bookedDays.contains(j.getAttribute("date")));
        }
    }

    private Element job(String id, String saId) {
        for (Element j : jobs) if (j.getAttribute("id").equals(id) && j.getAttribute("sa_id").equals(saId)) return j;
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name)) found.add((Element) n);
        return found;
    }

    private static String text(Element job, String name) { return children(job, name).get(0).getTextContent(); }

    static String digest(String s) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, hash));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        if (body == null) return fields;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** One XML reply: <response> with the elements added in order. */
    static class Reply {
        final Document doc;
        final Element root;

        Reply() throws Exception {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            root = doc.createElement("response");
            doc.appendChild(root);
        }

        void add(String name, String text) {
            Element e = doc.createElement(name);
            if (text != null) e.setTextContent(text);
            root.appendChild(e);
        }

        void addJob(Element job, boolean conflict) {
            Element e = doc.createElement("job");
            root.appendChild(e);
            for (String attr : new String[]{"id", "sa_id"}) {
                Element a = doc.createElement(attr);
                a.setTextContent(job.getAttribute(attr));
                e.appendChild(a);
            }
            for (Node n = job.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) e.appendChild(doc.importNode(n, true));
            if (conflict) e.appendChild(doc.createElement("conflict"));
        }
    }
}
