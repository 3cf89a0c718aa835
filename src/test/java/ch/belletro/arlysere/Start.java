package ch.belletro.arlysere;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import ch.belletro.geotrails.main.GeoTrails;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Main under Robolectric against the stand-in server, until the Home page shows; prints the
 * page and the trails loaded and writes the window to target/start.png. Run alone, not by the test run.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Main main = AppRunner.start().get();
		TextView title = (TextView) main.findViewById(R.id.title);
		System.out.println("Page: " + GeoTrails.MENU + " (" + title.getText() + "), trails loaded: " + GeoTrails.TRAILS.size());

		View window = main.getWindow().getDecorView();
		Bitmap png = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(png));
		File file = new File("target", "start.png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		png.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Window: " + file.getAbsolutePath());
	}
}
