/*
 * Bottom sheet for choosing the sort order and sort field of the full user list. It opens fully
 * expanded, shows the current choices read from CurrentUser, and writes each change straight back
 * to CurrentUser. After every change it posts an empty fragment result, keyed by its own class
 * name, to the parent fragment manager, and FullUserListDialog re-sorts when it receives it.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToggleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class FullUserSortBottomDialog extends BottomSheetDialogFragment {

    private JToggleView ts_order;
    private JSpinner sp_field;
    private CurrentUser cu;

    private String sortOrderTag;
    private String sortFieldTag;

    public static FullUserSortBottomDialog getInstance() {
        return new FullUserSortBottomDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The sheet is expanded when shown rather than opening at its peek height.
        getDialog().setOnShowListener(dlg -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dlg;
            View bottomSheet = bottomSheetDialog.findViewById(com.karumi.dexter.R.id.design_bottom_sheet);
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        cu = CurrentUser.getInstance();
        return inflater.inflate(R.layout.bottomsheet_sort, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ts_order = view.findViewById(R.id.ts_order);
        sp_field = view.findViewById(R.id.sp_field);

        // Order
        if (cu.getFullUserSortOrder().equals("ASC")) {
            ts_order.setCurrentValue("0");
        } else {
            ts_order.setCurrentValue("1");
        }

        // Field
        List<JSpinnerItem> list = new ArrayList<>();
        // The first argument is the label shown in the spinner, and the second is the field key
        // that is stored and compared.
        list.add(new JSpinnerItem("Nachname", "lastname"));
        list.add(new JSpinnerItem("Vorname", "firstname"));
        list.add(new JSpinnerItem("Organisation", "org"));
        sp_field.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_attribute, list, false, false));

        String sortField = cu.getFullUserSortField();

        // Preselects the entry whose key equals the stored field. If none matches, the spinner is
        // left without a selection.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getContent().equals(sortField)) {
                sp_field.setSelectedObject(list.get(i));
                break;
            }
        }

        // The listener inverts the stored order on each toggle change instead of reading
        // currentState, then notifies the list.
        ts_order.setToggleChangeListener(new JToggleView.JToggleChangeListener() {
            @Override
            public void onToggleChanged(String tag, JToggleView.State currentState) {
                cu.toggleFullUserSortOrder();
                notifySort();
            }
        });

        // Listener
        sp_field.setOnItemSelectListener((spinnerView, position, item) -> {
            // Stores the field key, not the label, so it matches the preselection loop on the next
            // open.
            cu.setFullUserSortField((String) item.getContent());
            notifySort();
        });
    }

    private void notifySort() {
        // The bundle is null because the receiver reads the new settings from CurrentUser and uses
        // the key only as a signal.
        getParentFragmentManager().setFragmentResult(getClass().getName(), null);
    }
}
