/*
 * Mutable record of one product category: id, name, sort order, company and bill info, each with a
 * plain getter and setter and no checks.
 */
package mn.btgt.manager.database;

/**
 * Product category (table productcat), with the company and bill info it is sold under.
 */
public class Productcat {

	private int _id;
	private String _name;
	private int _order;
	private String _company;
	private String _billinfo;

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

	/**
	 * Returns 0 until set_order has been called.
	 */
	public int get_order(){
		return this._order;
	}

	public void set_order(int order){
		this._order = order;
	}

	public String get_company(){
		return this._company;
	}

	public void set_company(String company){
		this._company = company;
	}

	public String get_billinfo(){
		return this._billinfo;
	}

	public void set_billinfo(String billinfo){
		this._billinfo = billinfo;
	}
}
