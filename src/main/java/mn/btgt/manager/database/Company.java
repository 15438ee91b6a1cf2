package mn.btgt.manager.database;

/**
 * A company the device is registered with (table company), and whether it is the chosen one.
 */
public class Company {

	private int _id;
	private String _title;
	private boolean _sel = false;

	public Company(int id, String title){
		this._id = id;
		this._title = title;
	}

	public int getId(){
		return this._id;
	}

	public String getTitle(){
		return this._title;
	}

	public boolean getSel(){
		return this._sel;
	}

	public void setSel(boolean sel){
		this._sel = sel;
	}
}
