// Stand-in for the app's own API server and the community service: the server's data, read from the JSON files
// in stubs/server/data and changed in memory while it runs (accounts, tokens, codes, messages, posts, ...).
package stubserver;

import com.google.gson.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.util.*;

import static stubserver.StubServer.*;

final class Store {
    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();

    static JsonArray accounts, orgs, events, providers, communities;
    static final Map<String, Token> tokens = new HashMap<>();
    static final Map<String, Token> refreshTokens = new HashMap<>();
    static final Map<String, Code> codes = new HashMap<>();
    /** Sign-ups waiting for their first link or code: e-mail address -> {givenName, familyName}. */
    static final Map<String, String[]> signUps = new HashMap<>();
    static final JsonArray outbox = new JsonArray();
    static final Map<String, Upload> uploads = new HashMap<>();
    static final JsonArray messages = new JsonArray();
    static final Map<Long, JsonArray> posts = new HashMap<>();
    static final Map<String, Set<String>> itemLikes = new HashMap<>();
    static final Map<String, JsonObject> participation = new HashMap<>();
    static final JsonArray bag = new JsonArray(), leads = new JsonArray(), interactions = new JsonArray();
    static final JsonArray selections = new JsonArray(), appointments = new JsonArray();
    static final JsonArray helpRequests = new JsonArray(), exhibitorContacts = new JsonArray(), reports = new JsonArray();
    static final Map<String, Long> counters = new HashMap<>();
    static final Map<String, String> hlTokens = new HashMap<>();
    private static long seq = 1000, lastTs;

    record Token(String userId, String access, String refresh, long expiresAt) {}
    record Code(String email, Long orgId, Long eventId, long expiresAt, String purpose) {}
    record Upload(String type, byte[] bytes) {}

    static Path dataDir() {
        String p = System.getProperty("stub.data");
        if (p != null) return Paths.get(p);
        for (String c : new String[]{"stubs/server/data", "data", "../data", "../stubs/server/data"})
            if (Files.isDirectory(Paths.get(c))) return Paths.get(c);
        return Paths.get("stubs/server/data");
    }

    static synchronized void load() throws IOException {
        if (accounts != null) return;
        Path d = dataDir();
        accounts = read(d.resolve("accounts.json")).getAsJsonObject().getAsJsonArray("accounts");
        orgs = read(d.resolve("organizations.json")).getAsJsonObject().getAsJsonArray("organizations");
        events = read(d.resolve("events.json")).getAsJsonObject().getAsJsonArray("events");
        JsonObject prov = read(d.resolve("providers.json")).getAsJsonObject();
        providers = prov.getAsJsonArray("externalIdentityProviders");
        communities = prov.getAsJsonArray("communities");
        for (JsonObject a : objects(accounts)) {
            for (String k : new String[]{"emailAddresses", "externalIdentities", "mutedUsers", "favoritePeople", "selectedOrgs", "_orgIdentities", "_selectedEvents"})
                array(a, k);
            if (array(a, "emailAddresses").isEmpty()) a.getAsJsonArray("emailAddresses").add(obj("emailAddress", str(a, "emailAddress"), "isVerified", true));
        }
        // an event that runs from the day the server starts: its dates are days from that day, its sessions' times
        // minutes from the start (_startDays, _endDays; _startMinutes, _endMinutes)
        long start = System.currentTimeMillis() / 60_000 * 60_000;
        for (JsonObject ev : objects(events)) {
            LocalDate today = LocalDate.now(ZoneId.of(str(ev, "timeZoneName")));
            for (String k : new String[]{"start", "end"}) {
                if (ev.has("_" + k + "Days")) ev.addProperty(k + "Date", today.plusDays(lng(ev, "_" + k + "Days")).toString());
                for (JsonObject s : objects(ev.getAsJsonArray("sessions")))
                    if (s.has("_" + k + "Minutes")) s.addProperty(k + "Time", ts(start + lng(s, "_" + k + "Minutes") * 60_000));
            }
        }
        for (JsonObject ev : objects(events)) for (JsonObject p : objects(ev.getAsJsonArray("_posts"))) {
            p.addProperty("eventID", lng(ev, "id"));
            if (!p.has("timestamp")) p.addProperty("timestamp", millis(str(p, "postedOn")));
            if (!p.has("_activity")) p.addProperty("_activity", lng(p, "timestamp"));
            postsOf(lng(ev, "id")).add(p);
        }
        for (JsonObject ev : objects(events)) for (JsonObject m : objects(ev.getAsJsonArray("_messages"))) {
            m.addProperty("eventID", lng(ev, "id"));
            messages.add(m);
        }
    }

    static JsonElement read(Path p) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
    }

    static long nextId() { return ++seq; }
    static long next(String counter) { return counters.merge(counter, 1L, Long::sum); }
    /** Strictly increasing millisecond timestamps, so cursors never tie. */
    static long stamp() { lastTs = Math.max(System.currentTimeMillis(), lastTs + 1); return lastTs; }
    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---------------------------------------------------------------- accounts and tokens

    static JsonObject account(String id) { return find(accounts, "id", id); }

    static JsonObject accountByEmail(String email) {
        if (email == null) return null;
        for (JsonObject a : objects(accounts)) {
            if (email.trim().equalsIgnoreCase(str(a, "emailAddress"))) return a;
            if (find(a.getAsJsonArray("emailAddresses"), "emailAddress", email.trim()) != null) return a;
        }
        return null;
    }

    static JsonObject accountForToken(String access) {
        if (access == null) return null;
        Token t = tokens.get(access);
        if (t == null || t.expiresAt < System.currentTimeMillis()) return null;
        return account(t.userId);
    }

    static JsonObject issueToken(JsonObject account) {
        long seconds = intProp("stub.tokenSeconds", 3600);
        Token t = new Token(str(account, "id"), random(24), random(24), System.currentTimeMillis() + seconds * 1000);
        tokens.put(t.access, t);
        refreshTokens.put(t.refresh, t);
        return obj("access_token", t.access, "expires_in", seconds, "token_type", "bearer", "refresh_token", t.refresh);
    }

    static void revoke(String access) {
        Token t = access == null ? null : tokens.remove(access);
        if (t != null) refreshTokens.remove(t.refresh);
    }

    /** The profile object the app parses; the four list keys are always present. */
    static JsonObject profile(JsonObject a) {
        JsonObject p = new JsonObject();
        for (String k : new String[]{"id", "emailAddress", "givenName", "familyName", "title", "organization", "websiteURL", "phoneNumber", "bio", "pictureURL"})
            p.add(k, a.has(k) ? a.get(k).deepCopy() : JsonNull.INSTANCE);
        p.addProperty("emailHash", md5(str(a, "emailAddress")));
        p.addProperty("name", (Objects.toString(str(a, "givenName"), "") + " " + Objects.toString(str(a, "familyName"), "")).trim());
        p.addProperty("displayPictureURL", str(a, "pictureURL"));
        p.addProperty("version", Objects.toString(str(a, "version"), "1"));
        for (String k : new String[]{"emailAddresses", "externalIdentities", "mutedUsers", "favoritePeople", "selectedOrgs"})
            p.add(k, array(a, k).deepCopy());
        return p;
    }

    static void bumpVersion(JsonObject a) { a.addProperty("version", String.valueOf(Long.parseLong(Objects.toString(str(a, "version"), "1")) + 1)); }

    static JsonObject loginResult(JsonObject account, JsonObject destination) {
        JsonObject r = obj("token", issueToken(account), "user", profile(account));
        if (destination != null) r.add("destination", destination);
        return r;
    }

    static String issueCode(String email, Long orgId, Long eventId, String purpose, boolean sixDigits) {
        String code;
        do code = sixDigits ? String.format("%06d", RND.nextInt(1_000_000)) : random(18); while (codes.containsKey(code));
        codes.put(code, new Code(email, orgId, eventId, System.currentTimeMillis() + 3_600_000L, purpose));
        return code;
    }

    /** A stand-in for sending e-mail: the message is kept in the outbox (GET /_stub/outbox) and logged. */
    static void mail(String to, String subject, String text, Object... extra) {
        JsonObject m = obj("to", to, "subject", subject, "text", text, "sentOn", now());
        for (int i = 0; i < extra.length; i += 2) m.add((String) extra[i], el(extra[i + 1]));
        outbox.add(m);
        System.out.println("[stub mail] to " + to + ": " + subject + " - " + text);
    }

    // ---------------------------------------------------------------- organizations, events, people

    static JsonObject org(long id) { return find(orgs, "id", String.valueOf(id)); }
    static JsonObject event(long id) { return find(events, "id", String.valueOf(id)); }

    /** An organization; a preview organization only with its preview code. */
    static JsonObject orgOr404(long id, String previewCode) {
        JsonObject o = org(id);
        if (o == null || (bool(o, "isPreview") && (previewCode == null || !previewCode.equalsIgnoreCase(str(o, "_previewCode")))))
            throw new Http(404, "Organization not found");
        return o;
    }

    static JsonObject eventOr404(long id) {
        JsonObject e = event(id);
        if (e == null) throw new Http(404, "Event not found");
        return e;
    }

    static List<JsonObject> eventsOf(long orgId) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject e : objects(events)) if (orgId == lng(e, "tenantId")) l.add(e);
        return l;
    }

    /** Role ids the account holds in an organization, from its linked organization identities. */
    static List<String> roles(JsonObject account, long orgId) {
        List<String> r = new ArrayList<>();
        if (account == null) return r;
        JsonObject org = org(orgId);
        for (JsonObject id : objects(account.getAsJsonArray("_orgIdentities"))) {
            if (lng(id, "_orgId") != orgId || !bool(id, "isActive")) continue;
            for (JsonObject src : objects(org == null ? null : org.getAsJsonArray("identitySources")))
                if (Objects.equals(lng(src, "sourceId"), lng(id, "sourceID")))
                    for (JsonElement role : array(src, "_grantsRoles")) if (!r.contains(role.getAsString())) r.add(role.getAsString());
        }
        return r;
    }

    static boolean allowed(JsonObject account, long orgId, JsonArray requirements) {
        if (requirements == null || requirements.isEmpty()) return true;
        List<String> r = roles(account, orgId);
        for (JsonElement e : requirements) if (r.contains(e.getAsString())) return true;
        return false;
    }

    /** A roster person listed in an event's data (not an account). */
    static JsonObject rosterPerson(String id) {
        for (JsonObject ev : objects(events)) {
            JsonObject p = find(ev.getAsJsonArray("_roster"), "id", id);
            if (p != null) return p;
        }
        return null;
    }

    /** Social profile of a user as the messaging, timeline and contact parsers read it. */
    static JsonObject socialProfile(String userId, Long eventId, Long orgId) {
        JsonObject a = account(userId);
        JsonObject src = a != null ? a : rosterPerson(userId);
        JsonObject p = obj("userID", userId, "eventID", eventId, "organizationID", orgId);
        String email = str(src, "emailAddress");
        p.addProperty("emailHash", email == null ? null : md5(email));
        for (String k : new String[]{"givenName", "familyName", "title", "organization", "pictureURL"}) p.addProperty(k, str(src, k));
        p.addProperty("messagingOption", messagingOn(userId, eventId));
        return p;
    }

    static boolean messagingOn(String userId, Long eventId) {
        if (eventId != null) {
            JsonObject sp = participation.get(userId + "/" + eventId);
            if (sp != null) return bool(sp, "messagingOption");
        }
        JsonObject a = account(userId);
        if (a != null) return !a.has("_messagingOption") || bool(a, "_messagingOption");
        JsonObject r = rosterPerson(userId);
        return r != null && (!r.has("messagingOption") || bool(r, "messagingOption"));
    }

    static JsonArray postsOf(long eventId) { return posts.computeIfAbsent(eventId, k -> new JsonArray()); }



    /** Turns data-relative links ("/img/...", "/pages/...") into absolute URLs on this server. */
    static JsonElement absolutize(JsonElement e, String origin) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), absolutize(x.getValue(), origin));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(absolutize(x, origin));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (s.startsWith("/img/") || s.startsWith("/pages/") || s.startsWith("/uploads/")) return new JsonPrimitive(origin + s);
            // JSON text (a dashboard item's contentJson) gets its links made absolute too
            if (s.startsWith("{")) return new JsonPrimitive(s.replaceAll("\"(/(img|pages|uploads)/)", "\"" + origin + "$1"));
        }
        return e;
    }
}
