package mn.btgt.manager.database;

/**
 * One setting of a company (table settings): its name and value.
 */
public class Settings {

	private String _key;
	private String _value;

	public Settings(String key, String value){
		this._key = key;
		this._value = value;
	}

	public String get_key(){
		return this._key;
	}

	public String get_value(){
		return this._value;
	}
}
