/* Stand-in for the company's backend (the stub server): the product catalogue actions baraa80 and product_addedit. */
package mn.btgt.manager.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

class ProductActions {
    static void register(StubServer s) {
        // The device company's six-part catalogue: change stamp, price categories, product categories, the products
        // from "start" (default 0) at most "size" of them (default all), sets, keywords.
        s.actions.put("baraa80", r -> {
            String asp = s.auth(r).optString("asp");
            JSONObject d = s.data;
            JSONArray all = s.companyRows("products", asp), page = new JSONArray(), sets = new JSONArray();
            int start = Integer.parseInt(r.param("start", "0"));
            int end = r.param("size") == null ? all.length() : Math.min(all.length(), start + Integer.parseInt(r.param("size")));
            for (int i = start; i < end; i++) page.put(all.get(i));
            JSONArray ds = s.companyRows("product_sets", asp);
            for (int i = 0; i < ds.length(); i++) {
                JSONObject set = ds.getJSONObject(i);
                JSONArray items = set.getJSONArray("items");
                double total = 0;
                for (int j = 0; j < items.length(); j++) {
                    JSONObject it = items.getJSONObject(j);
                    String dis = it.optString("discount");
                    total += it.getDouble("qty") * it.getDouble("price") * (100 - (dis.isEmpty() ? 0 : Double.parseDouble(dis))) / 100;
                }
                sets.put(new JSONObject().put("id", set.getInt("id")).put("name", set.getString("name"))
                        .put("jsonstr", items.toString()).put("price", total));
            }
            return new JSONArray().put(d.optString("catalogue_change")).put(s.companyRows("price_cats", asp))
                    .put(s.companyRows("product_cats", asp)).put(page).put(sets).put(s.companyRows("keywords", asp));
        });
        // json_str {cat,name,code,barcode,price,order,discount,priceData,showhide,info,save:"new"|"update",id}: the device
        // company's product of that id is updated; a new one takes an id no company uses.
        s.actions.put("product_addedit", r -> {
            String asp = s.auth(r).optString("asp");
            JSONObject in = new JSONObject(r.param("json_str", "{}"));
            JSONArray all = s.data.getJSONArray("products");
            JSONObject p = null;
            int id = in.optInt("id", -1), max = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject row = all.getJSONObject(i);
                max = Math.max(max, row.getInt("id"));
                if (row.getInt("id") == id && row.optString("asp").equals(asp)) p = row;
            }
            if ("update".equals(in.optString("save")) && p == null)
                return new JSONArray().put(StubServer.error(1).getJSONObject(0).put("newID", 0).put("error_msg", "no product #" + id));
            if (p == null) {
                p = new JSONObject().put("asp", asp).put("id", id = max + 1).put("photo", "").put("bagts", 1).put("balance", 0);
                all.put(p);
            }
            p.put("cat_id", in.getInt("cat")).put("name", in.getString("name")).put("code", in.getString("code"))
                    .put("barcode", in.optString("barcode")).put("price", in.getDouble("price")).put("order", in.optInt("order"))
                    .put("discount", in.optDouble("discount", 0)).put("price_data", in.optString("priceData", "{}"))
                    .put("showhide", in.optString("showhide", "{}")).put("info", in.optString("info"));
            s.data.put("catalogue_change", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            return new JSONArray().put(new JSONObject().put("success", 1).put("error", 0).put("newID", id));
        });
    }
}
