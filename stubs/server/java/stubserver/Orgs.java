// Stand-in for the app's own API server: organizations (catalog, details, preview codes, menus, list definitions),
// their paged content, announcements and notification preferences.
package stubserver;

import com.google.gson.*;

import java.util.*;

import static stubserver.StubServer.*;
import static stubserver.Store.*;

final class Orgs {
    private Orgs() {}

    static void routes() {
        on("GET", "/Organizations", Orgs::catalog);
        on("GET", "/Organizations/Verify/([^/]+)", r -> {
            for (JsonObject o : objects(orgs))
                if (r.p(1).equalsIgnoreCase(str(o, "_previewCode"))) return orgJson(o, r.userOpt(), r.p(1), r.origin());
            throw new Http(404, "No organization has this code.");
        });
        on("GET", "/Organizations/content/(\\d+)", Orgs::content);
        on("GET", "/Organizations/Announcements/Older/(\\d+)", r -> announcements(r, true));
        on("GET", "/Organizations/Announcements/(\\d+)", r -> announcements(r, false));
        on("GET", "/Organizations/Preferences/(\\d+)", r -> preferences(r.user(), orgOr404(r.pl(1), null)));
        on("POST", "/Organizations/Preferences/(\\d+)", r -> {
            JsonObject p = preferences(r.user(), orgOr404(r.pl(1), null)), b = r.jobj();
            for (String k : new String[]{"emailNotificationFrequency", "pushNotificationFrequency"}) if (str(b, k) != null) p.addProperty(k, str(b, k));
            return p;
        });
        on("GET", "/Organizations/(\\d+)", r -> orgJson(orgOr404(r.pl(1), r.q("previewCode")), r.userOpt(), r.q("previewCode"), r.origin()));
    }

    static JsonObject catalog(Req r) {
        JsonObject u = r.userOpt();
        List<String> codes = r.q("previewCodes") == null ? List.of() : Arrays.asList(r.q("previewCodes").split("[,|]"));
        JsonArray list = new JsonArray();
        for (JsonObject o : objects(orgs)) {
            String code = null;
            if (bool(o, "isPreview")) {
                for (String c : codes) if (c.trim().equalsIgnoreCase(str(o, "_previewCode"))) code = c.trim();
                if (code == null) continue;
            }
            list.add(orgJson(o, u, code, r.origin()));
        }
        return obj("organizations", list);
    }

    /** The organization object OrganizationsParser reads, with the caller's roles and the organization's events. */
    static JsonObject orgJson(JsonObject o, JsonObject user, String previewCode, String origin) {
        long orgId = lng(o, "id");
        JsonObject j = pub(o);
        List<String> roles = roles(user, orgId);
        j.add("userRoles", el(roles));
        j.addProperty("userHasIdentities", user != null && !Accounts.orgIdentities(user, orgId).isEmpty());
        JsonArray evs = new JsonArray();
        for (JsonObject e : eventsOf(orgId))
            if (!bool(e, "isPreview") || (previewCode != null && previewCode.equalsIgnoreCase(str(e, "previewCode")))) evs.add(Events.abbrev(e, user));
        j.add("events", evs);
        if (j.has("bolognaContent")) {
            JsonObject b = j.getAsJsonObject("bolognaContent");
            b.addProperty("latestContentVersion", String.valueOf(latestVersion(o)));
            // menu items the caller's roles don't open stay listed as locked, as the app shows them
            for (JsonObject item : objects(b.getAsJsonObject("menu") == null ? null : b.getAsJsonObject("menu").getAsJsonArray("items"))) {
                item.addProperty("organizationID", orgId);
                if (!allowed(user, orgId, item.getAsJsonArray("accessRequirements")) && "Visible".equals(str(item, "visibility")))
                    item.addProperty("visibility", "Locked");
            }
        }
        return (JsonObject) absolutize(j, origin);
    }

    static long latestVersion(JsonObject o) {
        long v = 0;
        for (JsonObject i : objects(o.getAsJsonArray("_content"))) v = Math.max(v, Objects.requireNonNullElse(lng(i, "version"), 0L));
        return v;
    }

    /** Content items changed after lastVersion, oldest change first, in pages linked by nextPageURL. */
    static JsonObject content(Req r) {
        JsonObject o = orgOr404(r.pl(1), r.q("previewCode"));
        long after = Objects.requireNonNullElse(r.ql("lastVersion"), 0L);
        List<JsonObject> items = new ArrayList<>();
        JsonArray deleted = new JsonArray();
        for (JsonObject i : objects(o.getAsJsonArray("_content"))) {
            if (Objects.requireNonNullElse(lng(i, "version"), 0L) <= after) continue;
            if (str(i, "_deleted") != null) { deleted.add(lng(i, "id")); continue; }
            items.add(i);
        }
        items.sort(Comparator.comparing(i -> lng(i, "version")));
        int size = intProp("stub.pageSize", 25);
        List<JsonObject> page = items.subList(0, Math.min(size, items.size()));
        long last = page.isEmpty() ? Math.max(after, latestVersion(o)) : lng(page.get(page.size() - 1), "version");
        JsonArray out = new JsonArray();
        for (JsonObject i : page) {
            JsonObject x = pub(i);
            x.addProperty("organizationID", lng(o, "id"));
            x.addProperty("version", String.valueOf(lng(i, "version")));
            out.add(x);
        }
        int remaining = (items.size() - page.size() + size - 1) / size;
        String next = remaining == 0 ? null : r.api() + "/Organizations/content/" + lng(o, "id") + "?lastVersion=" + last
                + (r.q("previewCode") != null ? "&previewCode=" + enc(r.q("previewCode")) : "")
                + (r.q("changesAfterVersion") != null ? "&changesAfterVersion=" + enc(r.q("changesAfterVersion")) : "");
        JsonObject res = obj("items", out, "deletedItemIDs", deleted, "tagGroups", o.has("_tagGroups") ? o.getAsJsonArray("_tagGroups").deepCopy() : new JsonArray(),
                "lastVersion", String.valueOf(last), "changesAfterVersion", r.q("changesAfterVersion") != null ? r.q("changesAfterVersion") : String.valueOf(after),
                "nextPageURL", next, "remainingPages", remaining);
        return (JsonObject) absolutize(res, r.origin());
    }

    /** Newest first; since=version gives those changed after it, Older?cursor=timestamp those posted before it. */
    static JsonObject announcements(Req r, boolean older) {
        JsonObject o = orgOr404(r.pl(1), r.q("previewCode")), u = r.userOpt();
        long orgId = lng(o, "id");
        long since = older ? 0 : Objects.requireNonNullElse(r.ql("since"), 0L);
        Long cursor = older ? r.ql("cursor") : null;
        List<JsonObject> list = new ArrayList<>();
        JsonArray inactive = new JsonArray();
        long lastVersion = 0;
        for (JsonObject a : objects(o.getAsJsonArray("_announcements"))) {
            lastVersion = Math.max(lastVersion, lng(a, "version"));
            if (!allowed(u, orgId, a.getAsJsonArray("accessRequirements"))) continue;
            if (!bool(a, "isActive")) { if (lng(a, "version") > since) inactive.add(lng(a, "id")); continue; }
            long ts = millis(str(a, "postedOn"));
            if (older ? cursor != null && ts < cursor : lng(a, "version") > since) list.add(a);
        }
        list.sort(Comparator.comparing((JsonObject a) -> millis(str(a, "postedOn"))).reversed());
        int size = intProp("stub.pageSize", 25);
        JsonArray out = new JsonArray();
        for (JsonObject a : list.subList(0, Math.min(size, list.size()))) {
            JsonObject x = pub(a);
            x.addProperty("timestamp", millis(str(a, "postedOn")));
            x.addProperty("version", String.valueOf(lng(a, "version")));
            out.add(x);
        }
        String next = null;
        if (list.size() > size) {
            long oldest = millis(str(list.get(size - 1), "postedOn"));
            next = r.api() + "/Organizations/Announcements/Older/" + orgId + "?cursor=" + oldest + (r.q("previewCode") != null ? "&previewCode=" + enc(r.q("previewCode")) : "");
        }
        return obj("announcements", out, "inactiveAnnouncementIDs", inactive, "lastVersion", String.valueOf(lastVersion), "metadata", obj("nextPageURL", next));
    }

    static JsonObject preferences(JsonObject a, JsonObject o) {
        JsonObject all = a.getAsJsonObject("_preferences");
        if (all == null) a.add("_preferences", all = new JsonObject());
        String id = str(o, "id");
        if (!all.has(id)) all.add(id, obj("organizationID", lng(o, "id"), "hasNotifications", bool(o, "hasBologna"),
                "emailNotificationFrequency", "Daily", "pushNotificationFrequency", "Immediately"));
        return all.getAsJsonObject(id);
    }
}
