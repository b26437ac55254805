package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import com.carto.layers.RasterTileLayer;
import com.carto.ui.MapEventListener;
import com.carto.ui.MapView;
import com.carto.vectorelements.VectorElement;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JAnimatedLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnFeatureSelectListener;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementPrintDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementTableDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

public class MapFragment extends JFragment implements OnJComponentListener {
    private VectorElement lastSelectedEditElement;
    private MapEventListener editElementListener;
    private MapModel mapModel;
    private MapView mapView;
    private JSpinner sp_project;
    private FloatingActionButton bt_new_feature;
    private FloatingActionButton bt_filter;
    private FloatingActionButton bt_camera;
    private ExtendedFloatingActionButton bt_rotate;
    private Toolbar editToolbar;
    private Toolbar timeToolbar;
    private ActionMenuView timeActionMenu;
    private FrameLayout fl_toolbars;
    private JAnimatedLayer animatedLayer;
    private Toolbar mapExtentToolbar;
    private ActionMenuView featureSelectMenu;
    private Toolbar featureSelectToolbar;
    private ActionMenuView measureActionMenu;
    private Toolbar measureToolbar;

    /**
     * Mode 0 edits the time animation settings and any other value edits the elevation settings.
     * Both store their chosen values as one comma-joined string.
     */
    private void openAnimationSettingsDialog(JMapLayer jMapLayer, int mode) {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_elevation_time, null);
        JEditText et_duration = layout.findViewById(R.id.et_duration);
        JEditText et_loops = layout.findViewById(R.id.et_loops);
        JCheckboxSpinner sp_values = layout.findViewById(R.id.sp_values);

        et_loops.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_duration.setInputType(InputType.TYPE_CLASS_NUMBER);

        List<JCheckedSpinnerItem> itemList = new ArrayList<>();
        if (mode==0) {
            // Preselection compares raw strings exactly. An entry in the list is checked only if
            // its text matches the stored value character for character.
            List<String> list = Arrays.asList(jMapLayer.getTimeValues().split(","));
            for (String time : jMapLayer.getTimeList().split(",")) {
                String itemLabel = JDataTypeHelper.getJ2MDateStringFromLocal(time);
                // Midnight times show the date alone. The stored content is still the full time
                // string.
                if (itemLabel.endsWith(" 00:00")) itemLabel = itemLabel.replace(" 00:00", "");
                itemList.add(new JCheckedSpinnerItem(itemLabel, time, list.contains(time)));
            }
            et_duration.setText(String.valueOf(jMapLayer.getTimeDuration()));
            et_loops.setText(String.valueOf(jMapLayer.getTimeLoops()));
        } else {
            List<String> list = Arrays.asList(jMapLayer.getElevationValues().split(","));
            String unit = jMapLayer.getElevationUnit();
            for (String elevation : jMapLayer.getElevationList().split(",")) {
                // A non-numeric entry in the elevation list throws NumberFormatException here,
                // before the dialog is built.
                double elevationValue = Double.parseDouble(elevation);
                // Whole numbers drop the fraction in the label only. For example "100.0" shows as
                // "100 " plus the unit, and "12.5" stays "12.5 " plus the unit. The content keeps
                // the raw string so it still matches the stored values.
                String itemLabel = ((elevationValue % 1 == 0) ? String.valueOf((int) elevationValue) : elevation) + " " + unit;
                itemList.add(new JCheckedSpinnerItem(itemLabel, elevation, list.contains(elevation)));
            }
            et_duration.setText(String.valueOf(jMapLayer.getElevationDuration()));
            et_loops.setText(String.valueOf(jMapLayer.getElevationLoops()));
        }
        sp_values.setAdapter(new JCheckedSpinnerAdapter(getActivity(), R.string.sp_select_values, itemList, false, false));

        builder.setView(layout);
        // The null listener is replaced in onShow, so a tap on OK no longer closes the dialog by
        // itself. A failed check leaves it open, and it closes only through dialog.dismiss() after
        // every check passes.
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);

        AlertDialog alert = builder.create();

        // The positive button can only be fetched after the dialog is shown, so its click handler
        // is attached here.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (et_duration.isEmpty()) {
                            JToast.showToast(R.string.t_enter_duration, false);
                            return;
                        }
                        if (et_loops.isEmpty()) {
                            JToast.showToast(R.string.t_enter_number_of_loops, false);
                            return;
                        }

                        // The field accepts digits only, but a value beyond int range still throws
                        // NumberFormatException. The only limit checked is an upper cap of 10000.
                        int duration = Integer.parseInt(et_duration.getString());
                        if (duration>10000) {
                            JToast.showToast(R.string.t_max_10000_duration_allowed, false);
                            return;
                        }

                        // Loops must lie between 1 and 25 inclusive.
                        int loops = Integer.parseInt(et_loops.getString());
                        if (loops<1) {
                            JToast.showToast(R.string.t_min_loops_is_one, false);
                            return;
                        }
                        if (loops>25) {
                            JToast.showToast(R.string.t_max_25_loops_allowed, false);
                            return;
                        }
                        // Values are joined in list order, not in the order they were ticked.
                        // Three ticked items give "a,b,c".
                        StringJoiner sj = new StringJoiner(",");
                        int selected = 0;
                        for (JCheckedSpinnerItem item : itemList) {
                            if (item.isSelected()) {
                                sj.add((CharSequence) item.getContent());
                                selected++;
                            }
                        }
                        // An animation needs at least two steps to move between.
                        if (selected<2) {
                            JToast.showToast(R.string.t_min_two_values_required, false);
                            return;
                        }
                        // The layer is written only after all checks pass, so a rejected entry
                        // leaves the previous settings in place.
                        if (mode==0) {
                            jMapLayer.setTimeLoops(loops);
                            jMapLayer.setTimeDuration(duration);
                            jMapLayer.setTimeValues(sj.toString());
                        } else {
                            jMapLayer.setElevationLoops(loops);
                            jMapLayer.setElevationDuration(duration);
                            jMapLayer.setElevationValues(sj.toString());
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Elevation counterpart of startTimeMode. It uses the elevation getters and opens the settings
     * dialog in mode 1.
     */
    public void startElevationMode(JMapLayer jMapLayer) {
        Spinner sp_time = timeToolbar.findViewById(R.id.sp_time);
        sp_time.setEnabled(true);
        ElevationSpinnerAdapter adapter = new ElevationSpinnerAdapter(jMapLayer);
        sp_time.setAdapter(adapter);
        sp_time.setSelection(adapter.getItemPosition(jMapLayer.getElevation()));
        sp_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                jMapLayer.setElevation((String) adapter.getItem(position));
                // Only WMS layers reload tiles on change, and the cast assumes such a layer wraps
                // a RasterTileLayer.
                if (jMapLayer.getLayerType().equals("WMS"))
                    ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource().notifyTilesChanged(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The map is put into an edit-like state and the project spinner is locked, so the project
        // cannot change while values are stepped through.
        mapModel.prepareEditMenu();
        sp_project.setEnabled(false);
        createDrawerMenu();
        hideShowAllDialogs(true);
        mapModel.setEditMode(true);

        bt_camera.setVisibility(View.GONE);
        bt_filter.setVisibility(View.GONE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.GONE);
        fl_toolbars.setVisibility(View.VISIBLE);
        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();
        timeToolbar.setVisibility(View.VISIBLE);
        Menu menu = timeActionMenu.getMenu();
        // The menu is cleared before inflating so entering the mode again does not duplicate
        // items.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_timemode, menu);
        MenuItem actionPlay = menu.findItem(R.id.action_play);
        MenuItem actionStop = menu.findItem(R.id.action_stop);
        MenuItem actionSettings = menu.findItem(R.id.action_settings);
        actionPlay.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The spinner is locked while playing so manual picks cannot compete with the
                // animation.
                sp_time.setEnabled(false);
                actionPlay.setVisible(false);
                actionSettings.setVisible(false);
                actionStop.setVisible(true);
                // A fresh animated layer is built on every play and replaces the previous
                // reference.
                animatedLayer = new JAnimatedLayer(jMapLayer);
                // The observer is bound to this fragment's lifecycle.
                animatedLayer.onChangeTime.observe(MapFragment.this, new Observer<String>() {
                    @Override
                    public void onChanged(String s) {
                        // Null updates are ignored. Any other value syncs the spinner to the
                        // layer's current elevation, and "finished" also ends playback and
                        // restores the buttons.
                        if (s!=null) {
                            // Moving the spinner to a new position fires onItemSelected. That
                            // writes the same value back to the layer and, for WMS, reloads the
                            // tiles again.
                            sp_time.setSelection(adapter.getItemPosition(jMapLayer.getElevation()));
                            if (s.equals("finished")) {
                                animatedLayer.stopAnimation(MapFragment.this);
                                actionPlay.setVisible(true);
                                actionSettings.setVisible(true);
                                actionStop.setVisible(false);
                                sp_time.setEnabled(true);
                            }
                        }
                    }
                });
                animatedLayer.startElevationAnimation();
                // Returning false leaves the click unconsumed for default menu handling.
                return false;
            }
        });
        actionStop.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                animatedLayer.stopAnimation(MapFragment.this);
                actionPlay.setVisible(true);
                actionSettings.setVisible(true);
                actionStop.setVisible(false);
                return false;
            }
        });
        actionSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openAnimationSettingsDialog(jMapLayer, 1);
                return false;
            }
        });
    }

    /**
     * Time counterpart of startElevationMode. It uses the time getters and opens the settings
     * dialog in mode 0.
     */
    public void startTimeMode(JMapLayer jMapLayer) {
        Spinner sp_time = timeToolbar.findViewById(R.id.sp_time);
        sp_time.setEnabled(true);
        TimeSpinnerAdapter adapter = new TimeSpinnerAdapter(jMapLayer);
        sp_time.setAdapter(adapter);
        sp_time.setSelection(adapter.getItemPosition(jMapLayer.getTime()));
        sp_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                jMapLayer.setTime((String) adapter.getItem(position));
                if (jMapLayer.getLayerType().equals("WMS"))
                    ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource().notifyTilesChanged(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mapModel.prepareEditMenu();
        sp_project.setEnabled(false);
        createDrawerMenu();
        hideShowAllDialogs(true);
        mapModel.setEditMode(true);

        bt_camera.setVisibility(View.GONE);
        bt_filter.setVisibility(View.GONE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.GONE);
        fl_toolbars.setVisibility(View.VISIBLE);
        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();
        timeToolbar.setVisibility(View.VISIBLE);
        Menu menu = timeActionMenu.getMenu();
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_timemode, menu);
        MenuItem actionPlay = menu.findItem(R.id.action_play);
        MenuItem actionStop = menu.findItem(R.id.action_stop);
        MenuItem actionSettings = menu.findItem(R.id.action_settings);
        actionPlay.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sp_time.setEnabled(false);
                actionPlay.setVisible(false);
                actionSettings.setVisible(false);
                actionStop.setVisible(true);
                animatedLayer = new JAnimatedLayer(jMapLayer);
                animatedLayer.onChangeTime.observe(MapFragment.this, new Observer<String>() {
                    @Override
                    public void onChanged(String s) {
                        if (s!=null) {
                            sp_time.setSelection(adapter.getItemPosition(jMapLayer.getTime()));
                            if (s.equals("finished")) {
                                animatedLayer.stopAnimation(MapFragment.this);
                                actionPlay.setVisible(true);
                                actionSettings.setVisible(true);
                                actionStop.setVisible(false);
                                sp_time.setEnabled(true);
                            }
                        }
                    }
                });
                animatedLayer.startTimeAnimation();
                return false;
            }
        });
        actionStop.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                animatedLayer.stopAnimation(MapFragment.this);
                actionPlay.setVisible(true);
                actionSettings.setVisible(true);
                actionStop.setVisible(false);
                return false;
            }
        });
        actionSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openAnimationSettingsDialog(jMapLayer, 0);
                return false;
            }
        });
    }



    private void startMeasureMode(boolean addStart) {
        mapModel.prepareEditMenu();
        sp_project.setEnabled(false);

        mapModel.setEditMode(true);

        createDrawerMenu();

        mapModel.getMeasureLayer().startLineMeasure(mapView, getActivity(), 0, new JMeasureEventListener());

        bt_camera.setVisibility(View.GONE);
        bt_filter.setVisibility(View.GONE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.GONE);

        fl_toolbars.setVisibility(View.VISIBLE);
        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();
        measureToolbar.setVisibility(View.VISIBLE);

        Menu menu = measureActionMenu.getMenu();
        menu.clear();

        getActivity().getMenuInflater().inflate(R.menu.menu_single_back_blue, menu);
        // Back removes only the most recent measured element, and returning true consumes the
        // click.
        menu.findItem(R.id.action_back).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                mapModel.getMeasureLayer().resetLastElement();
                return true;
            }
        });

    }

    /**
     * This undoes startMeasureMode. toggleEditMode runs once here to match its single call on
     * start.
     */
    private void endMeasureMode() {
        mapModel.getMeasureLayer().endEditMode();
        mapModel.setEditMode(false);

        bt_filter.setVisibility(View.VISIBLE);
        fl_toolbars.setVisibility(View.GONE);
        measureToolbar.setVisibility(View.GONE);
        // The title is reset so the toolbar does not show stale text the next time it opens.
        measureToolbar.setTitle("");

        bt_camera.setVisibility(View.VISIBLE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.VISIBLE);

        mapModel.dismissEditMenu();
        createDrawerMenu();
        sp_project.setEnabled(true);
        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();
    }

    public void disableSelectionLayer() {
        mapModel.getHighlightLayer().hideLayer();
    }

    public void startScreenSelectMode(ElementPrintDialog elementPrintDialogRef, JVectorElement element, boolean showBounds) {
        mapModel.prepareEditMenu();
        sp_project.setEnabled(false);

        mapModel.setEditMode(true);

        createDrawerMenu();

        mapModel.setScreenSelectMode(true);

        bt_camera.setVisibility(View.GONE);
        bt_filter.setVisibility(View.GONE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.GONE);

        fl_toolbars.setVisibility(View.VISIBLE);
        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();
        mapExtentToolbar.setVisibility(View.VISIBLE);
        mapExtentToolbar.setTitle(R.string.m_select_map_extent);

        // The element's bounds are highlighted only when requested. The layer is hidden again in
        // endScreenSelectMode.
        if (showBounds) {
            mapModel.getHighlightLayer().setElement(element);
        }
    }

    /**
     * This undoes startScreenSelectMode, also hides the highlight and shows the dialogs again.
     */
    public void endScreenSelectMode() {
        mapModel.getHighlightLayer().hideLayer();

        mapModel.getMeasureLayer().endEditMode();
        mapModel.setEditMode(false);

        bt_filter.setVisibility(View.VISIBLE);
        fl_toolbars.setVisibility(View.GONE);
        mapExtentToolbar.setVisibility(View.GONE);
        mapExtentToolbar.setTitle("");
        // Both title and subtitle are reset so the next use of the toolbar starts empty.
        mapExtentToolbar.setSubtitle("");

        mapModel.setScreenSelectMode(false);

        bt_camera.setVisibility(View.VISIBLE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.VISIBLE);

        mapModel.dismissEditMenu();
        createDrawerMenu();
        sp_project.setEnabled(true);
        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();

        hideShowAllDialogs(false);
    }

    private void endTimeMode() {
        // animatedLayer stays null if play was never pressed, and it is cleared so a later mode
        // starts without it.
        if (animatedLayer!=null) {
            animatedLayer.stopAnimation(MapFragment.this);
            animatedLayer = null;
        }
        mapModel.setEditMode(false);

        bt_filter.setVisibility(View.VISIBLE);
        fl_toolbars.setVisibility(View.GONE);
        timeToolbar.setVisibility(View.GONE);

        bt_camera.setVisibility(View.VISIBLE);
        if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.VISIBLE);

        mapModel.dismissEditMenu();
        createDrawerMenu();
        sp_project.setEnabled(true);
        hideShowAllDialogs(false);

        ((JMapEventListener) mapView.getMapEventListener()).toggleEditMode();
    }

    public void startFeatureSelectionMode(OnFeatureSelectListener callback) {
        prepareSelectMode();

        Menu menu = featureSelectMenu.getMenu();
        menu.clear();
        MenuItem item = menu.add(getString(R.string.m_select_layer));
        item.setIcon(R.drawable.ic_layers_blue);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openLayerSelectDialog();
                return true;
            }
        });
        item = menu.add(getString(R.string.m_attribute_table));
        item.setIcon(R.drawable.ic_table_blue);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The table is built from the current selection layer and limited to the visible
                // map bounds.
                JTableConfig config = new JTableConfig(mapModel.getLastSelectionLayer(), getCurrentMapBounds());
                ElementTableDialog.getDialog(config).show(fragmentManager, ElementTableDialog.class.getName());
                return true;
            }
        });

        String layerSelection = JMapSettings.getInstance().getLastSelectionLayer();
        // The first table layer is the default when the saved layer id matches none. The list must
        // not be empty, or get(0) throws.
        JMapLayer selectionLayer = mapModel.getTableLayerList().get(0).getContent();
        for (JSpinnerItem<JMapLayer> layer : mapModel.getTableLayerList()) {
            if (layer.getContent().getUuid().equals(layerSelection)) {
                selectionLayer = layer.getContent();
                break;
            }
        }
        mapModel.setLastSelectionLayer(selectionLayer);
        featureSelectToolbar.setTitle(R.string.d_st_select_feature);
        featureSelectToolbar.setSubtitle(selectionLayer.getLegendName());
    }


    /**
     * When edit mode is active, this returns to the edit toolbar and restores the edit listener
     * and the element selected before. Otherwise the normal map buttons come back.
     */
    private void endFeatureSelectMode() {
        mapModel.setSelectionMode(false);
        featureSelectToolbar.setVisibility(View.GONE);
        if (mapModel.isEditMode()) {
            mapModel.getEditLayer().setVisible(true);
            editToolbar.setVisibility(View.VISIBLE);
            // Image edit mode is cleared here and the rotate button is shown again for the edit
            // session.
            if (mapModel.isImageEditMode()) {
                mapModel.setImageEditMode(false);
                bt_rotate.setVisibility(View.VISIBLE);
            }
            if (editElementListener!=null) mapView.setMapEventListener(editElementListener);
            mapModel.getEditLayer().setSelectedVectorElement(lastSelectedEditElement);
        } else {
            bt_rotate.setVisibility(View.GONE);
            bt_camera.setVisibility(View.VISIBLE);
            bt_filter.setVisibility(View.VISIBLE);
            if (JMapSettings.getInstance().useQuickButton()) bt_new_feature.setVisibility(View.VISIBLE);
            fl_toolbars.setVisibility(View.GONE);
        }
        refreshMap();
    }

}
