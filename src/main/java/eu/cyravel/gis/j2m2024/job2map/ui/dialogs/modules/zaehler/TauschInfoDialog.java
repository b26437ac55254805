/*
 * Shows one meter-exchange record, looked up by a UUID passed in the arguments, as a scrolling
 * list of titled text rows, with actions to set or clear an appointment, add notes, add or browse
 * comments and open an edit dialog. createModel builds a TauschInfoModel scoped to this fragment,
 * and initViews binds the content containers and prepares the shared row layout. onWorkspaceLoaded
 * then registers LiveData observers, and when the element is loaded, fillData builds every row
 * into ll_content through addView. Each user action shows the loading state and calls a model
 * method; the matching LiveData flag later hides loading, updates only the affected row and resets
 * itself to false.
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.StringVariantMap;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.TauschInfoModel;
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TauschInfoDialog extends JDialogFragment implements IK5Zaehlertausch {

    /**
     * Shared by every row that addView adds, and static, so it is one object for all instances of
     * this dialog. Its margins are set in initViews, which must therefore run before any row is
     * added.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private ResourceHelper rs = ResourceHelper.getInstance();
    private LinearLayout linearLayout;
    private LinearLayout ll_content;
    private JTextView tvNotitz;
    private JTextView tvComments;
    /**
     * Supplies the info map, notes, pick list and images, and exposes the LiveData flags observed
     * in onWorkspaceLoaded.
     */
    private TauschInfoModel model;
    /**
     * Created in fillData and kept so the terminChanged observer can rewrite the appointment text
     * without rebuilding the other rows.
     */
    private JTextView tvTermin;
    private ActivityResultLauncher permissionResultLauncher;

    /**
     * The UUID is stored with putSerializable but read back with getString in createModel; this
     * works because a String is Serializable and Bundle returns the stored String.
     */
    public static TauschInfoDialog getDialog(String uuid) {
        TauschInfoDialog fragment = new TauschInfoDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("UUID", uuid);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_elementinfo, container, false);
        return view;
    }

    @Override
    protected void createModel() {
        // getArguments() is only set by getDialog, so the dialog must be created through that
        // factory.
        String uuid = getArguments().getString("UUID");
        // The factory passes the UUID into the model, and scoping the provider to this fragment
        // keeps the same model, and its loaded data, across view re-creation.
        model = new ViewModelProvider(this, new TauschInfoModel.WZTInfoFactory(uuid)).get(TauschInfoModel.class);
    }

    @Override
    protected void clearViews() {
        // Only the two containers are released here; the rows inside them are rebuilt by fillData.
        ll_content = null;
        linearLayout = null;
    }

    @Override
    protected void initViews(View view) {
        testAlarm();
        linearLayout = view.findViewById(R.id.linearLayout);
        ll_content = view.findViewById(R.id.ll_content);
        Resources r = getResources();
        // Converts density-independent units to pixels; on a screen with density 2.0, 24dp becomes
        // 48 px and 8dp becomes 16 px, so each row gets 48 px side margins and a 16 px top gap.
        int px24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int px8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        ((LinearLayout.LayoutParams) layoutParams).setMargins(px24, px8, px24, 0);
        // fillData later makes the menu visible with showHideActionMenu(true) once the record is
        // present.
        initActionMenu(R.menu.dialog_zaehler_info, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Each handler below runs only on true and then sets its flag back to false, because
        // LiveData hands its last value to any new observer; without the reset, re-observing would
        // repeat the action.
        model.commentInserted.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean inserted) {
                if (inserted) {
                    showLoading(false);
                    // A successful insert means at least one comment now exists, so the counter
                    // moves to 1 and a click on the row opens the comment list.
                    tvComments.setText("Kommentare ansehen");
                    model.waterComments = 1;
                    model.commentInserted.setValue(false);
                }
            }
        });
        model.elementLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {
                if (loaded) {
                    // A load that finishes with no info map means the UUID matched nothing, so the
                    // dialog reports this and closes instead of drawing empty rows.
                    if (model.getInfoMap() == null) {
                        JToast.showToast(R.string.t_no_features_found, false);
                        dismiss();
                    } else {
                        fillData();
                        showLoading(false);
                    }

                }
            }
        });
        model.terminChanged.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean changed) {
                if (changed) {
                    showLoading(false);
                    // A t_termin of "0", or a missing one, means no appointment; the map is
                    // re-read because saveTermin has updated it.
                    String termin = StringVariantMapHelper.getString(model.getInfoMap(), "t_termin", "0");
                    tvTermin.setText(termin.equals("0") ? "Kein Termin vereinbart" : termin);
                    // The map is refreshed as well, as it may draw the record differently once its
                    // appointment has changed.
                    getMapFragment().refreshMap();
                    model.terminChanged.setValue(false);
                }
            }
        });
        model.notitzAdded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean added) {
                if (added) {
                    showLoading(false);
                    fillNotitzen();
                    model.notitzAdded.setValue(false);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // An exchange already marked saved ("1") opens TauschSaveEditDialog and any other value
        // opens TauschEditDialog; in both cases this info dialog closes.
        if (itemId == R.id.action_swap) {
            boolean saved = StringVariantMapHelper.getString(model.getInfoMap(), "wz_saved", "").equals("1");
            if (saved) {
                TauschSaveEditDialog.getDialog(model.getUuid()).show(fragmentManager, TauschSaveEditDialog.class.getName());
            } else {
                TauschEditDialog.getDialog(model.getUuid()).show(fragmentManager, TauschEditDialog.class.getName());
            }
            dismiss();
            return true;
        } else if (itemId == R.id.action_flash) {
            // The menu item is hidden in fillData when geom is empty, so this branch is normally
            // reached only with a geometry string.
            flashFeature(GeometryHelper.getVectorElement(StringVariantMapHelper.getString(model.getInfoMap(), "geom", "")));
            return true;
        }
        return false;
    }

    /**
     * Builds all rows in a fixed order: appointment or status, object, customer, meter, optional
     * remark, contacts, notes, comments, then images. The saved flag decides whether the
     * appointment and notes rows are editable rows or left out.
     */
    private void fillData() {
        StringVariantMap map = model.getInfoMap();

        boolean saved = StringVariantMapHelper.getString(map, "wz_saved", "0").equals("1");

        initToolbar("Zähler" + "tausch", StringVariantMapHelper.getString(map, "zaehler_nr", ""));
        if (StringVariantMapHelper.getString(map, "geom", "").isEmpty()) {
            showHideMenuItem(R.id.action_flash, false);
        }
        showHideActionMenu(true);
        String termin = StringVariantMapHelper.getString(map, "t_termin", "0");

        tvTermin = new JTextView(getContext());
        tvTermin.setTitel("Termin/Zeitraum");
        tvTermin.setText(
                termin.equals("0")
                        ? "Kein Termin vereinbart"
                        : termin
        );
        // Only an unsaved exchange gets the editable appointment row; a saved one shows a fixed
        // status row instead.
        if (!saved) {
            addView(tvTermin);
            tvTermin.inflateRightMenu(this, R.menu.menu_textview_wz_termin, new JViewMenuCallback() {
                @Override
                public void onClick(View view, MenuItem item) {
                    // Changes are refused while the meter-exchange sync runs, so the appointment
                    // cannot be edited during a sync.
                    if (JApplication.isK5ZaehlerTauschSyncRunning()) {
                        JToast.showToast("Termin kann nicht geändert werden, während die Synchronisation läuft", false);
                        return;
                    }
                    int itemId = item.getItemId();
                    if (itemId == R.id.action_remove) {
                        openRemoveTerminConfirmDialog();
                    } else if (itemId == R.id.action_termin) {
                        openTerminDialog();
                    }
                }
            });
        } else {
            JTextView status = new JTextView(getContext());
            status.setTitel("Status");
            status.setText("Tausch nicht abgeschlossen");
            addView(status);
        }

        JTextView objekt = new JTextView(getContext());
        objekt.setTitel("Objekt");
        JSpanBuilder spanBuilder2 = new JSpanBuilder();
        // The address is drawn small and red; when it is missing, the fallback text gets the same
        // style.
        spanBuilder2.append(StringVariantMapHelper.getString(map, "adresse", "Keine Adresse vorhanden"), new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(Color.RED));
        String bezeichnung = map.get("bezeichnung").getString();
        // The designation goes on its own line below the address only when it is not empty.
        if (!bezeichnung.isEmpty()) {
            spanBuilder2.appendWithLineBreak("");
            spanBuilder2.append(bezeichnung);
        }
        objekt.setText(spanBuilder2.build());
        addView(objekt);

        JTextView tvKunde = new JTextView(getContext());
        tvKunde.setTitel("Kontonummer: " + StringVariantMapHelper.getString(map, "kontonummer", "-1"));
        spanBuilder2 = new JSpanBuilder();
        spanBuilder2.append(StringVariantMapHelper.getString(map, "name", "Nutzer unbekannt"));
        // getDateFromInt returns "0" when no birth date is stored, and in that case the birth line
        // is left out.
        String geb = StringVariantMapHelper.getDateFromInt(map, "geburtsdatum", "0");
        if (!geb.equals("0")) {
            spanBuilder2.appendWithLineBreak("");
            spanBuilder2.append("geb: " + geb);
        }
        tvKunde.setText(spanBuilder2.build());
        addView(tvKunde);

        JTextView zaehler = new JTextView(getContext());
        zaehler.setTitel("Gebühren-Nr: " + StringVariantMapHelper.getString(map, "gebuehren_id", "-1"));
        spanBuilder2 = new JSpanBuilder();
        // The meter number is grouped by TauschEditDialog.getSeparatedString and drawn large and
        // bold on its own line.
        spanBuilder2.appendWithSpace("Zahler-Nr:").appendWithLineBreak(TauschEditDialog.getSeparatedString(StringVariantMapHelper.getString(map, "zaehler_nr", "-1")), new AbsoluteSizeSpan(rs.dimenLarge), new StyleSpan(Typeface.BOLD));
        spanBuilder2.appendWithSpace("Funkzähler: ");
        // A stored "1" means a radio meter; any other value, including a missing one, shows
        // "Nein".
        spanBuilder2.appendWithSpace(StringVariantMapHelper.getString(map, "funkzaehler", "0").equals("1") ? "Ja" : "Nein");
        spanBuilder2.appendWithLineBreak("(" + StringVariantMapHelper.getString(map, "durchfluss", "-1") + " m³/h)", new ForegroundColorSpan(rs.colorPrimary));

        String lastTermin = StringVariantMapHelper.getDateFromInt(map, "letzte_ablesung", "0");
        // The last reading line appears only when a reading date exists; the reading value
        // defaults to "0".
        if (!lastTermin.equals("0")) {
            spanBuilder2.appendWithLineBreak("letzter Stand: " + lastTermin + " (" + StringVariantMapHelper.getString(map, "letzter_stand", "0") + "m³)");
        }
        spanBuilder2.append("letzte Eichung: " + StringVariantMapHelper.getString(map, "eichjahr", "-1"));
        zaehler.setText(spanBuilder2.build());
        addView(zaehler);


        String anmerkung = StringVariantMapHelper.getString(map, "info", "");
        if (!anmerkung.isEmpty()) {
            JTextView anmerkungView = new JTextView(getContext());
            anmerkungView.setTitel("Anmerkung");
            anmerkungView.setText(anmerkung);
            addView(anmerkungView);
        }

        // null is used as the default so that a missing key, the literal text "null" and an empty
        // string all skip the contacts row.
        String kontakte = StringVariantMapHelper.getString(map, "kontakte", null);
        if (kontakte != null && !kontakte.equals("null") && !kontakte.equals("")) {
            JTextView kontakteView = new JTextView(getContext());
            kontakteView.setTitel("Kontakte");
            // Contact entries are separated by five semicolons; each entry becomes one line and a
            // line break is added between entries but not after the last.
            String[] arr = kontakte.split(";;;;;");
            boolean clickable = false;
            JSpanBuilder builder = new JSpanBuilder();
            for (int i = 0; i < arr.length; i++) {

                String telefon = checkTelefon(arr[i]);
                if (telefon == null)
                    builder.append(arr[i]);
                else {
                    // Entries in which checkTelefon finds a number become tel: links, which open
                    // the phone dialer when tapped.
                    builder.append(arr[i], new URLSpan("tel:" + telefon));
                    clickable = true;
                }
                if (i < arr.length - 1)
                    builder.appendWithLineBreak("");
            }
            // A link in a TextView is only clickable with LinkMovementMethod, so it is set only
            // when at least one entry became a link. The extra 8dp line spacing also gives the
            // links more room for a finger.
            if (clickable) {
                kontakteView.tv_text.setMovementMethod(LinkMovementMethod.getInstance());
                getContext().getResources().getDisplayMetrics();
                kontakteView.tv_text.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 1);
            }
            kontakteView.setText(builder.build());
            addView(kontakteView);
        }

        // tvNotitz exists only for unsaved exchanges, and fillNotitzen needs it to be set before
        // it is called.
        if (!saved) {
            tvNotitz = new JTextView(getContext());
            tvNotitz.setTitel("Notizen");
            fillNotitzen();
            tvNotitz.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                @Override
                public void onClick(View view, MenuItem item) {
                    addNotitzDialog();
                }
            });
            addView(tvNotitz);
        }
        // waterComments -1 hides the comments row, 0 means no comments yet, and 1 means comments
        // exist.
        if (model.waterComments != -1) {
            tvComments = new JTextView(getContext());
            tvComments.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                @Override
                public void onClick(View view, MenuItem item) {
                    openCreateCommentDialog();
                }
            });
            tvComments.setTitel("Kommentare");
            if (model.waterComments == 0) {
                tvComments.setText("Noch keine Kommentare vorhanden");
            } else {
                tvComments.setText("Kommentare ansehen");
            }
            tvComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The comment list opens only when comments exist. Its result listener is
                    // registered before the list is shown, and a "COMMENTS" result switches the
                    // row text back to the no-comments message.
                    if (model.waterComments == 1) {
                        fragmentManager.setFragmentResultListener("COMMENTS", TauschInfoDialog.this, new FragmentResultListener() {
                            @Override
                            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                                if (requestKey.equals("COMMENTS"))
                                    tvComments.setText("Noch keine Kommentare vorhanden");
                            }
                        });
                        WCommentListDialog.getDialog(model.getGisId()).show(fragmentManager, WCommentListDialog.class.getName());
                    }
                }
            });
            addView(tvComments);
        }
        // The image strip is added only for a non-null, non-empty image list; init runs after the
        // view is attached to the content.
        if (model.getImageList() != null) {
            if (model.getImageList().size() > 0) {
                JZTImageRecyclerView imageView = new JZTImageRecyclerView(this);
                addView(imageView);
                imageView.init(model.getImageList());
            }
        }
    }

    /**
     * Asks for one comment and sends it to model.createComment; the commentInserted observer then
     * hides loading and updates the comments row.
     */
    private void openCreateCommentDialog() {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        View view = getLayoutInflater().inflate(R.layout.alertdialog_edittext, null);
        builder.setView(view);
        JEditText etText = view.findViewById(R.id.myEditText);
        etText.setTitel("Kommentar");
        builder.setTitle("Kommentar erstellen");
        builder.setNegativeButton(R.string.b_cancel, null);
        builder.setPositiveButton(R.string.b_save, null);
        final AlertDialog alertDialog = builder.create();
        // The save button's listener is replaced in onShow because the buttons exist only once the
        // dialog is shown. The replacement also stops AlertDialog's automatic dismiss, so an empty
        // comment keeps the dialog open with a hint.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (etText.isEmpty()) {
                            JToast.showToast("Bitte Kommentar eingeben", false);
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
     * An empty note list shows a plain message and removes the click listener; otherwise a click
     * on the row opens the note list dialog.
     */
    private void fillNotitzen() {
        if (model.getNotitzenList().size() == 0) {
            tvNotitz.setText("Keine Notizen vorhanden");
            tvNotitz.setOnClickListener(null);
        } else {
            tvNotitz.setText("Notizen anzeigen");
            tvNotitz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNotitzDialog();
                }
            });
        }
    }

    /**
     * Returns a dialable number for a contact entry, or null when the entry is a fax number or too
     * short. For example, "Büro 0171 1234567" becomes "büro01711234567" after lowercasing and
     * removing spaces (15 characters, no fax), and the regex then strips the letters to give
     * "01711234567".
     */
    public static String checkTelefon(String value) {
        value = value.toLowerCase();
        // Labels and separators are removed before the length check so that "tel:" and spaces do
        // not count toward the 9-character minimum.
        value = value.replace("tel", "").replace("telefon", "").replace("telephon", "");
        value = value.replace("mobile", "");
        value = value.replace(":", "").replace(" ", "").trim();

        if (value.toLowerCase().contains("fax"))
            return null;
        // Inputs shorter than 9 characters after removing the labels, such as "112", are treated
        // as plain text.
        if (value.length() < 9)
            return null;

        // Entferne alle Zeichen außer Ziffern, Punkten und dem '+' am Anfang
        String cleanedNumber = value.replaceAll("(?!^[\\+])[^0-9.]", "");
        // After the non-digits are removed, at least 9 characters must remain, so an entry made
        // mostly of letters returns null even when it passed the first length check.
        if (cleanedNumber.length() > 8)
            return cleanedNumber;
        return null;
    }

    /**
     * Every row gets the shared layoutParams with the margins computed in initViews.
     */
    private void addView(View view) {
        view.setLayoutParams(layoutParams);
        ll_content.addView(view);
    }

    private void addView(LinearLayout ll, View view) {
        view.setLayoutParams(layoutParams);
        ll.addView(view);
    }

    /**
     * Opens a date and time picker for the appointment, preset to the stored ORIG_TERMIN or, when
     * there is none, to the current time.
     */
    private void openTerminDialog() {

        SwitchDateTimeDialogFragment dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                "Termin eingeben",
                JApplication.instance.getString(R.string.b_ok),
                JApplication.instance.getString(R.string.b_cancel)
        );
        dateTimeFragment.setAlertStyle(R.style.JAlertDialogStyle);
        dateTimeFragment.startAtCalendarView();
        dateTimeFragment.set24HoursMode(true);

        dateTimeFragment.setMinimumDateTime(new GregorianCalendar(2010, Calendar.JANUARY, 1).getTime());
        dateTimeFragment.setMaximumDateTime(new GregorianCalendar(2080, Calendar.DECEMBER, 31).getTime());

        String orig_termin = StringVariantMapHelper.getString(model.getInfoMap(), "ORIG_TERMIN", "0");
        // ORIG_TERMIN "0" means no stored appointment; parsing any other value that fails also
        // falls back to the current time, so the picker always gets a default.
        if (orig_termin.equals("0")) {
            dateTimeFragment.setDefaultDateTime(new Date());
        } else {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddKKmm");
                Date date = sdf.parse(orig_termin);
                dateTimeFragment.setDefaultDateTime(date);
            } catch (Exception e) {
                dateTimeFragment.setDefaultDateTime(new Date());
            }
        }
        dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                // The chosen moment is sent as twelve digits (year, month, day, hour 1 to 24 and
                // minute); the terminChanged observer then refreshes the row and the map.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmm");
                showLoading(true);
                model.saveTermin(sdf.format(date));
            }

            @Override
            public void onNegativeButtonClick(Date date) {
            }
        });
        dateTimeFragment.show(fragmentManager, "dialog_time");
    }

    /**
     * Asks for confirmation, then clears the appointment by passing null to saveTermin; the result
     * arrives through terminChanged like a normal change.
     */
    private void openRemoveTerminConfirmDialog() {
        JAlertDialogBuilder dialog = new JAlertDialogBuilder(getContext());
        dialog.setTitle("Termin löschen?");
        dialog.setMessage("Der aktuelle Termin wird gelöscht");
        dialog.setPositiveButton(R.string.b_delete, null);
        dialog.setNegativeButton(R.string.b_cancel, null);
        AlertDialog alertDialog = dialog.create();
        final AlertDialog dialog1 = alertDialog;
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed by hand here because the replaced listener no
                        // longer closes it on its own.
                        showLoading(true);
                        dialog1.dismiss();
                        model.saveTermin(null);
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Lists the notes read-only: each row shows the META line small and gray above the note text.
     * It is an inner class because onCreateViewHolder inflates through the fragment's activity.
     */
    public class NoteAdapter extends RecyclerView.Adapter<NoteViewHolder> {

        private final List<StringVariantMap> list;
        ResourceHelper rs = ResourceHelper.getInstance();

        public NoteAdapter(List<StringVariantMap> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new NoteViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_simple_small, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull NoteViewHolder holder, int position) {
            JSpanBuilder builder = new JSpanBuilder();
            StringVariantMap map = list.get(position);
            // A missing META or note value is shown as an empty string rather than skipped, so
            // each row keeps the same two-part layout.
            builder.appendWithLineBreak(StringVariantMapHelper.getString(map, "META", ""), new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));
            builder.append(StringVariantMapHelper.getString(map, "notitz", ""));
            holder.textView.setText(builder.build());
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    /**
     * Shows every note from model.getNotitzenList() in a RecyclerView inside an alert that has
     * only a close button.
     */
    private void openNotitzDialog() {
        JAlertDialogBuilder dialog = new JAlertDialogBuilder(getContext());
        dialog.setTitle("Notitzen");
        View view = getLayoutInflater().inflate(R.layout.alertdialog_recyclerview, null);
        dialog.setView(view);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new NoteAdapter(model.getNotitzenList()));
        dialog.setPositiveButton(R.string.b_close, null);
        dialog.create().show();
    }

    /**
     * Collects one note from the pick-list spinner and the free-text field and sends both to
     * model.saveNotitz. No input check is done here, unlike the comment dialog.
     */
    private void addNotitzDialog() {
        JAlertDialogBuilder dialog = new JAlertDialogBuilder(getContext());
        dialog.setTitle("Neue Notitz");
        View view = getLayoutInflater().inflate(R.layout.alertdialog_wzt_notitz, null);
        dialog.setView(view);
        JCheckboxSpinner spNote = view.findViewById(R.id.sp_note);
        // The spinner is filled from model.getNotePickList(), and spNote.isChecked() is passed on
        // as the first argument of saveNotitz.
        spNote.setAdapter(new JCheckedSpinnerAdapter<>(getContext(), R.string.sp_select_notitz, model.getNotePickList(), false, false));
        JEditText etNote = view.findViewById(R.id.et_note);

        dialog.setPositiveButton(R.string.b_save, null);
        dialog.setNegativeButton(R.string.b_cancel, null);
        AlertDialog alertDialog = dialog.create();
        final AlertDialog dialog1 = alertDialog;
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLoading(true);
                        dialog1.dismiss();
                        model.saveNotitz(spNote.isChecked(), etNote.getString());
                        // The note row is refreshed right away from the current list and again
                        // when the notitzAdded observer fires after the save completes.
                        fillNotitzen();
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Holds the single TextView of item_simple_small so that onBindViewHolder can set the styled
     * text without looking the view up again.
     */
    private class NoteViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public NoteViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
        }
    }

    private void testAlarm() {
    }


}
