/*
 * Login screen that first obtains runtime permissions and, above API 29, all-files access, then
 * signs the user in through LoginModel and hands over to MainActivity. checkPermissions,
 * onRequestPermissionsResult and checkStorage run in that order and end in onPermissionReady,
 * which observes the login result and starts a saved, test or button-driven login. A successful
 * login starts a data sync. After a first start the screen waits for the sync's firststart
 * broadcast before opening the map; otherwise it opens the map at once unless the model
 * intercepts. Login and test state live in the CurrentUser singleton.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.models.LoginModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JLoadingView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.SyncHelper;

import java.util.Objects;

public class LoginActivity extends AppCompatActivity {


    private LoginModel loginModel;
    private JEditText et_email;
    private JEditText et_password;
    private JLoadingView loading_view;
    /**
     * Created once and reused; it is registered for both actions in onStart, and the single
     * unregister in onStop drops both.
     */
    private JBroadCastReceiver jBroadCastReceiver;
    /**
     * Set only above API 29 when all-files access is missing at creation; checkStorage launches it
     * in that same case.
     */
    private ActivityResultLauncher<Intent> filePermissionLauncher;
    private Intent fileIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginModel = new ViewModelProvider(this).get(LoginModel.class);

        this.et_email = (JEditText) findViewById(R.id.et_email);
        this.et_password = (JEditText) findViewById(R.id.et_password);
        this.loading_view = (JLoadingView) findViewById(R.id.loading_view);

        // Builds the logo Job2Map with the 2 in the accent colour at the logoCaption size.
        JSpanBuilder spanBuilder = new JSpanBuilder();
        spanBuilder.append("Job");
        spanBuilder.append("2", new ForegroundColorSpan(getColor(R.color.colorAccent)),new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.logoCaption)));
        spanBuilder.append("Map");
        ((TextView)findViewById(R.id.tv_logo)).setText(spanBuilder.build());


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (!Environment.isExternalStorageManager()) {
                fileIntent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                fileIntent.setData(Uri.parse(String.format("package:%s", getPackageName())));

                // Registration must happen before the activity starts, so it is done here in
                // onCreate even though checkStorage does the launching.
                filePermissionLauncher = registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult o) {
                                // Back from settings: with access granted the flow goes on,
                                // otherwise the same settings page opens again until access is
                                // granted.
                                if (Environment.isExternalStorageManager()) {
                                    onPermissionReady();
                                } else {
                                    filePermissionLauncher.launch(fileIntent);
                                }
                            }
                        });

            }
        }

        checkPermissions();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (jBroadCastReceiver==null) jBroadCastReceiver = new JBroadCastReceiver();
        // Not exported, so only broadcasts from this app arrive; the firststart one is what opens
        // the map after a first login.
        ContextCompat.registerReceiver(this, jBroadCastReceiver, new IntentFilter("eu.cyravel.gis.j2m2021.job2map.data.services.firststart"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, jBroadCastReceiver, new IntentFilter("eu.cyravel.gis.j2m2021.job2map.data.services.currentproject"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (jBroadCastReceiver!=null) unregisterReceiver(jBroadCastReceiver);
    }

    private void checkPermissions() {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so any denial makes the sum
        // non-zero: granted, denied, granted gives -1, and all three are requested under code 101.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) != 0) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},101);
        } else {
            checkStorage();
        }
    }

    /**
     * Finishing removes the login screen, so Back from the map does not return here.
     */
    private void startMap() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Stores the camera package in CurrentUser: the package name when that app is installed, an
     * empty string otherwise.
     */
    private void hasOpenCamera() {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("net.sourceforge.opencamera", PackageManager.GET_META_DATA);
            CurrentUser.getInstance().setCamaraPackage("net.sourceforge.opencamera");
        } catch (PackageManager.NameNotFoundException e) {
            CurrentUser.getInstance().setCamaraPackage("");
        }
    }

    /**
     * Only the presence of this package is checked; it decides whether the old-version notice
     * appears.
     */
    private boolean hasOldVersion() {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("eu.cyravel.gis.j2m2021.job2map", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Above API 29 storage depends on all-files access; without it the settings page is launched
     * and its callback resumes the flow.
     */
    private void checkStorage() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (!Environment.isExternalStorageManager()) {
                filePermissionLauncher.launch(fileIntent);
                return;
            }
        }
        onPermissionReady();
    }

    private void onPermissionReady() {

        hasOpenCamera();

        // The observer is bound to this activity's lifecycle: results arrive only while it is
        // started, and it is removed on destroy.
        loginModel.result.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult jResult) {

                // A failed test login clears the test state and refills the fields from
                // CurrentUser before the error toast.
                if (jResult.isError()) {
                    loading_view.setVisibility(View.GONE);
                    if (CurrentUser.getInstance().isUserTest()) {
                        CurrentUser.getInstance().resetUserTest();
                        et_email.setText(CurrentUser.getInstance().getEmail());
                        et_password.setText(CurrentUser.getInstance().getPassword());
                    }
                    JToast.showToast(jResult.getFullErrorMessage(),false);
                } else {
                    // The sync starts on every success. A first start keeps the loader up with a
                    // preparing message and waits for the firststart broadcast instead of opening
                    // the map.
                    if (!CurrentUser.getInstance().isFirstStart()) {
                        SyncHelper.startDataSync(null);
                        if (loginModel.doIntercept()) {
                            JToast.showToast("Login intercepted",false);
                        } else startMap();
                    } else {
                        loading_view.setText(getString(R.string.message_prepare_first_start));
                        SyncHelper.startDataSync(null);
                    }
                }

            }
        });

        // Saved login data takes precedence over test credentials; with neither, nothing happens
        // until the button is pressed. The loader is shown first because only an error hides it
        // again.
        if (loginModel.hasLoginData()) {
            et_email.setText(loginModel.getLastEmail());
            loading_view.setVisibility(View.VISIBLE);
            loginModel.doLogin();
        } else if (CurrentUser.getInstance().isUserTest()) {
            et_email.setText(CurrentUser.getInstance().getTestEmail());
            loading_view.setVisibility(View.VISIBLE);
            loginModel.doLogin(CurrentUser.getInstance().getTestEmail(), CurrentUser.getInstance().getTestPassword());
        }


        // The listener and visibility are set only here, after permissions are settled, so no
        // login can start before them.
        Button button = (Button) findViewById(R.id.bt_signin);
        button.setOnClickListener(v -> {
                    loading_view.setVisibility(View.VISIBLE);
                    loginModel.doLogin(et_email.getString(), et_password.getString());
                }

        );
        button.setVisibility(View.VISIBLE);

        if (hasOldVersion()) {
            TextView version = (TextView) findViewById(R.id.tv_version);
            version.setText(R.string.message_old_version);
            version.setVisibility(View.VISIBLE);
            Button bb = (Button) findViewById(R.id.bt_delete);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                // An interrupted request gives empty arrays, e.g. one made while another is still
                // open, as when the screen is made anew; the answer to the open one follows.
                if (grantResults.length == 0) return;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    // Above API 29 only location and camera are checked. Storage is covered by
                    // all-files access in checkStorage. A denial asks again, unless the user chose
                    // not to be asked again: Android would refuse a new request at once.
                    if ((grantResults[0] + grantResults[1]) != 0) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                                || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                            checkPermissions();
                        return;
                    }
                } else {
                    // Up to API 29 all three results count: location denied gives -1 + 0 + 0 = -1
                    // and takes the same retry path.
                    if ((grantResults[0] + grantResults[1] + grantResults[2]) != 0) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                                || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                                || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            checkPermissions();
                        return;
                    }
                }
                // Reached only when all checked permissions were granted.
                checkStorage();
                break;
            }
        }

    }


    private class JBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("eu.cyravel.gis.j2m2021.job2map.data.services.firststart")) {
                    CurrentUser.getInstance().markFirstStarted();
                    startMap();
                }
                if (intent.getAction().equals("eu.cyravel.gis.j2m2021.job2map.data.services.currentproject")) {
                    // Appends the project name with each _pro_ turned into a space, so A_pro_B
                    // shows as A B; requireNonNull throws when the PROJECT extra is missing.
                    loading_view.setText(getString(R.string.message_prepare_first_start)+"\n"+ Objects.requireNonNull(intent.getStringExtra("PROJECT")).replace("_pro_", " "));
                }

            }
        }

    }

}
