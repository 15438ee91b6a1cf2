package mn.btgt.manager.database;

/**
 * A point found by the camera scan (the scanned image's size is passed but not kept).
 */
public class Scanpoint {

	private int _x;
	private int _y;

	public Scanpoint(int x, int y, int scanW, int scanH){
		this._x = x;
		this._y = y;
	}

	public int getX(){
		return this._x;
	}

	public int getY(){
		return this._y;
	}
}
