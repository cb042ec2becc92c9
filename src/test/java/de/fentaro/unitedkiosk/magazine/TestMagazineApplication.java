package de.fentaro.unitedkiosk.magazine;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import de.evtelin.client.TrackingDispatcher;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;

/**
 * The app as the tests start it: Robolectric keeps static fields from one test to the next, so the
 * process-wide singletons that a real process start would create anew are created anew here too.
 */
public class TestMagazineApplication extends MagazineApplication {

	@Override
	public void onCreate() {
		try {
			// A fresh instance through the private constructor, so no state from an earlier test
			// carries over.
			Constructor<KioskLogic> constructor = KioskLogic.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			setStatic(KioskLogic.class, "instance", constructor.newInstance());
			setStatic(TrackingDispatcher.class, "instance", null);
			// The design library's snackbar queue, or a snackbar left showing by one test holds back the next test's.
			setStatic(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Reset before super.onCreate, so the app's start already works with the new instances.
		super.onCreate();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
