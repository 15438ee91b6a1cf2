/*
 * Represents one line of a shop transaction: product id, amount, unit price, percentage discount
 * and bonus, plus copied product details such as name, photo, box size and balances. Totals are
 * derived on demand. `get_totalF` gives the raw discounted value, while `get_total` and
 * `get_amount` round to two decimals. `_updated` starts false in both constructors and changes
 * only through `set_updated`. `clone` copies another line's core values through its getters, so
 * rounding and the box-size floor apply to the copy.
 */
package mn.btgt.manager.database;

public class ProductAmount {
    int _id, _shop_id;
    int _product_id;
    double _amount, _price, _bonus;
    String _extra, _action, _name, _info, _photo, _key;
    double _discount;
    int  _in_box;
    int _cat_id;
    double _balance, _balance_today;
    int _list_index;
    boolean _updated;
    String _barcode;
    // Empty constructor
    public ProductAmount(){
        _updated = false;
    }
    /**
     * Fills only the shop id and the action code. Every numeric field stays at its default of 0.
     */
    public ProductAmount(int shop_id, String act){
        _shop_id = shop_id;
        _action = act;
        _updated = false;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int get_shop_id() {
        return _shop_id;
    }

    public void set_shop_id(int _shop_id) {
        this._shop_id = _shop_id;
    }

    public int get_product_id() {
        return _product_id;
    }

    /**
     * Rounds to two decimals with `Math.round`. For example, a raw total of 12.345 becomes 1234.5,
     * rounds to 1235 and gives back 12.35.
     */
    public double get_total() {
        return Math.round(get_totalF() * 100) / 100d;
    }
    /**
     * For example, amount 2, price 150 and discount 10 give (100-10)/100*2*150 = 270.
     */
    public double get_totalF() {
        return (100 - _discount) / 100 * _amount * _price;
    }

    public void set_product_id(int _product_id) {
        this._product_id = _product_id;
    }

    public double get_amount() {
        // The stored amount keeps full precision and only the returned value is rounded, so 1.236
        // comes back as 1.24.
        return Math.round(_amount*100) / 100d;
    }

    public void set_amount(double _amount) {
        this._amount = _amount;
    }

    public double get_price() {
        return _price;
    }

    public void set_price(double _price) {
        this._price = _price;
    }

    public String get_extra() {
        return _extra;
    }

    public void set_extra(String _extra) {
        this._extra = _extra;
    }

    public String get_action() {
        return _action;
    }

    public void set_action(String _action) {
        this._action = _action;
    }

    public double get_discount() {
        return _discount;
    }

    public void set_discount(double discount) {
        this._discount = discount;
    }

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public double get_bonus() {
        return _bonus;
    }

    public void set_bonus(double _bonus) {
        this._bonus = _bonus;
    }

    public double get_balance() {
        return _balance;
    }

    public void set_balance(double balance) {
        this._balance = balance;
    }

    public double get_balance_today() {
        return _balance_today;
    }

    public void set_balance_today(double balance) {
        this._balance_today = balance;
    }

    public void set_info(String desc) {
        this._info = desc;
    }

    public String get_info() {
        return _info;
    }

    public int get_cat_id() {
        return _cat_id;
    }

    public void set_cat_id(int _cat_id) {
        this._cat_id = _cat_id;
    }

    public int get_list_index() {
        return _list_index;
    }

    public void set_list_index(int _list_index) {
        this._list_index = _list_index;
    }

    /**
     * Values are read through getters, so the copy gets the rounded amount and a box size of at
     * least 1. The id, category, today's balance, list index, key, barcode and `_updated` are not
     * copied.
     */
    public void clone(ProductAmount p){
        this._action = p.get_action();
        this._shop_id = p.get_shop_id();
        this._discount = p.get_discount();
        this._amount = p.get_amount();
        this._balance = p.get_balance();
        this._in_box = p.get_in_box();
        this._bonus = p.get_bonus();
        this._price = p.get_price();
        this._product_id = p.get_product_id();
        this._name = p.get_name();
        this._info = p.get_info();
        this._extra = p.get_extra();
        this._photo = p.get_photo();

    }


    public int get_in_box() {
        // A box size of 1 or less (including an unset 0) is reported as 1.
        return _in_box <= 1 ? 1 : _in_box;
    }

    public void set_in_box(int _in_box) {
        this._in_box = _in_box;
    }

    public String get_photo() {
        return _photo;
    }

    public void set_photo(String _photo) {
        this._photo = _photo;
    }

    public boolean is_updated() {
        return _updated;
    }

    public void set_updated (boolean _updated) {
        this._updated = _updated;
    }

    public String get_key() {
        return _key;
    }

    public void set_key(String _key) {
        this._key = _key;
    }

    public String get_barcode() {
        return _barcode;
    }

    public void set_barcode(String _barcode) {
        this._barcode = _barcode;
    }
}
