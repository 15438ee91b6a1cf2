/* Stand-in for the company's backend (the stub server): the shop info actions. */
package mn.btgt.manager.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class InfoActions {
    static void register(StubServer s) {
        // The device company's shop of that id, as the info screen reads it; none for an unknown id.
        s.actions.put("get_shopinfo", r -> {
            String asp = s.auth(r).optString("asp");
            JSONArray shops = s.companyRows("shops", asp), out = new JSONArray();
            for (int i = 0; i < shops.length(); i++) {
                JSONObject sh = shops.getJSONObject(i);
                if (!String.valueOf(sh.optInt("id")).equals(r.param("shop_id"))) continue;
                out.put(new JSONObject().put("id", sh.getInt("id")).put("name", sh.getString("name"))
                        .put("lat", sh.getDouble("lat")).put("lng", sh.getDouble("lng")).put("discount", sh.optDouble("discount", 0))
                        .put("color", sh.optInt("color")).put("priceID", sh.optInt("priceID")).put("order", sh.optInt("order"))
                        .put("balance", sh.optDouble("balance", 0)).put("borluulalt", sh.optDouble("borluulalt", 0))
                        .put("zahialga", sh.optDouble("zahialga", 0)).put("longstr", sh.optString("longstr")));
            }
            return out;
        });
    }
}
