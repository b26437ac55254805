/*
 * Robolectric tests drive the project settings, app settings and update screens through their
 * views, then check what was persisted: the stored workspace JSON, the current user's values, the
 * project list and the downloaded update file. Each test logs in to reach the map, opens a screen
 * through helpers shared with the other job test classes, edits fields, and leaves the screen
 * before reading results back. The Job2Map and update tests first set up the backend server,
 * before logging in. setUp resets the process and prepares the host; tearDown settles outstanding
 * work and stops the backend.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.DatasourceAuthJobsTest.leave;
import static eu.cyravel.gis.j2m2024.job2map.DatasourceAuthJobsTest.openScreen;
import static eu.cyravel.gis.j2m2024.job2map.FieldStyleJobsTest.choose;
import static eu.cyravel.gis.j2m2024.job2map.FieldStyleJobsTest.menu;
import static eu.cyravel.gis.j2m2024.job2map.LayerSettingsJobsTest.*;
import static eu.cyravel.gis.j2m2024.job2map.LibraryJobsTest.alert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.yariksoffice.lingver.Lingver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.UpdateWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles.EditFlashStyleDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.AppSettingsFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.ProjectSettingsFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JStyleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

/** Project settings, app settings and the app update. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void setUp() throws Exception {
        // The reset runs before prepare, so every test gets a prepared host on fresh state.
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        // Outstanding work is settled while the backend is still running, and only then is the
        // server stopped.
        settle();
        BackendServer.stop();
    }

    @Test
    public void projectSettingsAndFlashStyleAreKeptInTheWorkspace() throws Exception {
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        ProjectSettingsFragment settings = openScreen(map, R.string.m_settings, ProjectSettingsFragment.class);
        // the project has no Job2Map licence, so the switch is not offered
        assertFalse(field(settings, JCheckbox.class, R.string.v_t_job2map).isShown());
        // Rotation off and the "100 features" size come back in the stored map settings as
        // userotation false and elementlistsize 100.
        field(settings, JCheckbox.class, R.string.v_t_rotation).setChecked(false);
        choose(field(settings, JSpinner.class, R.string.v_t_table_size), "100 features");
        menu(field(settings, JStyleView.class, R.string.v_t_flash_style), R.id.action_edit);
        // The edit action on the style view opens the flash style dialog in the settings
        // fragment's child fragment manager, so it is looked up there.
        EditFlashStyleDialog flash = dialog(settings.getChildFragmentManager(), EditFlashStyleDialog.class);
        ((JEditText) flash.requireView().findViewById(R.id.et_size)).setText("44");
        back(flash);
        leave(settings);
        // The workspace is read from the user database by the current project's config UUID, so
        // the assertions see what was written, not what the fragment holds.
        JSONObject stored = UserDbHelper.getInstance().getWorkspace(JWorkspace.getInstance().getJUser().getCurrentProject().getConfigUuid());
        JSONObject mapSettings = stored.getJSONObject("mapsettings");
        assertFalse(mapSettings.getBoolean("userotation"));
        assertEquals(100, mapSettings.getInt("elementlistsize"));
        // The text "44" comes back as vs_size 44.0, compared with a tolerance of 0.01.
        assertEquals(44.0, mapSettings.getJSONObject("flashstyle").getDouble("vs_size"), 0.01);
    }

    @Test
    public void appSettingsKeepDaysLanguageAndEnabledProjects() throws Exception {
        MapFragment map = AppHost.loginToMap(AppHost.ANNA, AppHost.ANNA_PW);
        String current = JWorkspace.getInstance().getProjectName();
        AppSettingsFragment settings = openScreen(map, R.string.m_app_settings, AppSettingsFragment.class);
        // the backend's version is the app's own: no update is offered
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        choose(field(settings, JSpinner.class, R.string.v_t_keep_files_offline), settings.getString(R.string.sp_i_fourteen_days));
        JSpinner<?> language = field(settings, JSpinner.class, R.string.v_t_language);
        // The language spinner is checked first, then German is chosen; the assertions below
        // expect the locale "de".
        language.setChecked(true);
        choose(language, settings.getString(R.string.sp_i_german));
        // the project list: the current project stays, the other one is switched off
        JCheckboxSpinner projects = views(settings.requireView(), JCheckboxSpinner.class).get(0);
        projects.onClick(projects);
        RecyclerView rows = alert().findViewById(R.id.recyclerView);
        // The recycler is laid out so its rows exist as children; without it getChildCount can be
        // zero and the loop does nothing.
        layout(rows);
        String other = null;
        // Only enabled checkboxes are clicked, and the current project's row is expected to be
        // disabled. With one other project, other ends up as its name; with several, it keeps the
        // last one.
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckBox cb = rows.getChildAt(i).findViewById(R.id.cb_selected);
            if (cb.isEnabled()) {
                cb.performClick();
                // Child index i is used as the adapter position, which holds only while every row
                // is laid out as a child.
                other = projects.getAdapter().getItem(i).getText();
            }
        }
        alert().dismiss();
        leave(settings);
        assertEquals(14, CurrentUser.getInstance().getDaysToKeepFiles());
        assertEquals("de", CurrentUser.getInstance().getLocal());
        assertEquals("de", Lingver.getInstance().getLocale().getLanguage());
        // Every project in the full list must be selected unless its text equals other; the item
        // text is the failure message.
        for (var item : UserDbHelper.getInstance().getFullProjectList(AppHost.ANNA, current)) {
            assertEquals(item.getText(), !item.getText().equals(other), item.isSelected());
        }
    }

    @Test
    public void job2MapSwitchFollowsTheProjectLicence() throws Exception {
        // The licence "j" is set on the backend before login, so the project loads with Job2Map on
        // and the switch is shown and checked.
        BackendServer.setProjectLicense("demo_pro_karten", "j");
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        assertTrue(JWorkspace.getInstance().useJob2Map());
        ProjectSettingsFragment settings = openScreen(map, R.string.m_settings, ProjectSettingsFragment.class);
        JCheckbox j2m = field(settings, JCheckbox.class, R.string.v_t_job2map);
        assertTrue(j2m.isShown() && j2m.isChecked());
        j2m.setChecked(false);
        leave(settings);
        assertFalse(JWorkspace.getInstance().useJob2Map());
        // Switching off must reach both the in-memory workspace and the stored usej2m flag.
        assertFalse(UserDbHelper.getInstance().getWorkspace(JWorkspace.getInstance().getJUser().getCurrentProject().getConfigUuid()).getBoolean("usej2m"));
    }

    @Test
    public void updateIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The bytes are arbitrary; the downloaded file is compared with them byte for byte.
        byte[] apk = "neue Version".getBytes(StandardCharsets.UTF_8);
        // One change entry for version 2.1.0 is offered; its request text must appear in the
        // dialog's change list.
        BackendServer.setUpdate("2.1.0", apk, new JSONArray().put(new JSONObject().put("implementation", "2.1.0")
                .put("request_type", "bug").put("request", "Karte lädt schneller")));
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        AppSettingsFragment settings = openScreen(map, R.string.m_app_settings, AppSettingsFragment.class);
        AlertDialog update = alert();
        assertTrue(((JTextView) update.findViewById(R.id.tv_changes)).getText().contains("Karte lädt schneller"));
        // The positive button starts the download, which runWork then runs as the "UPDATEDOWNLOAD"
        // work.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.runWork("UPDATEDOWNLOAD");
        File file = new File(JApplication.instance.getCacheDir(), "job2map.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // A one-element array lets the lambda store the intent it finds.
        Intent[] install = new Intent[1];
        // Polls with a limit of 30000 until the activity has started another one, expected to be
        // the installer.
        AppHost.waitFor(() -> (install[0] = shadowOf(map.requireActivity()).getNextStartedActivity()) != null, 30000);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // After the handoff the activity is finishing and UpdateWorker.started is back to false.
        assertTrue(map.requireActivity().isFinishing());
        assertFalse(UpdateWorker.started.get());
    }
}
