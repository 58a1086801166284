// Stand-in for the app's own API server: accounts, tokens, magic links and access codes, profile, e-mail addresses,
// external identities and their providers, organization identities and selected organizations.
package stubserver;

import com.google.gson.*;

import java.util.*;

import static stubserver.StubServer.*;
import static stubserver.Store.*;

final class Accounts {
    private Accounts() {}

    static void routes() {
        on("POST", "/Account/Login", Accounts::login);
        on("POST", "/Account/MagicLink/Login/([^/]+)", r -> codeLogin(r, false));
        on("POST", "/Account/MagicLink/AddEmail/([^/]+)", r -> codeLogin(r, true));
        on("POST", "/Account/MagicLink/Generate", Accounts::generate);
        on("POST", "/Account/Create", Accounts::create);
        on("POST", "/Account/Token/([^/]+)", Accounts::refresh);
        on("POST", "/Account/Logout", r -> {
            // requestAccountDeletion=true: the caller's account is deleted with the session
            JsonObject a = r.userOpt();
            if (a != null && "true".equalsIgnoreCase(r.q("requestAccountDeletion"))) accounts.remove(a);
            revoke(r.bearer());
            return null;
        });
        on("POST", "/Account/ResetPassword", Accounts::resetPassword);
        on("POST", "/Account/ChangePassword", Accounts::changePassword);
        on("GET", "/Profile", r -> profile(r.user()));
        on("POST", "/Profile", Accounts::updateProfile);
        on("POST", "/Profile/Email", Accounts::addEmail);
        on("DELETE", "/Profile/Email", Accounts::deleteEmail);
        on("GET", "/_root/confirm/([^/]+)", Accounts::confirmEmail);
        on("GET", "/Profile/ImageUploadUrl", r -> {
            r.user();
            String ext = Objects.toString(r.q("extension"), "jpg").replaceAll("[^A-Za-z0-9]", "");
            return obj("imageURL", r.origin() + "/uploads/profile/" + random(12) + "." + ext + "?signature=" + random(16));
        });
        on("GET", "/ExternalIdentityProviders", r -> {
            r.user();
            JsonArray a = new JsonArray();
            for (JsonObject p : objects(providers)) a.add(pub(p));
            return a;
        });
        on("GET", "/ExternalIdentityProviders/([^/]+)/([^/]+)", Accounts::communityDetails);
        on("POST", "/Profile/ExternalIdentity", Accounts::addExternalIdentity);
        on("DELETE", "/Profile/ExternalIdentity/([^/]+)", r -> {
            JsonArray ids = r.user().getAsJsonArray("externalIdentities");
            JsonObject x = find(ids, "id", r.p(1));
            if (x == null) throw new Http(404, "No such identity");
            ids.remove(x);
            return null;
        });
        on("GET", "/OrganizationIdentity/Identities/(\\d+)", r -> orgIdentities(r.user(), r.pl(1)));
        on("GET", "/OrganizationIdentity/DescribeForm/(\\d+)", Accounts::describeForm);
        on("POST", "/OrganizationIdentity/Authenticate/(\\d+)", r -> {
            r.user();
            JsonObject member = authenticate(r.pl(1), r.jobj());
            return obj("success", true, "externalKey", str(member, "externalKey"), "emailAddress", str(member, "emailAddress"));
        });
        on("POST", "/OrganizationIdentity/AddIdentity/(\\d+)", Accounts::addOrgIdentity);
        on("POST", "/OrganizationIdentity/RemoveIdentities/(\\d+)", r -> setIdentitiesActive(r, false));
        on("POST", "/OrganizationIdentity/RelinkIdentities/(\\d+)", r -> setIdentitiesActive(r, true));
        on("GET", "/Profile/Organizations", r -> obj("selectedOrgs", r.user().getAsJsonArray("selectedOrgs").deepCopy()));
        on("PUT", "/Profile/Organizations", Accounts::putSelectedOrgs);
    }

    static JsonObject login(Req r) {
        JsonObject b = r.jobj();
        JsonObject a = accountByEmail(str(b, "emailAddress"));
        String pw = str(b, "password");
        if (a == null || pw == null || str(a, "password") == null || !pw.equals(str(a, "password")))
            throw new Http(400, "The e-mail address or password is incorrect.");
        return loginResult(a, null);
    }

    /** Magic-link and 6-digit access codes, both issued by /Account/MagicLink/Generate. */
    static JsonObject codeLogin(Req r, boolean addEmail) {
        Code c = codes.get(r.p(1));
        if (c == null || c.expiresAt() < System.currentTimeMillis()) throw new Http(404, "This link or code is not valid.");
        JsonObject current = r.userOpt();
        JsonObject owner = accountByEmail(c.email());
        JsonObject a;
        if (addEmail) {
            // confirms the code's address as one of the signed-in account's addresses
            if (current == null) throw new Http(401, "Sign in first.");
            if (owner != null && owner != current)
                throw new Http(400, "That e-mail address belongs to another account.", obj("message", "That e-mail address belongs to another account.", "emailAddress", c.email(), "existingUser", true));
            signUps.remove(c.email().toLowerCase(Locale.ROOT));
            JsonArray emails = current.getAsJsonArray("emailAddresses");
            JsonObject e = find(emails, "emailAddress", c.email());
            if (e == null) emails.add(obj("emailAddress", c.email(), "isVerified", true));
            else e.addProperty("isVerified", true);
            bumpVersion(current);
            a = current;
        } else {
            if (current != null && owner != current)
                throw new Http(400, "This code was sent to another e-mail address.", obj("message", "This code was sent to another e-mail address.", "emailAddress", c.email(), "existingUser", owner != null));
            // a sign-up's account is created when its link or code is first used
            String[] names = owner == null ? signUps.remove(c.email().toLowerCase(Locale.ROOT)) : null;
            if (names != null) owner = newAccount(c.email(), null, names[0], names[1]);
            if (owner == null) throw new Http(404, "This link or code is not valid.");
            JsonObject e = find(owner.getAsJsonArray("emailAddresses"), "emailAddress", c.email());
            if (e != null) e.addProperty("isVerified", true);
            a = owner;
        }
        codes.remove(r.p(1));
        JsonObject dest = c.orgId() == null && c.eventId() == null ? null : obj("organizationID", c.orgId(), "eventID", c.eventId());
        return loginResult(a, dest);
    }

    static JsonObject generate(Req r) {
        JsonObject b = r.jobj();
        String email = str(b, "emailAddress");
        if (email == null || !email.contains("@")) throw new Http(400, "A valid e-mail address is required.");
        JsonObject a = accountByEmail(email);
        if (a == null) {
            String given = str(b, "givenName"), family = str(b, "familyName");
            if (given == null || family == null) throw new Http(404, "No account uses this e-mail address.");
            signUps.put(email.trim().toLowerCase(Locale.ROOT), new String[]{given, family});
        }
        Long orgId = lng(b, "organizationId"), eventId = lng(b, "eventId");
        if (eventId != null && orgId == null && event(eventId) != null) orgId = lng(event(eventId), "tenantId");
        String link = issueCode(email, orgId, eventId, "login", false);
        String code = issueCode(email, orgId, eventId, "login", true);
        // the link the app's manifest opens: .../magic-link/{code}?o={orgId}&e={eventId}
        String url = r.origin() + "/magic-link/" + link + "?o=" + Objects.toString(orgId, "") + "&e=" + Objects.toString(eventId, "");
        mail(email, "Your sign-in link", "Open " + url + " or enter the access code " + code,
                "linkCode", link, "accessCode", code, "link", url);
        return obj("emailAddress", email);
    }

    static JsonObject newAccount(String email, String password, String given, String family) {
        JsonObject a = obj("id", "usr-" + random(6).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "x"), "emailAddress", email.trim(),
                "password", password, "givenName", given, "familyName", family, "version", "1",
                "emailAddresses", arr(obj("emailAddress", email.trim(), "isVerified", password == null)));
        for (String k : new String[]{"externalIdentities", "mutedUsers", "favoritePeople", "selectedOrgs", "_orgIdentities", "_selectedEvents"}) array(a, k);
        accounts.add(a);
        return a;
    }

    static JsonObject create(Req r) {
        JsonObject b = r.jobj();
        String email = str(b, "emailAddress"), pw = str(b, "password");
        if (email == null || !email.contains("@") || pw == null || pw.length() < 6 || str(b, "givenName") == null || str(b, "familyName") == null)
            throw new Http(400, "E-mail address, a password of at least 6 characters, given and family name are required.");
        if (accountByEmail(email) != null) throw new Http(409, "An account already uses this e-mail address.");
        JsonObject a = newAccount(email, pw, str(b, "givenName"), str(b, "familyName"));
        mail(email, "Confirm your e-mail address", "Enter code " + issueCode(email, null, null, "confirm", true));
        return loginResult(a, null);
    }

    static JsonObject refresh(Req r) {
        Token t = refreshTokens.remove(r.p(1));
        if (t == null || account(t.userId()) == null) throw new Http(400, "invalid_grant");
        tokens.remove(t.access());
        return issueToken(account(t.userId()));
    }

    static JsonObject resetPassword(Req r) {
        JsonObject a = accountByEmail(r.q("emailAddress"));
        // answers alike for unknown addresses, so the call tells nobody which addresses have accounts
        if (a != null) {
            String pw = random(6);
            a.addProperty("password", pw);
            mail(r.q("emailAddress"), "Your password was reset", "Your new password is " + pw, "password", pw);
        }
        return null;
    }

    static JsonObject changePassword(Req r) {
        JsonObject a = r.user(), b = r.jobj();
        String old = str(b, "oldPassword"), pw = str(b, "newPassword");
        if (str(a, "password") != null && !Objects.equals(old, str(a, "password"))) throw new Http(400, "The current password is incorrect.");
        if (pw == null || pw.length() < 6) throw new Http(400, "The new password needs at least 6 characters.");
        a.addProperty("password", pw);
        return null;
    }

    static JsonObject updateProfile(Req r) {
        JsonObject a = r.user(), b = r.jobj();
        String email = str(b, "emailAddress");
        if (email != null && !email.equalsIgnoreCase(str(a, "emailAddress"))) {
            JsonObject e = find(a.getAsJsonArray("emailAddresses"), "emailAddress", email);
            if (e == null || !bool(e, "isVerified"))
                throw new Http(400, "Add and confirm " + email + " before making it your primary address.");
            a.addProperty("emailAddress", str(e, "emailAddress"));
        }
        if (b.has("givenName") && str(b, "givenName") != null && str(b, "givenName").isBlank()) throw new Http(400, "Given name is required.");
        for (String k : new String[]{"givenName", "familyName", "title", "organization", "websiteURL", "phoneNumber", "bio", "pictureURL"})
            if (b.has(k)) a.add(k, b.get(k).deepCopy());
        bumpVersion(a);
        return profile(a);
    }

    static JsonObject addEmail(Req r) {
        JsonObject a = r.user();
        String email = str(r.jobj(), "emailAddress");
        if (email == null || !email.contains("@")) throw new Http(400, "A valid e-mail address is required.");
        JsonObject owner = accountByEmail(email);
        if (owner != null && owner != a) throw new Http(409, "This e-mail address is in use.");
        JsonArray emails = a.getAsJsonArray("emailAddresses");
        if (find(emails, "emailAddress", email) == null) emails.add(obj("emailAddress", email.trim(), "isVerified", false));
        String code = issueCode(email.trim(), null, null, "addEmail", false);
        mail(email, "Confirm your e-mail address", "Open " + r.origin() + "/confirm/" + code, "addEmailCode", code);
        return null;
    }

    /** The link in an added address's confirmation mail, opened in a browser: the address is confirmed on its account. */
    static Resp confirmEmail(Req r) {
        Code c = codes.get(r.p(1));
        JsonObject a = c == null || !"addEmail".equals(c.purpose()) || c.expiresAt() < System.currentTimeMillis() ? null : accountByEmail(c.email());
        if (a == null) throw new Http(404, "This link is not valid.");
        find(a.getAsJsonArray("emailAddresses"), "emailAddress", c.email()).addProperty("isVerified", true);
        bumpVersion(a);
        codes.remove(r.p(1));
        return Services.html(200, "Address confirmed", "<p>" + Services.esc(c.email()) + " is confirmed. Return to the app.</p>");
    }

    static JsonObject deleteEmail(Req r) {
        JsonObject a = r.user();
        String email = r.q("emailAddress");
        if (email != null && email.equalsIgnoreCase(str(a, "emailAddress"))) throw new Http(400, "The primary address can't be removed.");
        JsonObject e = find(a.getAsJsonArray("emailAddresses"), "emailAddress", email);
        if (e == null) throw new Http(404, "No such address.");
        a.getAsJsonArray("emailAddresses").remove(e);
        return null;
    }

    static JsonObject communityDetails(Req r) {
        if (!"HigherLogic".equalsIgnoreCase(r.p(1))) throw new Http(404, "Unknown identity provider type");
        JsonObject c = find(communities, "provider", r.p(2));
        if (c == null) throw new Http(404, "Unknown community");
        return (JsonObject) Store.absolutize(pub(c), r.origin());
    }

    static JsonObject addExternalIdentity(Req r) {
        JsonObject a = r.user(), b = r.jobj();
        String auth = str(b, "auth"), provider = str(b, "provider");
        if (auth == null || str(b, "externalName") == null) throw new Http(400, "auth and externalName are required.");
        JsonArray ids = a.getAsJsonArray("externalIdentities");
        for (JsonObject x : objects(ids))
            if (auth.equals(str(x, "auth")) && Objects.equals(provider, str(x, "provider"))) { ids.remove(x); break; }
        JsonObject p = null;
        for (JsonObject x : objects(providers)) if (auth.equals(str(x, "auth")) && (provider == null || provider.equals(str(x, "provider")))) p = x;
        JsonObject id = obj("id", UUID.randomUUID().toString(), "name", p != null ? str(p, "name") : auth, "auth", auth, "provider", provider,
                "externalName", str(b, "externalName"), "externalKey", str(b, "externalKey"), "profileURL", str(b, "profileURL"));
        ids.add(id);
        bumpVersion(a);
        return id;
    }

    static JsonArray orgIdentities(JsonObject a, long orgId) {
        JsonArray out = new JsonArray();
        for (JsonObject x : objects(a.getAsJsonArray("_orgIdentities"))) if (lng(x, "_orgId") == orgId) out.add(pub(x));
        return out;
    }

    static JsonObject source(long sourceId) {
        for (JsonObject o : objects(orgs)) for (JsonObject s : objects(o.getAsJsonArray("identitySources")))
            if (lng(s, "sourceId") == sourceId) return s;
        throw new Http(404, "Unknown identity source");
    }

    static JsonObject describeForm(Req r) {
        r.user();
        JsonObject s = source(r.pl(1));
        JsonObject f = obj("sourceId", lng(s, "sourceId"), "organizationId", lng(s, "organizationId"), "title", str(s, "profileCardTitle"),
                "instructions", str(s, "emailInstructions"));
        JsonObject fields = s.getAsJsonObject("_form");
        for (String k : new String[]{"USERNAME", "PASSWORD", "GENERIC1", "GENERIC2"})
            f.add(k, fields != null && fields.has(k) ? fields.get(k).deepCopy() : obj("isVisible", false, "label", null, "isRequired", false, "keyboard", "Default"));
        return f;
    }

    /** Checks the posted form against the source's member list (the stand-in for the organization's own records). */
    static JsonObject authenticate(long sourceId, JsonObject b) {
        JsonObject s = source(sourceId);
        for (JsonObject m : objects(s.getAsJsonArray("_members"))) {
            boolean ok = true;
            for (String k : new String[]{"username", "password", "generic1", "generic2"})
                if (m.has(k) && !Objects.equals(str(m, k), str(b, k))) ok = false;
            if (ok) return m;
        }
        throw new Http(400, "These details don't match our records.");
    }

    static JsonArray addOrgIdentity(Req r) {
        JsonObject a = r.user();
        long sourceId = r.pl(1);
        JsonObject s = source(sourceId), m = authenticate(sourceId, r.jobj());
        long orgId = lng(s, "organizationId");
        JsonArray mine = a.getAsJsonArray("_orgIdentities");
        JsonObject x = null;
        for (JsonObject i : objects(mine)) if (Objects.equals(lng(i, "sourceID"), sourceId) && Objects.equals(str(i, "externalKey"), str(m, "externalKey"))) x = i;
        if (x == null) {
            x = obj("id", UUID.randomUUID().toString(), "sourceID", sourceId, "linkMethod", "Authentication", "externalKey", str(m, "externalKey"),
                    "authIdentifier", str(m, "username"), "emailAddress", str(m, "emailAddress"), "isActive", true, "_orgId", orgId);
            mine.add(x);
        }
        x.addProperty("isActive", true);
        return orgIdentities(a, orgId);
    }

    static JsonArray setIdentitiesActive(Req r, boolean active) {
        JsonObject a = r.user();
        long orgId = r.pl(1);
        JsonElement body = r.json();
        if (!body.isJsonArray()) throw new Http(400, "Expected an array of identity ids.");
        for (JsonElement id : body.getAsJsonArray()) {
            JsonObject x = find(a.getAsJsonArray("_orgIdentities"), "id", id.getAsString());
            if (x == null || lng(x, "_orgId") != orgId) continue;
            if (active) x.addProperty("isActive", true);
            else x.addProperty("isActive", false);
        }
        return orgIdentities(a, orgId);
    }

    static JsonObject putSelectedOrgs(Req r) {
        JsonObject a = r.user();
        JsonArray mine = a.getAsJsonArray("selectedOrgs");
        for (JsonObject s : objects(array(r.jobj(), "selectedOrgs"))) {
            Long orgId = lng(s, "organizationID");
            if (orgId == null || org(orgId) == null) continue;
            JsonObject x = find(mine, "organizationID", String.valueOf(orgId));
            if (x == null) mine.add(x = obj("organizationID", orgId));
            x.addProperty("isActive", bool(s, "isActive"));
            x.addProperty("updatedOn", Objects.toString(str(s, "updatedOn"), now()));
        }
        return obj("selectedOrgs", mine.deepCopy());
    }
}
