package ch.belletro.arlysere;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import ch.belletro.geotrails.main.GeoTrails;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a process of its own, as Android runs each start of the app (GeoTrails.Stop kills the process):
 * a sandbox of its own gives the app's classes fresh static state. Also starts Main as Android would.
 */
public class AppRunner extends RobolectricTestRunner {

	public AppRunner(Class<?> test) throws InitializationError {
		super(test);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// A package name that matches no class only makes the sandbox's key, and so its class loader, new.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.addInstrumentedPackage("process." + method.getDeclaringClass().getName() + "." + method.getName()).build();
	}

	/** Main as Android launches it, not yet created; the permissions its manifest asks are granted (at install). */
	public static ActivityController<Main> build() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		return Robolectric.buildActivity(Main.class);
	}

	/** Creates and shows Main, then runs the splash until the Home page shows. */
	public static ActivityController<Main> start(ActivityController<Main> main) {
		main.setup();
		until("Home page", () -> GeoTrails.MENU == GeoTrails.TabMenu.Home);
		return main;
	}

	public static ActivityController<Main> start() {
		return start(build());
	}

	/** Runs the main looper (its clock 10x real time) while other threads work, until done holds. */
	public static void until(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 180000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " within 180 s");
			idle(200);
		}
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			Thread.sleep(ms / 10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
