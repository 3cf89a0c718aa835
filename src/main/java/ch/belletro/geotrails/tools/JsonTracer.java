/*
 * Sends a POST to the given URL, parses the ISO-8859-1 reply as a JSON object and keeps its
 * "features" array. getTracers maps each feature to a Tracer with its coordinates, colour, title
 * and id. Colours that Android cannot parse fall back to gray, and a few names are mapped to fixed
 * hex values. A failed fetch or parse leaves the array null, and getTracers then returns an empty
 * list.
 */
package ch.belletro.geotrails.tools;

import android.graphics.Color;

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
 * Get json data of the tracers
 * 
 */
public class JsonTracer {
	private JSONObject jobj;
	/**
	 * This stays null when the request, the parse or the "features" lookup fails.
	 */
	private JSONArray jFeatures;

	private static String TAG_FEAT = "features";
	private static String TAG_GEOM = "geometry";
	private static String TAG_COORD = "coordinates";
	private static String TAG_PROPERTIES = "properties";
	private static String TAG_COLOR = "color";
	private static String TAG_ID = "id";
	private static String TAG_TITLE = "title";

	/**
	 * Instantiates a new json tracer.
	 * 
	 * @param url
	 *            the url
	 */
	public JsonTracer(String url) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(url.replace(" ", "%20"));
			HttpResponse httpResponse = httpClient.execute(post);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream input = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					input, "iso-8859-1"), 8);
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			input.close();
			String jsonstring = builder.toString();
			jobj = new JSONObject(jsonstring);
			jFeatures = jobj.getJSONArray(TAG_FEAT);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the tracers.
	 * 
	 * @return the tracers
	 */
	public ArrayList<Tracer> getTracers() {
		ArrayList<Tracer> tracers = new ArrayList<Tracer>();
		if (jFeatures != null) {
			for (int i = 0; i < jFeatures.length(); i++) {
				// A JSONException while reading one feature skips only that feature.
				try {
					JSONObject f = jFeatures.getJSONObject(i);
					// Get geom part
					JSONObject g = f.getJSONObject(TAG_GEOM);
					// Index 0 of the coordinates array is stored as lon and index 1 as lat, so
					// longitude must come first.
					JSONArray c = g.getJSONArray(TAG_COORD);
					// Get Properties part
					JSONObject p = f.getJSONObject(TAG_PROPERTIES);
					Tracer t = new Tracer();
					t.lon = c.getDouble(0);
					t.lat = c.getDouble(1);
					String color = p.getString(TAG_COLOR);
					// The branches below run only after parseColor has rejected the string. For
					// example, a rejected "orange" becomes #ED7F10, and any other rejected string
					// stays Color.GRAY.
					try {
						t.color = Color.parseColor(color);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						t.color = Color.GRAY;
						if (color.equalsIgnoreCase("purple")) {
							t.color = Color.parseColor("#660099");
						} else if (color.equalsIgnoreCase("orange")) {
							t.color = Color.parseColor("#ED7F10");
						} else if (color.equalsIgnoreCase("grey")) {
							t.color = Color.parseColor("#AFAFAF");
						} else if (color.equalsIgnoreCase("red")) {
							t.color = Color.parseColor("#FF0000");
						} else if (color.equalsIgnoreCase("yellow")) {
							t.color = Color.parseColor("#FFFF00");
						}
					}
					t.title = p.getString(TAG_TITLE);
					// The id is read from the feature object itself, while title and color come
					// from its properties.
					t.id = f.getInt(TAG_ID);
					tracers.add(t);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			// Both returns give the same list, which is empty when the constructor got no features
			// array.
			return tracers;
		}
		return tracers;
	}

	/**
	 * This is a non-static inner class, so each Tracer keeps a reference to the JsonTracer that
	 * built it. Its public fields are filled directly by getTracers.
	 */
	public class Tracer {
		public double lat, lon;
		public int id, color;
		public String title;
	}
}
