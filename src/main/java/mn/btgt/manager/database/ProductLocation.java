package mn.btgt.manager.database;

/**
 * Product location (warehouse) of a company (table product_loc).
 */
public class ProductLocation {

	private int _id;
	private String _name;

	public int get_id(){
		return this._id;
	}

	public void set_id(int id){
		this._id = id;
	}

	public String get_name(){
		return this._name;
	}

	public void set_name(String name){
		this._name = name;
	}
}
