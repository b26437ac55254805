/*
 * Settings screen that shows device, memory, storage, version and user details and lets the user
 * pick a language, the camera option, how many days files are kept, a project selection and image
 * and video cache limits. createModel obtains the AppSettingsModel, initViews binds the views and
 * fills the controls that need no model data, and onWorkspaceLoaded subscribes to the model's
 * LiveData before calling loadData. When loadingFinished turns true, loadAttributes builds the
 * remaining adapters and may open the update dialog. A back press writes the choices to
 * CurrentUser and the model, then applies the language once savingFinished reports true; the
 * cancel action closes the screen without saving.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.yariksoffice.lingver.Lingver;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.UpdateWorker;
import eu.cyravel.gis.j2m2024.job2map.data.models.settings.AppSettingsModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JNotificationHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSettingsFragmentBackup extends JFragment {

    /**
     * Fragment-scoped view model that supplies the lists, cache sizes, user and update data, and
     * reports clearing, loading and saving through LiveData fields.
     */
    private AppSettingsModel model;

    private JSpinner sp_video_cache;
    private JCheckboxSpinner sp_projects;
    private JSpinner sp_image_cache;
    private JSpinner sp_days;

    private JTextView tv_android;
    private JTextView tv_job2map;
    private JTextView tv_user;
    private JTextView tv_memory;
    private JTextView tv_diskspace;

    private JCheckbox cb_open_camera;
    private JSpinner sp_language;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_appsettings, container, false);
    }

    @Override
    protected void clearViews() {
        sp_video_cache = null;
        sp_projects = null;
        sp_image_cache = null;
        sp_days = null;
        tv_android = null;
        tv_job2map = null;
        tv_user = null;
        tv_memory = null;
        tv_diskspace = null;
        sp_language = null;
        cb_open_camera = null;
    }

    @Override
    protected void initViews(View rootView) {
        sp_projects = rootView.findViewById(R.id.sp_projects);

        // The camera checkbox is made visible only when CurrentUser reports the camera package is
        // available; otherwise it keeps the visibility set in the layout.
        cb_open_camera = rootView.findViewById(R.id.cb_open_camera);
        CurrentUser currentUser = CurrentUser.getInstance();
        if (currentUser.isCamaraPackageAvailable()) {
            cb_open_camera.setChecked(currentUser.useCamaraPackage());
            cb_open_camera.setVisibility(View.VISIBLE);
        }
        sp_language = rootView.findViewById(R.id.sp_language);
        // Each item pairs a display label with the locale code passed to Lingver in setLanguage.
        List<JSpinnerItem<String>> languages = new ArrayList<>();
        languages.add(new JSpinnerItem<>(getString(R.string.sp_i_english), "en"));
        languages.add(new JSpinnerItem<>(getString(R.string.sp_i_german), "de"));
        JSpinnerAdapter<String> languageAdapter = new JSpinnerAdapter<>(getActivity(), R.string.sp_select_language, languages, false, false);
        sp_language.setAdapter(languageAdapter);
        String local = CurrentUser.getInstance().getLocal();
        // An empty stored locale means the app follows the system language, shown as an unchecked
        // spinner. Otherwise English is preselected and the loop, starting at index 1 because
        // index 0 is already selected, replaces it with the first match; for example "de" selects
        // German, while an unmatched code leaves English selected.
        if (!local.isEmpty()) {
            sp_language.setSelectedObject(languages.get(0));
            for (int i = 1; i < languages.size(); i++) {
                if (languages.get(i).getContent().equals(local)) {
                    sp_language.setSelectedObject(languages.get(i));
                    break;
                }
            }
            sp_language.setChecked(true);
        } else {
            sp_language.setChecked(false);
        }
        sp_video_cache = rootView.findViewById(R.id.sp_video_cache);
        // The clear-cache menu shows the loading view and asks the model to clear the video cache
        // (true) or the image cache (false); the result returns through the cacheCleared observer
        // in onWorkspaceLoaded.
        sp_video_cache.inflateRightMenu(this, R.menu.menu_clear_cache, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem menuItem) {
                showLoading(true);
                model.clearCache(true);
            }
        });
        sp_image_cache = rootView.findViewById(R.id.sp_image_cache);
        sp_image_cache.inflateRightMenu(this, R.menu.menu_clear_cache, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem menuItem) {
                showLoading(true);
                model.clearCache(false);
            }
        });
        sp_days = rootView.findViewById(R.id.sp_days);
        tv_job2map = rootView.findViewById(R.id.tv_job2map);
        tv_android = rootView.findViewById(R.id.tv_android);
        tv_user = rootView.findViewById(R.id.tv_user);
        tv_memory = rootView.findViewById(R.id.tv_memory);
        tv_diskspace = rootView.findViewById(R.id.tv_diskspace);

        initToolbar(R.string.d_t_app_settings);
        initActionMenu(R.menu.menu_single_cancel_white, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are swallowed while loading or saving is in progress.
        if (loading) {
            return true;
        }
        int id = item.getItemId();
        // Cancel pops the fragment without the save steps of onCustomBackPressed, so changed
        // settings are discarded.
        if (id == R.id.action_cancel) {
            requireActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The posted value selects which title to refresh: "image" rebuilds the image cache title
        // and any other non-null value the video one. Setting the value back to null afterwards
        // makes the null check ignore it if LiveData delivers the stored value again to a new
        // observer.
        model.cacheCleared.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String type) {
                if (type != null) {
                    showLoading(false);
                    if (type.equals("image")) {
                        setImageTitle();
                    } else {
                        setVideoTitle();
                    }
                    model.cacheCleared.setValue(null);
                }
            }
        });
        // Reset to false after handling, for the same reason, so a redelivered value does not
        // rebuild the adapters twice.
        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean finished) {
                if (finished) {
                    showLoading(false);
                    loadAttributes();
                    model.loadingFinished.setValue(false);
                }
            }
        });
        // Called after both observers are registered, so the loading result reaches them.
        model.loadData();
    }

    /**
     * Builds "<label> (<current size> / <limit>)" with the parenthesised part in gray; the limit
     * is formatted by JFileHelper while the current size is inserted as the model returns it.
     */
    private void setImageTitle() {
        JSpanBuilder imageTitleBuilder = new JSpanBuilder();
        imageTitleBuilder.appendWithSpace(getString(R.string.v_t_image_cache));
        imageTitleBuilder.append("(" + model.getImageCacheSize() + " / " + JFileHelper.getFileSizeString(model.getLastImageCacheSize()) + ")",
                new ForegroundColorSpan(ResourceHelper.getInstance().colorGray));
        sp_image_cache.setTitle(imageTitleBuilder.build());
    }

    private void setVideoTitle() {
        JSpanBuilder videoTitleBuilder = new JSpanBuilder();
        videoTitleBuilder.appendWithSpace(getString(R.string.v_t_video_cache));
        videoTitleBuilder.append("(" + model.getVideoCacheSize() + " / " + JFileHelper.getFileSizeString(model.getLastVideoCacheSize()) + ")",
                new ForegroundColorSpan(ResourceHelper.getInstance().colorGray));
        sp_video_cache.setTitle(videoTitleBuilder.build());
    }

    /**
     * Fills every model-dependent view after loading. It shows memory as total / available, with a
     * red warning line first when available memory is under the threshold, then builds the
     * project, days and cache spinners, the version, Android and user texts, and finally checks
     * for an update.
     */
    private void loadAttributes() {
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // Warn when less than 470 MB of memory is available
        boolean lowMemory = mi.availMem < 470L * 1024 * 1024;
        JSpanBuilder memoryBuilder = new JSpanBuilder();
        if (lowMemory) {
            memoryBuilder.appendWithLineBreak(getString(R.string.txt_low_memory), new ForegroundColorSpan(Color.RED));
        }
        memoryBuilder.appendWithSpace(JFileHelper.getFileSizeString(mi.totalMem));
        memoryBuilder.appendWithSpace("/");
        memoryBuilder.append(JFileHelper.getFileSizeString(mi.availMem));
        tv_memory.setText(memoryBuilder.build());
        tv_diskspace.setText(JFileHelper.getStorage(getActivity()));
        ResourceHelper rs = ResourceHelper.getInstance();
        JCheckedSpinnerAdapter<String> projectAdapter = new JCheckedSpinnerAdapter<>(getActivity(), R.string.sp_select_projects, model.getProjectList(), new JCheckedSpinnerAdapter.JCheckedSpinnerConfig<String>() {
            @Override
            public boolean validate(JCheckedSpinnerItem<String> item, String constraint) {
                // Filtering matches when the lower-cased item text contains the constraint; the
                // constraint itself is not lower-cased here.
                return item.getText().toLowerCase().contains(constraint);
            }

            @Override
            public CharSequence getText(JCheckedSpinnerItem<String> item) {
                // Item text is split at "_pro_": "Alpha_pro_North" shows "Alpha" bold in the
                // accent colour, a space, then "North" in the primary colour. getSelectedText
                // below renders the same way.
                String[] project = item.getText().split("_pro_");
                JSpanBuilder builder = new JSpanBuilder();
                builder.appendWithSpace(project[0], new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(rs.dimenPrimary), new StyleSpan(Typeface.BOLD));
                builder.append(project[1], new ForegroundColorSpan(rs.colorPrimary), new AbsoluteSizeSpan(rs.dimenPrimary));
                return builder.build();
            }

            @Override
            public CharSequence getSelectedText(JCheckedSpinnerItem<String> item) {
                String[] project = item.getText().split("_pro_");
                JSpanBuilder builder = new JSpanBuilder();
                builder.appendWithSpace(project[0], new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(rs.dimenPrimary), new StyleSpan(Typeface.BOLD));
                builder.append(project[1], new ForegroundColorSpan(rs.colorPrimary), new AbsoluteSizeSpan(rs.dimenPrimary));
                return builder.build();
            }

            @Override
            public Drawable getDrawable(JCheckedSpinnerItem<String> item) {
                return null;
            }
        }, false, true);
        sp_projects.setAdapter(projectAdapter);
        sp_days.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_days, model.getDayList(), false, false));
        int daysToKeepFiles = CurrentUser.getInstance().getDaysToKeepFiles();
        // The unboxed Integer is compared numerically with the stored value; if no item matches,
        // the spinner's selection is left unchanged.
        for (JSpinnerItem<Integer> item : model.getDayList()) {
            if (daysToKeepFiles == item.getContent()) {
                sp_days.setSelectedObject(item);
                break;
            }
        }

        setImageTitle();

        sp_image_cache.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_cache_size, model.getImageCacheList(), false, false));
        long lastImageCacheSize = model.getLastImageCacheSize();
        // The stored limit is compared with each item's Long content after unboxing, so equal
        // values match even when they are different objects.
        for (JSpinnerItem<Long> item : model.getImageCacheList()) {
            if (lastImageCacheSize == item.getContent()) {
                sp_image_cache.setSelectedObject(item);
                break;
            }
        }

        // With nothing cached the clear-cache menu is removed, since there is nothing to clear.
        if (model.getImageSize() == 0) {
            sp_image_cache.hideRightMenu();
        }

        setVideoTitle();

        sp_video_cache.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_cache_size, model.getImageCacheList(), false, false));
        long lastVideoCacheSize = model.getLastVideoCacheSize();
        for (JSpinnerItem<Long> item : model.getImageCacheList()) {
            if (lastVideoCacheSize == item.getContent()) {
                sp_video_cache.setSelectedObject(item);
                break;
            }
        }

        if (model.getVideoSize() == 0) {
            sp_video_cache.hideRightMenu();
        }

        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String versionName = pInfo.versionName;
        tv_job2map.setText(versionName);

        tv_android.setText(Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT);

        // When the full name equals the email only the email is shown; otherwise the name is on
        // the first line and the email follows in small gray text in parentheses.
        String email = model.getjUser().getEmail();
        if (email.equals(model.getFullName())) {
            tv_user.setText(email);
        } else {
            JSpanBuilder userBuilder = new JSpanBuilder().appendWithLineBreak(model.getFullName()).append("(" + email + ")",
                    new ForegroundColorSpan(ResourceHelper.getInstance().colorGray), new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
            tv_user.setText(userBuilder.build());
        }

        // The action menu hidden during loading becomes available only after all views are filled.
        showHideActionMenu(true);

        // The dialog opens only when the model reports an update and UpdateWorker's started flag
        // is not set, so no prompt appears while a download is already running.
        if (model.hasUpdate() && !UpdateWorker.started.get()) {
            openUpdateDialog();
        }
    }

    /**
     * Builds the update dialog with the new version, file size and a change log grouped by the
     * "implementation" field.
     */
    private void openUpdateDialog() {
        ResourceHelper rs = ResourceHelper.getInstance();
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.d_t_update_job2map);
        builder.setTitleSubtitle(R.string.d_t_download_install);

        View content = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_update, null, false);
        JTextView tv_version = content.findViewById(R.id.tv_version);
        tv_version.setText("Version: " + model.getNewVersion() + " (" + model.getFileSize() + ")");

        JTextView tv_changes = content.findViewById(R.id.tv_changes);
        JSONArray changeLogs = model.getjUpdate().getChangeLogs();
        String lastImplementation = "";
        JSpanBuilder changeBuilder = new JSpanBuilder();
        // A heading is written only when the implementation differs from the previous entry, so
        // consecutive entries share one heading; every heading but the first gets a blank line
        // before it. Entries A, A, B give heading A, two lines, a blank line, heading B, one line.
        for (int i = 0; i < changeLogs.length(); i++) {
            JSONObject log = JSONHelper.getObjectFromArray(changeLogs, i);
            String implementation = JSONHelper.getString(log, "implementation");
            if (!implementation.equals(lastImplementation)) {
                changeBuilder.appendWithLineBreak((i == 0 ? "" : "\n") + implementation, new ForegroundColorSpan(rs.colorPrimary), new StyleSpan(Typeface.BOLD));
                lastImplementation = implementation;
            }
            // A request_type of "bug" is labelled "Bugfix:"; any other value is labelled "New
            // feature:".
            changeBuilder.appendWithSpace(JSONHelper.getString(log, "request_type").equals("bug") ? "Bugfix:" : "New feature:", new StyleSpan(Typeface.BOLD));
            changeBuilder.appendWithLineBreak(JSONHelper.getString(log, "request"));
        }
        tv_changes.setText(changeBuilder.build());

        builder.setView(content);
        // Null listeners are passed here and replaced in onShow, because the dialog's buttons can
        // only be fetched after it is shown.
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startUpdateDownload();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Declining attaches an update menu to the version text, so the download
                        // can still be started later from this screen.
                        tv_job2map.inflateRightMenu(AppSettingsFragmentBackup.this, R.menu.menu_single_update_accent, new JViewMenuCallback() {
                            @Override
                            public void onClick(View view, MenuItem menuItem) {
                                startUpdateDownload();
                            }
                        });
                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Static so it can be started without a fragment instance. It first removes notification 70,
     * then enqueues the UpdateWorker as unique work that needs a connected network. With KEEP, a
     * second request under the same name is dropped while one is still pending or running.
     */
    public static void startUpdateDownload() {
        JNotificationHelper.getInstance().removeNotification(70);
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(UpdateWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        WorkManager.getInstance(JApplication.instance).beginUniqueWork("UPDATEDOWNLOAD", ExistingWorkPolicy.KEEP, work).enqueue();
    }

    @Override
    public void onCustomBackPressed() {
        // Ignored while loading. Days-to-keep and the camera flag are written to CurrentUser at
        // once, while the cache limits go through model.save, and the observer is registered
        // before save so it receives the result.
        if (!loading) {
            CurrentUser.getInstance().setDaysToKeepFiles((Integer) sp_days.getSelectedItem().getContent());
            CurrentUser.getInstance().useCamaraPackage(cb_open_camera.isChecked());
            loading_view.setText(R.string.message_saving);
            showHideActionMenu(false);
            showLoading(true);
            model.savingFinished.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean finished) {
                    // The language is applied before leaving the screen; if it changed, the
                    // activity is recreated after the pop so the new locale takes effect.
                    if (finished) {
                        boolean restartRecommended = setLanguage();
                        requireActivity().getSupportFragmentManager().popBackStack();
                        if (restartRecommended) {
                            requireActivity().recreate();
                        }
                    }
                }
            });
            model.save(workspaceModel, (Long) sp_image_cache.getSelectedItem().getContent(), (Long) sp_video_cache.getSelectedItem().getContent());
        }
    }

    /**
     * Returns true only when the chosen language differs from the stored one. An unchecked spinner
     * or no selection counts as "", which switches Lingver to the system locale; a code sets that
     * locale. The new value is stored in CurrentUser either way.
     */
    private boolean setLanguage() {
        String local = CurrentUser.getInstance().getLocal();
        String chosenLanguage = sp_language.isChecked() && sp_language.getSelectedItem() != null ? (String) sp_language.getSelectedItem().getContent() : "";
        if (!local.equals(chosenLanguage)) {
            if (!chosenLanguage.isEmpty()) {
                Lingver.getInstance().setLocale(getActivity(), chosenLanguage);
            } else {
                Lingver.getInstance().setFollowSystemLocale(getActivity());
            }
            CurrentUser.getInstance().setLocal(chosenLanguage);
            return true;
        }
        return false;
    }

    @Override
    protected void createModel() {
        // Scoped to this fragment, so the same model instance is returned across configuration
        // changes.
        model = new ViewModelProvider(this).get(AppSettingsModel.class);
    }
}
