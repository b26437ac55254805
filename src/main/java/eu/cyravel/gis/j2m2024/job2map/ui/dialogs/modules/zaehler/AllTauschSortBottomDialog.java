/*
 * Shows a bottom sheet where the user picks a sort field and a sort direction, backed by a
 * JK5Settings object for the current project and user email. onCreateView builds that settings
 * object before onViewCreated reads it to preset the controls. Each change is written straight to
 * the settings, then an empty fragment result keyed by this class's name is posted so the parent
 * can re-read the settings.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

public class AllTauschSortBottomDialog extends BottomSheetDialogFragment {

    private JToggleView ts_order;
    private JSpinner sp_field;
    private JK5Settings jk5Settings;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // get bottom sheet view
        getDialog().setOnShowListener(dialog -> {
            // When the dialog shows, the sheet is forced to fully expanded so all controls are
            // visible without dragging.
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        String projectName = JWorkspace.getInstance().getProjectName();
        // This must run before onViewCreated, which dereferences jk5Settings; the fragment
        // lifecycle calls onCreateView first.
        jk5Settings = new JK5Settings(projectName, CurrentUser.getInstance().getEmail());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.bottomsheet_sort_tausch, container, false);
        // The shared layout's cbtermin and cbstatus views are hidden; only the order toggle and
        // field spinner are wired below.
        view.findViewById(R.id.cbtermin).setVisibility(View.GONE);
        view.findViewById(R.id.cbstatus).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        ts_order = (JToggleView) view.findViewById(R.id.ts_order);
        sp_field = (JSpinner) view.findViewById(R.id.sp_field);

        // Toggle value "0" stands for "ASC"; any other stored order shows "1".
        if (jk5Settings.getTauschSortOrder().equals("ASC")) {
            ts_order.setCurrentValue("0");
        } else {
            ts_order.setCurrentValue("1");
        }

        List<JSpinnerItem> spinnerValues = new ArrayList();
        // Each item pairs a display label with the field key that is stored and compared below.
        spinnerValues.add(new JSpinnerItem("Zählernummer", "zaehler_nr"));
        spinnerValues.add(new JSpinnerItem("Name", "name"));
        spinnerValues.add(new JSpinnerItem("Adresse", "adresse"));

        // fill spinner value
        sp_field.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_attribute, spinnerValues, false, false));
        String tauschSortField = jk5Settings.getTauschSortField();

        // The item whose content equals the stored field is selected; if no key matches, this loop
        // selects nothing.
        for (int i = 0; i < spinnerValues.size(); i++) {
            if (((String) spinnerValues.get(i).getContent()).equals(tauschSortField)) {
                sp_field.setSelectedObject(spinnerValues.get(i));
                break;
            }
        }

        ts_order.setToggleChangeListener(new JToggleView.JToggleChangeListener() {
            @Override
            public void onToggleChanged(String id, JToggleView.State currentState) {
                // The stored order is flipped rather than set from currentState, so every toggle
                // event inverts it once.
                jk5Settings.toggleTauschSortOrder();
                notifySort();

            }
        });

        sp_field.setOnItemSelectListener((view1, position, item) -> {
            JSpinnerItem<String> jsi = (JSpinnerItem<String>) item;
            // The key, for example "adresse" for label "Adresse", is saved rather than the label.
            jk5Settings.setTauschSortField(jsi.getContent());
            notifySort();
        });
    }

    private void notifySort() {
        // No data is sent, so receivers must read the new sort order and field back from the
        // settings.
        getParentFragmentManager().setFragmentResult(this.getClass().getName(), null);
    }
}
