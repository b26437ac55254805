/*
 * Shows a cascading address search in which a state, municipality, street and house number are
 * picked in turn, and each choice loads the next list through AdrAutModel. onWorkspaceLoaded
 * registers two LiveData observers and then calls model.loadData(). loadingFinished fills the
 * state spinner and wires the selection listeners. loadingObjectsFinished reports which list has
 * arrived ("Gkz", "Skz" or "Hnr") so that the matching spinner is refilled and the level below is
 * requested. Once a house number is selected, loadAdrInfo saves the four selections in the model
 * and writes a formatted address. The menu then adds the module layer or flashes the point on the
 * map.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import com.carto.vectorelements.Point;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.VirtualDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.AdrAutModel;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdrAutDialog extends JDialogFragment {

    /**
     * The state spinner carries an Integer key as its content, while the other three carry the
     * JSON rows returned by the model.
     */
    private JSpinner<JSONObject> sp_gemeinde;
    private JSpinner<Integer> sp_land;
    private JSpinner<JSONObject> sp_nummer;
    private JSpinner<JSONObject> sp_strasse;
    private JTextView tv_info;

    /**
     * The adapters are rebuilt each time their list arrives from the model and are dropped
     * together with the views.
     */
    private JSpinnerAdapter<JModuleElement> regionAdapter;
    private JSpinnerAdapter<Integer> stateAdapter;
    private JSpinnerAdapter<JSONObject> munAdapter;
    private JSpinnerAdapter<JSONObject> streetAdapter;
    private JSpinnerAdapter<JSONObject> hnrAdapter;

    private AdrAutModel model;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_addressautmodule, container, false);
    }

    /**
     * Drops every view and adapter reference, so nothing points at a destroyed layout; the
     * observers use these fields, so initViews must have run before they fire.
     */
    @Override protected void clearViews() {
        sp_gemeinde = null;
        sp_land = null;
        sp_nummer = null;
        sp_strasse = null;
        tv_info = null;

        regionAdapter = null;
        stateAdapter = null;
        munAdapter = null;
        streetAdapter = null;
        hnrAdapter = null;
    }

    @Override
    protected void initViews(View view) {
        sp_land = view.findViewById(R.id.sp_land);
        sp_gemeinde = view.findViewById(R.id.sp_gemeinde);
        sp_strasse = view.findViewById(R.id.sp_strasse);
        sp_nummer = view.findViewById(R.id.sp_nummer);
        tv_info = view.findViewById(R.id.tv_info);

        initToolbar(R.string.d_t_search, R.string.d_t_adr_aut);
        // Uses the same menu resource as DkmAutDialog, so onOptionsItemSelected handles the same
        // action_layer and action_flash ids.
        initActionMenu(R.menu.dialog_dkmaut, true);
    }

    @Override
    protected void createModel() {
        // Scoped to this fragment, so the loaded lists and the remembered last selections live in
        // the ViewModel rather than in the views.
        model = new ViewModelProvider(this).get(AdrAutModel.class);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Each non-null result stands for one finished level load, and its result string names the
        // list that is now ready in the model.
        model.loadingObjectsFinished.observe(this, result -> {
            if (result != null) {
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                    showLoading(false);
                } else {
                    String m = result.getResultString();
                    if(m.equals("Gkz")) {
                        munAdapter = new JSpinnerAdapter<>(
                                getActivity(), R.string.sp_select_municipality, model.getMunList(), false, true
                        );
                        sp_gemeinde.setAdapter(munAdapter);

                        // Restores the previous choice before reading the selection, so reopening
                        // the dialog walks back down the same path; the chosen row's key then
                        // requests the next level.
                        sp_gemeinde.setSelectedObject(model.getLastMun());

                        JSONObject item = sp_gemeinde.getSelectedItem().getContent();
                        // A row without a "gkz" key yields -1, which is still passed to
                        // loadStreets.
                        int gkz = JSONHelper.getInteger(item, "gkz", -1);

                        model.loadStreets(gkz);
                    } else if(m.equals("Skz")) {
                        streetAdapter = new JSpinnerAdapter<>(
                            getActivity(), R.string.sp_select_street, model.getStreetList(), false, true
                        );
                        sp_strasse.setAdapter(streetAdapter);

                        sp_strasse.setSelectedObject(model.getLastStreet());

                        JSONObject item = sp_strasse.getSelectedItem().getContent();
                        int skz = JSONHelper.getInteger(item, "skz", -1);

                        model.loadNumbers(skz);
                    } else if(m.equals("Hnr")) {
                        hnrAdapter = new JSpinnerAdapter<>(
                            getActivity(), R.string.sp_select_house_number, model.getHnrList(), false, true
                        );
                        sp_nummer.setAdapter(hnrAdapter);

                        sp_nummer.setSelectedObject(model.getLastHnr());

                        // An empty house-number list leaves nothing selected, so the loading
                        // indicator is hidden without building the info text.
                        if (sp_nummer.getSelectedItem() != null) {
                            loadAdrInfo();
                        } else {
                            showLoading(false);
                        }
                    }
                }
                // Clearing the value after handling keeps an observer that re-subscribes from
                // processing the same result twice; the null check above skips this cleared state.
                model.loadingObjectsFinished.setValue(null);
            }
        });

        model.loadingFinished.observe(this, value -> {
            if (value) {
                showLoading(false);

                // The final false argument differs from the other adapters, which pass true.
                stateAdapter = new JSpinnerAdapter<>(
                        getActivity(), R.string.sp_select_province, model.getStateList(), false, false
                );
                sp_land.setAdapter(stateAdapter);

                sp_land.setSelectedObject(model.getLastState());

                // Resets the flag so the one-time setup in this block does not run again when the
                // observer is re-delivered the same value.
                model.loadingFinished.setValue(false);

                // Each listener sets loading and reloads only the level directly below it; the
                // levels further down refresh as each result arrives.
                sp_nummer.setOnItemSelectListener(new JOnItemSelectListener() {
                    @Override
                    public void onItemSelected(View view, int position, JSpinnerItem item) {
                        showLoading(true);
                        loadAdrInfo();
                    }
                });

                sp_strasse.setOnItemSelectListener((view, position, item) -> {
                    showLoading(true);
                    JSONObject obj = sp_strasse.getSelectedItem().getContent();
                    int skz = JSONHelper.getInteger(obj, "skz", -1);
                    model.loadNumbers(skz);
                });

                sp_gemeinde.setOnItemSelectListener((view, position, item) -> {
                    showLoading(true);
                    JSONObject obj = sp_gemeinde.getSelectedItem().getContent();
                    int gkz = JSONHelper.getInteger(obj, "gkz", -1);
                    model.loadStreets(gkz);
                });

                sp_land.setOnItemSelectListener((view, position, item) -> {
                    showLoading(true);
                    int blkz = sp_land.getSelectedItem().getContent();
                    model.loadMunicipalites(blkz);
                });

                // Starts the cascade for the restored state; results then flow Gkz → Skz → Hnr
                // through the first observer.
                int blkz = sp_land.getSelectedItem().getContent();

                model.loadMunicipalites(blkz);
            }
        });

        // Called after both observers are registered, so that no completion is missed.
        model.loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false while a level is loading ignores the menu, so the selections cannot be
        // read halfway through a reload.
        if(loading) {
            return false;
        }

        // With no house number selected, the click is consumed and nothing is done.
        if(sp_nummer.getSelectedItem() == null) {
            return true;
        }

        int itemId = item.getItemId();

        if (itemId == R.id.action_layer) {
            JMapLayer layer = model.isModuleLayerExisting(getMapFragment().getMapModel());
            // A null result from isModuleLayerExisting leads to the "layer existing" toast, and
            // the dialog stays open.
            if (layer == null) {
                JToast.showToast(getString(R.string.t_layer_existing, getString(R.string.d_t_adr_aut)), false);
                return true;
            }
            List<JMapLayer> layersToAdd = new ArrayList<>();
            layersToAdd.add(layer);
            getMapFragment().getMapModel().addModuleLayer(layersToAdd);
            dismiss();
            return true;
        } else if(itemId == R.id.action_flash){
            JSONObject jObj = sp_nummer.getSelectedItem().getContent();

            // Missing coordinates or EPSG code fall back to 0; the flash is skipped only when the
            // helper returns no point.
            float rw = JSONHelper.getFloat(jObj, "rw", 0);
            float hw = JSONHelper.getFloat(jObj, "hw", 0);

            int epsg = JSONHelper.getInteger(jObj, "epsg", 0);

            Point point = VirtualDbHelper.getInstance().getElementFromXY(
                    rw,
                    hw,
                    epsg,
                    JMapSettings.getInstance().getFlashStyle()
            );

            if(point != null) {
                flashFeature(point);
            }

            return true;
        }else{
            return false;
        }
    }

    private void loadAdrInfo() {
        // Saving all four selections here is what the getLast* calls restore on the next load.
        model.setLastState(sp_land.getSelectedItem());
        model.setLastMun(sp_gemeinde.getSelectedItem());
        model.setLastStreet(sp_strasse.getSelectedItem());
        model.setLastHnr(sp_nummer.getSelectedItem());

        ResourceHelper helper = ResourceHelper.getInstance();
        JSONObject item = sp_nummer.getSelectedItem().getContent();
        // Built as street and house number, then postal code and locality, then "municipality /"
        // and district, then the state's display text.
        JSpanBuilder info = new JSpanBuilder();
        info.appendWithSpace(JSONHelper.getString(sp_strasse.getSelectedItem().getContent(), "strasse"));
        info.appendWithLineBreak(JSONHelper.getString(item, "haus_nr"));
        info.appendWithSpace(JSONHelper.getString(item, "plz"));
        info.appendWithLineBreak(JSONHelper.getString(item, "ortschaft"));
        info.appendWithSpace(JSONHelper.getString(sp_gemeinde.getSelectedItem().getContent(), "gemeinde") + " /");
        info.appendWithLineBreak(JSONHelper.getString(sp_gemeinde.getSelectedItem().getContent(), "bezirk"));
        info.append(sp_land.getSelectedItem().getText());
        tv_info.setText(info.build());

        showLoading(false);
    }

}
