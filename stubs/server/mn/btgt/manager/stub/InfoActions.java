/* Stand-in for the company's backend (the stub server): the shop info actions. */
package mn.btgt.manager.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class InfoActions {
    static void register(StubServer s) {
        // One shop of the server's data, as the shop info screen reads it; none for an unknown id.
        s.actions.put("get_shopinfo", r -> {
            s.auth(r);
            JSONArray shops = s.data.optJSONArray("shops"), out = new JSONArray();
            for (int i = 0; shops != null && i < shops.length(); i++) {
                JSONObject shop = shops.getJSONObject(i);
                if (String.valueOf(shop.optInt("id")).equals(r.param("shop_id"))) out.put(shop);
            }
            return out;
        });
    }
}
