/*
 * Holds one shop record: identity, location, money totals and display fields, plus a free-form
 * option map and a map of changed field names. setLongstr splits a '^'-separated list of key:value
 * pairs into optData and copies known keys into typed fields. get_payment_info and
 * get_phoneAddress later read those values back to build display text. The changed-field map is
 * filled either whole by set_updatedlist or from a comma list by set_updatedlist_string, and
 * get_updatedlist_str turns it back into a comma list.
 */
package mn.btgt.manager.database;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import mn.btgt.manager.library.StaticLib;

public class Shop {

    int _id,_score;
    /**
     * Boxed so that null can mean no value; get_payment_info checks for null before comparing with
     * zero.
     */
    Double _balance,_zahialga,_borluulalt;
    /**
     * _long_str keeps the raw text last given to setLongstr or set_long_str; several of these
     * strings are overwritten from it by setLongstr.
     */
    String _name,_code,_type,_profile,_address, _noatus_rd, _phone,_contact,_company,_inf_id,_long_str;
    String _worktime, _extra;
    /**
     * Plain doubles, so an unset position reads 0.0, not null.
     */
    double _lat, _lng;
    int _status;

    /**
     * _state is also written by setLongstr from the state key.
     */
    int _old_id, _price_id, _state, _rating;
    double _distance; int _is_photo;
    /**
     * _parkdistance is set by setLongstr, which falls back to 1 when the key has an empty value.
     */
    int _order_seq,_parkdistance;
    double _discount;
    int _color,_color2;

    /**
     * Maps a field name to whether it changed; only true entries count in get_updatedlist_str.
     */
    HashMap<String, Boolean>  _updatedlist = new HashMap<>();
    /**
     * Every key:value pair seen by setLongstr. It is never cleared, so keys from an earlier call
     * stay unless a later string repeats them.
     */
    HashMap<String, String> optData = new HashMap<String, String>();


    /**
     * Parses the raw string and refreshes the typed fields. Example: "phone:99^state:2^x" gives
     * optData {phone=99, state=2, x=""}, _phone "99" and _state 2. _address, _code, _inf_id and
     * _noatus_rd end up empty because they are reset first.
     */
    public void setLongstr(String long_str){
        this._long_str = long_str;
        // Only these five fields are reset. _type, _company, _contact, _profile, _score,
        // _parkdistance and _state keep their earlier values when their key is missing.
        this._noatus_rd ="";
        this._address ="";
        this._phone   ="";
        this._code    ="";
        this._inf_id  ="";
        if(long_str != null) {
            // '^' is a regex metacharacter, hence the escape. A key that appears twice is applied
            // twice, so the last one wins.
            String[] arrval = long_str.split("\\^");
            for(int i = 0; i < arrval.length; i++){
                String[] pair = arrval[i].split(":", 2);
                String set_val = "";
                // A pair with no colon stores an empty value; everything after the first colon is
                // the value, so a value may hold ':' itself.
                if(pair.length == 2)
                    set_val = pair[1];
                // Keys that match no case below are kept only here, where get_opt_key and
                // get_payment_info can read them.
                optData.put(pair[0], set_val);
                switch(pair[0]){
                    case "type": this._type = set_val; break;
                    case "address":this._address = set_val;	break;
                    case "phone": this._phone = set_val; break;
                    case "noat_rd": this._noatus_rd = set_val; break;
                    // An empty or malformed state keeps the earlier value.
                    case "state":
                        try {
                            this._state = Integer.parseInt(set_val);
                        } catch (NumberFormatException e) {
                        }
                        break;
                    // anketno fills _code, the same field set_code writes.
                    case "anketno":this._code = set_val; break;
                    case "inf_id": this._inf_id = set_val; break;

                    case "company": this._company = set_val; break;
                    case "contact_name": this._contact = set_val; break;
                    case "parkdistance":
                        if(set_val.length() > 0)
                            this._parkdistance = Integer.parseInt(set_val);
                        else
                            this._parkdistance = 1;
                        break;
                    // An empty value counts as 0.
                    case "score": this._score = Integer.valueOf(set_val==null||set_val.isEmpty()? "0" : set_val); break;
                    case "photo": this._profile = set_val; break;
                }
            }
        }
    }
    /**
     * Builds one line from the three contact fields. The RD label is always written, with the
     * placeholder text when the value is empty; phone and address appear only when non-empty.
     * Example: empty RD, phone "99" and empty address give "РД: --хоосон--, Утас : 99, ".
     */
    public String get_phoneAddress(){
        String s = "";
        if(_noatus_rd != null && _noatus_rd.length() > 0) s += "РД: " + _noatus_rd + ", "; else s += "РД: --хоосон--, ";
        if(_phone != null && _phone.length() > 0) s += "Утас : " + _phone + ", ";
        if(_address != null && _address.length() > 0) s += " Хаяг : " + _address;
        return s;
    }
    /**
     * Builds a multi-line summary from optData keys set by setLongstr and from the three Double
     * totals. Option values must be non-empty and aldangi must be longer than one character.
     * Totals must be non-null and above zero, so a balance of 0 or below is left out. Most parts
     * start with a newline, so the result usually begins with one.
     */
    public String get_payment_info(){
        String s = "";
        if(this.get_opt_key("start_bal") != null && this.get_opt_key("start_bal").length() > 0)  s +=  " \nЭхний : " +  this.get_opt_key("start_bal");
        if(this.get_opt_key("start_cre") != null && this.get_opt_key("start_cre").length() > 0)  s +=  " Төлсөн : " +  this.get_opt_key("start_cre");
        if(this.get_opt_key("start_dep") != null && this.get_opt_key("start_dep").length() > 0)  s +=  " \nБичилт : " +  this.get_opt_key("start_dep");

        if(this.get_opt_key("bann_s") != null && this.get_opt_key("bann_s").length() > 0)  s +=  " \nБанн : " +  this.get_opt_key("bann_s") + " / " +  this.get_opt_key("bann_f");
        if(this.get_opt_key("gal_s") != null && this.get_opt_key("gal_s").length() > 0)  s +=  " Гал: " +  this.get_opt_key("gal_s") + " / " +  this.get_opt_key("gal_f");

        if(_balance != null && _balance > 0) s += " \nҮлдэгдэл  : " + StaticLib.formatNumber(_balance);
        if(_borluulalt != null && _borluulalt > 0) s += " \nБорлуулалт  : " + StaticLib.formatNumber(_borluulalt);
        if(_zahialga != null && _zahialga > 0) s += " \nЗахиалга  : " + StaticLib.formatNumber(_zahialga);
        if(this.get_opt_key("aldangi") != null && this.get_opt_key("aldangi").length() > 1)  s +=  " \nАлданги  : " + this.get_opt_key("aldangi");
        return s;
    }
    @Override
    public String toString() {
        String s = "";
        s += "name : " 	+ this._name + " _ID : " + this._id  + " type : " + this._type  + " address : " + this._address + " phone : " + this._phone + " priceID : " + this._price_id + " updated list : " + _updatedlist.toString() +" _is_photo : " + this._is_photo  + " score : " + this._score +" BALANCE : " + this._balance + " " ;
        return s;
    }

    public int get_id() {
        return _id;
    }
    public void set_id(int _id) {
        this._id = _id;
    }
    public String get_name() { return _name; }
    public void set_name(String _name) {
        this._name = _name;
    }
    public String get_code() {
        return _code;
    }
    public void set_code(String _code) {
        this._code = _code;
    }

    public double get_lat() {
        return _lat;
    }
    public void set_lat(double _lat) {
        this._lat = _lat;
    }
    public double get_lng() {
        return _lng;
    }
    public void set_lng(double _lng) { this._lng = _lng; }

    /**
     * Returns "" instead of null, as the address, company, contact, worktime and RD getters also
     * do; the other String getters can return null.
     */
    public String get_phone() {
        if (_phone == null) return ""; else return _phone;
    }

    public void set_phone(String _phone) { this._phone = _phone; }

    public String get_address() {
        if (_address == null) return ""; else return _address;
    }
    public void set_address(String _address) {
        this._address = _address;
    }

    public int get_status() {
        return _status;
    }
    public void set_status(int _status) {
        this._status = _status;
    }
    public String get_extra() {return _extra;}
    public void set_extra(String _extra) {
        this._extra = _extra;
    }
    public int get_is_photo() {
        return _is_photo;
    }
    public int get_state() {
        return _state;
    }

    public void set_state(int _state) {
        this._state = _state;
    }

    public String get_type() {
        return _type;
    }
    public void set_type(String _type) {
        this._type = _type;
    }

    public String get_company() {
        if(_company == null) return ""; else return _company;
    }
    public void set_company(String _company) {
        this._company = _company;
    }

    public String get_contact() {
        if(_contact == null) return ""; else return _contact;
    }
    public void set_contact(String _contact) {
        this._contact = _contact;
    }

    public int get_parkdistance() {
        return _parkdistance;
    }
    public void set_parkdistance(int _parkdistance) {
        this._parkdistance = _parkdistance;
    }

    public int get_rating() {
        return _rating;
    }
    public void set_rating(int _rating) { this._rating = _rating; }

    public String get_worktime() {
        if(_worktime == null) return ""; else return _worktime;
    }
    public void set_worktime(String _worktime) {
        this._worktime = _worktime;
    }

    public String get_long_str() {
        return _long_str;
    }
    /**
     * Only stores the text. Unlike setLongstr it parses nothing, so optData and the typed fields
     * stay as they were.
     */
    public void set_long_str(String _long_str) {
        this._long_str = _long_str;
    }


    public int get_old_id() {
        return _old_id;
    }
    public void set_old_id(int _old_id) {
        this._old_id = _old_id;
    }

    public int get_price_id() {
        return _price_id;
    }
    public void set_price_id(int _price_id) {
        this._price_id = _price_id;
    }

    public int get_order_seq() {
        return _order_seq;
    }
    public void set_order_seq(int _order_seq) {
        this._order_seq = _order_seq;
    }

    public String get_profile() {
        return _profile;
    }
    public void set_profile(String _profile) {
        this._profile = _profile;
    }

    /**
     * May return null, so callers must check before unboxing, as get_payment_info does.
     */
    public Double get_balance() {
        return _balance;
    }
    public void set_balance(Double _balance) {
        this._balance = _balance;
    }

    public String get_noatus_rd() {
        if(_noatus_rd == null) return "";  else return _noatus_rd;
    }
    public void set_noatus_rd(String _noatus_rd) {
        this._noatus_rd = _noatus_rd;
    }


    /**
     * Returns the live map, so a caller's changes alter this shop's flags.
     */
    public HashMap<String, Boolean>  get_updatedlist(){
        return _updatedlist;
    }

    /**
     * Returns null for a key that no parsed long string has supplied.
     */
    public String get_opt_key(String fldname){
        return optData.get(fldname);
    }

    public String show_optDatas(){
        return optData.toString();
    }
    /**
     * Joins the names flagged true with commas, in HashMap iteration order rather than insertion
     * order. Example: {phone=true, address=false} gives "phone", and an empty map gives "".
     */
    public String get_updatedlist_str(){
        String s = "";
        // Empty before the first name and "," after it, so the result has no leading comma.
        String taslal = ""; // Iterate HashMap entries(Key-Value pairs)
        for(Map.Entry<String,Boolean> entry : _updatedlist.entrySet()){
            String keyVal = entry.getKey();
            Boolean updated = entry.getValue();
            if(updated){
                s += taslal + keyVal;
                taslal = ",";
            }
        }
        return s;
    }

    /**
     * Stores the caller's map itself, so later changes on either side are shared.
     */
    public void set_updatedlist(HashMap<String, Boolean> hashupdated_fields) {
        this._updatedlist = hashupdated_fields;
    }

    /**
     * Adds names from a comma list with the value true. Names of three characters or fewer are
     * skipped, and a name already in the map keeps its current value even if it is false. Example:
     * "name,id,phone" adds name and phone but not id.
     */
    public void set_updatedlist_string(String updated_flds) {
        // A null argument does nothing, and the map is never cleared here, so names from earlier
        // calls persist.
        if(updated_flds != null && updated_flds != "") {
            Log.d("set String updated_flds", updated_flds);
            String[] fld_names = updated_flds.split(",");
            for (String fld : fld_names) {
                if(fld != null && fld.length() > 3) {
                    if(!_updatedlist.containsKey(fld)){
                        _updatedlist.put(fld,true);
                    }
                }
            }
            Log.d("set updated_flds", _updatedlist.toString());
        }
    }

    public int get_score() {
        return _score;
    }

    public String get_inf_id() {
        return _inf_id;
    }


    public double get_discount() {
        return _discount;
    }

    public void set_discount(double _discount) {
        this._discount = _discount;
    }

    public double get_distance() {
        return _distance;
    }

    public void set_distance(double _distance) {
        this._distance = _distance;
    }

    public Double get_zahialga() {
        return _zahialga;
    }

    public void set_zahialga(Double _zahialga) {
        this._zahialga = _zahialga;
    }

    public Double get_borluulalt() {
        return _borluulalt;
    }

    public void set_borluulalt(Double _borluulalt) {
        this._borluulalt = _borluulalt;
    }

    public int get_color() {
        return _color;
    }

    public void set_color(int _color) {
        this._color = _color;
    }

    public int get_color2() {
        return _color2;
    }

    public void set_color2(int _color2) {
        this._color2 = _color2;
    }


}
