/*
 * Mutable latitude and longitude pair with public fields.
 */
package mn.btgt.manager.database;

public class myPoint {
    public double lat;
    public double lng;
}
