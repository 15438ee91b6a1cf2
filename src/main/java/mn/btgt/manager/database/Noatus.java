/*
 * Holds one Noatus record: text fields such as _rd, _code, _value, _title, _loto, _ddtd and
 * _qrdata, three padaan text blocks, the numbers _total, _qty, _noat, _nhat and _key, and a save
 * time in _saveDate. Apart from get_GrandTotal, every method is a plain getter or setter. The
 * nine-argument constructor fills only that first group of text fields plus _total and _qty.
 * _phone, _datex, the padaan blocks and _saveDate stay null, and _noat, _nhat and _key stay 0
 * until set.
 */
package mn.btgt.manager.database;

public class Noatus {
    String _rd;
    String _code;
    String _phone;
    String _datex;
    String _value;
    String _title;
    String _loto;
    String _ddtd;
    String _qrdata;
    double _total;
    double _qty;
    /**
     * Boxed, so it is null until set_saveDate runs, and get_saveDate can return null.
     */
    Long _saveDate;
    String _padaan_head;
    String _padaan_rows;
    String _padaan_foot;
    double _noat;
    double _nhat;
    int _key;

    public double get_total() {
        return _total;
    }

    public void set_total(double _total) {
        this._total = _total;
    }

    public String get_padaan_head() {
        return _padaan_head;
    }

    public void set_padaan_head(String _text) {
        this._padaan_head = _text;
    }

    public String get_qrdata() {
        return _qrdata;
    }

    public void set_qrdata(String _qrdata) {
        this._qrdata = _qrdata;
    }

    public String get_title() {
        return _title;
    }

    public void set_title(String _title) {
        this._title = _title;
    }


    public String get_ddtd() {
        return _ddtd;
    }

    public void set_ddtd(String _ddtd) {
        this._ddtd = _ddtd;
    }

    public String get_padaan_rows() {
        return _padaan_rows;
    }

    public void set_padaan_rows(String _padaan_rows) {
        this._padaan_rows = _padaan_rows;
    }

    public String get_padaan_foot() {
        return _padaan_foot;
    }

    public void set_padaan_foot(String _padaan_foot) {
        this._padaan_foot = _padaan_foot;
    }

    public String get_loto() {
        return _loto;
    }

    public void set_loto(String _loto) {
        this._loto = _loto;
    }

    public double get_qty() {
        return _qty;
    }

    public void set_qty(double _qty) {
        this._qty = _qty;
    }

    public Long get_saveDate() {
        return _saveDate;
    }

    public void set_saveDate(Long _saveDate) {
        this._saveDate = _saveDate;
    }

    public String get_rd() {
        return _rd;
    }

    public void set_rd(String _rd) {
        this._rd = _rd;
    }


    public Noatus(){
    }

    /**
     * total and qty are boxed Doubles unboxed into primitive fields, so passing null for either
     * throws NullPointerException.
     */
    public Noatus(String rd , String code, String value, String title, String loto, String qrdata, String ddtd, Double total, Double qty){
        this._rd = rd;
        this._code = code;
        this._value = value;
        this._title = title;
        this._loto = loto;
        this._ddtd = ddtd;
        this._qrdata = qrdata;
        this._total = total;
        this._qty = qty;
    }

    public String get_code() {
        return _code;
    }

    public void set_code(String _code) {
        this._code = _code;
    }

    public String get_phone() {
        return _phone;
    }

    public void set_phone(String _phone) {
        this._phone = _phone;
    }

    public String get_datex() {
        return _datex;
    }

    public void set_datex(String _datex) {
        this._datex = _datex;
    }

    public String get_value() {
        return _value;
    }

    public void set_value(String _value) {
        this._value = _value;
    }

    public double get_noat() {
        return _noat;
    }

    public void set_noat(double _noat) {
        this._noat = _noat;
    }

    public double get_nhat() {
        return _nhat;
    }

    public void set_nhat(double _nhat) {
        this._nhat = _nhat;
    }

    public int get_key() {
        return _key;
    }

    public void set_key(int _key) {
        this._key = _key;
    }

    public double get_GrandTotal() {
        // Sums the three amounts: with _total 1000, _noat 100 and _nhat 10 it returns 1110, and
        // any of them left unset counts as 0.
        return  this._nhat + this._noat + this._total;
    }
}
