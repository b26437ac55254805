/*
 * Drives a five-level cadastral parcel search, in which region, state, municipality, cadastral
 * area and parcel are each picked from a spinner filled by DkmAutModel. onWorkspaceLoaded
 * registers a setup observer on loadingFinished and a per-level observer on
 * loadingObjectsFinished, then calls model.loadData(). Every level load passes the selected
 * region's JModuleElement plus the key of the level above. The model answers with "Blkz", "Gkz",
 * "Kg" or "Gst", and the matching spinner is refilled, its last selection restored, and the next
 * level requested. At the end, loadGstInfo stores all five selections and shows a parcel summary.
 * The menu either adds the layers the model proposes or flashes the parcel polygon.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.carto.vectorelements.Polygon;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.VirtualDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.DkmAutModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.List;

import org.json.JSONObject;

public class DkmAutDialog extends JDialogFragment {

    /**
     * The region spinner holds JModuleElement objects that are passed into every model load, while
     * the other spinners hold JSON rows.
     */
    private JSpinner<JModuleElement> sp_region;
    private JSpinner<JSONObject> sp_gemeinde;
    private JSpinner<JSONObject> sp_land;
    private JSpinner<JSONObject> sp_nummer;
    private JSpinner<JSONObject> sp_kg;
    private JTextView tv_info;

    private JSpinnerAdapter<JModuleElement> regionAdapter;
    private JSpinnerAdapter<JSONObject> stateAdapter;
    private JSpinnerAdapter<JSONObject> munAdapter;
    private JSpinnerAdapter<JSONObject> kgAdapter;
    private JSpinnerAdapter<JSONObject> gstAdapter;

    private DkmAutModel model;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_dkmautmodule, container, false);
    }

    /**
     * Nulls all view and adapter references, so the observers depend on initViews having run on
     * the current layout.
     */
    @Override protected void clearViews() {
        sp_region = null;
        sp_gemeinde = null;
        sp_land = null;
        sp_nummer = null;
        sp_kg = null;
        tv_info = null;

        regionAdapter = null;
        stateAdapter = null;
        munAdapter = null;
        kgAdapter = null;
        gstAdapter = null;
    }

    @Override
    protected void initViews(View view) {
        sp_region = view.findViewById(R.id.sp_region);
        sp_land = view.findViewById(R.id.sp_land);
        sp_gemeinde = view.findViewById(R.id.sp_gemeinde);
        sp_kg = view.findViewById(R.id.sp_kg);
        sp_nummer = view.findViewById(R.id.sp_nummer);
        tv_info = view.findViewById(R.id.tv_info);

        initToolbar(R.string.d_t_search, R.string.d_t_dkm_aut);
        initActionMenu(R.menu.dialog_dkmaut, true);
    }

    @Override
    protected void createModel() {
        model = new ViewModelProvider(this).get(DkmAutModel.class);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Each result names the level that has just finished loading; an error shows a toast and
        // stops the loading indicator without touching the spinners.
        model.loadingObjectsFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    if (result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                        showLoading(false);
                    } else {
                        String m = result.getResultString();
                        if (m.equals("Blkz")) {
                            stateAdapter = new JSpinnerAdapter<>(
                                    getActivity(), R.string.sp_select_province, model.getStateList(), false, true
                            );
                            sp_land.setAdapter(stateAdapter);

                            sp_land.setSelectedObject(model.getLastState());

                            // The state key "blkz" falls back to -1 when missing; the region
                            // always travels along with it, because the model queries are per
                            // region.
                            model.loadMunicipalites(
                                    sp_region.getSelectedItem().getContent(),
                                    JSONHelper.getInteger(sp_land.getSelectedItem().getContent(), "blkz", -1)
                            );

                        } else if (m.equals("Gkz")) {
                            munAdapter = new JSpinnerAdapter<>(
                                    getActivity(), R.string.sp_select_municipality, model.getMunList(), false, true
                            );
                            sp_gemeinde.setAdapter(munAdapter);

                            sp_gemeinde.setSelectedObject(model.getLastMun());

                            // The municipality's "gkz" is used next, in the same way as the state
                            // key above.
                            model.loadKgs(
                                    sp_region.getSelectedItem().getContent(),
                                    JSONHelper.getInteger(sp_gemeinde.getSelectedItem().getContent(), "gkz", -1)
                            );

                        } else if (m.equals("Kg")) {
                            ResourceHelper rs = ResourceHelper.getInstance();
                            // Unlike the other levels, cadastral areas use a custom config, so the
                            // list shows a two-part label while the closed spinner shows only the
                            // item's plain text.
                            kgAdapter = new JSpinnerAdapter<>(
                                    getActivity(), R.string.sp_select_cadastral_area, model.getKgList(), new JSpinnerAdapter.JSpinnerConfig<JSONObject>() {

                                @Override
                                public Drawable getDrawable(JSpinnerItem<JSONObject> item) {
                                    // No icon is shown for cadastral areas.
                                    return null;
                                }

                                @Override
                                public CharSequence getSelectedText(JSpinnerItem<JSONObject> item) {
                                    return item.getText();
                                }

                                @Override
                                public CharSequence getText(JSpinnerItem<JSONObject> item) {
                                    // The list label is kg_name on one line and the number in gray
                                    // brackets below, e.g. "Au" and "(101)".
                                    JSpanBuilder sb = new JSpanBuilder();
                                    sb.appendWithLineBreak(JSONHelper.getString(item.getContent(), "kg_name"));
                                    sb.append(
                                            "(" + JSONHelper.getString(item.getContent(), "kg_nr") + ")",
                                            new ForegroundColorSpan(rs.colorGray)
                                    );
                                    return sb.build();
                                }

                                @Override
                                public boolean validate(JSpinnerItem<JSONObject> item, String text) {
                                    // Filtering matches against the rendered label, ignoring case,
                                    // so both names and numbers are found: with the label
                                    // "Au\n(101)", typing "10" or "au" keeps the item.
                                    return getText(item).toString().toLowerCase().contains(text.toLowerCase());
                                }

                            }, false, true
                            );
                            sp_kg.setAdapter(kgAdapter);

                            sp_kg.setSelectedObject(model.getLastKg());

                            // Parcels are requested by "kg_nr" and not by an internal id, with -1
                            // when the key is missing.
                            model.loadGst(
                                    sp_region.getSelectedItem().getContent(),
                                    JSONHelper.getInteger(sp_kg.getSelectedItem().getContent(), "kg_nr", -1)
                            );
                        } else if (m.equals("Gst")) {
                            gstAdapter = new JSpinnerAdapter<>(
                                    getActivity(), R.string.sp_select_parcel_number, model.getGstList(), false, true
                            );
                            sp_nummer.setAdapter(gstAdapter);

                            sp_nummer.setSelectedObject(model.getLastGst());

                            // The last level: the summary is built directly, and that is where
                            // loading ends.
                            loadGstInfo();
                        }
                    }
                    // Resets the LiveData so a re-delivered value is not handled again; the null
                    // guard above skips this reset.
                    model.loadingObjectsFinished.setValue(null);
                }
            }
        });

        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                if (value) {
                    // The region list is ready once loadData finishes; this adapter, like
                    // stateAdapter in the address dialog, passes false as its last flag.
                    regionAdapter = new JSpinnerAdapter<>(
                            getActivity(), R.string.sp_select_region, model.getRegionList(), false, false
                    );
                    sp_region.setAdapter(regionAdapter);

                    sp_region.setSelectedObject(model.getLastRegion());

                    // Clearing the flag makes this setup block run once per true value, so the
                    // listeners are not attached again.
                    model.loadingFinished.setValue(false);

                    // Each listener shows loading and reloads only the next level down; the deeper
                    // levels follow through the result observer.
                    sp_nummer.setOnItemSelectListener(new JOnItemSelectListener() {
                        @Override
                        public void onItemSelected(View view, int position, JSpinnerItem item) {
                            showLoading(true);
                            loadGstInfo();
                        }
                    });

                    sp_kg.setOnItemSelectListener(new JOnItemSelectListener() {
                        @Override
                        public void onItemSelected(View view, int position, JSpinnerItem item) {
                            showLoading(true);

                            model.loadGst(
                                    sp_region.getSelectedItem().getContent(),
                                    JSONHelper.getInteger(sp_kg.getSelectedItem().getContent(), "kg_nr", -1)
                            );
                        }
                    });

                    sp_gemeinde.setOnItemSelectListener(new JOnItemSelectListener() {
                        @Override
                        public void onItemSelected(View view, int position, JSpinnerItem item) {
                            showLoading(true);
                            model.loadKgs(
                                    sp_region.getSelectedItem().getContent(),
                                    JSONHelper.getInteger(sp_gemeinde.getSelectedItem().getContent(), "gkz", -1)
                            );
                        }
                    });

                    sp_land.setOnItemSelectListener(new JOnItemSelectListener() {
                        @Override
                        public void onItemSelected(View view, int position, JSpinnerItem item) {
                            showLoading(true);
                            model.loadMunicipalites(
                                    sp_region.getSelectedItem().getContent(),
                                    JSONHelper.getInteger(sp_land.getSelectedItem().getContent(), "blkz", -1)
                            );
                        }
                    });

                    sp_region.setOnItemSelectListener(new JOnItemSelectListener() {
                        @Override
                        public void onItemSelected(View view, int position, JSpinnerItem item) {
                            showLoading(true);
                            // Changing the region restarts the whole chain from the state list.
                            model.loadStates(sp_region.getSelectedItem().getContent());
                        }
                    });

                    // Starts the cascade for the restored region; the result chain then runs Blkz
                    // → Gkz → Kg → Gst.
                    model.loadStates(sp_region.getSelectedItem().getContent());
                }
            }
        });

        model.loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While loading is true the menu does nothing, so the spinners are not read halfway
        // through a reload.
        if(loading) {
            return false;
        }

        int itemId = item.getItemId();
        if (itemId == R.id.action_layer) {
            // The model decides which layers to add for the current map model, and the dialog
            // closes afterwards.
            List<JMapLayer> layersToAdd = model.getLayersToAdd(getMapFragment().getMapModel());
            getMapFragment().getMapModel().addModuleLayer(layersToAdd);
            dismiss();
            return true;
        } else if(itemId == R.id.action_flash){
            JSONObject jObj = sp_nummer.getSelectedItem().getContent();

            // The parcel geometry is read as WKT from "geom", with the EPSG code falling back to
            // 0; when no polygon is returned, nothing flashes.
            String wkt = JSONHelper.getString(jObj, "geom");
            int epsg = JSONHelper.getInteger(jObj, "epsg", 0);

            Polygon pol = VirtualDbHelper.getInstance().getElementFromPolygonWkt(
                    wkt,
                    epsg,
                    JMapSettings.getInstance().getFlashStyle()
            );

            if(pol != null) {
                flashFeature(pol);
            }

            return true;
        }else{
            return false;
        }
    }

    private void loadGstInfo() {
        // Storing all five selections is what the setSelectedObject(getLast*) calls use to restore
        // the path on the next load.
        model.setLastRegion(sp_region.getSelectedItem());
        model.setLastState(sp_land.getSelectedItem());
        model.setLastMun(sp_gemeinde.getSelectedItem());
        model.setLastKg(sp_kg.getSelectedItem());
        model.setLastGst(sp_nummer.getSelectedItem());

        ResourceHelper helper = ResourceHelper.getInstance();
        // The summary lists the parcel number, the cadastral name with a smaller gray "(kg_nr)",
        // then the municipality and the state's "bez" field, each on its own line.
        JSpanBuilder info = new JSpanBuilder();
        info.appendWithLineBreak(JSONHelper.getString(sp_nummer.getSelectedItem().getContent(), "gst_nr"));
        info.appendWithSpace(JSONHelper.getString(sp_kg.getSelectedItem().getContent(), "kg_name"));
        info.appendWithLineBreak("(" + JSONHelper.getString(sp_kg.getSelectedItem().getContent(), "kg_nr") + ")",
                new ForegroundColorSpan(helper.colorGray), new AbsoluteSizeSpan(helper.dimenSmall));
        info.appendWithLineBreak(JSONHelper.getString(sp_gemeinde.getSelectedItem().getContent(), "gemeinde"));
        info.appendWithLineBreak(JSONHelper.getString(sp_land.getSelectedItem().getContent(), "bez"));
        tv_info.setText(info.build());

        showLoading(false);
    }

}
