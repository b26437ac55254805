package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;
import com.carto.projections.EPSG3857;
import com.carto.ui.MapView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.DkmAutModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.LoginActivity;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.TransactionListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.AdminStatesDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.FullUserListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.LocationSearchDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.AdrAutDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.DkmAutDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WSearchDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AbleseListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AnschlussEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TasuchSettingsDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.workspaces.WorkspaceOpenDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.menu.MenuModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JScreenshotHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.ListHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.SyncHelper;
import java.util.List;

// This file shows one section of the MapFragment class: the project spinner setup, the
// save routine, the menu dispatch, the job/task view update and the sign-out dialog.
// Members used here but declared in other sections:
//   private void initObservers()
//   public void openJobTask(String s, String s1)
//   private void setMapConfigurations()
//   private void reloadMap()
//   public void refreshMap()
//   public MapBounds getCurrentMapBounds()
//   private void toggleFilterIndicator()
//   private void openBookmarkDialog()
//   public synchronized void requestNewImage()
//   public synchronized void requestNewVideo()
//   public synchronized void startPointCreationMode(JPoint point)
//   public synchronized void startTaskCreationMode(JTask task)
//   public synchronized void startJobCreationMode(JJob job)
//   private void startMeasureMode(boolean z)
//   public void onCustomBackPressed()
public class MapFragment extends JFragment implements OnJComponentListener {

    private MapModel mapModel;

    private DrawerLayout drawerLayout;
    private JSpinner sp_project;
    private MapView mapView;

    private FloatingActionButton bt_filter;
    private FloatingActionButton bt_menu;

    private boolean firstLoad = true;

    @Override
    protected void onWorkspaceLoaded() {
        // Spinner adapter, listeners and menu are wired only while firstLoad is true. The steps
        // after this block run on every workspace load.
        if (firstLoad) {
            initObservers();

            List<JSpinnerItem<JProject>> projectList = workspaceModel.getProjectPickList();
            JSpinnerAdapter adapter = JSpinnerAdapter.getProjectAdapter(getActivity(), projectList);

            sp_project.setAdapter(adapter);
            sp_project.setSelectedObject(ListHelper.getProjectSpinnerItem(projectList, JWorkspace.getInstance().getProjectName()));
            sp_project.setOnItemSelectListener(new JOnItemSelectListener<JProject>() {
                @Override
                public void onItemSelected(View view, int pos, JSpinnerItem<JProject> item) {
                    MapFragment.this.showLoading(true);
                    bt_filter.setVisibility(View.GONE);
                    drawerLayout.closeDrawers();

                    // The camera state is saved before the layers are cleared, so the position
                    // stored belongs to the project being left, not to the emptied map.
                    MapFragment.this.save();

                    // All layers are dropped and one empty vector layer in EPSG:3857 is put back,
                    // so the old project's features stay off screen until the new data loads.
                    mapView.getLayers().clear();
                    mapView.getLayers().add(new VectorLayer(new LocalVectorDataSource(new EPSG3857())));

                    mapModel.clearOpenJobTask();

                    // The location service is stopped only when a listener exists and its last
                    // location is enabled. A missing listener skips this step.
                    if (mapModel.locationLiveListener != null && mapModel.locationLiveListener.getLastLocation().isEnabled())
                        mapModel.locationLiveListener.stopService();

                    workspaceModel.loadNewProject(item.getContent());
                    // This is called directly after the project changes, so the filter indicator,
                    // map configuration and data load run again for the new project. The setup
                    // block runs again whenever firstLoad is still true.
                    MapFragment.this.onWorkspaceLoaded();
                }
            });
            sp_project.inflateRightMenu(this, R.menu.menu_spinner_project, new JViewMenuCallback() {
                @Override
                public void onClick(View v, MenuItem item) {
                    // Menu clicks are ignored while a load is in progress.
                    if (loading) return;

                    drawerLayout.closeDrawers();

                    if (item.getItemId() == R.id.action_open_workspace) {
                        // The result listener is registered before the dialog is shown, so the
                        // "OPENCONFIG" result cannot arrive unheard. It reads the chosen config
                        // from "c_uuid".
                        fragmentManager.setFragmentResultListener("OPENCONFIG", MapFragment.this, new FragmentResultListener() {
                            @Override
                            public void onFragmentResult(String key, Bundle result) {
                                // A null result bundle leaves the current config, map and open
                                // job/task untouched.
                                if (result != null) {
                                    String uuid = result.getString("c_uuid");

                                    bt_filter.setVisibility(View.GONE);

                                    MapFragment.this.save();

                                    mapView.getLayers().clear();
                                    mapView.getLayers().add(new VectorLayer(new LocalVectorDataSource(new EPSG3857())));

                                    mapModel.clearOpenJobTask();

                                    if (mapModel.locationLiveListener != null && mapModel.locationLiveListener.getLastLocation().isEnabled())
                                        mapModel.locationLiveListener.stopService();

                                    workspaceModel.loadNewConfig(uuid);
                                    MapFragment.this.onWorkspaceLoaded();
                                }
                            }
                        });
                        // The workspace is saved before the open dialog appears, whatever the user
                        // then picks.
                        workspaceModel.saveWorkspace();

                        WorkspaceOpenDialog dialog = new WorkspaceOpenDialog();
                        dialog.show(fragmentManager, WorkspaceOpenDialog.class.getName());
                    }
                }
            });
            sp_project.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    SyncHelper.startDataSync(null);
                    // Returning true consumes the long press, so no normal click follows the sync
                    // start.
                    return true;
                }
            });
        }

        toggleFilterIndicator();

        // The filter button is shown again here after a project or config switch hid it.
        bt_filter.setVisibility(View.VISIBLE);

        setMapConfigurations();
        showLoading(true);
        // The loading indicator is turned on before the data load starts.
        mapModel.loadData();
    }

    /**
     * Writes the camera focus, zoom, rotation, tilt and visible bounds to the map settings, then
     * saves the workspace. Project switch, config switch, user list and sign-out call this before
     * they change state.
     */
    public void save() {
        JMapSettings s = JMapSettings.getInstance();
        s.setLastMapPosition(mapView.getFocusPos());
        s.setLastMapZoomLevel(mapView.getZoom());
        s.setLastMapRotation(mapView.getMapRotation());
        s.setLastMapTilt(mapView.getTilt());
        s.setLastMapBounds(getCurrentMapBounds());

        workspaceModel.saveWorkspace();
    }

    private void onMenuItemClicked(MenuModel menu) {
        String jUuid = null;
        String tUuid = null;
        // jUuid and tUuid stay null unless the workspace uses Job2Map and a job/task is open.
        // tUuid is read only when a job is present, so it is never set without jUuid. The list
        // dialogs below then get nulls.
        if (JWorkspace.getInstance().useJob2Map() && mapModel.getOpenJobTask() != null) {
            JJob job = mapModel.getOpenJobTask().first;
            if (job != null) {
                jUuid = job.getUuid();

                JTask task = mapModel.getOpenJobTask().second;
                if (task != null) {
                    tUuid = task.getUuid();
                }
            }
        }

        // The right drawer closes without animation before any fragment or dialog opens.
        drawerLayout.closeDrawer(Gravity.RIGHT, false);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        // Each screen case replaces the container and adds a back-stack entry named after its
        // class, so Back returns to the map. Dialog cases leave the back stack alone. Ids with no
        // case do nothing.
        switch (menu.menuId) {
            case 8:
                transaction.replace(R.id.container, new AppSettingsFragment(), AppSettingsFragment.class.getName());
                transaction.addToBackStack(AppSettingsFragment.class.getName());
                transaction.commit();
                break;
            case 7:
                transaction.replace(R.id.container, new AuthenticationFragment(), AuthenticationFragment.class.getName());
                transaction.addToBackStack(AuthenticationFragment.class.getName());
                transaction.commit();
                break;
            case 24:
                transaction.replace(R.id.container, new WorkspaceManagerFragment(), WorkspaceManagerFragment.class.getName());
                transaction.addToBackStack(WorkspaceManagerFragment.class.getName());
                transaction.commit();
                break;
            case 5:
                transaction.replace(R.id.container, new ProjectSettingsFragment(), ProjectSettingsFragment.class.getName());
                transaction.addToBackStack(ProjectSettingsFragment.class.getName());
                transaction.commit();
                break;
            case 4:
                transaction.replace(R.id.container, new DatasourceFragment(), DatasourceFragment.class.getName());
                transaction.addToBackStack(DatasourceFragment.class.getName());
                transaction.commit();
                break;
            case 1:
                transaction.replace(R.id.container, new LayerListFragment(), LayerListFragment.class.getName());
                transaction.addToBackStack(LayerListFragment.class.getName());
                transaction.commit();
                break;
            case 2:
                transaction.replace(R.id.container, new BaselayerListFragment(), BaselayerListFragment.class.getName());
                transaction.addToBackStack(BaselayerListFragment.class.getName());
                transaction.commit();
                break;
            case 201:
                // The map state is saved before the user list opens.
                save();
                FullUserListDialog.getInstance().show(fragmentManager, FullUserListDialog.class.getName());
                break;
            case 25:
                TransactionListDialog dialog2 = new TransactionListDialog();
                dialog2.show(fragmentManager, TransactionListDialog.class.getName());
                break;
            case 200:
                AdminStatesDialog dialog3 = new AdminStatesDialog();
                dialog3.show(fragmentManager, AdminStatesDialog.class.getName());
                break;
            case 12:
                JobListDialog dialog4 = new JobListDialog();
                dialog4.show(fragmentManager, JobListDialog.class.getName());
                break;
            case 11:
                openJobTask(null, null);
                break;
            case 9:
                openSignoutDialog();
                break;
            case 13:
                startJobCreationMode(null);
                break;
            case 10:
                // Job and task info, and opening the current job, use the ids stored in the
                // workspace, not the jUuid/tUuid from the open job/task above.
                JobInfoDialog dialog1 = JobInfoDialog.getDialog(JWorkspace.getInstance().getJobUuid());
                dialog1.show(fragmentManager, JobInfoDialog.class.getName());
                break;
            case 17:
                startTaskCreationMode(null);
                break;
            case 16:
                TaskListDialog dialog5 = TaskListDialog.getDialog(jUuid);
                dialog5.show(fragmentManager, TaskListDialog.class.getName());
                break;
            case 15:
                openJobTask(JWorkspace.getInstance().getJobUuid(), null);
                break;
            case 14:
                TaskInfoDialog dialog6 = TaskInfoDialog.getDialog(JWorkspace.getInstance().getTaskUuid());
                dialog6.show(fragmentManager, TaskInfoDialog.class.getName());
                break;
            case 23:
                startPointCreationMode(null);
                break;
            case 22:
                PointListDialog dialog7 = PointListDialog.getDialog(jUuid, tUuid);
                dialog7.show(fragmentManager, PointListDialog.class.getName());
                break;
            case 21:
                requestNewVideo();
                break;
            case 20:
                VideoListDialog dialog9 = VideoListDialog.getDialog(jUuid, tUuid);
                dialog9.show(fragmentManager, VideoListDialog.class.getName());
                break;
            case 19:
                requestNewImage();
                break;
            case 18:
                ImageListDialog dialog8 = ImageListDialog.getDialog(jUuid, tUuid);
                dialog8.show(fragmentManager, ImageListDialog.class.getName());
                break;
            case 131:
                reloadMap();
                break;
            case 124:
                openBookmarkDialog();
                break;
            case 125:
                LocationSearchDialog dialog10 = new LocationSearchDialog();
                dialog10.show(fragmentManager, LocationSearchDialog.class.getName());
                break;
            case 126:
                // leave 75dp of the map edge out of the screenshot
                float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getActivity().getResources().getDisplayMetrics());
                // At a display density of 2.0 the 75 dp become 150 px. At 1.5 they become 112.5,
                // which Math.round turns into 113.
                JScreenshotHelper.takeShot(mapView, Math.round(size));
                break;
            case 127:
                new AdrAutDialog().show(fragmentManager, AdrAutDialog.class.getName());
                break;
            case 128:
                new DkmAutDialog().show(fragmentManager, DkmAutModel.class.getName());
                break;
            case 130:
                new WSearchDialog().show(fragmentManager, WSearchDialog.class.getName());
                break;
            case 132:
                new TauschListDialog().show(fragmentManager, TauschListDialog.class.getName());
                break;
            case 133:
                new CheckListDialog().show(fragmentManager, CheckListDialog.class.getName());
                break;
            case 134:
                new AnschlussEditDialog().show(fragmentManager, AnschlussEditDialog.class.getName());
                break;
            case 135:
                new TasuchSettingsDialog().show(fragmentManager, TasuchSettingsDialog.class.getName());
                break;
            case 136:
                new AbleseListDialog().show(fragmentManager, AbleseListDialog.class.getName());
                break;
            case 129:
                startMeasureMode(false);
                break;
            default:
        }
    }

    /**
     * Redraws the map and filter indicator, then tints the menu button with the accent colour
     * while a job or task is open, and white otherwise.
     */
    private void updateJobView() {
        refreshMap();
        toggleFilterIndicator();

        switch (JWorkspace.getInstance().getJobTaskStatus()) {
            case OPEN_JOB:
            case OPEN_TASK:
                bt_menu.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.colorAccent)));
                break;
            default:
                bt_menu.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                break;
        }
    }

    private void openSignoutDialog() {
        JAlertDialogBuilder dialog = new JAlertDialogBuilder(getActivity());
        dialog.setTitle(R.string.d_t_sign_out);
        dialog.setMessage(R.string.d_m_sign_out);
        dialog.setPositiveButton(R.string.b_sign_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The map state is saved while the current user is still set, before the
                // credentials are blanked.
                MapFragment.this.save();

                CurrentUser.getInstance().resetUserTest();
                // The user is replaced with empty name and password values rather than null.
                CurrentUser.getInstance().setUser("", "");

                // This calls the back handling of JFragment directly, skipping the override in
                // this class.
                MapFragment.super.onCustomBackPressed();
                startActivity(new Intent(getActivity(), LoginActivity.class));
                // The hosting activity is finished after LoginActivity starts, so Back from the
                // login screen cannot return to the signed-out map.
                getActivity().finish();
            }
        });
        // Cancel has no listener and only dismisses the dialog.
        dialog.setNegativeButton(R.string.b_cancel, null);
        dialog.create().show();
    }
}
