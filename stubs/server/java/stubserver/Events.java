// Stand-in for the app's own API server: events (listing form, details and updates in catch-up pages, previews),
// event announcements, session assets, agenda selections, appointments, beacon messages and exhibitor contacts.
// Responses no code of the app fixes use the greenDAO entity property names as keys (see README).
package stubserver;

import com.google.gson.*;

import java.util.*;

import static stubserver.StubServer.*;
import static stubserver.Store.*;

final class Events {
    private Events() {}

    /** The event's entity lists, in the order catch-up pages deliver them. */
    static final String[] LISTS = {"tagGroups", "tags", "speakerDesignations", "sessions", "speakers", "exhibitors", "exhibitorBooths",
            "sessionSpeakers", "sessionExhibitors", "speakerExhibitors", "sessionTags", "exhibitorTags", "handouts", "information",
            "navMenuItems", "floorplans", "beacons", "dashboardItems"};
    /** Lists whose entity has an eventId property, filled in when the data leaves it out. */
    static final Set<String> WITH_EVENT_ID = Set.of("tagGroups", "speakerDesignations", "sessions", "speakers", "exhibitors", "exhibitorBooths",
            "information", "navMenuItems", "floorplans", "beacons", "dashboardItems");

    static void routes() {
        on("GET", "/Events/Detail/(\\d+)", r -> details(r, eventOr404(r.pl(1)), false));
        on("GET", "/Events/Updates/(\\d+)", r -> details(r, eventOr404(r.pl(1)), false));
        on("GET", "/Preview/Verify/([^/]+)", r -> {
            JsonObject e = byPreviewCode(r.p(1));
            JsonObject j = abbrev(e, r.userOpt());
            j.add("organization", Orgs.orgJson(org(lng(e, "tenantId")), r.userOpt(), r.p(1), r.origin()));
            return absolutize(j, r.origin());
        });
        on("GET", "/Preview/Detail/([^/]+)", r -> details(r, byPreviewCode(r.p(1)), true));
        on("GET", "/Preview/Updates/([^/]+)", r -> details(r, byPreviewCode(r.p(1)), true));
        on("GET", "/Events/Announcements/(\\d+)", r -> announcements(r, eventOr404(r.pl(1))));
        on("GET", "/Preview/Announcements/([^/]+)", r -> announcements(r, byPreviewCode(r.p(1))));
        on("GET", "/Event/(\\d+)/Sessions/(\\d+)/Assets", Events::sessionAssets);
        on("POST", "/Agenda/(\\d+)", Events::agenda);
        on("GET", "/AgendaSelections/(\\d+)", r -> {
            JsonObject u = r.user(), s = selection(u, r.pl(1));
            return s != null ? pub(s) : obj("sessionId", r.pl(1), "interestLevel", 0, "updatedOn", null);
        });
        on("POST", "/AgendaSelections", Events::postSelections);
        on("POST", "/Appointments", Events::saveAppointment);
        on("DELETE", "/Appointments/([^/]+)", r -> {
            JsonObject u = r.user(), a = appointment(u, r.p(1));
            if (a == null) throw new Http(404, "No such appointment");
            a.addProperty("isActive", false);
            a.addProperty("version", String.valueOf(next("appointment")));
            return null;
        });
        on("GET", "/Beacons/Message/(\\d+)/([^/]+)/(-?\\d+)/(-?\\d+)", Events::beaconMessage);
        on("POST", "/Exhibitors/Contact", Events::contactExhibitor);
        on("POST", "/Exhibitors/View/(\\d+)", r -> {
            exhibitor(r.pl(1));
            next("exhibitorView/" + r.pl(1));
            return null;
        });
    }

    static JsonObject byPreviewCode(String code) {
        for (JsonObject e : objects(events)) if (code.equalsIgnoreCase(str(e, "previewCode"))) return e;
        throw new Http(404, "No event has this preview code.");
    }

    static JsonObject exhibitor(long id) {
        for (JsonObject e : objects(events)) {
            JsonObject x = find(e.getAsJsonArray("exhibitors"), "id", String.valueOf(id));
            if (x != null) return x;
        }
        throw new Http(404, "No such exhibitor");
    }

    /** The short event form inside organization objects (OrganizationsParser keys). */
    static JsonObject abbrev(JsonObject e, JsonObject user) {
        JsonObject j = obj("id", lng(e, "id"), "organizationID", lng(e, "tenantId"), "name", str(e, "name"), "isActive", bool(e, "isActive"),
                "isPreview", bool(e, "isPreview"), "startDate", str(e, "startDate"), "endDate", str(e, "endDate"),
                "authentication", str(e, "authentication"), "authInstructions", str(e, "authInstructions"),
                "externalAuthLoginURL", str(e, "externalAuthLoginUrl"), "externalAuthSuccessURL", str(e, "externalAuthSuccessUrl"),
                "timeZoneName", str(e, "timeZoneName"), "searchKeywords", str(e, "searchKeywords"), "venue", str(e, "venue"),
                "locality", str(e, "locality"), "aboutContent", str(e, "aboutContent"), "logoURL", str(e, "logoUrl"),
                "brandingColor", str(e, "brandingColor"), "eventCode", str(e, "previewCode"),
                "selectedByUser", user != null && user.getAsJsonArray("_selectedEvents").contains(e.get("id")),
                "hasSocial", bool(e, "hasSocial"),
                "socialDefaults", obj("directoryOption", bool(e, "socialDirectoryDefault"), "messagingOption", bool(e, "socialMessagingDefault"),
                        "showEmail", bool(e, "socialShowEmailDefault")),
                "timeDisplay", str(e, "timeDisplay"), "hasGamification", bool(e, "hasGamification"));
        return j;
    }

    /** Restricted events need a signed-in attendee: 401 without a session, 403 for someone not on the list. */
    static void checkAccess(JsonObject e, JsonObject u) {
        String auth = str(e, "authentication");
        if (auth == null || auth.isBlank() || auth.equals("null")) return;
        if (u == null) throw new Http(401, "Sign in to open this event.");
        // signed in on the event's external sign-in page
        if (array(e, "_signedIn").contains(u.get("id"))) return;
        JsonArray attendees = e.getAsJsonArray("_attendees");
        if (attendees == null) return;
        for (JsonObject m : objects(u.getAsJsonArray("emailAddresses")))
            for (JsonElement a : attendees) if (a.getAsString().equalsIgnoreCase(str(m, "emailAddress")) && bool(m, "isVerified")) return;
        throw new Http(403, "This event is open to registered attendees only.");
    }

    static long version(JsonObject item) { return Objects.requireNonNullElse(lng(item, "_version"), 1L); }

    static long eventVersion(JsonObject e) {
        long v = Objects.requireNonNullElse(lng(e, "_version"), 1L);
        for (String l : LISTS) for (JsonObject i : objects(e.getAsJsonArray(l))) v = Math.max(v, version(i));
        return v;
    }

    /**
     * Event details and updates: the Event's properties plus one array per entity list, holding the items changed
     * after lastVersion. Large results come in catch-up pages: catchUpFrom is the page, nextPageURL the next one,
     * and caughtUpThrough is set on the last page.
     */
    static JsonObject details(Req r, JsonObject e, boolean preview) {
        JsonObject u = r.userOpt();
        if (!preview) checkAccess(e, u);
        long id = lng(e, "id"), after = 0;
        try { after = r.q("lastVersion") == null ? 0 : Long.parseLong(r.q("lastVersion")); } catch (NumberFormatException ignored) {}
        int page = Math.max(1, Objects.requireNonNullElse(r.ql("catchUpFrom"), 1L).intValue());
        int size = intProp("stub.eventPageSize", 500);
        long v = eventVersion(e);

        JsonObject j = pub(e);
        for (String l : LISTS) j.remove(l);
        j.remove("terminology");
        j.addProperty("isSelectedInApi", u != null && u.getAsJsonArray("_selectedEvents").contains(e.get("id")));
        j.addProperty("lastVersion", String.valueOf(v));
        j.addProperty("lastVersionTimestamp", now());
        if (u != null) {
            // the badge code the app's scanners read: <origin>/scan/participant/<userId>?label=<name>&eventId=<eventId>
            j.addProperty("userBarcodePayload", r.origin() + "/scan/participant/" + str(u, "id") + "?label="
                    + java.net.URLEncoder.encode(str(u, "givenName") + " " + str(u, "familyName"), java.nio.charset.StandardCharsets.UTF_8) + "&eventId=" + id);
            JsonObject rep = representation(u, e);
            j.addProperty("exhibitorRepresentation", rep == null ? null : rep.toString());
        }
        j.add("terminology", e.has("terminology") ? e.get("terminology").deepCopy() : new JsonObject());
        JsonArray roles = new JsonArray();
        for (String role : roles(u, lng(e, "tenantId"))) roles.add(obj("eventId", id, "tenantId", lng(e, "tenantId"), "roleId", role));
        j.add("userRoles", roles);

        int index = 0, from = (page - 1) * size, to = page * size;
        boolean more = false;
        for (String l : LISTS) {
            JsonArray out = new JsonArray();
            for (JsonObject item : objects(e.getAsJsonArray(l))) {
                if (version(item) <= after) continue;
                if (index >= to) { more = true; break; }
                if (index++ < from) continue;
                JsonObject x = pub(item);
                if (WITH_EVENT_ID.contains(l) && !x.has("eventId")) x.addProperty("eventId", id);
                if (l.equals("sessions")) {
                    JsonObject s = u == null ? null : selection(u, lng(item, "id"));
                    x.addProperty("interestLevel", s == null ? null : lng(s, "interestLevel"));
                }
                out.add(x);
            }
            j.add(l, out);
        }
        JsonArray appts = new JsonArray();
        if (u != null && page == 1) for (JsonObject a : objects(appointments))
            if (str(u, "id").equals(str(a, "_userId")) && Objects.equals(lng(a, "eventId"), id)) appts.add(pub(a));
        j.add("appointments", appts);
        j.addProperty("catchUpFrom", page);
        String base = preview ? r.api() + "/Preview/Updates/" + enc(str(e, "previewCode")) : r.api() + "/Events/Updates/" + id;
        j.addProperty("nextPageURL", more ? base + "?catchUpFrom=" + (page + 1) + (after > 0 ? "&lastVersion=" + after : "") : null);
        j.addProperty("caughtUpThrough", more ? null : String.valueOf(v));
        return (JsonObject) absolutize(j, r.origin());
    }

    /** Event announcements as Alert entities. */
    static JsonObject announcements(Req r, JsonObject e) {
        JsonArray out = new JsonArray();
        for (JsonObject a : objects(e.getAsJsonArray("_announcements"))) {
            JsonObject x = pub(a);
            x.addProperty("eventId", lng(e, "id"));
            if (!x.has("isActive")) x.addProperty("isActive", true);
            out.add(x);
        }
        return obj("eventId", lng(e, "id"), "announcements", out);
    }

    static JsonObject sessionAssets(Req r) {
        r.user();
        JsonObject e = eventOr404(r.pl(1));
        long sessionId = r.pl(2);
        if (find(e.getAsJsonArray("sessions"), "id", String.valueOf(sessionId)) == null) throw new Http(404, "No such session");
        JsonArray out = new JsonArray();
        for (JsonObject h : objects(e.getAsJsonArray("handouts"))) if (Objects.equals(lng(h, "sessionId"), sessionId)) out.add(pub(h));
        return (JsonObject) absolutize(obj("eventId", lng(e, "id"), "sessionId", sessionId, "handouts", out), r.origin());
    }

    /** The exhibitor the user represents at this event, as the Event's exhibitorRepresentation JSON. */
    static JsonObject representation(JsonObject u, JsonObject e) {
        for (JsonObject x : objects(e.getAsJsonArray("exhibitors")))
            for (JsonElement id : array(x, "_representatives"))
                if (id.getAsString().equals(str(u, "id")))
                    return obj("exhibitorID", lng(x, "id"), "exhibitorName", str(x, "name"), "hasLeadGeneration", bool(x, "hasLeadGeneration"));
        return null;
    }

    // ---------------------------------------------------------------- agenda

    static JsonObject selection(JsonObject u, long sessionId) {
        for (JsonObject s : objects(selections)) if (str(u, "id").equals(str(s, "_userId")) && lng(s, "sessionId") == sessionId) return s;
        return null;
    }

    static Long eventOfSession(long sessionId) {
        for (JsonObject e : objects(events)) if (find(e.getAsJsonArray("sessions"), "id", String.valueOf(sessionId)) != null) return lng(e, "id");
        return null;
    }

    /** Stores one interest level; the newer updatedOn wins when both sides changed. */
    static JsonObject select(JsonObject u, JsonObject in) {
        Long sessionId = lng(in, "sessionId");
        if (sessionId == null) sessionId = lng(in, "agendaItemId");
        if (sessionId == null) sessionId = lng(in, "id");
        Long eventId = sessionId == null ? null : eventOfSession(sessionId);
        if (eventId == null) throw new Http(404, "No such session: " + sessionId);
        JsonObject s = selection(u, sessionId);
        String updated = Objects.toString(str(in, "updatedOn"), now());
        if (s == null) selections.add(s = obj("_userId", str(u, "id"), "eventId", eventId, "sessionId", sessionId));
        else if (str(s, "updatedOn") != null && millis(updated) < millis(str(s, "updatedOn"))) return s;
        s.addProperty("interestLevel", Objects.requireNonNullElse(lng(in, "interestLevel"), 0L));
        s.addProperty("updatedOn", updated);
        return s;
    }

    static JsonElement postSelections(Req r) {
        JsonObject u = r.user();
        JsonElement b = r.json();
        if (b.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonObject in : objects(b.getAsJsonArray())) out.add(pub(select(u, in)));
            return out;
        }
        JsonObject o = r.jobj();
        if (o.has("selections")) {
            JsonArray out = new JsonArray();
            for (JsonObject in : objects(o.getAsJsonArray("selections"))) out.add(pub(select(u, in)));
            return obj("selections", out);
        }
        return pub(select(u, o));
    }

    static JsonObject appointment(JsonObject u, String clientIdentifier) {
        for (JsonObject a : objects(appointments))
            if (str(u, "id").equals(str(a, "_userId")) && clientIdentifier.equalsIgnoreCase(str(a, "clientIdentifier"))) return a;
        return null;
    }

    static final String[] APPOINTMENT_KEYS = {"clientIdentifier", "eventId", "name", "aboutContent", "location", "startTime", "endTime", "notes", "isActive"};

    static JsonObject storeAppointment(JsonObject u, JsonObject in) {
        String cid = str(in, "clientIdentifier");
        Long eventId = lng(in, "eventId");
        if (cid == null || eventId == null) throw new Http(400, "clientIdentifier and eventId are required.");
        eventOr404(eventId);
        String start = str(in, "startTime"), end = str(in, "endTime");
        if (start != null && end != null && millis(end) < millis(start)) throw new Http(400, "An appointment can't end before it starts.");
        JsonObject a = appointment(u, cid);
        if (a == null) appointments.add(a = obj("_userId", str(u, "id"), "apiId", nextId(), "isActive", true));
        for (String k : APPOINTMENT_KEYS) if (in.has(k)) a.add(k, in.get(k).deepCopy());
        a.addProperty("version", String.valueOf(next("appointment")));
        return a;
    }

    static JsonObject saveAppointment(Req r) { return pub(storeAppointment(r.user(), r.jobj())); }

    /** Reconciles the user's agenda: applies what the app sends, answers with all selections and appointments. */
    static JsonObject agenda(Req r) {
        JsonObject u = r.user(), e = eventOr404(r.pl(1)), b = r.jobj();
        long id = lng(e, "id");
        for (JsonObject in : objects(b.getAsJsonArray("selections"))) select(u, in);
        for (JsonObject in : objects(b.getAsJsonArray("appointments"))) { if (!in.has("eventId")) in.addProperty("eventId", id); storeAppointment(u, in); }
        JsonArray sel = new JsonArray(), appts = new JsonArray();
        for (JsonObject s : objects(selections)) if (str(u, "id").equals(str(s, "_userId")) && lng(s, "eventId") == id) sel.add(pub(s));
        for (JsonObject a : objects(appointments)) if (str(u, "id").equals(str(a, "_userId")) && lng(a, "eventId") == id) appts.add(pub(a));
        return obj("eventId", id, "selections", sel, "appointments", appts);
    }

    // ---------------------------------------------------------------- beacons, exhibitors

    static JsonObject beaconMessage(Req r) {
        JsonObject e = eventOr404(r.pl(1));
        for (JsonObject b : objects(e.getAsJsonArray("beacons"))) {
            if (!r.p(2).equalsIgnoreCase(str(b, "uuid")) || !r.p(3).equals(str(b, "major")) || !r.p(4).equals(str(b, "minor"))) continue;
            for (JsonObject m : objects(e.getAsJsonArray("_beaconMessages")))
                if (Objects.equals(lng(m, "beaconId"), lng(b, "id")))
                    return obj("id", lng(m, "id"), "eventId", lng(e, "id"), "title", str(m, "title"), "content", str(m, "content"), "timestamp", now());
            throw new Http(404, "No message for this beacon");
        }
        throw new Http(404, "No such beacon");
    }

    static JsonObject contactExhibitor(Req r) {
        JsonObject u = r.user(), b = r.jobj();
        Long id = lng(b, "itemID");
        if (id == null) throw new Http(400, "itemID is required.");
        JsonObject x = exhibitor(id);
        exhibitorContacts.add(obj("exhibitorID", id, "userID", str(u, "id"), "comments", str(b, "comments"), "sentOn", now()));
        if (str(x, "email") != null)
            mail(str(x, "email"), "Contact request", str(u, "givenName") + " " + str(u, "familyName") + " <" + str(u, "emailAddress") + "> asks to be contacted: " + Objects.toString(str(b, "comments"), ""));
        return obj("success", true);
    }
}
