/*
 * Shows the details of one meter exchange in a dialog fragment, reading a JSON record from a view
 * model and turning it into collapsible groups of styled text views. getDialog packs four values
 * from a map into a semicolon-joined "SEARCH" argument, and createModel hands that string to the
 * model factory. onWorkspaceLoaded registers observers on the model's live data. A load result
 * makes fillData rebuild the content. Menu and link actions call model methods whose results come
 * back through those observers. createModel must have set model before onWorkspaceLoaded or
 * fillData run, because both read it without a check.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.WZTWorker;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.AllTauschInfoModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JGroupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JZTImageRecyclerView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JPdfProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSharFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AllTauschInfoDialog extends JDialogFragment implements IK5Zaehlertausch {
    private AllTauschInfoModel model;
    private LinearLayout ll_content;
    /**
     * One static instance is shared by every view added through addView and by the resend dialog's
     * views. initViews changes its margins in place, so each new dialog instance resets them for
     * all users of the object.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private ScrollView scrollView;
    /**
     * The old- and new-meter text views. They are created inside fillData and only then filled by
     * setOldInfo and setNewInfo.
     */
    private JTextView etZ, etN;

    /**
     * Builds the search key from whichever key set the map uses. If "zaehler_nr" is present, the
     * key is zaehler_nr;eichjahr;t_zaehler_nr;t_datum; otherwise it is
     * alter_zaehler;eichjahr_alt;neuer_zaehler;t_datum. Missing values become empty strings, so
     * the result always has four fields. For example, zaehler_nr "123", eichjahr "2019", no
     * t_zaehler_nr and t_datum "5" give "123;2019;;5".
     */
    public static AllTauschInfoDialog getDialog(StringVariantMap zaehlermap) {
        AllTauschInfoDialog dialog = new AllTauschInfoDialog();
        Bundle b = new Bundle();
        StringBuilder sb = new StringBuilder();
        if (zaehlermap.has_key("zaehler_nr")) {
            sb.append(StringVariantMapHelper.getString(zaehlermap, "zaehler_nr", "")).append(";");
            sb.append(StringVariantMapHelper.getString(zaehlermap, "eichjahr", "")).append(";");
            sb.append(StringVariantMapHelper.getString(zaehlermap, "t_zaehler_nr", "")).append(";");
            sb.append(StringVariantMapHelper.getString(zaehlermap, "t_datum", ""));
        } else {
            sb.append(StringVariantMapHelper.getString(zaehlermap, "alter_zaehler", "")).append(";");
            sb.append(StringVariantMapHelper.getString(zaehlermap, "eichjahr_alt", "")).append(";");
            sb.append(StringVariantMapHelper.getString(zaehlermap, "neuer_zaehler", "")).append(";");
            sb.append(StringVariantMapHelper.getString(zaehlermap, "t_datum", ""));
        }
        b.putString("SEARCH", sb.toString());
        dialog.setArguments(b);
        return dialog;
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_elementinfo, container, false);
    }

    @Override
    protected void clearViews() {
        ll_content = null;
    }

    @Override
    protected void initViews(View view) {
        ll_content = view.findViewById(R.id.ll_content);
        scrollView = view.findViewById(R.id.content_view);
        // Converts 24dp for the side margins and 8dp for the top margin into pixels, truncating by
        // the int cast. At a density of 2.0 this gives 48px and 16px.
        int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        int p2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        ((LinearLayout.LayoutParams) layoutParams).setMargins(p,p2,p,0);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Null values are skipped. On success fillData rebuilds the whole content; on error only a
        // toast is shown and the loading state ends.
        model.tauschLoaded.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    fillData();
                }
            }
        });
        // On success the downloaded file is opened through a chooser with a content URI and read
        // permission granted, so another app can view it.
        model.onPdfDownloadFinished.observe(this, result -> {
            if(result != null){
                showLoading(false);
                if(result.isError()){
                    JToast.showToast(result.getFullErrorMessage(), false);
                }else{
                    File file = (File) result.getResultObject();
                    Intent shareFileIntent = new Intent(Intent.ACTION_VIEW);
                    shareFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri shareFileUri = JPdfProvider.getUriForFile(requireActivity(), JSharFileProvider.AUTHORITY, file);
                    shareFileIntent.setData(shareFileUri);
                    startActivity(Intent.createChooser(shareFileIntent, "Protokoll Vorschau"));
                }
                // Resets the value after handling, because LiveData hands its last value to a new
                // observer and the viewer would otherwise open again.
                model.onPdfDownloadFinished.setValue(null);
            }
        });
        // Only errors need handling here. The menu item was already toggled optimistically in
        // onOptionsItemSelected, so it is flipped back to match the unchanged server state.
        model.onExportStateChanged.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                    MenuItem menuItem = getMenuItem(R.id.action_export);
                    menuItem.setChecked(!menuItem.isChecked());
                }
            }
        });
        // Only the error path hides the loading state. On success a data sync is started, an empty
        // result is posted under this class name for a listener, and the dialog closes.
        model.onReset.observe(this, result -> {
            if (result != null) {
                if (result.isError()) {
                    showLoading(false);
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    WZTWorker.startDataSync();
                    fragmentManager.setFragmentResult(AllTauschInfoDialog.class.getName(), new Bundle());
                    dismiss();
                }
            }
        });
        model.onResendEmail.observe(this, result -> {
            if(result != null){
                showLoading(false);
                if(result.isError()){
                    JToast.showToast(result.getFullErrorMessage(), false);
                }else{
                    JToast.showToast("Email erfolgreich versendet", false);
                }
                // Cleared for the same reason as the PDF result, so a toast is not shown again on
                // re-observe.
                model.onResendEmail.setValue(null);
            }
        });

    }


    /**
     * Reads the record from the model and adds sections in this order: info, removal,
     * installation, general (only if it has content), contacts, notes and images.
     */
    private void fillData() {
        ResourceHelper rs = ResourceHelper.getInstance();
        // Clearing first keeps repeated load results from stacking duplicate sections.
        ll_content.removeAllViews();
        JSONObject tobj = model.getTausch();

        // A record without the "k5" key gets a marker in its subtitle, the action menu, and the
        // extra reading and calibration lines below. The export item's check state mirrors the
        // "export" flag, which defaults to false.
        boolean tEdit = tobj.has("k5");
        String zaehlerNr = JSONHelper.getString(tobj, "zaehler_nr", "-");
        if(!tEdit){
            zaehlerNr += " (Noch nicht in K5)";
            initActionMenu(R.menu.dialog_tauschinfo, true);
            getMenuItem(R.id.action_export).setChecked(JSONHelper.getBoolean(tobj, "export", false));
            Log.e("hasExport", tobj.has("export") +" EX");
        }
        initToolbar("Zählertausch", zaehlerNr);

        //Info
        JGroupView infoView = new JGroupView(getContext());
        addView(infoView);
        // For t_durchfluss "2.5" and funkzaehler "1", the gray suffix becomes " (2.5 m³/h  -
        // Funkzähler)". Any other value gives " (2.5 m³/h )".
        String t_funkzählertext = JSONHelper.getString(tobj, "funkzaehler", "0").equals("1")? " - Funkzähler)" : ")";
        String t_einbaudatum = " (" +
                JSONHelper.getString(tobj, "t_durchfluss", "-") +
                " m³/h " +
                t_funkzählertext;
        JSpanBuilder infoDurchfluss = new JSpanBuilder();
        infoDurchfluss.appendWithSpace("Info: " + StringVariantMapHelper.getSeparatedString(JSONHelper.getString(tobj, "zaehler_nr", "")));
        infoDurchfluss.append(t_einbaudatum, JSpanBuilder.getColorSpan(R.color.gray));
        infoView.setTitle(infoDurchfluss.build());
        infoView.setScrollView(scrollView);
        JSpanBuilder sb = new JSpanBuilder();
        // The address comes first, in a small red span, with "Keine Adresse" as the fallback. The
        // optional designation follows, then the name and the account number in parentheses.
        sb.appendWithLineBreak(JSONHelper.getString(tobj, "adresse", "Keine Adresse"), new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(Color.RED));
        String bezeichnung = JSONHelper.getString(tobj, "bezeichnung","");
        if(!bezeichnung.isEmpty()) sb.appendWithLineBreak(bezeichnung);
        sb.appendWithSpace(JSONHelper.getString(tobj, "name",""), new ForegroundColorSpan(rs.colorPrimary));
        sb.append("(" + JSONHelper.getString(tobj, "kontonummer","") + ")", new ForegroundColorSpan(rs.colorGray));
        if(!tEdit) {
            sb.appendWithLineBreak("");
            // The last-reading line is added only when the converted value is not the string "0".
            // The calibration year is always shown, with "-1" as the fallback.
            String letzte_ablesung = JDataTypeHelper.getDateFromInteger(JSONHelper.getString(tobj, "letzte_ablesung", "0"));
            if(!letzte_ablesung.equals("0")){
                sb.appendWithLineBreak("letzter Stand: " + letzte_ablesung + " (" + JSONHelper.getString(tobj, "letzter_stand", "0") + "m³)");
            }
            sb.append("letzte Eichung: " + JSONHelper.getString(tobj, "eichjahr", "-1"));
        }

        JTextView ADR = new JTextView(getContext());
        ADR.showTitle(false);
        ADR.setText(sb.build());
        // A long press flashes the record's geometry on the map when the "geom" string is not
        // empty; otherwise it shows a toast. Returning true consumes the press.
        ADR.setOnLongClickListener(view -> {

            if (!JSONHelper.getString(tobj, "geom", "").isEmpty()) {
                flashFeature(GeometryHelper.getVectorElement(JSONHelper.getString(tobj, "geom", "")));
            } else {
                JToast.showToast("Keine Geometrie vorhanden", false);
            }
            return true;
        });
        infoView.addView(ADR);


        // A t_datum of 0 counts as no exchange date, and the "Tausch" view is left out. When
        // present, the name goes on a second line in a smaller size.
        int tauschdatum = JSONHelper.getInteger(model.getTausch(),"t_datum", 0);
        if(tauschdatum != 0){
            JTextView tdatum = new JTextView(getContext());
            tdatum.setTitel("Tausch");
            JSpanBuilder span = new JSpanBuilder();
            span.append(JDataTypeHelper.getIntDate(tauschdatum));
            if(model.getName() != null) {
                span.appendWithLineBreak("")
                        .append(model.getName(), JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));
            }
            tdatum.setText(span.build());
            infoView.addView(tdatum);
        }
        // Only the info group starts expanded; every group created after it starts collapsed.
        infoView.expan(true);

        //Ausbau
        JGroupView ausbauView = new JGroupView(getContext());
        ausbauView.setTitle("Ausbau");
        ausbauView.setScrollView(scrollView);
        ausbauView.expan(false);
        etZ = new JTextView(getContext());
        etZ.setTitel("Alter Zähler");
        // Must follow the creation of etZ, since setOldInfo writes into it; the same applies to
        // etN and setNewInfo.
        setOldInfo();
        ausbauView.addView(etZ);
        addView(ausbauView);
        //Einbau
        JGroupView einbauView = new JGroupView(getContext());
        einbauView.setTitle("Einbau");
        einbauView.setScrollView(scrollView);
        einbauView.expan(false);
        etN = new JTextView(getContext());
        etN.setTitel("Neuer Zähler");
        JSONHelper.getString(tobj, "t_zaehler_nr", "");
        setNewInfo();
        einbauView.addView(etN);
        addView(einbauView);

        // Tracks whether the general group got any child, so an empty group is never added.
        boolean hasAllgemein = false;
        JGroupView allgemeinView = new JGroupView(getContext());
        allgemeinView.setScrollView(scrollView);
        allgemeinView.setTitle("Allgemein");
        allgemeinView.expan(false);

        if(!JSONHelper.getString(tobj, "info", "").isEmpty()){
            JTextView mang = new JTextView(getContext());
            mang.setTitel("Anmerkung");
            mang.setText(JSONHelper.getString(tobj, "info", ""));
            allgemeinView.addView(mang);
            hasAllgemein = true;
        }
        if(model.isHasProtokolle()){
            hasAllgemein = true;
            JTextView protkolle = new JTextView(getContext());
            protkolle.setTitel("Protokolle");
            JSpanBuilder sp = new JSpanBuilder();
            String datenschutz = model.getDatenschutz();
            String protokoll = model.getTauschProtokoll();
            // Each link appears only when the model returns a file name for it, and the line break
            // only when both do. A tap starts a download whose result the PDF observer opens.
            if(datenschutz != null){
                sp.append("Datenschutzerklärung", new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        openProtokoll(datenschutz);
                    }
                });
            }
            if(protokoll != null){
                if(datenschutz != null){
                    sp.appendWithLineBreak("");
                }
                sp.append("Tauschprotokoll", new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        openProtokoll(protokoll);
                    }
                });
            }
            // Without LinkMovementMethod the ClickableSpans would not react to taps. The second
            // argument of 1 keeps the normal line height, plus 8dp of extra spacing.
            protkolle.tv_text.setMovementMethod(LinkMovementMethod.getInstance());
            getResources().getDisplayMetrics();
            protkolle.tv_text.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,getResources().getDisplayMetrics()),1);
            protkolle.setText(sp.build());
            // The mail icon next to the protocols opens the resend dialog.
            protkolle.inflateRightMenu(this, R.menu.menu_single_mail_blue, new JViewMenuCallback() {
                @Override
                public void onClick(View view, MenuItem item) {
                    openResendEmailDialog();
                }
            });
            allgemeinView.addView(protkolle);
        }
        if(hasAllgemein) addView(allgemeinView);
        // Each contact goes on its own line. When checkTelefon returns a number, the contact
        // becomes a tel: link that opens the dialer. Link handling and extra spacing are enabled
        // only if at least one contact got a link.
        if(model.getKontaktList() != null){
            List<String> kontaktList = model.getKontaktList();
            JGroupView kontaktView = new JGroupView(getContext());
            JTextView kkontaktView = new JTextView(getContext());
            kkontaktView.setTitel("Kontakte");
            boolean setPhone = false;
            JSpanBuilder span = new JSpanBuilder();
            boolean first = true;
            for(String kontakt : kontaktList){
                if(!first){
                    span.appendWithLineBreak("");
                }
                first = false;
                String telefonO = TauschInfoDialog.checkTelefon(kontakt);
                if(telefonO == null){
                    span.append(kontakt);
                }else{
                    span.append(kontakt, new URLSpan("tel:"+ telefonO));
                    setPhone = true;
                }
            }
            if(setPhone){
                kkontaktView.tv_text.setMovementMethod(LinkMovementMethod.getInstance());
                getContext().getResources().getDisplayMetrics();
                kkontaktView.tv_text.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,getResources().getDisplayMetrics()),1);
            }
            kkontaktView.setText(span.build());
            kontaktView.addView(kkontaktView);
            addView(kontaktView);
        }
        // Notes and images are added last, after the other sections.
        setNotes();
        JZTImageRecyclerView imageRecyclerView = new JZTImageRecyclerView(this);
        addView(imageRecyclerView);
        imageRecyclerView.init(model.getImageMapList());
    }
    /**
     * Fills the old-meter view with three lines: the number in a large span, the calibration year
     * in the primary color, and the final reading, where "0" is the default.
     */
    private void setOldInfo() {
        ResourceHelper rs = ResourceHelper.getInstance();
        JSONObject tobj = model.getTausch();
        JSpanBuilder sb = new JSpanBuilder();
        String altZaehlerNr = JSONHelper.getString(tobj, "zaehler_nr", "");
        sb.appendWithLineBreak(altZaehlerNr, new AbsoluteSizeSpan(rs.dimenLarge));
        String altEicjahr = JSONHelper.getString(tobj, "eichjahr", "");
        sb.appendWithLineBreak("Eichjahr: " + altEicjahr, new ForegroundColorSpan(rs.colorPrimary));
        String endstand = JSONHelper.getString(tobj, "t_endstand", "0");
        sb.append("Endstand: " + endstand + " m³");
        etZ.setText(sb.build());
    }
    /**
     * Fills the new-meter view from the t_-prefixed keys. A "Funkzähler" line is added only when
     * t_funk is "1", and the starting reading defaults to "0".
     */
    private void setNewInfo() {
        ResourceHelper rs = ResourceHelper.getInstance();
        JSONObject tobj = model.getTausch();
        JSpanBuilder sb = new JSpanBuilder();
        String neuZaehlerNr = JSONHelper.getString(tobj, "t_zaehler_nr", "");
        sb.appendWithLineBreak(neuZaehlerNr, new AbsoluteSizeSpan(rs.dimenLarge));
        String neuEichjahr = JSONHelper.getString(tobj, "t_eichjahr", "");
        sb.appendWithLineBreak("Eichjahr: " + neuEichjahr, new ForegroundColorSpan(rs.colorPrimary));
        String funksender = JSONHelper.getString(tobj, "t_funk", "0");
        if(funksender.equals("1")) sb.appendWithLineBreak("Funkzähler");
        String anfangStand = JSONHelper.getString(tobj, "t_anfangsstand", "0");
        sb.append("Anfangsstand: " + anfangStand + " m³");
        etN.setText(sb.build());

    }
    /**
     * Adds a clickable "Notizen" entry only when the model reports notes; a tap opens the note
     * list dialog.
     */
    private void setNotes(){
        if(model.hasNotes()){
            JTextView tv = new JTextView(getContext());
            tv.setTitel("Notizen");
            tv.setText("Notizen anzeigen");
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNoteDialog();
                }
            });
            addView(tv);
        }
    }

    /**
     * An inner, non-static class, because it uses the fragment's getActivity() to get an inflater.
     */
    public class NoteAdapter extends RecyclerView.Adapter<NoteViewHolder>{
        private final List<JSONObject> list;
        ResourceHelper rs = ResourceHelper.getInstance();

        public NoteAdapter(List<JSONObject> list){
            this.list = list;
        }

        @NonNull
        @Override
        public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.item_simple_small, parent, false);
            return new NoteViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull NoteViewHolder holder, int position) {
            JSpanBuilder span = new JSpanBuilder();
            JSONObject object = list.get(position);
            // Each note shows its META line small and gray, with the text from "notitz" below it.
            // Missing keys show as empty strings.
            span.appendWithLineBreak(JSONHelper.getString(object, "META", ""), new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));
            span.append(JSONHelper.getString(object, "notitz", ""));
            holder.textView.setText(span.build());
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    private class NoteViewHolder extends RecyclerView.ViewHolder {

        TextView textView;
        public NoteViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
        }

    }
    /**
     * Lists the model's notes in a RecyclerView inside an alert dialog. The close button has no
     * listener, so it only dismisses the dialog.
     */
    private void openNoteDialog() {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        builder.setTitle("Notitzen");
        View view = getLayoutInflater().inflate(R.layout.alertdialog_recyclerview, null);
        builder.setView(view);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        NoteAdapter adapter = new NoteAdapter(model.getNoteList());
        recyclerView.setAdapter(adapter);

        builder.setPositiveButton(R.string.b_close, null);
        builder.create().show();
    }
    /**
     * Lets the user choose which PDFs to resend and to whom. A checkbox is checked and added to
     * the layout only when its file exists. Otherwise it stays unchecked and hidden, so the OK
     * check treats it as not chosen.
     */
    private void openResendEmailDialog() {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        builder.setTitle("Protokolle versenden");

        View view = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);

        builder.setView(view);


        JCheckbox cb_datenschutz = new JCheckbox(getContext());
        cb_datenschutz.setChecked(false);
        if(model.getDatenschutz() != null){
            cb_datenschutz.setTitle("Datenschutzerklärung");
            cb_datenschutz.setSubtitle("Pdf versenden");
            cb_datenschutz.setChecked(true);
            cb_datenschutz.setLayoutParams(layoutParams);
            linearLayout.addView(cb_datenschutz);
        }
        JCheckbox cb_protokoll = new JCheckbox(getContext());
        cb_protokoll.setChecked(false);
        if(model.getTauschProtokoll() != null) {
            cb_protokoll.setTitle("Tauschprotokoll");
            cb_protokoll.setSubtitle("Pdf versenden");
            cb_protokoll.setChecked(true);
            cb_protokoll.setLayoutParams(layoutParams);
            linearLayout.addView(cb_protokoll);
        }
        JCheckboxSpinner sp_users = new JCheckboxSpinner(getContext());
        sp_users.setTitle("Empänger");
        sp_users.setLayoutParams(layoutParams);
        linearLayout.addView(sp_users);

        JEditText editText = new JEditText(getContext());
        editText.setTitel("Add Email");
        editText.setInputType(11);
        editText.setLayoutParams(layoutParams);
        linearLayout.addView(editText);
        // Validates the typed address before adding it to the recipient list as a selected item,
        // then clears the field.
        editText.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                if(editText.isEmpty()){
                    JToast.showToast(R.string.t_enter_valid_email, false);
                    return;
                }else{
                    Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
                            Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(editText.getString());
                    if(!matcher.matches()){
                        JToast.showToast(R.string.t_enter_valid_email, false);
                        return;
                    }
                }
                sp_users.getAdapter().addItem(new JCheckedSpinnerItem<>(editText.getString(),"", true));
                editText.setText("");
            }
        });
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);

        // The add callback reads sp_users.getAdapter() only when tapped, which is after this line
        // has set the adapter.
        sp_users.setAdapter(new JCheckedSpinnerAdapter(getContext(), R.string.sp_select_email, model.getEmailPicklist(), false, false));

        AlertDialog dialog = builder.create();
        // The positive button's listener is replaced in onShow so a failed check can return
        // without closing the dialog. The builder's default handling would always dismiss it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                //noinspection ConstantConditions
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // At least one document and at least one selected recipient are required.
                        // The selected texts are collected from the adapter's full list.
                        if(!cb_datenschutz.isChecked() && !cb_protokoll.isChecked()){
                            JToast.showToast("Bitte Protokolle auswählen", false);
                            return;
                        }
                        List<String> list = new ArrayList<>();
                        //noinspection ConstantConditions
                        for(JCheckedSpinnerItem item : (List<JCheckedSpinnerItem>) sp_users.getAdapter().getListFull()){
                            if(item.isSelected()){
                                list.add(item.getText());
                            }
                        }
                        if(list.isEmpty()){
                            JToast.showToast("Bitte Email auswählen", false);
                            return;
                        }
                        showLoading(true);
                        model.resendEmail(cb_datenschutz.isChecked(), cb_protokoll.isChecked(), String.join(";", list));
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }


    @Override
    protected void createModel() {
        // Depends on the "SEARCH" argument set by getDialog. The factory passes that string to the
        // model, which keeps it across configuration changes.
        model = new ViewModelProvider(this, new AllTauschInfoModel.AllTauschInfoFactory(getArguments().getString("SEARCH"))).get(AllTauschInfoModel.class);
    }
    /**
     * Applies the shared margins to every top-level section before adding it to the content
     * layout.
     */
    private void addView(View view){
        view.setLayoutParams(layoutParams);
        ll_content.addView(view);
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // While a request is running, menu taps are consumed and ignored, so a second toggle or
        // reset cannot overlap with it.
        if(loading) return true;
        int itemId = item.getItemId();
        if (itemId == R.id.action_edit) {
            // The edit dialog receives the current record as a JSON string.
            AllTauschEditDialog.getDialog(model.tausch.toString()).show(fragmentManager, AllTauschEditDialog.class.getName());
            return true;
        }
        if(itemId == R.id.action_export){
            // The check state is flipped before the request; the export observer flips it back if
            // the request fails.
            item.setChecked(!item.isChecked());
            showLoading(true);
            model.toggleExportState(item.isChecked());
            return true;
        }
        else if (itemId == R.id.action_reset) {
            openResetDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Asks for confirmation, showing the separated meter number and the address in the primary
     * color above a red warning. Only the "Reset" button calls resetTausch, whose result the
     * onReset observer handles.
     */
    private void openResetDialog() {
        ResourceHelper rs = ResourceHelper.getInstance();
        JAlertDialogBuilder builder = new JAlertDialogBuilder(requireContext());
        builder.setTitle("Reset Zählertausch");
        JSpanBuilder sp = new JSpanBuilder();
        sp.appendWithSpace("Der Zählertausch");
        sp.appendWithSpace(StringVariantMapHelper.getSeparatedString(JSONHelper.getString(model.tausch, "zaehler_nr")), JSpanBuilder.getBoldSpan(), new ForegroundColorSpan(rs.colorPrimary));
        sp.appendWithSpace("am Standort");
        sp.appendWithSpace(JSONHelper.getString(model.tausch, "adresse"), new ForegroundColorSpan(rs.colorPrimary));
        sp.appendWithLineBreak("wird zurückgesetzt.");
        sp.append("Alles Daten zu diesem Tausch gehen verloren!", new ForegroundColorSpan(Color.RED), JSpanBuilder.getBoldSpan());
        builder.setMessage(sp.build());
        builder.setNegativeButton(R.string.b_cancel, null);
        builder.setPositiveButton("Reset", (dialogInterface, i) -> {
            showLoading(true);
            model.resetTausch();
        });
        builder.create().show();
    }
    /**
     * Shows the loading state and starts the download; the PDF observer hides the loading state
     * and opens the file.
     */
    private void openProtokoll(String filename) {
        showLoading(true);
        model.downloadPdfFile(filename);
    }
}
