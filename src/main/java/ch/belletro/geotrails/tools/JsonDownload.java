/*
 * Sends a POST to the given URL, reads the whole reply as ISO-8859-1 text, parses it as one JSON
 * object and keeps its "update" and "delete" arrays. getUpdates turns each update entry into a
 * Trail, and getDeletes returns the first delete entry as a string. Both read what the constructor
 * stored, so they only give data after a successful fetch. On a network or parse failure the
 * arrays stay null, and the getters return an empty list and an empty string.
 */
package ch.belletro.geotrails.tools;

import ch.belletro.geotrails.object.Trail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get json data
 */
public class JsonDownload {
	/**
	 * These hold the parsed reply. They are null until the constructor succeeds, and each array
	 * stays null if its own step failed.
	 */
	private JSONObject jobj;
	private JSONArray jUpdate;
	private JSONArray jDelete;

	private static String TAG_UPDATE = "update";
	private static String TAG_DELETE = "delete";
	private static String TAG_ID = "id_point_interet";
	private static String TAG_TITLE = "title";
	private static String TAG_PICTURE = "picture";
	private static String TAG_DURATION_M = "duration_m";
	private static String TAG_DISTANCE = "real_distance";
	private static String TAG_DOWN_HILL = "down_hill";
	private static String TAG_UP_HILL = "up_hill";
	private static String TAG_ACTIVITY_ID = "activity_id";
	private static String TAG_DIFFICULTY_ID = "difficulty_id";
	private static String TAG_ALTI_MAX = "alti_max";
	private static String TAG_CONTACT_NAME = "contact_name";
	private static String TAG_CONTACT_TEL_NUMBER = "contact_tel_number";
	private static String TAG_CONTACT_EMAIL = "contact_email";
	private static String TAG_SUM_UP = "sum_up";
	private static String TAG_DESCRIPTION = "description";
	private static String TAG_LNG = "lng";
	private static String TAG_LAT = "lat";
	private static String TAG_DATE = "created";
	private static String TAG_POIS = "linked_pois";

	/**
	 * Instantiates a new json download.
	 * 
	 * @param url
	 *            the url
	 */
	public JsonDownload(String url) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Only spaces are percent-encoded here; every other character is passed on unchanged.
			HttpPost post = new HttpPost(url.replace(" ", "%20"));

			HttpResponse httpResponse = httpClient.execute(post);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream input = httpEntity.getContent();
			// Bytes are decoded as ISO-8859-1 and read through an 8-character buffer.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					input, "iso-8859-1"), 8);
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, so the lines are joined with no separator. JSON
				// allows this, because whitespace between tokens is optional.
				builder.append(line);
			}
			input.close();
			String jsonstring = builder.toString();
			jobj = new JSONObject(jsonstring);

			// getJSONArray throws if a key is missing or is not an array. Because "update" is read
			// first, a reply without "delete" leaves jUpdate set and jDelete null.
			jUpdate = jobj.getJSONArray(TAG_UPDATE);
			jDelete = jobj.getJSONArray(TAG_DELETE);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the updates.
	 * 
	 * @return the updates
	 */
	public ArrayList<Trail> getUpdates() {
		ArrayList<Trail> updates = new ArrayList<Trail>();
		if (jUpdate != null) {
			// Each entry is parsed on its own. A JSONException from a missing key or a wrong type
			// skips only that entry, and the loop goes on.
			for (int i = 0; i < jUpdate.length(); i++) {
				try {
					JSONObject json = jUpdate.getJSONObject(i);
					// Storing each json item in variable
					String id = json.getString(TAG_ID);
					String title = json.getString(TAG_TITLE);
					String picture = json.getString(TAG_PICTURE);
					int duration_m = json.getInt(TAG_DURATION_M);
					int real_distance = json.getInt(TAG_DISTANCE);
					int down_hill = json.getInt(TAG_DOWN_HILL);
					int up_hill = json.getInt(TAG_UP_HILL);
					int activity_id = json.getInt(TAG_ACTIVITY_ID);
					int difficulty_id = json.getInt(TAG_DIFFICULTY_ID);
					int alti_max = json.getInt(TAG_ALTI_MAX);
					String contact_name = json.getString(TAG_CONTACT_NAME);
					String contact_tel_number = json
							.getString(TAG_CONTACT_TEL_NUMBER);
					String contact_email = json.getString(TAG_CONTACT_EMAIL);
					String sum_up = json.getString(TAG_SUM_UP);
					String description = json.getString(TAG_DESCRIPTION);
					String date = json.getString(TAG_DATE);
					int pois = json.getInt(TAG_POIS);
					// parse float
					float lng = 0.0f;
					float lat = 0.0f;
					// getString also returns the text of a JSON number, so both quoted and plain
					// coordinates parse. A value that is not numeric skips the entry through
					// continue, instead of adding a trail at 0,0.
					try {
						lng = Float.valueOf(json.getString(TAG_LNG));
						lat = Float.valueOf(json.getString(TAG_LAT));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						continue;
					}
					// create trail
					Trail trail = new Trail(id, title, picture, duration_m,
							real_distance, down_hill, up_hill, activity_id,
							difficulty_id, alti_max, contact_name,
							contact_tel_number, contact_email, sum_up,
							description, date, lng, lat, pois);
					updates.add(trail);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Both returns give the same list, which is empty when the constructor got no update
			// array.
			return updates;
		}
		return updates;
	}

	/**
	 * Returns only element 0 of the delete array, as text. It returns "" when the array is missing
	 * (the NullPointerException is caught), empty, or unreadable.
	 */
	public String getDeletes() {
		String deletes = "";
		try {
			deletes = jDelete.getString(0);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
		}

		return deletes;
	}
}
