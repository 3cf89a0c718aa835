/*
 * Holds one trail record as public mutable fields, filled positionally by the constructor, whose
 * parameter order matches the column order Database reads and writes. distanceToUser is the only
 * field the constructor leaves at its default 0.0, so whoever needs it must set it separately.
 */
package ch.belletro.geotrails.object;

public class Trail {
	public String id;
	public String title;
	public String picture;
	public int duration_m;
	public int real_distance;
	public int down_hill;
	public int up_hill;
	public int activity_id;
	public int difficulty_id;
	public int alti_max;
	public String contact_name;
	public String contact_tel_number;
	public String contact_email;
	public String sum_up;
	public String description;
	public String date;
	public float lng;
	public float lat;
	public double distanceToUser;
	public int pois;
	
	
	/**
	 * Argument order must track Database's cursor indexes: index 0 feeds id and index 18 feeds
	 * pois, so adding a parameter means shifting every index there.
	 */
	public Trail(String id, String title, String picture,int duration_m, int real_distance, int down_hill, int up_hill, 
			int activity_id, int difficulty_id, int alti_max, String contact_name, 
			String contact_tel_number, String contact_email, String sum_up, String description, String date, float lng, float lat, int pois) {
		this.id = id;
		this.title = title;
		this.picture = picture;
		this.duration_m = duration_m;
		this.real_distance = real_distance;
		this.down_hill = down_hill;
		this.up_hill = up_hill;
		this.activity_id = activity_id;
		this.difficulty_id = difficulty_id;
		this.alti_max = alti_max;
		this.contact_name = contact_name;
		this.contact_tel_number = contact_tel_number;
		this.contact_email = contact_email;
		this.sum_up = sum_up;
		this.description = description;
		this.date = date;
		this.lng = lng;
		this.lat = lat;
		this.pois=pois;
	}
	
}
