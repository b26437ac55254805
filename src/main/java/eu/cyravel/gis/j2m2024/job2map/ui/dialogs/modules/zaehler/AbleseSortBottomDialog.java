/*
 * A bottom sheet that edits the sort order and sort field for the meter reading list, stored in
 * JK5Settings for the current project and user. The view starts with the stored values. Each
 * change writes the setting and posts an empty fragment result keyed by this class's name, which
 * the reading list listens for so it can reload.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToggleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class AbleseSortBottomDialog extends BottomSheetDialogFragment {

    private JToggleView ts_order;

    private JSpinner sp_field;
    private JK5Settings jk5Settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // expand the bottom sheet when shown
        getDialog().setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        // init settings object
        jk5Settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());

        return inflater.inflate(R.layout.bottomsheet_sort, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ts_order = view.findViewById(R.id.ts_order);
        sp_field = view.findViewById(R.id.sp_field);

        // order
        if (jk5Settings.getAblesungSortOrder().equals("ASC")) {
            ts_order.setCurrentValue("0");
        } else {
            ts_order.setCurrentValue("1");
        }

        // set spinner adapter
        List<JSpinnerItem> spinnerItems = new ArrayList<>();
        // Each item pairs a label with a field name; the field name is what gets stored as the
        // sort field.
        spinnerItems.add(new JSpinnerItem("Zählernummer", "zaehler_nr"));
        spinnerItems.add(new JSpinnerItem("Name", "name"));
        spinnerItems.add(new JSpinnerItem("Adresse", "adresse"));

        sp_field.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_attribute, spinnerItems, false, false));

        // select current sort field
        String sortField = jk5Settings.getAblesungSortField();
        // Preselects the item whose field name equals the stored field; if none matches, nothing
        // is preselected.
        for (int i = 0; i < spinnerItems.size(); i++) {
            if (spinnerItems.get(i).getContent().equals(sortField)) {
                sp_field.setSelectedObject(spinnerItems.get(i));
                break;
            }
        }

        // listener
        ts_order.setToggleChangeListener(new JToggleView.JToggleChangeListener() {
            @Override
            public void onToggleChanged(String value, JToggleView.State state) {
                // The stored order is flipped without reading the toggle's new value, so it stays
                // in step only as long as each toggle change is a single switch.
                jk5Settings.toggleAblesungSortOrder();
                notifySort();
            }
        });

        sp_field.setOnItemSelectListener((v, position, item) -> {
            jk5Settings.setAblesungSortField((String) item.getContent());
            notifySort();
        });

    }

    private void notifySort() {
        // The key must match the one AbleseListDialog registered, its class name; no data is sent
        // because the list reads the new sort from the settings.
        getParentFragmentManager().setFragmentResult(this.getClass().getName(), null);
    }
}
