/*
 * Plain record of one photo linked to a shop by _shop_id, holding a file name, a type, a data
 * string and a long time value, each with a getter and setter; no method checks or converts them.
 */
package mn.btgt.manager.database;

public class myPhoto {
    int _id,_shop_id;
    String _fname, _fdata, _ftype;
    /**
     * Stored as given; nothing here fixes its unit.
     */
    long _ftime;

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

    public String get_fname() {
        return _fname;
    }

    public void set_fname(String _fname) {
        this._fname = _fname;
    }
    public String get_fdata() {
        return _fdata;
    }

    public void set_fdata(String _fdata) {
        this._fdata = _fdata;
    }

    public String get_ftype() {
        return _ftype;
    }

    public void set_ftype(String _ftype) {
        this._ftype = _ftype;
    }

    public long get_ftime() {
        return _ftime;
    }

    public void set_ftime(long _ftime) {
        this._ftime = _ftime;
    }
}
