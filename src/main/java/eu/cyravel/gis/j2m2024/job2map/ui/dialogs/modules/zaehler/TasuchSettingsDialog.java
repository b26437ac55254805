/*
 * Edits the meter exchange notification settings: a checkbox that turns notifications on and a
 * spinner of reminder intervals in minutes, both filled in from CurrentUser. A back press saves
 * through model.save, and the dialog closes once saveFinished reports success or stays open with
 * an error toast. A long press on the toolbar opens an emergency dialog that can reset the sync
 * date, start a sync, send the database through the model, or open DeleteTauschListDialog. Once
 * the workspace has loaded, the dialog may ask for the notification permission on Android 13 and
 * later.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.WZTWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.TauschSettingsModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TasuchSettingsDialog extends JDialogFragment {
    /**
     * Assigned only inside checkPermission, and only when the notification permission is missing.
     */
    private ActivityResultLauncher<String[]> permissionResultLauncher;

    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private TauschSettingsModel model;
    private JCheckbox cbNotify;
    private JSpinner spTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_tauschsettings, container, false);
    }

    @Override
    protected void clearViews() {
        spTime = null;
        cbNotify = null;
    }

    @Override
    protected void initViews(View dialogView) {
        boolean notify = CurrentUser.getInstance().notifyTausch();
        int time = CurrentUser.getInstance().tauschTime();

        spTime = dialogView.findViewById(R.id.sp_time);
        cbNotify = dialogView.findViewById(R.id.cb_notify);
        cbNotify.setChecked(notify);
        cbNotify.addDependendViews(spTime);

        // Each item's content is its interval in minutes. That integer is compared with
        // CurrentUser.tauschTime() and passed to model.save.
        List<JSpinnerItem<Integer>> times = new ArrayList<>();
        times.add(new JSpinnerItem<>("15 Minuten", 15));
        times.add(new JSpinnerItem<>("30 Minuten", 30));
        times.add(new JSpinnerItem<>("45 Minuten", 45));
        times.add(new JSpinnerItem<>("Eine Stunde", 60));
        times.add(new JSpinnerItem<>("Eineinhalb Stunden", 90));
        times.add(new JSpinnerItem<>("Zwei Strunden", 120));

        spTime.setAdapter(new JSpinnerAdapter<>(getContext(), R.string.sp_select_time, times, false, false));

        // Only the visible state is set here. When notify is false, the spinner keeps whatever
        // visibility it already has.
        if (notify)
            spTime.setVisibility(View.VISIBLE);
        // 30 minutes is the default choice. The loop overrides it only on an exact match, so a
        // stored 45 selects "45 Minuten" while a stored 20 leaves 30 selected.
        spTime.setSelectedObject(times.get(1));

        for (JSpinnerItem<Integer> time_object : times) {
            // getContent() yields an Integer, which is unboxed here for the numeric comparison
            // with the int.
            if (time_object.getContent() == time) {
                spTime.setSelectedObject(time_object);
                break;
            }
        }

        initActionMenu(R.menu.menu_single_cancel_white, true);
        initToolbar("Zählertausch Einstellungen", null);

        // Returning true consumes the long press, so it is not handled further as a click.
        getToolbar().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openEmergencyDialog();
                return true;
            }
        });
    }

    private void openEmergencyDialog() {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(requireActivity());
        builder.setTitle("Zählertausch Emergency");
        View emergency_view = getLayoutInflater().inflate(R.layout.alertdialog_zt_emergency, null, false);
        builder.setView(emergency_view);
        Button bt_send_db = emergency_view.findViewById(R.id.bt_send_db);
        Button bt_delete_zt = emergency_view.findViewById(R.id.bt_delete_zt);
        Button bt_reset_sync_date = emergency_view.findViewById(R.id.bt_reset_sync_date);
        Button bt_start_sync = emergency_view.findViewById(R.id.bt_start_sync);

        builder.setNegativeButton(R.string.b_cancel, null);
        // The dialog is built before the button listeners are attached so that each listener can
        // dismiss it.
        AlertDialog dialog = builder.create();

        bt_reset_sync_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The sync date is reset before startDataSync is called, so the sync started here
                // runs after the reset.
                WZaehlerDbHelper.getInstance().resetSyncDate();
                WZTWorker.startDataSync();
                dialog.dismiss();
            }
        });

        bt_start_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                WZTWorker.startDataSync();
                dialog.dismiss();
            }
        });

        bt_send_db.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The loading view shown here is hidden again by the sendFinished observer,
                // whatever the result.
                showLoading(true);
                model.sendDb();
                dialog.dismiss();
            }
        });

        bt_delete_zt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The emergency dialog closes first, then the delete list opens through the
                // fragmentManager provided by the base dialog.
                dialog.dismiss();
                DeleteTauschListDialog fragment = new DeleteTauschListDialog();
                fragment.show(fragmentManager, DeleteTauschListDialog.class.getName());
            }
        });

        dialog.show();
    }

    /**
     * A request is made only on API 33 (TIRAMISU) or later and only when POST_NOTIFICATIONS is not
     * yet granted. Otherwise nothing happens.
     */
    private void checkPermission() {
        // checking the right permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        // Starts as granted and becomes false at the first denied entry, where the
                        // loop stops.
                        boolean allPermissionsGranted = true;
                        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                            boolean isPermissionGranted = entry.getValue();
                            if (isPermissionGranted) {
                                allPermissionsGranted = true;
                            } else {
                                allPermissionsGranted = false;
                                break;
                            }
                        }

                        // Any denied entry shows a toast once; the request is not repeated. An
                        // empty result map counts as granted.
                        if (!allPermissionsGranted) {
                            JToast.showToast("Benachrichtigungen sind nicht erlaubt", false);
                        }
                    }
                });
                permissionResultLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel closes the dialog without saving; saving happens only in onCustomBackPressed.
        if (item.getItemId() == R.id.action_cancel) {
            dismiss();
            return true;
        } else return false;
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The loading view is hidden before the permission check and before the result observers
        // are registered.
        showLoading(false);
        checkPermission();
        model.saveFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                // On an error the loading view is hidden and the dialog stays open, so the user
                // can change values and press back again.
                if (result != null) {
                    if (result.isError()) {
                        showLoading(false);
                        JToast.showToast(result.getFullErrorMessage(), false);
                    } else {
                        dismiss();
                    }
                }
            }
        });

        // The loading view is hidden for both outcomes. A successful send shows no message and
        // leaves the dialog open.
        model.sendFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    showLoading(false);
                    if (result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                    }
                }
            }
        });
    }

    @Override
    protected void createModel() {
        model = new ViewModelProvider(this).get(TauschSettingsModel.class);
    }

    @Override
    protected void onCustomBackPressed() {
        // While a save or send is running, back presses are ignored, so a second save cannot
        // start.
        if (loading_view.getVisibility() == View.VISIBLE) {
            return;
        } else if (JApplication.isK5ZaehlerTauschSyncRunning()) {
            JToast.showToast("Speichern während der Synchronisation nicht möglich", false);
        } else {
            showLoading(true);
            // The spinner's selected content is the interval in minutes, for example 60 for "Eine
            // Stunde".
            model.save(cbNotify.isChecked(), (Integer) spTime.getSelectedItem().getContent());
        }
    }
}
