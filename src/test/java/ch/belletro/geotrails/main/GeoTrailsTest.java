package ch.belletro.geotrails.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.belletro.arlysere.AppRunner;
import ch.belletro.arlysere.R;
import ch.belletro.geotrails.main.GeoTrails.TabMenu;
import ch.belletro.map.GIMap;
import ch.belletro.object.GIWgs;

import com.renvinor.MapView;
import com.renvinor.components.MapPos;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterlayers.RasterLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** GeoTrails as another activity uses it: its other constructors, Layout() and the map settings. */
@RunWith(AppRunner.class)
public class GeoTrailsTest {

	private static void assertCenter(MapView map, double lon, double lat) {
		MapPos focus = map.getFocusPoint(), wgs = new EPSG3857().toWgs84(focus.x, focus.y);
		assertEquals(lon, wgs.x, 1e-4);
		assertEquals(lat, wgs.y, 1e-4);
	}

	@Test
	public void anotherActivityStartsTheLibraryWithItsOwnMapSettings() {
		Activity host = Robolectric.setupActivity(Activity.class);
		shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		new GeoTrails(host, "arlysere", new String[] {"de"});
		assertEquals("fr", GeoTrails.LOCAL);
		new GeoTrails(host, "arlysere", new String[] {"fr"}, new GIWgs(6.3, 45.6));
		GeoTrails trails = new GeoTrails(host, "arlysere", new String[] {"fr"}, new GIWgs(6.4018, 45.6731), 13f, R.drawable.splash);
		trails.addOPRMapLayer("12");
		trails.addOPRMapLayer("7", "Sentiers", null);
		trails.Show();
		AppRunner.until("Home page", () -> GeoTrails.MENU == TabMenu.Home);
		assertSame(GeoTrails.Layout(), ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0));

		GeoTrails.setMapZoom(12f);
		trails.setMapLayer(GIMap.LAYER_TOPO);
		GeoTrails.Show(TabMenu.Map);
		MapView map = (MapView) ((ViewGroup) GeoTrails.LAYOUT.getChildAt(0)).getChildAt(0);
		assertEquals(0, ((RasterLayer) map.getLayers().getBaseLayer()).getId());
		assertEquals(12f, map.getZoom(), 1e-3);
		assertCenter(map, 6.4018, 45.6731);
		assertEquals(2, map.getLayers().getRasterLayers().size());
		assertEquals(5, map.getLayers().getRasterLayers().get(1).getId());
		// The unnamed layer is always shown and gets no row; the named one gets the only row.
		ViewGroup rows = (ViewGroup) host.findViewById(R.id.mapLayers);
		assertEquals(1, rows.getChildCount());
		assertEquals("Sentiers", ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).getText().toString());
		GeoTrails.setMapCenter(new GIWgs(6.39, 45.67));
		assertCenter(map, 6.39, 45.67);
	}
}
