/*
 * Represents a saved report record: id, a server int, a day string, a type code, content text and
 * an amount. `get_type_string` turns six known type codes into fixed display labels and passes any
 * other code through unchanged. The amount starts at 0 in both constructors, explicitly in one and
 * by field default in the other.
 */
package mn.btgt.manager.database;

public class Report {

    //private variables
    private int _id;
    private int _server;
    private String _day;
    private String _type;
    private String _content;
    private double _amount;

    public Report(){
        // An empty report has id 0. Every other field keeps its default value.
        _id = 0;
    }
    // constructor
    public Report(int id, int server, String day, String type, String content){
        this._id = id;
        this._server = server;
        this._amount = 0;
        this._day = day;
        this._type = type;
        this._content = content;

    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String get_day() {
        return _day;
    }

    public void set_day(String _day) {
        // Surrounding whitespace is removed, so " x " is stored as "x". Because `trim` is called
        // on it, the argument must be non-null.
        this._day = _day.trim();
    }

    public String get_type() {
        return _type;
    }
    public String get_type_string() {
        String str_type;
        // A switch on a String throws `NullPointerException` when `_type` is null, so the type
        // must be set before this is called. Unknown codes fall to the default branch and are
        // returned as they are.
        switch (_type){
            case "myord":{ str_type = "Агуулахын захиалга"; break; }
            case "mysal":{ str_type = "Шууд борлуулалт"; break; }
            case "sell":{ str_type = "Борлуулалт"; break; }
            case "order":{ str_type = "Захиалга"; break; }
            case "orlogo":{ str_type = "Буцаалт"; break; }
            case "tatan":{ str_type = "Татан авалт"; break; }
            default:{  str_type = _type; break; }
        }

        return str_type;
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
    public double get_amount() {
        return _amount;
    }

    public void set_amount(double _amount) {
        this._amount = _amount;
    }

    public int get_server() {
        return _server;
    }

    public void set_server(int _server) {
        this._server = _server;
    }

}
