/*
 * Represents a named, totalled group of products whose contents are kept as JSON text.
 * `getProducts` parses `_jsonstr` afresh on each call and returns the result, or null when parsing
 * fails. The `products` array filled by `addProduct` and `setProducts` is kept separately from
 * `_jsonstr` and is not read by `getProducts`. Only the four-argument constructor creates that
 * array.
 */
package mn.btgt.manager.database;

import android.util.Log;

import org.json.JSONArray;

public class ProductSet {
    int _id;
    String _name, _jsonstr;
    Double _total;
    JSONArray products;

    // Empty constructor
    public ProductSet() {
    }

    // constructor
    public ProductSet(int id, String name, String jsonstr, Double total) {
        this._id = id;
        this._name = name;
        this._jsonstr = jsonstr;
        this._total = total;
        products = new JSONArray();
    }

    /**
     * `JSONArray.put` appends the `Product` object itself, not a JSON form of its fields.
     */
    public void addProduct(Product p) {
        products.put(p);
    }

    // getting name
    public String get_name() {
        return this._name;
    }

    // setting name
    public void set_name(String name) {
        this._name = name;
    }

    public void set_id(int id) {
        this._id = id;
    }

    public int get_id() {
        return this._id;
    }

    /**
     * `obj` stays null unless parsing succeeds. Any `Throwable` from the parse is caught and
     * logged along with the raw text.
     */
    public JSONArray getProducts() {
        JSONArray obj = null;
        String json = _jsonstr;
        try {
            obj = new JSONArray(json);
            // Writes the whole parsed array to the debug log on every successful call.
            Log.d("My App", obj.toString());
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: \"" + json + "\"");
            return obj;
        }

        return obj;
    }

    public void setProducts(JSONArray products) {
        this.products = products;
    }

    // getting jsonstr
    public String get_jsonstr() {
        return this._jsonstr;
    }

    // setting jsonstr
    public void set_jsonstr(String jsonstr) {
        this._jsonstr = jsonstr;
    }
    //getting total
    public Double get_total() {
        return this._total;
    }
    // setting total
    public void set_total(Double total) {
        this._total = total;
    }
}
