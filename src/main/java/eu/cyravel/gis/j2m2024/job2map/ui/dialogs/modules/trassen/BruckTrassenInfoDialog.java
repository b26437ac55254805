/*
 * Builds an info dialog for one record, chosen by a topic string ("querschnitt", "kabel" or
 * "trasse") and an id. Both values travel through the fragment arguments to a view model that
 * loads the record as JSON. Once the workspace is loaded, observers on the model's live data fill
 * the content column with read-only rows and groups for that topic, hide the loading indicator and
 * refresh the image strip. Row menus can open a linked record: the model loads it, and the
 * observer opens a new instance of this dialog on top, dismissing instances beyond the five it
 * keeps. All rows go through addView, which applies one static layout object whose margins
 * initViews sets.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.trassen;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.VirtualDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.trassen.BruckTrassenInfoModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JGroupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageRecyclerView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JRohrView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.modules.RohrIconHelper;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the image listener so the embedded image strip can report a changed image, which
 * triggers a reload of the model's image list.
 */
public class BruckTrassenInfoDialog extends JDialogFragment implements JImageRecyclerView.JImageListener{

    /**
     * Both are looked up in initViews and nulled in clearViews; ll_content is the column that
     * every row from addView is appended to.
     */
    private LinearLayout ll_content, linearLayout;
    /**
     * Scoped to this fragment by createModel; holds the loaded record in obj, plus its topic,
     * geometry, image list, pseudo element and multimedia id.
     */
    private BruckTrassenInfoModel model;
    /**
     * Created only in addMenuAndImageRecyclerView, so the imagesReloaded observer depends on a
     * fill method having run first.
     */
    private JImageRecyclerView imageRecyclerView;

    /**
     * Static, so one object is shared by all instances: initViews sets its margins each time a
     * view is created, and addView hands this same object to every row.
     */
    private final static ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Wrap-width, match-height parameters for the inner row of the horizontal scroll view, so the
     * cross-section drawing keeps its own width and can scroll sideways when it is wider than the
     * dialog.
     */
    private final static ViewGroup.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    /**
     * Assigned at the start of each fill method; the flash callbacks in row menus use it to
     * transform geometries, so it has to be set before any row menu can be clicked.
     */
    VirtualDbHelper virtualDbHelper;

    /**
     * Stores the topic under "TOPIC" and the id under "RESULT"; createModel reads both back with
     * getString, which works for the topic because the stored value is a String.
     */
    public static BruckTrassenInfoDialog getDialog(String topic, String id){

        BruckTrassenInfoDialog dialog = new BruckTrassenInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("TOPIC", topic);
        bundle.putString("RESULT", id);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the shared element-info layout; initViews later finds linearLayout and ll_content
        // inside it.
        View view = inflater.inflate(R.layout.dialog_elementinfo, container, false);
        return view;
    }

    @Override
    protected void clearViews() {

        // Drops only the view references; model and virtualDbHelper are kept.
        ll_content = null;
        linearLayout = null;
        imageRecyclerView = null;
    }

    @Override
    protected void initViews(View view) {

        linearLayout = view.findViewById(R.id.linearLayout);
        ll_content = view.findViewById(R.id.ll_content);

        Resources r = getResources();
        // Converts 24 dp and 8 dp to pixels using the screen density. At density 2.0 this gives hp
        // = 48 and vp = 16. The int cast drops any fraction, so 24 dp at density 1.33 gives 31.
        int hp = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24, r.getDisplayMetrics());
        // vp is used only as the top margin and the bottom margin is 0, so consecutive rows are
        // separated by vp alone, with hp on both sides.
        int vp = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8, r.getDisplayMetrics());

        ((LinearLayout.LayoutParams) layoutParams).setMargins(hp, vp, hp, 0);
    }

    @Override
    protected void createModel() {

        // The topic decides which fill method runs later; the id picks the record.
        String topic = getArguments().getString("TOPIC");
        String id = getArguments().getString("RESULT");
        BruckTrassenInfoModel.BruckTrassenInfoFactory factory = new BruckTrassenInfoModel.BruckTrassenInfoFactory(topic, id);
        // A ViewModelProvider bound to this fragment returns the same model across configuration
        // changes, so the factory's topic and id matter only when the model is first created.
        model = new ViewModelProvider(this, factory).get(BruckTrassenInfoModel.class);
    }

    /**
     * Registers three observers on the model, each tied to this fragment's lifecycle and each
     * reacting to one kind of model event.
     */
    @Override
    protected void onWorkspaceLoaded() {

        model.elementLoaded.observe(this, loaded -> {

            // Only a true value builds the content; false is ignored.
            if(loaded){

                // A topic other than the three known strings builds no content, but the loading
                // indicator below is still hidden.
                if(model.topic.equals("querschnitt"))
                    fillQuerschnitt();
                else if (model.topic.equals("kabel"))
                    fillKabel();
                else if(model.topic.equals("trasse"))
                    fillTrasse();

                showLoading(false);
            }
        });

        // Receives the outcome of loadNewElement for a linked record, either an error or the topic
        // and id of the record to open.
        model.newElementLoaded.observe(this, result -> {

            // The null check skips the value this observer posts itself at the end, so each result
            // is handled only once.
            if(result != null) {

                showLoading(false);

                if(result.isError())
                    JToast.showToast(result.getFullErrorMessage(), false);
                else {

                    List<Fragment> allFragments = fragmentManager.getFragments();

                    // Trimming only starts when at least five fragments of any kind are registered
                    // with the manager.
                    if(allFragments.size() >= 5) {

                        // Reverses the manager's list so the loop meets the fragments at its end
                        // first. The first five dialog instances counted (i = 0 to 4) stay open
                        // and every later one is dismissed. For example, with seven such dialogs
                        // the two met last are closed, and the new dialog below brings the count
                        // to six.
                        Collections.reverse(allFragments);

                        int i = 0;
                        for (Fragment f : allFragments) {

                            if(f instanceof BruckTrassenInfoDialog) {

                                if(i > 4)
                                    ((BruckTrassenInfoDialog) f).dismiss();
                                i++;
                            }
                        }
                    }

                    // The result's sub string becomes the new dialog's topic and its result string
                    // the id; the tag is the model class name, so all of these dialogs share one
                    // tag.
                    BruckTrassenInfoDialog dialog = BruckTrassenInfoDialog.getDialog(result.getSubString(), result.getResultString());
                    dialog.show(fragmentManager, BruckTrassenInfoModel.class.getName());
                }

                // Resets the live data so that a later re-observation, which replays the last
                // value, does not open the same dialog again.
                model.newElementLoaded.postValue(null);
            }
        });

        // Answers reloadImages from onImageChanged; resetting to false afterwards keeps the same
        // reload from being applied twice.
        model.imagesReloaded.observe(this, reloaded -> {

            if(reloaded){

                showLoading(false);
                imageRecyclerView.init(model.imageList);
                // The image list menu item follows whether any image is left after the reload.
                showHideMenuItem(R.id.action_image_list, !model.imageList.isEmpty());
                model.imagesReloaded.postValue(false);
            }
        });
    }

    /**
     * Shows the loading indicator until newElementLoaded delivers a result, whose observer hides
     * it again.
     */
    private void loadNewElement(String topic, String id){

        showLoading(true);
        model.loadNewElement(topic, id);
    }

    @Override
    public void onImageChanged(String name) {

        // Without a multimedia id nothing is reloaded and no loading indicator is shown.
        if(model.multiMediaString != null) {

            showLoading(true);
            model.reloadImages();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every branch, including unknown ids, ends by returning true, so the event is always
        // reported as handled here.
        switch(item.getItemId()){

            case R.id.action_image_list:

                MapModel mapModel = getMapFragment().getMapModel();

                // Job and task ids stay null unless the workspace uses job mode and the map has an
                // open job/task pair; a task id is read only when a job is present.
                String jobUuid = null, taskUuid = null;
                if (JWorkspace.getInstance().useJob2Map() && mapModel.getOpenJobTask() != null) {

                    JJob job = mapModel.getOpenJobTask().first;
                    if(job != null) {
                        jobUuid = job.getUuid();
                        JTask task = mapModel.getOpenJobTask().second;
                        if(task != null)
                            taskUuid = task.getUuid();
                    }
                }

                openImageListDialog(jobUuid, taskUuid, model.pseudoElement);
                break;

            case R.id.action_flash:
                // Flashes the record's own geometry; addMenuAndImageRecyclerView hides this item
                // when model.geom is null.
                flashFeature(GeometryHelper.getVectorElement(model.geom));
                break;

            case R.id.action_video:
                // The five actions below first store model.multiMediaString as the workspace
                // object id and hide all dialogs, then hand over to the parent fragment. The cast
                // requires that parent to be a MapFragment, otherwise a ClassCastException is
                // thrown.
                JWorkspace.getInstance().setObjectId(model.multiMediaString);
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).requestNewVideo();
                break;

            case R.id.action_camera:
                JWorkspace.getInstance().setObjectId(model.multiMediaString);
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).requestNewImage();

                break;

            // The job, task and point creation modes are all started with a null argument.
            case R.id.action_job:
                JWorkspace.getInstance().setObjectId(model.multiMediaString);
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).startJobCreationMode(null);
                return true;

            case R.id.action_task:
                JWorkspace.getInstance().setObjectId(model.multiMediaString);
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).startTaskCreationMode(null);
                return true;

            case R.id.action_point:
                JWorkspace.getInstance().setObjectId(model.multiMediaString);
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).startPointCreationMode(null);
                return true;

            default:

                break;
        }

        return true;
    }

    /**
     * Builds the view for a cable record in this order: fixed fields with "unbekannt" fallbacks,
     * optional fields only when present, the length and position groups, the list of
     * cross-sections, metadata, temp data, and finally the menu and image strip.
     */
    private void fillKabel(){ // einfuege_d, modif_d, einfuege_i, modif_i

        virtualDbHelper = VirtualDbHelper.getInstance();
        // The toolbar title is "Kabel", followed by the integer id as text, or "unbekannt" when
        // the id is absent.
        initToolbar("Kabel", JSONHelper.getIntegerAsString(model.obj, "id", "unbekannt"));

        JImageTextView tvNetz = new JImageTextView(getContext());
        tvNetz.setTitel("Netz");
        String netz = JSONHelper.getString(model.obj, "netz");
        // The icon is chosen from the net value; the same helper supplies the cable-row icons in
        // the other fill methods.
        tvNetz.setImageDrawable(RohrIconHelper.getInstance().getDarawable(netz));
        tvNetz.setText(netz);
        addView(tvNetz);

        JTextView tvKabelTyp = new JTextView(getContext());
        tvKabelTyp.setTitel("Kabeltyp");
        tvKabelTyp.setText(JSONHelper.getNullString(model.obj, "k_typ", "unbekannt"));
        addView(tvKabelTyp);

        JTextView tvDm = new JTextView(getContext());
        tvDm.setTitel("Durchmesser");
        tvDm.setText(JSONHelper.getNullString(model.obj, "dm", "unbekannt"));
        addView(tvDm);

        JTextView tvBetriebsart = new JTextView(getContext());
        tvBetriebsart.setTitel("Betriebsart");
        tvBetriebsart.setText(JSONHelper.getNullString(model.obj, "b_art", "unbekannt"));
        addView(tvBetriebsart);

        // Dates are stored as integers; the default -1 marks a missing value and suppresses the
        // row.
        int vDatum = JSONHelper.getInteger(model.obj, "v_datum", -1);
        if(vDatum != -1) {

            JTextView tvVerlegedatum = new JTextView(getContext());
            tvVerlegedatum.setTitel("Verlegedatum");
            tvVerlegedatum.setText(JDataTypeHelper.getIntDate(vDatum));
            addView(tvVerlegedatum);
        }

        // A second integer date field, shown under the same title whenever it is present.
        int dText = JSONHelper.getInteger(model.obj, "datum", -1);
        if(dText != -1) {

            JTextView tvVerlegedatum = new JTextView(getContext());
            tvVerlegedatum.setTitel("Verlegedatum");
            tvVerlegedatum.setText(JDataTypeHelper.getIntDate(dText));
            addView(tvVerlegedatum);
        }

        // getNullString returning null counts as an absent field, and the row is left out.
        String vorlage = JSONHelper.getNullString(model.obj, "vorlage");
        if(vorlage != null){

            JTextView tvVorlage = new JTextView(getContext());
            tvVorlage.setTitel("Vorlage");
            tvVorlage.setText(vorlage);
            addView(tvVorlage);
        }

        String bemerkung = JSONHelper.getNullString(model.obj, "bemerkung");
        if(bemerkung != null){

            JTextView tvVorlage = new JTextView(getContext());
            tvVorlage.setTitel("Bemerkung");
            tvVorlage.setText(bemerkung);
            addView(tvVorlage);
        }

        // Rows are added to the group first, and laengeData records whether any was added. Only in
        // that case is the group titled and shown; otherwise a single untitled note takes its
        // place.
        JGroupView gpLaenge = new JGroupView(getContext());
        boolean laengeData = false;

        // getFloatAsString with a null default yields null for a missing value, which is the
        // absence test here.
        String kBuchLaenge = JSONHelper.getFloatAsString(model.obj, "kb_laenge", null);
        if(kBuchLaenge != null){

            JTextView tvTempNum = new JTextView(getContext());
            tvTempNum.setTitel("Buchlänge");
            tvTempNum.setText(kBuchLaenge);
            gpLaenge.addView(tvTempNum);
            laengeData = true;
        }

        String kUebLaenge = JSONHelper.getFloatAsString(model.obj, "ue_laenge", null);
        if(kUebLaenge != null){

            JTextView tvTempNum = new JTextView(getContext());
            tvTempNum.setTitel("Übersichtslänge");
            tvTempNum.setText(kUebLaenge);
            gpLaenge.addView(tvTempNum);
            laengeData = true;
        }

        String kTrLaenge = JSONHelper.getFloatAsString(model.obj, "kt_laenge", null);
        if(kTrLaenge != null){

            JTextView tvTrassenlaenge = new JTextView(getContext());
            tvTrassenlaenge.setTitel("Trassenlänge");
            tvTrassenlaenge.setText(kTrLaenge);
            gpLaenge.addView(tvTrassenlaenge);
            laengeData = true;
        }

        if(!laengeData) {

            JTextView tvText = new JTextView(getContext());
            tvText.setText("Keine Längeninformation vorhanden");
            tvText.showTitle(false);
            addView(tvText);
        }
        else {

            gpLaenge.setTitle("Kabellängen");
            addView(gpLaenge);
        }

        // Same present-or-note pattern as the length group, applied to five text fields.
        JGroupView gpLage = new JGroupView(getContext());
        boolean lageData = false;

        String strangNr = JSONHelper.getNullString(model.obj, "strang_nr");
        if(strangNr != null){

            JTextView tvTempText = new JTextView(getContext());
            tvTempText.setTitel("Strangnummer");
            tvTempText.setText(strangNr);
            gpLage.addView(tvTempText);
            lageData = true;
        }

        String abNr = JSONHelper.getNullString(model.obj, "abschn_nr");
        if(abNr != null){

            JTextView tvTempNum = new JTextView(getContext());
            tvTempNum.setTitel("Abschnittsnummer");
            tvTempNum.setText(abNr);
            gpLage.addView(tvTempNum);
            lageData = true;
        }

        String von = JSONHelper.getNullString(model.obj, "von");
        if(von != null){

            JTextView tvTempNum = new JTextView(getContext());
            tvTempNum.setTitel("Von");
            tvTempNum.setText(von);

            gpLage.addView(tvTempNum);
            lageData = true;
        }

        String nach = JSONHelper.getNullString(model.obj, "nach");
        if(nach != null){

            JTextView tvTempNum = new JTextView(getContext());
            tvTempNum.setTitel("Nach");
            tvTempNum.setText(nach);
            gpLage.addView(tvTempNum);
            lageData = true;
        }

        String trenner = JSONHelper.getNullString(model.obj, "trenner");
        if(trenner != null){

            JTextView tvTempNum = new JTextView(getContext());
            tvTempNum.setTitel("Trenner");
            tvTempNum.setText(trenner);
            gpLage.addView(tvTempNum);
            lageData = true;
        }

        if(!lageData) {

            JTextView tvText = new JTextView(getContext());
            tvText.setText("Keine Lageinformation vorhanden");
            tvText.showTitle(false);
            addView(tvText);
        }
        else {

            gpLage.setTitle("Kabellage");
            addView(gpLage);
        }

        // Each array element is a cross-section holding this cable; an empty array produces one
        // explanatory row instead of a group.
        JSONArray querschnitteJson = JSONHelper.getJSONArray(model.obj, "querschnitte");
        int qLength = querschnitteJson.length();

        if(qLength == 0){

            JTextView tvQuerschnitte = new JTextView(getContext());
            tvQuerschnitte.setTitel("Querschnitte");
            tvQuerschnitte.setText("Kabel in keinen Querschnitten vorhanden");
            addView(tvQuerschnitte);
        }
        else{

            JGroupView gpQuerschnitte = new JGroupView(getContext());
            gpQuerschnitte.setTitle("Querschnitte");

            // Each iteration has its own final obj, so the menu callback created in that iteration
            // acts on that row's element.
            for(int i = 0; i < qLength; i++){

                JSONObject obj = JSONHelper.getObjectFromArray(querschnitteJson, i);
                JTextView tvQuerschnitt = new JTextView(getContext());
                tvQuerschnitt.showTitle(false);

                JSpanBuilder sb = new JSpanBuilder();
                // The first line shows the cross-section id; a second line in gray, holding
                // trassen_id, is appended only when that field is present.
                sb.append("Querschnitt " + JSONHelper.getString(obj, "id"));

                String trId = JSONHelper.getNullString(obj, "trassen_id");
                if(trId != null){

                    sb.appendWithLineBreak("");
                    sb.append("Trasse: " + trId, JSpanBuilder.getColorSpan(R.color.gray));
                }

                tvQuerschnitt.setText(sb.build());
                // The row menu offers info, which opens the cross-section in a new dialog through
                // loadNewElement, and flash, where virtualDbHelper transforms the element's WKT
                // with code 31256 before it is flashed.
                tvQuerschnitt.inflateRightMenu(this, R.menu.item_menu_bruck_trassen, new JViewMenuCallback() {
                                @Override
                                public void onClick(View view, MenuItem menuItem) {

                                    switch(menuItem.getItemId()){

                                        case R.id.action_info:
                                            loadNewElement("querschnitt", JSONHelper.getString(obj, "id"));
                                            break;

                                        case R.id.action_flash:

                                            String wkt = JSONHelper.getString(obj, "geom");
                                            String geom = virtualDbHelper.getTransformedWkt(wkt, 31256);
                                            flashFeature(GeometryHelper.getVectorElement(geom));
                                            break;
                                    }
                                }
                });

                gpQuerschnitte.addView(tvQuerschnitt);

                // Info is switched on only when the row has an id, and flash only when both id and
                // geom are present.
                if(JSONHelper.getNullString(obj, "id") != null) {
                    tvQuerschnitt.showHideRightMenuItem(R.id.action_info, true);

                    if(JSONHelper.getNullString(obj, "geom") != null)
                        tvQuerschnitt.showHideRightMenuItem(R.id.action_flash, true);
                }
            }
            addView(gpQuerschnitte);
        }

        // The metadata and temp-data builders return null when the record has none of their
        // fields, and the group is then skipped.
        JGroupView md = getMetaDataView(model.obj, "Kabel Metadaten");
        if(md != null)
            addView(md);

        JGroupView td = getTempDataView(model.obj, "Kabel Tempdaten");
        if(td != null)
            addView(td);

        // Runs last so that the image strip is appended below all content; it also configures the
        // menu for this record.
        addMenuAndImageRecyclerView();
    }

    /**
     * Builds the view for a trasse record in this order: four fixed fields, an optional remark, a
     * position group, its cross-sections, the cables it lists, metadata, temp data, and finally
     * the menu.
     */
    private void fillTrasse(){

        virtualDbHelper = VirtualDbHelper.getInstance();
        initToolbar("Trasse", JSONHelper.getIntegerAsString(model.obj, "id", "unbekannt"));

        JTextView tvArt = new JTextView(getContext());
        tvArt.setTitel("Art");
        tvArt.setText(JSONHelper.getNullString(model.obj, "art", "unbekannt"));
        addView(tvArt);

        JTextView tvEigentuemer = new JTextView(getContext());
        tvEigentuemer.setTitel("Eigentümer");
        tvEigentuemer.setText(JSONHelper.getNullString(model.obj, "eigt", "unbekannt"));
        addView(tvEigentuemer);

        JTextView tvSpannung = new JTextView(getContext());
        tvSpannung.setTitel("Max. Spannung");
        tvSpannung.setText(JSONHelper.getNullString(model.obj, "max_span", "unbekannt"));
        addView(tvSpannung);

        JTextView tvBaujahr = new JTextView(getContext());
        tvBaujahr.setTitel("Baujahr");
        // Baujahr is read as an integer and shown as text, falling back to "unbekannt".
        tvBaujahr.setText(JSONHelper.getIntegerAsString(model.obj, "baujahr", "unbekannt"));
        addView(tvBaujahr);

        String bemerkung = JSONHelper.getNullString(model.obj, "bemerkung");
        if(bemerkung != null) {

            JTextView tvBemerkung = new JTextView(getContext());
            tvBemerkung.setTitel("Bemerkung");
            tvBemerkung.setText(bemerkung);
            addView(tvBemerkung);
        }

        // Length and width are read as floats and the other three fields as text; the group
        // appears only if at least one of the five is present.
        JGroupView gpLage = new JGroupView(getContext());
        boolean lageData = false;

        String laenge = JSONHelper.getFloatAsString(model.obj, "laenge", null);
        if(laenge != null){

            JTextView tvLaenge = new JTextView(getContext());
            tvLaenge.setTitel("Länge");
            tvLaenge.setText(laenge);
            gpLage.addView(tvLaenge);
            lageData = true;
        }

        String breite = JSONHelper.getFloatAsString(model.obj, "breite", null);
        if(breite != null){

            JTextView tvBreite = new JTextView(getContext());
            tvBreite.setTitel("Breite");
            tvBreite.setText(breite);
            gpLage.addView(tvBreite);
            lageData = true;
        }

        String tiefe = JSONHelper.getNullString(model.obj, "tiefe");
        if(tiefe != null){

            JTextView tvTiefe = new JTextView(getContext());
            tvTiefe.setTitel("Tiefe");
            tvTiefe.setText(tiefe);
            gpLage.addView(tvTiefe);
            lageData = true;
        }

        String bettung = JSONHelper.getNullString(model.obj, "bettung");
        if(bettung != null){

            JTextView tvTiefe = new JTextView(getContext());
            tvTiefe.setTitel("Bettung");
            tvTiefe.setText(bettung);
            gpLage.addView(tvTiefe);
            lageData = true;
        }

        String lageQual = JSONHelper.getNullString(model.obj, "lage_qual");
        if(lageQual != null){

            JTextView tvTiefe = new JTextView(getContext());
            tvTiefe.setTitel("Lagequalität");
            tvTiefe.setText(lageQual);
            gpLage.addView(tvTiefe);
            lageData = true;
        }

        if(!lageData) {

            JTextView tvText = new JTextView(getContext());
            tvText.setText("Keine Lageinformation vorhanden");
            tvText.showTitle(false);
            addView(tvText);
        }
        else {

            gpLage.setTitle("Trassenlage");
            addView(gpLage);
        }

        // Querschnitte

        JSONArray querschnitteJson = JSONHelper.getJSONArray(model.obj, "querschnitte");
        int qLength = querschnitteJson.length();

        if(qLength == 0){

            JTextView tvQuerschnitte = new JTextView(getContext());
            tvQuerschnitte.setTitel("Querschnitte");
            tvQuerschnitte.setText("Keine Querschnitte der Trasse vorhanden");
            addView(tvQuerschnitte);
        }
        else{

            JGroupView gpQuerschnitte = new JGroupView(getContext());
            gpQuerschnitte.setTitle("Querschnitte");

            // Unlike in the cable view, rows here show only the cross-section id, with the same
            // info and flash menu.
            for(int i = 0; i < qLength; i++){

                JSONObject obj = JSONHelper.getObjectFromArray(querschnitteJson, i);

                JTextView tvQuerschnitt = new JTextView(getContext());
                tvQuerschnitt.showTitle(false);
                tvQuerschnitt.setText("Querschnitt " + JSONHelper.getString(obj, "id"));

                tvQuerschnitt.inflateRightMenu(this, R.menu.item_menu_bruck_trassen, new JViewMenuCallback() {
                                @Override
                                public void onClick(View view, MenuItem menuItem) {

                                    switch(menuItem.getItemId()){

                                        case R.id.action_info:
                                            loadNewElement("querschnitt", JSONHelper.getString(obj, "id"));
                                            break;

                                        case R.id.action_flash:

                                            String wkt = JSONHelper.getString(obj, "geom");
                                            String geom = virtualDbHelper.getTransformedWkt(wkt, 31256);
                                            flashFeature(GeometryHelper.getVectorElement(geom));
                                            break;
                                    }
                                }
                });

                gpQuerschnitte.addView(tvQuerschnitt);

                if(JSONHelper.getNullString(obj, "id") != null) {
                    tvQuerschnitt.showHideRightMenuItem(R.id.action_info, true);

                    if(JSONHelper.getNullString(obj, "geom") != null)
                        tvQuerschnitt.showHideRightMenuItem(R.id.action_flash, true);
                }
            }
            addView(gpQuerschnitte);
        }

        // Cables listed in the record; each row gets an icon chosen by net and a one-line summary.
        JSONArray kabelJson = JSONHelper.getJSONArray(model.obj, "kabel");
        int kLength = kabelJson.length();

        if(kLength == 0){

            JTextView tvKabel = new JTextView(getContext());
            tvKabel.setTitel("Kabel");
            tvKabel.setText("Keine Kabel in Trasse");
            addView(tvKabel);
        }
        else{

            JGroupView gpKabel = new JGroupView(getContext());
            gpKabel.setTitle("Kabel");

            for(int i = 0; i < kLength; i++){

                JSONObject kObj = JSONHelper.getObjectFromArray(kabelJson, i);

                JImageTextView tvKabel1 = new JImageTextView(getContext());
                tvKabel1.showTitle(false);

                String netz = JSONHelper.getString(kObj, "netz", "unbekannt");
                String kTyp = JSONHelper.getNullString(kObj, "k_typ");
                String dm = JSONHelper.getNullString(kObj, "dm");

                // The summary is the net, followed by type and diameter when present, separated by
                // spaces. Net N with type T and no diameter gives "N T"; a missing net reads
                // "unbekannt".
                String text = netz;
                if(kTyp != null)
                    text = text + " " + kTyp;
                if(dm != null)
                    text = text + " " + dm;

                tvKabel1.setText(text);
                tvKabel1.setImageDrawable(RohrIconHelper.getInstance().getDarawable(netz));

                // Info opens the cable in a new dialog; flash transforms the cable's own geom with
                // code 31256.
                tvKabel1.inflateRightMenu(this, R.menu.item_menu_bruck_trassen, new JViewMenuCallback() {
                                @Override
                                public void onClick(View view, MenuItem menuItem) {

                                    switch(menuItem.getItemId()){

                                        case R.id.action_info:
                                            loadNewElement("kabel", JSONHelper.getString(kObj, "id"));
                                            break;

                                        case R.id.action_flash:

                                            String wkt = JSONHelper.getString(kObj, "geom");
                                            String geom = virtualDbHelper.getTransformedWkt(wkt, 31256);
                                            flashFeature(GeometryHelper.getVectorElement(geom));
                                            break;
                                    }
                                }
                });

                if(JSONHelper.getNullString(kObj, "id") != null) {
                    tvKabel1.showHideRightMenuItem(R.id.action_info, true);

                    if(JSONHelper.getNullString(kObj, "geom") != null)
                        tvKabel1.showHideRightMenuItem(R.id.action_flash, true);
                }

                gpKabel.addView(tvKabel1);
            }
            addView(gpKabel);
        }

        JGroupView md = getMetaDataView(model.obj, "Trasse Metadaten");
        if(md != null)
            addView(md);

        JGroupView td = getTempDataView(model.obj, "Trasse Tempdaten");
        if(td != null)
            addView(td);

        addMenuAndImageRecyclerView();
    }

    /**
     * Builds the view for a cross-section: a horizontally scrollable drawing made from the record,
     * a row linking to its trasse, metadata and temp data, and a hidden pipe panel that the
     * drawing's selection fills.
     */
    private void fillQuerschnitt(){

        virtualDbHelper = VirtualDbHelper.getInstance();
        initToolbar("Trassenquerschnitt", JSONHelper.getIntegerAsString(model.obj, "id", "unbekannt"));

        // The drawing sits in a LinearLayout sized by layoutParams2 inside a horizontal scroll
        // view, so a drawing wider than the dialog can scroll; the scroll view itself gets the
        // shared full-width parameters from addView.
        HorizontalScrollView hScrollView = new HorizontalScrollView(getContext());

        addView(hScrollView);

        LinearLayout ll = new LinearLayout(getContext());
        hScrollView.addView(ll, layoutParams2);

        // JRohrView receives the whole record and reports selections through the listener set
        // further down.
        JRohrView rohrView = new JRohrView(getContext(), model.obj);
        ll.addView(rohrView);

        JTextView tvTrassenId = new JTextView(getContext());
        tvTrassenId.setTitel("Trassen Id");
        tvTrassenId.setText(JSONHelper.getNullString(model.obj, "trassen_id"));

        // Info opens the trasse given by trassen_id; flash transforms t_geom with code 31256.
        tvTrassenId.inflateRightMenu(this, R.menu.item_menu_bruck_trassen, (anchorView, menuItem) -> {

            switch (menuItem.getItemId()) {

                case R.id.action_info:
                    loadNewElement("trasse", JSONHelper.getString(model.obj, "trassen_id"));
                    break;

                case R.id.action_flash:

                    String geom = virtualDbHelper.getTransformedWkt(JSONHelper.getString(model.obj, "t_geom"), 31256);
                    flashFeature(GeometryHelper.getVectorElement(geom));
                    break;
            }
        });

        addView(tvTrassenId);

        // Visibility is tested on the cross-section's own id and on t_geom.
        if(JSONHelper.getNullString(model.obj, "id") != null) {
            tvTrassenId.showHideRightMenuItem(R.id.action_info, true);

            if(JSONHelper.getNullString(model.obj, "t_geom") != null)
                tvTrassenId.showHideRightMenuItem(R.id.action_flash, true);
        }

        JGroupView md = getMetaDataView(model.obj, "Querschnitt Metadaten");
        if(md != null)
            addView(md);

        JGroupView td = getTempDataView(model.obj, "Querschnitt Tempdaten");
        if(td != null)
            addView(td);

        // Starts expanded but GONE, and appears only when exactly one item is selected in the
        // drawing.
        JGroupView gpRohr = new JGroupView(getContext());
        gpRohr.setTitle("Rohr Info");
        gpRohr.expan(true);
        gpRohr.setVisibility(View.GONE);
        addView(gpRohr);

        // An empty selection hides and clears the panel, a single item rebuilds it, and a
        // selection of two or more leaves the panel as it was.
        rohrView.setRohrSelectListener(new JRohrView.RohrSelectListener() {
            @Override
            public void onRohrSelected(List<JSONObject> rohrList) {

                if(rohrList.isEmpty()){

                    gpRohr.setVisibility(View.GONE);
                    gpRohr.clearChildren();
                }
                else {

                    if (rohrList.size() == 1) {

                        // Children are cleared before rebuilding so that selecting another item
                        // replaces the rows instead of appending to them.
                        gpRohr.clearChildren();

                        JSONObject obj = rohrList.get(0);

                        JTextView tvMaterial = new JTextView(getContext());
                        tvMaterial.setTitel("Material");
                        String material = JSONHelper.getNullString(obj, "material");
                        tvMaterial.setText(material == null ? "unbekannt" : material);
                        gpRohr.addView(tvMaterial);

                        JTextView tvDm = new JTextView(getContext());
                        tvDm.setTitel("Durchmesser");
                        float dm = JSONHelper.getFloat(obj, "dm", -1.0f);
                        tvDm.setText(JSONHelper.getFloatAsString(obj, "dm", "unbekannt"));
                        gpRohr.addView(tvDm);

                        JTextView tvPos = new JTextView(getContext());
                        tvPos.setTitel("Lage");
                        // Position and level each fall back to "0", so a missing t_pos with
                        // t_ebene present reads "Position: 0   Ebene: <t_ebene>".
                        String ebene = JSONHelper.getFloatAsString(obj, "t_ebene", "0");
                        tvPos.setText("Position: " + JSONHelper.getFloatAsString(obj, "t_pos", "0") + "   Ebene: " + ebene);
                        gpRohr.addView(tvPos);

                        JSONArray kabelJson = JSONHelper.getJSONArray(obj, "kabel");
                        int kLength = kabelJson.length();

                        if (kLength == 0) {

                            JTextView tvKabel = new JTextView(getContext());
                            tvKabel.setTitel("Kabel");
                            tvKabel.setText("Keine Kabel eingezogen");
                            gpRohr.addView(tvKabel);
                        } else {

                            JGroupView gpKabel = new JGroupView(getContext());
                            gpKabel.setTitle("Kabel");
                            gpKabel.expan(true);

                            for (int i = 0; i < kLength; i++) {

                                JSONObject kObj = JSONHelper.getObjectFromArray(kabelJson, i);

                                JImageTextView tvKabel1 = new JImageTextView(getContext());
                                tvKabel1.showTitle(false);

                                String netz = JSONHelper.getString(kObj, "netz", "unbekannt");
                                String kTyp = JSONHelper.getNullString(kObj, "k_typ");
                                String dMkabel = JSONHelper.getNullString(kObj, "dm");

                                String text = netz;
                                if (kTyp != null)
                                    text = text + " " + kTyp;
                                if (dMkabel != null)
                                    text = text + " " + dMkabel;

                                tvKabel1.setText(text);
                                tvKabel1.setImageDrawable(RohrIconHelper.getInstance().getDarawable(netz));

                                // BruckTrassenInfoDialog.this is needed because a plain this
                                // inside the anonymous listener would refer to the listener, not
                                // the fragment.
                                tvKabel1.inflateRightMenu(BruckTrassenInfoDialog.this, R.menu.item_menu_bruck_trassen, new JViewMenuCallback() {
                                    @Override
                                    public void onClick(View view, MenuItem menuItem) {

                                        switch (menuItem.getItemId()) {

                                            case R.id.action_info:
                                                loadNewElement("kabel", JSONHelper.getString(kObj, "id"));
                                                break;

                                            case R.id.action_flash:

                                                String wkt = JSONHelper.getString(kObj, "geom");
                                                String geom = virtualDbHelper.getTransformedWkt(wkt, 31256);
                                                flashFeature(GeometryHelper.getVectorElement(geom));
                                                break;
                                        }
                                    }
                                });

                                if (JSONHelper.getNullString(kObj, "id") != null) {
                                    tvKabel1.showHideRightMenuItem(R.id.action_info, true);

                                    if (JSONHelper.getNullString(kObj, "geom") != null)
                                        tvKabel1.showHideRightMenuItem(R.id.action_flash, true);
                                }

                                gpKabel.addView(tvKabel1);
                            }
                            gpRohr.addView(gpKabel);
                        }

                        // Metadata and temp data here come from the selected item's JSON, not from
                        // the record.
                        JGroupView md = getMetaDataView(obj, "Rohr Metadaten");
                        if (md != null)
                            gpRohr.addView(md);

                        JGroupView td = getTempDataView(obj, "Rohr Tempdaten");
                        if (td != null)
                            gpRohr.addView(td);

                        gpRohr.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        addMenuAndImageRecyclerView();
    }

    /**
     * Shared tail of all three fill methods: it sets up the action menu, appends the image strip
     * to the content, and adjusts item visibility for this record and workspace.
     */
    private void addMenuAndImageRecyclerView(){

        initActionMenu(R.menu.dialog_elementinfo, true);

        imageRecyclerView = new JImageRecyclerView(this);
        addView(imageRecyclerView);

        // A null or empty image list leaves the strip in place but GONE, so the imagesReloaded
        // observer can fill it later.
        if(model.imageList != null && !model.imageList.isEmpty())
            imageRecyclerView.init(model.imageList);
        else
            imageRecyclerView.setVisibility(View.GONE);

        // Edit is always hidden in this dialog.
        showHideMenuItem(R.id.action_edit, false);

        if(model.geom == null)
            showHideMenuItem(R.id.action_flash, false);

        // In job mode the job item is shown when no job is set; if a job is set but no task, the
        // task item is shown instead; with both set, neither is switched on here.
        if(JWorkspace.getInstance().useJob2Map()){

            if(JWorkspace.getInstance().getJobUuid() == null)
                showHideMenuItem(R.id.action_job, true);
            else if(JWorkspace.getInstance().getTaskUuid() == null)
                showHideMenuItem(R.id.action_task, true);
        }

        // The image list item is shown only when at least one image exists; the null check guards
        // against a missing list.
        showHideMenuItem(R.id.action_image_list, model.imageList != null && model.imageList.size() > 0);
    }

    /**
     * Collects temp_text, temp_num and temp_select into a group with a small title; returns null
     * when none of them is present, so callers can skip it.
     */
    private JGroupView getTempDataView(JSONObject obj, String title){

        boolean hasData = false;

        JGroupView gpTempdata = new JGroupView(getContext());

        String tempText = JSONHelper.getNullString(obj, "temp_text");
        if(tempText != null){

            JTextView tvTempText = new JTextView(getContext());
            tvTempText.setTitel("Text");
            tvTempText.setText(tempText);
            gpTempdata.addView(tvTempText);
            hasData = true;
        }

        String tempNum = JSONHelper.getFloatAsString(obj, "temp_num", null);
        if(tempNum != null){

            JTextView tvTempNum = new JTextView(getContext());
            tvTempNum.setTitel("Nummer");
            tvTempNum.setText(tempNum);
            gpTempdata.addView(tvTempNum);
            hasData = true;
        }

        // A nullable Boolean separates a missing flag, which gives no row, from false, which gives
        // an unchecked box; the box is disabled so it only displays the value.
        Boolean select = JSONHelper.getNullBoolean(obj, "temp_select");
        if(select != null){

            JCheckbox cbTempSelect = new JCheckbox(getContext());
            cbTempSelect.setEnabled(false);
            cbTempSelect.showTitle(false);
            cbTempSelect.setSubtitle("Ausgewählt");
            cbTempSelect.setChecked(select);
            gpTempdata.addView(cbTempSelect);
            hasData = true;
        }

        if(hasData) {
            gpTempdata.setSmallTitle(title);
            return gpTempdata;
        }
        return null;
    }

    /**
     * Builds up to two lines, one for creation and one for the last edit, each only when its date
     * is present; returns null when neither date exists.
     */
    private JGroupView getMetaDataView(JSONObject obj, String title){

        boolean hasData = false;

        JGroupView gpMetadataBaum = new JGroupView(getContext());

        String einfuegeD = JSONHelper.getNullString(obj, "einfuege_d");
        if(einfuegeD != null){

            JTextView tvMetadataBaum = new JTextView(getContext());
            tvMetadataBaum.showTitle(false);

            // The stored date string is converted for display, and the user field, when set, is
            // resolved to a full name through J2MDbHelper. With einfuege_d set and einfuege_i null
            // the text is "Erstellt am <date>".
            String einfuegeDatum = JDataTypeHelper.getLocalDateStringFromJ2M(einfuegeD);

            String einfuegeI = JSONHelper.getNullString(obj, "einfuege_i");

            if(einfuegeI != null){

                String einfuegeName = J2MDbHelper.getInstance().getFullName(einfuegeI);
                tvMetadataBaum.setText("Erstellt von " + einfuegeName + " am " + einfuegeDatum);
            }
            else
                tvMetadataBaum.setText("Erstellt am " + einfuegeDatum);

            gpMetadataBaum.addView(tvMetadataBaum);
            hasData = true;
        }

        // Same rule for the edit pair modif_d and modif_i, giving "Bearbeitet von <name> am
        // <date>" or "Bearbeitet am <date>".
        String modifD = JSONHelper.getNullString(obj, "modif_d");
        if(modifD != null){

            JTextView tvMetadataBaum = new JTextView(getContext());
            tvMetadataBaum.showTitle(false);

            String modifDatum = JDataTypeHelper.getLocalDateStringFromJ2M(modifD);
            String modifI = JSONHelper.getNullString(obj, "modif_i");

            if(modifI != null){

                String modifName = J2MDbHelper.getInstance().getFullName(modifI);
                tvMetadataBaum.setText("Bearbeitet von " + modifName + " am " + modifDatum);
            }
            else
                tvMetadataBaum.setText("Bearbeitet am " + modifDatum);

            gpMetadataBaum.addView(tvMetadataBaum);
            hasData = true;
        }

        if(hasData) {

            gpMetadataBaum.setSmallTitle(title);
            return gpMetadataBaum;
        }

        return null;
    }

    /**
     * Every top-level row passes through here and gets full width, content height and the margins
     * from initViews before being appended to ll_content, so initViews has to have run first.
     */
    private void addView(View view){

        view.setLayoutParams(layoutParams);
        ll_content.addView(view);
    }

    /**
     * Same shared layout parameters as addView, but the view is appended to the given group
     * instead of ll_content.
     */
    private void addView(ViewGroup vg, View view){

        view.setLayoutParams(layoutParams);
        vg.addView(view);
    }
}
