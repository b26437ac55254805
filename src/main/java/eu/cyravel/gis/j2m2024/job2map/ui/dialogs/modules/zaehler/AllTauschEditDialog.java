/*
 * Completes a meter exchange: the old meter comes from model.picklistZaehlerTausch and the new one
 * from model.picklistFreieZaehler. Once elementLoaded turns true, fillData builds the whole form
 * in code as groups inside ll_content and preselects the first exchange. Choosing a meter flagged
 * "NOINFO" shows the extra fields that must be typed in by hand. Back runs validate, which opens a
 * confirmation with an optional signed-PDF checkbox. save then writes every value into the old
 * meter's StringVariantMap and passes it to model.save. The model answers through saveFinished,
 * which notifies the module and closes, or through requestProtocol, which opens
 * TauschProtocolDialog for the returned uuid and closes this dialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.AllTauschEditModel;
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
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.util.UUID;

public class AllTauschEditDialog extends JDialogFragment implements IK5Zaehlertausch, OnJComponentListener {

    //region Private Properties ---------------------------------------------------------------

    private ResourceHelper rs = ResourceHelper.getInstance();

    /**
     * Built by createModel from the exchange key passed to getDialog.
     */
    private AllTauschEditModel model;


    //region Views
    private LinearLayout ll_content;
    private LinearLayout linearLayout;

    /**
     * Given to each group through setScrollView.
     */
    private ScrollView scrollView;

    //region ZAlt
    private JSpinner spZAlt;
    private JTextView tvInfoAlt;
    private JEditText etEndstand;
    private JEditText etEichjahrAlt;
    private JEditText etStellenAlt;
    private JTextView tvBildAlt;
    private JCheckbox cbFunkAlt;
    //endregion

    private JTextView tvDatenschutz;
    private JGroupView gpInfo;
    private JGroupView gpImages;
    private JEditText etAnfangsstand;
    private JTextView tvBildNeu;
    private JTextView tvBildUeb;

    //region ZNeu
    private JSpinner spZNeu;
    private JSpinner spEichjahrNeu;
    private JSpinner spDurchflussNeu;
    private JEditText etStellenNeu;
    private JCheckbox cbFunkNeu;
    //endregion

    private JEditText etAnmerkung;
    private JTextView tvBilDok;
    private JZTImageRecyclerView imageRecyclerView;
    //endregion

    //region Results
    private ActivityResultLauncher imageResultLauncher;
    private ActivityResultLauncher newScanLauncher;
    private ActivityResultLauncher openCameraLauncher;
    //endregion

    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    //endregion Private Properties ------------------------------------------------------------


    //region Dialog Core ----------------------------------------------------------------------

    public static AllTauschEditDialog getDialog(String tausch) {

        // The key is stored with putSerializable but read back with getString. This works because
        // a String is Serializable and getString returns any String found under the key.
        AllTauschEditDialog d = new AllTauschEditDialog();
        Bundle args = new Bundle();

        args.putSerializable("TAUSCH", tausch);
        d.setArguments(args);

        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_elementinfo, container, false);
    }

    @Override
    protected void createModel() {
        // getArguments is used without a null check, so the dialog has to be created through
        // getDialog.
        String tausch = getArguments().getString("TAUSCH");
        model = new ViewModelProvider(this, new AllTauschEditModel.AllTauschEditModelFactory(tausch)).get(AllTauschEditModel.class);
    }

    @Override
    protected void clearViews() {
        ll_content = null;
        linearLayout = null;

        // reset ZAlt
        spZAlt = null;
        tvInfoAlt = null;
        etEndstand = null;
        etEichjahrAlt = null;
        etStellenAlt = null;
        tvBildAlt = null;
        cbFunkAlt = null;

        // reset ZNeu
        spZNeu = null;
        spEichjahrNeu = null;
        spDurchflussNeu = null;
        etStellenNeu = null;
        cbFunkNeu = null;

        imageRecyclerView = null;

        tvDatenschutz = null;
        scrollView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // If the selected old meter carries a non-empty "datenschutz" value, cancelling needs a
        // second confirmation because the signed privacy agreement would be lost. Otherwise the
        // dialog closes at once.
        if (id == R.id.action_cancel) {

            // close dialog
            if (spZAlt.getSelectedItem() == null) {
                dismiss();

            } else {

                if (!StringVariantMapHelper.isEmpty((StringVariantMap) spZAlt.getSelectedItem().getContent(), "datenschutz")) {
                    openDatenschutzDismissDialog();

                } else {
                    dismiss();
                }
            }
            return true;

        } else if (id == R.id.action_edit_geometry) {

            // start edit geometry mode
            if (spZAlt.getSelectedItem() != null) {
                // Hands the old meter's map to the map fragment for geometry editing and calls
                // hideShowAllDialogs(true).
                StringVariantMap wz = (StringVariantMap) spZAlt.getSelectedItem().getContent();

                getMapFragment().startWZTCreationMode(wz);
                hideShowAllDialogs(true);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void initViews(View v) {

        ll_content = v.findViewById(R.id.ll_content);
        linearLayout = v.findViewById(R.id.linearLayout);
        scrollView = v.findViewById(R.id.content_view);

        //region Layout stuff
        Resources r = getResources();
        // The margins are 24dp left and right and 8dp on top, converted to pixels; at density 2.0
        // that gives 48 and 16 px. layoutParams is one static object shared by every view added
        // through addView, so all of them get these margins.
        int px1 = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int px2 = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        ((LinearLayout.LayoutParams)layoutParams).setMargins(px1, px2, px1, 0);
        //endregion

        initToolbar("Zählertausch", null);
        initActionMenu(R.menu.dialog_edit, false);
    }

    @Override
    protected void onWorkspaceLoaded() {

        // The form is built only when the emitted value is true; a false value leaves the loading
        // view up.
        model.elementLoaded.observe(this, isEditable -> {
            if (isEditable) {
                fillData();
                showLoading(false);
            }
        });

        // A confirmed save without protocol ends here; with one, the protocol is signed next.
        model.saveFinished.observe(this, sm -> {
            if (sm != null) {
                notifyComponentFilterChanged("MODULE_WOLFSBERG_ZAEHLERTAUSCH");
                dismiss();
            }
        });
        model.requestProtocol.observe(this, uuid -> {
            if (uuid != null) {
                // The protocol dialog receives the uuid from the model, and this dialog closes
                // right after showing it.
                TauschProtocolDialog.getDialog(uuid).show(fragmentManager, TauschProtocolDialog.class.getName());
                dismiss();
            }
        });
    }

    @Override
    protected void onCustomBackPressed() {
        // spZAlt is still null until fillData has run, so back pressed before the form exists
        // simply closes the dialog.
        if (spZAlt == null || spZAlt.getSelectedItem() == null) {
            dismiss();
        } else {
            validate();
        }
    }

    //endregion Dialog Core -------------------------------------------------------------------


    //region Private Methods ------------------------------------------------------------------
    
    //region Data Functions
    private void refillData() {
        // Reloads the old-meter list through its adapter.
        spZAlt.getAdapter().reloadList();
        toggleFilterIndicator();
    }

    private void fillData() {
        // px becomes the top padding of each group created by addGroup.
        int px = (int) ResourceHelper.getPixFromDp(getResources().getDimensionPixelOffset(R.dimen.dimen8));

        // region Ausbau: the spinner starts on the exchange being edited (index 0)
        JGroupView gpAlt = addGroup("Ausbau", px);
        spZAlt = new JSpinner(getContext());
        spZAlt.setTitle("Alter Zähler");
        spZAlt.setAdapter(new JSpinnerAdapter<>(getContext(), R.string.sp_i_select_meter, model.picklistZaehlerTausch, false, true));
        gpAlt.addView(spZAlt);
        // A length of 0 leaves Endstand unlimited; Eichjahr is capped at 4 digits and the number
        // of digits at 2.
        etEndstand = addNumberInput(gpAlt, "Endstand", 0);
        etEichjahrAlt = addNumberInput(gpAlt, "Eichjahr", 4);
        etStellenAlt = addNumberInput(gpAlt, "Anzahl der Stellen", 2);
        cbFunkAlt = new JCheckbox(getContext());
        cbFunkAlt.setTitle("Funkzähler");
        cbFunkAlt.setSubtitle("Alter Zähler ist ein Funkzähler");
        gpAlt.addView(cbFunkAlt);
        // Every new old-meter selection refreshes the NOINFO fields and reloads Endstand and
        // Anmerkung from that meter.
        spZAlt.setOnItemSelectListener((view, index, item) -> setInfoAlt((StringVariantMap) item.getContent()));
        // endregion

        // region Einbau
        JGroupView gpNeu = addGroup("Einbau", px);
        spZNeu = new JSpinner(getContext());
        spZNeu.setTitle("Neuer Zähler");
        spZNeu.setAdapter(new JSpinnerAdapter<>(getContext(), R.string.sp_i_select_meter, model.picklistFreieZaehler, false, true));
        gpNeu.addView(spZNeu);
        etAnfangsstand = addNumberInput(gpNeu, "Anfangsstand", 0);
        spEichjahrNeu = new JSpinner(getContext());
        spEichjahrNeu.setTitle("Eichjahr");
        spEichjahrNeu.setAdapter(new JSpinnerAdapter<>(getContext(), R.string.sp_select_eichjahr, model.eichjahrListe, false, false));
        // The Eichjahr spinner, the digit count and the flow-size spinner stay hidden until
        // setInfoNeu sees a new meter flagged NOINFO.
        spEichjahrNeu.setVisibility(View.GONE);
        gpNeu.addView(spEichjahrNeu);
        etStellenNeu = addNumberInput(gpNeu, "Anzahl der Stellen", 2);
        etStellenNeu.setVisibility(View.GONE);
        spDurchflussNeu = new JSpinner(getContext());
        spDurchflussNeu.setTitle("Durchfluss Größe");
        spDurchflussNeu.setAdapter(new JSpinnerAdapter<>(getContext(), R.string.sp_select_ducrchflussgroesse, model.durchflussListe, false, false));
        spDurchflussNeu.setVisibility(View.GONE);
        gpNeu.addView(spDurchflussNeu);
        cbFunkNeu = new JCheckbox(getContext());
        cbFunkNeu.setTitle("Funkzähler");
        cbFunkNeu.setSubtitle("Neuer Zähler ist ein Funkzähler");
        gpNeu.addView(cbFunkNeu);
        // save() takes no pictures, so the picture entry is not shown; setInfoNeu only toggles it
        tvBildNeu = new JTextView(getContext());
        spZNeu.setOnItemSelectListener((view, index, item) -> setInfoNeu(item));
        // endregion

        JGroupView gpAllgemein = addGroup("Allgemein", px);
        etAnmerkung = new JEditText(getContext());
        etAnmerkung.setLines(4);
        etAnmerkung.setTitel("Anmerkung");
        gpAllgemein.addView(etAnmerkung);

        // Index 0 must exist, otherwise get(0) throws. setInfoAlt is also called directly here, so
        // the fields match the first exchange.
        JSpinnerItem<StringVariantMap> tausch = model.picklistZaehlerTausch.get(0);
        spZAlt.setSelectedObject(tausch);
        setInfoAlt(tausch.getContent());
        // The starting reading falls back to "1" when the exchange has no t_anfangsstand yet.
        etAnfangsstand.setText(StringVariantMapHelper.getString(tausch.getContent(), "t_anfangsstand", "1"));
        // save writes t_zaehler_nr, so an exchange saved before preselects the first free meter.
        // That needs picklistFreieZaehler to hold at least one entry.
        if (tausch.getContent().has_key("t_zaehler_nr")) {
            spZNeu.setSelectedObject(model.picklistFreieZaehler.get(0));
            setInfoNeu(model.picklistFreieZaehler.get(0));
        }
        // The action menu appears only once the form exists, so its actions find spZAlt filled in.
        showHideActionMenu(true);
    }

    /**
     * Each group starts expanded, is padded px on top, and is appended to ll_content with the
     * shared layoutParams.
     */
    private JGroupView addGroup(String title, int px) {
        JGroupView group = new JGroupView(getContext());
        group.setTitle(title);
        group.setScrollView(scrollView);
        group.setPadding(0, px, 0, 0);
        group.expan(true);
        addView(group);
        return group;
    }

    private JEditText addNumberInput(JGroupView parent, String title, int maxLength) {
        JEditText et = new JEditText(getContext());
        et.setTitel(title);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        // maxLength 0 means no length limit.
        if (maxLength > 0) et.setMaxLength(maxLength);
        parent.addView(et);
        return et;
    }

    /** The old meter's own fields are entered only for a meter without information ("NOINFO"). */
    private void setInfoAlt(StringVariantMap map) {
        // For example, a map containing "NOINFO" makes all three fields VISIBLE. Endstand and
        // Anmerkung are overwritten on every call, with an empty text when the key is missing, so
        // typed values are lost when the selection changes.
        int noInfo = map.has_key("NOINFO") ? View.VISIBLE : View.GONE;
        etEichjahrAlt.setVisibility(noInfo);
        etStellenAlt.setVisibility(noInfo);
        cbFunkAlt.setVisibility(noInfo);
        etEndstand.setText(StringVariantMapHelper.getString(map, "t_endstand", ""));
        etAnmerkung.setText(StringVariantMapHelper.getString(map, "info", ""));
    }
    
    private void setInfoNeu(JSpinnerItem<StringVariantMap> defItem) {
        // The starting reading, the radio checkbox and the picture entry are shown for every new
        // meter.
        etAnfangsstand.setVisibility(View.VISIBLE);

        StringVariantMap content = defItem.getContent();
        if(content.has_key("NOINFO")) {
            spEichjahrNeu.setVisibility(View.VISIBLE);
            etStellenNeu.setVisibility(View.VISIBLE);
            spDurchflussNeu.setVisibility(View.VISIBLE);
        } else {
            spEichjahrNeu.setVisibility(View.GONE);
            etStellenNeu.setVisibility(View.GONE);
            spDurchflussNeu.setVisibility(View.GONE);

            // For a known meter, the radio checkbox is preset: checked only when fabrikat equals
            // "F01". A missing fabrikat reads as "0" and leaves it unchecked. For a NOINFO meter
            // the checkbox keeps its current state.
            cbFunkNeu.setChecked(StringVariantMapHelper.getString(content, "fabrikat", "0").equals("F01"));
        }
        cbFunkNeu.setVisibility(View.VISIBLE);
        tvBildNeu.setVisibility(View.VISIBLE);
    }

    //endregion Data Functions
    
    //region Image handling
    private void requestNewImage(int imgId) {
    }

    private void setImage(int id) {
    }

    private void setImage() {
    }

    private void addImageTextView(JGroupView parent, JTextView tv) {
    }

    private void addImageTextView(JTextView tv) {
    }

    //endregion Image handling
    
    //region Dialog Functions
    /** Checks the fields save() reads, in display order, and stops at the first gap with a toast. */
    private void validate() {
        // Checks run in form order, old meter first, and only the first gap is reported.
        if (etEndstand.isEmpty()) {
            JToast.showToast("Bitte einen Endstand eingeben", false);
            return;
        }
        // A NOINFO old meter needs its Eichjahr and digit count, because save reads them only in
        // that case.
        if (((StringVariantMap) spZAlt.getSelectedItem().getContent()).has_key("NOINFO") && (etEichjahrAlt.isEmpty() || etStellenAlt.isEmpty())) {
            JToast.showToast("Bitte Eichjahr und Stellenanzahl des alten Zählers eingeben", false);
            return;
        }
        if (spZNeu.getSelectedItem() == null) {
            JToast.showToast("Bitte neuen Zähler auswählen", false);
            return;
        }
        if (etAnfangsstand.isEmpty()) {
            JToast.showToast("Bitte einen Anfangsstand eingeben", false);
            return;
        }
        // A NOINFO new meter needs all three hand-entered values, since save casts and reads each
        // of them for such a meter.
        if (((StringVariantMap) spZNeu.getSelectedItem().getContent()).has_key("NOINFO")
                && (spEichjahrNeu.getSelectedItem() == null || etStellenNeu.isEmpty() || spDurchflussNeu.getSelectedItem() == null)) {
            JToast.showToast("Bitte Eichjahr, Stellenanzahl und Größe des neuen Zählers angeben", false);
            return;
        }
        // The confirmation opens only after every check has passed.
        openSaveDialog();
    }

    private void openDatenschutzDismissDialog() {
        JAlertDialogBuilder adb = new JAlertDialogBuilder(getContext());
        adb.setTitle("Tausch verwerfen");
        adb.setMessage("Die unterschriebene Datenschutz vereinbarung geht dabei verloren.");
        adb.setNegativeButton(R.string.b_cancel, null);
        // Only the positive button discards the exchange; the negative button just closes the
        // warning.
        adb.setPositiveButton(R.string.b_ok, (dialogInterface, i) -> dismiss());
        adb.create().show();
    }

    private void openConfirmAltDialog() {
    }

    private void openEmailDialog() {
    }

    private void openSaveDialog() {

        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        builder.setTitle("Tausch abschließen");

        View content = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);
        builder.setView(content);
        LinearLayout ll = content.findViewById(R.id.linearLayout);

        // The state of this checkbox when OK is pressed becomes createProtokoll in save.
        JCheckbox cbProtokoll = new JCheckbox(getContext());
        cbProtokoll.setTitle("Pdf Protokoll");
        cbProtokoll.setSubtitle("Unterschriebenes Protokoll erstellen");
        addView(ll, cbProtokoll);

        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);

        AlertDialog dialog = builder.create();
        // the positive button is bound after showing so the dialog is closed manually
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                showLoading(true);
                // This path always saves as confirmed; the protocol flag decides which model event
                // follows.
                save(true, cbProtokoll.isChecked());
                dialog.dismiss();
            });
        });
        dialog.show();
    }

    private void openZInputDialog(boolean emailfailed) {
    }

    //endregion Dialog Functions
    
    private void save(boolean confirmed, boolean createProtokoll) {

        // The selected spinner item's map is changed in place, so the picklist entry itself
        // carries the new values.
        StringVariantMap zaehlerAlt = (StringVariantMap) spZAlt.getSelectedItem().getContent();
        StringVariantMapHelper.setString(zaehlerAlt, "t_endstand", etEndstand.getString());
        StringVariantMapHelper.setString(zaehlerAlt, "info", etAnmerkung.getString());

        if(zaehlerAlt.has_key("NOINFO")) {
            StringVariantMapHelper.setString(zaehlerAlt, "eichjahr", etEichjahrAlt.getString());
            StringVariantMapHelper.setString(zaehlerAlt, "funkzaehler", ((cbFunkAlt.isChecked()) ? "1" : "0"));
            StringVariantMapHelper.setString(zaehlerAlt, "stellen", etStellenAlt.getString());
        }

        // A uuid is generated only when it is missing or empty, so saving the same exchange again
        // keeps its existing id.
        if(StringVariantMapHelper.getString(zaehlerAlt, "uuid", "").isEmpty()) {
            StringVariantMapHelper.setString(zaehlerAlt, "uuid", UUID.randomUUID().toString());
        }

        StringVariantMap zaehlerNeu = (StringVariantMap) spZNeu.getSelectedItem().getContent();
        // The t_ keys describe the new meter but are stored on the old meter's map; t_zaehler_nr
        // copies the new meter's zaehler_nr.
        StringVariantMapHelper.setString(zaehlerAlt, "t_datum", JDataTypeHelper.getCurrentDate());
        StringVariantMapHelper.setString(zaehlerAlt, "t_anfangsstand", etAnfangsstand.getString());
        StringVariantMapHelper.setString(zaehlerAlt, "t_zaehler_nr", StringVariantMapHelper.getString(zaehlerNeu, "zaehler_nr", ""));
        StringVariantMapHelper.setString(zaehlerAlt, "t_funk", ((cbFunkNeu.isChecked()) ? "1" : "0"));

        if(zaehlerNeu.has_key("NOINFO")) {
            StringVariantMapHelper.setString(zaehlerAlt, "t_stellen", etStellenNeu.getString());
            // The flow-size content is cast to Double, so 2.5 is stored as "2.5" and 4 as "4.0".
            // The chosen Eichjahr text fills both t_baujahr and t_eichjahr.
            StringVariantMapHelper.setString(zaehlerAlt, "t_durchfluss",
                    String.valueOf(((Double) spDurchflussNeu.getSelectedItem().getContent()).doubleValue()));
            String val = spEichjahrNeu.getSelectedItem().getText();
            StringVariantMapHelper.setString(zaehlerAlt, "t_baujahr", val);
            StringVariantMapHelper.setString(zaehlerAlt, "t_eichjahr", val);
        } else {
            // For a known new meter, missing values fall back to "5" digits and "-1" for Eichjahr
            // and flow size.
            StringVariantMapHelper.setString(zaehlerAlt, "t_stellen", StringVariantMapHelper.getString(zaehlerNeu, "stellen", "5"));
            String val = StringVariantMapHelper.getString(zaehlerNeu, "eichjahr", "-1");

            StringVariantMapHelper.setString(zaehlerAlt, "t_durchfluss", StringVariantMapHelper.getString(zaehlerNeu, "durchfluss", "-1"));
            StringVariantMapHelper.setString(zaehlerAlt, "t_eichjahr", val);
            StringVariantMapHelper.setString(zaehlerAlt, "t_baujahr", val);
        }

        // The loading view stays up until the model answers through saveFinished or
        // requestProtocol.
        showLoading(true);
        model.save(zaehlerAlt, confirmed, createProtokoll);
    }

    private void toggleFilterIndicator() {
    }

    //region View helpers
    private void addView(View v) {
        // Uses the shared static layoutParams, so every view added here gets the same margins.
        v.setLayoutParams(layoutParams);
        ll_content.addView(v);
    }

    private void addView(LinearLayout parent, View v) {
        v.setLayoutParams(layoutParams);
        parent.addView(v);
    }
    //endregion View helpers

    //endregion Private Methods ---------------------------------------------------------------


    //region Public Methods -------------------------------------------------------------------

    // inserts a space after every third character
    public static String getSeparatedString(String value) {
        // For example, "123456" becomes "123 456 " with a trailing space, "12345" becomes "123
        // 45", and an empty value gives "".
        String result = "";
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            result = result + value.charAt(i);
            if (++count == 3) {
                result = result + " ";
                count = 0;
            }
        }
        return result;
    }

    //endregion Public Methods ----------------------------------------------------------------


    //region Interface : IK5Zaehlertausch

    @Override
    public void onFilterChanged(String module) {
    }

    //endregion Interface : IK5Zaehlertausch


    //region Interface : OnJComponentListener

    @Override
    public void onSyncFinished() {
    }

    //endregion Interface : OnJComponentListener

}
