/*
 * Bottom sheet that edits the task sort order and sort field stored in JTaskSettings. It reports
 * each change as a fragment result keyed by its own class name, which TaskListDialog listens for
 * to reload. onViewCreated loads the stored values into the views before attaching listeners, so
 * restoring them does not write back or signal a reload.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JTaskSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToggleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class TaskSortBottomDialog extends BottomSheetDialogFragment {

    private JTaskSettings taskSettings;

    private JToggleView ts_order;
    private JSpinner sp_field;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Once shown, the sheet is expanded fully, so both controls are visible without dragging.
        getDialog().setOnShowListener(dialog1 -> {
            BottomSheetDialog dialog2 = (BottomSheetDialog) dialog1;
            FrameLayout bottomSheet = dialog2.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        taskSettings = JTaskSettings.getInstance();
        return inflater.inflate(R.layout.bottomsheet_sort, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ts_order = view.findViewById(R.id.ts_order);
        sp_field = view.findViewById(R.id.sp_field);

        // The toggle uses "0" for ascending and "1" for any other stored order.
        if (taskSettings.getTaskSortOrder().equals("ASC")) {
            ts_order.setCurrentValue("0");
        } else {
            ts_order.setCurrentValue("1");
        }
        List<JSpinnerItem> items = new ArrayList<>();

        // Each label maps to the sort key that gets stored in the settings.
        items.add(new JSpinnerItem(getString(R.string.v_t_type), "task_type"));
        items.add(new JSpinnerItem(getString(R.string.v_t_priority), "task_priority"));
        items.add(new JSpinnerItem(getString(R.string.v_t_due_date), "task_due_date"));
        items.add(new JSpinnerItem(getString(R.string.v_t_name), "task_name"));
        items.add(new JSpinnerItem(getString(R.string.v_t_creator), "c_name"));
        items.add(new JSpinnerItem(getString(R.string.v_t_responsibility), "r_name"));
        items.add(new JSpinnerItem(getString(R.string.v_t_creation_date), "task_created_date"));
        items.add(new JSpinnerItem(getString(R.string.v_t_job_name), "job_name"));

        sp_field.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_attribute, items, false, false));

        // Preselects the entry whose key equals the stored field and stops at the first match; if
        // none matches, no selection is set here.
        String imageSortField = taskSettings.getTaskSortField();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getContent().equals(imageSortField)) {
                sp_field.setSelectedObject(items.get(i));
                break;
            }
        }
        // Set listeners
        ts_order.setToggleChangeListener(new JToggleView.JToggleChangeListener() {
            @Override
            public void onToggleChanged(String toggleKey, JToggleView.State state) {
                // The passed state is ignored; the stored order is simply flipped on each toggle.
                taskSettings.toggleSortOrder();
                notifySort();
            }
        });
        sp_field.setOnItemSelectListener( (spinner, position, selectedItem) -> {
            // The selected item's key becomes the stored sort field.
            taskSettings.setTaskSortField((String) selectedItem.getContent());
            notifySort();
        });
    }

    private void notifySort() {
        // Sends no data: the key alone tells the listener to reload with the new settings.
        getParentFragmentManager().setFragmentResult(getClass().getName(), null);
    }
}
