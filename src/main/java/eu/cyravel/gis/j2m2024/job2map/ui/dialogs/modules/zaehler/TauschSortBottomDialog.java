/*
 * Lets the user pick which field the Tausch list is sorted by and in which direction, using a
 * bottom sheet. Stored choices are read from and written back to JK5Settings, which is scoped to
 * the current project and user email. onCreateView creates the settings object before
 * onViewCreated reads it. onViewCreated pre-selects both controls and then attaches listeners.
 * Every change is saved at once and announced as a fragment result keyed by this class's name.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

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

public class TauschSortBottomDialog extends BottomSheetDialogFragment {

    private JK5Settings jk5Settings;

    private JToggleView ts_order;
    private JSpinner sp_field;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // expand the bottom sheet when shown
        getDialog().setOnShowListener(dialog -> {
            // The sheet's container only exists once the dialog is shown, so it is looked up here
            // and forced to STATE_EXPANDED; the sheet then opens at full height rather than at its
            // peek height.
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = d.findViewById(com.karumi.dexter.R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        // Built here rather than in onViewCreated because onViewCreated dereferences it straight
        // away.
        jk5Settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());

        return inflater.inflate(R.layout.bottomsheet_sort_tausch, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        ts_order = (JToggleView) view.findViewById(R.id.ts_order);
        sp_field = (JSpinner) view.findViewById(R.id.sp_field);

        // Only the exact string "ASC" selects toggle value "0"; any other stored order maps to
        // "1".
        if (jk5Settings.getTauschSortOrder().equals("ASC")) {
            ts_order.setCurrentValue("0");
        } else {
            ts_order.setCurrentValue("1");
        }

        List<JSpinnerItem<String>> fieldList = new ArrayList<>();
        fieldList.add(new JSpinnerItem<>("Zählernummer","zaehler_nr"));
        fieldList.add(new JSpinnerItem<>("Name","name"));
        fieldList.add(new JSpinnerItem<>("Adresse","adresse"));
        sp_field.setAdapter(new JSpinnerAdapter<String>(getActivity(), R.string.sp_select_attribute, fieldList, false, false));

        // Matches the stored key (e.g. "name") against each item's content, not its label; if no
        // entry matches, no item is selected programmatically.
        String fieldVal = jk5Settings.getTauschSortField();
        for (int i=0; i<fieldList.size(); i++) {
            String item = fieldList.get(i).getContent();
            if (item.equals(fieldVal)) {
                sp_field.setSelectedObject(fieldList.get(i));
                break;
            }
        }

        // The reported value is ignored and the stored order is simply flipped, so settings and
        // toggle stay in step only because they were aligned above.
        ts_order.setToggleChangeListener(new JToggleView.JToggleChangeListener() {
            @Override
            public void onToggleChanged(String key, JToggleView.State value) {
                jk5Settings.toggleTauschSortOrder();
                notifySort();
            }
        });

        sp_field.setOnItemSelectListener((parentView, field, object) -> {
            // Stores the item's key, such as "adresse", not the displayed label.
            jk5Settings.setTauschSortField((String) object.getContent());
            notifySort();
        });
    }

    private void notifySort() {
        Bundle result = null;
        // The parent must listen on the same key, the fully qualified class name; the result
        // carries no data and only signals that the sort changed.
        getParentFragmentManager().setFragmentResult(this.getClass().getName(), result);
    }


}
