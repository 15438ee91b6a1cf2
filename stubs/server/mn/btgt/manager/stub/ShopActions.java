/* Stand-in for the company's backend (the stub server): the shops actions, computed from data.shops, data.plans, data.shop_sales and the uploaded data.activities. */
package mn.btgt.manager.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class ShopActions {
    static void register(StubServer s) {
        // The device's shops with their earlier sales/returns (sell, sell_act, rem, rem_act rows) and the plans.
        s.actions.put("tseguud", r -> {
            String asp = s.auth(r).optString("asp");
            JSONArray out = new JSONArray();
            for (JSONObject sh : shops(s, asp)) out.put(shopRow(sh));
            JSONArray sales = s.data.optJSONArray("shop_sales");
            for (int i = 0; sales != null && i < sales.length(); i++) {
                JSONObject a = sales.getJSONObject(i);
                if (shop(s, asp, a.getInt("shop_id")) == null || a.optInt("cancelled") == 1) continue;
                String kind = a.optString("act").equals("remove") ? "rem" : "sell";
                JSONArray lines = a.getJSONArray("lines");
                double total = 0;
                for (int j = 0; j < lines.length(); j++) {
                    JSONObject l = lines.getJSONObject(j);
                    JSONObject p = find(s.data.optJSONArray("products"), l.getInt("product_id"));
                    total += l.getDouble("amount") * l.getDouble("price") * (100 - l.optDouble("discount", 0)) / 100;
                    out.put(new JSONObject().put("data_type", kind).put("shop_id", a.getInt("shop_id"))
                            .put("product_id", l.getInt("product_id")).put("cat_id", p == null ? 0 : p.optInt("cat_id"))
                            .put("amount", l.getDouble("amount")).put("price", l.getDouble("price"))
                            .put("discount", l.optDouble("discount", 0)).put("bonus", l.optDouble("bonus", 0)));
                }
                out.put(new JSONObject().put("data_type", kind + "_act").put("order_id", a.getLong("order_id"))
                        .put("shop_id", a.getInt("shop_id")).put("type", a.optInt("type")).put("count", lines.length())
                        .put("total", total).put("comment", a.optString("comment")).put("moddate", a.getLong("moddate")));
            }
            JSONArray plans = s.data.optJSONArray("plans");
            for (int i = 0; plans != null && i < plans.length(); i++) {
                JSONObject p = plans.getJSONObject(i);
                if (!p.optString("asp").equals(asp)) continue;
                out.put(new JSONObject().put("data_type", "plan").put("id", p.getInt("id")).put("name", p.getString("name"))
                        .put("shops", p.optString("shops")).put("points", p.optString("points")));
            }
            return out;
        });
        // The shops within data.nearby_radius metres of lat/lng.
        s.actions.put("nearby_contacts", r -> {
            String asp = s.auth(r).optString("asp");
            double lat = Double.parseDouble(r.param("lat", "0")), lng = Double.parseDouble(r.param("lng", "0"));
            JSONArray out = new JSONArray();
            for (JSONObject sh : shops(s, asp))
                if (metres(lat, lng, sh.getDouble("lat"), sh.getDouble("lng")) <= s.data.optDouble("nearby_radius", 1000))
                    out.put(shopRow(sh));
            return out;
        });
        s.actions.put("add_newshop", r -> {
            String asp = s.auth(r).optString("asp");
            JSONArray all = s.data.optJSONArray("shops");
            if (all == null) s.data.put("shops", all = new JSONArray());
            int id = 100;
            for (int i = 0; i < all.length(); i++) id = Math.max(id, all.getJSONObject(i).getInt("id"));
            all.put(new JSONObject().put("id", ++id).put("asp", asp).put("name", r.param("name", ""))
                    .put("lat", Double.parseDouble(r.param("lat", "0"))).put("lng", Double.parseDouble(r.param("lng", "0")))
                    .put("longstr", "noat_rd:" + r.param("rd", "")));
            return new JSONArray().put(new JSONObject().put("shop_id", id));
        });
        s.actions.put("update_gps_info", r -> {
            JSONObject sh = shop(s, s.auth(r).optString("asp"), Integer.parseInt(r.param("shopId", "0")));
            if (sh == null) return StubServer.error(1);
            sh.put("lat", Double.parseDouble(r.param("lat"))).put("lng", Double.parseDouble(r.param("lng")));
            return new JSONArray().put(new JSONObject().put("success", 1).put("error", 0));
        });
        // The shop's counters: the data's figures plus what the devices uploaded for it since.
        s.actions.put("tseg_score", r -> {
            String asp = s.auth(r).optString("asp");
            int id = Integer.parseInt(r.param("shopId", "0"));
            JSONObject sh = shop(s, asp, id);
            if (sh == null) return StubServer.error(1);
            double sale = sh.optDouble("borluulalt", 0), order = sh.optDouble("zahialga", 0), debt = sh.optDouble("balance", 0);
            int basket = sh.optInt("basket");
            JSONArray up = s.data.optJSONArray("activities");
            for (int i = 0; up != null && i < up.length(); i++) {
                JSONObject a = up.getJSONObject(i);
                if (a.optInt("shop_id") != id || !a.optString("asp").equals(asp) || a.optInt("cancelled") == 1) continue;
                double total = a.optDouble("total", 0);
                switch (a.optString("act")) {
                    case "sell": sale += total; debt += total; break;
                    case "order": order += total; break;
                    case "payment": debt -= total; break;
                    case "basket": // costomer_rd is "<taken>btgt<given>"
                        String[] q = a.optString("costomer_rd").split("btgt");
                        if (q.length == 2) basket += Integer.parseInt(q[1].trim()) - Integer.parseInt(q[0].trim());
                        break;
                }
            }
            double credit = sh.optDouble("credit", 0);
            return new JSONArray().put(new JSONObject().put("success", 1).put("sale", sale).put("order", order)
                    .put("credit", credit).put("bal", Math.max(0, credit - debt)).put("basket", basket));
        });
    }

    private static java.util.List<JSONObject> shops(StubServer s, String asp) {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONArray all = s.companyRows("shops", asp);
        for (int i = 0; i < all.length(); i++) out.add(all.optJSONObject(i));
        return out;
    }

    private static JSONObject shop(StubServer s, String asp, int id) {
        for (JSONObject sh : shops(s, asp)) if (sh.optInt("id") == id) return sh;
        return null;
    }

    private static JSONObject find(JSONArray rows, int id) {
        for (int i = 0; rows != null && i < rows.length(); i++) if (rows.optJSONObject(i).optInt("id") == id) return rows.optJSONObject(i);
        return null;
    }

    private static JSONObject shopRow(JSONObject sh) throws Exception {
        return new JSONObject().put("data_type", "shop").put("id", sh.getInt("id")).put("name", sh.getString("name"))
                .put("lat", sh.getDouble("lat")).put("lng", sh.getDouble("lng")).put("discount", sh.optDouble("discount", 0))
                .put("color", sh.optInt("color")).put("color2", sh.optInt("color2")).put("priceID", sh.optInt("priceID"))
                .put("order", sh.optInt("order")).put("balance", sh.optDouble("balance", 0))
                .put("borluulalt", sh.optDouble("borluulalt", 0)).put("zahialga", sh.optDouble("zahialga", 0))
                .put("longstr", sh.optString("longstr"));
    }

    /** Great-circle distance in metres (haversine). */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
