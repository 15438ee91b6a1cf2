/* Stand-in for the company's backend (the stub server): the login and home actions. */
package mn.btgt.manager.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class LoginActions {
    static void register(StubServer s) {
        s.actions.put("pass", r -> pass(s, r));
        s.actions.put("sudalgaa", r -> { s.auth(r); return array(s, "sudalgaa"); });
        s.actions.put("messages", r -> rows(s, "messages", s.auth(r).optString("asp"), "id", "type", "cdate", "fromName", "content"));
        s.actions.put("set_shopdata_json", r -> shops(s, r));
        s.actions.put("photo_upload_new", r -> photo(s, r));
        s.actions.put("card_register", r -> cardRegister(s, r));
        s.actions.put("card_search", r -> cardSearch(s, r));
        s.actions.put("get_nfcdata", r -> rows(s, "cards", s.auth(r).optString("asp"), "id", "num", "job", "fname", "lname"));
    }

    /** Registration and the periodic settings check: the device's company settings, its company list and locations. */
    private static Object pass(StubServer s, StubServer.Req r) throws Exception {
        JSONObject d = s.device(r);
        if (d == null) return StubServer.error(-11);
        if (d.optInt("banned") == 1) return StubServer.error(-7);
        JSONObject company = s.company(d);
        if (company == null) return StubServer.error(900);
        JSONObject row = new JSONObject(company.toString()).put("success", 1).put("error", 0).put("asp", d.optString("asp"));
        StringBuilder comlist = new StringBuilder();
        JSONArray ds = s.data.getJSONArray("devices");
        for (int i = 0; i < ds.length(); i++) {
            JSONObject other = ds.getJSONObject(i), c = s.company(other);
            if (other.optString("imei").equals(d.optString("imei")) && other.optInt("banned") == 0 && c != null)
                comlist.append(comlist.length() > 0 ? "|" : "").append(other.optString("asp")).append(":x").append(c.optString("comp"));
        }
        row.put("comlist", comlist.toString());
        // Error 5: nothing changed since this device last asked.
        String version = String.valueOf(row.toString().hashCode());
        boolean unchanged = version.equals(d.optString("seen"));
        d.put("seen", version);
        if ("1".equals(r.param("check_update")) && unchanged) return StubServer.error(5);
        return new JSONArray().put(row);
    }

    /** Stores edited shops and new ones (negative local ids get server ids, under the device's company); answers the id pairs. */
    private static Object shops(StubServer s, StubServer.Req r) throws Exception {
        String asp = s.auth(r).optString("asp");
        JSONArray in = new JSONArray(r.param("json_str", "[]")), shops = s.list("shops"), out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject shop = in.getJSONObject(i), stored = null;
            int max = 0;
            for (int j = 0; j < shops.length(); j++) {
                max = Math.max(max, shops.getJSONObject(j).optInt("id"));
                if (shops.getJSONObject(j).optInt("id") == shop.getInt("id")) stored = shops.getJSONObject(j);
            }
            if (stored == null)
                shops.put(stored = new JSONObject().put("asp", asp).put("id", shop.getInt("id") > 0 ? shop.getInt("id") : max + 1));
            for (String k : new String[]{"name", "code", "lat", "lng", "longstr"}) stored.put(k, shop.opt(k));
            out.put(new JSONObject().put("oldID", shop.getInt("id")).put("newID", stored.getInt("id")));
        }
        return out;
    }

    private static Object photo(StubServer s, StubServer.Req r) throws Exception {
        JSONObject d = s.auth(r);
        if (r.param("fdata", "").isEmpty()) return StubServer.error(1);
        JSONObject p = new JSONObject().put("asp", d.optString("asp"));
        for (String k : new String[]{"fid", "shop_id", "ftype", "ftime", "fdata"}) p.put(k, r.param(k, ""));
        s.list("photos").put(p);
        return new JSONArray().put(new JSONObject().put("success", 1).put("error", 0));
    }

    /** A card read log (cardLog) is kept; a card number with its tag (cardno, cardTag) is registered. */
    private static Object cardRegister(StubServer s, StubServer.Req r) throws Exception {
        String asp = s.auth(r).optString("asp");
        JSONObject reply = new JSONObject().put("next", "").put("close", 0);
        if (r.param("cardLog") != null) {
            JSONArray log = new JSONArray(r.param("cardLog"));
            for (int i = 0; i < log.length(); i++) s.list("cardlog").put(log.getJSONObject(i).put("asp", asp));
            return new JSONArray().put(reply.put("msg", log.length() + " card reads logged"));
        }
        String num = r.param("cardno", ""), tag = r.param("cardTag", "");
        JSONObject card = find(s, asp, "num", num);
        if (num.isEmpty() || tag.isEmpty() || find(s, asp, "tag", tag) != null && find(s, asp, "tag", tag) != card)
            return new JSONArray().put(reply.put("msg", "Card " + num + " was not registered"));
        if (card == null) s.list("cards").put(card = new JSONObject().put("asp", asp).put("id", s.list("cards").length() + 1)
                .put("num", num).put("job", "").put("fname", "").put("lname", ""));
        card.put("tag", tag);
        return new JSONArray().put(reply.put("msg", "Card " + num + " registered").put("close", 1).put("next", Long.parseLong(num) + 1 + ""));
    }

    private static Object cardSearch(StubServer s, StubServer.Req r) throws Exception {
        JSONObject card = find(s, s.auth(r).optString("asp"), "tag", r.param("tag", ""));
        return new JSONArray().put(card == null ? new JSONObject().put("close", 0).put("msg", "Card not registered")
                : new JSONObject().put("close", 1).put("num", card.getString("num")).put("msg", "Card " + card.getString("num")));
    }

    private static JSONObject find(StubServer s, String asp, String key, String value) throws Exception {
        JSONArray cards = s.list("cards");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject c = cards.getJSONObject(i);
            if (c.optString("asp").equals(asp) && !value.isEmpty() && c.optString(key).equals(value)) return c;
        }
        return null;
    }

    /** The rows of data[key] that belong to the company asp, with the given fields. */
    private static JSONArray rows(StubServer s, String key, String asp, String... fields) throws Exception {
        JSONArray all = s.companyRows(key, asp), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i), o = new JSONObject();
            for (String f : fields) o.put(f, row.opt(f));
            out.put(o);
        }
        return out;
    }

    private static JSONArray array(StubServer s, String key) {
        JSONArray a = s.data.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }
}
