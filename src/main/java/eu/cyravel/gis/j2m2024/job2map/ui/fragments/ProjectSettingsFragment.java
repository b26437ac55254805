/*
 * Builds a project settings screen in code, fills it from stored values, and writes the values
 * back when the user presses back. initViews places the controls inside the content container of
 * the inflated layout, grouped under group views. Once the workspace is loaded, the fragment asks
 * its ProjectSettingsModel to load data and fills the controls when loadingFinished turns true.
 * Each style row opens EditFlashStyleDialog, and an "EDITFLASH" result refreshes the matching
 * preview. On back, the controls are copied into JMapSettings and JWorkspace, the model saves, and
 * the back stack is popped once savingFinished turns true.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.settings.ProjectSettingsModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles.EditFlashStyleDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JGroupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JMaterialRangebar;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JStyleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;

public class ProjectSettingsFragment extends JFragment {

    private LinearLayout linearLayout;
    private LinearLayout ll_content;

    private JCheckbox cb_j2m;
    private JCheckbox cb_quick_button;
    private JCheckbox cb_rotation;
    private JCheckbox cb_tilt;

    private JStyleView sv_edit;
    private JStyleView sv_flash;
    private JStyleView sv_meassure;
    private JStyleView sv_print;

    private JMaterialRangebar rb_zoom;

    private JSpinner sp_mf;
    private JSpinner sp_list_size;
    private JSpinner sp_table_size;

    private ProjectSettingsModel model;

    /**
     * One LayoutParams instance is shared by every view that goes through addView. initViews
     * resets its margins each time it runs, so all those views get the same 24dp side margins and
     * 8dp top margin.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout only supplies the containers that initViews looks up (linearLayout
        // and ll_content); every settings control is created in code.
        return inflater.inflate(R.layout.dialog_elementinfo, container, false);
    }

    @Override
    protected void clearViews() {
        // Drops every view reference held by the fragment, so after this runs each of these fields
        // is null until initViews assigns them again.
        ll_content = null;
        linearLayout = null;
        cb_j2m = null;
        cb_quick_button = null;
        cb_rotation = null;
        cb_tilt = null;
        sv_edit = null;
        sv_flash = null;
        sv_print = null;
        sv_meassure = null;
        rb_zoom = null;
        sp_mf = null;
        sp_list_size = null;
        sp_table_size = null;
    }

    @Override
    protected void initViews(View v) {

        linearLayout = v.findViewById(R.id.linearLayout);
        ll_content = v.findViewById(R.id.ll_content);

        final Resources resources = getResources();

        // applyDimension converts dp to pixels by multiplying by the display density. For example,
        // 24dp at density 2.0 gives 48px and 8dp gives 16px, and the int cast drops any fraction.
        final int margin24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics());
        final int margin8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());
        ((LinearLayout.LayoutParams) layoutParams).setMargins(margin24, margin8, margin24, 0);

        cb_j2m = new JCheckbox(getContext());
        cb_j2m.setTitle(getString(R.string.v_t_job2map));
        cb_j2m.setSubtitle(R.string.v_st_enable_job_managment);
        // Stays hidden unless loadAttributes finds canUseJob2Map true. onCustomBackPressed reads
        // this checkbox only under that same check.
        cb_j2m.setVisibility(View.GONE);
        addView(cb_j2m);



        final JGroupView group_map = new JGroupView(getContext());
        group_map.setTitle(R.string.v_t_map);
        group_map.expan(false);
        group_map.setTopPadding(R.dimen.dimen6);
        addView(group_map);

        cb_rotation = new JCheckbox(getContext());
        cb_rotation.setTitle(getString(R.string.v_t_rotation));
        cb_rotation.setSubtitle(R.string.v_st_enable_map_rotation);
        group_map.addView(cb_rotation);

        cb_tilt = new JCheckbox(getContext());
        cb_tilt.setTitle(getString(R.string.v_t_tilt));
        cb_tilt.setSubtitle(R.string.v_st_enable_map_tilt);
        group_map.addView(cb_tilt);

        cb_quick_button = new JCheckbox(getContext());
        cb_quick_button.setTitle(getString(R.string.v_t_quick_button));
        cb_quick_button.setSubtitle(R.string.v_st_quick_button);
        group_map.addView(cb_quick_button);

        final JGroupView list_table = new JGroupView(getContext());
        list_table.setTitle(R.string.v_t_list_and_tables);
        list_table.expan(false);
        list_table.setTopPadding(R.dimen.dimen6);
        addView(list_table);



        sp_list_size = new JSpinner(getContext());
        sp_list_size.setTitle(getString(R.string.v_t_list_size));
        list_table.addView(sp_list_size);

        sp_table_size = new JSpinner(getContext());
        sp_table_size.setTitle(getString(R.string.v_t_table_size));
        list_table.addView(sp_table_size);

        final JGroupView group_styles = new JGroupView(getContext());
        group_styles.setTitle(R.string.v_t_styles);
        group_styles.setTopPadding(R.dimen.dimen6);
        group_styles.expan(false);
        addView(group_styles);

        sv_edit = new JStyleView(getContext());
        sv_edit.setTitel(getString(R.string.v_t_edit_style));
        sv_edit.setText(getString(R.string.v_st_change_editing_appearance));
        // The key passed to getDialog here (EDIT, and below FLASH, PRINT, MEASURE) matches the
        // LAYERTYPE values that the EDITFLASH result listener in onWorkspaceLoaded dispatches on.
        sv_edit.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                EditFlashStyleDialog.getDialog("EDIT").show(fragmentManager, EditFlashStyleDialog.class.getName());
            }
        });
        group_styles.addView(sv_edit);

        sv_flash = new JStyleView(getContext());
        sv_flash.setTitel(getString(R.string.v_t_flash_style));
        sv_flash.setText(getString(R.string.v_st_change_flashing_appearance));
        sv_flash.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                EditFlashStyleDialog.getDialog("FLASH").show(fragmentManager, EditFlashStyleDialog.class.getName());
            }
        });
        group_styles.addView(sv_flash);

        sv_print = new JStyleView(getContext());
        sv_print.setTitel(getString(R.string.v_t_print_style));
        sv_print.setText(getString(R.string.v_st_change_print_appearance));
        sv_print.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                EditFlashStyleDialog.getDialog("PRINT").show(fragmentManager, EditFlashStyleDialog.class.getName());
            }
        });
        // The print row is always created and given a symbol in loadAttributes, but it is attached
        // to the group only when the workspace has printing enabled.
        if(JWorkspace.getInstance().isPrintEnabled()){
            group_styles.addView(sv_print);
        }

        sv_meassure = new JStyleView(getContext());
        sv_meassure.setTitel(getString(R.string.v_t_meassure_style));
        sv_meassure.setText(getString(R.string.v_st_change_meassure_appearance));
        sv_meassure.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                EditFlashStyleDialog.getDialog("MEASURE").show(fragmentManager, EditFlashStyleDialog.class.getName());
            }
        });
        group_styles.addView(sv_meassure);

        final JGroupView group_misc = new JGroupView(getContext());
        group_misc.setTitle(R.string.v_t_miscellaneous);
        group_misc.setTopPadding(R.dimen.dimen6);
        addView(group_misc);

        rb_zoom = new JMaterialRangebar(getContext());
        rb_zoom.setTitle(R.string.v_t_point_zoom_level);
        rb_zoom.setTicks(1, 0, 24);
        group_misc.addView(rb_zoom);

        sp_mf = new JSpinner(getContext());
        sp_mf.setTitle(getString(R.string.v_t_offline_map_tile_size));
        group_misc.addView(sp_mf);



        // The action menu starts hidden and is shown only at the end of loadAttributes, so the
        // cancel item appears once the controls hold loaded values.
        initActionMenu(R.menu.menu_single_cancel_white, false);
        initToolbar(R.string.d_t_project_settings);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The listener uses this fragment as lifecycle owner, so results arrive only while it is
        // at least started. The result bundle must carry a LAYERTYPE string, and any value other
        // than the four handled keys leaves every preview unchanged.
        fragmentManager.setFragmentResultListener("EDITFLASH", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                final String layer_type = result.getString("LAYERTYPE");
                if(layer_type.equals("FLASH")){
                    sv_flash.setSymbol(model.getFlashStyle(), "Point");
                } else if(layer_type.equals("EDIT")){
                    sv_edit.setSymbol(model.getEditStyle(), "Point");
                } else if(layer_type.equals("PRINT")){
                    sv_print.setSymbol(model.getPrintStyle(), "Point");
                } else if(layer_type.equals("MEASURE")){
                    // The measure style is previewed as a LineString geometry, while the other
                    // three styles are previewed as a Point.
                    sv_meassure.setSymbol(model.getMeassureStyle(), "LineString");
                }
            }
        });

        // After handling, the flag is set back to false, so a true value delivered to the observer
        // a second time does not trigger loadAttributes again.
        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean){
                    showLoading(false);
                    loadAttributes();
                    model.loadingFinished.setValue(false);
                }
            }
        });

        // Loading starts only after both listeners are registered, so the loaded data and later
        // dialog results both reach the views.
        model.loadData();
    }

    @Override
    protected void createModel() {
        model = new ViewModelProvider(this).get(ProjectSettingsModel.class);
    }

    /**
     * Copies the values from the model, JWorkspace and JMapSettings into the controls built in
     * initViews. It is called only from the loadingFinished observer, so it must run after
     * initViews has created the views.
     */
    private void loadAttributes(){
        setToolbarSubtitle(model.getProjectTitle());
        final JWorkspace workspace = JWorkspace.getInstance();
        // The job2map checkbox is revealed and filled only for projects that may use it; otherwise
        // it stays gone and keeps its default state.
        if(model.canUseJob2Map()){
            cb_j2m.setVisibility(View.VISIBLE);
            cb_j2m.setChecked(workspace.useJob2Map());
        }

        final JMapSettings jMapSettings = JMapSettings.getInstance();
        cb_rotation.setChecked(jMapSettings.useRotation());
        cb_tilt.setChecked(jMapSettings.useTilt());
        cb_quick_button.setChecked(jMapSettings.useQuickButton());

        rb_zoom.setSeekPinByValue(jMapSettings.getPointZoomLevel());

        // The adapter and the selection loop use the same list from the model, so the item
        // selected below is one the spinner holds.
        sp_mf.setAdapter(new JSpinnerAdapter<Integer>(getActivity(), R.string.sp_select_tile_size, model.getMfList(), false, false));
        final int selected_map_size = jMapSettings.getMapforgeSize();
        // Selects the item whose Integer content equals the stored tile size. If none matches,
        // nothing is selected here, unlike the two size spinners below, which first fall back to
        // the first entry.
        for(final JSpinnerItem<Integer> item : model.getMfList()){
            if(selected_map_size == item.getContent()){
                sp_mf.setSelectedObject(item);
                break;
            }
        }



        sv_edit.setSymbol(model.getEditStyle(), "Point");
        sv_flash.setSymbol(model.getFlashStyle(), "Point");
        sv_meassure.setSymbol(model.getMeassureStyle(), "LineString");
        sv_print.setSymbol(model.getPrintStyle(), "Point");

        sp_table_size.setAdapter(new JSpinnerAdapter<Integer>(getActivity(), R.string.sp_select_table_size, model.getTableSizeList(), false, false));
        final int selected_size = JMapSettings.getInstance().getElementListSize();
        // Preselects the first entry, then replaces it with the entry equal to the stored element
        // list size. For example, with items 25, 50 and 100, a stored 50 ends on 50 and a stored
        // 30 stays on 25.
        sp_table_size.setSelectedObject(model.getTableSizeList().get(0));
        for(final JSpinnerItem<Integer> item : model.getTableSizeList()){
            if(selected_size == item.getContent()){
                sp_table_size.setSelectedObject(item);
                break;
            }
        }

        sp_list_size.setAdapter(new JSpinnerAdapter<Integer>(getActivity(), R.string.sp_select_list_size, model.getListSizeList(), false, false));
        final int selected_list_size = JMapSettings.getInstance().getComponentListSize();
        // Follows the same fallback-then-match steps; this list spinner is paired with the
        // component list size, while the table spinner above is paired with the element list size.
        sp_list_size.setSelectedObject(model.getListSizeList().get(0));
        for(final JSpinnerItem<Integer> item : model.getListSizeList()){
            if(selected_list_size == item.getContent()){
                sp_list_size.setSelectedObject(item);
                break;
            }
        }

        // Showing the menu here marks the point where the screen is fully populated.
        showHideActionMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // While loading is set, every menu click is consumed without any action.
        if(loading){
            return true;
        }
        if(menuItem.getItemId() == R.id.action_cancel){
            // Cancel leaves the screen without writing anything, because settings are written only
            // in onCustomBackPressed.
            requireActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onCustomBackPressed() {
        // While loading is set, back presses are ignored entirely, so neither the settings nor the
        // navigation change.
        if(!loading){

            if(model.canUseJob2Map()){
                final boolean use_j2m = cb_j2m.isChecked();
                final boolean is_j2m = JWorkspace.getInstance().useJob2Map();
                // Turning job2map off when it was on first clears the job task with
                // setJobTask(null, null, true), then stores the new flag.
                if(is_j2m && !use_j2m){
                    JWorkspace.getInstance().setJobTask(null, null, true);
                }
                JWorkspace.getInstance().useJob2Map(use_j2m);
            }

            final JMapSettings jMapSettings = JMapSettings.getInstance();
            jMapSettings.useRotation(cb_rotation.isChecked());
            jMapSettings.useTilt(cb_tilt.isChecked());
            // Each spinner is read through its selected item and unboxed from Integer, so these
            // lines rely on every spinner having a selected item.
            jMapSettings.setMapforgeSize((Integer) sp_mf.getSelectedItem().getContent());
            // The range bar's right index is stored as the point zoom level.
            jMapSettings.setPointZoomLevel(rb_zoom.getRightIndex());
            jMapSettings.setElementListSize((Integer) sp_table_size.getSelectedItem().getContent());
            jMapSettings.setComponentListSize((Integer) sp_list_size.getSelectedItem().getContent());
            jMapSettings.useQuickButton(cb_quick_button.isChecked());

            // Switches the loading view to the saving message and hides the menu, so the user
            // cannot act while the save runs.
            loading_view.setText(R.string.message_saving);
            showHideActionMenu(false);
            showLoading(true);
            // The observer pops the screen only when savingFinished turns true, and it is
            // registered before save is started.
            model.savingFinished.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean aBoolean) {
                    if(aBoolean){
                        requireActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            });
            model.save(workspaceModel);
        }
    }

    private void addView(View view){
        // Applies the shared margins before adding the view. Only top-level entries (cb_j2m and
        // the four groups) pass through here, while controls inside a group are added directly to
        // that group.
        view.setLayoutParams(layoutParams);
        ll_content.addView(view);
    }
}
