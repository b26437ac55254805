/*
 * Drives label printing for one vector element or for a batch of elements through an
 * LpcPrintModel, adding its form rows at runtime to ll_content. createModel builds the model from
 * the arguments, and onWorkspaceLoaded wires observers to the model's LiveData. When
 * loadingFinished turns true, Bluetooth permissions are requested on Android 12 and later.
 * setupData then adds the copy-count or feature-range rows, fills the template spinner and picks a
 * printer. A printer result loads the first template, and configLoaded rebuilds the placeholder
 * fields. onCustomBackPressed validates the form and starts printing (batch mode asks for
 * confirmation first), and a successful printFinished dismisses the dialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules;

import android.Manifest;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.LpcPrintModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JModuleSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToggleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LpcPrintDialog extends JDialogFragment {

    /**
     * One static params object is shared by every row of every instance, so the margins set in
     * initViews apply to all rows that use it.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    private LpcPrintModel model;

    /**
     * Placeholder input fields for the current template, rebuilt by setupDefaultViews and shown or
     * hidden together by cbSkip.
     */
    private List<JEditText> defaultViews = new ArrayList<>();

    private JSpinner spPrinter, spConfig;
    private JTextView tvFeatures;

    private JEditText etCopies;
    private JCheckbox cbSkip;

    /**
     * Built on first use and then reused, so its range bar and text input keep what the user last
     * entered.
     */
    private AlertDialog featureSelectDialog;
    private JTextView tvStatus;
    private LinearLayout ll_content;

    private ActivityResultLauncher permissionResultLauncher;

    /**
     * Single-element form: no "PATCH" flag is stored, so createModel reads "ELEMENT" as one
     * JVectorElement.
     */
    public static LpcPrintDialog getDialog(String tag, JVectorElement element) {
        Bundle args = new Bundle();
        args.putString("CONFIG", tag);
        args.putSerializable("ELEMENT", element);

        LpcPrintDialog dialog = new LpcPrintDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Batch form: "PATCH" makes createModel read the same "ELEMENT" key as a list and "PAGE" as
     * the layer index.
     */
    public static LpcPrintDialog getDialog(String tag, int layer, ArrayList<JVectorElement> elements) {
        Bundle args = new Bundle();
        args.putInt("PAGE", layer);
        args.putBoolean("PATCH", true);
        args.putString("CONFIG", tag);
        args.putSerializable("ELEMENT", elements);

        LpcPrintDialog dialog = new LpcPrintDialog();
        dialog.setArguments(args);
        return dialog;
    }


    //region LIFECYCLE

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is ignored; every form row is added later into ll_content of this layout.
        return getLayoutInflater().inflate(R.layout.dialog_elementinfo, null);
    }

    @Override
    protected void clearViews() {
        // Drops view references and empties defaultViews, so a later setupDefaultViews has no
        // stale fields from an old layout to remove.
        ll_content = null;
        tvStatus = null;
        spPrinter = null;
        spConfig = null;
        tvFeatures = null;
        etCopies = null;
        cbSkip = null;

        defaultViews.clear();
    }

    @Override
    protected void initViews(View rootView) {
        ll_content = rootView.findViewById(R.id.ll_content);

        Resources resources = getResources();
        // For example, at density 2.0 this gives 48 px horizontal and 16 px top margin.
        int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics());
        int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());

        ((LinearLayout.LayoutParams) layoutParams).setMargins(widthPx, heightPx, widthPx, 0);

        // The cancel entry of this menu is handled in onOptionsItemSelected.
        initActionMenu(R.menu.menu_single_cancel_white, true);

        tvStatus = new JTextView(getContext());
        tvStatus.setTitel("Drucker status");
        tvStatus.setText("Drucker werden geladen");
        tvStatus.setLayoutParams(layoutParams);
        // The refresh menu stays hidden until the printerSelected observer reports a result and
        // shows it.
        tvStatus.showHideRightMenu(false);
        tvStatus.showHideRightMenu(false);
        // Shows the loading state and asks the model to refresh the printer state; the answer
        // arrives through one of the observers set up in onWorkspaceLoaded.
        tvStatus.addRightMenuItem("Status aktualisieren", new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                showLoading(true);
                model.refreshPrinterState();
            }
        });
        ll_content.addView(tvStatus);

        spPrinter = new JSpinner(getContext());
        spPrinter.setTitle("Drucker");
        spPrinter.setLayoutParams(layoutParams);
        // Starts a new scan; scanFinished then rebuilds the printer spinner from the stored
        // printer list.
        spPrinter.addRightMenuItem("Nach Drucker suchen", new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                loadPrinters();
            }
        });
        ll_content.addView(spPrinter);

        // Gets no adapter until setupData, once permissions are settled.
        spConfig = new JSpinner(getContext());
        spConfig.setTitle("Druckvorlage");
        spConfig.setLayoutParams(layoutParams);
        ll_content.addView(spConfig);
    }

    /**
     * Invisible spacer row: INVISIBLE still takes up layout space, unlike GONE, so it separates
     * rows with the shared margins.
     */
    private void addPlaceHolderView() {
        TextView v = new TextView(getContext());
        v.setLayoutParams(layoutParams);
        v.setText("a");
        v.setVisibility(View.INVISIBLE);
        ll_content.addView(v);
    }


    //endregion


    //region SETUP

    @Override
    protected void onWorkspaceLoaded() {
        // Batch mode has a fixed subtitle; single mode shows the element's feature id.
        if (model.patch) {
            initToolbar("Etiketten drucken", "Batch-Druck");
        } else {
            initToolbar("Etikett drucken", model.getFeatureId());
        }

        // If any permission is denied only the status text is updated, so setupData runs only
        // once both are granted.
        permissionResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
            @Override
            public void onActivityResult(Map<String, Boolean> result) {
                // The first denied permission stops the loop with a status message; an empty
                // result map skips the loop and goes straight to setupData.
                for (Map.Entry<String, Boolean> stringBooleanEntry : result.entrySet()) {
                    Boolean accepted = stringBooleanEntry.getValue();
                    if (!accepted) {
                        showLoading(false);
                        tvStatus.setText("Bluetooth Berechtigung fehlt");
                        return;
                    }
                }
                setupData();
            }
        });

        // Only true is acted on: loading ends and the placeholder fields are rebuilt for the newly
        // loaded template.
        model.configLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean finished) {
                if (finished) {
                    showLoading(false);
                    setupDefaultViews();
                }
            }
        });

        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean ready) {
                if (ready) {
                    // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API
                    // 31 (S), so older devices skip the request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        permissionResultLauncher.launch(new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT});
                    } else {
                        setupData();
                    }
                }
            }
        });

        // On an error the dialog stays open and shows the message in the status row and a toast;
        // success closes it. Null is ignored.
        model.printFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    if (result.isError()) {
                        showLoading(false);
                        tvStatus.setText(result.getErrorMessage());
                        JToast.showToast(result.getErrorMessage(), false);
                    } else {
                        dismiss();
                    }
                }
            }
        });

        // Any non-null result makes the status refresh menu visible. The last-used template is
        // selected and loaded only while model.firstConfigLoaded is false.
        model.printerSelected.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    showLoading(false);
                    tvStatus.showHideRightMenu(true);
                    if (result.isError()) {
                        tvStatus.setText(result.getErrorMessage());
                    } else {
                        tvStatus.setText("Drucker betriebsbereit");
                    }
                    if (!model.firstConfigLoaded) {
                        spConfig.setSelectedObject(model.getLastSelectedConfigItem());
                        loadConfig();
                    }
                }
            }
        });

        // The value is reset to null after handling, because LiveData delivers its last value
        // again to a newly attached observer and would replay an old scan.
        model.scanFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    showLoading(false);
                    if (result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                    } else {
                        setPrinter();
                    }
                    model.scanFinished.setValue(null);
                }
            }
        });
    }

    /**
     * Precondition: the template spinner has a selected item whose content is a JSONObject; the
     * result arrives through configLoaded.
     */
    private void loadConfig() {
        showLoading(true);
        model.loadConfig((JSONObject) spConfig.getSelectedItem().getContent());
    }

    /**
     * Rows added here come after the status, printer and template rows, and the placeholder fields
     * from setupDefaultViews come after them.
     */
    private void setupData() {
        showLoading(false);

        if (!model.patch) {
            etCopies = new JEditText(getContext());
            etCopies.setTitel("Anzahl der Lables");
            // Defaults to one copy when the module settings hold no "copies" value.
            int copies = JSONHelper.getInteger(JModuleSettings.getInstance().getLpcPrintSettings(), "copies", 1);
            etCopies.setText(String.valueOf(copies));
            etCopies.setInputType(InputType.TYPE_CLASS_NUMBER);
            etCopies.setLayoutParams(layoutParams);
            ll_content.addView(etCopies);

            addPlaceHolderView();

        } else {
            addPlaceHolderView();

            tvFeatures = new JTextView(getContext());
            tvFeatures.setTitel("Feature Auswahl");
            tvFeatures.setText(model.rangeStart + "-" + model.rangeEnd);
            tvFeatures.setLayoutParams(layoutParams);
            tvFeatures.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
                @Override
                public void onClick(View v, MenuItem item) {
                    openSelectFeatureDialog();
                }
            });
            ll_content.addView(tvFeatures);

            cbSkip = new JCheckbox(getContext());
            cbSkip.setTitle("Fehlende Werte");
            cbSkip.setSubtitle("Fehlerhafte Features auslassen");
            cbSkip.setLayoutParams(layoutParams);
            ll_content.addView(cbSkip);

            // Checking the box hides every current placeholder field and unchecking shows them
            // again; the checkbox state is passed to the model when the batch is printed.
            cbSkip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    for (JEditText defaultView : defaultViews) {
                        defaultView.setVisibility(checked ? View.GONE : View.VISIBLE);
                    }
                }
            });
        }

        // Picking a template in the spinner reloads the model's configuration for that template.
        spConfig.setAdapter(new JSpinnerAdapter(getContext(), R.string.sp_select_print_config, model.getPrintConfigPicklist(), false, false));
        spConfig.setOnItemSelectListener(new JOnItemSelectListener() {

            @Override
            public void onItemSelected(View view, int index, JSpinnerItem spinnerItem) {
                loadConfig();
            }
        });

        setupPrinters();
    }

    /**
     * Removes the previous template's fields first so that switching templates does not stack
     * them. Each field is tagged with its map entry, and onCustomBackPressed uses that tag with
     * findViewWithTag to find the field again. pair.first is the label and pair.second the initial
     * text; batch mode adds a "Default " prefix to the label.
     */
    private void setupDefaultViews() {
        for (JEditText defaultView : defaultViews) {
            ll_content.removeView(defaultView);
        }
        defaultViews.clear();

        String prefix = model.patch ? "Default " : "";

        for (Map.Entry<String, Pair<String, String>> entry : model.getPlaceHolderMap().entrySet()) {
            Pair<String, String> pair = entry.getValue();
            JEditText editText = new JEditText(getContext());
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setTitel(prefix + pair.first);
            editText.setText(pair.second);
            editText.setLayoutParams(layoutParams);
            editText.setTag(entry);

            ll_content.addView(editText);
            defaultViews.add(editText);
        }
    }

    /**
     * With no printers stored in the settings a scan is started; otherwise the stored list is used
     * directly.
     */
    private void setupPrinters() {
        JSONArray json = JSONHelper.getJSONArray(JModuleSettings.getInstance().getLpcPrintSettings(), "printers");
        if (json.length() == 0) {
            loadPrinters();
        } else {
            setPrinter();
        }
    }

    /**
     * Rebuilds the printer spinner from the stored list and selects the "lastprinter" entry, or
     * the first entry if that one is not found. For example, with [A, B], a lastprinter of "B"
     * selects B, while "C" or an empty value selects A. An empty list only sets the status text
     * and selects nothing.
     */
    private void setPrinter() {
        spPrinter.setAdapter(new JSpinnerAdapter(getContext(), R.string.sp_select_source, JModuleSettings.getInstance().getLpcPrinterList(), false, false));

        List<JSpinnerItem> printerList = spPrinter.getAdapter().getFullList();
        if (printerList.size() == 0) {
            tvStatus.setText("Keine Drucker gefunden");

        } else {
            String lastSelctedPrinter = JSONHelper.getString(JModuleSettings.getInstance().getLpcPrintSettings(), "lastprinter");
            if (!lastSelctedPrinter.isEmpty()) {
                for (JSpinnerItem jSpinnerItem : printerList) {
                    String printer = (String) jSpinnerItem.getContent();
                    if (printer.equals(lastSelctedPrinter)) {
                        spPrinter.setSelectedObject(jSpinnerItem);
                        onPrinterSelected(printer);
                        return;
                    }
                }
            }
            spPrinter.setSelectedObject(printerList.get(0));
            onPrinterSelected((String) printerList.get(0).getContent());
        }
    }

    /**
     * The model's answer comes back through printerSelected.
     */
    private void onPrinterSelected(String printer) {
        showLoading(true);
        model.selectPrinter(printer);
    }

    private void loadPrinters() {
        showLoading(true);
        model.scanPrinters();
    }

    /**
     * Only the cancel action is consumed; any other item returns false so it can be handled
     * elsewhere.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                dismiss();
                break;
            default:
                return false;
        }
        return true;
    }

    //endregion

    //region UI

    @Override
    protected void createModel() {
        // Arguments are read once and then cleared after the model has been built, so a view
        // created again for the same dialog keeps the model it already has.
        if (!isStateSaved() && getArguments() != null) {
            String tag = getArguments().getString("CONFIG");
            boolean patch = getArguments().getBoolean("PATCH", false);
            if (!patch) {
                JVectorElement element = (JVectorElement) getArguments().get("ELEMENT");
                LpcPrintModel.LpcPrintModelFactory modelFactory = new LpcPrintModel.LpcPrintModelFactory(tag, element);
                model = new ViewModelProvider(this, modelFactory).get(LpcPrintModel.class);
            } else {
                int layer = getArguments().getInt("PAGE", 0);
                ArrayList<JVectorElement> elements = (ArrayList<JVectorElement>) getArguments().get("ELEMENT");

                LpcPrintModel.LpcBatchPrintModelFactory modelFactory = new LpcPrintModel.LpcBatchPrintModelFactory(tag, layer, elements);
                model = new ViewModelProvider(this, modelFactory).get(LpcPrintModel.class);
            }
            setArguments(null);
        }
    }

    /**
     * Does nothing while the loading view is visible. Every placeholder field must be non-empty
     * and becomes a (key, text) pair. Single mode also needs a copy count from 1 to 9, so "0" or
     * "12" only shows a toast. Any exception, such as a count too long for an int, is caught and
     * leaves the dialog unchanged.
     */
    @Override
    protected void onCustomBackPressed() {
        try {
            if (loading_view.getVisibility() == View.VISIBLE) {
                return;
            }

            if (model.patch) {
                JEditText editText;
                List<Pair<String, String>> attrList = new ArrayList<>();
                for (Map.Entry<String, Pair<String, String>> entry : model.getPlaceHolderMap().entrySet()) {
                    // Finds the field created by setupDefaultViews through the map entry used as
                    // its tag.
                    editText = requireView().findViewWithTag(entry);
                    if (editText.isEmpty()) {
                        JToast.showToast("Bitte Wert für " + entry.getValue().first + " eingeben", false);
                        return;
                    }
                    attrList.add(new Pair<>(entry.getKey(), editText.getString()));
                }

                openConfirmPatchDialog(attrList);
            } else {
                if (etCopies.isEmpty()) {
                    JToast.showToast("Bitte Anzahl der Etiketten eingeben", false);
                    return;
                }
                int copies = Integer.parseInt(etCopies.getString());
                if (copies <= 0 || copies >= 10) {
                    JToast.showToast("Anzahl der Etiketten muss zwischen 1 und 9 sein", false);
                    return;
                }

                JEditText editText;
                List<Pair<String, String>> attrList = new ArrayList<>();
                for (Map.Entry<String, Pair<String, String>> entry : model.getPlaceHolderMap().entrySet()) {
                    editText = requireView().findViewWithTag(entry);
                    if (editText.isEmpty()) {
                        JToast.showToast("Bitte Wert für " + entry.getValue().first + " eingeben", false);
                        return;
                    }
                    attrList.add(new Pair<>(entry.getKey(), editText.getString()));
                }

                tvStatus.setText("Drucker gestartet");
                showLoading(true, "drucken...");
                model.print(attrList, copies);
            }
        } catch (Exception e) {
        }
    }

    //endregion

    //region METHODS

    private void openSelectFeatureDialog() {
        // The layout and listeners are built only the first time; later calls just show the same
        // dialog again.
        if (featureSelectDialog == null) {
            JAlertDialogBuilder  builder = new JAlertDialogBuilder (getContext());
            View view = getLayoutInflater().inflate(R.layout.lpc_feature_select_dialog, null);

            builder.setTitle("Feature Auswahl");

            builder.setView(view);

            // A null listener here; the real handler is attached in onShow so that invalid input
            // can keep the dialog open.
            builder.setPositiveButton(R.string.b_ok, null);
            builder.setNegativeButton(R.string.b_cancel, null);

            LinearLayout llRange = view.findViewById(R.id.ll_range);
            RangeBar rangeBar = llRange.findViewById(R.id.rb_range);
            // The bar's ticks and pins span the model's full range, so both pins start at the
            // ends.
            rangeBar.setRangePinsByValue(model.rangeStart, model.rangeEnd);
            rangeBar.setTickStart(model.rangeStart);
            rangeBar.setTickEnd(model.rangeEnd);

            TextView tvInfo = view.findViewById(R.id.tv_info);

            JEditText etEingabe = view.findViewById(R.id.et_eingabe);
            etEingabe.setNumberSeparatedType();

            JToggleView tsMode = view.findViewById(R.id.ts_mode);
            // "0" is range mode, which shows the range bar; any other value shows the comma-list
            // input and its info text.
            tsMode.setCurrentValue("0");
            tsMode.setToggleChangeListener(new JToggleView.JToggleChangeListener() {
                @Override
                public void onToggleChanged(String currentValue, JToggleView.State state) {
                    if (currentValue.equals("0")) {
                        llRange.setVisibility(View.VISIBLE);
                        etEingabe.setVisibility(View.GONE);
                        tvInfo.setVisibility(View.GONE);
                    } else {
                        llRange.setVisibility(View.GONE);
                        etEingabe.setVisibility(View.VISIBLE);
                        tvInfo.setVisibility(View.VISIBLE);
                    }
                }
            });

            featureSelectDialog = builder.create();
            featureSelectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button button = (featureSelectDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    // Replacing the button's click listener stops the AlertDialog from closing
                    // itself, so dismiss runs only after the input is accepted.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (llRange.getVisibility() == View.VISIBLE) {
                                // Pin values come back as strings; for example, pins at 3 and 8
                                // set the label to "3-8".
                                int start = Integer.parseInt(rangeBar.getLeftPinValue());
                                int end = Integer.parseInt(rangeBar.getRightPinValue());
                                tvFeatures.setText(start + "-" + end);
                            } else {
                                if (etEingabe.isEmpty()) {
                                    JToast.showToast("Bitte Werte eingeben", false);
                                    return;
                                }

                                // Entries that are not numbers, including ones with spaces, are
                                // dropped silently, as are values outside the range; the rest are
                                // sorted and duplicates kept. For example, with range 1-10,
                                // "7,x,3,15,3" becomes "3,3,7".
                                String[] parts = etEingabe.getString().split(",");
                                List<Integer> values = new ArrayList<>();
                                for (String part : parts) {
                                    try {
                                        int value = Integer.parseInt(part);
                                        if (value >= model.rangeStart && value <= model.rangeEnd) {
                                            values.add(value);
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                                if (values.isEmpty()) {
                                    JToast.showToast("Bitte gültige Werte eingeben", false);
                                    return;
                                } else {
                                    Collections.sort(values);
                                    StringBuilder sb = new StringBuilder();
                                    String separator = "";
                                    for (int value : values) {
                                        sb.append(separator).append(value);
                                        separator = ",";
                                    }

                                    tvFeatures.setText(sb.toString());
                                }
                            }

                            featureSelectDialog.dismiss();
                        }
                    });
                }
            });
        }

        featureSelectDialog.show();
    }

    /**
     * The message shows the chosen selection in bold accent colour. When OK is pressed the
     * selection text and checkbox are read again for the print call.
     */
    private void openConfirmPatchDialog(List<Pair<String, String>> attrList) {
        String range = tvFeatures.getText();
        boolean skip = cbSkip.isChecked();

        JAlertDialogBuilder  builder = new JAlertDialogBuilder (requireContext());
        builder.setTitle("Etiketten drucken");

        JSpanBuilder spanBuilder = new JSpanBuilder();
        spanBuilder.appendWithSpace("Bitte Auswahl ");
        spanBuilder.appendWithSpace(range, JSpanBuilder.getBoldSpan(), JSpanBuilder.getColorSpan(R.color.colorAccent));
        spanBuilder.append("bestätigen");

        builder.setMessage(spanBuilder.build());

        builder.setNegativeButton(R.string.b_cancel, null);
        builder.setPositiveButton(R.string.b_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tvStatus.setText("Druck gestartet");
                showLoading(true, "drucken...");
                model.print(attrList, tvFeatures.getText(), cbSkip.isChecked());
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //endregion

}
