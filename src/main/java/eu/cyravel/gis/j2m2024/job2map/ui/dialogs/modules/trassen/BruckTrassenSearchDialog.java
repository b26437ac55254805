/*
 * A search dialog that takes a map layer through its arguments and builds a view model from it.
 * Once the model reports that loading has finished, it sets up the toolbar and a numeric input,
 * and wires the search button. The button checks that the input parses as an integer, then hands
 * the text to the model. The model's result either opens an info dialog with the model's topic and
 * the result text, or shows a toast when it reports an error.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.trassen;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.trassen.BruckTrassenSearchModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;

public class BruckTrassenSearchDialog extends JDialogFragment {

    /**
     * Static, so every instance of this dialog shares one params object; initViews overwrites its
     * margins in pixels each time, and addView applies it to each child added to ll_content.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private BruckTrassenSearchModel model;
    private LinearLayout linearLayout, ll_content;
    private JEditText etValue;

    /**
     * The layer is stored under "JMAPLAYER", the key createModel reads back to build the view
     * model.
     */
    public static BruckTrassenSearchDialog getDialog(JMapLayer layer) {
        Bundle b = new Bundle();
        b.putSerializable("JMAPLAYER", layer);

        BruckTrassenSearchDialog dialog = new BruckTrassenSearchDialog();
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_brucktrassensearch, container, false);
    }

    @Override
    protected void clearViews() {
        this.linearLayout = null;
        this.ll_content = null;
    }

    @Override
    protected void initViews(View v) {
        this.linearLayout = v.findViewById(R.id.linearLayout);
        this.ll_content = v.findViewById(R.id.ll_content);

        etValue = v.findViewById(R.id.et_value);

        Resources r = getResources();
        // Converts 24 dp and 8 dp to pixels for the current screen; at density 2.0 this gives 48
        // px left and right and 16 px top.
        int left24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(left24, top, left24, 0);
    }

    @Override
    protected void createModel() {
        // The arguments are cleared right after the model is built, so a view created again for
        // the same dialog keeps the model it already has.
        if (!isStateSaved() && getArguments() != null) {
            // Registered only on the pass that builds the model, so results under "FILTERRESULT"
            // reach this dialog from then on.
            fragmentManager.setFragmentResultListener("FILTERRESULT", this, this);
            // The factory hands the layer to the model; because the provider is scoped to this
            // fragment, a later get returns the same instance rather than a new one.
            model = new ViewModelProvider(this, new BruckTrassenSearchModel.BruckTrassenSearchFactory((JMapLayer) getArguments().getSerializable("JMAPLAYER")))
                    .get(BruckTrassenSearchModel.class);
            setArguments(null);
        }
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Setup runs once for each true value; setting the value back to false means the later
        // notification fails the check and is ignored.
        model.loadingFinished.observe(this, done -> {
            if (done) {
                showLoading(false);
                setupData();

                model.loadingFinished.postValue(false);
            }
        });

        model.bruckTrassenResult.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    // A 204 response means nothing matched and shows the "no features" text; any
                    // other error shows the full error message.
                    JToast.showToast(result.getResponseCode() == 204 ? getString(R.string.t_no_features_found) : result.getFullErrorMessage(), false);
                } else {
                    BruckTrassenInfoDialog.getDialog(model.topic, result.getResultString())
                            .show(fragmentManager, BruckTrassenInfoDialog.class.getName());
                }
            }
        });
    }

    private void setupData() {
        initToolbar(model.title, null);

        etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        etValue.setTitel(model.valueTitle);

        getView().findViewById(R.id.bt_search)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty input only shows a toast; no search is started.
                        if (etValue.isEmpty()) {
                            JToast.showToast("Bitte Id eingeben", false);
                        } else {
                            try {
                                // The parse only validates. The original string is what gets
                                // searched, and text that does not fit an int, such as
                                // "99999999999", is rejected here.
                                Integer.parseInt(etValue.getString());
                            } catch (Exception e) {
                                JToast.showToast("Id ungültig", false);
                                return;
                            }

                            // The spinner stays visible until the result observer hides it,
                            // whether the result is an error or a success.
                            showLoading(true);
                            model.doSearch(etValue.getString());
                        }
                    }
                });
    }

    /**
     * Each added view gets the shared margins set in initViews.
     */
    private void addView(View v) {
        v.setLayoutParams(layoutParams);
        this.ll_content.addView(v);
    }

}
