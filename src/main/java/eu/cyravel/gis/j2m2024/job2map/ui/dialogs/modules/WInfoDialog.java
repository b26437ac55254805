/*
 * Shows an info dialog for a water, sewer or cemetery record, built from a topic string and a
 * result string passed as fragment arguments. createModel hands both to WInfoModel, and
 * onWorkspaceLoaded observes the model's LiveData fields. When elementLoaded turns true, the topic
 * prefix picks fillWasser, fillKanal or fillGrab, which add JTextView cards to ll_content through
 * addView and set up the toolbar menu. User actions such as PDF download, email resend, comment
 * creation and GIS info lookup call the model and show a loading state. The matching observer
 * hides the loading state, acts on the result and resets the LiveData so a later observer does not
 * handle it again.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.vectorelements.VectorElement;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.WInfoModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckSaveEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschSaveEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JZTImageRecyclerView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JPdfProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSharFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.time.Year;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Dialog fragment whose content is built in code once the model has loaded the element; every card
 * goes into ll_content, and the menu and sub dialogs read their data from model.
 */
public class WInfoDialog extends JDialogFragment {

    /**
     * Root container from the layout; it is looked up in initViews and cleared in clearViews, but
     * content is added to ll_content instead.
     */
    private LinearLayout linearLayout;
    /**
     * Target container for every card added through addView, so it must be set by initViews before
     * any fill method runs.
     */
    private LinearLayout ll_content;
    private ResourceHelper rs = ResourceHelper.getInstance();
    private WInfoModel model;

    /**
     * A single static params instance shared by every card and by the resend dialog's inputs;
     * initViews overwrites its margins each time a view is set up, so all users of it get the same
     * 24dp side and 8dp top margins.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Kept as a field because the commentInserted observer and the comment list's fragment result
     * listener update its text after fillWasser has built it.
     */
    private JTextView commentsListView;

    /**
     * Builds a new dialog with the topic and result strings stored in its arguments; createModel
     * later reads both back under the same keys "TOPIC" and "RESULT".
     */
    public static WInfoDialog getDialog(String topic, String result) {
        WInfoDialog dialog = new WInfoDialog();

        Bundle args = new Bundle();
        args.putSerializable("TOPIC", topic);
        args.putString("RESULT", result);

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Inflates the shared element info layout; the dialog's content is not in the layout and is
     * added later by the fill methods.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.dialog_elementinfo, viewGroup, false);

        return view;
    }

    /**
     * Drops the view references taken in initViews and fillWasser, so none are held between this
     * call and the next initViews.
     */
    @Override
    protected void clearViews() {
        ll_content = null;
        linearLayout = null;
        commentsListView = null;
    }

    /**
     * Looks up the containers and converts 24dp and 8dp into pixels for the current display
     * density, then writes them as margins into the shared static layoutParams.
     */
    @Override
    protected void initViews(@NonNull View v) {
        linearLayout = v.findViewById(R.id.linearLayout);
        ll_content = v.findViewById(R.id.ll_content);

        Resources rs = getResources();
        int dpx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, rs.getDisplayMetrics());
        int dpy1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, rs.getDisplayMetrics());

        ((LinearLayout.LayoutParams) layoutParams).setMargins(dpx2, dpy1, dpx2, 0);
    }

    /**
     * Registers all model observers with this fragment as lifecycle owner; each handler checks for
     * a real value first, because the reset at its end sets the field back to false or null and
     * fires the observer again.
     */
    @Override
    protected void onWorkspaceLoaded() {
        // After a comment is saved, the list entry switches to its "view comments" text and
        // waterComments becomes 1, which lets the click handler in fillWasser open the list.
        model.commentInserted.observe(this, inserted -> {
            if (inserted) {
                showLoading(false);
                commentsListView.setText("Kommentare ansehen");

                model.waterComments = 1;
                // Reset so the same insertion is not handled a second time when the observer fires
                // again.
                model.commentInserted.setValue(false);
            }
        });

        // Chooses the content builder from the topic prefix; a topic matching none of "wasser_",
        // "kanal_" or "friedhof_" builds nothing, but the loading state is still hidden.
        model.elementLoaded.observe(this, elementLoaded -> {
            if (elementLoaded) {
                if (model.getTopic().startsWith("wasser_"))
                    fillWasser();
                else if (model.getTopic().startsWith("kanal_"))
                    fillKanal();
                else if (model.getTopic().startsWith("friedhof_"))
                    fillGrab();

                showLoading(false);
            }
        });

        // Result of the GIS info request started from addGisInfoAction; an error is shown as a
        // toast, otherwise the element info dialog opens for the returned vector element.
        model.onGisInfoLoaded.observe(this, result -> {
            if (result != null) {
                showLoading(false);

                JResult jResult = result.getResult();

                if (jResult.isError()) {
                    JToast.showToast(jResult.getFullErrorMessage(), false);
                }
                else {
                    ElementInfoDialog
                            .getDialog(result.getjVectorElement())
                            .show(fragmentManager, ElementInfoDialog.class.getName());
                }

                // Cleared to null so the handled result is not delivered again, for example when
                // the observer is registered anew.
                model.onGisInfoLoaded.setValue(null);
            }
        });

        // Result of downloadPdfFile; on success the result object is the downloaded File, which is
        // opened with an ACTION_VIEW chooser.
        model.onPdfDownloadFinished.observe(this, result -> {
            if (result != null) {
                showLoading(false);

                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                }
                else {
                    File pdf = (File) result.getResultObject();

                    Intent target = new Intent(Intent.ACTION_VIEW);
                    // The read grant lets the chosen viewer app open the content URI produced by
                    // the file provider.
                    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    target.setData(JPdfProvider.getUriForFile(requireActivity(), JSharFileProvider.AUTHORITY, pdf));

                    Intent intent = Intent.createChooser(target, "Protokoll Vorschau");
                    startActivity(intent);
                }

                model.onPdfDownloadFinished.setValue(null);
            }
        });

        // Result of resendEmail; both outcomes only show a toast, and the value is then reset to
        // null.
        model.onResendEmail.observe(this, result -> {
            if (result != null) {
                showLoading(false);

                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                }
                else {
                    JToast.showToast("Email erfolgreich versendet", false);
                }

                model.onResendEmail.setValue(null);
            }
        });
    }

    /**
     * Handles the toolbar actions; the counter exchange and counter check cases dismiss this
     * dialog after opening the next one, while the map actions hide all dialogs and hand control
     * to the parent MapFragment.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // With a known exchange uuid, the saved flag chooses between the save-edit and the
            // info dialog; without one, a new edit dialog starts from the counter number with the
            // "___znr___" prefix.
            case R.id.action_zt:// geht auf den zähler Tausch
                // open zt dialog
                if (model.getZaehlerTauschUuid() != null) {
                    if (model.isZaehlerTauschSaved())
                        TauschSaveEditDialog.getDialog(model.getZaehlerTauschUuid()).show(this.fragmentManager, TauschInfoDialog.class.getName());
                    else
                        TauschInfoDialog.getDialog(model.getZaehlerTauschUuid()).show(this.fragmentManager, TauschInfoDialog.class.getName());
                } else
                    TauschEditDialog.getDialog("___znr___" + model.getZaehlerNr()).show(this.fragmentManager, TauschEditDialog.class.getName());
                this.dismiss();
                return true;
            // Same three-way choice as the exchange case, using the check uuid, its saved flag and
            // the check dialogs.
            case R.id.action_zc: // geht auf den zähler Check
                // open zc dialog
                if (model.getZaehlerCheckUuid() != null) {
                    if (model.isZaehlerCheckSaved())
                        CheckSaveEditDialog.getDialog(model.getZaehlerCheckUuid()).show(this.fragmentManager, CheckSaveEditDialog.class.getName());
                    else
                        CheckInfoDialog.getDialog(model.getZaehlerCheckUuid()).show(this.fragmentManager, CheckInfoDialog.class.getName());
                } else
                    CheckEditDialog.getDialog("___znr___" + model.getZaehlerNr()).show(this.fragmentManager, CheckEditDialog.class.getName());
                this.dismiss();
                return true;
            case R.id.action_point:// geht auf den Feature creation mode (engl.)
                // The workspace object id is set from the model's multimedia string before the map
                // mode starts, so the created feature can be linked to this element; the video,
                // camera, job and task cases do the same.
                JWorkspace.getInstance().setObjectId(model.getMultimediaString());
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).startPointCreationMode(null);

                return true;
            case R.id.action_flash:
                // Flashing needs a GIS object with a non-empty "wkt_geom"; otherwise the click is
                // consumed and nothing happens.
                if (model.getGisObject() != null) {
                    String jWkt = JSONHelper.getString(model.getGisObject(), "wkt_geom");

                    if (!jWkt.isEmpty()) {
                        // Dialogs are hidden before the flash so the feature is visible on the
                        // map; flashFeature receives this dialog as its second argument.
                        hideShowAllDialogs(true);

                        VectorElement vectorElement = GeometryHelper.getVectorElement(jWkt);
                        getMapFragment().flashFeature(GeometryHelper.getFlashElement(vectorElement), this);
                    }
                }

                return true;
            case R.id.action_video:
                JWorkspace.getInstance().setObjectId(model.getMultimediaString());
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).requestNewVideo();

                return true;
            // Job and task uuids are passed only when job mode is on and the map has an open
            // job/task pair; a task uuid is taken only if the job is non-null, so the call can get
            // both, only a job, or neither.
            case R.id.action_image_list:
                MapModel mapModel = getMapFragment().getMapModel();

                String jobUuid = null, taskUuid = null;

                if (JWorkspace.getInstance().useJob2Map() && mapModel.getOpenJobTask() != null) {
                    JJob vJob = mapModel.getOpenJobTask().first;

                    if (vJob != null) {
                        jobUuid = vJob.getUuid();

                        JTask vTask = mapModel.getOpenJobTask().second;

                        if (vTask != null)
                            taskUuid = vTask.getUuid();
                    }
                }

                openImageListDialog(jobUuid, taskUuid, model.getTempVectorElement());

                return true;
            case R.id.action_camera:
                JWorkspace.getInstance().setObjectId(model.getMultimediaString());
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).requestNewImage();

                return true;
            case R.id.action_job://geht auf den jobs creation mode (engl.)
                JWorkspace.getInstance().setObjectId(model.getMultimediaString());
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).startJobCreationMode(null);

                return true;
            case R.id.action_task:
                JWorkspace.getInstance().setObjectId(model.getMultimediaString());
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).startTaskCreationMode(null);

                return true;
        }

        // Ids not handled above return false.
        return false;
    }

    /**
     * Builds the water cards in a fixed order (GIS, object, account, fees, contacts, readings,
     * protocols, comments, images); each card is added only when its model part is present.
     */
    private void fillWasser() {
        initToolbar("Wasser Abgabestelle", null);

        // The GIS card also sets up the action menu and the info button, so a record without a GIS
        // object has no action menu from here.
        if (model.getGisObject() != null) {
            JTextView vGis = new JTextView(getContext());
            // A missing "v_id" is shown as -1.
            vGis.setTitel("Gis Id: " + JSONHelper.getInteger(model.getGisObject(), "v_id", -1));
            vGis.setText(JSONHelper.getString(model.getGisObject(), "v_art"));
            addView(vGis);

            setupMenu(model.getGisObject());

            addGisInfoAction(vGis, model.getGisObject());
        }

        if (model.getObjObj() != null) {
            JTextView vObject = new JTextView(getContext());
            vObject.setTitel("Objekt: " + JSONHelper.getInteger(model.getObjObj(), "id", -1));

            JSpanBuilder spanBuilder = new JSpanBuilder();
            // The address is drawn small and red; the description follows on a new line only when
            // it is non-empty.
            spanBuilder.append(
                    JSONHelper.getString(model.getObjObj(), "adresse"),
                    new AbsoluteSizeSpan(rs.dimenSmall),
                    new ForegroundColorSpan(Color.RED));

            String bezeichnung = JSONHelper.getString(model.getObjObj(), "bezeichnung");

            if (!bezeichnung.isEmpty()) {
                spanBuilder.appendWithLineBreak("");
                spanBuilder.append(bezeichnung);
            }

            vObject.setText(spanBuilder.build());

            addView(vObject);
        }

        if (model.getKontoObject() != null) {
            JTextView vKonto = new JTextView(getContext());
            vKonto.setTitel("Kontonummer: " + JSONHelper.getInteger(model.getKontoObject(), "kontonummer", -1));

            JSpanBuilder spanBuilder = new JSpanBuilder();
            spanBuilder.append(JSONHelper.getString(model.getKontoObject(), "name"));

            // Birth and death dates come from integer fields through getDateFromObject, which
            // returns null for missing, zero or unparseable values, so the lines are left out in
            // those cases.
            String geburtsDatum = getDateFromObject(model.getKontoObject(), "geburtsdatum");
            if (geburtsDatum != null) {
                spanBuilder.appendWithLineBreak("");
                spanBuilder.append("geb: " + geburtsDatum);
            }

            String todestDatum = getDateFromObject(model.getKontoObject(), "todesdatum");
            if (todestDatum != null) {
                spanBuilder.appendWithLineBreak("");
                spanBuilder.append("tod: " + todestDatum);
            }

            vKonto.setText(spanBuilder.build());

            addView(vKonto);
        }

        if (model.getGebObject() != null) {
            JTextView vGeb = new JTextView(getContext());
            vGeb.setTitel("Gebühren-Nr: " + JSONHelper.getInteger(model.getGebObject(), "gebuehren_id", -1));

            JSpanBuilder spanBuilder = new JSpanBuilder();

            // The paid-from and paid-until lines are added only when their dates parse.
            String von = getDateFromObject(model.getGebObject(), "entrichtet_ab");

            if (von != null)
                spanBuilder.appendWithLineBreak("entrichtet seit " + von, new AbsoluteSizeSpan(rs.dimenSmall));

            String bis = getDateFromObject(model.getGebObject(), "entrichtet_bis");

            if (bis != null)
                spanBuilder.appendWithLineBreak("entrichtet bis " + bis, new AbsoluteSizeSpan(rs.dimenSmall));

            spanBuilder.appendWithLineBreak("Zahler-Nr: " + JSONHelper.getInteger(model.getGebObject(), "zaehler_nr", -1));

            String eDatum = getDateFromObject(model.getGebObject(), "zaehler_einbau_datum");
            spanBuilder.appendWithLineBreak("Zähler Einbau " + eDatum);

            String letzteAblesung = getDateFromObject(model.getGebObject(), "ablese_datum");

            if (letzteAblesung != null)
                spanBuilder.appendWithLineBreak("letzte Ablesung: " + letzteAblesung + " (" + JSONHelper.getInteger(model.getGebObject(), "anfangs_stand", 0) + "m³)");

            spanBuilder.appendWithLineBreak("letzte Eichung: " + JSONHelper.getInteger(model.getGebObject(), "zaehler_eichjahr", -1));
            // A missing "naechste_eichung" gives -1, which is below any current year, so it is
            // shown red like an overdue year; for example, if the stored year equals the current
            // year, the line is red too.
            int naechsteEichung = JSONHelper.getInteger(model.getGebObject(), "naechste_eichung", -1);

            if (naechsteEichung <= Year.now().getValue())
                spanBuilder.append("nächste Eichung: " + naechsteEichung, new ForegroundColorSpan(Color.RED));
            else
                spanBuilder.append("nächste Eichung: " + naechsteEichung);

            vGeb.setText(spanBuilder.build());

            addView(vGeb);
        }

        // Each contact goes on its own line; a line break is added before every entry except the
        // first.
        if (model.getKontaktList() != null) {
            JTextView vKontakte = new JTextView(getContext());
            vKontakte.setTitel("Kontakte");

            JSpanBuilder spanBuilder = new JSpanBuilder();

            boolean first = true;
            boolean hasLinks = false;

            for (String kontakt : model.getKontaktList()) {
                if (!first)
                    spanBuilder.appendWithLineBreak("");
                else
                    first = false;

                // When checkTelefon returns a number, the entry becomes a "tel:" link with that
                // number; otherwise it is plain text.
                String telefon = TauschInfoDialog.checkTelefon(kontakt);

                if (telefon != null) {
                    spanBuilder.append(kontakt, new URLSpan("tel:" + telefon));
                    hasLinks = true;
                }
                else
                    spanBuilder.append(kontakt);
            }

            // LinkMovementMethod is what makes URL spans react to taps, so it is set only when at
            // least one link exists; the extra 8dp line spacing gives each link a larger touch
            // target.
            if (hasLinks) {
                vKontakte.tv_text.setMovementMethod(LinkMovementMethod.getInstance());

                getContext().getResources().getDisplayMetrics();
                vKontakte.tv_text.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 1.0f);
            }

            vKontakte.setText(spanBuilder.build());

            addView(vKontakte);
        }

        // The readings card only opens the consumption dialog; the list itself is read there from
        // the model.
        if (model.getAblesungList() != null) {
            JTextView vAblesungen = new JTextView(getContext());
            vAblesungen.setTitel("Ablesungen");
            vAblesungen.setText("Verbrauchs- und Zählerhistorie anzeigen");

            vAblesungen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openVerbrauchsDialog();
                }
            });

            addView(vAblesungen);
        }

        // The protocols card shows a tappable entry for each protocol uuid the model has,
        // separated by a line break when both exist; tapping downloads the PDF through
        // openProtokoll.
        if (model.hasProtokoll()) {
            JTextView vPdf = new JTextView(getContext());
            vPdf.setTitel("Protokolle");

            JSpanBuilder spanBuilder = new JSpanBuilder();

            String datenschutz = model.getDatenschutzProtokoll();

            String protokoll = model.getTauschProtokoll();

            if (datenschutz != null) {
                spanBuilder.append("Datenschutzerklärung", new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        openProtokoll(datenschutz);
                    }
                });
            }

            if (protokoll != null) {
                if (datenschutz != null)
                    spanBuilder.appendWithLineBreak("");

                spanBuilder.append("Tauschprotokoll", new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        openProtokoll(protokoll);
                    }
                });
            }

            // Always set here because the card holds clickable spans whenever it is built.
            vPdf.tv_text.setMovementMethod(LinkMovementMethod.getInstance());

            getResources().getDisplayMetrics();
            vPdf.tv_text.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 1.0f);

            vPdf.setText(spanBuilder.build());

            // The mail button on the card opens the resend dialog for the same protocols.
            vPdf.inflateRightMenu(this, R.menu.menu_single_mail_blue, new JViewMenuCallback() {
                @Override
                public void onClick(@NonNull View view, @NonNull MenuItem item) {
                    openResendEmailDialog();
                }
            });

            addView(vPdf);
        }

        // waterComments works as a three-state flag: -1 leaves out the card, 0 shows that no
        // comments exist, and any other value shows the "view comments" text.
        if (model.waterComments != -1) {
            commentsListView = new JTextView(getContext());
            // The add button on the card opens the comment input dialog; saving it later fires
            // commentInserted.
            commentsListView.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                @Override
                public void onClick(@NonNull View view, @NonNull MenuItem item) {
                    openCreateCommentDialog();
                }
            });
            commentsListView.setTitel("Kommentare");

            if (model.waterComments == 0)
                commentsListView.setText("Noch keine Kommentare vorhanden");
            else
                commentsListView.setText("Kommentare ansehen");

            commentsListView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list opens only when waterComments is 1; with 0 the tap does nothing.
                    if (model.waterComments == 1) {
                        // When the list dialog posts a "COMMENTS" result, the text switches back
                        // to "no comments yet"; waterComments is left unchanged here.
                        fragmentManager.setFragmentResultListener("COMMENTS", WInfoDialog.this, new FragmentResultListener() {
                            @Override
                            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                                if (requestKey.equals("COMMENTS"))
                                    commentsListView.setText("Noch keine Kommentare vorhanden");
                            }
                        });

                        // The list is keyed by the GIS "v_id", which is -1 if that field is
                        // missing.
                        WCommentListDialog
                                .getDialog(JSONHelper.getInteger(model.getGisObject(), "v_id", -1))
                                .show(fragmentManager, WCommentListDialog.class.getName());
                    }
                }
            });

            addView(commentsListView);
        }

        // The image strip appears only for a non-empty list; it is added to the layout before init
        // fills it.
        if (model.getImageList() != null && model.getImageList().size() > 0) {
            JZTImageRecyclerView recyclerView = new JZTImageRecyclerView(this);
            addView(recyclerView);
            recyclerView.init(model.getImageList());
        }
    }

    /**
     * Starts the PDF download for one protocol uuid; the loading state stays on until the
     * onPdfDownloadFinished observer hides it.
     */
    private void openProtokoll(String uuid) {
        showLoading(true);

        model.downloadPdfFile(uuid);
    }

    /**
     * Builds the resend dialog: a checkbox for each protocol that exists, a recipient spinner
     * filled from the model's email picklist, and a field for adding more addresses to that
     * spinner.
     */
    private void openResendEmailDialog() {
        JAlertDialogBuilder emailDialogBuilder = new JAlertDialogBuilder(getContext());
        emailDialogBuilder.setTitle("Protokolle versenden");

        View view = getLayoutInflater().inflate(R.layout.alertdialog_empty, null);

        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);

        emailDialogBuilder.setView(view);

        // Both checkboxes are always created so the OK handler can read them, but each is added
        // and pre-checked only when its protocol exists; an absent protocol stays unchecked and is
        // never sent.
        JCheckbox cbDatenschutz = new JCheckbox(getContext());
        cbDatenschutz.setChecked(false);

        if (model.getDatenschutzProtokoll() != null) {
            cbDatenschutz.setTitle("Datenschutzerklärung");
            cbDatenschutz.setSubtitle("Pdf versenden");
            cbDatenschutz.setChecked(true);
            cbDatenschutz.setLayoutParams(layoutParams);
            linearLayout.addView(cbDatenschutz);
        }

        JCheckbox cbProtokokoll = new JCheckbox(getContext());
        cbProtokokoll.setChecked(false);

        if (model.getTauschProtokoll() != null) {
            cbProtokokoll.setTitle("Tauschprotokoll");
            cbProtokokoll.setSubtitle("Pdf versenden");
            cbProtokokoll.setChecked(true);
            cbProtokokoll.setLayoutParams(layoutParams);
            linearLayout.addView(cbProtokokoll);
        }

        JCheckboxSpinner spEmail = new JCheckboxSpinner(getContext());
        spEmail.setTitle("Empänger");
        spEmail.setLayoutParams(layoutParams);
        linearLayout.addView(spEmail);

        JEditText etEmail = new JEditText(getContext());

        etEmail.setTitel("Add Email");
        etEmail.setInputType(11);

        etEmail.setLayoutParams(layoutParams);
        linearLayout.addView(etEmail);

        // The add button checks the entered text against the pattern below and, if it matches,
        // appends it to the spinner as a selected item and clears the field.
        etEmail.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
            @Override
            public void onClick(@NonNull View v, @NonNull MenuItem item) {
                // validate the entered email address before adding it as recipient
                if (etEmail.isEmpty())
                    JToast.showToast(R.string.t_enter_valid_email, false);
                else {
                    String email = etEmail.getString();
                    // Case-insensitive pattern: a local part of letters, digits and ._%+-, an @, a
                    // domain of letters, digits, dots and hyphens, and a final dot followed by 2
                    // to 6 letters.
                    Pattern EMAIL_ADRESS_PATTERN = Pattern.compile(
                            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = EMAIL_ADRESS_PATTERN.matcher(email);
                    if (!matcher.matches())
                        JToast.showToast(R.string.t_enter_valid_email, false);
                    else {
                        spEmail.getAdapter().addItem(new JCheckedSpinnerItem<>(etEmail.getString(), "", true));
                        etEmail.setText("");
                    }
                }
            }
        });

        // The buttons get null listeners here; the positive one is given its real listener in
        // onShow so that failed checks keep the dialog open.
        emailDialogBuilder.setPositiveButton(R.string.b_ok, null);
        emailDialogBuilder.setNegativeButton(R.string.b_cancel, null);

        // The adapter is set after the add callback is registered; that callback reads
        // spEmail.getAdapter() only when clicked, by which time the adapter exists.
        spEmail.setAdapter(new JCheckedSpinnerAdapter(getContext(), R.string.sp_select_email, model.getEmailPicklist(), false, false));

        AlertDialog alertDialog = emailDialogBuilder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Replacing the positive button's click listener after the dialog is shown stops
                // the automatic dismissal, so alertDialog.dismiss() below is reached only after
                // both checks pass.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (!cbDatenschutz.isChecked() && !cbProtokokoll.isChecked()) {
                            JToast.showToast("Bitte Protokolle auswählen", false);
                            return;
                        }

                        // Collects the text of every selected spinner item, including addresses
                        // added by hand, and joins them with ";" for the model; for example, two
                        // selected items a and b become "a;b".
                        List<String> selectedAddress = new ArrayList<>();
                        List<JCheckedSpinnerItem<JSONObject>> addresses = spEmail.getAdapter().getListFull();

                        for (JCheckedSpinnerItem<JSONObject> item : addresses) {
                            if (item.isSelected())
                                selectedAddress.add(item.getText());
                        }

                        if (selectedAddress.isEmpty()) {
                            JToast.showToast("Bitte Email auswählen", false);
                            return;
                        }

                        showLoading(true);

                        // The two flags tell the model which protocols to send; the answer arrives
                        // through onResendEmail.
                        model.resendEmail(cbDatenschutz.isChecked(), cbProtokokoll.isChecked(), String.join(";", selectedAddress));

                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Asks for a comment text; as in the resend dialog, the positive listener is replaced in
     * onShow so an empty entry shows a toast and leaves the dialog open.
     */
    private void openCreateCommentDialog() {
        JAlertDialogBuilder createCommentDialog = new JAlertDialogBuilder(getContext());

        View view = getLayoutInflater().inflate(R.layout.alertdialog_edittext, null);

        createCommentDialog.setView(view);

        JEditText etText = view.findViewById(R.id.myEditText);
        etText.setTitel("Kommentar");

        createCommentDialog.setTitle("Kommentar erstellen");
        createCommentDialog.setNegativeButton(R.string.b_cancel, null);
        createCommentDialog.setPositiveButton(R.string.b_save, null);

        AlertDialog alertDialog = createCommentDialog.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (etText.isEmpty()) {
                            JToast.showToast("Bitte Kommentar eingeben", false);
                            return;
                        }

                        showLoading(true);

                        // The save result is reported through commentInserted, whose observer
                        // hides the loading state and updates the comment card.
                        model.createWasserComment(etText.getString());

                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Builds the sewer cards: GIS (using "e_id" and "e_art"), object, account and fees; the object
     * and account cards follow the same layout as in fillWasser.
     */
    private void fillKanal() {
        initToolbar("Kanal Entsorgungsstelle", null);

        if (model.getGisObject() != null) {
            JTextView vGis = new JTextView(getContext());
            vGis.setTitel("Gis Id: " + JSONHelper.getInteger(model.getGisObject(), "e_id", -1));
            vGis.setText(JSONHelper.getString(model.getGisObject(), "e_art"));
            addView(vGis);

            setupMenu(model.getGisObject());

            addGisInfoAction(vGis, model.getGisObject());
        }

        if (model.getObjObj() != null) {
            JTextView vObject = new JTextView(getContext());
            vObject.setTitel("Objekt: " + JSONHelper.getInteger(model.getObjObj(), "id", -1));

            JSpanBuilder spanBuilder = new JSpanBuilder();
            spanBuilder.append(
                    JSONHelper.getString(model.getObjObj(), "adresse"),
                    new AbsoluteSizeSpan(rs.dimenSmall),
                    new ForegroundColorSpan(Color.RED));

            String bezeichnung = JSONHelper.getString(model.getObjObj(), "bezeichnung");

            if (!bezeichnung.isEmpty()) {
                spanBuilder.appendWithLineBreak("");
                spanBuilder.append(bezeichnung);
            }

            vObject.setText(spanBuilder.build());

            addView(vObject);
        }

        if (model.getKontoObject() != null) {
            JTextView vKonto = new JTextView(getContext());
            vKonto.setTitel("Kontonummer: " + JSONHelper.getInteger(model.getKontoObject(), "kontonummer", -1));

            JSpanBuilder spanBuilder = new JSpanBuilder();
            spanBuilder.append(JSONHelper.getString(model.getKontoObject(), "name"));

            String geburtsDatum = getDateFromObject(model.getKontoObject(), "geburtsdatum");
            if (geburtsDatum != null) {
                spanBuilder.appendWithLineBreak("");
                spanBuilder.append("geb: " + geburtsDatum);
            }

            String todestDatum = getDateFromObject(model.getKontoObject(), "todesdatum");
            if (todestDatum != null) {
                spanBuilder.appendWithLineBreak("");
                spanBuilder.append("tod: " + todestDatum);
            }

            vKonto.setText(spanBuilder.build());

            addView(vKonto);
        }

        if (model.getGebObject() != null) {
            JTextView vGeb = new JTextView(getContext());
            vGeb.setTitel("Gebühren-Nr: " + JSONHelper.getInteger(model.getGebObject(), "gebuehren_id", -1));

            JSpanBuilder spanBuilder = new JSpanBuilder();

            String von = getDateFromObject(model.getGebObject(), "entrichtet_ab");

            if (von != null)
                spanBuilder.appendWithLineBreak("entrichtet seit " + von, new AbsoluteSizeSpan(rs.dimenSmall));

            String bis = getDateFromObject(model.getGebObject(), "entrichtet_bis");

            if (bis != null)
                spanBuilder.appendWithLineBreak("entrichtet bis " + bis, new AbsoluteSizeSpan(rs.dimenSmall));

            // The area is a whole number with 0 as default; the "bwe_kanal" line follows on a new
            // line only when the key exists and its text is non-empty.
            spanBuilder.appendWithSpace("Fläche: " + JSONHelper.getInteger(model.getGebObject(), "flaeche", 0));
            if (model.getGebObject().has("bwe_kanal")) {
                String bwe = JSONHelper.getString(model.getGebObject(), "bwe_kanal");

                if (!bwe.isEmpty()) {
                    spanBuilder.appendWithLineBreak("");
                    spanBuilder.append("Bwe: " + bwe);
                }
            }

            vGeb.setText(spanBuilder.build());

            addView(vGeb);
        }
    }

    /**
     * Builds the cemetery cards: GIS status, grave location, account, fees, and entry points for
     * the rights holder and deceased lists.
     */
    private void fillGrab() {
        initToolbar("Grab", null);

        if (model.getGisObject() != null) {
            JTextView vGis = new JTextView(getContext());
            vGis.setTitel("Gis Id: " + JSONHelper.getInteger(model.getGisObject(), "gis_id", -1));

            String status = JSONHelper.getString(model.getGisObject(), "belegung");
            // An empty "belegung" is shown as "unbekannt".
            vGis.setText("Status: " + ("".equals(status) ? "unbekannt" : status));
            addView(vGis);

            setupMenu(model.getGisObject());

            addGisInfoAction(vGis, model.getGisObject());
        }

        if (model.getGrabObject() != null) {
            JTextView vGrab = new JTextView(getContext());
            vGrab.setTitel("Grab Id: " + JSONHelper.getInteger(model.getGrabObject(), "grab_id", -1));

            String friedhof = JSONHelper.getString(model.getGrabObject(), "friedhof");
            String nr = JSONHelper.getString(model.getGrabObject(), "grabnummer");
            String reihe = JSONHelper.getString(model.getGrabObject(), "reihe");
            String gruppe = JSONHelper.getString(model.getGrabObject(), "gruppe");

            JSpanBuilder spanBuilder = new JSpanBuilder();

            // The cemetery name is followed by a line that always starts with the grave number and
            // adds group and row only when they are non-empty; for example number "12", group "A"
            // and an empty row give "GrabNr: 12 Gruppe: A".
            spanBuilder.appendWithLineBreak(friedhof);

            StringBuilder groupText = new StringBuilder();
            groupText.append("GrabNr: " + nr);

            if (!gruppe.isEmpty())
                groupText.append(" Gruppe: " + gruppe);

            if (!reihe.isEmpty())
                groupText.append(" Reihe: " + reihe);

            spanBuilder.append(groupText.toString(), new ForegroundColorSpan(rs.colorPrimary));

            vGrab.setText(spanBuilder.build());

            addView(vGrab);
        }

        if (model.getKontoObject() != null) {
            JTextView vKonto = new JTextView(getContext());
            vKonto.setTitel("Kontonummer: " + JSONHelper.getInteger(model.getKontoObject(), "kontonummer", -1));

            JSpanBuilder spanBuilder = new JSpanBuilder();
            spanBuilder.append(JSONHelper.getString(model.getKontoObject(), "name"));

            String geburtsDatum = getDateFromObject(model.getKontoObject(), "geburtsdatum");
            if (geburtsDatum != null) {
                spanBuilder.appendWithLineBreak("");
                spanBuilder.append("geb: " + geburtsDatum);
            }

            String todestDatum = getDateFromObject(model.getKontoObject(), "todesdatum");
            if (todestDatum != null) {
                spanBuilder.appendWithLineBreak("");
                spanBuilder.append("tod: " + todestDatum);
            }

            vKonto.setText(spanBuilder.build());

            addView(vKonto);
        }

        if (model.getGebObject() != null) {
            JTextView vGeb = new JTextView(getContext());
            vGeb.setTitel("Gebühren-Nr: " + JSONHelper.getInteger(model.getGebObject(), "gebuehren_id", -1));

            JSpanBuilder spanBuilder = new JSpanBuilder();

            // Unlike the water and sewer fee cards, the two date lines are joined with a break
            // only when both exist, so the card has no leading or trailing empty line.
            String von = getDateFromObject(model.getGebObject(), "entrichtet_ab");

            if (von != null)
                spanBuilder.append("entrichtet seit " + von, new AbsoluteSizeSpan(rs.dimenSmall));

            String bis = getDateFromObject(model.getGebObject(), "entrichtet_bis");

            if (bis != null) {
                if (von != null)
                    spanBuilder.appendWithLineBreak("");

                spanBuilder.append("entrichtet bis " + bis, new AbsoluteSizeSpan(rs.dimenSmall));
            }

            vGeb.setText(spanBuilder.build());

            addView(vGeb);
        }

        // The two list cards only open their dialogs; the adapters read the lists from the model
        // each time they bind.
        if (model.getNutzungsListe() != null) {
            JTextView vNutzungen = new JTextView(getContext());
            vNutzungen.setTitel("Nutzungsberechtige");
            vNutzungen.setText("Historie anzeigen");

            vNutzungen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNutzungsDialog();
                }
            });

            addView(vNutzungen);
        }

        if (model.getVerstorbenenListe() != null) {
            JTextView vVerstorbene = new JTextView(getContext());
            vVerstorbene.setTitel("Verstorbene");
            vVerstorbene.setText("Liste der Verstorbenen anzeigen");

            vVerstorbene.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openVerstorbeneDialog();
                }
            });

            addView(vVerstorbene);
        }
    }

    /**
     * Loads the element info menu, hides edit, and then shows items to match the current state; it
     * runs once from each fill method when a GIS object exists.
     */
    private void setupMenu(@NonNull JSONObject gisObject) {
        initActionMenu(R.menu.dialog_elementinfo, true);
        showHideMenuItem(R.id.action_edit, false);

        // show job or task creation depending on what is already active
        if (JWorkspace.getInstance().useJob2Map()) {
            // Only one of job or task creation is offered: job when no job is active, task when a
            // job is active but no task, and neither when both are set or job mode is off.
            if (JWorkspace.getInstance().getJobUuid() == null)
                showHideMenuItem(R.id.action_job, true);
            else if (JWorkspace.getInstance().getTaskUuid() == null)
                showHideMenuItem(R.id.action_task, true);
        }

        if (model.getImageCount() > 0) {
            showHideMenuItem(R.id.action_image_list, true);
        }

        // The flash item is hidden only when "wkt_geom" exists but is empty; if the key is
        // missing, the item keeps the state the menu resource gives it.
        if (gisObject.has("wkt_geom")) {
            String jWkt = JSONHelper.getString(gisObject, "wkt_geom");
            if (jWkt.isEmpty())
                showHideMenuItem(R.id.action_flash, false);
        }

        // Counter exchange and check are offered only for water topics that have a fee object,
        // since those dialogs work from the counter number.
        if (model.getTopic().startsWith("wasser_")) {
            if (model.getGebObject() != null) {
                showHideMenuItem(R.id.action_zt, true);
                showHideMenuItem(R.id.action_zc, true);
            }
        }
    }

    /**
     * Adds an info button to the GIS card; the request result comes back through onGisInfoLoaded,
     * which opens the element info dialog. The gisObject argument is not read here.
     */
    private void addGisInfoAction(JTextView view, JSONObject gisObject) {
        view.inflateRightMenu(this, R.menu.menu_single_info_blue, new JViewMenuCallback() {
            @Override
            public void onClick(@NonNull View view, @NonNull MenuItem item) {
                showLoading(true);

                model.getGisInfo();
            }
        });
    }

    /**
     * Shows the deceased list in a simple alert with a recycler view; the adapter reads
     * model.getVerstorbenenListe() directly, so fillGrab only offers this dialog when that list is
     * non-null.
     */
    private void openVerstorbeneDialog() {
        JAlertDialogBuilder emailDialogBuilder = new JAlertDialogBuilder(requireActivity());

        View view = getLayoutInflater().inflate(R.layout.alertdialog_recyclerview, null);

        emailDialogBuilder.setTitle("Verstorbene");
        emailDialogBuilder.setView(view);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        RecyclerView.Adapter<SimpleViewHolder> adapter = new VerstorbeneAdapter();
        recyclerView.setAdapter(adapter);

        emailDialogBuilder.setPositiveButton("OK", null);

        AlertDialog alertDialog = emailDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Same construction as the deceased dialog, with the rights holder adapter over
     * model.getNutzungsListe().
     */
    private void openNutzungsDialog() {
        JAlertDialogBuilder emailDialogBuilder = new JAlertDialogBuilder(requireActivity());

        View view = getLayoutInflater().inflate(R.layout.alertdialog_recyclerview, null);

        emailDialogBuilder.setTitle("Nutzungsberechtigte");
        emailDialogBuilder.setView(view);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        RecyclerView.Adapter<SimpleViewHolder> adapter = new NutzungsberechtigteAdapter();
        recyclerView.setAdapter(adapter);

        emailDialogBuilder.setPositiveButton("OK", null);

        AlertDialog alertDialog = emailDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows the readings dialog; the yearly consumption chart is filled only when
     * model.jahresVerbrauch is non-null, and the readings list below it always uses AbleseAdapter.
     */
    private void openVerbrauchsDialog() {
        JAlertDialogBuilder emailDialogBuilder = new JAlertDialogBuilder(requireActivity());

        View view = getLayoutInflater().inflate(R.layout.alertdialog_verbrauch, null);

        emailDialogBuilder.setTitle("Ablesungen");
        emailDialogBuilder.setView(view);

        LineChart chart = view.findViewById(R.id.chart);

        if (model.jahresVerbrauch != null)
            createChart(chart);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        RecyclerView.Adapter<SimpleViewHolder> adapter = new AbleseAdapter();
        recyclerView.setAdapter(adapter);

        emailDialogBuilder.setPositiveButton("OK", null);

        AlertDialog alertDialog = emailDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sets up a line chart with one data set built from the model's yearly consumption entries,
     * drawn as a thick primary-colour line without points or value labels.
     */
    private void createChart(LineChart chart) {
        chart.getDescription().setText("Jahre");
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // Labels only x values that lie close to a whole year and blanks the rest, so zooming does
        // not print fraction positions. For example 2020.0 and 2020.1 both give "2020", 2020.95
        // rounds up to "2021", and 2020.5 gives an empty label.
        chart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int i = (int) value;

                // convert to int to calculate digits after ,
                int xDigit = (int) Math.floor((value - i) * 10);

                if (xDigit <= 1)
                    return String.valueOf((int) Math.floor(value));

                if (xDigit == 9)
                    return String.valueOf((int) Math.ceil(value));

                return "";
            }
        });
        // Granularity 1 keeps the axis steps at least one unit apart, which together with the
        // formatter gives one label per year.
        chart.getXAxis().setGranularity(1);
        chart.getXAxis().setGranularityEnabled(true);

        chart.setTouchEnabled(true);
        chart.setPinchZoom(true);

        LineDataSet set1 = new LineDataSet(model.jahresVerbrauch, "Jahresverbrauch");
        set1.setDrawIcons(false);
        set1.setDrawValues(false);
        set1.setColor(ResourceHelper.getInstance().colorPrimary);
        set1.setLineWidth(3);
        set1.setDrawCircles(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the data sets

        LineData data = new LineData(dataSets);
        chart.setData(data);
    }

    /**
     * Every card gets the shared margins before it is added; this needs ll_content from initViews.
     */
    private void addView(View view) {
        view.setLayoutParams(layoutParams);

        ll_content.addView(view);
    }

    /**
     * The factory receives the two argument strings, and ViewModelProvider keeps the same model
     * for this fragment across configuration changes, so the loaded data is not fetched again.
     */
    @Override
    protected void createModel() {
        String topic = getArguments().getString("TOPIC");
        String result = getArguments().getString("RESULT");

        model = new ViewModelProvider(this, new WInfoModel.K5InfoFactory(topic, result)).get(WInfoModel.class);
    }

    /**
     * Reads an integer date stored as eight digits in year, month, day order and formats it as
     * day, short month name and year. It returns null when the key is missing, the value is 0, or
     * parsing throws, so callers use null to mean "no date".
     */
    private String getDateFromObject(JSONObject object, String term) {
        if (object.has(term)) {
            int value = JSONHelper.getInteger(object, term, 0);
            if (value != 0) {
                try {
                    SimpleDateFormat sdfin = new SimpleDateFormat("yyyyMMdd");
                    Date date = sdfin.parse(String.valueOf(value));
                    SimpleDateFormat sdfout = new SimpleDateFormat("dd. MMM yyyy");
                    return sdfout.format(date);
                } catch (Exception exc) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Binds one deceased entry per row: the full name, an "aufgelassen" marker, and the life span
     * with "unbekannt" for each missing date.
     */
    private class VerstorbeneAdapter extends RecyclerView.Adapter<SimpleViewHolder> {

        @NonNull
        @Override
        public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SimpleViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder viewHolder, int position) {
            JSONObject object = model.getVerstorbenenListe().get(position);

            JSpanBuilder builder = new JSpanBuilder();

            builder.appendWithSpace(JSONHelper.getString(object, "vorname") + " " + JSONHelper.getString(object, "nachname"));

            String aufgelassen = JSONHelper.getString(object, "aufgelassen");

            // Only the exact value "f" leaves out the marker; any other text, including an empty
            // one, adds it.
            if (aufgelassen.equals("f"))
                builder.appendWithLineBreak("");
            else
                builder.appendWithLineBreak(" *aufgelassen", new AbsoluteSizeSpan(rs.dimenSmall));

            String geburtsdatum = getDateFromObject(object, "geburtsdatum");
            String todesdatum = getDateFromObject(object, "todesdatum");

            builder.append((geburtsdatum == null ? "unbekannt" : geburtsdatum) + " bis " + (todesdatum == null ? "unbekannt" : todesdatum), new AbsoluteSizeSpan(rs.dimenSmall));

            viewHolder.textView.setText(builder.build());
        }

        @Override
        public int getItemCount() {
            return model.getVerstorbenenListe().size();
        }
    }

    /**
     * Binds one rights holder per row: the name with a grey account number in parentheses,
     * optional birth and death lines, and the usage period with "unbekannt" for missing ends.
     */
    private class NutzungsberechtigteAdapter extends RecyclerView.Adapter<SimpleViewHolder> {

        @NonNull
        @Override
        public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SimpleViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder viewHolder, int position) {
            JSONObject object = model.getNutzungsListe().get(position);

            JSpanBuilder builder = new JSpanBuilder();

            String name = JSONHelper.getString(object, "name");

            String geburtsdatum = getDateFromObject(object, "geburtsdatum");
            String todesdatum = getDateFromObject(object, "todesdatum");

            String kontonummer = JSONHelper.getString(object, "kontonummer");
            String nutzungVon = getDateFromObject(object, "nutzung_von");
            String nutzungBis = getDateFromObject(object, "nutzung_bis");

            builder.appendWithSpace(name);
            builder.append("(" + kontonummer + ")", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));

            if (geburtsdatum != null) {
                builder.appendWithLineBreak("");
                builder.append("geb: " + geburtsdatum);
            }

            if (todesdatum != null) {
                builder.appendWithLineBreak("");
                builder.append("tod: " + todesdatum);
            }

            builder.appendWithLineBreak("");
            builder.append(
                    "Nutzung von " + (nutzungVon == null ? "unbekannt " : nutzungVon) + " bis " + (nutzungBis == null ? "unbekannt" : nutzungBis),
                    new AbsoluteSizeSpan(rs.dimenSmall));

            viewHolder.textView.setText(builder.build());
        }

        @Override
        public int getItemCount() {
            return model.getNutzungsListe().size();
        }
    }

    /**
     * Binds one meter reading per row: a heading for an exchange or a reading, the consumption in
     * bold, the start and end values, the formatted counter number, and the name.
     */
    private class AbleseAdapter extends RecyclerView.Adapter<SimpleViewHolder> {

        @NonNull
        @Override
        public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SimpleViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder viewHolder, int position) {
            JSONObject object = model.getAblesungList().get(position);

            JSpanBuilder builder = new JSpanBuilder();

            String datum = getDateFromObject(object, "ablese_datum");

            String znr = JSONHelper.getString(object, "zaehler_nr", "-1");
            String neuer_znr = JSONHelper.getString(object, "neuer_zaehler", "-1");

            String first_comment = "";

            // A row counts as an exchange only when "neuer_zaehler" is present (not the "-1"
            // default) and differs from "zaehler_nr"; otherwise it is a normal reading.
            if (!znr.equals(neuer_znr) && !neuer_znr.equals("-1"))
                first_comment = "Zählertausch am ";
            else
                first_comment = "Ablesung am ";

            builder.appendWithLineBreak(first_comment + (datum == null ? "unbekannt" : datum), new ForegroundColorSpan(rs.colorPrimary));

            int anfangsstand = JSONHelper.getInteger(object, "anfangsstand", 0);
            int endstand = JSONHelper.getInteger(object, "endstand", 0);
            // A missing consumption is shown as -1 m³, and missing start and end values as 0.
            int verbrauch = JSONHelper.getInteger(object, "verbrauch", -1);

            builder.appendWithSpace("Verbrauch: ")
                    .appendWithLineBreak(verbrauch + " m³", new StyleSpan(Typeface.BOLD));

            builder.appendWithLineBreak(anfangsstand + " - " + endstand + " m³ ")
                    .appendWithSpace("Zählernummer: ", new AbsoluteSizeSpan(rs.dimenSmall))
                    .appendWithLineBreak(StringVariantMapHelper.getSeparatedString(znr),
                            new AbsoluteSizeSpan(rs.dimenSmall),
                            new ForegroundColorSpan(rs.colorPrimary),
                            new StyleSpan(Typeface.BOLD));

            builder.appendWithSpace(JSONHelper.getString(object, "name"), new AbsoluteSizeSpan(rs.dimenSmall));

            viewHolder.textView.setText(builder.build());
        }

        @Override
        public int getItemCount() {
            return model.getAblesungList().size();
        }
    }

    /**
     * Holder for the one-line item layout that all three adapters share; each adapter writes a
     * full span string into its single text view.
     */
    private class SimpleViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public SimpleViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.textView);
        }
    }
}
