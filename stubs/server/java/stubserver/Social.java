// Stand-in for the app's own API server: social participation, the attendee directory, mutes and favourites,
// contacts, messages kept per thread (since/olderThan paging) and the event timeline (posts, comments, likes,
// reports, photo uploads).
package stubserver;

import com.google.gson.*;

import java.util.*;

import static stubserver.StubServer.*;
import static stubserver.Store.*;

final class Social {
    private Social() {}

    static void routes() {
        on("POST", "/SocialParticipation/SelectEvents", Social::selectEvents);
        on("GET", "/SocialParticipation/Options/(\\d+)", r -> pub(sp(r.user(), eventOr404(r.pl(1)))));
        on("POST", "/SocialParticipation/Options/(\\d+)", Social::setOptions);
        on("GET", "/SocialParticipation/Muted", r -> obj("mutedUsers", r.user().getAsJsonArray("mutedUsers").deepCopy()));
        on("PUT", "/SocialParticipation/Muted", r -> merge(r, "mutedUsers", "userID"));
        on("GET", "/SocialParticipation/Favorites", r -> obj("favoritePeople", r.user().getAsJsonArray("favoritePeople").deepCopy()));
        on("PUT", "/SocialParticipation/Favorites", r -> merge(r, "favoritePeople", "emailHash"));
        on("GET", "/Directory/(\\d+)", Social::directory);
        on("GET", "/Contacts/Known/(\\d+)", Social::knownContacts);
        on("GET", "/Contacts/Search/([^/]+)/([^/]+)", Social::searchContacts);
        on("GET", "/Messages/All", r -> conversations(r, null, null, null));
        on("GET", "/Messages/Event/(\\d+)", r -> conversations(r, r.pl(1), null, null));
        on("GET", "/Organizations/Messages/(\\d+)", r -> conversations(r, null, r.pl(1), null));
        on("GET", "/Messages/Thread/(\\d+)/([^/]+)", r -> conversations(r, r.pl(1), null, r.p(2)));
        on("GET", "/Organizations/Messages/Thread/(\\d+)/([^/]+)", r -> conversations(r, null, r.pl(1), r.p(2)));
        on("POST", "/Messages/Send", Social::send);
        on("GET", "/Timeline/Updates/(\\d+)", r -> timeline(r, false));
        on("GET", "/Timeline/Older/(\\d+)", r -> timeline(r, true));
        on("GET", "/Timeline/Item/(\\d+)/Counts", Social::itemCounts);
        on("POST", "/Timeline/PhotoUploadUrl", Social::photoUploadUrl);
        on("POST", "/Timeline", Social::post);
        on("POST", "/Timeline/Comment", Social::comment);
        on("PUT", "/Timeline/Like/([^/]+)", r -> like(r, true));
        on("DELETE", "/Timeline/Like/([^/]+)", r -> like(r, false));
        on("POST", "/Timeline/Report/Post", r -> report(r, false));
        on("POST", "/Timeline/Report/Comment", r -> report(r, true));
    }

    // ---------------------------------------------------------------- participation

    /**
     * The user's social participation in an event, made from the event's defaults on first use. An account with
     * `_awaitingApproval` is never approved.
     */
    static JsonObject sp(JsonObject u, JsonObject e) {
        String key = str(u, "id") + "/" + str(e, "id");
        JsonObject sp = participation.get(key);
        if (sp == null) {
            sp = obj("eventID", lng(e, "id"), "isApproved", bool(e, "hasSocial") && !"Manual".equals(str(e, "_socialApproval")) && !bool(u, "_awaitingApproval"),
                    "directoryOption", bool(e, "socialDirectoryDefault"), "messagingOption", bool(e, "socialMessagingDefault"),
                    "showEmail", bool(e, "socialShowEmailDefault"), "version", String.valueOf(next("directory")), "updatedOn", now());
            participation.put(key, sp);
        }
        return sp;
    }

    static JsonObject selectEvents(Req r) {
        JsonObject u = r.user(), b = r.jobj();
        JsonArray selected = u.getAsJsonArray("_selectedEvents"), sps = new JsonArray();
        for (JsonElement id : array(b, "eventIDs")) {
            JsonObject e = event(id.getAsLong());
            if (e == null) continue;
            if (!selected.contains(e.get("id"))) selected.add(lng(e, "id"));
            if (bool(e, "hasSocial")) sps.add(pub(sp(u, e)));
        }
        JsonArray orgsSel = u.getAsJsonArray("selectedOrgs");
        for (JsonElement id : array(b, "organizationIDs"))
            if (org(id.getAsLong()) != null && find(orgsSel, "organizationID", id.getAsString()) == null)
                orgsSel.add(obj("organizationID", id.getAsLong(), "isActive", true, "updatedOn", now()));
        return obj("socialParticipation", sps, "selectedOrgs", orgsSel.deepCopy());
    }

    static JsonObject setOptions(Req r) {
        JsonObject u = r.user(), e = eventOr404(r.pl(1)), b = r.jobj(), sp = sp(u, e);
        if (!bool(e, "hasSocial")) throw new Http(403, "This event has no social features.");
        for (String k : new String[]{"directoryOption", "messagingOption", "showEmail"}) if (b.has(k)) sp.addProperty(k, bool(b, k));
        sp.addProperty("version", String.valueOf(next("directory")));
        sp.addProperty("updatedOn", now());
        return pub(sp);
    }

    static JsonObject merge(Req r, String list, String key) {
        JsonObject u = r.user();
        JsonArray mine = u.getAsJsonArray(list);
        for (JsonObject in : objects(array(r.jobj(), list))) {
            String k = str(in, key);
            if (k == null) continue;
            JsonObject x = find(mine, key, k);
            if (x == null) mine.add(x = obj(key, k));
            else if (str(x, "updatedOn") != null && str(in, "updatedOn") != null && millis(str(in, "updatedOn")) < millis(str(x, "updatedOn"))) continue;
            x.addProperty("isActive", bool(in, "isActive"));
            x.addProperty("updatedOn", Objects.toString(str(in, "updatedOn"), now()));
            if (key.equals("userID")) x.addProperty("name", str(socialProfile(k, null, null), "givenName") + " " + str(socialProfile(k, null, null), "familyName"));
        }
        return obj(list, mine.deepCopy());
    }

    // ---------------------------------------------------------------- directory and contacts

    static JsonObject entry(JsonObject e, JsonObject person, String type, boolean showEmail, boolean messaging, String version, String updatedOn) {
        String email = str(person, "emailAddress");
        JsonArray social = new JsonArray();
        for (JsonObject x : objects(person.getAsJsonArray("externalIdentities")))
            social.add(obj("source", str(x, "auth"), "name", str(x, "name"), "value", str(x, "externalName"), "key", str(x, "externalKey"),
                    "provider", str(x, "provider"), "url", str(x, "profileURL")));
        return obj("eventID", lng(e, "id"), "id", str(person, "id"), "type", type, "emailAddress", showEmail ? email : null,
                "emailHash", email == null ? null : md5(email), "givenName", str(person, "givenName"), "familyName", str(person, "familyName"),
                "title", str(person, "title"), "organization", str(person, "organization"), "websiteURL", str(person, "websiteURL"),
                "phoneNumber", str(person, "phoneNumber"), "bio", str(person, "bio"), "pictureURL", str(person, "pictureURL"),
                "custom1", str(person, "custom1"), "custom2", str(person, "custom2"), "messagingOption", messaging, "hideEmail", !showEmail,
                "alternateIDs", person.has("alternateIDs") ? person.get("alternateIDs").deepCopy() : new JsonArray(),
                "version", version, "updatedOn", updatedOn, "social", social);
    }

    /** Roster people and accounts who chose to be listed, changed after lastVersion, in pages. */
    static JsonObject directory(Req r) {
        JsonObject e = eventOr404(r.pl(1)), u = r.userOpt();
        checkSocial(e);
        Events.checkAccess(e, u);
        long after = Objects.requireNonNullElse(r.ql("lastVersion"), 0L);
        List<JsonObject> entries = new ArrayList<>();
        JsonArray deleted = new JsonArray();
        for (JsonObject p : objects(e.getAsJsonArray("_roster"))) {
            long v = Events.version(p);
            if (v > after) entries.add(entry(e, p, "Roster", bool(p, "showEmail"), !p.has("messagingOption") || bool(p, "messagingOption"), String.valueOf(v), str(p, "updatedOn")));
        }
        for (JsonObject a : objects(accounts)) {
            JsonObject sp = participation.get(str(a, "id") + "/" + str(e, "id"));
            if (sp == null || Long.parseLong(str(sp, "version")) <= after) continue;
            if (bool(sp, "isApproved") && bool(sp, "directoryOption"))
                entries.add(entry(e, a, "Profile", bool(sp, "showEmail"), bool(sp, "messagingOption"), str(sp, "version"), str(sp, "updatedOn")));
            else entries.add(obj("_deletedID", str(a, "id"), "version", str(sp, "version")));
        }
        entries.sort(Comparator.comparing(x -> Long.parseLong(str(x, "version"))));
        int size = intProp("stub.pageSize", 25);
        List<JsonObject> page = new ArrayList<>(entries.subList(0, Math.min(size, entries.size())));
        long last = page.isEmpty() ? after : Long.parseLong(str(page.get(page.size() - 1), "version"));
        // people who left the directory travel in the same version order, as deletedIDs
        for (JsonObject x : new ArrayList<>(page)) if (x.has("_deletedID")) { deleted.add(str(x, "_deletedID")); page.remove(x); }
        String next = entries.size() > size ? r.api() + "/Directory/" + lng(e, "id") + "?lastVersion=" + last : null;
        return (JsonObject) absolutize(obj("eventID", lng(e, "id"), "custom1Label", str(e, "socialDirectoryCustom1Label"),
                "custom2Label", str(e, "socialDirectoryCustom2Label"), "lastVersion", String.valueOf(last), "nextPageURL", next,
                "deletedIDs", deleted, "entries", el(page)), r.origin());
    }

    static void checkSocial(JsonObject e) {
        if (!bool(e, "hasSocial")) throw new Http(403, "This event has no social features.");
    }

    static JsonObject contact(String userId, long orgId) {
        JsonObject p = socialProfile(userId, null, orgId);
        p.remove("eventID");
        return p;
    }

    static JsonArray knownContacts(Req r) {
        JsonObject u = r.user();
        long orgId = orgOr404(r.pl(1), null) == null ? 0 : r.pl(1);
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject m : objects(messages)) {
            if (!inOrg(m, orgId)) continue;
            if (str(u, "id").equals(str(m, "senderID"))) ids.add(str(m, "receiverID"));
            if (str(u, "id").equals(str(m, "receiverID"))) ids.add(str(m, "senderID"));
        }
        JsonArray out = new JsonArray();
        for (String id : ids) out.add(contact(id, orgId));
        return (JsonArray) absolutize(out, r.origin());
    }

    static boolean inOrg(JsonObject m, long orgId) {
        if (Objects.equals(lng(m, "organizationID"), orgId)) return true;
        JsonObject e = lng(m, "eventID") == null ? null : event(lng(m, "eventID"));
        return e != null && lng(e, "tenantId") == orgId;
    }

    static JsonArray searchContacts(Req r) {
        JsonObject u = r.user();
        String type = r.p(1);
        if (!type.equalsIgnoreCase("Messaging") && !type.equalsIgnoreCase("Directory")) throw new Http(400, "Unknown search type");
        long orgId;
        try { orgId = Long.parseLong(r.p(2)); } catch (NumberFormatException ex) { throw new Http(404, "Organization not found"); }
        orgOr404(orgId, null);
        String q = Objects.toString(r.q("query"), "").trim().toLowerCase(Locale.ROOT);
        Map<String, JsonObject> found = new LinkedHashMap<>();
        for (JsonObject e : eventsOf(orgId)) {
            for (JsonObject p : objects(e.getAsJsonArray("_roster"))) {
                boolean ok = type.equalsIgnoreCase("Directory") || !p.has("messagingOption") || bool(p, "messagingOption");
                if (ok && matches(p, q)) found.putIfAbsent(str(p, "id"), p);
            }
            for (JsonObject a : objects(accounts)) {
                JsonObject sp = participation.get(str(a, "id") + "/" + str(e, "id"));
                if (sp == null || !bool(sp, "isApproved") || a == u) continue;
                boolean ok = bool(sp, type.equalsIgnoreCase("Directory") ? "directoryOption" : "messagingOption");
                if (ok && matches(a, q)) found.putIfAbsent(str(a, "id"), a);
            }
        }
        JsonArray out = new JsonArray();
        for (String id : found.keySet()) if (out.size() < 50) out.add(contact(id, orgId));
        return (JsonArray) absolutize(out, r.origin());
    }

    static boolean matches(JsonObject p, String q) {
        String s = (str(p, "givenName") + " " + str(p, "familyName") + " " + str(p, "organization") + " " + str(p, "title")).toLowerCase(Locale.ROOT);
        return q.isEmpty() || s.contains(q);
    }

    // ---------------------------------------------------------------- messages

    /**
     * Conversations of the caller, filtered by event, organization and other user. Each thread gives at most one
     * page of messages (newest ones); nextPageURL asks for the older ones, and a since-fetch that could not return all
     * new messages sets discontinuity to the oldest timestamp it returns.
     */
    static JsonObject conversations(Req r, Long eventId, Long orgId, String other) {
        JsonObject u = r.user();
        String me = str(u, "id");
        if (eventId != null) checkSocial(eventOr404(eventId));
        if (orgId != null) orgOr404(orgId, null);
        Long since = r.ql("since"), olderThan = r.ql("olderThan");
        int size = intProp("stub.messagePageSize", 50);
        Map<String, List<JsonObject>> threads = new LinkedHashMap<>();
        long through = since == null ? 0 : since;
        for (JsonObject m : objects(messages)) {
            boolean out = me.equals(str(m, "senderID"));
            if (!out && !me.equals(str(m, "receiverID"))) continue;
            through = Math.max(through, lng(m, "timestamp"));
            if (eventId != null && !eventId.equals(lng(m, "eventID"))) continue;
            if (orgId != null && !orgId.equals(lng(m, "organizationID"))) continue;
            String otherId = out ? str(m, "receiverID") : str(m, "senderID");
            if (other != null && !other.equals(otherId)) continue;
            String key = (lng(m, "eventID") != null ? "e" + lng(m, "eventID") : "o" + lng(m, "organizationID")) + "/" + otherId;
            threads.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
        }
        if (other != null && threads.isEmpty()) threads.put((eventId != null ? "e" + eventId : "o" + orgId) + "/" + other, new ArrayList<>());
        JsonArray convs = new JsonArray();
        for (Map.Entry<String, List<JsonObject>> t : threads.entrySet()) {
            String[] k = t.getKey().split("/", 2);
            Long ev = k[0].startsWith("e") ? Long.valueOf(k[0].substring(1)) : null, tenant = ev == null ? Long.valueOf(k[0].substring(1)) : null;
            List<JsonObject> all = t.getValue();
            all.sort(Comparator.comparing(m -> lng(m, "timestamp")));
            long threadThrough = all.isEmpty() ? Objects.requireNonNullElse(since, 0L) : lng(all.get(all.size() - 1), "timestamp");
            List<JsonObject> pick = new ArrayList<>();
            for (JsonObject m : all) {
                long ts = lng(m, "timestamp");
                if ((since == null || ts > since) && (olderThan == null || ts < olderThan)) pick.add(m);
            }
            if (pick.isEmpty() && other == null) continue;
            List<JsonObject> page = pick.subList(Math.max(0, pick.size() - size), pick.size());
            long oldest = page.isEmpty() ? 0 : lng(page.get(0), "timestamp");
            boolean olderExist = !page.isEmpty() && lng(all.get(0), "timestamp") < oldest;
            String base = ev != null ? r.api() + "/Messages/Thread/" + ev + "/" : r.api() + "/Organizations/Messages/Thread/" + tenant + "/";
            JsonArray msgs = new JsonArray();
            for (JsonObject m : page)
                msgs.add(obj("id", str(m, "id"), "content", str(m, "content"), "sentOn", str(m, "sentOn"), "timestamp", lng(m, "timestamp"),
                        "isOutgoing", me.equals(str(m, "senderID")), "senderID", str(m, "senderID")));
            convs.add(obj("eventID", ev, "organizationID", tenant != null ? tenant : lng(event(ev), "tenantId"), "otherUserID", k[1],
                    "currentThrough", threadThrough, "nextPageURL", olderExist && (since == null || pick.size() > size) ? base + enc(k[1]) + "?olderThan=" + oldest : null,
                    "discontinuity", since != null && pick.size() > size ? oldest : 0,
                    "otherUser", socialProfile(k[1], ev, tenant), "messages", msgs));
        }
        return (JsonObject) absolutize(obj("currentThrough", through, "conversations", convs), r.origin());
    }

    static JsonObject send(Req r) {
        JsonObject u = r.user(), b = r.jobj();
        Long eventId = lng(b, "eventID"), orgId = lng(b, "organizationID");
        String to = str(b, "receiverUserID"), content = str(b, "content"), id = Objects.toString(str(b, "id"), UUID.randomUUID().toString());
        if ((eventId == null) == (orgId == null)) throw new Http(422, "Give exactly one of eventID and organizationID.");
        if (content == null || content.isBlank()) throw new Http(422, "A message needs content.");
        JsonObject dup = find(messages, "id", id);
        if (dup != null) return obj("id", id, "content", str(dup, "content"), "sentOn", str(dup, "sentOn"), "timestamp", lng(dup, "timestamp"));
        if (eventId != null) checkSocial(eventOr404(eventId)); else orgOr404(orgId, null);
        if (to == null || (account(to) == null && rosterPerson(to) == null)) throw new Http(404, "No such user");
        if (!messagingOn(to, eventId)) throw new Http(400, "This person doesn't accept messages.");
        long ts = stamp();
        JsonObject m = obj("id", id, "eventID", eventId, "organizationID", orgId, "senderID", str(u, "id"), "receiverID", to,
                "content", content, "sentOn", ts(ts), "timestamp", ts);
        messages.add(m);
        return obj("id", id, "content", content, "sentOn", ts(ts), "timestamp", ts);
    }

    // ---------------------------------------------------------------- timeline

    /** Time of the post's latest change (post, comment or like), which Updates cursors compare with. */
    static long activity(JsonObject p) { return lng(p, "_activity"); }

    static JsonObject postJson(JsonObject p, JsonObject u, Set<String> posters) {
        String me = u == null ? null : str(u, "id");
        long eventId = lng(p, "eventID");
        posters.add(str(p, "posterID"));
        JsonArray comments = new JsonArray(), likers = new JsonArray();
        for (JsonObject c : objects(array(p, "_comments"))) {
            posters.add(str(c, "posterID"));
            comments.add(obj("id", str(c, "id"), "postID", str(p, "id"), "posterID", str(c, "posterID"),
                    "poster", socialProfile(str(c, "posterID"), eventId, null), "content", str(c, "content"), "postedOn", str(c, "postedOn"),
                    "isRemoved", bool(c, "isRemoved"), "hasBeenReportedByUser", me != null && array(c, "_reportedBy").contains(new JsonPrimitive(me))));
        }
        for (JsonElement l : array(p, "_likes")) { posters.add(l.getAsString()); likers.add(socialProfile(l.getAsString(), eventId, null)); }
        return obj("id", str(p, "id"), "eventID", eventId, "posterID", str(p, "posterID"), "poster", socialProfile(str(p, "posterID"), eventId, null),
                "content", str(p, "content"), "photoURL", str(p, "photoURL"), "eventItem", p.has("eventItem") ? p.get("eventItem").deepCopy() : null,
                "postedOn", str(p, "postedOn"), "timestamp", lng(p, "timestamp"), "latestContentOn", ts(activity(p)),
                "commentsCount", comments.size(), "likesCount", likers.size(),
                "likedByUser", me != null && array(p, "_likes").contains(new JsonPrimitive(me)), "isRemoved", bool(p, "isRemoved"),
                "hasBeenReportedByUser", me != null && array(p, "_reportedBy").contains(new JsonPrimitive(me)),
                "comments", comments, "likers", likers);
    }

    /** Updates: posts with activity after cursor (all without one); Older: posts before cursor. Newest first. */
    static JsonObject timeline(Req r, boolean older) {
        JsonObject e = eventOr404(r.pl(1)), u = r.userOpt();
        checkSocial(e);
        Events.checkAccess(e, u);
        long eventId = lng(e, "id");
        Long cursor = r.ql("cursor"), itemId = r.ql("itemId");
        int size = intProp("stub.timelinePageSize", 20);
        List<JsonObject> pick = new ArrayList<>();
        JsonArray removed = new JsonArray();
        long newest = cursor != null && !older ? cursor : 0;
        for (JsonObject p : objects(postsOf(eventId))) {
            if (itemId != null && (!p.has("eventItem") || !itemId.equals(lng(p.getAsJsonObject("eventItem"), "id")))) continue;
            long act = activity(p);
            newest = Math.max(newest, act);
            if (older ? cursor != null && lng(p, "timestamp") < cursor : cursor == null || act > cursor) {
                if (bool(p, "isRemoved")) { if (!older && cursor != null) removed.add(str(p, "id")); continue; }
                pick.add(p);
            }
        }
        pick.sort(Comparator.comparing((JsonObject p) -> lng(p, "timestamp")).reversed());
        List<JsonObject> page = pick.subList(0, Math.min(size, pick.size()));
        long oldest = page.isEmpty() ? 0 : lng(page.get(page.size() - 1), "timestamp");
        boolean olderExist = false;
        for (JsonObject p : objects(postsOf(eventId))) if (!page.isEmpty() && !bool(p, "isRemoved") && lng(p, "timestamp") < oldest
                && (itemId == null || (p.has("eventItem") && itemId.equals(lng(p.getAsJsonObject("eventItem"), "id"))))) olderExist = true;
        Set<String> posterIds = new LinkedHashSet<>();
        JsonArray out = new JsonArray();
        for (JsonObject p : page) out.add(postJson(p, u, posterIds));
        JsonArray posters = new JsonArray();
        for (String id : posterIds) posters.add(socialProfile(id, eventId, null));
        String next = olderExist ? r.api() + "/Timeline/Older/" + eventId + "?cursor=" + oldest + (itemId != null ? "&itemId=" + itemId : "") : null;
        return (JsonObject) absolutize(obj("eventID", eventId, "cursor", newest, "pageSize", size,
                "discontinuity", !older && cursor != null && pick.size() > size ? oldest : 0, "nextPageURL", next,
                "removedPostIDs", removed, "posters", posters, "posts", out), r.origin());
    }

    static JsonObject findPost(String id) {
        for (JsonArray list : posts.values()) { JsonObject p = find(list, "id", id); if (p != null) return p; }
        return null;
    }

    static JsonObject findComment(String id) {
        for (JsonArray list : posts.values()) for (JsonObject p : objects(list)) {
            JsonObject c = find(array(p, "_comments"), "id", id);
            if (c != null) return c;
        }
        return null;
    }

    static boolean eventItemExists(long id) {
        for (JsonObject e : objects(events))
            for (String l : new String[]{"sessions", "speakers", "exhibitors", "information"})
                if (find(e.getAsJsonArray(l), "id", String.valueOf(id)) != null) return true;
        for (JsonObject o : objects(orgs)) if (find(o.getAsJsonArray("_content"), "id", String.valueOf(id)) != null) return true;
        return false;
    }

    static JsonObject itemCounts(Req r) {
        JsonObject u = r.userOpt();
        long id = r.pl(1);
        if (!eventItemExists(id)) throw new Http(404, "No such item");
        Set<String> likes = itemLikes.getOrDefault(String.valueOf(id), Set.of());
        int postCount = 0, commentCount = 0;
        for (JsonArray list : posts.values()) for (JsonObject p : objects(list))
            if (p.has("eventItem") && Objects.equals(lng(p.getAsJsonObject("eventItem"), "id"), id) && !bool(p, "isRemoved")) {
                postCount++;
                commentCount += array(p, "_comments").size();
            }
        return obj("eventItemID", id, "likesCount", likes.size(), "likedByUser", u != null && likes.contains(str(u, "id")),
                "postsCount", postCount, "commentsCount", commentCount);
    }

    static JsonObject photoUploadUrl(Req r) {
        r.user();
        JsonObject b = r.jobj();
        checkSocial(eventOr404(Objects.requireNonNullElse(lng(b, "eventID"), -1L)));
        String ext = Objects.toString(str(b, "extension"), "jpg").replaceAll("[^A-Za-z0-9]", "");
        long asset = nextId();
        String url = r.origin() + "/uploads/timeline/" + asset + "." + ext;
        assets.put(asset, url);
        return obj("assetID", asset, "imageURL", url + "?signature=" + random(16));
    }

    static final Map<Long, String> assets = new HashMap<>();

    static JsonObject post(Req r) {
        JsonObject u = r.user(), b = r.jobj();
        JsonObject e = eventOr404(Objects.requireNonNullElse(lng(b, "eventID"), -1L));
        checkSocial(e);
        JsonObject sp = sp(u, e);
        if (!bool(sp, "isApproved")) throw new Http(403, "Not approved for social features.");
        String id = Objects.toString(str(b, "id"), UUID.randomUUID().toString());
        JsonObject p = findPost(id);
        if (p == null) {
            String content = str(b, "content");
            Long asset = lng(b, "photoAssetID");
            if ((content == null || content.isBlank()) && asset == null) throw new Http(400, "A post needs text or a photo.");
            if (asset != null && !assets.containsKey(asset)) throw new Http(400, "Unknown photo asset.");
            long ts = stamp();
            p = obj("id", id, "eventID", lng(e, "id"), "posterID", str(u, "id"), "content", content, "photoURL", asset == null ? null : assets.get(asset),
                    "postedOn", ts(ts), "timestamp", ts, "_activity", ts, "isRemoved", false);
            Long itemId = lng(b, "eventItemID");
            if (itemId != null) p.add("eventItem", eventItem(e, itemId));
            postsOf(lng(e, "id")).add(p);
        }
        return postJson(p, u, new HashSet<>());
    }

    static JsonObject eventItem(JsonObject e, long id) {
        for (String[] l : new String[][]{{"sessions", "Session"}, {"speakers", "Speaker"}, {"exhibitors", "Exhibitor"}}) {
            JsonObject x = find(e.getAsJsonArray(l[0]), "id", String.valueOf(id));
            if (x != null) return obj("id", id, "name", str(x, "name"), "type", l[1]);
        }
        throw new Http(400, "No such event item: " + id);
    }

    static JsonObject comment(Req r) {
        JsonObject u = r.user(), b = r.jobj();
        JsonObject p = findPost(str(b, "postID"));
        if (p == null || bool(p, "isRemoved")) throw new Http(404, "No such post");
        String content = str(b, "content");
        if (content == null || content.isBlank()) throw new Http(400, "A comment needs text.");
        String id = Objects.toString(str(b, "id"), UUID.randomUUID().toString());
        JsonObject c = find(array(p, "_comments"), "id", id);
        if (c == null) {
            long ts = stamp();
            c = obj("id", id, "posterID", str(u, "id"), "content", content, "postedOn", ts(ts), "isRemoved", false);
            array(p, "_comments").add(c);
            p.addProperty("_activity", ts);
        }
        return obj("id", id, "postID", str(p, "id"), "poster", obj("userID", str(c, "posterID")), "content", str(c, "content"),
                "postedOn", str(c, "postedOn"), "isRemoved", bool(c, "isRemoved"));
    }

    static JsonObject like(Req r, boolean on) {
        JsonObject u = r.user();
        String id = r.p(1), me = str(u, "id");
        JsonObject p = findPost(id);
        if (p != null) {
            JsonArray likes = array(p, "_likes");
            JsonPrimitive mine = new JsonPrimitive(me);
            if (on && !likes.contains(mine)) likes.add(mine);
            if (!on) likes.remove(mine);
            p.addProperty("_activity", stamp());
            return null;
        }
        long itemId;
        try { itemId = Long.parseLong(id); } catch (NumberFormatException e) { throw new Http(404, "No such post or item"); }
        if (!eventItemExists(itemId)) throw new Http(404, "No such post or item");
        Set<String> likes = itemLikes.computeIfAbsent(id, k -> new LinkedHashSet<>());
        if (on) likes.add(me); else likes.remove(me);
        return null;
    }

    static JsonObject report(Req r, boolean isComment) {
        JsonObject u = r.user(), b = r.jobj();
        String id = str(b, isComment ? "commentID" : "postID");
        JsonObject target = isComment ? findComment(id) : findPost(id);
        if (target == null) throw new Http(404, "Nothing to report with this id");
        JsonArray by = array(target, "_reportedBy");
        if (!by.contains(new JsonPrimitive(str(u, "id")))) by.add(str(u, "id"));
        reports.add(obj(isComment ? "commentID" : "postID", id, "userID", str(u, "id"), "reason", str(b, "reason"), "reportedOn", now()));
        return null;
    }
}
