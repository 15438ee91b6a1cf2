package mn.btgt.manager.database;

/**
 * Work plan (table shopplans): its shop ids, comma separated, and its area as "lng,lat;lng,lat…".
 */
public class ShopPlan {

	private int _id;
	private String _name;
	private String _shops;
	private String _points;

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

	public String get_shops(){
		return this._shops;
	}

	public void set_shops(String shops){
		this._shops = shops;
	}

	public String get_points(){
		return this._points;
	}

	public void set_points(String points){
		this._points = points;
	}
}
