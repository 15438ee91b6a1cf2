/*
 * Holds one shop's comment text, a rating kept as a string and a modification time as a long.
 * saveComment hands the whole object to ManagerDB.insertComment, and the no-argument constructor
 * leaves the strings null and the numbers 0.
 */
package mn.btgt.manager.database;

public class Comment {
	int shop_id;
	String comment;
    String rating;
	long moddate;
	
	public Comment(int shop_id, String comment, String rating, long moddate){
		this.shop_id = shop_id;
		this.comment = comment;
		this.rating = rating;
		this.moddate = moddate;
	}
	
	public Comment(){
	}

    public int getShop_id() {
        return shop_id;
    }

    public void setShop_id(int shop_id) {
        this.shop_id = shop_id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getModdate() {
        return moddate;
    }

    public void setModdate(long moddate) {
        this.moddate = moddate;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void saveComment(ManagerDB db) {
		db.insertComment(this);
	}
}
