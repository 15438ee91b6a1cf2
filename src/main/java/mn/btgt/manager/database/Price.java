/*
 * Immutable id and name of one price category, set once by the constructor and only read
 * afterwards.
 */
package mn.btgt.manager.database;

/**
 * Price category (table pricecat).
 */
public class Price {

	private int _id;
	private String _name;

	public Price(int id, String name){
		this._id = id;
		this._name = name;
	}

	public int get_id(){
		return this._id;
	}

	public String get_name(){
		return this._name;
	}
}
