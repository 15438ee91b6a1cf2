/*
 * Holds one history entry for a shop: the shop id as an int and the day, type and content as
 * strings, with no id of its own. The empty constructor leaves the strings null and the shop id 0
 * until the setters fill them.
 */
package mn.btgt.manager.database;

public class History {

    // History table
    int _shop_id;
    String _day;
    String _type;
    String _content;
    // Empty constructor
    public History(){

    }
    // constructor
    public History(int _shop_id, String _day, String _type, String _content){
        this._shop_id = _shop_id;
        this._day = _day;
        this._type = _type;
        this._content = _content;
    }

    public int get_shop_id() {
        return _shop_id;
    }

    public void set_shop_id(int _shop_id) {
        this._shop_id = _shop_id;
    }

    public String get_day() {
        return _day;
    }

    public void set_day(String _day) {
        this._day = _day;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public String get_content() {
        return _content;
    }

    public void set_content(String _content) {
        this._content = _content;
    }
}
