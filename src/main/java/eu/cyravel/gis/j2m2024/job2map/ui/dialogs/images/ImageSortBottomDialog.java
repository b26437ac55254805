/*
 * Bottom sheet for choosing the image sort field and sort direction. It reads the current choice
 * from the JImageSettings singleton and writes each change straight back. After every change it
 * posts an empty fragment result, keyed by its class name, to its parent fragment manager, where
 * ImageListDialog listens and reloads.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.karumi.dexter.R;

import eu.cyravel.gis.j2m2024.job2map.data.settings.JImageSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToggleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class ImageSortBottomDialog extends BottomSheetDialogFragment {

    private JToggleView ts_order;

    private JSpinner sp_field;

    private JImageSettings imageSettings;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Opens the sheet fully expanded when shown; the sheet view is found by the
        // design_bottom_sheet id from the R class imported above, while the app's own resources
        // are named by their full package.
        getDialog().setOnShowListener(dialogInterface1 -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface1;
            View bottomSheetInternal = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheetInternal).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        imageSettings = JImageSettings.getInstance();
        return inflater.inflate(eu.cyravel.gis.j2m2024.job2map.R.layout.bottomsheet_sort, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ts_order = view.findViewById(eu.cyravel.gis.j2m2024.job2map.R.id.ts_order);
        sp_field = view.findViewById(eu.cyravel.gis.j2m2024.job2map.R.id.sp_field);

        // Toggle value "0" stands for ASC, and any other stored order shows as "1".
        if (imageSettings.getImageSortOrder().equals("ASC")) {
            ts_order.setCurrentValue("0");
        } else {
            ts_order.setCurrentValue("1");
        }

        List<JSpinnerItem> attributes = new ArrayList<>();
        // Each entry pairs its display text with the field key stored in JImageSettings.
        attributes.add(new JSpinnerItem(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_category), "image_category"));
        attributes.add(new JSpinnerItem(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_creator), "c_name"));
        attributes.add(new JSpinnerItem(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_level), "image_level"));
        attributes.add(new JSpinnerItem(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_creation_date), "image_created_date"));

        sp_field.setAdapter(new JSpinnerAdapter(getActivity(), eu.cyravel.gis.j2m2024.job2map.R.string.sp_select_attribute, attributes, false, false));

        String currentSortField = imageSettings.getImageSortField();
        // Preselects the entry whose key equals the stored field; if none matches, nothing is
        // selected.
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).getContent().equals(currentSortField)) {
                sp_field.setSelectedObject(attributes.get(i));
                break;
            }
        }

        // Listeners are added only after the initial values are set, so that setup cannot write
        // settings or post a result; the handler ignores tag and state and simply flips the stored
        // order.
        ts_order.setToggleChangeListener(new JToggleView.JToggleChangeListener() {
            @Override
            public void onToggleChanged(String tag, JToggleView.State state) {
                imageSettings.toggleSortOrder();
                notifySort();
            }
        });

        sp_field.setOnItemSelectListener((spinnerView, position, item) -> {
            imageSettings.setImageSortField((String) item.getContent());
            notifySort();
        });

    }

    private void notifySort() {
        // The bundle is null because the listener checks only the key.
        getParentFragmentManager().setFragmentResult(getClass().getName(), null);
    }

}
