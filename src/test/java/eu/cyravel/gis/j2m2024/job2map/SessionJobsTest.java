/*
 * End-to-end tests of logging in and out, permissions, testing as another user, sync and
 * workspaces, run through the real screens against BackendServer under Robolectric. Tests act
 * through the static helpers at the bottom, which poll for asynchronous results: row() builds list
 * rows straight from an adapter, latestAlert() and toast() read Robolectric's shadows, and
 * cleanApp() clears files, preferences, work and receivers to act as a second device before
 * another user logs in. tearDown waits for the app's threads before the backend stops.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.daimajia.swipe.SwipeLayout;
import com.sun.net.httpserver.HttpServer;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.JWorkspaceContainer;
import eu.cyravel.gis.j2m2024.job2map.data.JDataWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.LoginActivity;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.MainActivity;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.FullUserListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.FullUserSortBottomDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.workspaces.WorkspaceImportDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.workspaces.WorkspaceOpenDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.menu.MenuModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

/** Log in, sign out, test as another user, sync, switch project, workspaces. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() {
        // settle comes first, so app threads still working cannot post results or reach the
        // backend after it stops and leak into the next test.
        settle();
        BackendServer.stop();
    }

    @Test
    public void loginStoresUserProjectsAndWorkspaceAndOpensTheMap() throws Exception {
        // The checks cover what login stored: offline credentials, the current user, both projects
        // and a workspace for each.
        MapFragment map = AppHost.loginToMap(AppHost.ANNA, AppHost.ANNA_PW);
        assertNotNull(map.getMapModel());
        assertTrue(UserDbHelper.getInstance().canUserLogin(AppHost.ANNA, AppHost.ANNA_PW));
        assertEquals(AppHost.ANNA, CurrentUser.getInstance().getEmail());
        assertEquals(2, JWorkspace.getInstance().getJUser().getProjectList().size());
        assertFalse(UserDbHelper.getInstance().getWorkspaceList(AppHost.ANNA, "demo_pro_karten").isEmpty());
        assertFalse(UserDbHelper.getInstance().getWorkspaceList(AppHost.ANNA, "beispieltal_pro_werke").isEmpty());
    }

    @Test
    public void permissionsDeniedOnceAreAskedForAgainButNotThoseTheUserNeverWantsToBeAskedFor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions start denied, so the launched login screen asks for them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        Activity login = AppHost.launch();
        // denied once: asked again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // answerPermissions takes the pending request off the activity, so the following peek sees
        // only a request made in answer to the denial.
        answerPermissions(login, PackageManager.PERMISSION_DENIED);
        assertNotNull(shadowOf(login).peekNextStartedActivityForResult());
        // denied with "don't ask again": Android would refuse a new request at once
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        answerPermissions(login, PackageManager.PERMISSION_DENIED);
        // With no rationale to show, no new request is started and sign-in stays hidden.
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
        assertFalse(login.findViewById(R.id.bt_signin).isShown());
    }

    @Test
    public void turningTheDeviceWhilePermissionsAreAskedForKeepsTheLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // setup() brings the screen to resumed, which starts the permission request while both are
        // denied.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        // the screen is made anew while Android's permission dialog stays open
        screen.recreate();
        // The recreated screen must not offer sign-in while the permissions are unanswered.
        assertFalse(screen.get().findViewById(R.id.bt_signin).isShown());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // The answer goes to the instance from screen.get(), the recreated one, and sign-in
        // appears once both are granted.
        answerPermissions(screen.get(), PackageManager.PERMISSION_GRANTED);
        assertTrue(screen.get().findViewById(R.id.bt_signin).isShown());
    }

    @Test
    public void wrongOrMissingCredentialsGetTheAppsMessage() throws Exception {
        Activity login = AppHost.launch();
        // toast() resets the toast shadow after reading, so each assertion sees only the message
        // of its own sign-in.
        AppHost.signIn(login, "", "x");
        assertEquals(login.getString(R.string.t_enter_valid_email), toast());
        AppHost.signIn(login, "no-address", "x");
        assertEquals(login.getString(R.string.t_enter_valid_email), toast());
        // A password of a single space gets the missing-password message, so blank input counts as
        // none.
        AppHost.signIn(login, AppHost.MAX, " ");
        assertEquals(login.getString(R.string.t_enter_password), toast());
        AppHost.signIn(login, AppHost.MAX, "wrong");
        // A wrong password reaches the backend, and its refusal shows as the login-failed text
        // followed by 403.
        assertEquals(login.getString(R.string.t_login_failed) + " 403", toast());
        assertTrue(shadowOf(login).peekNextStartedActivity() == null);
        // After all four attempts no activity was started and no user is set.
        assertEquals("", CurrentUser.getInstance().getEmail());
    }

    @Test
    public void anAccountTheServerRefusesIsDroppedSoItCannotLogInOfflineEither() throws Exception {
        MapFragment map = loggedIn(AppHost.MAX, AppHost.MAX_PW);
        // Signed out first, so the account's stored credentials are still on the device when the
        // backend refuses it.
        signOut(map);
        // The backend's data is changed under the same lock that rename() takes.
        synchronized (BackendServer.data()) {
            // The second entry of the backend's users array is marked disabled.
            BackendServer.data().getJSONArray("users").getJSONObject(1).put("enabled", "N");
        }
        Activity login = AppHost.launch();
        AppHost.signIn(login, AppHost.MAX, AppHost.MAX_PW);
        assertEquals(login.getString(R.string.t_login_failed) + " 403", toast());
        // After the refusal, the stored credentials no longer allow an offline login.
        assertFalse(UserDbHelper.getInstance().canUserLogin(AppHost.MAX, AppHost.MAX_PW));

        // With the backend gone the login still fails with the same message and no screen opens,
        // so the dropped account cannot get in offline.
        BackendServer.stop();
        AppHost.signIn(login, AppHost.MAX, AppHost.MAX_PW);
        assertEquals(login.getString(R.string.t_login_failed) + " 403", toast());
        assertTrue(shadowOf(login).peekNextStartedActivity() == null);
    }

    @Test
    public void aServerAnswerWithoutProjectsRefusesTheLoginAsNoProjectsDo() throws Exception {
        // A small HTTP server on a free loopback port that answers every path with 200 and an
        // empty JSON array.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] none = "[]".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, none.length);
            ex.getResponseBody().write(none);
            ex.close();
        });
        server.start();
        try {
            // The app is pointed at it through the j2m.backend system property before launch.
            System.setProperty("j2m.backend", "http://127.0.0.1:" + server.getAddress().getPort());
            Activity login = AppHost.launch();
            AppHost.signIn(login, AppHost.MAX, AppHost.MAX_PW);
            // The message carries 204 although this server only ever answers 200, so the number
            // comes from the app's handling of the empty project list.
            assertEquals(login.getString(R.string.t_login_failed) + " 204", toast());
            assertTrue(shadowOf(login).peekNextStartedActivity() == null);
            assertFalse(UserDbHelper.getInstance().canUserLogin(AppHost.MAX, AppHost.MAX_PW));
        } finally {
            server.stop(0);
            // Runs even when an assertion fails: the server stops and BackendServer is installed
            // again for tearDown and later tests.
            BackendServer.install();
        }
    }

    @Test
    public void onlySuperOrTestUsersMayTestAnotherAccountButNotTheirOwn() throws Exception {
        MapFragment max = loggedIn(AppHost.MAX, AppHost.MAX_PW);
        // hasDrawerEntry reads the drawer's model, so these check that MAX is offered neither
        // entry.
        assertFalse(hasDrawerEntry(max, 201));
        assertFalse(hasDrawerEntry(max, 200));
        signOut(max);

        // cleanApp between users acts as a second device, so ANNA's login finds nothing of MAX
        // stored.
        cleanApp();
        MapFragment anna = loggedIn(AppHost.ANNA, AppHost.ANNA_PW);
        drawer(anna, 201);
        RecyclerView list = rows(dialog(anna, FullUserListDialog.class), 2);
        // Tapping one's own row must refuse test mode with a toast and leave it off.
        rowWith(list, AppHost.ANNA).performClick();
        assertEquals(anna.getString(R.string.m_cannot_test_own_account), toast());
        assertFalse(CurrentUser.getInstance().isUserTest());

        // a user's info (with the password) only after the super user's own password
        rowWith(list, AppHost.MAX).findViewById(R.id.iv_menu).performClick();
        // The second item of the row's popup is run through the internal MenuItemImpl.invoke,
        // reached by reflection as it is not public API.
        Class.forName("com.android.internal.view.menu.MenuItemImpl").getMethod("invoke")
                .invoke(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1));
        AlertDialog password = latestAlert();
        ((JEditText) password.findViewById(R.id.myEditText)).setText("falsch");
        // A wrong password gives a toast; the same dialog is then tried again with ANNA's own
        // password.
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(anna.getString(R.string.t_wrong_password), toast());
        ((JEditText) password.findViewById(R.id.myEditText)).setText(AppHost.ANNA_PW);
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The info dialog follows the password dialog; waiting for a different latest alert avoids
        // reading the old one.
        AppHost.waitFor(() -> latestAlert() != password, 20000);
        // The info dialog shows MAX's password in plain text.
        assertEquals(AppHost.MAX_PW, ((JTextView) latestAlert().findViewById(R.id.tv_password)).getText().toString());
    }

    @Test
    public void nextStartLogsInWithSavedCredentialsAndOfflineWithStoredOnes() throws Exception {
        AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        // FreshProcess.reset acts as a restart: the login screen must fill in the saved email and
        // move on to MainActivity by itself.
        FreshProcess.reset();
        Activity login = AppHost.launch();
        assertEquals(AppHost.MAX, ((JEditText) login.findViewById(R.id.et_email)).getString());
        AppHost.next(login, MainActivity.class);

        // Without the backend and after another restart, login runs from stored data and the map
        // opens on the last project.
        BackendServer.stop();
        FreshProcess.reset();
        login = AppHost.launch();
        MainActivity main = AppHost.next(login, MainActivity.class);
        AppHost.waitFor(() -> main.getFragment(MapFragment.class) != null, 20000);
        assertEquals("demo_pro_karten", JWorkspace.getInstance().getProjectName());
    }

    @Test
    public void signOutReturnsToLoginWithoutCredentials() throws Exception {
        MapFragment map = loggedIn(AppHost.MAX, AppHost.MAX_PW);
        // Drawer entry 9 is sign-out, which asks for confirmation first.
        drawer(map, 9);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Activity main = map.requireActivity();
        assertTrue(main.isFinishing());
        assertEquals("", CurrentUser.getInstance().getEmail());
        assertEquals("", CurrentUser.getInstance().getPassword());
        // AppHost.next follows to the started login screen, which must show an empty email field
        // and not move on.
        Activity login = AppHost.next(main, LoginActivity.class);
        assertTrue(shadowOf(login).peekNextStartedActivity() == null);
        assertEquals("", ((JEditText) login.findViewById(R.id.et_email)).getString());
    }

    @Test
    public void superUserTestsTheAppAsAnotherUser() throws Exception {
        MapFragment map = loggedIn(AppHost.ANNA, AppHost.ANNA_PW);
        drawer(map, 201);
        FullUserListDialog users = dialog(map, FullUserListDialog.class);
        RecyclerView list = rows(users, 2);
        // bt_endMode is hidden while test mode is off.
        assertEquals(View.GONE, users.getView().findViewById(R.id.bt_endMode).getVisibility());
        // sorted by first name, ascending, then by the sort dialog descending
        assertTrue(text(row(list, 0)).startsWith("Anna Berger"));
        ((ActionMenuView) users.getView().findViewById(R.id.actionMenu)).getMenu().performIdentifierAction(R.id.action_sort, 0);
        // The sort action opens this dialog; its second button turns the order descending, and the
        // wait allows the list to refresh asynchronously.
        FullUserSortBottomDialog sort = dialog(map, FullUserSortBottomDialog.class);
        sort.getView().findViewById(R.id.btSecond).performClick();
        AppHost.waitFor(() -> text(row(list, 0)).startsWith("Max Huber"), 20000);
        sort.dismiss();

        // Tapping a row asks for confirmation; confirming restarts through the login screen into
        // MainActivity as MAX.
        row(list, 0).performClick();
        AlertDialog change = latestAlert();
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity login = AppHost.next(map.requireActivity(), LoginActivity.class);
        MainActivity main = AppHost.next(login, MainActivity.class);
        assertTrue(CurrentUser.getInstance().isUserTest());
        assertEquals(AppHost.MAX, CurrentUser.getInstance().getEmail());
        // The original email keeps who started test mode, so it can be ended from there.
        assertEquals(AppHost.ANNA, CurrentUser.getInstance().getOriginalEmail());
        MapFragment maxMap = map(main);
        assertEquals(AppHost.MAX, JWorkspace.getInstance().getJUser().getEmail());

        // the test user keeps the entry and ends the test mode there
        drawer(maxMap, 201);
        FullUserListDialog again = dialog(maxMap, FullUserListDialog.class);
        // Ending test mode again passes through the login screen and back to ANNA.
        again.getView().findViewById(R.id.bt_endMode).performClick();
        Activity back = AppHost.next(main, LoginActivity.class);
        AppHost.next(back, MainActivity.class);
        assertFalse(CurrentUser.getInstance().isUserTest());
        assertEquals(AppHost.ANNA, CurrentUser.getInstance().getEmail());
    }

    @Test
    public void syncFromTheProjectSpinnerAndADialogToolbarRunsTheWorker() throws Exception {
        MapFragment map = loggedIn(AppHost.MAX, AppHost.MAX_PW);
        // The first name changes only on the backend; the drawer greeting shows it only after a
        // sync has fetched it.
        rename(AppHost.MAX, "Maximilian");
        JSpinner<?> projects = map.requireActivity().findViewById(R.id.sp_project);
        // A long click on the project spinner starts the sync.
        runSync(() -> projects.findViewById(R.id.cl_spinner).performLongClick());
        TextView name = map.requireActivity().findViewById(R.id.tv_name_drawer);
        AppHost.waitFor(() -> name.getText().toString().equals("Hallo Maximilian"), 20000);

        rename(AppHost.MAX, "Maximus");
        openWorkspaces(map);
        WorkspaceOpenDialog workspaces = dialog(map, WorkspaceOpenDialog.class);
        runSync(() -> {
            // The second trigger is a long click on the workspaces dialog's toolbar; the check
            // below runs right after the click, before the work runs.
            workspaces.getView().findViewById(R.id.toolbar).performLongClick();
            // At that moment the app reports demo_pro_karten as its single project.
            assertEquals("demo_pro_karten", JApplication.getSingleProject());
        });
        AppHost.waitFor(() -> name.getText().toString().equals("Hallo Maximus"), 20000);
    }

    @Test
    public void switchingTheProjectLoadsItsWorkspace() throws Exception {
        MapFragment map = loggedIn(AppHost.ANNA, AppHost.ANNA_PW);
        assertEquals("beispieltal_pro_werke", JWorkspace.getInstance().getProjectName());
        assertNotNull(JWorkspace.getInstance().getLayerFromWorkspace("MODULE_WOLFSBERG_ZAEHLERTAUSCH"));
        // The demo workspace's uuid is read before the switch, to check that the switch opens
        // exactly that one.
        String demoWorkspace = UserDbHelper.getInstance().getWorkspaceList(AppHost.ANNA, "demo_pro_karten").get(0).getUuid();
        // pick takes the first row containing "demo" unless one reads exactly "demo".
        pick(map.requireActivity().findViewById(R.id.sp_project), "demo");
        // Waits until the map has reloaded for the new project before checking it.
        map(map.requireActivity());
        assertEquals("demo_pro_karten", JWorkspace.getInstance().getProjectName());
        assertEquals(demoWorkspace, JWorkspace.getInstance().getJUser().getCurrentProject().getConfigUuid());
        // the demo project has no modules, so no module layers
        assertEquals(null, JWorkspace.getInstance().getLayerFromWorkspace("MODULE_WOLFSBERG_ZAEHLERTAUSCH"));
        // The switch is also stored for the user, not only held in memory.
        assertEquals("demo_pro_karten", UserDbHelper.getInstance().getJUser(AppHost.ANNA).getCurrentProjectName());
    }

    @Test
    public void workspacesAreAddedRenamedDuplicatedUploadedDeletedAndOpened() throws Exception {
        MapFragment map = loggedIn(AppHost.MAX, AppHost.MAX_PW);
        openWorkspaces(map);
        WorkspaceOpenDialog workspaces = dialog(map, WorkspaceOpenDialog.class);
        RecyclerView list = rows(workspaces, 1);

        // Adding must raise the count from 1 to 2; rows() waits for that exact count.
        action(workspaces, R.id.action_add);
        fill(latestAlert(), "Baustelle", "Sommer");
        rows(workspaces, 2);
        // rowWith matches by containment, so "Baustelle" finds the new row while it is the only
        // one with that text.
        rowMenu(rowWith(list, "Baustelle"), R.id.action_edit);
        fill(latestAlert(), "Baustelle Nord", null);
        // A rename keeps the count, so the wait is for the new name instead.
        AppHost.waitFor(() -> rowWith(list, "Baustelle Nord") != null, 20000);
        rowMenu(rowWith(list, "Baustelle Nord"), R.id.action_duplicate);
        fill(latestAlert(), "Kopie", null);
        rows(workspaces, 3);

        // After the export the row's text must start with Offline/Online.
        rowMenu(rowWith(list, "Baustelle Nord"), R.id.action_export);
        fill(latestAlert(), null, null);
        AppHost.waitFor(() -> text(rowWith(list, "Baustelle Nord")).startsWith("Offline/Online"), 20000);

        // the online copy goes, the local one stays; the copy goes locally
        View nord = rowWith(list, "Baustelle Nord");
        // A workspace other than the open one can be swiped to reach its remove button.
        assertTrue(((SwipeLayout) nord.findViewById(R.id.swipe_layout)).isSwipeEnabled());
        nord.findViewById(R.id.rl_remove).performClick();
        AlertDialog delete = latestAlert();
        // Choosing Online as source removes only the server copy; the row then starts with Offline
        // and a line break, which Offline/Online does not.
        pick(delete.findViewById(R.id.sp_source), "Online");
        fill(delete, null, null);
        AppHost.waitFor(() -> text(rowWith(list, "Baustelle Nord")).startsWith("Offline\n"), 20000);
        rowWith(list, "Kopie").findViewById(R.id.rl_remove).performClick();
        fill(latestAlert(), null, null);
        // Removing the local-only copy drops its row, back to two.
        rows(workspaces, 2);

        // Tapping the card selects the workspace; leaving the dialog with back opens it on the
        // map, which map() waits for.
        rowWith(list, "Baustelle Nord").findViewById(R.id.cv_item).performClick();
        workspaces.getDialog().onBackPressed();
        map(map.requireActivity());
        // The opened workspace is found by the current project's config uuid and compared by name.
        assertEquals("Baustelle Nord", workspaceName(JWorkspace.getInstance().getJUser().getCurrentProject().getConfigUuid()));
    }

    @Test
    public void theOpenWorkspaceStaysAndANewOneNeedsAName() throws Exception {
        MapFragment map = loggedIn(AppHost.MAX, AppHost.MAX_PW);
        openWorkspaces(map);
        WorkspaceOpenDialog workspaces = dialog(map, WorkspaceOpenDialog.class);
        RecyclerView list = rows(workspaces, 1);
        // The open workspace's row cannot be swiped, so it offers no removal.
        assertFalse(((SwipeLayout) row(list, 0).findViewById(R.id.swipe_layout)).isSwipeEnabled());
        // one project only: nothing to import from
        assertFalse(((ActionMenuView) workspaces.getView().findViewById(R.id.actionMenu)).getMenu().findItem(R.id.action_import).isVisible());
        action(workspaces, R.id.action_add);
        AlertDialog add = latestAlert();
        // An empty name is refused with a toast; the dialog stays open and nothing is stored.
        fill(add, "", "Sommer");
        assertEquals(map.getString(R.string.t_enter_name), toast());
        assertTrue(add.isShowing());
        assertEquals(1, UserDbHelper.getInstance().getWorkspaceList(AppHost.MAX, "demo_pro_karten").size());
    }

    @Test
    public void workspaceOfAnotherProjectIsImported() throws Exception {
        MapFragment map = loggedIn(AppHost.ANNA, AppHost.ANNA_PW);
        openWorkspaces(map);
        WorkspaceOpenDialog workspaces = dialog(map, WorkspaceOpenDialog.class);
        rows(workspaces, 1);
        // ANNA has two projects, so import is offered here.
        action(workspaces, R.id.action_import);
        WorkspaceImportDialog importing = dialog(map, WorkspaceImportDialog.class);
        RecyclerView other = rows(importing, 1);
        // The import dialog starts on the other project, whose one workspace is listed.
        assertEquals("demo_pro_karten", ((JSpinner<?>) importing.getView().findViewById(R.id.sp_project)).getSelectedItem().getText());
        row(other, 0).performClick();
        fill(latestAlert(), "Aus Demo", null);
        RecyclerView list = rows(workspaces, 2);
        assertTrue(rowWith(list, "Aus Demo") != null);
        // The import lands in ANNA's current project next to the existing workspace.
        assertEquals(2, UserDbHelper.getInstance().getWorkspaceList(AppHost.ANNA, "beispieltal_pro_werke").size());
    }

    @Test
    public void workspaceSharedOnTheServerIsDownloadedByAnotherUser() throws Exception {
        MapFragment map = loggedIn(AppHost.ANNA, AppHost.ANNA_PW);
        // The share runs in the demo project, the one MAX's login opens later.
        pick(map.requireActivity().findViewById(R.id.sp_project), "demo");
        map(map.requireActivity());
        openWorkspaces(map);
        WorkspaceOpenDialog workspaces = dialog(map, WorkspaceOpenDialog.class);
        RecyclerView list = rows(workspaces, 1);
        rowMenu(row(list, 0), R.id.action_export);
        fill(latestAlert(), "Annas Karte", "Leitungen");
        // "Offline" finds the only row before the upload; afterwards its text must start with
        // Offline/Online.
        AppHost.waitFor(() -> text(rowWith(list, "Offline")).startsWith("Offline/Online"), 20000);
        // The row keeps its Offline/Online state after sharing.
        rowMenu(row(list, 0), R.id.action_share);
        assertNotNull(rowWith(list, "Offline/Online"));
        workspaces.dismiss();
        signOut(map);

        // A clean app stands for MAX on another device.
        cleanApp();
        MapFragment maxMap = loggedIn(AppHost.MAX, AppHost.MAX_PW);
        openWorkspaces(maxMap);
        WorkspaceOpenDialog maxWorkspaces = dialog(maxMap, WorkspaceOpenDialog.class);
        // MAX sees his own workspace plus ANNA's shared one, which is only online.
        RecyclerView maxList = rows(maxWorkspaces, 2);
        assertTrue(text(rowWith(maxList, "Annas Karte")).startsWith("Online"));
        // Importing brings it in as a new local workspace named Von Anna.
        rowMenu(rowWith(maxList, "Annas Karte"), R.id.action_import);
        fill(latestAlert(), "Von Anna", null);
        rows(maxWorkspaces, 3);
        assertTrue(text(rowWith(maxList, "Von Anna")).startsWith("Offline\n"));
        rowWith(maxList, "Von Anna").findViewById(R.id.cv_item).performClick();
        maxWorkspaces.getDialog().onBackPressed();
        map(maxMap.requireActivity());
        assertEquals("Von Anna", workspaceName(JWorkspace.getInstance().getJUser().getCurrentProject().getConfigUuid()));
    }

    @Test
    public void pointCreatedInTheAppReachesTheBackendAndComesBackOnACleanApp() throws Exception {
        MapFragment map = loggedIn(AppHost.MAX, AppHost.MAX_PW);
        // Drawer entry 23 enters point editing; adding a geometry and finishing it opens the
        // point's edit dialog.
        drawer(map, 23);
        editAction(map, R.id.action_add_geometry);
        editAction(map, R.id.action_done);
        PointEditDialog edit = dialog(map, PointEditDialog.class);
        JSpinner<?> category = edit.getView().findViewById(R.id.sp_category);
        ((ActionMenuView) category.findViewById(R.id.actionMenuRight)).getMenu().performIdentifierAction(R.id.action_add, 0);
        // The category added from the spinner's right-hand menu is named in this alert.
        AlertDialog add = latestAlert();
        ((JEditText) add.findViewById(R.id.myEditText)).setText("Schieber");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the save starts the sync
        runSync(() -> edit.getDialog().onBackPressed());
        // The backend must hold exactly one point with the new category; its uuid finds the point
        // after the clean app.
        List<JSONObject> server = BackendServer.rows("demo_pro_karten", "points");
        assertEquals(1, server.size());
        assertEquals("Schieber", server.get(0).getString("point_category"));
        String uuid = server.get(0).getString("point_uuid");
        signOut(map);

        // After a clean app and a new login, the point can only have come back from the backend.
        cleanApp();
        loggedIn(AppHost.MAX, AppHost.MAX_PW);
        assertEquals("Schieber", J2MDbHelper.getInstance().getPoint(uuid).getCategory());
    }

    /** Does what starts the app's sync, waits until the app has enqueued it anew and runs it as the job scheduler would. */
    static void runSync(Runnable trigger) throws Exception {
        // Ids of JDataWorker work known before the trigger are noted, so only work enqueued by
        // this trigger ends the wait.
        Set<UUID> before = new HashSet<>();
        for (WorkInfo w : AppHost.workInfos(JDataWorker.class.getName())) before.add(w.getId());
        trigger.run();
        AppHost.waitFor(() -> AppHost.workInfos(JDataWorker.class.getName()).stream()
                .anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED && !before.contains(w.getId())), 20000);
        // runWork runs the enqueued work directly rather than waiting for a scheduler.
        AppHost.runWork(JDataWorker.class.getName());
    }

    /** The name of the user's workspace in the current project with the given uuid. */
    static String workspaceName(String uuid) {
        JUser user = JWorkspace.getInstance().getJUser();
        for (JWorkspaceContainer c : UserDbHelper.getInstance().getWorkspaceList(user.getEmail(), user.getCurrentProjectName())) {
            if (c.getUuid().equals(uuid)) return c.getName();
        }
        // null when no workspace of the current project has that uuid.
        return null;
    }

    /** Sign out from the drawer, confirmed. */
    static void signOut(MapFragment map) {
        Activity main = map.requireActivity();
        drawer(map, 9);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the started intent, so later peeks on this activity see
        // only newer starts.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The app as freshly installed (say on another device): no files, settings or work of before, and a new process. */
    static void cleanApp() throws Exception {
        // settle first, so no background thread writes files or settings while they are removed.
        settle();
        Application app = RuntimeEnvironment.getApplication();
        // the screens of before are gone with their process, and with them what they listen to
        Set<BroadcastReceiver> gone = new HashSet<>();
        // A snapshot of the registrations is walked, and the set lets a receiver listed more than
        // once be unregistered only once.
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (gone.add(w.getBroadcastReceiver())) w.getContext().unregisterReceiver(w.getBroadcastReceiver());
        }
        // Both work calls are waited on with get(), so nothing is pending or recorded when the
        // files go.
        WorkManager.getInstance(app).cancelAllWork().getResult().get();
        WorkManager.getInstance(app).pruneWork().getResult().get();
        File prefs = new File(app.getFilesDir().getParentFile(), "shared_prefs");
        // prefs.list() is null when the folder is missing; an empty array is used then.
        for (String name : prefs.list() == null ? new String[0] : prefs.list()) {
            // Cleared through the API as well, since SharedPreferences objects already loaded in
            // memory would otherwise keep the old values.
            app.getSharedPreferences(name.replace(".xml", ""), 0).edit().clear().commit();
        }
        // The databases folder is found as the parent of a database path; the external job2Map
        // folder goes too.
        for (File dir : new File[]{app.getFilesDir(), app.getDatabasePath("x").getParentFile(), app.getCacheDir(), app.getNoBackupFilesDir(),
                new File(Environment.getExternalStorageDirectory(), "job2Map")}) {
            delete(dir);
        }
        // The logs folder under the files directory is made again after the wipe.
        new File(app.getFilesDir(), "logs").mkdirs();
        // Last, the process state is reset, as a new install starts a new process.
        FreshProcess.reset();
    }

    private static void delete(File f) {
        // Depth first, children before their folder; listFiles is null for a file or missing path,
        // which is then just deleted, failures ignored.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** A tap on an item of the map's edit toolbar. */
    static void editAction(MapFragment map, int itemId) {
        Menu menu = ((ActionMenuView) map.getView().findViewById(R.id.actionMenu_edit)).getMenu();
        // A disabled item would be ignored silently, so the test fails here instead.
        assertTrue(menu.findItem(itemId).isEnabled());
        menu.performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Logs in from the start and waits until the map has loaded its workspace. */
    static MapFragment loggedIn(String email, String password) throws Exception {
        // map() also waits until the map's loading view is gone.
        return map(AppHost.loginToMap(email, password).requireActivity());
    }

    /** Waits until the dialog's list has the given number of rows. */
    static RecyclerView rows(Fragment dialog, int count) {
        RecyclerView list = dialog.getView().findViewById(R.id.recyclerView);
        // The exact count is awaited, not a minimum, and the adapter may be set only once loading
        // ends.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count, 20000);
        return list;
    }

    /** The row whose text holds the given text, once the dialog has loaded. */
    static View rowWith(RecyclerView list, String text) {
        // Climbs from the list through its parents to the first view holding a loading_view, and
        // waits until it is no longer visible.
        for (View v = list; v != null; v = (View) v.getParent()) {
            View loading = v.findViewById(R.id.loading_view);
            if (loading != null) {
                AppHost.waitFor(() -> loading.getVisibility() != View.VISIBLE, 20000);
                break;
            }
        }
        // Rows are built with row() in adapter order; the first whose text contains the string
        // wins, else null.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (text(row).contains(text)) return row;
        }
        return null;
    }

    /** A tap on an item of the dialog's toolbar menu. */
    static void action(Fragment dialog, int itemId) {
        // performIdentifierAction returns false when no item handled the id, which fails the
        // assertion.
        assertTrue(((ActionMenuView) dialog.getView().findViewById(R.id.actionMenu)).getMenu().performIdentifierAction(itemId, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Opens the row's overflow menu and taps the item (it must be offered). */
    static void rowMenu(View row, int itemId) {
        // iv_menu is an ActionMenuView whose first item opens the popup, read back through
        // ShadowPopupMenu.
        Menu overflow = ((ActionMenuView) row.findViewById(R.id.iv_menu)).getMenu();
        overflow.performIdentifierAction(overflow.getItem(0).getItemId(), 0);
        Menu popup = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // An action the row does not offer fails the test here.
        assertTrue(popup.findItem(itemId).isVisible());
        popup.performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Types name and description (null keeps what is there) and presses OK. */
    static void fill(AlertDialog alert, String name, String description) {
        // null leaves a field as it is.
        if (name != null) ((JEditText) alert.findViewById(R.id.et_name)).setText(name);
        if (description != null) ((JEditText) alert.findViewById(R.id.et_description)).setText(description);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void rename(String user, String firstName) throws Exception {
        synchronized (BackendServer.data()) {
            JSONArray users = BackendServer.data().getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                // Users are matched on their name field against the given string, which callers
                // pass as the email; every match changes.
                if (users.getJSONObject(i).getString("name").equals(user)) users.getJSONObject(i).put("firstname", firstName);
            }
        }
    }

    /** The project spinner's menu entry that opens the workspaces. */
    static void openWorkspaces(MapFragment map) {
        JSpinner projects = map.requireActivity().findViewById(R.id.sp_project);
        ((ActionMenuView) projects.findViewById(R.id.actionMenuRight)).getMenu().performIdentifierAction(R.id.action_open_workspace, 0);
        // Idling lets the dialog open before the caller looks for it.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the spinner's list and taps the row that shows the text (or else the first that holds it). */
    static void pick(JSpinner<?> spinner, String text) {
        // Tapping the spinner opens an alert listing its rows.
        spinner.findViewById(R.id.cl_spinner).performClick();
        RecyclerView rows = latestAlert().findViewById(R.id.recyclerView);
        View found = null;
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = row(rows, i);
            for (TextView t : views(row, TextView.class)) {
                // An exact match always takes the row, a partial one only while nothing is found
                // yet; "demo" against demo_pro_karten and beispieltal_pro_werke picks the first.
                if (t.getText().toString().equals(text) || found == null && t.getText().toString().contains(text)) found = row;
            }
        }
        // Fails naming the searched text when no row holds it.
        assertNotNull("no row " + text, found);
        found.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects the root and every descendant of the type, depth first.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static MapFragment map(Activity main) {
        return map((MainActivity) main);
    }

    static MapFragment map(MainActivity main) {
        // A one-element array because the lambda cannot assign a local; refilled on each poll.
        MapFragment[] map = new MapFragment[1];
        // Ready means the fragment exists, has a view and its loading_view is not visible, within
        // 30 s.
        AppHost.waitFor(() -> (map[0] = (MapFragment) main.getFragment(MapFragment.class)) != null && map[0].getView() != null
                && map[0].getView().findViewById(R.id.loading_view).getVisibility() != View.VISIBLE, 30000);
        return map[0];
    }

    /** The dialog fragment of the class that the map shows, once it has its view. */
    static <T extends Fragment> T dialog(MapFragment map, Class<T> type) {
        Object[] found = new Object[1];
        AppHost.waitFor(() -> {
            for (Fragment f : map.getChildFragmentManager().getFragments()) {
                // If several fragments match, the last in the manager's list is taken.
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        }, 20000);
        return type.cast(found[0]);
    }

    static AlertDialog latestAlert() {
        // Waits for a showing AlertDialog; other dialogs do not count.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 20000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The row view at the position, as the list's adapter builds and binds it, laid out at a phone's width. */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A fresh holder built and bound outside the list's own layout: clicks on it run the
        // adapter's listeners, but it does not follow later data changes, so callers build rows
        // again after each change.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        View v = holder.itemView;
        // Measured at exactly 1080 px wide with free height, then laid out at that size.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        return v;
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.textView)).getText().toString();
    }

    static boolean hasDrawerEntry(MapFragment map, int menuId) {
        for (MenuModel header : map.getMapModel().menu.getHeaderList()) {
            // A group header stands for its children, any other header for itself; separators and
            // group entries never match.
            List<MenuModel> items = header.group ? map.getMapModel().menu.getChildMap().get(header) : List.of(header);
            for (MenuModel item : items) {
                if (!item.separator && !item.group && item.menuId == menuId) return true;
            }
        }
        return false;
    }

    /** Taps the drawer entry with the given id (inside its group if it has one). */
    static void drawer(MapFragment map, int menuId) {
        ListView list = map.requireActivity().findViewById(R.id.lv_menu);
        List<MenuModel> headers = map.getMapModel().menu.getHeaderList();
        for (int i = 0; i < headers.size(); i++) {
            MenuModel header = headers.get(i);
            // Row i of the drawer's adapter belongs to header i; inside a group, child j is
            // expected at index j of ll_children.
            View row = list.getAdapter().getView(i, null, list);
            List<MenuModel> items = header.group ? map.getMapModel().menu.getChildMap().get(header) : List.of(header);
            ViewGroup parent = header.group ? row.findViewById(R.id.ll_children) : null;
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j).separator || items.get(j).group || items.get(j).menuId != menuId) continue;
                (parent == null ? row : parent.getChildAt(j)).findViewById(R.id.ll_child).performClick();
                // Idling lets the entry's action run before returning.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No matching entry fails the test.
        throw new AssertionError("no drawer entry " + menuId);
    }

    /** Lets the app's background threads finish what they post to the screen, so nothing of this test runs in the next. */
    static void settle() {
        // Polls all thread stacks for up to 60 s until no other thread has a frame in the app's
        // package; the calling thread is left out as it runs that code itself.
        AppHost.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("eu.cyravel."))), 60000);
        // Then runs what those threads posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** The user's answer to the open permission request, handed back to the screen as Android does. */
    private static void answerPermissions(Activity screen, int result) {
        // Takes the pending request intent, removing it, and reads the permission names from
        // Android's request extra.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // Every requested permission gets the same result.
        Arrays.fill(results, result);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** The text of the toast shown since the last one read. */
    private static String toast() {
        // Waits for a toast, reads its text view and resets the toast shadow so the next call
        // waits for a new one.
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
        String text = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
        ShadowToast.reset();
        return text;
    }
}
