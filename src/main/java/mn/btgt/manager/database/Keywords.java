package mn.btgt.manager.database;

/**
 * Key/value entry with a sort order. There is no constructor with arguments, so fields start at 0
 * or null until their setters run.
 */
public class Keywords {

	// private variables
	private int _id;
	private String _keyname;
	private String _value;
	private int _order;

	// getting ID
	public int get_id(){
		return this._id;
	}

	// setting id
	public void set_id(int id){
		this._id = id;
	}

	// getting name
	public String get_keyname(){
		return this._keyname;
	}

	// setting name
	public void set_keyname(String name){
		this._keyname = name;
	}

	// getting value
	public String get_value(){
		return this._value;
	}

	// setting value
	public void set_value(String value){
		this._value = value;
	}


	// getting order
	public int get_order(){
		return this._order;
	}

	// setting order
	public void set_order(int order){
		this._order = order;
	}
}
