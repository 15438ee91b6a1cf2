/*
 * Holds one area record: an id and a status as ints, and name, key, desc, color, size, points and
 * extra as strings, each read and written through plain accessors. The short constructor sets only
 * id, name, status and extra and leaves the other strings null. The long constructor sets every
 * field except the id, which stays 0 until set_id is called. The fields are package-private, so
 * other classes in this package can also reach them directly.
 */
package mn.btgt.manager.database;

public class Area {

    int _id;
    String _name;
    String _key;
    String _desc;
    String _color;
    String _size;
    String _points;
    String _extra;
    int _status;


    public Area(){
    }

    public Area(int id, String name, int _status, String extra){
        this._id = id;
        this._name = name;
        this._status = _status;
        this._extra = extra;
    }

    public Area(String name, String key, String desc, String color, String size, String points, int _status, String extra){
        this._name = name;
        this._key = key;
        this._desc = desc;
        this._color = color;
        this._size = size;
        this._points = points;
        this._status = _status;
        this._extra = extra;
    }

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

    public String get_color() {
        return _color;
    }

    public void set_color(String _color) {
        this._color = _color;
    }

    public String get_size() {
        return _size;
    }

    public void set_size(String _size) {
        this._size = _size;
    }

    public String get_points() {
        return _points;
    }

    public void set_points(String _points) {
        this._points = _points;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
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
}
