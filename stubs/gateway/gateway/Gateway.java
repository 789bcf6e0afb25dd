// Stand-in for the app's gateway server, which cannot be had: a small working replacement that keeps
// its state in memory. Start: mvn -q test-compile exec:java [-Dexec.args=PORT] (default 8080).
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The JSON gateway: POST /api/NAME with a JSON object, a JSON object back with Syscode ("100" done,
 * "200" unknown token, "300" refused, "406" request already sent) and Sysmsg; GET /img/... for images.
 */
public class Gateway {

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final String[] CARD_FIELDS = {"type", "name_ch", "name_en", "job_title", "comp_name", "dept_name",
            "invoice", "address", "weburl", "tel1", "tel2", "tel3", "tel4", "tel5", "teltype1", "teltype2", "teltype3",
            "teltype4", "teltype5", "telext1", "telext2", "telext3", "telext4", "telext5", "email1", "email2", "email3",
            "email4", "email5", "emailtype1", "emailtype2", "emailtype3", "emailtype4", "emailtype5", "society1",
            "society2", "society3", "society4", "society5", "societytype1", "societytype2", "societytype3",
            "societytype4", "societytype5"};

    static class Refused extends Exception {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An account: a trial ("0") or a member ("1"). */
    public static class Account {
        public String account = "";
        public String password = "";
        public String euid;
        public String type;
        public String fb = "";
        public String selfPublic = "1";
        public int maxcount;
        public int mycardmax;
        public String uKey;
        public final List<JSONObject> news = new ArrayList<JSONObject>();
        public final List<JSONObject> reports = new ArrayList<JSONObject>();
    }

    /** A card: own (handed out in exchanges) or collected (a copy in someone's collection). */
    public static class Card {
        public String cid;
        public String code;
        public Account owner;
        public boolean own;
        public String origin = "";
        public String caid = "0";
        public String note = "";
        public String modifytime;
        public String lon = "0";
        public String lat = "0";
        public byte[] head;
        public byte[] front;
        public final JSONObject fields = new JSONObject();
    }

    /** A card photo waiting to be transcribed. */
    static class Entry {
        String cpid;
        Account owner;
        boolean mine;
        byte[] front;
        String status;
    }

    /** A pending exchange request from one own card to another account's own card. */
    static class Request {
        String sid;
        Card from;
        Card to;
        String createtime;
    }

    static class Presence {
        String lid;
        Card card;
        double lon;
        double lat;
        long time;
    }

    private final JSONObject seed;
    private final Map<String, Account> tokens = new LinkedHashMap<String, Account>();
    public final List<Account> accounts = new ArrayList<Account>();
    public final List<Card> cards = new ArrayList<Card>();
    private final List<Entry> entries = new ArrayList<Entry>();
    private final List<Request> requests = new ArrayList<Request>();
    private final Map<Account, Presence> presence = new LinkedHashMap<Account, Presence>();
    private final Map<Account, double[]> lastPosition = new LinkedHashMap<Account, double[]>();
    /** Reset mails sent, as "address: text". */
    public final List<String> outbox = new ArrayList<String>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private long lastTime;
    private HttpServer server;

    public Gateway() throws IOException, JSONException {
        InputStream in = Gateway.class.getResourceAsStream("/seed.json");
        seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("gateway.port", "8080"));
        Gateway gateway = new Gateway();
        gateway.start(port);
        System.out.println("Gateway listening on http://127.0.0.1:" + gateway.getPort() + "/");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        int status = 200;
        String type = "application/json; charset=UTF-8";
        try {
            if (path.startsWith("/img/")) {
                synchronized (this) {
                    out = image(path.substring(5).split("/"));
                }
                type = "image/jpeg";
                if (out == null) {
                    status = 404;
                    out = new byte[0];
                }
            } else if (path.startsWith("/api/") && ex.getRequestMethod().equals("POST")) {
                JSONObject req = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                JSONObject reply;
                synchronized (this) {
                    reply = answer(path.substring(5), req);
                }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                out = new byte[0];
            }
        } catch (JSONException e) {
            status = 400;
            out = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    JSONObject answer(String name, JSONObject req) throws JSONException {
        JSONObject reply = new JSONObject();
        try {
            Account a = null;
            if (!name.equals("user_ex") && !name.equals("get_token") && !name.equals("get_token_fb")
                    && !name.equals("register") && !name.equals("user_forget_pwd")) {
                a = tokens.get(req.optString("token"));
                if (a == null) {
                    throw new Refused("200", "Your session has expired, please log in again");
                }
            }
            dispatch(name, req, a, reply);
            reply.put("Syscode", "100");
            reply.put("Sysmsg", "OK");
        } catch (Refused r) {
            reply.put("Syscode", r.code);
            reply.put("Sysmsg", r.getMessage());
        }
        return reply;
    }

    private void dispatch(String name, JSONObject req, Account a, JSONObject reply) throws JSONException, Refused {
        switch (name) {
            case "user_ex": {
                Account t = newAccount("0");
                t.euid = newId("e");
                reply.put("token", newToken(t)).put("type", t.type).put("euid", t.euid);
                break;
            }
            case "user_info":
                reply.put("data", new JSONObject().put("account", a.account).put("type", a.type)
                        .put("SelfPublic", a.selfPublic).put("maxcount", String.valueOf(a.maxcount))
                        .put("usedcount", String.valueOf(collected(a).size()))
                        .put("mycardmax", String.valueOf(a.mycardmax))
                        .put("fbbinding", a.fb.isEmpty() ? "0" : "1"));
                break;
            case "get_token": {
                Account found = byEmail(req.optString("account"));
                if (found == null || !found.password.equals(req.optString("password"))) {
                    throw new Refused("300", "Wrong e-mail or password");
                }
                reply.put("token", newToken(found)).put("type", found.type);
                break;
            }
            case "get_token_fb": {
                String fb = need(req, "fb_token");
                Account found = null;
                for (Account x : accounts) {
                    if (x.fb.equals(fb)) {
                        found = x;
                    }
                }
                if (found == null) {
                    found = newAccount("1");
                    found.fb = fb;
                }
                reply.put("token", newToken(found)).put("type", found.type);
                break;
            }
            case "register": {
                String email = validNewEmail(req.optString("account"));
                Account t = null;
                for (Account x : accounts) {
                    if (x.type.equals("0") && x.euid != null && x.euid.equals(req.optString("euid"))) {
                        t = x;
                    }
                }
                if (t == null) {
                    t = newAccount("1");
                } else {
                    // the trial keeps its cards and purchases and gets a member's limits
                    t.type = "1";
                    t.maxcount += 50;
                    t.mycardmax = 5;
                }
                t.account = email;
                t.password = need(req, "password");
                break;
            }
            case "register_fb": {
                String fb = need(req, "fb_token");
                for (Account x : accounts) {
                    if (x != a && x.fb.equals(fb)) {
                        throw new Refused("300", "This Facebook account is linked to another account");
                    }
                }
                a.fb = fb;
                break;
            }
            case "user_setup":
                a.selfPublic = req.optString("SelfPublic").equals("0") ? "0" : "1";
                break;
            case "user_mail":
                if (!a.password.equals(req.optString("password"))) {
                    throw new Refused("300", "Wrong password");
                }
                a.account = validNewEmail(req.optString("newemail"));
                break;
            case "user_pwd":
                if (!a.account.equals(req.optString("account")) || !a.password.equals(req.optString("password"))) {
                    throw new Refused("300", "Wrong e-mail or password");
                }
                a.password = need(req, "newpassword");
                break;
            case "user_forget_pwd": {
                Account found = byEmail(req.optString("account"));
                if (found == null) {
                    throw new Refused("300", "No account uses this e-mail");
                }
                outbox.add(found.account + ": a link to reset your password, " + newId("reset-"));
                break;
            }
            case "user_report":
                if (req.optString("report").trim().isEmpty()) {
                    throw new Refused("300", "The report is empty");
                }
                a.reports.add(req);
                break;
            case "get_ukey":
                a.uKey = newId("k") + Long.toHexString(random.nextLong());
                reply.put("uKey", a.uKey);
                break;
            case "user_order": {
                JSONObject packs = seed.getJSONObject("packs");
                int size = 0;
                for (Iterator<String> it = packs.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (a.uKey != null && sha256(a.uKey + key).equals(req.optString("check"))) {
                        size = packs.getInt(key);
                    }
                }
                if (size == 0 || !req.optString("valid").equals("1")) {
                    throw new Refused("300", "The order could not be verified");
                }
                a.maxcount += size;
                a.uKey = null;
                break;
            }
            case "mycard_item":
                reply.put("data", list(own(a)));
                break;
            case "mycard_put": {
                JSONObject d = req.getJSONArray("data").getJSONObject(0);
                Card c;
                if (d.optString("cid").isEmpty()) {
                    String type = d.optString("type");
                    if (!type.equals("1") && !type.equals("2") && personalCount(a) >= a.mycardmax) {
                        throw new Refused("300", "You have reached your limit of own cards");
                    }
                    c = newCard(a, true);
                    setHead(c, d.optString("cardshead", null));
                } else {
                    c = mine(a, d.optString("cid"), true);
                }
                write(c, d);
                reply.put("cid", c.cid);
                break;
            }
            case "card_detail": {
                String cid = req.optString("cid");
                reply.put("data", cid.isEmpty() ? list(collected(a)) : new JSONArray().put(json(mine(a, cid, false))));
                break;
            }
            case "card_list_lbs": {
                // Nearest first from the request's position; a card without one counts as at 0,0.
                final double lon = toDouble(req.optString("lon"));
                final double lat = toDouble(req.optString("lat"));
                List<Card> near = new ArrayList<Card>(collected(a));
                Collections.sort(near, new Comparator<Card>() {
                    @Override
                    public int compare(Card c1, Card c2) {
                        return Double.compare(distance(lat, lon, toDouble(c1.lat), toDouble(c1.lon)),
                                distance(lat, lon, toDouble(c2.lat), toDouble(c2.lon)));
                    }
                });
                reply.put("data", page(list(near), req));
                break;
            }
            case "card_put": {
                JSONObject d = req.getJSONArray("data").getJSONObject(0);
                Card c;
                if (d.optString("cid").isEmpty()) {
                    if (collected(a).size() >= a.maxcount) {
                        throw new Refused("300", "Your collection is full");
                    }
                    c = newCard(a, false);
                    setHead(c, d.optString("cardshead", null));
                } else {
                    c = mine(a, d.optString("cid"), false);
                }
                if (d.has("caid")) {
                    c.caid = validCaid(a, d.optString("caid"));
                }
                write(c, d);
                reply.put("cid", c.cid);
                break;
            }
            case "get_upload": {
                Card c = anyMine(a, req.optString("cid"));
                setHead(c, req.optString("img"));
                touch(c);
                break;
            }
            case "put_note": {
                Card c = mine(a, req.optString("cid"), false);
                c.note = req.optString("note");
                touch(c);
                break;
            }
            case "category_list": {
                JSONArray data = new JSONArray();
                JSONArray names = seed.getJSONArray("categories");
                for (int i = 0; i < names.length(); i++) {
                    data.put(new JSONObject().put("caid", String.valueOf(i + 1)).put("category_name", names.getString(i)));
                }
                reply.put("data", data);
                break;
            }
            case "category_move": {
                JSONArray data = req.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    validCaid(a, data.getJSONObject(i).optString("caid"));
                    mine(a, data.getJSONObject(i).optString("cid"), false);
                }
                for (int i = 0; i < data.length(); i++) {
                    Card c = mine(a, data.getJSONObject(i).optString("cid"), false);
                    c.caid = data.getJSONObject(i).optString("caid");
                    touch(c);
                }
                break;
            }
            case "upload_card":
            case "upload_mycard": {
                Entry e = new Entry();
                e.cpid = newId("p");
                e.owner = a;
                e.mine = name.equals("upload_mycard");
                e.front = decode(req.optString("img_front"));
                e.status = isImage(e.front) ? "0" : "2";
                entries.add(e);
                break;
            }
            case "process_list":
            case "process_mylist": {
                JSONArray data = new JSONArray();
                for (Entry e : entries) {
                    if (e.owner == a && e.mine == name.equals("process_mylist")) {
                        data.put(new JSONObject().put("cpid", e.cpid).put("Status", e.status));
                    }
                }
                reply.put("data", page(data, req));
                break;
            }
            case "process_del":
            case "process_mydel": {
                String cpid = req.has("cmpid") ? req.optString("cmpid") : req.optString("cpid");
                Entry found = null;
                for (Entry e : entries) {
                    if (e.owner == a && e.cpid.equals(cpid)) {
                        found = e;
                    }
                }
                if (found == null) {
                    throw new Refused("300", "No such card in processing");
                }
                entries.remove(found);
                break;
            }
            case "qr_exchange": {
                Card other = ownCardOf(req.optString("cid"), req.optString("code"));
                Card mineCard = mine(a, req.optString("mycid"), true);
                if (other.owner == a) {
                    throw new Refused("300", "This is your own card");
                }
                exchange(mineCard, other);
                break;
            }
            case "sync_location": {
                Card mineCard = mine(a, req.optString("cid"), true);
                double lon;
                double lat;
                try {
                    lon = Double.parseDouble(need(req, "lon"));
                    lat = Double.parseDouble(need(req, "lat"));
                } catch (NumberFormatException e) {
                    throw new Refused("300", "Your position is unknown");
                }
                Presence p = presence.get(a);
                if (p == null) {
                    p = new Presence();
                    p.lid = newId("l");
                    presence.put(a, p);
                }
                p.card = mineCard;
                p.lon = lon;
                p.lat = lat;
                p.time = System.currentTimeMillis();
                lastPosition.put(a, new double[]{lon, lat});
                JSONArray data = new JSONArray();
                for (Map.Entry<Account, Presence> e : presence.entrySet()) {
                    Presence q = e.getValue();
                    if (e.getKey() != a && p.time - q.time <= 60000 && distance(p.lat, p.lon, q.lat, q.lon) <= 1000) {
                        data.put(json(q.card));
                    }
                }
                reply.put("lid", p.lid).put("data", data);
                break;
            }
            case "leave_location":
                presence.remove(a);
                break;
            case "corp_list": {
                String kd = req.optString("kd").toLowerCase(Locale.ROOT);
                List<Card> found = new ArrayList<Card>();
                for (Card c : cards) {
                    if (c.own && c.owner != a && c.owner.selfPublic.equals("1") && !kd.isEmpty()
                            && (contains(c, "name_ch", kd) || contains(c, "name_en", kd) || contains(c, "comp_name", kd)
                            || contains(c, "dept_name", kd) || contains(c, "job_title", kd))) {
                        found.add(c);
                    }
                }
                reply.put("data", page(list(found), req));
                break;
            }
            case "corp_sent": {
                Card from = mine(a, req.optString("cid_self"), true);
                Card to = ownCardOf(req.optString("cid_target"), req.optString("code"));
                for (Request r : requests) {
                    if (r.from == from && r.to == to) {
                        throw new Refused("406", "You have already sent this request");
                    }
                }
                Request r = new Request();
                r.sid = newId("s");
                r.from = from;
                r.to = to;
                r.createtime = now();
                requests.add(r);
                break;
            }
            case "share_list": {
                JSONArray data = new JSONArray();
                for (Request r : requests) {
                    if (r.to.owner == a) {
                        data.put(new JSONObject().put("sid", r.sid).put("createtime", r.createtime)
                                .put("name_sent", r.from.fields.optString("name_ch")));
                    }
                }
                reply.put("data", page(data, req));
                break;
            }
            case "share_detail": {
                for (Request r : requests) {
                    if (r.to.owner == a && r.sid.equals(req.optString("sid"))) {
                        reply.put("data", json(r.from).put("mycid", r.to.cid));
                        return;
                    }
                }
                throw new Refused("300", "No such request");
            }
            case "put_contact": {
                int added = 0;
                JSONArray data = req.optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject contact = data.getJSONObject(i);
                    for (Card c : new ArrayList<Card>(cards)) {
                        if (c.own && c.owner != a && matches(c, contact) && copyOnce(c, a)) {
                            added++;
                        }
                    }
                }
                reply.put("insCount", String.valueOf(added));
                break;
            }
            case "company_card": {
                JSONArray companies = seed.getJSONArray("companies");
                for (int i = 0; i < companies.length(); i++) {
                    JSONObject company = companies.getJSONObject(i);
                    if (company.getString("serial").equals(req.optString("serial").trim())) {
                        Card c = newCard(a, true);
                        write(c, company);
                        return;
                    }
                }
                throw new Refused("300", "No company card has this serial");
            }
            case "news_list": {
                JSONArray data = new JSONArray();
                JSONArray seeds = seed.getJSONArray("announcements");
                for (int i = 0; i < seeds.length(); i++) {
                    data.put(new JSONObject(seeds.getJSONObject(i).toString()).put("cid", "0"));
                }
                for (JSONObject n : a.news) {
                    data.put(n);
                }
                reply.put("data", page(data, req));
                break;
            }
            default:
                throw new Refused("300", "Unknown request " + name);
        }
    }

    // ---- accounts

    private Account newAccount(String type) {
        Account a = new Account();
        a.type = type;
        a.maxcount = type.equals("1") ? 100 : 50;
        a.mycardmax = type.equals("1") ? 5 : 1;
        accounts.add(a);
        return a;
    }

    private String newToken(Account a) {
        String token = newId("t") + Long.toHexString(random.nextLong());
        tokens.put(token, a);
        return token;
    }

    private Account byEmail(String email) {
        for (Account a : accounts) {
            if (!a.account.isEmpty() && a.account.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private String validNewEmail(String email) throws Refused {
        if (!EMAIL.matcher(email).matches()) {
            throw new Refused("300", "Not a valid e-mail address");
        }
        if (byEmail(email) != null) {
            throw new Refused("300", "This e-mail is already registered");
        }
        return email;
    }

    private String validCaid(Account a, String caid) throws Refused, JSONException {
        int n;
        try {
            n = Integer.parseInt(caid);
        } catch (NumberFormatException e) {
            n = -1;
        }
        if (n < 0 || n > seed.getJSONArray("categories").length()) {
            throw new Refused("300", "No such category");
        }
        return caid;
    }

    // ---- cards

    private List<Card> own(Account a) {
        List<Card> list = new ArrayList<Card>();
        for (Card c : cards) {
            if (c.owner == a && c.own) {
                list.add(c);
            }
        }
        return list;
    }

    private List<Card> collected(Account a) {
        List<Card> list = new ArrayList<Card>();
        for (Card c : cards) {
            if (c.owner == a && !c.own) {
                list.add(c);
            }
        }
        return list;
    }

    private int personalCount(Account a) {
        int n = 0;
        for (Card c : own(a)) {
            String type = c.fields.optString("type");
            if (!type.equals("1") && !type.equals("2")) {
                n++;
            }
        }
        return n;
    }

    private Card newCard(Account a, boolean own) {
        Card c = new Card();
        c.cid = String.valueOf(nextId++);
        c.code = Long.toHexString(random.nextLong() & 0xffffffffL);
        c.owner = a;
        c.own = own;
        double[] pos = lastPosition.get(a);
        if (!own && pos != null) {
            c.lon = String.valueOf(pos[0]);
            c.lat = String.valueOf(pos[1]);
        }
        touch(c);
        cards.add(c);
        return c;
    }

    private Card mine(Account a, String cid, boolean own) throws Refused {
        for (Card c : cards) {
            if (c.owner == a && c.own == own && c.cid.equals(cid)) {
                return c;
            }
        }
        throw new Refused("300", "No such card");
    }

    private Card anyMine(Account a, String cid) throws Refused {
        for (Card c : cards) {
            if (c.owner == a && c.cid.equals(cid)) {
                return c;
            }
        }
        throw new Refused("300", "No such card");
    }

    private Card ownCardOf(String cid, String code) throws Refused {
        for (Card c : cards) {
            if (c.own && c.cid.equals(cid) && c.code.equals(code)) {
                return c;
            }
        }
        throw new Refused("300", "No card matches this code");
    }

    private void write(Card c, JSONObject d) throws JSONException {
        for (String key : CARD_FIELDS) {
            if (d.has(key)) {
                c.fields.put(key, d.optString(key));
            }
        }
        touch(c);
    }

    private void touch(Card c) {
        long t = Math.max(System.currentTimeMillis(), lastTime + 1);
        lastTime = t;
        c.modifytime = String.valueOf(t);
    }

    private void setHead(Card c, String base64) {
        if (base64 != null) {
            c.head = base64.isEmpty() ? null : decode(base64);
        }
    }

    /** Every field of the card, all as strings. */
    public JSONObject json(Card c) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : CARD_FIELDS) {
            o.put(key, c.fields.optString(key, key.startsWith("teltype") || key.startsWith("emailtype")
                    || key.startsWith("societytype") || key.equals("type") ? "0" : ""));
        }
        return o.put("cid", c.cid).put("code", c.code).put("caid", c.caid).put("note", c.note)
                .put("modifytime", c.modifytime).put("cardshead", c.head == null ? "0" : "1")
                .put("cardsimg_back", "0").put("lon", c.lon).put("lat", c.lat);
    }

    private JSONArray list(List<Card> list) throws JSONException {
        JSONArray data = new JSONArray();
        for (Card c : list) {
            data.put(json(c));
        }
        return data;
    }

    /** Gives the receiver a copy of the card, unless it already holds one. */
    private boolean copyOnce(Card c, Account receiver) throws JSONException {
        for (Card x : cards) {
            if (x.owner == receiver && !x.own && x.origin.equals(c.cid)) {
                return false;
            }
        }
        Card copy = newCard(receiver, false);
        copy.origin = c.cid;
        copy.head = c.head;
        copy.front = c.front;
        write(copy, c.fields);
        receiver.news.add(new JSONObject().put("nid", newId("n")).put("cid", copy.cid)
                .put("title", c.fields.optString("name_ch") + " exchanged cards with you")
                .put("content", "").put("url", "").put("createtime", now()));
        return true;
    }

    private void exchange(Card a, Card b) throws JSONException {
        copyOnce(b, a.owner);
        copyOnce(a, b.owner);
        for (Iterator<Request> it = requests.iterator(); it.hasNext(); ) {
            Request r = it.next();
            if ((r.from == a && r.to == b) || (r.from == b && r.to == a)) {
                it.remove();
            }
        }
    }

    private static boolean contains(Card c, String key, String kd) {
        return c.fields.optString(key).toLowerCase(Locale.ROOT).contains(kd);
    }

    private static boolean matches(Card c, JSONObject contact) {
        for (String tel : contact.optString("tel").split(",")) {
            String digits = tel.replaceAll("\\D", "");
            for (int n = 1; n <= 5 && !digits.isEmpty(); n++) {
                if (c.fields.optString("tel" + n).replaceAll("\\D", "").equals(digits)) {
                    return true;
                }
            }
        }
        for (String email : contact.optString("email").split(",")) {
            for (int n = 1; n <= 5 && !email.trim().isEmpty(); n++) {
                if (c.fields.optString("email" + n).equalsIgnoreCase(email.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- images

    private byte[] image(String[] p) {
        if (p.length == 2 && (p[0].equals("process_big") || p[0].equals("process_small"))) {
            for (Entry e : entries) {
                if (e.cpid.equals(p[1])) {
                    return e.front;
                }
            }
            return null;
        }
        if (p.length != 3) {
            return null;
        }
        for (Card c : cards) {
            if (c.cid.equals(p[1]) && c.code.equals(p[2])) {
                return p[0].startsWith("head") ? c.head : p[0].startsWith("front") ? c.front : null;
            }
        }
        return null;
    }

    private static byte[] decode(String base64) {
        try {
            return Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static boolean isImage(byte[] bytes) {
        try {
            return bytes.length > 0 && ImageIO.read(new ByteArrayInputStream(bytes)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- helpers

    private static String need(JSONObject req, String key) throws Refused {
        String value = req.optString(key);
        if (value.isEmpty()) {
            throw new Refused("300", "Missing " + key);
        }
        return value;
    }

    private static JSONArray page(JSONArray all, JSONObject req) throws JSONException {
        int offset = Math.max(0, toInt(req.opt("offset"), 0));
        int limit = toInt(req.opt("limit"), all.length());
        JSONArray out = new JSONArray();
        for (int i = offset; i < all.length() && out.length() < limit; i++) {
            out.put(all.get(i));
        }
        return out;
    }

    private static int toInt(Object o, int fallback) {
        try {
            return o == null ? fallback : Integer.parseInt(o.toString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String newId(String prefix) {
        return prefix + (nextId++);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Metres between two positions (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
