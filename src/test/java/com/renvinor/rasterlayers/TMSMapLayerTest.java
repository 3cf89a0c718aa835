/*
 * Runs a TMSMapLayer against a local HttpServer that records each request path and answers with
 * one blank 256 px PNG, or with 404 while missing is set. map() gives a fresh Components the layer
 * as its base layer, optionally points its persistent cache at a file, starts mapping and puts the
 * renderer's focus on Epalinges at zoom 15. The tests then poll through awaitTiles and
 * awaitRequest rather than asserting at once. The first test checks which tiles are fetched, that
 * they land in the memory and persistent caches, and that later passes and a new map reuse them;
 * the second checks a zoom range that excludes 15 and a 404 tile.
 */
package com.renvinor.rasterlayers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renvinor.components.Components;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.TileDrawData;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.render.MapRenderer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.imageio.ImageIO;

/**
 * Tiles through the engine: the renderer stand-in culls, the TMS layer fetches the visible tiles
 * over HTTP from a server of the test's own, and they land in the caches.
 */
@RunWith(RobolectricTestRunner.class)
public class TMSMapLayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * Server handler threads add while the test reads, so the set is concurrent; being a set, a
     * path asked for twice counts once.
     */
    private final Set<String> requests = new ConcurrentSkipListSet<String>();
    /**
     * Written by the test thread and read in the server's handler, hence volatile.
     */
    private volatile boolean missing;
    private String location;
    private final Projection projection = new EPSG3857();
    // Epalinges: XYZ tile 16990/11586 at zoom 15
    private final ImmutableMapPos epalinges = projection.fromWgs84(6.659667f, 46.543484f);

    @Before
    public void startServer() throws Exception {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final byte[] tile = png.toByteArray();
        // Port 0 lets the system choose a free port; location is built from the real port after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body; a 200 announces the PNG's exact length.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : tile.length);
            OutputStream out = exchange.getResponseBody();
            if (!missing) {
                out.write(tile);
            }
            // Closing the body ends the exchange, for 404s too.
            out.close();
        });
        server.start();
        location = "http://127.0.0.1:" + server.getAddress().getPort() + "/street/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private TMSMapLayer map(Components components, int minZoom, int maxZoom, String cachePath) {
        // Tiles are asked for as location + zoom/x/y + ".png", as the paths checked below show.
        TMSMapLayer layer = new TMSMapLayer(projection, minZoom, maxZoom, 2, location, "/", ".png");
        // With null the options keep their own cache setting.
        if (cachePath != null) {
            components.options.setPersistentCachePath(cachePath);
        }
        components.layers.setBaseLayer(layer);
        components.layers.onStartMapping();
        MapRenderer renderer = components.mapRenderers.getMapRenderer();
        // epalinges is in projection metres; the renderer is given its internal position.
        ImmutableMapPos pos = projection.toInternal(epalinges.x, epalinges.y);
        renderer.setFocusPoint(pos.x, pos.y);
        renderer.setZoom(15);
        return layer;
    }

    /** Waits until every tile the layer shows has its own texture. */
    private List<TileDrawData> awaitTiles(Components components, TMSMapLayer layer) throws InterruptedException {
        // Up to 200 polls of 50 ms, about 10 seconds.
        for (int i = 0; i < 200; i++) {
            List<TileDrawData> tiles = layer.getNewVisibleTiles();
            // A null or empty list counts as not ready, so the loop below runs only over a real
            // list.
            boolean all = tiles != null && !tiles.isEmpty();
            for (TileDrawData tile : all ? tiles : java.util.Collections.<TileDrawData>emptyList()) {
                // A texture id of 0 is taken as no texture yet for that tile.
                all &= components.textureMemoryCache.peekTextureId(tile.tileId) != 0;
            }
            if (all) {
                return tiles;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("tiles not shown");
    }

    private void awaitRequest(String path) throws InterruptedException {
        // Up to 100 polls of 50 ms, about 5 seconds.
        for (int i = 0; i < 100 && !requests.contains(path); i++) {
            Thread.sleep(50);
        }
        // The message lists every path seen, to show what came instead.
        assertTrue(requests.toString(), requests.contains(path));
    }

    @Test
    public void visibleTilesAreFetchedCachedAndTakenFromTheCaches() throws Exception {
        // Inside the temporary folder, which the rule deletes after the test.
        String cachePath = folder.getRoot() + "/cache/mapcache.db";
        Components components = new Components();
        TMSMapLayer layer = map(components, 7, 18, cachePath);
        List<TileDrawData> tiles = awaitTiles(components, layer);

        assertTrue(requests.toString(), requests.contains("/street/15/16990/11586.png"));
        for (String path : requests) {
            // "/street/15/16990/11586.png" splits into "", "street", "15", "16990" and
            // "11586.png", so parts 2 to 4 are zoom, x and y.
            String[] parts = path.split("/");
            assertEquals(path, "15", parts[2]);
            // Every fetched tile lies within 2 tiles of Epalinges' tile in x and y.
            assertTrue(path, Math.abs(Integer.parseInt(parts[3]) - 16990) <= 2);
            assertTrue(path, Math.abs(Integer.parseInt(parts[4].replace(".png", "")) - 11586) <= 2);
        }
        // One request per distinct tile shown.
        assertEquals(requests.size(), tiles.size());
        for (TileDrawData tile : tiles) {
            assertNotNull(components.compressedMemoryCache.get(tile.tileId));
            assertNotNull(components.persistentCache.get(tile.tileId));
        }

        // A second pass takes the tiles from the caches
        requests.clear();
        components.mapRenderers.getMapRenderer().requestRender();
        // Gives the new pass time to issue requests, so the empty check below means none were
        // made.
        Thread.sleep(1000);
        assertEquals(tiles.size(), awaitTiles(components, layer).size());
        assertTrue(requests.toString(), requests.isEmpty());

        // A new map with the same persistent cache takes them from disk
        components.persistentCache.close();
        Components again = new Components();
        TMSMapLayer layerAgain = map(again, 7, 18, cachePath);
        assertEquals(tiles.size(), awaitTiles(again, layerAgain).size());
        assertTrue(requests.toString(), requests.isEmpty());
        // A tile stored again over its row from the earlier map replaces it
        byte[] tile = again.persistentCache.get(tiles.get(0).tileId);
        // Stores the same bytes under the same id; the read back must match.
        again.persistentCache.put(tiles.get(0).tileId, tile);
        assertArrayEquals(tile, again.persistentCache.get(tiles.get(0).tileId));
        again.persistentCache.close();
    }

    @Test
    public void tilesOutsideTheZoomRangeOrMissingAreNotCached() throws Exception {
        Components components = new Components();
        // The maximum zoom of 14 is below the renderer's 15, so nothing is asked for or shown.
        TMSMapLayer layer = map(components, 7, 14, null);
        Thread.sleep(1000);
        assertTrue(requests.toString(), requests.isEmpty());
        assertTrue(layer.getNewVisibleTiles().isEmpty());

        // A missing tile is not cached and is asked for again on the next pass
        missing = true;
        Components other = new Components();
        map(other, 7, 18, null);
        awaitRequest("/street/15/16990/11586.png");
        // Cleared so the next wait sees only a request from the new pass.
        requests.clear();
        other.mapRenderers.getMapRenderer().requestRender();
        awaitRequest("/street/15/16990/11586.png");
    }
}
