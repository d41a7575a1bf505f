/*
 * Motion kinds, each given its own single-bit mask.
 */
package il.co.sytemex.minitasker;

public enum ActivityType {
	IN_VEHICLE, ON_BICYCLE, ON_FOOT, STILL, UNKNOWN, TILTING;

	public int getBitmask() {
		// ON_FOOT, ordinal 2, gives 1 << 2 = 4.
		return 1 << ordinal();
	}

}
