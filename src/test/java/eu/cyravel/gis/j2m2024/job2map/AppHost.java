package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.data.JDataWorker;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.MainActivity;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;

/** The host around the app in tests and at the start: what the device and the user give it, and the backend replacement. */
public final class AppHost {

    public static final String ANNA = "anna.berger@example.org";
    public static final String ANNA_PW = "berger123";
    public static final String MAX = "max.huber@example.org";
    public static final String MAX_PW = "huber123";

    private AppHost() {}

    /** Permissions and all-files access as the user allows them; the backend replacement on loopback. */
    public static Application prepare(boolean withBackend) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric's package manager knows no package for the app's uid
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // the app runs in its default process, as WorkManager checks before it runs work in-process
        ShadowApplication.setProcessName(app.getPackageName());
        // the device's own XML parser (the JVM's would fetch the DTDs that OGC capabilities name from outside)
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (withBackend) {
            BackendServer.start(0);
            BackendServer.install();
        }
        return app;
    }

    /** The manifest's launcher activity, started as Android starts it. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Types the credentials into the login screen and presses sign in. */
    public static void signIn(Activity login, String email, String password) {
        ((JEditText) login.findViewById(R.id.et_email)).setText(email);
        ((JEditText) login.findViewById(R.id.et_password)).setText(password);
        ((Button) login.findViewById(R.id.bt_signin)).performClick();
    }

    /** Waits for the activity that the given one starts, and starts it. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, 30000);
        assertTrue(started[0].getComponent().getClassName(), started[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /**
     * What Android's job scheduler does for WorkManager when the work's constraints are met: starts each
     * enqueued request of the unique work (the host here has no job scheduler that runs them).
     */
    public static void runWork(String uniqueWorkName) throws Exception {
        WorkManagerImpl wm = (WorkManagerImpl) WorkManager.getInstance(RuntimeEnvironment.getApplication());
        for (WorkInfo info : wm.getWorkInfosForUniqueWork(uniqueWorkName).get()) {
            if (info.getState() != WorkInfo.State.ENQUEUED) continue;
            String id = info.getId().toString();
            AtomicBoolean done = new AtomicBoolean();
            ExecutionListener listener = (workSpecId, needsReschedule) -> {
                if (workSpecId.equals(id)) done.set(true);
            };
            wm.getProcessor().addExecutionListener(listener);
            wm.startWork(id);
            waitFor(done::get, 120000);
            wm.getProcessor().removeExecutionListener(listener);
        }
    }

    /** Logs in from the start and returns the map screen once it has loaded. */
    public static MapFragment loginToMap(String email, String password) throws Exception {
        Activity login = launch();
        signIn(login, email, password);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || !workInfos(JDataWorker.class.getName()).isEmpty(), 30000);
        // on a first start the map opens once the first sync has run
        if (shadowOf(login).peekNextStartedActivity() == null) runWork(JDataWorker.class.getName());
        MainActivity main = next(login, MainActivity.class);
        MapFragment[] map = new MapFragment[1];
        waitFor(() -> (map[0] = (MapFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag(MapFragment.class.getName())) != null && map[0].getView() != null, 30000);
        return map[0];
    }

    public static java.util.List<WorkInfo> workInfos(String uniqueWorkName) {
        try {
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(uniqueWorkName).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (and lets the app's background threads work) until the condition holds. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static boolean isShown(View v) {
        return v != null && v.isShown();
    }
}
