/*
 * Formats whole minutes and metres as display text: getHour(125) gives "2h05", and toKm(2500)
 * drops the remainder and gives "2km".
 */
package ch.belletro.geotrails.tools;

public class Format {

	public static String getHour(int duration) {
		int minutes = duration % 60;
		int hour = duration / 60;
		if (minutes > 9){
		return hour + "h" + minutes;
		}else{
		return hour + "h0" + minutes;
		}
	}
	
	public static String toKm(int meters) {
		return String.valueOf((meters/1000)) + "km";
	}
	public static String toM(int meters) {
		return meters + "m";
	}
}
