package de.fentaro.unitedkiosk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;
import de.fentaro.unitedkiosk.magazine.MagazineApplication;
import de.fentaro.unitedkiosk.magazine.MainActivity;
import de.unitedkiosk.bibliothek.LibraryApp;
import de.unitedkiosk.gg.kutterundkueste.R;

/**
 * The README's start command: the host part only. It starts the backend stand-in, lets Robolectric
 * create MagazineApplication and launch the launcher activity as Android would, runs the app until
 * the main screen shows (storage access granted and the library/reader app's stand-in installed,
 * as on the user's device), prints what the screen shows and writes a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MagazineApplication.class, qualifiers = "w411dp-h731dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	/**
	 * Started once for the class and stopped at the end of the test itself.
	 */
	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() {
		backend = AppRun.startBackend();
	}

	@Test
	public void start() throws IOException {
		// The device's user has allowed storage access, and the library/reader app is installed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		// After this, the app finds the library/reader app as installed.
		LibraryApp.install(RuntimeEnvironment.getApplication());
		MainActivity main = AppRun.launch();
		View root = main.getWindow().getDecorView();
		// the user's time passes meanwhile, so Picasso's batched deliveries come through
		AppRun.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			List<ImageView> covers = new ArrayList<>();
			findCovers(root, covers);
			// An empty list would satisfy allMatch, so at least one cover must be present and
			// every one must show the backend's image.
			return !covers.isEmpty() && covers.stream().allMatch(AppRun::showsBackendCover);
		});
		System.out.println("Backend stand-in: " + backend.baseUrl());
		System.out.println("Screen: " + AppRun.texts(main));
		System.out.println("Dialog: " + AppRun.dialogTexts());

		// Sized to the laid-out window; the wait above makes sure layout has run.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
		// The class has no @AfterClass, so the backend is stopped here.
		backend.stop();
	}

	/** The covers of the visible issue rows under the view. */
	private static void findCovers(View view, List<ImageView> covers) {
		// Hidden subtrees are skipped, so covers of hidden rows do not count.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only the row's own cover is taken; the row is not searched further.
		if (view.getId() == R.id.rootIssue) {
			covers.add(view.findViewById(R.id.imgCover));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				findCovers(((ViewGroup) view).getChildAt(i), covers);
			}
		}
	}
}
