/*
 * Shows a dialog for checking a water meter. The user picks, scans or types a meter, reviews its
 * stored info and historic images, and enters a reading, a remark, a measure and photos before
 * confirming and saving. The form is built in code by fillData once the model reports
 * elementLoaded. LiveData observers registered in onWorkspaceLoaded feed added meters, image
 * lists, reloads and save results back into the views. The selected spinner entry, a
 * StringVariantMap, is the shared record: setInfo reads it and save writes the form values into
 * it. Back press runs validate, then a confirmation dialog, then save, and a finished save hands
 * over to CheckSaveEditDialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.CheckEditModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JGroupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JZTImageRecyclerView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnJComponentListener so that filter changes reported for the meter-check component
 * reload the meter list.
 */
public class CheckEditDialog extends JDialogFragment implements IK5Zaehlertausch, OnJComponentListener {

    /**
     * One params object is shared by every view added through addView. Because it is static, the
     * margins set in initViews (24dp sides, 8dp top) live on this single instance for all views
     * and all dialog instances.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    );

    /**
     * Launches the TakePicture contract with a FileProvider Uri; its Boolean result decides
     * between keeping the image and deleting the temp file.
     */
    private ActivityResultLauncher imageResultLauncher;
    /**
     * Starts a chosen camera app through an explicit ACTION_IMAGE_CAPTURE intent when the user has
     * configured one.
     */
    private ActivityResultLauncher openCameraLauncher;
    /**
     * Barcode scanner whose text is reduced to its digits before the meter lookup.
     */
    private ActivityResultLauncher scanLauncher;
    /**
     * Holds the meter lists, image files and last selection that every method here reads or
     * updates.
     */
    private CheckEditModel model;


    private ScrollView scrollView;
    /**
     * Container that receives views through the one-argument addView.
     */
    private LinearLayout ll_content;
    private LinearLayout linearLayout;
    // Komponenten

    private ResourceHelper rs = ResourceHelper.getInstance();
    private JTextView tvInfo;
    private JTextView tvAufgabe;
    private JGroupView gpInfo;
    /**
     * New meter reading; validate requires it for task 0, and save stores "-1" when it is empty.
     */
    private JEditText etEndstand;
    /**
     * Visible only for records without a fixed task (NOINFO or CREATION). Its visibility is the
     * flag that validate and save use to take the task from the user instead of the record.
     */
    private JSpinner spAufgabe;
    private JZTImageRecyclerView imageRecyclerView;
    /**
     * Holds the historic image list and is hidden whenever that list is empty.
     */
    private JGroupView gpImages;
    /**
     * Meter picker; the content of its selected item is the record that is edited and saved.
     */
    private JSpinner spZAlt;
    private JCheckbox cbFunk;
    private JEditText etInfo;
    private JEditText etMassnahme;
    /**
     * Its view id wz_bild_overview doubles as the model's key for the situation photo.
     */
    private JTextView tvBildSituation;
    /**
     * Its view id wz_bild_old doubles as the model's key for the reading photo.
     */
    private JTextView tvBildAblesung;

    /**********************************************************************************************/
    public static CheckEditDialog getDialog(String uuid){
        // The uuid is stored as a Serializable. createModel reads it back with getString, which
        // works because the value is a String.
        CheckEditDialog dialog = new CheckEditDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("UUID", uuid);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**********************************************************************************************/
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the dialog_elementinfo layout; initViews looks up linearLayout, ll_content and
        // content_view in it.
        return  inflater.inflate(R.layout.dialog_elementinfo, container, false);
    }


    /**********************************************************************************************/
    @Override
    protected void clearViews() {
        // Drops references to the views built in fillData, so they are not held after those views
        // go away.
        ll_content = null;
        linearLayout = null;
        tvInfo = null;
        etEndstand = null;
        imageRecyclerView = null;
        spAufgabe = null;
        tvAufgabe = null;
        tvBildAblesung = null;
        tvBildSituation = null;
        spZAlt = null;
        etMassnahme = null;
        scrollView = null;
    }

    /**********************************************************************************************/
    @Override
    protected void initViews(View v) {
        linearLayout = v.findViewById(R.id.linearLayout);
        ll_content = v.findViewById(R.id.ll_content);
        scrollView = v.findViewById(R.id.content_view);
        Resources r = getResources();
        // Converts 24dp and 8dp to pixels for the current screen density; for example, 24dp at
        // density 2.0 gives 48px.
        int sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        ((LinearLayout.LayoutParams) layoutParams).setMargins(sideMargin, topMargin, sideMargin, 0);
        initToolbar("Zählerüberprüfung", null);
        // The action menu starts hidden; fillData shows it once spZAlt exists, since the geometry
        // action reads its selection.
        initActionMenu(R.menu.dialog_edit, false);

        this.openCameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A third-party camera reports success with RESULT_OK. Any other result
                        // deletes the pre-created temp file, so no empty image is left behind.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            setImage();
                        } else {
                            model.deleteImageTempFile();
                        }
                        hideShowAllDialogs(false);
                    }
                });

        this.imageResultLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean result) {
                        hideShowAllDialogs(false);
                        // TakePicture yields true only when the camera wrote the image to the
                        // given Uri; otherwise the temp file is removed.
                        if(result) {
                            setImage();
                        } else {
                            model.deleteImageTempFile();
                        }
                    }
                });

        // BARCODE
        this.scanLauncher = registerForActivityResult(new ScanContract(),
                new ActivityResultCallback<ScanIntentResult>() {
                    @Override
                    public void onActivityResult(ScanIntentResult result) {
                        // Null contents mean the scan was cancelled, and nothing happens.
                        if(result.getContents() != null) {
                            // Collects only the digits, in scan order; for example, "WZ-12 345
                            // 678" becomes "12345678".
                            Pattern pattern = Pattern.compile("\\d");
                            Matcher matcher = pattern.matcher(result.getContents());
                            String number = "";
                            while (matcher.find()) {
                                number += matcher.group();
                            }
                            // At least seven digits are required: the eight-digit example passes,
                            // while "123456" is rejected with a toast. The true argument matches
                            // the info flag the manual dialog passes from its checkbox.
                            if(number.length() > 6){
                                showLoading(true);
                                // The looked-up meter arrives through meterReady, whose observer
                                // ends the loading state.
                                model.addMeterToCheck(number, true);
                            } else {
                                JToast.showToast("Keine gültige Zählernummer", false);
                            }
                        }
                    }
                });
    }

    /**********************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                // Closes without validating or saving anything.
                dismiss();
                return true;
            case R.id.action_edit_geometry:
                // Hands the selected meter record to the map to draw a geometry, and hides the
                // dialogs so the map can be used. Nothing happens while no meter is selected.
                if(spZAlt.getSelectedItem() != null){
                    getMapFragment().startWZTCreationMode((StringVariantMap) spZAlt.getSelectedItem().getContent());
                    hideShowAllDialogs(true);
                }
                return true;
        }
        return false;
    }

    /**********************************************************************************************/
    private void addView(View v){
        // Every view added here shares the same params object and therefore the same margins.
        v.setLayoutParams(layoutParams);
        ll_content.addView(v);
    }

    /**********************************************************************************************/
    private void addView(LinearLayout ll, View v){
        v.setLayoutParams(layoutParams);
        ll.addView(v);
    }


    @Override
    protected void createModel() {
        // getArguments is null unless the dialog was created through getDialog, and the call then
        // throws.
        String uuid = getArguments().getString("UUID");
        // The factory passes the uuid to the model; ViewModelProvider returns the model already
        // held for this fragment if there is one.
        model = new ViewModelProvider(this, new CheckEditModel.WZCEditFactory(uuid)).get(CheckEditModel.class);
    }

    /**********************************************************************************************/
    @Override
    protected void onWorkspaceLoaded() {
        // Builds the whole form once the element has loaded; the loading indicator stays visible
        // until then.
        model.elementLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean bool) {
                if(bool) {
                    fillData();
                    showLoading(false);
                }
            }
        });

        // Receives a meter added by scan, manual entry or online lookup.
        model.meterReady.observe(this, new Observer<JSpinnerItem<StringVariantMap>>() {
            @Override
            public void onChanged(JSpinnerItem<StringVariantMap> item) {
                if(item != null){
                    // NEW marks an item not yet in the adapter. It is appended once and the flag
                    // is removed, so a later delivery of the same item does not add it twice.
                    if(item.getContent().has_key("NEW")){
                        spZAlt.getAdapter().addItemAtEnd(item);
                        item.getContent().del("NEW");
                    }
                    spZAlt.setSelectedObject(item);
                    // An already saved check (c_saved "1") is not edited here, and the selection
                    // falls back to the previous item. Otherwise the item becomes the new last
                    // selection and fills the form.
                    if(StringVariantMapHelper.getString(item.getContent(), "c_saved", "").equals("1")){
                        spZAlt.setSelectedObject(model.getLastSelectedItem());
                    } else {
                        model.setLastSelectedItem(item);
                        setInfo(item.getContent());
                    }
                    showLoading(false);
                    // Clearing the value stops LiveData from replaying this item when an observer
                    // is registered again.
                    model.meterReady.setValue(null);
                }
            }
        });

        model.imageListLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean bool) {
                if(bool){
                    // Passes the loaded list to the recycler, then resets the flag so the event is
                    // handled only once.
                    imageRecyclerView.init(model.getImageList());
                    model.imageListLoaded.setValue(false);
                    // A null or empty list hides the history group.
                    if (model.getImageList() == null || model.getImageList().isEmpty()){
                        gpImages.setVisibility(View.GONE);
                    } else {
                        gpImages.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        model.saveFinished.observe(this, new Observer<StringVariantMap>() {
            @Override
            public void onChanged(StringVariantMap map) {
                if(map != null){
                    // Notifies components listening on this check filter that the data changed,
                    // before the follow-up dialog opens.
                    notifyComponentFilterChanged("MODULE_WOLFSBERG_ZAEHLERCHECK");
                    // Continues in CheckSaveEditDialog with the saved record's uuid, then closes
                    // this dialog.
                    CheckSaveEditDialog.getDialog(StringVariantMapHelper.getString(map, "uuid", ""))
                            .show(fragmentManager, CheckSaveEditDialog.class.getName());
                    dismiss();
                }
            }
        });

        model.elementReloaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean bool) {
                if(bool){
                    // Runs after onFilterChanged asked the model to reload. It refreshes the
                    // picker and the filter indicator, and resets the flag so this fires once.
                    refillData();
                    showLoading(false);
                    model.elementReloaded.setValue(false);
                }
            }
        });
    }


    private void fillData() {
        // Top padding applied to the meter, execution and history groups below.
        int padding = (int) ResourceHelper.getPixFromDp(getResources().getDimensionPixelOffset(R.dimen.dimen8));
        // AUFGABE
        spAufgabe = new JSpinner(getContext());
        spAufgabe.setTitle("Aufgabe");
        spAufgabe.setAdapter(new JSpinnerAdapter<>(getContext(), R.string.sp_select_task, model.getAufgabenPicklist(), false, false));
        spAufgabe.setVisibility(View.GONE);
        addView(spAufgabe);

        // Info
        gpInfo = new JGroupView(getContext());
        // expandGroup tells the model whether each group opens expanded; the string key names the
        // group.
        gpInfo.expan(model.expandGroup("info"));
        addView(gpInfo);
        gpInfo.setVisibility(View.GONE);
        gpInfo.setScrollView(scrollView);

        tvAufgabe = new JTextView(getContext());
        tvAufgabe.setTitel("Aufgabe");
        tvAufgabe.setVisibility(View.GONE);
        addView(tvAufgabe);

        // INFO
        tvInfo = new JTextView(getContext());
        tvInfo.setVisibility(View.GONE);
        tvInfo.showTitle(false);
        // A long press flashes the selected meter's geometry on the map, or shows a toast when the
        // record has no geom key.
        tvInfo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (spZAlt.getSelectedItem() != null) {
                    StringVariantMap entry = (StringVariantMap) spZAlt.getSelectedItem().getContent();
                    if (entry.has_key("geom")) {
                        flashFeature(GeometryHelper.getVectorElement(StringVariantMapHelper.getString(entry, "geom", "")));
                    } else {
                        JToast.showToast("Keine Geometrie vorhanden", false);
                    }
                }
                return true;
            }
        });
        gpInfo.addView(tvInfo);

        // Zähler
        JGroupView gpZT = new JGroupView(getContext());
        gpZT.setTitle("Wasserzähler");
        gpZT.setScrollView(scrollView);
        gpZT.setPadding(0, padding, 0, 0);
        gpZT.expan(model.expandGroup("zaehler"));
        addView(gpZT);

        spZAlt = new JSpinner(getContext());
        spZAlt.setTitle("Zähler");
        // Items show a multi-line label in the dropdown and a large number when selected; validate
        // drives the search filter.
        JSpinnerAdapter<StringVariantMap> adapter = new JSpinnerAdapter<>(getContext(),
                R.string.sp_i_select_meter,
                model.getPicklistZaehlerCheck(),
                new JSpinnerAdapter.JSpinnerConfig<StringVariantMap>() {
                    @Override
                    public Drawable getDrawable(JSpinnerItem<StringVariantMap> item) {
                        return null;
                    }

                    @Override
                    public CharSequence getText(JSpinnerItem<StringVariantMap> item) {
                        JSpanBuilder builder = new JSpanBuilder();
                        // c_saved "1" marks an unfinished saved check; the default "BLA" never
                        // equals "1".
                        String auftragGesarat = StringVariantMapHelper.getString(item.getContent(), "c_saved", "BLA");
                        String termin = StringVariantMapHelper.getString(item.getContent(), "termin", "0");

                        // Termin "0" is the default and means no appointment; only a real value is
                        // shown above the number.
                        if(!termin.equals("0")){
                            builder.appendWithLineBreak(termin, new AbsoluteSizeSpan(rs.dimenSmall));
                        }

                        // Shows the meter number in groups of three; for example, "12345678" is
                        // shown as "123 456 78".
                        builder.append(getSeparatedString(StringVariantMapHelper.getString(item.getContent(), "zaehler_nr", "-1")),
                                new StyleSpan(Typeface.BOLD));
                        if (auftragGesarat.equals("1")) {
                            builder.append(" (Nicht abgeschlossen)", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                        }
                        builder.appendWithLineBreak("");
                        // NOINFO records carry no address or customer, so a single warning
                        // replaces those two lines.
                        if (item.getContent().has_key("NOINFO")) {
                            builder.append("ACHTUNG: Keine Informationen vorhanden");
                        } else {
                            builder.appendWithLineBreak(StringVariantMapHelper.getString(item.getContent(), "adresse", "keine Adresse Vorhanden"),
                                    new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(Color.RED));
                            builder.append(StringVariantMapHelper.getString(item.getContent(), "name", "") + " (" + StringVariantMapHelper.getString(item.getContent(), "kontonummer", "") + ")",
                                    new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                        }

                        return builder.build();
                    }

                    @Override
                    public CharSequence getSelectedText(JSpinnerItem<StringVariantMap> item) {
                        JSpanBuilder builder = new JSpanBuilder();
                        builder.append(getSeparatedString(StringVariantMapHelper.getString(item.getContent(), "zaehler_nr", "-1")), new AbsoluteSizeSpan(rs.dimenLarge));
                        // A red trailing asterisk marks any meter other than the one the dialog
                        // was opened for (the ORIGINAL entry).
                        if (!item.getContent().has_key("ORIGINAL")) {
                            builder.append(" *", new ForegroundColorSpan(Color.RED));
                        }

                        return builder.build();
                    }

                    @Override
                    public boolean validate(JSpinnerItem<StringVariantMap> item, String text) {
                        // Search text matches, ignoring case, when the item text starts or ends
                        // with it, or ends with it reversed, or when the address or name contains
                        // it. For example, "876" matches an item text ending in "678". The account
                        // number check compares the lowercased text with the unchanged number.
                        text = text.toLowerCase();
                        if (item.getText().toLowerCase().startsWith(text)) {
                            return true;
                        } else if (item.getText().toLowerCase().endsWith(text)) {
                            return true;
                        } else if (item.getText().toLowerCase().endsWith(new StringBuffer(text).reverse().toString())) {
                            return true;
                        } else if (StringVariantMapHelper.getString(item.getContent(), "adresse", "").toLowerCase().contains(text)) {
                            return true;
                        } else if (StringVariantMapHelper.getString(item.getContent(), "name", "").toLowerCase().contains(text)) {
                            return true;
                        } else if (StringVariantMapHelper.getString(item.getContent(), "kontonummer", "").contains(text)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                },
                false, true);
        gpZT.addView(spZAlt);
        spZAlt.setAdapter(adapter);

        // Right-side menu of the picker, offering scan, reset to the original meter, manual entry,
        // the filter dialog and online lookup.
        spZAlt.inflateRightMenu(this, R.menu.menu_spinner_meter_old, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_scan:
                        // Results are handled by the scanLauncher callback registered in
                        // initViews.
                        scanLauncher.launch(new ScanOptions());
                        break;
                    case R.id.action_reset:
                        if(spZAlt.getSelectedItem() != null) {
                            // Acts only when a different meter is selected. It returns to the
                            // first ORIGINAL entry in the pick list and refreshes the form,
                            // without the c_saved check that onItemSelected applies.
                            if(!((StringVariantMap) spZAlt.getSelectedItem().getContent()).has_key("ORIGINAL")){
                                for(JSpinnerItem<StringVariantMap> meter : model.getPicklistZaehlerCheck()){
                                    if(meter.getContent().has_key("ORIGINAL")){
                                        spZAlt.setSelectedObject(meter);
                                        model.setLastSelectedItem(meter);
                                        setInfo(meter.getContent());
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case R.id.action_new:
                        openZInputDialog();
                        break;
                    case R.id.action_filter:
                        // Filter changes come back through onFilterChanged.
                        new CheckFilterDialog().show(fragmentManager, CheckFilterDialog.class.getName());
                        break;
                    case R.id.action_load_online:
                        showLoading(true);
                        // Queries the selected meter's number online; setInfo shows this menu item
                        // only for a non-null record.
                        StringVariantMap selection = (StringVariantMap) spZAlt.getSelectedItem().getContent();
                        model.addMeterToCheck(StringVariantMapHelper.getString(selection, "zaehler_nr", "-1"), true);
                        break;
                }
            }
        });
        // Online lookup stays hidden until setInfo shows a meter.
        spZAlt.showHideRightMenuItem(R.id.action_scan, true);
        spZAlt.showHideRightMenuItem(R.id.action_load_online, false);
        spZAlt.showHideRightMenuItem(R.id.action_filter, true);
        toggleFilterIndicator();

        etEndstand = new JEditText(getContext());
        etEndstand.setTitel("Zählerstand");
        // Whole numbers only, so openConfirmDialog can parse the reading as an int.
        etEndstand.setInputType(InputType.TYPE_CLASS_NUMBER);
        etEndstand.setVisibility(View.GONE);
        gpZT.addView(etEndstand);

        tvBildAblesung = new JTextView(getContext());
        tvBildAblesung.setTitel("Bild Ablseung");
        // This id keys the reading photo in the model and is the id setImage looks up after a
        // capture.
        tvBildAblesung.setId(R.id.wz_bild_old);
        tvBildAblesung.setVisibility(View.GONE);
        addImageTextView(gpZT, tvBildAblesung);

        // Durchführung
        JGroupView gpDruchfuehrung = new JGroupView(getContext());
        gpDruchfuehrung.setTitle("Durchführung");
        gpDruchfuehrung.setScrollView(scrollView);
        gpDruchfuehrung.setPadding(0, padding, 0, 0);
        gpDruchfuehrung.expan(model.expandGroup("durchfuehrung"));
        addView(gpDruchfuehrung);

        etInfo = new JEditText(getContext());
        etInfo.setTitel("Anmerkung");
        etInfo.setInputType(InputType.TYPE_CLASS_TEXT);
        etInfo.setVisibility(View.GONE);
        gpDruchfuehrung.addView(etInfo);

        etMassnahme = new JEditText(getContext());
        etMassnahme.setTitel("Maßnahme");
        etMassnahme.setInputType(InputType.TYPE_CLASS_TEXT);
        etMassnahme.setVisibility(View.GONE);
        gpDruchfuehrung.addView(etMassnahme);

        tvBildSituation = new JTextView(getContext());
        tvBildSituation.setTitel("Bild Situation");
        // This id keys the situation photo in the model and is the id setImage looks up after a
        // capture.
        tvBildSituation.setId(R.id.wz_bild_overview);
        tvBildSituation.setVisibility(View.GONE);
        addImageTextView(gpDruchfuehrung, tvBildSituation);

        spZAlt.setOnItemSelectListener(new JOnItemSelectListener<StringVariantMap>() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem<StringVariantMap> item) {
                // Choosing an already saved record (c_saved "1") reverts the picker, opens that
                // record in CheckSaveEditDialog and closes this dialog. Any other choice becomes
                // the last selection and fills the form.
                String auftragGesarat = StringVariantMapHelper.getString(item.getContent(), "c_saved", "");
                if(auftragGesarat.equals("1")){
                    spZAlt.setSelectedObject(model.getLastSelectedItem());
                    CheckSaveEditDialog.getDialog(StringVariantMapHelper.getString(item.getContent(), "uuid", "-1"))
                            .show(fragmentManager, CheckSaveEditDialog.class.getName());
                    dismiss();
                } else {
                    model.setLastSelectedItem(item);
                    setInfo(item.getContent());
                }
            }
        });
        // Bildergruppe
        gpImages = new JGroupView(getContext());
        gpImages.setScrollView(scrollView);
        gpImages.setTitle("Historische Bilder");
        gpImages.setPadding(0, padding, 0, 0);
        gpImages.expan(model.expandGroup("historisch"));
        addView(gpImages);
        // The recycler receives this fragment; its list is set by the imageListLoaded observer.
        imageRecyclerView = new JZTImageRecyclerView(this);
        addView(gpImages, imageRecyclerView);

        // Preselects the record the dialog was opened with and marks it ORIGINAL. Every entry with
        // that uuid gets the flag, and both the reset action and the asterisk in the selected text
        // depend on it.
        String uuid = model.getUuid();
        if(uuid != null){
            for(JSpinnerItem<StringVariantMap> item : model.getPicklistZaehlerCheck()){
                if(uuid.equals(StringVariantMapHelper.getString(item.getContent(), "uuid", ""))){
                    item.getContent().set("ORIGINAL", new Variant("t"));
                    spZAlt.setSelectedObject(item);
                    model.setLastSelectedItem(item);
                    setInfo(item.getContent());
                }
            }
        }

        showHideActionMenu(true);
    }

    /**********************************************************************************************/
    private void setInfo(StringVariantMap entry) {
        // Clears the previous meter's images first; model.loadImageList refills them through
        // imageListLoaded for records that have info.
        imageRecyclerView.init(null);
        gpImages.setVisibility(View.GONE);
        // Online lookup needs a record to query, so it is shown only for a non-null entry.
        spZAlt.showHideRightMenuItem(R.id.action_load_online, entry != null);
        if (entry == null) {
            tvAufgabe.setVisibility(View.GONE);
            spAufgabe.setVisibility(View.GONE);
            tvBildSituation.setVisibility(View.GONE);
            tvBildAblesung.setVisibility(View.GONE);
            tvInfo.setVisibility(View.GONE);
            etEndstand.setVisibility(View.GONE);
            etMassnahme.setVisibility(View.GONE);
        } else {
            ResourceHelper r = ResourceHelper.getInstance();
            // NOINFO means an unknown meter. All inputs are shown under a warning, and spAufgabe
            // becomes visible so the user must pick the task.
            if (entry.has_key("NOINFO")) {
                etEndstand.setVisibility(View.VISIBLE);
                etInfo.setVisibility(View.VISIBLE);
                etMassnahme.setVisibility(View.VISIBLE);
                tvBildSituation.setVisibility(View.VISIBLE);
                tvBildAblesung.setVisibility(View.VISIBLE);
                tvInfo.setVisibility(View.VISIBLE);

                JSpanBuilder builder = new JSpanBuilder();
                builder.appendWithLineBreak("ACHTUNG: Keine Informationen verfügbar", new ForegroundColorSpan(Color.RED));
                builder.append("Bitte die Zählernummer überprüfen bzw. online abfragen");
                tvInfo.setText(builder.build());

                tvAufgabe.setVisibility(View.GONE);
                spAufgabe.setVisibility(View.VISIBLE);
                gpInfo.setVisibility(View.VISIBLE);
                gpInfo.setTitle("Info");
            } else {
                String zznr = StringVariantMapHelper.getString(entry, "zaehler_nr", "-1");
                String info = StringVariantMapHelper.getString(entry, "eichjahr", "-1");
                model.loadImageList(entry);
                // CREATION records have no fixed task and let the user choose one. Other records
                // show their stored task as text, with 99 passed as the default when aufgabe is
                // missing.
                if (entry.has_key("CREATION")) {
                    tvAufgabe.setVisibility(View.GONE);
                    spAufgabe.setVisibility(View.VISIBLE);
                } else {
                    JSpanBuilder builder = new JSpanBuilder();
                    int aufgabe = StringVariantMapHelper.getInt(entry, "aufgabe", 99);
                    builder.append(model.getAufgabenText(aufgabe), new ForegroundColorSpan(r.colorPrimary), new AbsoluteSizeSpan(r.dimenLarge), new StyleSpan(Typeface.BOLD));
                    tvAufgabe.setText(builder.build());
                    tvAufgabe.setVisibility(View.VISIBLE);
                    spAufgabe.setVisibility(View.GONE);
                }

                // funkablesung "1" appends " - Funkzähler" before the closing parenthesis of the
                // flow text. Any other value only closes the parenthesis, so durchfluss "2.5"
                // gives " (2.5 m³/h )".
                String fa = " - Funkzähler)";
                if (!StringVariantMapHelper.getString(entry, "funkablesung", "0").equals("1")) {
                    fa = ")";
                }

                String durchfluss = " (" + StringVariantMapHelper.getString(entry, "durchfluss", "-1") + " m³/h " + fa;
                JSpanBuilder builder = new JSpanBuilder();
                builder.appendWithSpace("Info: " + StringVariantMapHelper.getSeparatedString(entry, "zaehler_nr", ""));
                builder.append(durchfluss, JSpanBuilder.getColorSpan(R.color.gray));
                gpInfo.setTitle(builder.build());
                gpInfo.setVisibility(View.VISIBLE);

                builder = new JSpanBuilder();
                String testermin = StringVariantMapHelper.getString(entry, "termin", "0");
                // Termin "0" is the default for a missing appointment, and the line is then
                // skipped.
                if (!testermin.equals("0")) {
                    builder.appendWithLineBreak("Termin: " + testermin, new AbsoluteSizeSpan(r.dimenSmall));
                }
                String adresse = StringVariantMapHelper.getString(entry, "adresse", "Keine Adresse");
                builder.appendWithLineBreak(adresse, new AbsoluteSizeSpan(r.dimenSmall), new ForegroundColorSpan(Color.RED));
                builder.appendWithSpace(StringVariantMapHelper.getString(entry, "name", ""), new ForegroundColorSpan(r.colorPrimary));
                builder.appendWithLineBreak("(" + StringVariantMapHelper.getString(entry, "kontonummer", "") + ")", new ForegroundColorSpan(r.colorGray));
                // "0" is the fallback for a missing reading date. Otherwise a line like "letzter
                // Stand: <date> (1200m³)" is added.
                String altAblesung = StringVariantMapHelper.getDateFromInt(entry, "letzte_ablesung", "0");
                if (!altAblesung.equals("0")) {
                    String es = StringVariantMapHelper.getString(entry, "letzter_stand", "0") + "m³";
                    builder.appendWithLineBreak("letzter Stand: " + altAblesung + " (" + es + ")");
                }
                builder.append("letzte Eichung: " + StringVariantMapHelper.getString(entry, "eichjahr", "-1"));

                tvInfo.setText(builder.build());
                tvInfo.setVisibility(View.VISIBLE);

                // Prefills the fields from the record, so values written by an earlier save of the
                // same record reappear.
                etEndstand.setText(StringVariantMapHelper.getString(entry, "a_endstand", ""));
                etEndstand.setVisibility(View.VISIBLE);

                etInfo.setText(StringVariantMapHelper.getString(entry, "info", ""));
                etInfo.setVisibility(View.VISIBLE);

                etMassnahme.setText(StringVariantMapHelper.getString(entry, "massnahme", ""));
                etMassnahme.setVisibility(View.VISIBLE);

                tvBildSituation.setVisibility(View.VISIBLE);
                tvBildAblesung.setVisibility(View.VISIBLE);
                gpInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    /**********************************************************************************************/
    private void refillData() {
        // Refreshes the picker list from the model and recolors the filter menu item to match the
        // current setting.
        spZAlt.getAdapter().reloadList();
        toggleFilterIndicator();
    }

    /**********************************************************************************************/
    private void toggleFilterIndicator() {
        // The accent color marks an active check filter, and the primary color marks an inactive
        // one.
        if (!model.getSettings().useFilterCheck()) {
            spZAlt.setRightMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
        } else {
            spZAlt.setRightMenuItemTexctColor(R.id.action_filter, R.color.colorAccent);
        }
    }

    /**********************************************************************************************/
    private void openZInputDialog(){
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        builder.setTitle("Zählernummer eingeben");
        View view = getLayoutInflater().inflate(R.layout.alertdialog_enter_meter_number, null);
        builder.setView(view);
        JEditText etZnr = view.findViewById(R.id.etZNr);
        etZnr.setInputType(InputType.TYPE_CLASS_NUMBER);
        JCheckbox cbInfo = view.findViewById(R.id.cbInfo);
        cbInfo.setChecked(true);
        builder.setNegativeButton(R.string.b_cancel, null);
        // A null listener still creates the button. The real listener is attached in onShow, so
        // invalid input keeps the dialog open instead of the default auto-dismiss.
        builder.setPositiveButton(R.string.b_ok, null);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlgInterface) {
                Button addButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        String zaehlerNr = etZnr.getString();
                        // Input that is empty or shorter than five characters is rejected with a
                        // toast. For example, "1234" fails, while "12345" goes to the model
                        // together with the info checkbox state, which is checked by default.
                        if(zaehlerNr.isEmpty()){
                            JToast.showToast("Bitte Zählernummer eingeben", false);
                        } else if(zaehlerNr.length() < 5){
                            JToast.showToast("Zählernummer zu kurz", false);
                        } else {
                            showLoading(true);
                            model.addMeterToCheck(zaehlerNr, cbInfo.isChecked());
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**********************************************************************************************/
    private void openConfirmDialog(int aufgabe){
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        builder.setTitle("Eingaben überprüfen");
        builder.setTitleSubtitle(model.getAufgabenText(aufgabe));
        View view = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);
        builder.setView(view);
        // The save listener is attached in onShow, replacing the button's default dismiss
        // handling.
        builder.setPositiveButton("SPEICHERN", null);
        builder.setNegativeButton(R.string.b_cancel, null);


        LinearLayout ll = view.findViewById(R.id.linearLayout);
        // Relies on a selected meter; this dialog is reached only through validate, which back
        // press calls only with a selection.
        StringVariantMap item = (StringVariantMap) spZAlt.getSelectedItem().getContent();

        JSpanBuilder builder2 = new JSpanBuilder();
        JTextView alt = new JTextView(getContext());
        alt.setTitel("Wasserzähler");
        builder2.append(getSeparatedString(StringVariantMapHelper.getString(item, "zaehler_nr", "-1")), new AbsoluteSizeSpan(rs.dimenLarge), new StyleSpan(Typeface.BOLD));
        // NOINFO meters get a not-validated warning under the number.
        if(item.has_key("NOINFO")){
            builder2.appendWithLineBreak("");
            builder2.append("ACHTUNG: Zähler nicht validiert", new ForegroundColorSpan(Color.RED), new AbsoluteSizeSpan(rs.dimenSmall));
        }

        alt.setText(builder2.build());
        addView(ll, alt);

        JTextView neu = new JTextView(getContext());
        neu.setTitel("Zählerstand");
        String stand = etEndstand.getString();
        builder2 = new JSpanBuilder();
        if (stand.isEmpty()) {
            builder2.append("Nicht abgelesen", new ForegroundColorSpan(Color.RED));
        } else {
            builder2.append(stand + " m³");
            // Checks for negative consumption: with letzter_stand "1200" and a reading of "1150",
            // a red warning names the old 1200 m³. NOINFO records skip this check, and a value
            // that does not parse as an int skips the warning silently.
            if (!item.has_key("NOINFO")) {
                try{
                    int altStand = Integer.parseInt(StringVariantMapHelper.getString(item, "letzter_stand", "0"));
                    int neuStand = Integer.parseInt(stand);
                    if(neuStand < altStand){
                        builder2.appendWithLineBreak("");
                        builder2.append("ACHTUNG: Verbrauch ist negativ (" + altStand+ " m³)", new ForegroundColorSpan(Color.RED), new AbsoluteSizeSpan(rs.dimenSmall));
                    }
                }catch(Exception e){
                }
            }
        }
        neu.setText(builder2.build());
        addView(ll, neu);

        // Lists each missing photo in red, looked up by the same view ids used when capturing.
        if(model.getImageFile(R.id.wz_bild_old) == null){
            JTextView ablesung = new JTextView(getContext());
            ablesung.setTitel("Bild Ablseung");
            builder2 = new JSpanBuilder();
            builder2.append("Kein Bild aufgenommen", new ForegroundColorSpan(Color.RED));
            ablesung.setText(builder2.build());
            addView(ll, ablesung);
        }

        if(model.getImageFile(R.id.wz_bild_overview) == null){
            JTextView situation = new JTextView(getContext());
            situation.setTitel("Bild Situation");
            builder2 = new JSpanBuilder();
            builder2.append("Kein Bild aufgenommen", new ForegroundColorSpan(Color.RED));
            situation.setText(builder2.build());
            addView(ll, situation);
        }

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlgInterface) {
                Button addButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        // The confirmed save always passes finish as false.
                        save(aufgabe, false);
                        dialog.dismiss();
                    }
                });

                // Gives the neutral button the same save action as the positive one.
                Button neutraButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        save(aufgabe, false);
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**********************************************************************************************/
    private void save(int aufgabe, boolean finish){
        StringVariantMap item = (StringVariantMap) spZAlt.getSelectedItem().getContent();

        // A visible spAufgabe means the task came from the user. The record then gets a fresh
        // random uuid and the chosen task, and NOINFO records get the defaults eichjahr "-1" and
        // funkablesung "0".
        if (spAufgabe.getVisibility() == View.VISIBLE) {
            StringVariantMapHelper.setString(item, "uuid", UUID.randomUUID().toString());
            StringVariantMapHelper.setString(item, "aufgabe", String.valueOf(aufgabe));
            if (item.has_key("NOINFO")) {
                StringVariantMapHelper.setString(item, "eichjahr", "-1");
                StringVariantMapHelper.setString(item, "funkablesung", "0");
            }
        }

        // Task 2 stores funkablesung "0" regardless of the record's previous value.
        if (aufgabe == 2) {
            StringVariantMapHelper.setString(item, "funkablesung", "0");
        }
        StringVariantMapHelper.setString(item, "massnahme", etMassnahme.getString());
        StringVariantMapHelper.setString(item, "info", etInfo.getString());
        // An empty reading is stored as "-1", and a_datum is set to the current date.
        StringVariantMapHelper.setString(item, "a_endstand", (!etEndstand.isEmpty()) ? etEndstand.getString() : "-1");
        StringVariantMapHelper.setString(item, "a_datum", JDataTypeHelper.getCurrentDate());

        showLoading(true);
        // The result arrives through saveFinished, which opens the follow-up dialog.
        model.save(item, finish);
    }

    /**********************************************************************************************/
    private void validate() {
        // Needs a selected meter, which onCustomBackPressed checks before calling here.
        StringVariantMap entry = (StringVariantMap) spZAlt.getSelectedItem().getContent();
        int aufgabeRB = -1;
        // The task comes from the user's spAufgabe choice when it is visible, and otherwise from
        // the record's aufgabe, with -1 when that is missing.
        if (spAufgabe.getVisibility() == View.VISIBLE) {
            if (spAufgabe.getSelectedItem() == null) {
                JToast.showToast("Bitte eine Aufgabe auswählen", false);
                return;
            }
            aufgabeRB = (int) spAufgabe.getSelectedItem().getContent();
        } else {
            aufgabeRB = StringVariantMapHelper.getInt(entry, "aufgabe", -1);
        }

        // Task 0 needs a reading and a reading photo (wz_bild_old); any other task, including -1,
        // needs a measure text. For example, task 0 with reading "1150" but no photo stops at the
        // photo toast.
        if(aufgabeRB == 0){
            if(etEndstand.isEmpty()){
                JToast.showToast("Bitte einen Zählerstand eingeben", false);
                return;
            } else if(model.getImageFile(R.id.wz_bild_old) == null) {
                JToast.showToast("Bitte ein Zählerbild hinzufügen", false);
                return;
            }
        } else {
            if(etMassnahme.isEmpty()){
                JToast.showToast("Bitte die Maßnahme beschreiben", false);
                return;
            }
        }

        // Only input that passes every check reaches the confirmation dialog.
        openConfirmDialog(aufgabeRB);
    }

    /**********************************************************************************************/
    private void setImage(){
        // The int returned by the model serves as a view id to find the image label for the
        // capture that just finished.
        int imageId = model.setImageFile();
        JTextView textView = (JTextView) getView().findViewById(imageId);
        if(textView != null) {
            File file = model.getImageFile(imageId);
            // The label shows the file name, and the delete/view menu appears, only once the file
            // exists on disk.
            if(file != null && file.exists()) {
                textView.setSmallGrayText(file.getName());
                textView.showHideRightMenu(true);
            }
        }
    }

    /**********************************************************************************************/
    private void requestNewImage(int viewId){
        // createImageFile prepares the target file for this view id, and FileProvider turns it
        // into a content Uri that the camera app can write to.
        Uri imagePath = FileProvider.getUriForFile(getActivity(), JFileProvider.AUTHORITY, model.createImageFile(viewId));
        CurrentUser user = CurrentUser.getInstance();
        // The configured camera package is used only when it is available and enabled for the
        // user; otherwise the generic TakePicture contract lets the system pick a camera.
        if(user.isCamaraPackageAvailable() && user.useCamaraPackage()){
            Intent intent = new Intent();
            intent.setPackage(user.getCamaraPackage());
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imagePath);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            openCameraLauncher.launch(intent);
        } else {
            imageResultLauncher.launch(imagePath);
        }
    }

    /**********************************************************************************************/
    private void addImageTextView(JGroupView gp, JTextView tv) {
        // A click captures a photo for this view id. The right menu deletes or opens the photo and
        // stays hidden until setImage finds a file.
        tv.setCutOff();
        tv.setSmallGrayText("Noch kein Bild aufgenommen");
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestNewImage(tv.getId());
            }
        });

        tv.inflateRightMenu(this,  R.menu.menu_textview_wz_images, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        // Deletes the model's file for this id and resets the label to its empty
                        // state.
                        model.deleteImageFile(tv.getId());
                        tv.setSmallGrayText("Noch kein Bild aufgenommen");
                        tv.showHideRightMenu(false);
                        break;
                    case R.id.action_view:
                        String fileName = model.getFileName(tv.getId());
                        // Opens the image through the share helper in OPEN mode.
                        shareImage("", model.getFileName(tv.getId()), JSharedFile.JShareMode.OPEN);
                        break;
                }
            }
        });
        tv.showHideRightMenu(false);
        gp.addView(tv);
    }

    /**********************************************************************************************/
    private void addImageTextView(JTextView tv) {
        // Same as the overload above, but adds the view directly to ll_content instead of a group.
        tv.setCutOff();
        tv.setSmallGrayText("Noch kein Bild aufgenommen");
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestNewImage(tv.getId());
            }
        });

        tv.inflateRightMenu(this,  R.menu.menu_textview_wz_images, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        model.deleteImageFile(tv.getId());
                        tv.setSmallGrayText("Noch kein Bild aufgenommen");
                        tv.showHideRightMenu(false);
                        break;
                    case R.id.action_view:
                        String fileName = model.getFileName(tv.getId());
                        shareImage("", model.getFileName(tv.getId()), JSharedFile.JShareMode.OPEN);
                        break;
                }
            }
        });
        tv.showHideRightMenu(false);
        addView(tv);
    }

    /**********************************************************************************************/
    public static String getSeparatedString(String s) {
        // Inserts a space after every third character from the left. For example, "1234567" gives
        // "123 456 7", "123456" gives "123 456 " with a trailing space, and "" gives "".
        String um = "";
        int t = 0;
        for (int i = 0; i < s.length(); i++) {
            um = um + s.charAt(i);
            t = t + 1;
            if (t == 3) {
                um = um + " ";
                t = 0;
            }
        }

        return um;
    }

    /**********************************************************************************************/
    @Override
    protected void onCustomBackPressed() {
        // Back press is the save path: without a selected meter it just closes, otherwise it runs
        // validate, which may lead to the confirmation dialog and save.
        if(spZAlt == null || spZAlt.getSelectedItem() == null){
            dismiss();
        } else {
            validate();
        }
    }

    @Override
    public void onFilterChanged(String component) {
        // Only this check component's filter triggers a reload, and the result returns through
        // elementReloaded.
        if(component.equals("MODULE_WOLFSBERG_ZAEHLERCHECK")) {
            showLoading(true);
            model.reloadZaehler();
        }
    }

    @Override
    public void onSyncFinished() {

    }
}
