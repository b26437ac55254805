/*
 * Map screen that adds one MapFragment to its container and reacts to alarm intents and to in-app
 * broadcasts. An intent with the JAlarmReceiver action carries ZT_DATA as JSON whose geom value is
 * kept in ztwkt. At creation that data is read and then cleared; a later delivery through
 * onNewIntent also tells the running MapFragment to flash the geometry. Between onStart and
 * onStop, UpdateReceiver turns an update-downloaded broadcast into an install of the cached APK,
 * and a layer-export broadcast into a dialog offering to share the exported file.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.carto.ui.MapView;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.models.WorkspaceModel;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSharFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JUpdateFileProvider;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private UpdateReceiver receiver;
    /**
     * Geometry from the geom field of the latest alarm payload; it is public so other code can
     * read it.
     */
    public String ztwkt;
    private final boolean listen =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored, so a recreated activity holds one new MapFragment.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        MapView mapView = new MapView(this);
        WorkspaceModel workspaceModel = new ViewModelProvider(this).get(WorkspaceModel.class);
        if (this.getIntent()!=null) {
            Intent cIntent = this.getIntent();
            String action = cIntent.getAction();
            if (action != null && action.equals("eu.cyravel.gis.j2m2024.job2map.utils.JAlarmReceiver")) {
                String data = cIntent.getStringExtra("ZT_DATA");
                String base = cIntent.getStringExtra("TOPIC");
                // Clearing the action and extras on the held intent means later getIntent() calls
                // in this process no longer see the alarm data.
                cIntent.setAction(null);
                cIntent.removeExtra("ZT_DATA");
                cIntent.removeExtra("TOPIC");
                if (data!=null) {
                    JSONObject obj = JSONHelper.getJSONObjectFromString(data);
                    base.equalsIgnoreCase("ZT");
                    ztwkt = JSONHelper.getString(obj,"geom");
                }
            }
        }

        // The map fragment is tagged with its class name, which lets it be looked up by tag.
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.container, new MapFragment(), MapFragment.class.getName());
        ft.addToBackStack(MapFragment.class.getName());
        ft.commit();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reached when an intent is delivered to the already running activity. For an alarm
        // payload it updates ztwkt and, if the map fragment exists, calls hideShowAllDialogs(true)
        // and then flashZTGeom.
        if ("eu.cyravel.gis.j2m2024.job2map.utils.JAlarmReceiver".equals(intent.getAction())) {
            String data = intent.getStringExtra("ZT_DATA");
            String base = intent.getStringExtra("ZT_DATA");
            if (data!=null) {
                JSONObject obj = JSONHelper.getJSONObjectFromString(data);
                base.equalsIgnoreCase("ZT");
                ztwkt = JSONHelper.getString(obj,"geom");
                MapFragment frag = (MapFragment) getFragment(MapFragment.class);
                if (frag!=null) {
                    frag.hideShowAllDialogs(true);
                    frag.flashZTGeom();
                }
            }
        }
    }

    /**
     * Linear scan of the fragments the manager holds. The class must match exactly, so a subclass
     * of toFind is not returned; the first match wins, and the result is null when none matches.
     */
    public Fragment getFragment(Class<?> toFind) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        List<Fragment> list = fragmentManager.getFragments();
        for (Fragment frg : list) {
            if (frg.getClass() == toFind) {
                return frg;
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (receiver==null) receiver = new UpdateReceiver();
        // Not exported: only broadcasts from within this app trigger an update install or an
        // export dialog.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("eu.cyravel.gis.j2m2021.job2map.data.UPDATEDOWNLOADED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("eu.cyravel.gis.j2m2021.job2map.data.LAYEREXPORT"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // any exception here is caught and ignored.
        try {
            unregisterReceiver(receiver);
        } catch (Exception ex) {};
    }


    /**
     * Hands job2map.apk from the cache directory to the system installer through a content URI
     * from JUpdateFileProvider. The read grant lets the installer open it, and NEW_TASK with
     * CLEAR_TASK runs it in a fresh task before this activity finishes.
     */
    private void doUpdate() {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        File appDir = new File(JApplication.instance.getCacheDir().getAbsolutePath());
        File apkFile = new File(appDir, "job2map.apk");
        Uri apkUri = JUpdateFileProvider.getUriForFile(this, JUpdateFileProvider.AUTHORITY, apkFile);
        promptInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        promptInstall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(promptInstall); // install the update
        finish();
    }

    public class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("eu.cyravel.gis.j2m2021.job2map.data.UPDATEDOWNLOADED")) doUpdate();
            else
            if (intent.getAction().equals("eu.cyravel.gis.j2m2021.job2map.data.LAYEREXPORT")) {

                // Export dialog with a title, the layer name as subtitle, a count message and
                // Close or Share. SIZE defaults to 0, so SIZE 12 with FILENAME roads.csv reads 12
                // Features exported to roads.csv.
                JAlertDialogBuilder alert = new JAlertDialogBuilder(MainActivity.this);
                alert.setTitle(R.string.d_t_export_completed);
                final String fileName = intent.getStringExtra("FILENAME");
                alert.setTitleSubtitle(intent.getStringExtra("LAYER"));
                alert.setMessage(intent.getLongExtra("SIZE",0) + " Features exported to "+fileName);
                alert.setPositiveButton(R.string.b_close,null);
                alert.setNeutralButton(R.string.b_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("application/csv");
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The file is looked up by name in the export directory and shared as a
                        // content URI with a read grant, so the receiving app can open it.
                        Uri uri = JSharFileProvider.getUriForFile(MainActivity.this, JSharFileProvider.AUTHORITY, new File(JApplication.instance.getExternalExportDirectory(),fileName));
                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("LAYER")+" exported");
                        // createChooser asks the user to pick the target app each time.
                        startActivity(Intent.createChooser(sendIntent, "Share File"));
                    }});
                alert.show();
            }
        }

    }

}
