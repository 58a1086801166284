// Stand-in for the app's own API server and the community service: contactless interactions, the event bag and
// exhibitor leads, the game leaderboard, help articles and contact requests, ads, the community (HL) calls,
// and the files it serves itself: generated PNG images, uploads (PUT then GET), help/ad pages and the mail outbox.
package stubserver;

import com.google.gson.*;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

import static stubserver.StubServer.*;
import static stubserver.Store.*;

final class Services {
    private Services() {}

    static void routes() {
        on("POST", "/Contactless/record/(\\d+)", Services::record);
        on("POST", "/Contactless/bag/(\\d+)", Services::bag);
        on("GET", "/Contactless/bag/(\\d+)", Services::bag);
        on("GET", "/Contactless/leads/(\\d+)", Services::leads);
        on("POST", "/Contactless/leads/(\\d+)", Services::updateLeads);
        on("GET", "/gamification/leaderboard/(\\d+)", Services::leaderboard);
        on("GET", "/Help/Articles", Services::articles);
        on("POST", "/Help/Contact", Services::helpContact);
        on("POST", "/Help/Attachments", Services::helpAttachments);
        on("GET", "/Ads/Serve/(\\d+)", r -> ad(r, eventOr404(r.pl(1)).getAsJsonArray("_ads")));
        on("GET", "/Ads/ServeOrganization/(\\d+)", r -> ad(r, orgOr404(r.pl(1), null).getAsJsonArray("_ads")));
        // community service, under HL_API_ROOT
        on("GET", "/hl/Authentication/GetLogin", Services::hlLogin);
        on("GET", "/hl/Contacts/GetWhoAmI", Services::hlWhoAmI);
        on("GET", "/hl/Contacts/GetContact", Services::hlContact);
        // files this server serves itself
        on("GET", "/_root/img/(.+)\\.png", Services::image);
        on("PUT", "/_root/uploads/(.+)", Services::upload);
        on("GET", "/_root/uploads/(.+)", r -> {
            Upload u = uploads.get(r.p(1));
            if (u == null) throw new Http(404, "Nothing uploaded here");
            return new Resp(200, u.type(), u.bytes());
        });
        on("GET", "/_root/pages/(.+)", Services::page);
        on("POST", "/_root/pages/(.+)", Services::externalSignIn);
        on("GET", "/_root/_stub/outbox", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject m : objects(outbox)) if (r.q("to") == null || r.q("to").equalsIgnoreCase(str(m, "to"))) out.add(m);
            return out;
        });
        // The server's own counts (for instance exhibitorView/{id}), for checking what clients logged.
        on("GET", "/_root/_stub/counter", r -> obj("name", r.q("name"), "value", counters.getOrDefault(r.q("name"), 0L)));
    }

    // ---------------------------------------------------------------- contactless, bag, leads

    static JsonObject bagItem(JsonObject u, long eventId, String type, JsonObject person, Long itemId, String name, String content) {
        for (JsonObject x : objects(bag))
            if (str(u, "id").equals(str(x, "_userId")) && lng(x, "eventID") == eventId && type.equals(str(x, "type"))
                    && Objects.equals(itemId, lng(x, "otherItemID")) && Objects.equals(str(person, "id"), str(x, "otherUserID"))) {
                x.addProperty("isActive", true);
                x.addProperty("version", String.valueOf(next("bag")));
                return x;
            }
        String email = str(person, "emailAddress");
        JsonObject x = obj("id", nextId(), "eventID", eventId, "type", type, "otherUserID", str(person, "id"),
                "otherEmailHash", email == null ? null : md5(email), "otherItemID", itemId, "name", name, "content", content, "notes", null,
                "addedOn", now(), "version", String.valueOf(next("bag")), "isActive", true, "_userId", str(u, "id"));
        bag.add(x);
        return x;
    }

    static JsonObject person(JsonObject i) {
        String id = str(i, "otherUserID"), hash = str(i, "otherEmailHash");
        JsonObject p = id == null ? null : account(id);
        if (p == null && id != null) p = rosterPerson(id);
        if (p == null && hash != null) {
            for (JsonObject a : objects(accounts)) if (hash.equalsIgnoreCase(md5(str(a, "emailAddress")))) p = a;
            for (JsonObject e : objects(events)) for (JsonObject x : objects(e.getAsJsonArray("_roster")))
                if (str(x, "emailAddress") != null && hash.equalsIgnoreCase(md5(str(x, "emailAddress")))) p = x;
        }
        return p;
    }

    static String card(JsonObject p, String origin) {
        return obj("GivenName", str(p, "givenName"), "FamilyName", str(p, "familyName"), "Title", str(p, "title"),
                "Organization", str(p, "organization"), "PhoneNumber", str(p, "phoneNumber"), "EmailAddress", str(p, "emailAddress"),
                "WebsiteUrl", str(p, "websiteURL"), "PictureUrl", str(p, "pictureURL")).toString().replace("\"/img/", "\"" + origin + "/img/");
    }

    static JsonObject record(Req r) {
        JsonObject u = r.user(), e = eventOr404(r.pl(1));
        long eventId = lng(e, "id");
        JsonObject rep = Events.representation(u, e);
        JsonArray ok = new JsonArray(), failed = new JsonArray(), newLeads = new JsonArray();
        for (JsonObject i : objects(array(r.jobj(), "interactions"))) {
            String id = str(i, "id");
            if (id == null) continue;
            if (find(interactions, "id", id) != null) { ok.add(id); continue; }
            String type = Objects.toString(str(i, "type"), "");
            JsonObject p = person(i);
            boolean done = false;
            switch (type) {
                case "SessionCheckin" -> {
                    Long sid = lng(i, "otherItemID");
                    JsonObject s = sid == null ? null : find(e.getAsJsonArray("sessions"), "id", String.valueOf(sid));
                    if (s != null) { bagItem(u, eventId, "SessionCheckin", null, sid, str(s, "name"), null); done = true; }
                }
                case "BusinessCardExchange" -> {
                    if (p != null && !str(p, "id").equals(str(u, "id"))) {
                        bagItem(u, eventId, "BusinessCard", p, null, str(p, "givenName") + " " + str(p, "familyName"), card(p, r.origin()));
                        done = true;
                    }
                }
                case "ExhibitorLead" -> {
                    // an attendee's check-in at an exhibitor's code: the exhibitor is otherItemID, no activeItemID
                    Long xid = lng(i, "otherItemID");
                    JsonObject x = xid == null || lng(i, "activeItemID") != null ? null : find(e.getAsJsonArray("exhibitors"), "id", String.valueOf(xid));
                    if (x != null) { bagItem(u, eventId, "ExhibitorCheckin", null, xid, str(x, "name"), null); done = true; }
                    else if (p != null && rep != null && Objects.equals(lng(i, "activeItemID"), lng(rep, "exhibitorID"))) {
                        JsonObject lead = lead(u, eventId, lng(rep, "exhibitorID"), p, str(i, "notes"), Objects.toString(str(i, "occurredOn"), now()));
                        newLeads.add(pub(lead));
                        JsonObject other = account(str(p, "id"));
                        if (other != null) bagItem(other, eventId, "ExhibitorCheckin", null, lng(rep, "exhibitorID"), str(rep, "exhibitorName"), null);
                        done = true;
                    }
                }
                default -> { }
            }
            if (done) {
                interactions.add(obj("id", id, "_userId", str(u, "id"), "eventID", eventId, "type", type, "occurredOn", str(i, "occurredOn")));
                ok.add(id);
            } else failed.add(id);
        }
        JsonObject res = obj("successful", ok, "failed", failed);
        if (rep != null) res.add("leads", newLeads);
        return res;
    }

    static JsonObject lead(JsonObject u, long eventId, long exhibitorId, JsonObject p, String notes, String on) {
        for (JsonObject l : objects(leads))
            if (lng(l, "exhibitorID") == exhibitorId && Objects.equals(str(l, "_personId"), str(p, "id"))) {
                l.addProperty("version", String.valueOf(next("lead")));
                return l;
            }
        JsonObject l = obj("id", nextId(), "eventID", eventId, "exhibitorID", exhibitorId);
        for (String k : new String[]{"givenName", "familyName", "title", "organization", "websiteURL", "phoneNumber", "emailAddress",
                "address1", "address2", "city", "region", "postalCode", "country", "custom1", "custom2"}) l.addProperty(k, str(p, k));
        l.addProperty("notes", notes);
        l.addProperty("originatedOn", on);
        l.addProperty("version", String.valueOf(next("lead")));
        l.addProperty("_personId", str(p, "id"));
        l.addProperty("_userId", str(u, "id"));
        leads.add(l);
        return l;
    }

    /** The user's bag for an event; POST applies note and removal updates first. Paged by version. */
    static JsonObject bag(Req r) {
        JsonObject u = r.user(), e = eventOr404(r.pl(1));
        long eventId = lng(e, "id");
        if (r.method.equals("POST")) for (JsonObject in : objects(array(r.jobj(), "updates"))) {
            JsonObject x = find(bag, "id", str(in, "id"));
            if (x == null || !str(u, "id").equals(str(x, "_userId"))) continue;
            if (in.has("notes")) x.add("notes", in.get("notes").deepCopy());
            if (in.has("isActive")) x.addProperty("isActive", bool(in, "isActive"));
            x.addProperty("version", String.valueOf(next("bag")));
        }
        long after = Objects.requireNonNullElse(r.ql("lastVersion"), 0L);
        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject x : objects(bag))
            if (str(u, "id").equals(str(x, "_userId")) && lng(x, "eventID") == eventId && lng(x, "version") > after) changed.add(x);
        changed.sort(Comparator.comparing(x -> lng(x, "version")));
        int size = intProp("stub.pageSize", 25);
        List<JsonObject> page = changed.subList(0, Math.min(size, changed.size()));
        JsonArray items = new JsonArray(), deleted = new JsonArray();
        for (JsonObject x : page) if (bool(x, "isActive")) items.add(pub(x)); else deleted.add(lng(x, "id"));
        long last = page.isEmpty() ? after : lng(page.get(page.size() - 1), "version");
        String next = changed.size() > size ? r.api() + "/Contactless/bag/" + eventId + "?lastVersion=" + last : null;
        JsonObject res = obj("items", items, "deletedIDs", deleted, "lastVersion", String.valueOf(last), "nextPageURL", next);
        // the last page has no nextPageURL at all, as the app's bag sync reads it (optString)
        if (next == null) res.remove("nextPageURL");
        return res;
    }

    static long repExhibitor(JsonObject u, JsonObject e, Long exhibitorId) {
        JsonObject rep = Events.representation(u, e);
        if (rep == null || (exhibitorId != null && !exhibitorId.equals(lng(rep, "exhibitorID"))))
            throw new Http(403, "You don't represent this exhibitor.");
        return lng(rep, "exhibitorID");
    }

    static JsonObject leads(Req r) {
        JsonObject u = r.user(), e = eventOr404(r.pl(1));
        long exhibitorId = repExhibitor(u, e, r.ql("exhibitorId"));
        long after = Objects.requireNonNullElse(r.ql("lastVersion"), 0L);
        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject l : objects(leads)) if (lng(l, "exhibitorID") == exhibitorId && lng(l, "version") > after) changed.add(l);
        changed.sort(Comparator.comparing(x -> lng(x, "version")));
        int size = intProp("stub.pageSize", 25);
        List<JsonObject> page = changed.subList(0, Math.min(size, changed.size()));
        long last = page.isEmpty() ? after : lng(page.get(page.size() - 1), "version");
        String next = changed.size() > size ? r.api() + "/Contactless/leads/" + lng(e, "id") + "?exhibitorId=" + exhibitorId + "&lastVersion=" + last : null;
        return obj("leads", el(page.stream().map(StubServer::pub).toList()), "lastVersion", String.valueOf(last), "nextPageURL", next);
    }

    static JsonObject updateLeads(Req r) {
        JsonObject u = r.user(), e = eventOr404(r.pl(1)), b = r.jobj();
        long exhibitorId = repExhibitor(u, e, lng(b, "exhibitorID"));
        for (JsonObject in : objects(array(b, "updates"))) {
            JsonObject l = find(leads, "id", str(in, "id"));
            if (l == null || lng(l, "exhibitorID") != exhibitorId) continue;
            l.add("notes", in.has("notes") ? in.get("notes").deepCopy() : JsonNull.INSTANCE);
            l.addProperty("version", String.valueOf(next("lead")));
        }
        return obj("lastVersion", String.valueOf(counters.getOrDefault("lead", 0L)));
    }

    // ---------------------------------------------------------------- game

    static final String[][] GAME = {{"timelineLike", "TimelineLike"}, {"sessionEvaluation", "SessionEvaluation"}, {"businessCard", "BusinessCard"},
            {"sessionCheckin", "SessionCheckin"}, {"exhibitorCheckin", "ExhibitorCheckin"}, {"exhibitorScan", "ExhibitorScan"}};

    /** Scores counted from what the user did at the event (likes, cards, check-ins, scans) times the configured points. */
    static JsonObject scores(JsonObject config, String userId, long eventId) {
        Map<String, Integer> count = new HashMap<>();
        for (JsonObject p : objects(postsOf(eventId))) if (array(p, "_likes").contains(new JsonPrimitive(userId))) count.merge("timelineLike", 1, Integer::sum);
        for (JsonObject x : objects(bag)) if (userId.equals(str(x, "_userId")) && lng(x, "eventID") == eventId && bool(x, "isActive")) {
            String t = str(x, "type");
            count.merge(t.equals("BusinessCard") ? "businessCard" : t.equals("SessionCheckin") ? "sessionCheckin" : "exhibitorCheckin", 1, Integer::sum);
        }
        for (JsonObject l : objects(leads)) if (userId.equals(str(l, "_userId")) && lng(l, "eventID") == eventId) count.merge("exhibitorScan", 1, Integer::sum);
        JsonObject s = new JsonObject();
        int total = 0;
        for (String[] g : GAME) {
            int c = count.getOrDefault(g[0], 0);
            int pts = bool(config, "include" + g[1]) ? c * Objects.requireNonNullElse(lng(config, "pointsPer" + g[1]), 0L).intValue() : 0;
            s.addProperty(g[0] + "Count", c);
            s.addProperty(g[0] + "Score", pts);
            total += pts;
        }
        s.addProperty("totalScore", total);
        return s;
    }

    static JsonObject leaderboard(Req r) {
        JsonObject e = eventOr404(r.pl(1)), u = r.userOpt();
        if (!bool(e, "hasGamification") || !e.has("_game")) throw new Http(404, "This event has no game.");
        long eventId = lng(e, "id"), orgId = lng(e, "tenantId");
        JsonObject config = pub(e.getAsJsonObject("_game"));
        config.remove("seedScores");
        Map<String, Integer> score = new HashMap<>();
        for (JsonObject s : objects(e.getAsJsonObject("_game").getAsJsonArray("seedScores"))) score.put(str(s, "userID"), lng(s, "score").intValue());
        Map<String, JsonObject> mine = new HashMap<>();
        for (JsonObject a : objects(accounts)) {
            if (!participation.containsKey(str(a, "id") + "/" + eventId)) continue;
            JsonObject s = scores(config, str(a, "id"), eventId);
            mine.put(str(a, "id"), s);
            if (s.get("totalScore").getAsInt() > 0) score.merge(str(a, "id"), s.get("totalScore").getAsInt(), Integer::sum);
        }
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(score.entrySet());
        ranked.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        JsonArray ranking = new JsonArray();
        Map<String, Integer> rankOf = new HashMap<>();
        int rank = 0, prev = Integer.MIN_VALUE;
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).getValue() != prev) { rank = i + 1; prev = ranked.get(i).getValue(); }
            rankOf.put(ranked.get(i).getKey(), rank);
            JsonObject p = socialProfile(ranked.get(i).getKey(), eventId, orgId);
            ranking.add(obj("eventID", eventId, "organizationID", orgId, "score", ranked.get(i).getValue(), "rank", rank,
                    "userID", ranked.get(i).getKey(), "givenName", str(p, "givenName"), "familyName", str(p, "familyName"), "title", str(p, "title"),
                    "organization", str(p, "organization"), "pictureURL", str(p, "pictureURL"), "emailHash", str(p, "emailHash"),
                    "messagingOption", bool(p, "messagingOption")));
        }
        JsonObject res = obj("config", config, "ranking", ranking);
        if (u != null) {
            JsonObject s = mine.getOrDefault(str(u, "id"), scores(config, str(u, "id"), eventId));
            s.addProperty("rank", rankOf.get(str(u, "id")));
            s.addProperty("isActive", true);
            res.add("userScores", s);
        }
        return (JsonObject) absolutize(res, r.origin());
    }

    // ---------------------------------------------------------------- help

    static JsonArray articles(Req r) {
        String context = Objects.toString(r.q("context"), "");
        Long id = r.ql("id");
        if (id == null) throw new Http(400, "id is required");
        JsonObject owner = context.equalsIgnoreCase("event") ? eventOr404(id) : context.equalsIgnoreCase("organization") ? orgOr404(id, null) : null;
        if (owner == null) throw new Http(400, "context must be event or organization");
        JsonArray out = new JsonArray();
        for (JsonObject c : objects(owner.getAsJsonArray("_help"))) {
            JsonArray arts = new JsonArray();
            for (JsonObject a : objects(c.getAsJsonArray("articles")))
                arts.add(obj("id", lng(a, "id"), "name", str(a, "name"), "publicUrl", r.origin() + "/pages/help/" + lng(a, "id")));
            out.add(obj("name", str(c, "name"), "articles", arts));
        }
        return out;
    }

    static JsonObject helpArticle(long id) {
        List<JsonObject> owners = new ArrayList<>(objects(events));
        owners.addAll(objects(orgs));
        for (JsonObject o : owners) for (JsonObject c : objects(o.getAsJsonArray("_help"))) {
            JsonObject a = find(c.getAsJsonArray("articles"), "id", String.valueOf(id));
            if (a != null) return a;
        }
        return null;
    }

    static JsonObject helpContact(Req r) {
        JsonObject b = r.jobj();
        if (str(b, "Subject") == null || str(b, "Message") == null || str(b, "Message").isBlank())
            throw new Http(400, "Subject and Message are required.");
        long id = nextId();
        JsonObject req = pub(b);
        req.addProperty("HelpRequestId", id);
        req.add("FileUrls", new JsonArray());
        req.addProperty("receivedOn", now());
        helpRequests.add(req);
        JsonArray urls = new JsonArray();
        int n = 0;
        for (JsonObject u : objects(b.getAsJsonArray("UploadUrlRequests"))) {
            String ext = Objects.toString(str(u, "FileExtension"), "bin").replaceAll("[^A-Za-z0-9]", "");
            String file = r.origin() + "/uploads/help/" + id + "/" + (++n) + "." + ext;
            urls.add(obj("authorizedUploadURL", file + "?signature=" + random(16), "fileURL", file));
        }
        return obj("helpRequestID", id, "authorizedUploadUrls", urls);
    }

    static JsonObject helpAttachments(Req r) {
        JsonObject b = r.jobj();
        JsonObject req = find(helpRequests, "HelpRequestId", str(b, "HelpRequestId"));
        if (req == null) throw new Http(404, "No such help request");
        req.add("FileUrls", array(b, "FileUrls").deepCopy());
        return null;
    }

    // ---------------------------------------------------------------- ads

    static JsonObject ad(Req r, JsonArray ads) {
        String area = r.q("area"), size = r.q("size");
        List<JsonObject> fit = new ArrayList<>();
        for (JsonObject a : objects(ads))
            if ((area == null || str(a, "area") == null || area.equalsIgnoreCase(str(a, "area"))) && (size == null || str(a, "size") == null || size.equalsIgnoreCase(str(a, "size"))))
                fit.add(a);
        if (fit.isEmpty()) throw new Http(404, "No ad for this space");
        JsonObject a = fit.get((int) (next("adRotation") % fit.size()));
        return obj("impressionURL", r.origin() + "/img/ad-" + str(a, "id") + ".png?color=" + Objects.toString(str(a, "color"), "888888").replace("#", "")
                        + "&w=320&h=50&impression=" + random(6),
                "followURL", ((JsonPrimitive) absolutize(new JsonPrimitive(Objects.toString(str(a, "followURL"), "/pages/ad/" + str(a, "id"))), r.origin())).getAsString(),
                "caption", str(a, "caption"));
    }

    // ---------------------------------------------------------------- community (HL) service

    static JsonObject community(Req r) {
        String key = r.header("HLIAMKey");
        JsonObject c = key == null ? null : find(communities, "iamKey", key.trim());
        if (c == null) throw new Http(401, "Invalid HLIAMKey");
        return c;
    }

    static JsonObject hlLogin(Req r) {
        JsonObject c = community(r);
        for (JsonObject m : objects(c.getAsJsonArray("_members")))
            if (Objects.equals(r.q("username"), str(m, "username")) && Objects.equals(r.q("password"), str(m, "password"))) {
                String token = random(24);
                hlTokens.put(token, str(m, "contactKey"));
                return obj("Token", token);
            }
        throw new Http(401, "Invalid username or password");
    }

    static JsonObject member(String contactKey) {
        for (JsonObject c : objects(communities)) {
            JsonObject m = find(c.getAsJsonArray("_members"), "contactKey", contactKey);
            if (m != null) return m;
        }
        return null;
    }

    static JsonObject hlWhoAmI(Req r) {
        community(r);
        String key = hlTokens.get(Objects.toString(r.header("HLAuthToken"), ""));
        if (key == null) throw new Http(401, "Invalid HLAuthToken");
        JsonObject p = member(key).getAsJsonObject("person");
        return obj("DisplayName", str(p, "DisplayName"), "ContactKey", key, "LinkToProfile", r.origin() + "/pages/community/profile/" + key);
    }

    static JsonObject hlContact(Req r) {
        community(r);
        JsonObject m = r.q("contactKey") == null ? null : member(r.q("contactKey"));
        if (m == null) throw new Http(404, "No such contact");
        JsonObject p = m.getAsJsonObject("person").deepCopy();
        p.addProperty("ContactKey", r.q("contactKey"));
        return (JsonObject) absolutize(p, r.origin());
    }

    // ---------------------------------------------------------------- files

    /** A solid PNG: colour from ?color= or a 6-digit hex name, otherwise one derived from the name; size from w/h or maxWidth/maxHeight. */
    static Resp image(Req r) throws Exception {
        String name = r.p(1), hex = r.q("color");
        if (hex == null && name.matches("(?i)[0-9a-f]{6}")) hex = name;
        int rgb = hex != null ? Integer.parseInt(hex.replace("#", ""), 16) : (name.hashCode() & 0x7f7f7f) + 0x303030;
        int w = dim(r, "w", "maxWidth"), h = dim(r, "h", "maxHeight");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        if (name.startsWith("ad-")) next("impressions/" + name.substring(3));
        return new Resp(200, "image/png", out.toByteArray());
    }

    static int dim(Req r, String k, String max) {
        Long v = r.ql(k);
        Long m = r.ql(max);
        long d = v != null ? v : 96;
        if (m != null) d = Math.min(d, m);
        return (int) Math.max(1, Math.min(d, 512));
    }

    static Resp upload(Req r) {
        // only URLs this server handed out carry a signature
        if (r.q("signature") == null) throw new Http(403, "Unsigned upload");
        if (r.body.length == 0) throw new Http(400, "Empty upload");
        uploads.put(r.p(1), new Upload(Objects.toString(r.header("Content-Type"), "application/octet-stream"), r.body));
        return new Resp(200, "text/plain", new byte[0]);
    }

    static Resp page(Req r) {
        String path = r.p(1), title, body;
        if (path.matches("help/\\d+") && helpArticle(Long.parseLong(path.substring(5))) != null) {
            JsonObject a = helpArticle(Long.parseLong(path.substring(5)));
            title = str(a, "name");
            body = Objects.toString(str(a, "body"), "");
        } else {
            title = path.replace('/', ' ').replace('-', ' ');
            body = "<p>" + esc(title) + "</p>";
            // an event's external sign-in page: a plain form, posted back to this address (which carries the app's token)
            if (!signInEvents(path).isEmpty()) body += "<form method=\"post\"><input name=\"username\" required>"
                    + "<input name=\"password\" type=\"password\" required><button type=\"submit\">Sign in</button></form>";
        }
        return html(200, title, body);
    }

    static Resp html(int status, String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        return new Resp(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The events whose external sign-in page (externalAuthLoginUrl) is /pages/{path}. */
    static List<JsonObject> signInEvents(String path) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject e : objects(events)) if (("/pages/" + path).equalsIgnoreCase(str(e, "externalAuthLoginUrl"))) l.add(e);
        return l;
    }

    /** The sign-in form posted: the token's user has signed in with the provider for the page's events, and goes on to their success address. */
    static Resp externalSignIn(Req r) {
        List<JsonObject> evs = signInEvents(r.p(1));
        JsonObject u = accountForToken(r.q("token"));
        if (evs.isEmpty()) throw new Http(404, "No sign-in here");
        if (u == null) throw new Http(401, "Open this page from the app while signed in.");
        for (JsonObject e : evs) if (!array(e, "_signedIn").contains(u.get("id"))) array(e, "_signedIn").add(u.get("id"));
        r.ex.getResponseHeaders().set("Location", r.origin() + str(evs.get(0), "externalAuthSuccessUrl"));
        return new Resp(302, "text/html", new byte[0]);
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
