/*
 * Shows a print preview for one vector element and prints it to a file. createModel builds an
 * ElementPrintModel from the element in the arguments. Once the workspace is loaded, the model
 * loads its data and loadData fills the form from the layer's print settings JSON, then requests a
 * map screenshot for elements with geometry. setMap takes a rendered map bitmap and a MapView,
 * converts the bitmap and stores it with a computed scale string in the model. The overridden back
 * action writes the form state back into the print settings and relation flags, then calls
 * model.print; success posts the file as fragment result "PRINT" and dismisses.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.graphics.Bitmap;
import com.carto.ui.MapView;
import com.carto.utils.BitmapUtils;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JRelation;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.VirtualDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.elements.ElementPrintModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.File;

import org.json.JSONObject;

public class ElementPrintDialog extends JDialogFragment {

    /**
     * Holds the element, the child relations, the current preview bitmap and its scale text, so
     * they live in the ViewModel rather than in the dialog.
     */
    private ElementPrintModel model;

    private ImageView iv_map;
    private JCheckbox cb_null_attributes;
    private JCheckboxSpinner sp_attributes;
    private JTextView tv_scale;
    private JEditText et_title;
    private JEditText et_filename;
    private TextView tv_filename_info;
    private JCheckbox cb_images;
    private JCheckbox cb_highlight;
    private LinearLayout ll_relations;
    /**
     * Set only in loadData for elements with geometry; calculateScale reads it to measure map
     * distances.
     */
    private VirtualDbHelper virtualDbHelper;

    /**
     * The element is stored under "ELEMENT", the same key createModel reads back.
     */
    public static ElementPrintDialog getDialog(JVectorElement jVectorElement) {
        ElementPrintDialog elementPrintDialog = new ElementPrintDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("ELEMENT", jVectorElement);
        elementPrintDialog.setArguments(arguments);
        return elementPrintDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_print_preview, container, false);
    }

    @Override
    protected void clearViews() {
        this.iv_map = null;
        this.cb_null_attributes = null;
        this.sp_attributes = null;
        this.tv_scale = null;
        this.et_title = null;
        this.cb_highlight = null;
        this.et_filename = null;
        this.tv_filename_info = null;
        this.cb_images = null;
        this.ll_relations = null;
    }

    @Override
    protected void createModel() {
        Bundle arguments = getArguments();
        // With no arguments the factory gets a null element; ViewModelProvider only uses the
        // factory when no model exists yet, so a view recreated after the arguments were cleared
        // still gets the first model.
        JVectorElement element = arguments != null ? (JVectorElement) arguments.getSerializable("ELEMENT") : null;
        this.model = new ViewModelProvider(this,
                new ElementPrintModel.ElementPrintFactory(element))
                .get(ElementPrintModel.class);
        // setArguments throws once the fragment state is saved, so the arguments are cleared only
        // before that point.
        if (!isStateSaved()) {
            setArguments(null);
        }
    }

    @Override
    protected void initViews(View root) {
        this.sp_attributes = root.findViewById(R.id.sp_attributes);
        this.cb_null_attributes = root.findViewById(R.id.cb_null_attributes);
        this.et_title = root.findViewById(R.id.et_title);
        this.et_filename = root.findViewById(R.id.et_filename);
        this.tv_filename_info = root.findViewById(R.id.tv_filename_info);
        // Red text for the warning that a file with the entered name already exists.
        this.tv_filename_info.setTextColor(Color.RED);
        this.iv_map = getView().findViewById(R.id.iv_map);
        this.cb_images = getView().findViewById(R.id.cb_images);
        this.tv_scale = root.findViewById(R.id.tv_scale);
        this.cb_highlight = root.findViewById(R.id.cb_highlight);
        this.ll_relations = root.findViewById(R.id.ll_relations);
        initToolbar(R.string.m_print);
        initActionMenu(R.menu.menu_single_cancel_white, true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // While loading, the cancel press is consumed but ignored. The super call bypasses this
        // class's onCustomBackPressed, which would start printing.
        if (menuItem.getItemId() == R.id.action_cancel) {
            if (!this.loading) {
                super.onCustomBackPressed();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onWorkspaceLoaded() {
        // A null result is ignored. An error hides the spinner and shows the message. Success
        // hands the output File to the fragment manager under request key "PRINT" and closes the
        // dialog.
        this.model.printingFinished.observe(this, jResult -> {
            if (jResult != null) {
                if (jResult.isError()) {
                    showLoading(false);
                    JToast.showToast(jResult.getFullErrorMessage(), false);
                } else {
                    Bundle invokeData = new Bundle();
                    invokeData.putSerializable("FILE", (File) jResult.getResultObject());
                    this.fragmentManager.setFragmentResult("PRINT", invokeData);
                    dismiss();
                }
            }
        });
        // Both observers are registered before model.loadData starts, so the form is filled as
        // soon as loading reports true.
        this.model.loadingFinished.observe(this, result -> {
            if (result) {
                loadData();
            }
        });
        this.model.loadData();
    }

    private void loadData() {
        // Every form default below comes from this layer-wide settings object, and
        // onCustomBackPressed writes into the object returned by the same call.
        JSONObject printSettings = this.model.getjVectorElement().getJMapLayer().getPrintSettings();

        if (this.model.getjVectorElement().hasGeometry()) {
            this.virtualDbHelper = VirtualDbHelper.getInstance();
            // A tap switches the map into screen select mode for this element and hides all
            // dialogs. A long press asks for a new first screenshot with the current highlight
            // state.
            this.iv_map.setOnClickListener(view -> {
                getMapFragment().startScreenSelectMode(ElementPrintDialog.this, ElementPrintDialog.this.model.getjVectorElement(), true);
                hideShowAllDialogs(true);
            });

            this.iv_map.setOnLongClickListener(view -> {
                showLoading(true);
                getMapFragment().getFirstMapScreenShot(ElementPrintDialog.this, ElementPrintDialog.this.model.getjVectorElement(), ElementPrintDialog.this.cb_highlight.isChecked());
                return true;
            });
        } else {
            // Highlighting needs geometry, so the option is hidden otherwise.
            this.cb_highlight.setVisibility(View.GONE);
        }

        // One checkbox per child relation, tagged with its JRelation so onCustomBackPressed can
        // find it again with findViewWithTag. Each checkbox starts from the relation's current
        // doPrint flag.
        if (this.model.hasChildRelations()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts an 8 dp top margin to pixels; at a display density of 2.0 this gives 16 px.
            lp.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, 0);
            boolean first = true;
            for (JRelation childRelation : this.model.getChildRelations()) {
                JCheckbox checkbox = new JCheckbox(getActivity());
                checkbox.setTitle(childRelation.getName() );
                checkbox.setSubtitle(getString(R.string.m_print) + " " + childRelation.getChildLayer().getLegendName());
                checkbox.setLayoutParams(lp);
                checkbox.setTag(childRelation);
                checkbox.setChecked(childRelation.doPrint());
                this.ll_relations.addView(checkbox);
                if (first) {
                    first = false;
                }
            }
            this.ll_relations.setVisibility(View.VISIBLE);
        }

        // Defaults when a key is absent: null_values false, attributes false, highlight true,
        // print_images false. The attribute spinner is filled and checked but then hidden.
        this.cb_null_attributes.setChecked(JSONHelper.getBoolean(printSettings, "null_values", false));
        this.sp_attributes.setAdapter(JCheckedSpinnerAdapter.getFieldListAdapter(getActivity(), this.model.getCheckedFieldList(), true));
        this.sp_attributes.setChecked(JSONHelper.getBoolean(printSettings, "attributes", false));
        this.sp_attributes.setVisibility(View.GONE);



        this.cb_highlight.setChecked(JSONHelper.getBoolean(printSettings, "highlight", true));

        this.et_filename.setText(this.model.getFirstFileName());
        // The warning is computed once for the initial name and then again after every edit in
        // afterTextChanged.
        this.tv_filename_info.setVisibility(this.model.isFileExisting(this.et_filename.getString()) ? View.VISIBLE : View.GONE);
        this.et_filename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                tv_filename_info.setVisibility(ElementPrintDialog.this.model.isFileExisting(editable.toString()) ? View.VISIBLE : View.GONE);
            }
        });


        this.cb_highlight.setOnCheckedChangeListener((compoundButton, b) -> {
            showLoading(true);
            getMapFragment().getMapScreenShot(ElementPrintDialog.this, ElementPrintDialog.this.model.getjVectorElement(), false, b);
        });

        this.cb_images.setChecked(JSONHelper.getBoolean(printSettings, "print_images", false));
        this.cb_images.setVisibility(View.VISIBLE);

        setToolbarSubtitle(this.model.getjVectorElement().getId());
        // With geometry, loading stays on until the screenshot arrives in setMap. Without it, the
        // map image and scale are hidden and loading ends here.
        if (this.model.getjVectorElement().hasGeometry()) {
            getMapFragment().getFirstMapScreenShot(this, this.model.getjVectorElement(), this.cb_highlight.isChecked());
        } else {
            this.iv_map.setVisibility(View.GONE);
            this.tv_scale.setVisibility(View.GONE);
            showLoading(false);
        }
    }

    @Override
    protected void onCustomBackPressed() {

        boolean mCancelable = this.loading;
        // An empty file name only shows a toast, and the dialog stays open.
        if (this.et_filename.getString().isEmpty()) {
            JToast.showToast(R.string.t_enter_filename, false);
            return;
        }

        showLoading(true);
        if (this.model.hasChildRelations()) {
            // Copies each relation checkbox back into its JRelation through the tag set in
            // loadData.
            for (JRelation childRelation : this.model.getChildRelations()) {
                JCheckbox checkbox = this.ll_relations.findViewWithTag(childRelation);
                childRelation.doPrint(checkbox.isChecked());
            }
        }
        JSONObject printSettings = this.model.getjVectorElement().getJMapLayer().getPrintSettings();

        JSONHelper.setBoolean(printSettings, "highlight", this.cb_highlight.isChecked());


        JSONHelper.setBoolean(printSettings, "null_values", this.cb_null_attributes.isChecked());
        JSONHelper.setBoolean(printSettings, "attributes", this.sp_attributes.isChecked());
        JSONHelper.setBoolean(printSettings, "print_images", this.cb_images.isChecked());

        showLoading(true);
        // The file name, title and image flag are passed directly. The remaining choices reach
        // printing only through the print settings and relation flags written above.
        this.model.print(this.et_filename.getString(), this.et_title.getString(), this.cb_images.isChecked());
    }

    public void setMap(Bitmap mapBitmap, MapView mapView) {
        // A null bitmap leaves the preview unchanged but still ends loading.
        if (mapBitmap != null) {
            // The previous preview bitmap is recycled before it is replaced, so repeated
            // screenshots do not keep old bitmaps alive.
            if (this.model.getBitmap() != null) {
                this.model.getBitmap().recycle();
            }

            android.graphics.Bitmap bitmap = BitmapUtils.createAndroidBitmapFromBitmap(mapBitmap);
            String scale = calculateScale(bitmap, mapView);
            this.model.setBitmap(bitmap, scale);
            this.iv_map.setImageBitmap(this.model.getBitmap());
            // Shown as approximate, e.g. "~ 1:5412".
            this.tv_scale.setText("~ " + this.model.getScale());
        }
        showLoading(false);
    }

    /**
     * Converts two screen points to map positions and measures the line between them with
     * virtualDbHelper. It divides that length by a factor chosen by whether the bitmap is wider
     * than tall, and rounds. A length of 1000 gives 1000 / 0.1847647 ≈ 5412.3, so "1:5412" for a
     * landscape bitmap, and 1000 / 0.0922941 ≈ 10834.9, so "1:10835" for a portrait one.
     */
    private String calculateScale(android.graphics.Bitmap bitmap, MapView mapView) {
        MapPos scaleBarStartPos = mapView.screenToMap(new ScreenPos(0f, 0f));
        MapPos scaleBarEndPos = mapView.screenToMap(new ScreenPos(0f, mapView.getWidth()));
        // divisor depends on landscape or portrait orientation of the map image
        double padding = bitmap.getWidth() > bitmap.getHeight() ? 0.18476470588235291 : 0.09229411764705882;
        double meterPerPixel = (virtualDbHelper.getLineLength(scaleBarStartPos, scaleBarEndPos) / padding);
        return "1:" + Math.round(meterPerPixel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the preview bitmap and switches off the map's selection layer when the dialog
        // goes away.
        if (this.model.getBitmap() != null) {
            this.model.getBitmap().recycle();
        }
        getMapFragment().disableSelectionLayer();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

    }
}
