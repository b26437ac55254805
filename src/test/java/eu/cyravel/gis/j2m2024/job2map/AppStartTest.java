/*
 * Starts the app with the backend replacement running and checks that the Application is
 * JApplication. It then launches the launcher activity, saves a PNG of its window, and asserts
 * that this first screen is the login screen with an email field and a shown sign-in button.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/** The program's start: the manifest's launcher activity, as Android starts it, with the app's own Application. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * prepare(true) starts the backend replacement, so it is stopped after each test.
     */
    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        AppHost.prepare(true);
        assertTrue(RuntimeEnvironment.getApplication() instanceof JApplication);
        Activity activity = AppHost.launch();

        System.out.println("Showing: " + activity.getClass().getSimpleName() + " (backend replacement at " + BackendServer.url() + ")");
        View root = activity.getWindow().getDecorView().getRootView();
        // createBitmap rejects a zero width or height, which the root has if it was never laid
        // out, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.png system property overrides the path; the default is relative to the working
        // directory.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
        assertEquals("eu.cyravel.gis.j2m2024.job2map.ui.activities.LoginActivity", activity.getClass().getName());
        assertNotNull(activity.findViewById(R.id.et_email));
        assertTrue(activity.findViewById(R.id.bt_signin).isShown());
    }
}
