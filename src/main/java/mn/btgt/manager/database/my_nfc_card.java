/*
 * Plain record for one NFC card: an int id and four strings (number, tag, job, name), each with a
 * getter and setter that store and return values unchanged.
 */
package mn.btgt.manager.database;

public class my_nfc_card {
    int _id;
    String _num, _tag, _job, _name;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String get_num() {
        return _num;
    }

    public void set_num(String _num) {
        this._num = _num;
    }

    public String get_tag() {
        return _tag;
    }

    public void set_tag(String _tag) {
        this._tag = _tag;
    }

    public String get_job() {
        return _job;
    }

    public void set_job(String _job) {
        this._job = _job;
    }

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }


}
