package de.fentaro.unitedkiosk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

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
		LibraryApp.install(RuntimeEnvironment.getApplication());
		MainActivity main = AppRun.launch();
		AppRun.settle(4000);
		System.out.println("Backend stand-in: " + backend.baseUrl());
		System.out.println("Screen: " + AppRun.texts(main));
		System.out.println("Dialog: " + AppRun.dialogTexts());

		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
		backend.stop();
	}
}
