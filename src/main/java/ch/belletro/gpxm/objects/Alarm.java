/*
 * Trigger threshold for a POI, held as text and parsed as a float: metres or seconds, depending on
 * type.
 */
package ch.belletro.gpxm.objects;

public class Alarm {
	public String value;
	public AlarmType type;

	public enum AlarmType {
		Distance, Duration
	}

	public Alarm() {
	}

	public Alarm(String value, AlarmType type) {
		this.value = value;
		this.type = type;
	}
}
