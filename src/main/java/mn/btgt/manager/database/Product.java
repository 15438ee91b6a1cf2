/*
 * Holds one catalogue item for the manager app: a base price, per-category prices and visibility
 * flags in two maps, quantity, discount, bonus and stock balances. Price category 0 always means
 * the base `_price` field. Every other category id lives in `pricecat`. Balances come from
 * `_balance`, or from an indexed entry of a pipe-separated string once `set_balanceStr` has stored
 * a non-empty value and switched on `_multiBal`. `clone` refills the quantity, price, discount and
 * bonus from a `ProductAmount` line.
 */
package mn.btgt.manager.database;

import android.util.Log;

import java.util.HashMap;

public class Product {
    int _id;
    String _key;
    String _name;
    double _qty, _price;
    int _cat_id, _status;
    String _extra;
    /**
     * Keyed by price category id. Id 0 is never stored here, because `set_price_cat` routes it to
     * `_price`.
     */
    HashMap<Integer, Double> pricecat = new HashMap<Integer, Double>();
    /**
     * Holds only ids whose show flag is true, so the presence of a key is what means "shown".
     */
    HashMap<Integer, Boolean> priceshow = new HashMap<Integer, Boolean>();
    double _discount;
    String _photo, _priceData, _desc, _showHide, _barcode, _balStr;
    /**
     * Boxed Boolean, defaulting to true rather than null.
     */
    Boolean _show = true;
    double _bonus, _balance, _balance_today;
    int _order_seq, _in_box;
    /**
     * Stays false until `set_balanceStr` gets a non-empty string or `set_multiBal` is called.
     */
    boolean _multiBal = false;
    public Product(){   }

    public int get_id() {
        return _id;
    }

    public String get_desc() {
        return _desc;
    }

    public void set_desc(String _desc) {
        this._desc = _desc;
    }

    public String get_key() {
        return _key;
    }

    public void set_key(String _key) {
        this._key = _key;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public double get_price() {
        return _price;
    }

    public void set_price(double _price) {
        this._price = _price;
    }

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public int get_cat_id() {
        return _cat_id;
    }

    public void set_cat_id(int _cat_id) {
        this._cat_id = _cat_id;
    }

    public int get_status() {
        return _status;
    }

    public void set_status(int _status) {
        this._status = _status;
    }

    public String get_extra() {
        return _extra;
    }

    public void set_extra(String _extra) {
        this._extra = _extra;
    }

    public double get_discount() {
        return _discount;
    }

    public void set_discount(double _discount) {
        this._discount = _discount;
    }

    public String get_photo() {
        return _photo;
    }

    public void set_photo(String _photo) {
        this._photo = _photo;
    }

    public String get_priceData() {
        return _priceData;
    }

    public void set_priceData(String _priceData) {
        this._priceData = _priceData;
    }

    public String get_showHide() {
        return _showHide;
    }

    public void set_showHide(String _showHide) {
        this._showHide = _showHide;
    }

    public Boolean get_show() {
        return _show;
    }

    public void set_show(Boolean _show) {
        this._show = _show;
    }

    public double get_qty() {
        return _qty;
    }

    public void set_qty(double _qty) {
        this._qty = _qty;
    }

    /**
     * `_discount` is a percentage. For example, qty 3, price 1000 and discount 10 give
     * 3*1000*90/100 = 2700. No rounding is applied here, unlike `ProductAmount.get_total`.
     */
    public double get_total() {
        return _qty * _price * (100 - _discount) / 100;
    }

    /**
     * Bonus units are added to the ordered quantity, so qty 10 with bonus 2 gives 12.
     */
    public double get_totalQTY() {
        return _qty + _bonus;
    }

    public int get_order_seq() {
        return _order_seq;
    }

    public void set_order_seq(int _order_seq) {
        this._order_seq = _order_seq;
    }

    public double get_bonus() {
        return _bonus;
    }

    public void set_bonus(double _bonus) {
        this._bonus = _bonus;
    }

    /**
     * Key 0 always returns `_balance`. For any other key, when `_multiBal` is on and `_balStr` is
     * non-empty, the string is split on a literal "|" (escaped for regex) and entry `key` is
     * parsed. For example, "5|12.5|0" with key 1 gives 12.5. Otherwise the method falls back to
     * `_balance`.
     */
    public double get_balance(int key) {
        if (key == 0) return _balance;
        Log.d("pro db", _name + " : " + _balStr);
        if (_multiBal) {
            if (_balStr != null && !_balStr.isEmpty() && _balStr.length() > 0) {
                String[] array = _balStr.split("\\|");
                return Double.parseDouble(array[key]);
            }
        }
        return _balance;
    }

    public void set_balance(double _balance) {
        this._balance = _balance;
    }

    public double get_balance_today() {
        return _balance_today;
    }

    public void set_balance_today(double _balance_today) {
        this._balance_today = _balance_today;
    }

    public void set_price_cat(Integer price_id, Double price) {
        // Comparing `price_id` with 0 unboxes it, so `price_id` must be non-null.
        if (price_id == 0) {
            this._price = price;
        } else {
            pricecat.put(price_id, price);
        }
    }

    /**
     * A non-zero id with no entry yields 0.0 rather than null.
     */
    public Double get_price_cat(Integer price_id) {
        if (price_id == 0) {
            return this._price;
        } else {
            if (pricecat.containsKey(price_id)) {
                return pricecat.get(price_id);
            }
            return 0.0;
        }
    }

    /**
     * Returns the live map itself, so the caller's edits change this product's prices.
     */
    public HashMap<Integer, Double> get_price_cat_list() {
        return pricecat;

    }


    /**
     * A false flag removes the id instead of storing false, which keeps `priceshow` free of false
     * values. `show` must be non-null, since the `if` unboxes it.
     */
    public void set_price_showhide(Integer price_id, Boolean show) {
        if (show) {
            priceshow.put(price_id, show);
        } else if (priceshow.containsKey(price_id)) {
            priceshow.remove(price_id);
        }

    }

    public Boolean get_price_show(Integer price_id) {
        if (priceshow.containsKey(price_id)) {
            return true;
        } else {
            return false;
        }
    }

    public HashMap<Integer, Boolean> get_showhideData() {
        return priceshow;
    }
    /**
     * Only these four values are taken. The amount arrives already rounded to two decimals by
     * `get_amount`, and all other fields keep their values.
     */
    public void clone(ProductAmount pa) {
        this.set_discount(pa.get_discount());
        this.set_price( pa.get_price());
        this.set_qty(pa.get_amount());
        this.set_bonus(pa.get_bonus());
    }

    public int get_in_box() {
        // An unset (0) or negative box size is reported as 1, so callers never get a size below 1.
        return _in_box<1 ? 1 : _in_box;
    }

    public void set_in_box(int _in_box) {
        this._in_box = _in_box;
    }

    public String get_barcode() {
        return _barcode;
    }

    public void set_barcode(String _barcode) {
        this._barcode = _barcode;
    }

    /**
     * Splits on "|", as get_balance does, and returns 0 for a negative or too-large key. _balStr
     * must have been set first, or split throws on null.
     */
    public double get_balKey(int key){
        String[] array = _balStr.split("\\|");
        if (key < 0 || array.length <= key) return 0;
        return Double.parseDouble(array[key]);
    }

    /**
     * Null or empty input is ignored, leaving the previous `_balStr` and `_multiBal` unchanged. A
     * true `_multiBal` is never reset here, only through `set_multiBal`.
     */
    public void set_balanceStr(String bal_str) {
        if (bal_str != null && !bal_str.isEmpty() && bal_str.length() > 0) {
            _multiBal = true;
            _balStr = bal_str;
        }
    }

    public String get_balanceStr() {
        return _balStr;
    }

    public boolean is_multiBal() {
        return _multiBal;
    }

    /**
     * Setting this false makes `get_balance` ignore `_balStr` and return `_balance` for every key.
     */
    public void set_multiBal(boolean _multiBal) {
        this._multiBal = _multiBal;
    }
}
