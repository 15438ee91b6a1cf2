/* Stand-in for the company's backend (the stub server): the money actions. */
package mn.btgt.manager.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class MoneyActions {
    static void register(StubServer s) {
        s.actions.put("compute_total", r -> computeTotal(s, r));
        s.actions.put("barimt_billing_send2", r -> billing(s, r));
        s.actions.put("history", r -> rows(s, r, "history", "shop", r.param("shop_id", "0"), null, null));
        s.actions.put("get_danshuulga", r -> statement(s, r));
        s.actions.put("report", r -> rows(s, r, "reports", null, null, r.param("day1", ""), r.param("day2", "")));
        s.actions.put("noatus_json", r -> rows(s, r, "receipts", null, null, r.param("day1", ""), r.param("day1", "")));
    }

    /** The device's rows of data[key] (shop matching, when given; day within day1..day2, when given). */
    static JSONArray rows(StubServer s, StubServer.Req r, String key, String shopKey, String shop, String day1, String day2) throws Exception {
        String asp = s.auth(r).optString("asp");
        JSONArray all = s.companyRows(key, asp), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            String day = row.optString("day");
            if (shopKey != null && !shop.equals(row.optString(shopKey))
                    || day1 != null && (day.compareTo(day1) < 0 || day.substring(0, Math.min(10, day.length())).compareTo(day2) > 0)) continue;
            out.put(new JSONObject(row.toString()));
        }
        return out;
    }

    /** The month's bill from the meter rows "key,label,begin,value|" and the extra quantities, at the company's tariff. */
    static JSONArray computeTotal(StubServer s, StubServer.Req r) throws Exception {
        JSONObject t = s.data.getJSONObject("tariffs").optJSONObject(s.auth(r).optString("asp"));
        if (t == null || shop(s, r.param("shop_id", "")) == null) return StubServer.error(1);
        double hot = 0, pur = 0;
        for (String row : r.param("zaalt", "").split("\\|")) {
            if (row.trim().isEmpty()) continue;
            String[] f = row.trim().split(",");
            double use = Double.parseDouble(f[3]) - Double.parseDouble(f[2]);
            if (use < 0) return StubServer.error(1);
            if (f[1].startsWith("H")) hot += use;
            else if (f[1].startsWith("P")) pur += use;
        }
        double xHot = num(r.param("changes_hot")), xPur = num(r.param("changes_pur")), xDus = num(r.param("changes_dus"));
        // unit prices are without VAT; the base charge and the receipt fee include it; the resource tax carries none
        double net = (hot + xHot) * t.getDouble("price_hot") + (pur + xPur) * t.getDouble("price_pur")
                + (hot + pur + xDus) * t.getDouble("price_dus");
        double resTax = round((hot + pur + xHot + xPur) * t.getDouble("res_tax"));
        double total = round(net * 1.1 + t.getInt("suuri") + t.getInt("barimt") + resTax);
        JSONObject o = new JSONObject().put("success", 1).put("error", 0).put("total", total).put("resTax", resTax)
                .put("price_hot", t.getDouble("price_hot")).put("price_pur", t.getDouble("price_pur")).put("price_dus", t.getDouble("price_dus"))
                .put("hot_ambul", (int) Math.round(xHot)).put("cold_ambul", (int) Math.round(xPur))
                .put("suuri", t.getInt("suuri")).put("barimt", t.getInt("barimt"))
                .put("sms", "Hot " + (hot + xHot) + " m3, cold " + (pur + xPur) + " m3, total " + total);
        return new JSONArray().put(o);
    }

    /** An e-receipt for the VAT-inclusive amount sent, stored with the issued receipts. */
    static JSONArray billing(StubServer s, StubServer.Req r) throws Exception {
        JSONObject dev = s.auth(r), comp = s.company(dev);
        String code = r.param("code", "");
        if (comp == null || code.isEmpty() || !code.equals(comp.optString("PayCode"))) return StubServer.error(2);
        double grand = num(r.param("grandtotal"));
        JSONObject shop = shop(s, r.param("shop_id", ""));
        if (grand <= 0 || shop == null) return StubServer.error(1);
        String value = r.param("value", shop.optString("name"));
        JSONObject o = receipt(s, dev, grand, r.param("rd", ""), code, value, r.param("phone", ""),
                value + "\n1 x " + fmt(grand) + " = " + fmt(grand));
        return new JSONArray().put(new JSONObject(o.toString()).put("success", 1).put("error", 0));
    }

    /** Issues and keeps (data "receipts") one e-receipt of grand, VAT included; also for the sell actions. */
    static synchronized JSONObject receipt(StubServer s, JSONObject dev, double grand, String rd, String code, String value,
                                           String phone, String rows) throws Exception {
        JSONArray all = s.list("receipts");
        int n = all.length() + 1;
        Date now = new Date();
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now);
        double noat = round(grand - grand / 1.1);
        String ddtd = String.format(Locale.US, "%020d%013d", now.getTime(), n);
        String loto = "AB" + String.format(Locale.US, "%08d", (now.getTime() / 1000 + n) % 100000000);
        JSONObject o = new JSONObject().put("asp", dev.optString("asp")).put("day", date.substring(0, 10)).put("date", date)
                .put("rd", rd).put("code", code).put("value", value).put("title", date.substring(0, 16) + " #" + n)
                .put("loto", loto).put("ddtd", ddtd).put("qrdata", ddtd + ":" + fmt(grand) + ":" + loto)
                .put("total", grand).put("qty", 1).put("noat", noat).put("nhat", 0.0).put("phone", phone)
                .put("phead", "E-receipt #" + n + "\n" + date + (rd.isEmpty() ? "" : "\nRD: " + rd))
                .put("prows", rows).put("pfoot", "VAT: " + fmt(noat) + "\nTotal: " + fmt(grand));
        all.put(o);
        return o;
    }

    /** The statement rows, oldest first, each with the running balance. */
    static JSONArray statement(StubServer s, StubServer.Req r) throws Exception {
        String shop = r.param("shop_id", "0");
        JSONArray in = rows(s, r, "statement", shop.equals("0") ? null : "shop", shop, null, null), out = new JSONArray();
        double bal = 0;
        for (int i = 0; i < in.length(); i++) {
            JSONObject row = in.getJSONObject(i);
            bal += row.getDouble("amt");
            out.put(new JSONObject().put("hdr", row.getString("day") + " " + fmt(row.getDouble("amt")))
                    .put("amt", row.getDouble("amt")).put("text", row.getString("text") + "\nBalance: " + fmt(bal)));
        }
        return out;
    }

    static JSONObject shop(StubServer s, String id) {
        JSONArray shops = s.data.optJSONArray("shops");
        for (int i = 0; shops != null && i < shops.length(); i++)
            if (String.valueOf(shops.optJSONObject(i).optInt("id")).equals(id)) return shops.optJSONObject(i);
        return null;
    }

    static double num(String v) {
        try { return v == null ? 0 : Double.parseDouble(v); } catch (NumberFormatException e) { return 0; }
    }

    static double round(double v) { return Math.round(v * 100) / 100.0; }

    static String fmt(double v) { return String.format(Locale.US, "%,.2f", v); }
}
