/*
 * Holds one activity record with its shop, quantity, prices, dates, order and product ids,
 * signature and contact strings, plus an updated flag. Most members are plain accessors. The
 * exceptions are get_comment and get_head, which turn null into an empty string, and the discount
 * pair: set_after_discount caps the percentage at 100 and get_after_total applies it to
 * total_price. In barcodeScan, an instance from ManagerDB.getMyActivity supplies the shop id and
 * action for the product and total queries.
 */
package mn.btgt.manager.database;

public class MyActivity{

    private int _shop_id;
    private long _quantity;
    private double total_price;
    private long _deliverdate;
    private String action;
    private int _type;
    private String _comment;
    private long _moddate;
    private String _rd;
	private long _order_id; 
	private int _product_set_id;
	private int _product_price_id;
	private int _local;
	private String _usersign;
	private String _shop_name;
	private String _phone;
	private String _head;
	private int _ploc;

	/**
	 * Percentage discount, at most 100 when set through set_after_discount.
	 */
	private double _after_discount;


	boolean _updated;



    public int get_shop_id() {
        return _shop_id;
    }

    public void set_shop_id(int _shop_id) {
        this._shop_id = _shop_id;
    }

    public long get_quantity() {
        return _quantity;
    }

    public void set_quantity(long _quantity) {
        this._quantity = _quantity;
    }

    public double getTotal_price() {
        return total_price;
    }

    public void setTotal_price(double total_price) {
        this.total_price = total_price;
    }

    public String get_action() {
        return action;
    }

    public void set_action(String action) {
        this.action = action;
    }

    public int get_type() {
        return _type;
    }

    public void set_type(int _type) {
        this._type = _type;
    }

    public String get_comment() {
        // Null reads as an empty string, but the field itself stays null.
        return _comment==null?"":_comment;
    }

    public void set_comment(String _comment) {
        this._comment = _comment;
    }

    public long get_moddate() {
        return _moddate;
    }

    public void set_moddate(long _moddate) {
        this._moddate = _moddate;
    }

    public long get_deliverdate() {
        return _deliverdate;
    }

    public void set_deliverdate(long _deliverdate) {
        this._deliverdate = _deliverdate;
    }

    public long get_order_id() {
        return _order_id;
    }

    public void set_order_id(long _order_id) {
        this._order_id = _order_id;
    }

    public int get_product_set_id() {
        return _product_set_id;
    }

    public void set_product_set_id(int _product_set_id) {
        this._product_set_id = _product_set_id;
    }

    public int get_product_price_id() {
        return _product_price_id;
    }

    public void set_product_price_id(int _product_price_id) {
        this._product_price_id = _product_price_id;
    }

    public int get_local() {
        return _local;
    }

    public void set_local(int _local) {
        this._local = _local;
    }

    public String get_rd() {
        return _rd;
    }

    public void set_rd(String _rd) {
        this._rd = _rd;
    }

    public String get_usersign() {
        return _usersign;
    }

    public void set_usersign(String _usersign) {
        this._usersign = _usersign;
    }

    public void set_shop_name(String _shop_name) {
        this._shop_name = _shop_name;
    }

    public String get_shop_name() {
        return _shop_name;
    }

    public double get_after_discount() {
        return _after_discount;
    }

    public double get_after_total() {
        // For total_price 200 and a discount of 15 this gives 200 * 85 / 100 = 170; a discount of
        // 100 gives 0.
        return total_price * (100-_after_discount)/100;
    }

    public void set_after_discount(double after_discount) {
        // Values above 100 become 100, so 150 is stored as 100. Values below 0 are stored
        // unchanged, so -10 makes get_after_total return 110 percent of the total.
        this._after_discount = after_discount>100?100:after_discount;
    }

    public boolean is_updated() {
        return _updated;
    }

    public void set_updated(boolean _updated) {
        this._updated = _updated;
    }

    public String get_phone() {
        return _phone;
    }

    public void set_phone(String _phone) {
        this._phone = _phone;
    }

    public String get_head() {
        // Unlike get_comment, this writes the empty string back into the field, so later reads no
        // longer see null.
        if (_head == null) _head="";
        return _head;
    }

    public void set_head(String _head) {
        this._head = _head;
    }

    public int get_ploc() {
		return _ploc;
	}

	public void set_ploc(int _ploc) {
		this._ploc = _ploc;
	}

}
