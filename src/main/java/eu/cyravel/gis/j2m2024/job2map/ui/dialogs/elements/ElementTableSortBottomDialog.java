/*
 * Bottom sheet that lets the user pick the sort field and sort order for a JMapLayer passed in
 * through getDialog. It expands fully when shown, reads the layer from its arguments once, and
 * closes itself if it is recreated from saved state. onViewCreated shows the layer's current order
 * and field, then each change is written into the JSortField from getSortField and announced to
 * the parent fragment manager under this class's name.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements;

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
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JSortField;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToggleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class ElementTableSortBottomDialog extends BottomSheetDialogFragment {

    /**
     * The layer goes in under the JMAPLAYER key, which onCreateView reads back.
     */
    public static ElementTableSortBottomDialog getDialog(JMapLayer jMapLayer) {
        ElementTableSortBottomDialog sortDialog = new ElementTableSortBottomDialog();
        Bundle args = new Bundle();
        args.putSerializable("JMAPLAYER", jMapLayer);
        sortDialog.setArguments(args);
        return sortDialog;
    }

    private JToggleView ts_order;
    private JSpinner sp_field;
    private JMapLayer jMapLayer;

    public ElementTableSortBottomDialog() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // expand the bottom sheet once it is shown
        getDialog().setOnShowListener(d -> {
            BottomSheetDialog bsd = (BottomSheetDialog) d;
            FrameLayout bottomSheet = bsd.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);


        });

        if(savedInstanceState != null) {
            // The layer is not kept when the sheet is recreated, so the sheet closes.
            dismiss();
            // Returning null leaves the dismissed sheet without a view.
            return null;
        } else if(!isStateSaved()) {
            // The arguments are read only while no state is saved, and then cleared so they are
            // taken just once.
            jMapLayer = (JMapLayer) getArguments().getSerializable("JMAPLAYER");
            setArguments(null);
        }
        return inflater.inflate(R.layout.bottomsheet_sort, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ts_order = view.findViewById(R.id.ts_order);
        sp_field = view.findViewById(R.id.sp_field);
        sp_field.enableIcon();

        List<JField> fieldList = jMapLayer.getFieldList();
        JSortField sortField = jMapLayer.getSortField();

        // An order starting with "A" sets the toggle to "0", any other order to "1".
        if(sortField.getSortOrder().startsWith("A")) {
            ts_order.setCurrentValue("0");
        } else {
            ts_order.setCurrentValue("1");
        }

        List<JSpinnerItem<JField>> spinnerFieldList = new ArrayList<>();
        for(JField field : fieldList) {
            // Fields whose data type is 8 are left out of the choices.
            if(field.getDataType() != 8) {
                spinnerFieldList.add(new JSpinnerItem<>(field.getFieldAlias(), field));
            }
        }
        sp_field.setAdapter(JSpinnerAdapter.getFieldListAdapter(getActivity(), spinnerFieldList, true));

        String sortFieldName = sortField.getSortField();
        for(int i = 0; i < spinnerFieldList.size(); i++) {
            if(spinnerFieldList.get(i).getContent().equals(sortFieldName)) {
                sp_field.setSelectedObject(spinnerFieldList.get(i));
                break;
            }
        }
        //try with fieldName
        boolean found = false;
        // A match on field name overrides the selection from the loop above.
        for(int i = 0; i < spinnerFieldList.size(); i++) {
            if(spinnerFieldList.get(i).getContent().getFieldName().equals(sortFieldName)) {
                sp_field.setSelectedObject(spinnerFieldList.get(i));
                found = true;
                break;
            }
        }
        // With no match the first field is chosen; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        if(!found) {
            sp_field.setSelectedObject(spinnerFieldList.get(0));
        }

        // Listeners are attached after the initial values are set; the toggle ignores the passed
        // value and state and just flips the stored order.
        ts_order.setToggleChangeListener(new JToggleView.JToggleChangeListener() {
            @Override
            public void onToggleChanged(String value, JToggleView.State state) {
                sortField.toggleSortOrder();
                notifySort();
            }
        });

        // The picked field is stored as the sort field and announced at once.
        sp_field.setOnItemSelectListener((spinner, position, object) -> {
            sortField.setSortField((JField) object.getContent());
            notifySort();
        });
    }

    /**
     *
     * Notifies the parent fragment manager that the sorting changed.
     *
     */
    private void notifySort() {
        // The result carries no bundle; the new sort lives in the JSortField that was changed, so
        // a listener must read it from there.
        getParentFragmentManager().setFragmentResult(getClass().getName(), null);
    }
}
