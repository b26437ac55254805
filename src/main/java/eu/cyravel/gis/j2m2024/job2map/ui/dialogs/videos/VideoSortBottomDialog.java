/*
 * A bottom sheet that edits the video sort settings stored in JVideoSettings: the sort direction
 * through a toggle and the sort field through a spinner. It opens fully expanded, and its controls
 * start from the saved values. Each change is saved right away and announced with an empty
 * fragment result under this class's name, so VideoListDialog, which listens for that key, reloads
 * its list.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos;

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
import eu.cyravel.gis.j2m2024.job2map.data.settings.JVideoSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToggleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class VideoSortBottomDialog extends BottomSheetDialogFragment {

    private JVideoSettings videoSettings;
    private JToggleView ts_order;
    private JSpinner sp_field;
    private VideoListDialog videoListDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When shown, the sheet is forced into the expanded state so both controls are visible
        // without dragging.
        getDialog().setOnShowListener(dialogShown -> {
            BottomSheetDialog dlg = (BottomSheetDialog) dialogShown;
            FrameLayout bottomSheet = dlg.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        videoSettings = JVideoSettings.getInstance();
        return inflater.inflate(R.layout.bottomsheet_sort, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ts_order = view.findViewById(R.id.ts_order);
        sp_field = view.findViewById(R.id.sp_field);
        // The toggle uses "0" for ascending; any other stored order is shown as "1".
        if (videoSettings.getVideoSortOrder().equals("ASC")) {
            ts_order.setCurrentValue("0");
        } else {
            ts_order.setCurrentValue("1");
        }
        List<JSpinnerItem> attributes = new ArrayList<>();
        // Each entry pairs a visible label with the field name that is stored as the sort field.
        attributes.add(new JSpinnerItem(getString(R.string.v_t_category), "video_category"));
        attributes.add(new JSpinnerItem(getString(R.string.v_t_creator), "c_name"));
        attributes.add(new JSpinnerItem(getString(R.string.v_t_level), "video_level"));
        attributes.add(new JSpinnerItem(getString(R.string.v_t_creation_date), "video_created_date"));
        sp_field.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_attribute, attributes, false, false));
        String affectedField = videoSettings.getVideoSortField();
        // The entry whose stored field name matches the saved sort field is preselected. If none
        // matches, the spinner keeps its default.
        for (int pos = 0; pos < attributes.size(); pos++) {
            if (attributes.get(pos).getContent().equals(affectedField)) {
                sp_field.setSelectedObject(attributes.get(pos));
                break;
            }
        }
        ts_order.setToggleChangeListener(new JToggleView.JToggleChangeListener() {
            @Override
            public void onToggleChanged(String objectId, JToggleView.State state) {
                // The saved order is flipped rather than read from the toggle state, so both
                // depend on starting in step, as set up above.
                videoSettings.toggleSortOrder();
                notifySort();
            }
        });
        sp_field.setOnItemSelectListener((spinner, position, item) -> {
            videoSettings.setVideoSortField((String) item.getContent());
            notifySort();
        });
    }

    private void notifySort() {
        // The bundle is null because the listener only needs the key. The saved settings carry the
        // actual sort values.
        getParentFragmentManager().setFragmentResult(getClass().getName(), null);
    }

}
