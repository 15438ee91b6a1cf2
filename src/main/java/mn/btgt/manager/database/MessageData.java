/*
 * Holds one message: an id and a type as ints, and the creation date, sender name and content as
 * strings, with the date kept as text. The five-argument constructor stores its name argument in
 * _fromName, and the empty one leaves every field at its default until the setters run.
 */
package mn.btgt.manager.database;

public class MessageData {
    int _id;
    int _type;
    String _cdate;
    String _fromName;
    String _content;

    // Empty constructor
    public MessageData(){

    }
    // constructor
    public MessageData(int id, int type, String cdate, String name, String content){
        this._id = id;
        this._type = type;
        this._cdate = cdate;
        this._fromName = name;
        this._content = content;
    }


    // getting ID
    public int get_id(){
        return this._id;
    }

    // setting id
    public void set_id(int id){
        this._id = id;
    }

    public int get_type() {
        return _type;
    }

    public void set_type(int _type) {
        this._type = _type;
    }

    public String get_cdate() {
        return _cdate;
    }

    public void set_cdate(String _cdate) {
        this._cdate = _cdate;
    }

    public String get_fromName() {
        return _fromName;
    }

    public void set_fromName(String _fromName) {
        this._fromName = _fromName;
    }

    public String get_content() {
        return _content;
    }

    public void set_content(String _content) {
        this._content = _content;
    }
}
