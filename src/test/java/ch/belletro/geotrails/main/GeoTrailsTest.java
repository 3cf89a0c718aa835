package ch.belletro.geotrails.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.belletro.arlysere.AppRunner;
import ch.belletro.arlysere.R;
import ch.belletro.geotrails.layout.Banner;
import ch.belletro.geotrails.tools.Downloads;
import ch.belletro.geotrails.main.GeoTrails.TabMenu;
import ch.belletro.map.GIMap;
import ch.belletro.object.GIWgs;

import com.renvinor.MapView;
import com.renvinor.components.MapPos;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterlayers.RasterLayer;

import java.lang.reflect.Field;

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
	public void anotherActivityStartsTheLibraryWithItsOwnMapSettings() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		new GeoTrails(host, "arlysere", new String[] {"de"});
		assertEquals("fr", GeoTrails.LOCAL);
		new GeoTrails(host, "arlysere", new String[] {"fr"}, new GIWgs(6.3, 45.6));
		GeoTrails trails = new GeoTrails(host, "arlysere", new String[] {"fr"}, new GIWgs(6.4018, 45.6731), 13f, R.drawable.splash);
		trails.addOPRMapLayer("12");
		trails.addOPRMapLayer("7", "Sentiers", null);
		View banner = new View(host), back = new View(host);
		trails.setBanner(banner, back, null, null);
		trails.Show();
		// Layout() right after Show() gives the layout that the start fills and shows; the start runs
		// once, so the data server's URL takes the user's parameters once.
		View layout = GeoTrails.Layout();
		AppRunner.until("Home page", () -> GeoTrails.MENU == TabMenu.Home);
		assertSame(layout, ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0));
		Field url = Downloads.class.getDeclaredField("url");
		url.setAccessible(true);
		assertEquals(2, ((String) url.get(null)).split("master=", -1).length);

		// Portrait banners only: they go in the portrait places, and the back one replaces the other.
		assertSame(banner, ((ViewGroup) host.findViewById(R.id.BannerDefault)).getChildAt(0));
		Banner.setBackButton(true);
		assertEquals(View.INVISIBLE, host.findViewById(R.id.BannerDefault).getVisibility());
		assertEquals(View.VISIBLE, ((View) back.getParent()).getVisibility());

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
