/*
 * Shows the details of one meter check, identified by a UUID, as a dialog whose rows are built in
 * code from the model's info map. getDialog stores the UUID, createModel builds a CheckInfoModel
 * from it, and onWorkspaceLoaded observes the model's LiveData flags. When elementLoaded fires,
 * fillData adds one JTextView per section to ll_content, each through addView with the shared
 * static layout params. User actions for appointments, notes and comments show the loading state
 * and call a model save method. The matching observer then hides loading, refreshes its row and
 * sets its flag back to false. The "c_saved" value chooses the edit dialog and decides whether the
 * appointment and note rows appear.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.StringVariantMap;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.CheckInfoModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.WCommentListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JZTImageRecyclerView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Overrides JDialogFragment hooks to build the model, bind the container views and react once the
 * workspace is loaded, and handles the action menu items for edit, flash and swap.
 */
public class CheckInfoDialog extends JDialogFragment implements IK5Zaehlertausch {

    /**
     * Static, so one params object is shared by every view passed to addView in every instance of
     * this dialog; initViews sets its margins, so all rows get the same spacing.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Looked up in initViews but not read elsewhere in this class; all content rows go into
     * ll_content.
     */
    private LinearLayout linearLayout;

    private LinearLayout ll_content;

    /**
     * Scoped to this fragment through ViewModelProvider, so the loaded data and flags live in the
     * model rather than in these view fields.
     */
    private CheckInfoModel model;
    private ResourceHelper rs = ResourceHelper.getInstance();
    private JTextView tvAufgabe;
    private JTextView tvTermin;
    private JTextView tvNotitz;
    private JTextView tvComments;

    /**
     * The UUID is stored with putSerializable and read back in createModel with getString under
     * the same "UUID" key, which works because a String is serializable.
     */
    public static CheckInfoDialog getDialog(String uuid) {
        CheckInfoDialog dialog = new CheckInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("UUID", uuid);
        dialog.setArguments(bundle);
        return dialog;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_elementinfo,container,false);
    }

    @Override
    protected void createModel() {
        // getArguments() is only non-null when the dialog was created through getDialog; a dialog
        // built with the plain constructor would fail here.
        String uuid = getArguments().getString("UUID");
        // The factory hands the UUID to the model; ViewModelProvider returns the existing
        // CheckInfoModel for this fragment if one is already present instead of building a new
        // one.
        model = new ViewModelProvider(this,new CheckInfoModel.WZCInfoFactory(uuid)).get(CheckInfoModel.class);
    }
    @Override
    protected void clearViews() {
        // Drops references to the inflated views so they are not held after the view is gone;
        // tvAufgabe, tvTermin and tvNotitz are reassigned by the next fillData.
        ll_content = null;
        linearLayout = null;
        tvComments = null;
    }

    @Override
    protected void initViews(View contentView) {
        linearLayout = contentView.findViewById(R.id.linearLayout);
        ll_content = contentView.findViewById(R.id.ll_content);

        Resources r = getResources();
        // Converts density-independent units to pixels; with a display density of 2.0, 24 dip
        // gives 48 px and 8 dip gives 16 px, and the int cast drops any fraction.
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,24,r.getDisplayMetrics());
        int py = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,r.getDisplayMetrics());
        ((LinearLayout.LayoutParams)layoutParams).setMargins(px,py,px,0);

        // fillData later calls showHideActionMenu(true) once data is available.
        initActionMenu(R.menu.dialog_zaehler_check,false);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                // A saved check ("c_saved" equal to "1") opens the saved-edit dialog; any other
                // value, including a missing key that defaults to "", opens the normal edit
                // dialog.
                if(StringVariantMapHelper.getString(model.getInfoMap(),"c_saved","").equals("1")){
                    CheckSaveEditDialog.getDialog(model.getUuid()).show(fragmentManager,CheckSaveEditDialog.class.getName());
                }else {
                    CheckEditDialog.getDialog(model.getUuid()).show(fragmentManager,CheckEditDialog.class.getName());
                }

                // This dialog closes after opening the next one, so only the edit dialog stays on
                // screen.
                dismiss();
                return true;
            case R.id.action_flash:
                // The stored geometry string is turned into a vector element and passed to
                // flashFeature; fillData hides this item when "geom" is empty.
                flashFeature(
                        GeometryHelper.getVectorElement(
                            StringVariantMapHelper.getString(model.getInfoMap(),"geom","")
                        )
                );
                return true;
            case R.id.action_swap:
                // With a known swap UUID, the saved state picks between TauschSaveEditDialog and
                // TauschInfoDialog; without one, a new swap is started from the meter number.
                if(model.getZaehlerTauschUuid() != null) {
                    if(model.isZaehlerTauschSaved()){
                        TauschSaveEditDialog.getDialog(model.getZaehlerTauschUuid()).show(fragmentManager,TauschInfoDialog.class.getName());
                    }else {
                        TauschInfoDialog.getDialog(model.getZaehlerTauschUuid()).show(fragmentManager,TauschInfoDialog.class.getName());
                    }
                }else {
                    // The meter number is passed with the literal prefix as the dialog argument in
                    // place of a UUID.
                    TauschEditDialog.getDialog("___znr___" + model.getZaehlerNr()).show(fragmentManager,TauschEditDialog.class.getName());
                }
                dismiss();
                return true;
        }


        // Unhandled items return false so the default menu handling can still process them.
        return false;
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Each observer acts only on true and then writes false back, so LiveData's replay of the
        // last value to a new observer does not repeat the handling.
        model.commentInserted.observe(this,result->{
            if(result){
                showLoading(false);
                tvComments.setText("Kommentare ansehen");
                // Setting 1 makes the comments row clickable, because its click listener only
                // opens the list when waterComments is 1.
                model.waterComments = 1;
                model.commentInserted.setValue(false);
            }
        });
        model.elementLoaded.observe(this,result->{
            if(result){
                // A load that ends without an info map shows a toast and closes the dialog before
                // fillData, which relies on the map.
                if(model.getInfoMap() == null) {
                    JToast.showToast(R.string.t_no_features_found,false);
                    dismiss();
                    return;
                }
                fillData();
                showLoading(false);
            }
        });
        model.terminChanged.observe(this,result->{
            if(result){
                showLoading(false);
                // "0" is the default for a missing appointment, so both a cleared appointment and
                // an absent key show the no-appointment text.
                String termin = StringVariantMapHelper.getString(model.getInfoMap(),"termin","0");
                tvTermin.setText(termin.equals("0") ? "Kein Termin vereinbart" : termin);
                // The map is refreshed so the changed appointment also shows on the map layer.
                getMapFragment().refreshMap();
                model.terminChanged.setValue(false);
            }
        });
        model.notitzAdded.observe(this,result->{
            if(result){
                showLoading(false);
                // Rebuilds only the notes row text and click behaviour, not the whole content.
                fillNotitzen();
                model.notitzAdded.setValue(false);
            }
        });

    }

    private void fillData() {
        StringVariantMap map = model.getInfoMap();
        // Only the exact string "1" counts as saved; a missing key defaults to "0".
        boolean isSaved = StringVariantMapHelper.getString(map,"c_saved","0").equals("1");
        initToolbar("Zählerüberprüfung",StringVariantMapHelper.getString(map,"zaehler_nr",""));
        // Without geometry there is nothing to flash, so the menu item is hidden.
        if(StringVariantMapHelper.getString(map,"geom","").isEmpty()){
            showHideMenuItem(R.id.action_flash,false);
        }

        showHideActionMenu(true);

        tvAufgabe = new JTextView(getContext());
        tvAufgabe.setTitel("Aufgabe");
        JSpanBuilder spanBuilder = new JSpanBuilder();
        // The task text is drawn large, bold and in the primary color through the three spans
        // applied to the same appended text.
        spanBuilder.append(model.getAufgabe(),
                new AbsoluteSizeSpan(rs.dimenLarge),
                new ForegroundColorSpan(rs.colorPrimary),
                new StyleSpan(Typeface.BOLD)
        );
        tvAufgabe.setText(spanBuilder.build());
        addView(tvAufgabe);

        String termin = StringVariantMapHelper.getString(map,"termin","0");
        tvTermin= new JTextView(getContext());
        tvTermin.setTitel("Termin/Zeitraum");

        tvTermin.setText(termin.equals("0") ? "Kein Termin vereinbart" : termin);
        // An unsaved check shows the appointment row with its edit menu; a saved one shows a
        // status row in its place.
        if(!isSaved) {
            addView(tvTermin);
            tvTermin.inflateRightMenu(this, R.menu.menu_textview_wz_termin, new JViewMenuCallback() {
                @Override
                public void onClick(View view, MenuItem item) {
                // Appointment edits are blocked while the swap synchronisation is running; the
                // toast explains this and the menu action is skipped.
                if (JApplication.isK5ZaehlerTauschSyncRunning()) {
                    JToast.showToast("Termin kann nicht geändert werden, während die Synchronisation läuft", false);
                    return;
                }

                switch (item.getItemId()) {
                    case R.id.action_remove:
                        openRemoveTerminConfirmDialog();
                        break;
                    case R.id.action_termin:
                        openTerminDialog();
                        break;
                }

                }
            });
        }else {
            JTextView tvStatus = new JTextView(getContext());
            tvStatus.setTitel("Status");
            tvStatus.setText("Überprüfung nicht abgeschlossen");
            addView(tvStatus);
        }
        tvTermin.inflateRightMenu(this, R.menu.menu_textview_wz_termin, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                if (JApplication.isK5ZaehlerTauschSyncRunning()) {
                    JToast.showToast("Termin kann nicht geändert werden, während die Synchronisation läuft", false);
                    return;
                }

                switch (item.getItemId()) {
                    case R.id.action_remove:
                        openRemoveTerminConfirmDialog();
                        break;
                    case R.id.action_termin:
                        openTerminDialog();
                        break;
                }

            }
        });

        JTextView tvObject = new JTextView(getContext());
        tvObject.setTitel("Objekt");
        JSpanBuilder objectBuilder = new JSpanBuilder();
        // If the "adresse" key is missing, the fallback text is shown, also small and red.
        objectBuilder.append(
                StringVariantMapHelper.getString(map,"adresse","Keine Adresse vorhanden"),
                new AbsoluteSizeSpan(rs.dimenSmall),
                new ForegroundColorSpan(Color.RED)
        );

        tvObject.setText(objectBuilder.build());
        addView(tvObject);

        JTextView tvKontonummer = new JTextView(getContext());
        tvKontonummer.setTitel("Kontonummer: " + StringVariantMapHelper.getString(map,"kontonummer","-1"));
        JSpanBuilder personBuilder = new JSpanBuilder();
        personBuilder.append(
                StringVariantMapHelper.getString(map,"name","Nutzer unbekannt")
        );

        // getDateFromInt returns "0" when there is no birth date, and the "geb:" line is only
        // added for other values.
        String gebdat = StringVariantMapHelper.getDateFromInt(map,"geburtsdatum","0");
        if(!gebdat.equals("0")){
            // Appending an empty string with a line break puts the birth date on its own line
            // under the name.
            personBuilder.appendWithLineBreak("");
            personBuilder.append("geb: " + gebdat);
        }

        tvKontonummer.setText(personBuilder.build());
        addView(tvKontonummer);

        JTextView tvGebuehrenNr = new JTextView(getContext());
        tvGebuehrenNr.setTitel("Gebühren-Nr: " + StringVariantMapHelper.getString(map,"gebuehren_id","-1"));
        JSpanBuilder waterCountBuilder = new JSpanBuilder();
        // The meter number label is followed by the number in large bold type and a line break, so
        // the radio meter line starts below it.
        waterCountBuilder.appendWithSpace("Zahler-Nr:").appendWithLineBreak(StringVariantMapHelper.getSeparatedString(map,"zaehler_nr","-1"),
                new AbsoluteSizeSpan(rs.dimenLarge),
                new StyleSpan(Typeface.BOLD)
        );
        waterCountBuilder.appendWithSpace("Funkzähler: ");
        // Only "1" shows "Ja"; any other value, including the default "0", shows "Nein".
        waterCountBuilder.appendWithLineBreak(StringVariantMapHelper.getString(map,"funkablesung","0").equals("1")?"Ja":"Nein");

        // The last reading line, with its reading in cubic metres, is only shown when a reading
        // date exists, that is when the helper does not return "0".
        String letzte_ablesung = StringVariantMapHelper.getDateFromInt(map,"letzte_ablesung","0");
        if(!letzte_ablesung.equals("0")){
            waterCountBuilder.appendWithLineBreak("letzter Stand: " + letzte_ablesung + " (" + StringVariantMapHelper.getString(map,"letzter_stand","0") + "m\u00B3)");
        }
        waterCountBuilder.append("letzte Eichung: " + StringVariantMapHelper.getString(map,"eichjahr","-1"));
        tvGebuehrenNr.setText(waterCountBuilder.build());
        addView(tvGebuehrenNr);

        String info = StringVariantMapHelper.getString(map,"info","");
        // An empty "info" value leaves out the remark row entirely.
        if(!info.isEmpty()) {
            JTextView tvBezirk = new JTextView(getContext());
            tvBezirk.setTitel("Anmerkung");
            tvBezirk.setText(info);
            addView(tvBezirk);
        }

        // contacts are separated by ";;;;;", phone numbers become tel: links
        String kontakteString = StringVariantMapHelper.getString(map,"kontakte",null);
        // Both the literal text "null" and an empty string are treated as no contacts, as is a
        // missing key.
        if(kontakteString != null && !kontakteString.equals("null") && !kontakteString.equals("")){
            JTextView tvKontakte = new JTextView(getContext());
            tvKontakte.setTitel("Kontakte");
            String[] kontakte = kontakteString.split(";;;;;");
            JSpanBuilder kontakteBuilder = new JSpanBuilder();
            boolean isHrefAvailable = false;
            for(int i = 0; i < kontakte.length; i++){
                // A contact gets a tel: link only when checkTelefon returns a non-null number;
                // otherwise it is added as plain text.
                String checkedTelefon = TauschInfoDialog.checkTelefon(kontakte[i]);
                if(checkedTelefon == null){
                    kontakteBuilder.append(kontakte[i]);
                }else {
                    kontakteBuilder.append(kontakte[i],new URLSpan("tel:" + checkedTelefon));
                    isHrefAvailable = true;
                }

                // A break is added after every entry except the last; with three contacts, breaks
                // follow the entries at index 0 and 1, so there is no trailing empty line.
                if(i < kontakte.length -1) {
                    kontakteBuilder.appendWithLineBreak("");
                }
            }
            // LinkMovementMethod is needed to make the URLSpan links tappable; the extra line
            // spacing is only set when at least one link exists.
            if(isHrefAvailable){
                tvKontakte.tv_text.setMovementMethod(LinkMovementMethod.getInstance());
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                float resolvedSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                tvKontakte.tv_text.setLineSpacing(resolvedSize,1);
            }

            tvKontakte.setText(kontakteBuilder.build());
            addView(tvKontakte);
        }



        // The notes row, with its add menu, only exists for unsaved checks, so fillNotitzen and
        // addNotitzDialog rely on tvNotitz having been created here.
        if(!isSaved) {
            tvNotitz = new JTextView(getContext());
            tvNotitz.setTitel("Notitzen");
            fillNotitzen();
            tvNotitz.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                @Override
                public void onClick(View view, MenuItem item) {
                    addNotitzDialog();
                }
            });

            addView(tvNotitz);
        }

        // waterComments works as a three-way state: -1 hides the comments row, 0 means no comments
        // yet, and 1 means comments exist and can be opened.
        if(model.waterComments != -1) {
            tvComments = new JTextView(getContext());
            tvComments.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                @Override
                public void onClick(View view, MenuItem item) {
                    openCreateCommentDialog();
                }
            });

            tvComments.setTitel("Kommentare");

            if(model.waterComments == 0){
                tvComments.setText("Noch keine Kommentare vorhanden");
            }else {
                tvComments.setText("Kommentare ansehen");
            }

            tvComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap with 0 comments does nothing; adding a comment is done through the
                    // row's add menu instead.
                    if(model.waterComments == 1) {
                        // The listener is tied to this dialog's lifecycle; when the comment list
                        // reports "COMMENTS", the row text is switched back to the no-comments
                        // text.
                        fragmentManager.setFragmentResultListener("COMMENTS", CheckInfoDialog.this, new FragmentResultListener() {
                            @Override
                            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                                if(requestKey.equals("COMMENTS")){
                                    tvComments.setText("Noch keine Kommentare vorhanden");
                                }
                            }
                        });
                        WCommentListDialog.getDialog(model.getGisId()).show(fragmentManager,WCommentListDialog.class.getName());
                    }
                }
            });

            addView(tvComments);
        }

        // The image strip is added to the layout before init is called with the image list, and
        // only when the list is non-null and not empty.
        if(model.getImageList() != null && model.getImageList().size() > 0) {
            JZTImageRecyclerView jzt = new JZTImageRecyclerView(this);
            addView(jzt);
            jzt.init(model.getImageList());
        }
    }

    private void openCreateCommentDialog() {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());

        View view = getLayoutInflater().inflate(R.layout.alertdialog_edittext,null);
        builder.setView(view);

        JEditText etText = view.findViewById(R.id.myEditText);
        etText.setTitel("Kommentar");
        builder.setTitle("Kommentar erstellen");

        builder.setNegativeButton(R.string.b_cancel,null);
        // The positive button gets a null listener here and is replaced in onShow, because
        // AlertDialog's own button handling would close the dialog on every click, even with empty
        // input.
        builder.setPositiveButton(R.string.b_save,null);

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Empty input keeps the dialog open with a toast; only a non-empty comment
                        // is sent, and the commentInserted observer later updates the row.
                        if(etText.isEmpty()){
                            JToast.showToast("Bitte Kommentar eingeben",false);
                            return;
                        }
                        showLoading(true);
                        model.createComment(etText.getString());
                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }


    /**
     * Needs tvNotitz to be set; an empty note list removes the click listener so the row cannot
     * open an empty list.
     */
    private void fillNotitzen() {
        if(model.getNotitzenList().size() == 0){
            tvNotitz.setText("Keine Notitzen vorhanden");
            tvNotitz.setOnClickListener(null);
        }else {
            tvNotitz.setText("Notitzen anzeigen");
            tvNotitz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNotitzDialog();
                }
            });
        }
    }

    private void addView(View view){
        // Every row gets the same static params, so the margins from initViews apply to all of
        // them.
        view.setLayoutParams(layoutParams);
        ll_content.addView(view);
    }

    private void openTerminDialog() {
        final SwitchDateTimeDialogFragment dialogFragment = SwitchDateTimeDialogFragment.newInstance(
                "Termin eingeben",
                JApplication.instance.getString(R.string.b_ok),
                JApplication.instance.getString(R.string.b_cancel));

        dialogFragment.setAlertStyle(R.style.JAlertDialogStyle);
        dialogFragment.startAtCalendarView();
        dialogFragment.set24HoursMode(true);
        // GregorianCalendar months are zero-based, so 0 and 11 are the first and last month; these
        // bounds limit what the picker allows.
        GregorianCalendar fromDate = new GregorianCalendar(2024,0,1);
        GregorianCalendar toDate = new GregorianCalendar(2080,11,31);
        dialogFragment.setMinimumDateTime(fromDate.getTime());
        dialogFragment.setMaximumDateTime(toDate.getTime());

        // The picker starts at the stored "ORIG_TERMIN" value when it can be parsed; a missing
        // value ("0") or a parse failure falls back to the current time.
        String termin = StringVariantMapHelper.getString(model.getInfoMap(),"ORIG_TERMIN","0");
        if(termin.equals("0")){
            dialogFragment.setDefaultDateTime(new Date());
        }else {
            try {
                dialogFragment.setDefaultDateTime(new SimpleDateFormat("yyyyMMddKKmm").parse(termin));
            } catch (Exception e) {
                dialogFragment.setDefaultDateTime(new Date());
            }
        }

        dialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                // The pattern gives 12 digits: year, month, day, hour and minute. The kk field
                // writes hours from 1 to 24, so midnight is written as 24.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddkkmm");
                showLoading(true);
                // The loading state stays on until the terminChanged observer sees the save
                // result.
                model.saveTermin(
                        format.format(date)
                );
            }

            @Override
            public void onNegativeButtonClick(Date date) { }

        });

        dialogFragment.show(fragmentManager, "dialog_time");
    }

    private void openRemoveTerminConfirmDialog() {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        builder.setTitle("Termin löschen?");
        builder.setMessage("Der aktuelle Termin wird gelöscht");

        // As with the comment dialog, the button is wired in onShow; it dismisses the dialog and
        // then clears the appointment by saving null.
        builder.setPositiveButton(R.string.b_delete,null);
        builder.setNegativeButton(R.string.b_cancel,null);

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLoading(true);
                        alertDialog.dismiss();
                        model.saveTermin(null);
                    }
                });
            }
        });

        alertDialog.show();
    }

    private void  openNotitzDialog(){
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());

        builder.setTitle("Notitzen");
        View view = getLayoutInflater().inflate(R.layout.alertdialog_recyclerview,null);
        builder.setView(view);

        RecyclerView rv = view.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter reads the model's current note list, so the dialog shows the notes as they
        // were when it opened.
        rv.setAdapter(new NoteAdapter(model.getNotitzenList()));

        // A null listener is enough here because the button only needs to close the dialog.
        builder.setPositiveButton(R.string.b_close,null);
        builder.create().show();
    }

    private void addNotitzDialog() {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        builder.setTitle("Neue Notitz");
        View view = getLayoutInflater().inflate(R.layout.alertdialog_wzt_notitz,null);
        builder.setView(view);

        JCheckboxSpinner sp = view.findViewById(R.id.sp_note);
        // The spinner is filled from the model's note pick list, with a prompt string shown until
        // the user selects an entry.
        sp.setAdapter(new JCheckedSpinnerAdapter<>(getContext(),R.string.sp_select_notitz,model.getNotePickList(),false,false));
        JEditText et = view.findViewById(R.id.et_note);

        builder.setPositiveButton(R.string.b_save,null);
        builder.setNegativeButton(R.string.b_cancel,null);

        AlertDialog alertDialog= builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLoading(true);
                        alertDialog.dismiss();
                        // The checked state of the spinner and the free text are passed together
                        // as one note; the notitzAdded observer refreshes the row once saving
                        // finishes.
                        model.saveNotitz(sp.isChecked(),et.getString());
                        fillNotitzen();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * An inner class, so it can reach getActivity() for its inflater; it keeps the list it was
     * given and reads its current size on each getItemCount call.
     */
    public class NoteAdapter  extends RecyclerView.Adapter<NoteViewHolder> {

        ResourceHelper rs = ResourceHelper.getInstance();
        private final List<StringVariantMap> list;

        public NoteAdapter(List<StringVariantMap> list){
            this.list = list;
        }

        @NonNull
        @Override
        public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row uses the small single-text item layout; the view holder looks up its
            // TextView once.
            return new NoteViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_simple_small,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull NoteViewHolder holder, int position) {
            JSpanBuilder builder = new JSpanBuilder();
            StringVariantMap map = list.get(position);
            // Each note shows its "META" line small and gray, then the note text on the next line;
            // missing keys show as empty text.
            builder.appendWithLineBreak(StringVariantMapHelper.getString(map,"META",""),
                    new AbsoluteSizeSpan(rs.dimenSmall),
                    new ForegroundColorSpan(rs.colorGray)
            );
            builder.append(StringVariantMapHelper.getString(map,"notitz",""));
            holder.textView.setText(builder.build());
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    /**
     * Holds the row's TextView so onBindViewHolder does not have to look it up on every bind.
     */
    private class NoteViewHolder extends RecyclerView.ViewHolder{
        TextView textView;
        public NoteViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
        }
    }
}
