/*
 * Lets the user choose the field and direction used to sort OGC layer lists, keeping a separate
 * choice for each data source type. Both choices live in JMapSettings under tags resolved from the
 * layer type, and every change is written there at once. A fragment result keyed by this class's
 * name then tells the parent to re-sort. The static getComparator reads the same settings back and
 * turns them into a Comparator over JOgcLayer, so the dialog and the sorting code share state only
 * through JMapSettings.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add;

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
import com.karumi.dexter.R;

import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToggleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class OgcLayerSortBottomDialog extends BottomSheetDialogFragment {


    private JSpinner sp_field;
    private JToggleView ts_order;

    private JMapSettings jMapSettings;

    private String sortOrderTag;
    private String sortFieldTag;
    private String layerType;


    /**
     * Stores the type under "l_ds_type", the key that onViewCreated and onSaveInstanceState use
     * too.
     */
    public static OgcLayerSortBottomDialog getDialog(String jOgcDataSourceType){
        OgcLayerSortBottomDialog dialog = new OgcLayerSortBottomDialog();
        Bundle args = new Bundle();
        args.putSerializable("l_ds_type", jOgcDataSourceType);
        dialog.setArguments(args);
        return dialog;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Forces the sheet fully open when shown, so both controls are visible without dragging it
        // up.
        getDialog().setOnShowListener(dialog1 -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog1;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        // Fetched here because onViewCreated uses the settings before anything else assigns them.
        jMapSettings = JMapSettings.getInstance();


        return inflater.inflate(eu.cyravel.gis.j2m2024.job2map.R.layout.bottomsheet_sort, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Arguments are read once and then cleared, and the settings tags are resolved from the
        // layer type. On recreation the layer type comes from the saved state.
        if (!isStateSaved()) {
            Bundle args = getArguments();
            if (args == null) args = savedInstanceState;
            layerType = args.getString("l_ds_type");
            // Each layer type has its own tags, so sorting one type's list leaves the other types'
            // stored choices untouched.
            sortOrderTag = jMapSettings.getOgcSortOrderTag(layerType);
            sortFieldTag = jMapSettings.getOgcSortFieldTag(layerType);
            setArguments(null);
        }

        ts_order = (JToggleView) view.findViewById(eu.cyravel.gis.j2m2024.job2map.R.id.ts_order);
        sp_field  =(JSpinner) view.findViewById(eu.cyravel.gis.j2m2024.job2map.R.id.sp_field);

        // The stored order maps to the toggle value: "ASC" becomes "0", and any other value
        // becomes "1".
        if (jMapSettings.getOgcSortOrder(sortOrderTag).equals("ASC")) ts_order.setCurrentValue("0");
        else ts_order.setCurrentValue("1");

        List<JSpinnerItem<String>> sortfields = new ArrayList<>();

        // The "DB" type sorts by table or geometry type, and every other type by title or name.
        // Each item's content is the code that getComparator matches against.
        if(layerType.equals("DB")){
            sortfields.add(new JSpinnerItem<String>(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_table_name), "TABLE"));
            sortfields.add(new JSpinnerItem<String>(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_geometry_type), "GEOMTYPE"));
        } else {
            sortfields.add(new JSpinnerItem<String>(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_title), "TITLE"));
            sortfields.add(new JSpinnerItem<String>(getString(eu.cyravel.gis.j2m2024.job2map.R.string.v_t_name), "NAME"));
        }

        sp_field.setAdapter(new JSpinnerAdapter<String>(getActivity(), eu.cyravel.gis.j2m2024.job2map.R.string.sp_select_attribute, sortfields, false, false));
        String sortField = jMapSettings.getOgcSortField(sortFieldTag);
        // Preselects the stored field. If no item's content equals it, no selection is made here.
        for (int i =0; i < sortfields.size(); i++){

            if (sortfields.get(i).getContent().equals(sortField)) {
                sp_field.setSelectedObject(sortfields.get(i));
                break;
            }
        }

        // The listener ignores the new state and simply flips the stored order. The toggle and the
        // setting agree only because the toggle was first set from that same setting above.
        ts_order.setToggleChangeListener(new JToggleView.JToggleChangeListener() {
            @Override
            public void onToggleChanged(String s, JToggleView.State state) {
                jMapSettings.toggleOgcSortOrder(sortOrderTag);
                notifySort();
            }
        });

        sp_field.setOnItemSelectListener((view1, position, item) -> {
            // The item content is the string code, such as "TITLE", which is saved as the sort
            // field for this type.
            jMapSettings.setOgcSortField(sortFieldTag, (String) item.getContent());
            notifySort();
        });

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written so a recreated dialog can recover the type after its arguments have been
        // cleared.
        outState.putString("l_ds_type", layerType);
    }

    private void notifySort(){
        // The result carries no bundle, only the class-name key. A listener has to read the new
        // choice from JMapSettings, for example through getComparator.
        getParentFragmentManager().setFragmentResult(this.getClass().getName(), null);
    }
    /**
     * Reads the settings once, at call time. A comparator already returned does not follow later
     * changes made in the dialog.
     */
    public static Comparator<JOgcLayer> getComparator(String ogcDataSourceType){


        JMapSettings jms = JMapSettings.getInstance();
        String sortFieldTag = jms.getOgcSortFieldTag(ogcDataSourceType);
        String sortField = jms.getOgcSortField(sortFieldTag);
        String sortOrder = jms.getOgcSortOrderTag(ogcDataSourceType);
        sortOrder = jms.getOgcSortOrder(sortOrder);

        final int sort;
        // The sign multiplies each compareTo result. For example, comparing "A" with "B" gives a
        // negative value, which stays negative for "ASC" and becomes positive otherwise, so "B"
        // sorts first in descending order.
        if (sortOrder.equals("ASC")) sort = 1;
        else sort = -1;

        if (sortField.equals("NAME") ) return new Comparator<JOgcLayer>() {
            @Override
            public int compare(JOgcLayer layer, JOgcLayer t1) {
                    return layer.getLayerName().compareTo(t1.getLayerName()) * sort;
            }
        };
        else if (sortField.equals("TITLE") ) return new Comparator<JOgcLayer>() {
            @Override
            public int compare(JOgcLayer layer, JOgcLayer t1) {
                return layer.getLayerTitle().compareTo(t1.getLayerTitle()) * sort;
            }
        };
        else if (sortField.equals("TABLE") ) return new Comparator<JOgcLayer>() {
            @Override
            public int compare(JOgcLayer layer, JOgcLayer t1) {
                return layer.getLayerName().compareTo(t1.getLayerName()) * sort;
            }
        };
        else if (sortField.equals("GEOMTYPE") ) return new Comparator<JOgcLayer>() {
            @Override
            public int compare(JOgcLayer layer, JOgcLayer t1) {
                return layer.getGeometryType().compareTo(t1.getGeometryType()) * sort;
            }
        };
        else return null;
    }
}
