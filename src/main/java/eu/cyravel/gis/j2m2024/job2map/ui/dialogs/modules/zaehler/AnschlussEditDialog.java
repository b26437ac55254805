/*
 * Builds an editing form for a meter connection: customer data, object data, a new meter with its
 * details, remarks, a privacy-agreement entry and up to three photos. The form is built in code,
 * not from a layout, once the model reports that loading has finished. A new meter can be picked
 * from the model's list of free meters, typed in, or scanned as a barcode, and the model announces
 * the result through a second observable. Photos go to files that the model creates per target
 * view id; after the camera returns, the model reports which view the picture belongs to so that
 * view can show the file name.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.AnschlussEditModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JGroupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnschlussEditDialog extends JDialogFragment implements IK5Zaehlertausch {

    /**
     * Vertical container inside the scroll view; each group view of the form is appended here
     * through addView.
     */
    private LinearLayout ll_content;
    private ScrollView scrollView;

    /**
     * One params object shared by every view added through addView; its margins are set in
     * initViews, so views must not be added before initViews has run.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    public AnschlussEditModel model;

    private JEditText etKonto, etName, etAdresse, etObjektAdresse, etEmail, etAnmerkung, etGst;

    private JTextView tvGeb, tvDatenschutz, tvBilDok, tvBildUeb, tvBildNeu;

    private JEditText etAnfangsstand;
    private JSpinner spZNeu, spEichjahrNeu, spDurchflussNeu;
    private JEditText etStellenNeu;
    private JCheckbox cbFunkNeu;

    /**
     * Registered in initViews, because result launchers must be registered before the fragment is
     * started; each one is used later from click handlers.
     */
    private ActivityResultLauncher openCameraLauncher, imageResultLauncher, newScanLauncher;

    private ResourceHelper rs = ResourceHelper.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain ll_content and content_view, which initViews looks up.
        return getLayoutInflater().inflate(R.layout.dialog_elementinfo, container, false);
    }


    @Override
    protected void clearViews() {
        ll_content = null;
        etName = null;
        etAdresse = null;
        etKonto = null;
        tvGeb = null;
        scrollView = null;
    }

    @Override
    protected void initViews(View view_) {
        ll_content = view_.findViewById(R.id.ll_content);
        scrollView = view_.findViewById(R.id.content_view);
        Resources r = getResources();
        // Converts 24 dp and 8 dp to pixels for the current screen, giving 24 dp side margins and
        // an 8 dp top margin to every view added through addView.
        int dp24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int dp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        ((LinearLayout.LayoutParams)layoutParams).setMargins(dp24, dp8, dp24, 0);
        // Result path for a chosen external camera app started with an explicit intent; only
        // RESULT_OK counts as a picture taken.
        openCameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) setImage();
                else model.deleteImageTempFile();
                hideShowAllDialogs(false);
            }
        });

        // Fallback path using the platform TakePicture contract, which reports success as a
        // Boolean instead of a result code.
        imageResultLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {
                    hideShowAllDialogs(false);
                    if (result) setImage();
                    else model.deleteImageTempFile();
                }
            });

        // Handles barcode scanner results; the contents are null when the scan is cancelled, and
        // then nothing happens.
        newScanLauncher = registerForActivityResult(new ScanContract(),
                new ActivityResultCallback<ScanIntentResult>() {
                    @Override
                    public void onActivityResult(ScanIntentResult result) {
                        if (result.getContents() != null) {
                            // keep only the digits of the scanned code
                            Matcher matcher = Pattern.compile("\\d").matcher(result.getContents());
                            // Example: a scan of "ZN-12 345 678" yields "12345678", eight digits,
                            // so it is passed to the model; "AB-123" yields "123" and is rejected
                            // by the length check below.
                            String zNr = "";
                            while (matcher.find()) zNr += matcher.group();
                            // Six digits or fewer are refused, while typed input in
                            // openZInputDialog needs only five.
                            if (zNr.length() <= 6) JToast.showToast("Keine gültige Zählernummer", false);
                            else {
                                // The loading indicator stays visible until the newMeterLoaded
                                // observer reacts to the model's answer.
                                showLoading(true);
                                model.addNewMeter(zNr);
                            }
                        }
                    }
                });


    }

    @Override
    protected void onWorkspaceLoaded() {
        // fillData runs only after the model has finished loading, because it reads the free
        // meters, calibration years and flow sizes from the model; false is ignored.
        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {
                if (loaded) {
                    fillData();
                    showLoading(false);
                }
            }
        });

        // Receives meters added by typing or scanning; spZNeu must already exist, which holds
        // because the model is asked only from controls that fillData creates.
        model.newMeterLoaded.observe(this, new Observer<JSpinnerItem<StringVariantMap>>() {
            @Override
            public void onChanged(JSpinnerItem<StringVariantMap> spinnerItem) {
                if (spinnerItem != null) {
                    // The NEW key marks a meter that is not yet in the spinner list; removing it
                    // after adding keeps the same item from being appended twice.
                    if (spinnerItem.getContent().has_key("NEW")) {
                        spZNeu.getAdapter().addItemAtEnd(spinnerItem);
                        spinnerItem.getContent().del("NEW");
                    }
                    spZNeu.setSelectedObject(spinnerItem);
                    setInfoNeu(spinnerItem);
                    showLoading(false);
                    // Resetting to null means an observer that subscribes again only gets null,
                    // which it ignores, so the meter is not processed twice.
                    model.newMeterLoaded.setValue(null);
                }
            }
        });
    }

    @Override
    protected void createModel() {
        // Scoped to this fragment, so the same model instance is kept across configuration changes
        // of the fragment.
        model = new ViewModelProvider(this).get(AnschlussEditModel.class);
    }


    /**
     * Creates four groups (customer, object, connection, general) and their fields in display
     * order, all bound to the scroll view.
     */
    private void fillData() {
        // Top padding that separates every group after the first from the one above it.
        int dimen = (int) ResourceHelper.getPixFromDp(getResources().getDimensionPixelOffset(R.dimen.dimen8));

        // Kunden Daten
        JGroupView jgvKundendaten = new JGroupView(getContext());
        jgvKundendaten.setTitle("Kunde");
        jgvKundendaten.setScrollView(scrollView);
        addView(jgvKundendaten);

        etKonto = new JEditText(getContext());
        etKonto.setInputType(InputType.TYPE_CLASS_NUMBER);
        etKonto.setTitel("Kontonummer");
        // The search menu is attached with an empty handler, so tapping it has no effect.
        etKonto.inflateRightMenu(this, R.menu.menu_single_search_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem menuItem) {

            }
        });
        jgvKundendaten.addView(etKonto);

        etName = new JEditText(getContext());
        etName.setInputType(InputType.TYPE_CLASS_TEXT);
        etName.setTitel("Name");
        jgvKundendaten.addView(etName);

        tvGeb = new JTextView(getContext());
        tvGeb.setTitel("Geburtsdatum");
        tvGeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker reports a zero-based month, which Calendar.set also expects, so no
                // adjustment is needed.
                DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.DatePickerTheme);
                dialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        Calendar calSel = Calendar.getInstance();
                        calSel.set(year, month, day, 0, 0);
                        // Example: year 1980, month 4, day 7 gives "1980 May 07" in an English
                        // default locale; the month abbreviation follows the device's default
                        // locale.
                        tvGeb.setText(new SimpleDateFormat("yyyy MMM dd").format(calSel.getTime()));
                    }
                });
                dialog.setTitle("Geburtsdatum");
                dialog.show();
            }
        });
        jgvKundendaten.addView(tvGeb);

        etAdresse = new JEditText(getContext());
        etAdresse.setInputType(InputType.TYPE_CLASS_TEXT);
        etAdresse.setTitel("Wohnanschrift");
        jgvKundendaten.addView(etAdresse);

        // Objektdaten
        JGroupView jgvObjektdaten = new JGroupView(getContext());
        jgvObjektdaten.setScrollView(scrollView);
        jgvObjektdaten.setTitle("Objekt");
        jgvObjektdaten.setPadding(0, dimen, 0, 0);
        addView(jgvObjektdaten);

        etObjektAdresse = new JEditText(getContext());
        etObjektAdresse.setTitel("Objekt Adresse");
        etObjektAdresse.setInputType(InputType.TYPE_CLASS_TEXT);
        jgvObjektdaten.addView(etObjektAdresse);

        etGst = new JEditText(getContext());
        etGst.setTitel("KG / GSTNR");
        etGst.setInputType(InputType.TYPE_CLASS_TEXT);
        jgvObjektdaten.addView(etGst);

        // Anschluss Daten
        JGroupView jgvWasserzähler = new JGroupView(getContext());
        jgvWasserzähler.setScrollView(scrollView);
        jgvWasserzähler.setTitle("Anschluss");
        jgvWasserzähler.setPadding(0, dimen, 0, 0);
        addView(jgvWasserzähler);

        // NEU
        spZNeu = new JSpinner(getContext());
        spZNeu.setTitle(JSpanBuilder.getLargeTitleSpan("Neuer Zähler"));
        // The adapter starts with the model's free meters and a placeholder hint text; each item's
        // content is a map with keys such as zaehler_nr, fabrikat, durchfluss and stellen.
        JSpinnerAdapter<StringVariantMap> zaehlerAdapter = new JSpinnerAdapter(getContext(), R.string.sp_i_select_meter, model.getFreieZaehler(), new JSpinnerAdapter.JSpinnerConfig<StringVariantMap>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<StringVariantMap> item) {
                // Selected-item text: the meter number in large size, then, unless the item has
                // the NOINFO key, a second small line in the primary color.
                StringVariantMap smap = item.getContent();
                JSpanBuilder span = new JSpanBuilder();
                span.append(StringVariantMapHelper.getSeparatedString(smap, "zaehler_nr", "-1"), new AbsoluteSizeSpan(rs.dimenLarge));
                if (!smap.has_key("NOINFO")) {
                    span.appendWithLineBreak("");
                    // A missing fabrikat counts as "0"; any other value adds the "Funkzähler - "
                    // prefix. Example: durchfluss "2.5" and stellen "5" give "2.5 m³/h - 5
                    // Stellen", with -1 and 5 used when a key is absent.
                    if (!StringVariantMapHelper.getString(smap, "fabrikat", "0").equals("0"))
                        span.append("Funkzähler - ", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                    span.append(StringVariantMapHelper.getString(smap, "durchfluss", "-1") + " m³/h - " +
                            StringVariantMapHelper.getString(smap, "stellen", "5") + " Stellen",
                            new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                }
                return span.build();
            }

            @Override
            public CharSequence getText(JSpinnerItem<StringVariantMap> item) {
                // List-row text, the same as getSelectedText except that the number is bold rather
                // than large.
                StringVariantMap smap = item.getContent();
                JSpanBuilder span = new JSpanBuilder();
                span.append(StringVariantMapHelper.getSeparatedString(smap, "zaehler_nr", "-1"), new StyleSpan(Typeface.BOLD));
                if (!smap.has_key("NOINFO")) {
                    span.appendWithLineBreak("");
                    if (!StringVariantMapHelper.getString(smap, "fabrikat", "0").equals("0"))
                        span.append("Funkzähler - ", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                    span.append(StringVariantMapHelper.getString(smap, "durchfluss", "-1") + " m³/h - " +
                            StringVariantMapHelper.getString(smap, "stellen", "5") + " Stellen",
                            new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                }
                return span.build();
            }

            @Override
            public boolean validate(JSpinnerItem<StringVariantMap> item, String filter) {
                if (item.getText().toLowerCase().startsWith(filter)) return true;
                if (item.getText().toLowerCase().endsWith(filter)) return true;
                if (item.getText().toLowerCase().endsWith(new StringBuffer(filter).reverse().toString())) return true;
                return false;
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<StringVariantMap> item) { return null;}
        }, false, true);
        jgvWasserzähler.addView(spZNeu);
        spZNeu.setAdapter(zaehlerAdapter);
        // The right menu offers manual entry and scanning; reset and online loading are hidden
        // just below.
        spZNeu.inflateRightMenu(this, R.menu.menu_spinner_meter_old, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_new) {
                    openZInputDialog();
                } else if (itemId == R.id.action_scan) {
                    newScanLauncher.launch(new ScanOptions());
                }
            }
        });
        spZNeu.showHideRightMenuItem(R.id.action_reset, false);
        spZNeu.showHideRightMenuItem(R.id.action_scan, true);
        spZNeu.showHideRightMenuItem(R.id.action_load_online, false);

        // The fields below stay hidden until a meter is selected, when setInfoNeu decides which of
        // them appear; the starting reading defaults to 1.
        etAnfangsstand = new JEditText(getContext());
        etAnfangsstand.setTitel("Anfangsstand");
        etAnfangsstand.setText("1");
        etAnfangsstand.setInputType(InputType.TYPE_CLASS_NUMBER);
        etAnfangsstand.setVisibility(View.GONE);
        jgvWasserzähler.addView(etAnfangsstand);

        spEichjahrNeu = new JSpinner(getContext());
        spEichjahrNeu.setTitle("Eichjahr");
        spEichjahrNeu.setAdapter(new JSpinnerAdapter(getContext(), R.string.sp_select_eichjahr, model.getEichjahrListe(), false, false));
        spEichjahrNeu.setVisibility(View.GONE);
        jgvWasserzähler.addView(spEichjahrNeu);

        etStellenNeu = new JEditText(getContext());
        etStellenNeu.setTitel("Anzahl der Stellen");
        etStellenNeu.setInputType(InputType.TYPE_CLASS_NUMBER);
        etStellenNeu.setVisibility(View.GONE);
        // Limits the digit count to at most two characters.
        etStellenNeu.setMaxLength(2);
        jgvWasserzähler.addView(etStellenNeu);

        spDurchflussNeu = new JSpinner(getContext());
        spDurchflussNeu.setTitle("Durchfluss Größe");
        spDurchflussNeu.setAdapter(new JSpinnerAdapter(getContext(), R.string.sp_select_ducrchflussgroesse, model.getDurchflussListe(), false, false));
        spDurchflussNeu.setVisibility(View.GONE);
        jgvWasserzähler.addView(spDurchflussNeu);

        cbFunkNeu = new JCheckbox(getContext());
        cbFunkNeu.setTitle("Funkzähler");
        cbFunkNeu.setSubtitle("Zähler ist ein Funkzähler");
        cbFunkNeu.setVisibility(View.GONE);
        jgvWasserzähler.addView(cbFunkNeu);

        tvBildNeu = new JTextView(getContext());
        tvBildNeu.setLargeTitle("Bild Zähler");
        tvBildNeu.setId(R.id.wz_bild_new);
        tvBildNeu.setVisibility(View.GONE);
        // The view id set just above is what requestNewImage passes to the model and what setImage
        // later looks up to show the file name.
        addImageTextView(jgvWasserzähler, tvBildNeu);

        spZNeu.setOnItemSelectListener(new JOnItemSelectListener<StringVariantMap>() {
            @Override
            public void onItemSelected(View parent, int position, JSpinnerItem<StringVariantMap> item) {
                setInfoNeu(item);
            }
        });

        // Allgemeines
        JGroupView jgvAllgemein = new JGroupView(getContext());
        jgvAllgemein.setScrollView(scrollView);
        jgvAllgemein.setTitle("Allgemein");
        jgvAllgemein.setPadding(0, dimen, 0, 0);
        addView(jgvAllgemein);

        etAnmerkung = new JEditText(getContext());
        etAnmerkung.setLines(4);
        etAnmerkung.setTitel("Anmerkung");
        jgvAllgemein.addView(etAnmerkung);

        tvDatenschutz = new JTextView(getContext());
        tvDatenschutz.setLargeTitle("Datenschutzvereinbarung");
        tvDatenschutz.setText("Noch nicht unterzeichnet");
        jgvAllgemein.addView(tvDatenschutz);
        tvDatenschutz.inflateRightMenu(this, R.menu.menu_single_mail_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem menuItem) {
                // The privacy-agreement menu checks that a meter is selected and that it is marked
                // as a radio meter, and reports the first failed check as a toast.
                if (spZNeu.getSelectedItem() == null) JToast.showToast("Kein Zähler ausgewählt", false);
                else if (cbFunkNeu.isChecked() == false) JToast.showToast("Neuer Zähler ist kein Funkzähler", false);
            }
        });

        tvBildUeb = new JTextView(getContext());
        tvBildUeb.setLargeTitle("Bild Übersicht");
        tvBildUeb.setId(R.id.wz_bild_overview);
        addImageTextView(jgvAllgemein, tvBildUeb);

        tvBilDok = new JTextView(getContext());
        tvBilDok.setLargeTitle("Bild Dokument");
        tvBilDok.setId(R.id.wz_bild_document);
        addImageTextView(jgvAllgemein, tvBilDok);
    }


    /**
     * Called both on user selection and when a new meter arrives from the model; it shows the
     * starting reading, radio checkbox and photo entry in every case.
     */
    private void setInfoNeu(JSpinnerItem<StringVariantMap> item) {
        etAnfangsstand.setVisibility(View.VISIBLE);
        StringVariantMap smap = item.getContent();
        // A NOINFO item carries no technical data, so calibration year, digit count and flow size
        // must be entered by hand and are shown.
        if (smap.has_key("NOINFO")) {
            spEichjahrNeu.setVisibility(View.VISIBLE);
            etStellenNeu.setVisibility(View.VISIBLE);
            spDurchflussNeu.setVisibility(View.VISIBLE);
        } else {
            spEichjahrNeu.setVisibility(View.GONE);
            etStellenNeu.setVisibility(View.GONE);
            spDurchflussNeu.setVisibility(View.GONE);
            // Only the fabrikat value "F01" checks the box; in the NOINFO case the checkbox keeps
            // whatever state it had before.
            cbFunkNeu.setChecked(StringVariantMapHelper.getString(smap, "fabrikat", "0").equals("F01"));
        }
        cbFunkNeu.setVisibility(View.VISIBLE);
        tvBildNeu.setVisibility(View.VISIBLE);
    }


    private void openZInputDialog() {
        JAlertDialogBuilder dialogBuilder = new JAlertDialogBuilder(getContext());
        dialogBuilder.setTitle("Zählernummer eingeben");
        View v = getLayoutInflater().inflate(R.layout.alertdialog_enter_meter_number, null);
        dialogBuilder.setView(v);
        final JEditText etZnr = v.findViewById(R.id.etZNr);
        etZnr.setInputType(InputType.TYPE_CLASS_NUMBER);
        JCheckbox cbInfo = v.findViewById(R.id.cbInfo);
        cbInfo.setVisibility(View.GONE);
        // The OK button gets no listener here; a button set on the builder dismisses the dialog on
        // click, so its listener is replaced in onShow to keep the dialog open on invalid input.
        dialogBuilder.setNegativeButton(R.string.b_cancel, null);
        dialogBuilder.setPositiveButton(R.string.b_ok, null);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The positive button exists only once the dialog is shown, which is why this is
                // done in the show listener.
                Button buttonOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Example: an empty field shows a prompt, "1234" is too short, "12345" is
                        // sent to the model and closes the dialog.
                        String zNr = etZnr.getString();
                        if (zNr.isEmpty()) JToast.showToast("Bitte Zählernummer eingeben", false);
                        else if (zNr.length() < 5) JToast.showToast("Zählernummer zu kurz", false);
                        else {
                            showLoading(true);
                            model.addNewMeter(zNr);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    private void requestNewImage(int imageViewId) {
        // The model creates the target file for the given view id, and FileProvider turns it into
        // a content URI the camera app can write to.
        Uri outpuFileUri = FileProvider.getUriForFile(getActivity(), JFileProvider.AUTHORITY, model.createImageFile(imageViewId));

        CurrentUser currentUser = CurrentUser.getInstance();
        // An explicit camera package is used only when it is both available and switched on for
        // the current user; otherwise the platform default is used through TakePicture.
        if (currentUser.isCamaraPackageAvailable() && currentUser.useCamaraPackage()) {
            Intent intent = new Intent();
            intent.setPackage(currentUser.getCamaraPackage());
            intent.setAction("android.media.action.IMAGE_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outpuFileUri);
            // The camera intent carries the output URI and starts in a separate task; its result
            // comes back through openCameraLauncher.
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            openCameraLauncher.launch(intent);
        } else imageResultLauncher.launch(outpuFileUri);
    }

    private void addImageTextView(JGroupView jgv, JTextView jTextView) {
        // Every photo entry starts in the "no picture yet" state with its menu hidden; setImage
        // shows the menu once a file exists.
        jTextView.setCutOff();
        jTextView.setRedText("Noch kein Bild aufgenommen");
        jTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the entry always starts a new capture for this view's id.
                requestNewImage(jTextView.getId());
            }
        });
        jTextView.inflateRightMenu(this, R.menu.menu_textview_wz_images, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_delete) {
                    // Deleting removes the file through the model and returns the entry to its
                    // empty state with the menu hidden.
                    model.deleteImageFile(jTextView.getId());
                    jTextView.setRedText("Noch kein Bild aufgenommen");
                    jTextView.showHideRightMenu(false);
                } else if (itemId == R.id.action_view) {
                    model.getFileName(jTextView.getId());
                    // Opens the stored picture for this id through shareImage in open mode.
                    shareImage("", model.getFileName(jTextView.getId()), JSharedFile.JShareMode.OPEN);
                }
            }
        });
        jTextView.showHideRightMenu(false);
        jgv.addView(jTextView);
    }


    private void setImage() {
        // The model returns the id of the view whose capture just finished, as recorded in
        // createImageFile.
        int imageViewId = model.setImageFile();
        JTextView jTextView = (JTextView) getView().findViewById(imageViewId);
        if (jTextView != null) {
            File f = model.getImageFile(imageViewId);
            // The entry changes only when the file really exists, so a capture that reported
            // success but wrote nothing leaves the red "no picture" text in place.
            if (f != null && f.exists()) {
                jTextView.setSmallGrayText(f.getName());
                jTextView.showHideRightMenu(true);
            }
        }
    }

    private void addView(View view) {
        // Applies the shared margins before adding, so every top-level group gets the same
        // spacing.
        view.setLayoutParams(layoutParams);
        ll_content.addView(view);
    }

    private void addView(LinearLayout ll, View view) {
        // Same as the overload above, but adds the view to the given layout instead of ll_content.
        view.setLayoutParams(layoutParams);
        ll.addView(view);
    }
}
