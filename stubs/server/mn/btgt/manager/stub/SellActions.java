/* Stand-in for the company's backend (the stub server): the sell actions (uploads, order cancel, preview, card, loan code) and the ebarimt merchant lookup. */
package mn.btgt.manager.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Random;

class SellActions {
    private static final Random RANDOM = new Random();

    static void register(StubServer s) {
        s.actions.put("upload_activity_data_json2", r -> upload(s, r, true));
        s.actions.put("upload_activity_one", r -> upload(s, r, false));
        s.actions.put("upload_activity_data_json2_check", r -> check(s, r));
        s.actions.put("check_card", r -> card(s, r));
        s.actions.put("zeelGenerateCode", r -> loanCode(s, r));
        s.actions.put("merchant_info", r -> merchant(s, r));
    }

    /**
     * Keeps the activities sent (data "activities", with the device's asp), cancels the orders asked for, gives each
     * order a server id and each sale an e-receipt; answers a status row, then (rows) the receipt and order rows.
     */
    static synchronized JSONArray upload(StubServer s, StubServer.Req r, boolean rows) throws Exception {
        JSONObject dev = s.auth(r);
        String asp = dev.optString("asp");
        JSONArray acts;
        try {
            acts = new JSONArray(r.param("json_activity", "[]"));
        } catch (JSONException e) {
            return new JSONArray().put(new JSONObject().put("success", 0).put("error", 1).put("msg", "json_activity is not a list"));
        }
        keep(s, "photo_comments", r.param("json_photo_comments"), asp);
        keep(s, "card_log", r.param("cardLog"), asp);
        JSONArray stored = s.list("activities"), out = new JSONArray();
        int result = 1;
        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.getJSONObject(i).put("asp", asp);
            String act = a.optString("act");
            JSONObject old = a.optLong("order_id") > 0 ? order(s, asp, a.optLong("order_id")) : null;
            if (act.equals("cancel")) {
                if (old == null || old.optInt("cancelled") == 1 || old.optInt("shop_id") != a.optInt("shop_id")) result = 0;
                else old.put("cancelled", 1);
                continue;
            }
            if (act.equals("order") || act.equals("myord")) {
                if (old != null && old.optInt("cancelled") == 1) {
                    out.put(orderRow(a, a.optLong("order_id"), 1));
                    continue;
                }
                long id = old != null ? a.optLong("order_id") : nextOrderId(s);
                if (old != null && old.has("serv_id")) stored.remove(index(stored, old));
                out.put(orderRow(a.put("serv_id", id), id, 0));
            }
            stored.put(a);
            if ((act.equals("sell") || act.equals("mysal")) && a.has("list")) {
                JSONObject shop = MoneyActions.shop(s, a.optString("shop_id"));
                String name = a.optString("costomer_name").isEmpty() && shop != null ? shop.optString("name") : a.optString("costomer_name");
                StringBuilder lines = new StringBuilder();
                double grand = total(s, a, lines);
                if (grand <= 0) continue;
                JSONObject comp = s.company(dev);
                JSONObject o = MoneyActions.receipt(s, dev, grand, a.optString("costomer_rd"), comp == null ? "" : comp.optString("PayCode"),
                        name, "", lines.toString().trim());
                out.put(new JSONObject(o.toString()).put("type", "noat").put("cus_title", name).put("cus_rd", a.optString("costomer_rd")));
            }
        }
        JSONArray answer = new JSONArray().put(new JSONObject().put("success", 1).put("error", 0).put("result", result));
        for (int i = 0; rows && i < out.length(); i++) answer.put(out.get(i));
        return answer;
    }

    /** The receipt the server would issue for each activity, as text, without keeping anything. */
    static JSONArray check(StubServer s, StubServer.Req r) throws Exception {
        s.auth(r);
        JSONArray acts = new JSONArray(r.param("json_activity", "[]")), out = new JSONArray();
        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.getJSONObject(i);
            JSONArray list = a.optJSONArray("list");
            String bad = list == null || list.length() == 0 ? "No products" : null;
            for (int j = 0; bad == null && j < list.length(); j++)
                if (product(s, list.getJSONObject(j).optInt("product_id")) == null)
                    bad = "Unknown product " + list.getJSONObject(j).optInt("product_id");
            if (bad != null) {
                out.put(new JSONObject().put("success", 0).put("error", 1).put("msg", bad));
                continue;
            }
            StringBuilder lines = new StringBuilder();
            double grand = total(s, a, lines);
            out.put(new JSONObject().put("success", 1).put("error", 0)
                    .put("body", lines + (a.optDouble("discount") > 0 ? "Discount: " + a.optDouble("discount") + "%\n" : "") + "Total: " + MoneyActions.fmt(grand)));
        }
        return out;
    }

    /** The shop a loyalty card (data "sell_cards") belongs to, with its price list, discount, address and the card's balance. */
    static JSONArray card(StubServer s, StubServer.Req r) throws Exception {
        s.auth(r);
        JSONObject row = new JSONObject().put("success", 1).put("error", 0).put("shop_id", 0);
        JSONArray cards = s.data.optJSONArray("sell_cards");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            JSONObject c = cards.getJSONObject(i);
            JSONObject shop = MoneyActions.shop(s, c.optString("shop_id"));
            if (shop == null || !c.optString("cardno").equalsIgnoreCase(r.param("cardno", ""))) continue;
            String address = "";
            for (String f : shop.optString("longstr").split("\\^")) if (f.startsWith("address:")) address = f.substring(8);
            row.put("shop_id", shop.getInt("id")).put("name", shop.optString("name")).put("priceID", shop.optInt("priceID"))
                    .put("discount", (int) shop.optDouble("discount")).put("address", address).put("balance", c.optInt("balance"));
        }
        return new JSONArray().put(row);
    }

    /** a=code: a one-time code for a loan within the shop's credit and below the bill; a=set: grants it when the code matches. */
    static synchronized JSONObject loanCode(StubServer s, StubServer.Req r) throws Exception {
        String asp = s.auth(r).optString("asp");
        double zeel = MoneyActions.num(r.param("zeel")), total = MoneyActions.num(r.param("total"));
        JSONArray codes = s.list("zeel_codes");
        JSONObject no = new JSONObject().put("success", 0);
        if ("set".equals(r.param("a"))) {
            for (int i = 0; i < codes.length(); i++) {
                JSONObject c = codes.getJSONObject(i);
                if (c.optString("asp").equals(asp) && c.optString("shop_id").equals(r.param("sid")) && c.optString("t").equals(r.param("t"))
                        && c.optString("status").equals("sent") && c.optString("code").equals(r.param("code"))) {
                    c.put("status", "granted");
                    return new JSONObject().put("success", 1);
                }
            }
            return no.put("msg", "Wrong loan code");
        }
        JSONObject shop = MoneyActions.shop(s, r.param("sid", ""));
        if (shop == null || zeel <= 0 || zeel >= total || zeel > shop.optDouble("credit", 0))
            return no.put("msg", "Loan not allowed: the limit is " + MoneyActions.fmt(shop == null ? 0 : shop.optDouble("credit", 0)));
        String code = String.format(Locale.US, "%06d", 100000 + RANDOM.nextInt(900000));
        codes.put(new JSONObject().put("asp", asp).put("shop_id", r.param("sid")).put("oid", r.param("oid")).put("t", r.param("t"))
                .put("zeel", zeel).put("total", total).put("code", code).put("status", "sent"));
        return new JSONObject().put("success", 1).put("code", code).put("zeel", zeel);
    }

    /** The ebarimt taxpayer register (data "merchants") by register number. */
    static JSONObject merchant(StubServer s, StubServer.Req r) throws Exception {
        JSONArray all = s.data.optJSONArray("merchants");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (m.optString("regno").equals(r.param("regno", "").trim()))
                return new JSONObject().put("found", true).put("name", m.optString("name"))
                        .put("vatpayer", m.optBoolean("vatpayer")).put("citypayer", m.optBoolean("citypayer"));
        }
        return new JSONObject().put("found", false).put("name", "").put("vatpayer", false).put("citypayer", false);
    }

    /** The activity's amount to pay (line discounts, then the activity's discount), its lines written into text. */
    private static double total(StubServer s, JSONObject a, StringBuilder text) {
        JSONArray list = a.optJSONArray("list");
        double sum = 0;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject l = list.optJSONObject(i);
            JSONObject p = product(s, l.optInt("product_id"));
            double row = l.optDouble("qty", 0) * l.optDouble("price", 0) * (100 - l.optDouble("discount", 0)) / 100;
            sum += row;
            text.append(p == null ? "#" + l.optInt("product_id") : p.optString("name")).append('\n')
                    .append(MoneyActions.fmt(l.optDouble("qty", 0))).append(" x ").append(MoneyActions.fmt(l.optDouble("price", 0)))
                    .append(l.optDouble("discount", 0) > 0 ? " -" + l.optDouble("discount") + "%" : "")
                    .append(" = ").append(MoneyActions.fmt(row)).append('\n');
        }
        return MoneyActions.round(sum * (100 - a.optDouble("discount", 0)) / 100);
    }

    /** The device's order with this server id: an uploaded one (serv_id) or one of data "shop_sales" (order_id). */
    private static JSONObject order(StubServer s, String asp, long id) {
        for (String key : new String[]{"activities", "shop_sales"}) {
            JSONArray all = s.data.optJSONArray(key);
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject o = all.optJSONObject(i);
                if (o.optString("asp").equals(asp) && o.optLong(key.equals("activities") ? "serv_id" : "order_id") == id) return o;
            }
        }
        return null;
    }

    private static long nextOrderId(StubServer s) {
        long max = 10000;
        for (String key : new String[]{"activities", "shop_sales"}) {
            JSONArray all = s.data.optJSONArray(key);
            for (int i = 0; all != null && i < all.length(); i++)
                max = Math.max(max, Math.max(all.optJSONObject(i).optLong("serv_id"), all.optJSONObject(i).optLong("order_id")));
        }
        return max + 1;
    }

    private static JSONObject orderRow(JSONObject a, long id, int del) throws JSONException {
        return new JSONObject().put("type", "order").put("shop", a.optLong("shop_id")).put("serv_id", id).put("del", del);
    }

    private static JSONObject product(StubServer s, int id) {
        JSONArray all = s.data.optJSONArray("products");
        for (int i = 0; all != null && i < all.length(); i++) if (all.optJSONObject(i).optInt("id") == id) return all.optJSONObject(i);
        return null;
    }

    private static int index(JSONArray all, JSONObject o) {
        for (int i = 0; i < all.length(); i++) if (all.opt(i) == o) return i;
        return -1;
    }

    private static void keep(StubServer s, String key, String json, String asp) throws JSONException {
        if (json == null || json.trim().isEmpty()) return;
        JSONArray in = new JSONArray(json), all = s.list(key);
        for (int i = 0; i < in.length(); i++) all.put(in.getJSONObject(i).put("asp", asp));
    }
}
