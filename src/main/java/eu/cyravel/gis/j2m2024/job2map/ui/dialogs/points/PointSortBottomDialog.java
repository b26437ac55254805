/*
 * Presents a bottom sheet for choosing how points are sorted: a two-state order toggle and a
 * spinner offering three sort columns. Current values are read from the JPointSettings singleton
 * when the view is built. Each user change is written straight back to that singleton, and the
 * parent fragment manager is then told through an empty fragment result keyed by this class's
 * name. The sheet is forced fully expanded each time it is shown.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JPointSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToggleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class PointSortBottomDialog extends BottomSheetDialogFragment {

    private JToggleView ts_order;
    private JSpinner sp_field;
    private JPointSettings pointSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The expanded state is applied when the sheet is shown.
        getDialog().setOnShowListener(
                        dialogInterface -> {
                            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                            View bottomSheet = d
                                    .findViewById(com.karumi.dexter.R.id.design_bottom_sheet);
                            BottomSheetBehavior.from(bottomSheet).setState(
                                    BottomSheetBehavior.STATE_EXPANDED);
                        });
        // Fetched here so that it is already set when onViewCreated reads the stored order and
        // field.
        pointSettings = JPointSettings.getInstance();
        return inflater.inflate(R.layout.bottomsheet_sort, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ts_order = (JToggleView) view.findViewById(R.id.ts_order);
        sp_field = view.findViewById(R.id.sp_field);
        // A stored order of "ASC" maps to toggle value "0"; any other stored value maps to "1".
        if (pointSettings.getPointSortOrder().equals("ASC"))
            ts_order.setCurrentValue("0");
        else
            ts_order.setCurrentValue("1");
        // Each entry pairs a display label with a column name kept as its content; that content is
        // the value stored as the sort field.
        List<JSpinnerItem<String>> sortFiekds = new ArrayList<>();
        sortFiekds.add(new JSpinnerItem<>(getString(R.string.v_t_category), "point_category"));
        sortFiekds.add(new JSpinnerItem<>(getString(R.string.v_t_creator), "c_name"));
        sortFiekds.add(new JSpinnerItem<>(getString(R.string.v_t_creation_date), "point_created_date"));
        sp_field.setAdapter(new JSpinnerAdapter<String>(getActivity(), R.string.sp_select_attribute,
                sortFiekds, false, false));
        String sortField = pointSettings.getPointSortField();
        // Selects the entry whose content equals the stored field. If none matches, the loop ends
        // without setting a selection.
        for (int i = 0; i < sortFiekds.size(); i++) {
            if (sortFiekds.get(i).getContent().equals(sortField)) {
                sp_field.setSelectedObject(sortFiekds.get(i));
                break;
            }
        }

        // Both listeners are attached only after the initial values are set, so the setup above
        // does not write to the settings or send a result. The toggle listener ignores the
        // reported value and simply flips the stored order.
        ts_order.setToggleChangeListener(new JToggleView.JToggleChangeListener() {

            @Override
            public void onToggleChanged(String value, JToggleView.State status) {
                pointSettings.toggleSortOrder();
                notifySort();
            }
        });
        sp_field.setOnItemSelectListener((v, position, item) -> {
            pointSettings.setPointSortField((String) item.getContent());
            notifySort();
        });
    }

    /**
     * The result carries no bundle, so the receiver must read the new order and field from the
     * settings itself.
     */
    private void notifySort() {
        getParentFragmentManager().setFragmentResult(this.getClass().getName(), null);
    }

}
