/*
 * Carries one shop's name and activity counts (sales, orders, replacements, deliveries, photos,
 * comments) plus a description and a distance, with a getter and setter for each. The constructor
 * fills the id, the name and the six counts. desc and distance stay at null and 0.0 until their
 * setters run.
 */
package mn.btgt.manager.database;

public class ShopMarkerInfo {

    int shop_id;
    String shop_name, desc;
    /**
     * Set only through setDistance; nothing here computes it.
     */
    double distance;
    int sell_count,order_count,replace_count,deliver_count,comment_count,photo_count;


    /**
     * The arguments take photo_count before comment_count, unlike the field order. Both are int,
     * so swapping them at a call site still compiles and silently mixes the two counts.
     */
    public ShopMarkerInfo(int shop_id,  String shop_name,int sell_count,int order_count,int replace_count,
                          int deliver_count,
                          int photo_count,
                          int comment_count
    ) {
        this.shop_id = shop_id;
        this.shop_name = shop_name;

        this.sell_count = sell_count;
        this.order_count = order_count;
        this.replace_count = replace_count;
        this.deliver_count = deliver_count;
        this.photo_count = photo_count;
        this.comment_count = comment_count;
    }
    public int getShop_id() {
        return shop_id;
    }

    public void setShop_id(int shop_id) {
        this.shop_id = shop_id;
    }

    public String getShop_name() {
        return shop_name;
    }

    public void setShop_name(String shop_name) {
        this.shop_name = shop_name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getSell_count() {
        return sell_count;
    }

    public void setSell_count(int sell_count) {
        this.sell_count = sell_count;
    }

    public int getOrder_count() {
        return order_count;
    }

    public void setOrder_count(int order_count) {
        this.order_count = order_count;
    }

    public int getDeliver_count() {
        return deliver_count;
    }

    public void setDeliver_count(int deliver_count) {
        this.deliver_count = deliver_count;
    }

    public int getPhoto_count() {
        return photo_count;
    }

    public void setPhoto_count(int photo_count) {
        this.photo_count = photo_count;
    }

    public int getComment_count() {
        return comment_count;
    }

    public void setComment_count(int comment_count) {
        this.comment_count = comment_count;
    }

    public int getReplace_count() {
        return replace_count;
    }

    public void setReplace_count(int replace_count) {
        this.replace_count = replace_count;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
