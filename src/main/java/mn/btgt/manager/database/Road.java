/*
 * Holds one road record: id, name, status and extra text, plus the key, description, colour, size
 * and points strings. The two constructors fill different subsets. One takes four arguments and
 * sets only the id, name, status and extra, leaving the other strings null. The other takes eight
 * arguments and sets everything except the id. Setters store values as given, with no parsing or
 * checks.
 */
package mn.btgt.manager.database;

public class Road {
    int _id;
    /**
     * Every one of these strings is null until a constructor or setter assigns it.
     */
    String _name, _extra, _desc, _key, _color, _size, _points;
    int _status;

    // Empty constructor
    public Road() {
    }
    // constructor
    public Road(int id, String name, int status, String extra) {
        // The key, description, colour, size and points strings are left null by this constructor.
        this._id = id;
        this._name = name;
        this._status = status;
        this._extra = extra;
    }
    // constructor
    public Road(String name, String key, String desc, String color, String size, String points, int status, String extra) {
        // No id is taken here, so `_id` stays 0 until `set_id` is called.
        this._name = name;
        this._key = key;
        this._desc = desc;
        this._color = color;
        this._size = size;
        // Points are kept as a single string and are not parsed by this class.
        this._points = points;
        this._status = status;
        this._extra = extra;
    }


    public int get_id() {
        return _id;
    }
    public String get_desc() {
        return _desc;
    }

    public void set_desc(String desc) {
        this._desc = desc;
    }

    public String get_key() {
        return _key;
    }

    public void set_key(String key) {
        this._key = key;
    }
    public String get_color() {
        return _color;
    }

    public void set_color(String color) {
        this._color = color;
    }
    public String get_size() {
        return _size;
    }

    public void set_size(String size) {
        this._size = size;
    }
    public String get_points() {
        return _points;
    }

    public void set_points(String points) {
        this._points = points;
    }
    public void set_id(int _id) {
        this._id = _id;
    }

    // getting name
    public String get_name() {
        return this._name;
    }

    // setting name
    public void set_name(String name) {
        this._name = name;
    }

    // getting status
    public int get_status() {
        return this._status;
    }

    // setting status
    public void set_status(int status) {
        this._status = status;
    }
    // getting extra
    public String get_extra() {
        return this._extra;
    }

    // setting extra
    public void set_extra(String extra) {
        this._extra = extra;
    }
}
