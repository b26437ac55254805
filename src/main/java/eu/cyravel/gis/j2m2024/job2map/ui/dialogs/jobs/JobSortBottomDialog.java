/*
 * Shows a bottom sheet where the user picks the field and direction used to sort jobs, backed by
 * the shared JJobSettings instance. onCreateView grabs the settings and inflates the layout, and
 * onViewCreated then reads them to preset the toggle and spinner. Each user change writes the new
 * value straight into the settings and posts an empty fragment result so the parent can re-sort.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.karumi.dexter.R;

import eu.cyravel.gis.j2m2024.job2map.data.settings.JJobSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToggleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class JobSortBottomDialog extends BottomSheetDialogFragment {

    private JToggleView ts_order;
    private JSpinner sp_field;

    /**
     * Assigned in onCreateView, so it is set before onViewCreated reads it.
     */
    private JJobSettings jobSettings;

    public JobSortBottomDialog(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // expand the bottom sheet fully once it is shown
        getDialog().setOnShowListener(dialog1 -> {
            // Forces the sheet fully expanded on show so all controls are visible without dragging
            // it up.
            BottomSheetDialog d = (BottomSheetDialog) dialog1;
            View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        jobSettings = JJobSettings.getInstance();
        return inflater.inflate(eu.cyravel.gis.j2m2024.job2map.R.layout.bottomsheet_sort, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ts_order = view.findViewById(eu.cyravel.gis.j2m2024.job2map.R.id.ts_order);
        sp_field = view.findViewById(eu.cyravel.gis.j2m2024.job2map.R.id.sp_field);

        // Only "ASC" maps to toggle value "0"; any other stored order shows as "1".
        if(jobSettings.getJobSortOrder().equals("ASC")){
            ts_order.setCurrentValue("0");
        }else{
            ts_order.setCurrentValue("1");
        }
        List<JSpinnerItem> listItems = new ArrayList<>();

        listItems.add(new JSpinnerItem(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_topic), "job_topic"));
        listItems.add(new JSpinnerItem(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_job_status), "job_priority"));
        listItems.add(new JSpinnerItem(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_name), "job_name"));
        listItems.add(new JSpinnerItem(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_creator), "c_name"));
        listItems.add(new JSpinnerItem(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_responsibility), "r_name"));
        listItems.add(new JSpinnerItem(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_creation_date), "job_created_date"));

        sp_field.setAdapter(new JSpinnerAdapter(this.getActivity(), eu.cyravel.gis.j2m2024.job2map.R.string.sp_select_attribute,listItems, false,false));
        String currentSort = jobSettings.getJobSortField();
        // Selects the first item whose key equals the stored field; if none matches, no item is
        // preselected.
        for (int i = 0; i < listItems.size(); i++) {
                if(listItems.get(i).getContent().equals(currentSort)){
                    sp_field.setSelectedObject(listItems.get(i));
                    break;
                }
        }
        ts_order.setToggleChangeListener(new JToggleView.JToggleChangeListener() {
            @Override
            public void onToggleChanged(String newValue, JToggleView.State state) {
                // newValue is ignored; the stored order is flipped instead, which stays in step
                // only because the toggle was preset from that same order above.
                jobSettings.toggleSortOrder();
                notifySort();
            }
        });

        sp_field.setOnItemSelectListener((parent, view1, selectedItem)->{
            jobSettings.setJobSortField((String) selectedItem.getContent());
            notifySort();
        });
    }

    private void notifySort(){
        // The result carries no data and is keyed by this class's full name, so the listener must
        // re-read JJobSettings to get the new sort.
        getParentFragmentManager().setFragmentResult(this.getClass().getName(), null);
    }
}
