/*
 * Pairs a product id with a price category id, the price in that category and an int show/hide
 * flag, all set in the constructor. This is the same kind of data that `Product` keeps in its
 * per-category price and visibility maps.
 */
package mn.btgt.manager.database;

public class ProductPrice {
    int _price_id;
    int _product_id;
    double _price;
    /**
     * Stored as an int here, whereas `Product` records visibility as the presence of a key in
     * `priceshow`.
     */
    int _showhide;
    public ProductPrice(int price_id, int product_id, double price, int showhide){

        this._price_id = price_id;
        this._product_id = product_id;
        this._price = price;
        this._showhide = showhide;
    }

    public int get_price_id() {
        return _price_id;
    }

    public void set_price_id(int _price_id) {
        this._price_id = _price_id;
    }

    public int get_product_id() {
        return _product_id;
    }

    public void set_product_id(int _product_id) {
        this._product_id = _product_id;
    }

    public double get_price() {
        return _price;
    }

    public void set_price(double _price) {
        this._price = _price;
    }

    public int get_showhide() {
        return _showhide;
    }

    public void set_showhide(int _showhide) {
        this._showhide = _showhide;
    }
}
