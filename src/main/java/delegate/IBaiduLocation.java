/*
 * Callback receiving coordinates, address, city and name from a location lookup.
 */
package delegate;

public interface IBaiduLocation {
	void getBaiduLocaiton(double latitude, double longitude, String address,
			String City, String name);
}
