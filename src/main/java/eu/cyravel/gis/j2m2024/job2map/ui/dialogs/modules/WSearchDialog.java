/*
 * Runs a search dialog over the topics "wasser_admin", "kanal_admin" and "friedhof", and also
 * offers meter (Zähler) management and manual data updates. createModel obtains the view model,
 * initViews binds the views, and onWorkspaceLoaded registers observers before calling
 * model.loadData(). Once loading reports true, setUpTopics fills the topic spinner, setTopicViews
 * shows the topic's buttons and search attributes, and setupSearchEditText prepares the input
 * fields. Searches and updates run in the model and report back through the LiveData fields
 * searchResult, updateResult and wzUpdateResult. Each observer hides the loading indicator that
 * was shown before the model call, and most observers reset their LiveData to null.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;
import com.carto.layers.RasterTileLayer;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JK5Topic;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.WZTWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.WSearchModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The view fields stay null until initViews assigns them and are nulled again in clearViews, so
 * every listener that touches them must fire between those two calls.
 */
public class WSearchDialog extends JDialogFragment {

    //Define variables
    private WSearchModel model;

    //Define views
    private JSpinner sp_topic;
    private Button bt_update_grab;
    private Button bt_update_wasser;
    private Button bt_zaehler_tausch;
    private Button bt_zaehler_check;
    private JSpinner sp_search;
    private JEditText et_search;
    private JEditText et_firstname;
    private Button bt_search;
    /**
     * Meter spinner; it gets an adapter only when the model returns a non-null meter list, and
     * setTopicViews shows it only for "wasser_admin".
     */
    private JSpinner spZaehler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_k_fuenf_module_search, container, false);
    }

    /**
     * Clear all objects so they not cause memory leaks
     */
    @Override
    protected void clearViews() {
        this.sp_topic = null;
        this.bt_update_grab = null;
        this.bt_update_wasser = null;
        this.bt_zaehler_tausch = null;
        this.bt_zaehler_check = null;
        this.sp_search = null;
        this.et_search = null;
        this.et_firstname = null;
        this.bt_search = null;
        this.spZaehler = null;
    }

    /**
     * Initialize all views
     *
     * @param view of the dialog
     */
    @Override
    protected void initViews(View view) {
        this.sp_topic = view.findViewById(R.id.sp_topic);
        // The right menu adds the selected topic's layer to the map, then tells the model it no
        // longer needs adding, so canAddLayer returns false for that topic and setupSearchEditText
        // keeps the menu hidden afterwards.
        this.sp_topic.inflateRightMenu(this, R.menu.dialog_k_fuenf_search, new JViewMenuCallback() {
            @Override
            public void onClick(View view, MenuItem item) {
                // The menu is shown only from setupSearchEditText, which runs after a topic has
                // been selected, so a selected item exists here.
                String selectedTopic = ((JK5Topic) sp_topic.getSelectedItem().getContent()).getTopic();
                List<JMapLayer> tempList = new ArrayList<>();
                // addModuleLayer takes a list, so the single layer is wrapped in a temporary one.
                tempList.add(model.getMapLayer(selectedTopic));
                getMapFragment().getMapModel().addModuleLayer(tempList);
                model.removeLayerToAdd(selectedTopic);
                sp_topic.hideRightMenu();
            }
        });
        // Hidden until setupSearchEditText decides, for the selected topic, whether its layer can
        // still be added.
        this.sp_topic.hideRightMenu();
        this.sp_search = view.findViewById(R.id.sp_search);
        this.et_search = view.findViewById(R.id.et_search);
        this.et_firstname = view.findViewById(R.id.et_firstname);
        this.bt_search = view.findViewById(R.id.bt_search);
        this.bt_update_grab = view.findViewById(R.id.bt_update_grab);
        this.bt_update_wasser = view.findViewById(R.id.bt_update_wasser);
        this.bt_zaehler_tausch = view.findViewById(R.id.bt_zaehler_tausch);
        this.bt_zaehler_check = view.findViewById(R.id.bt_zaehler_check);
        this.spZaehler = view.findViewById(R.id.sp_zaehler);

        initToolbar(R.string.d_t_search, R.string.d_t_verwaltung);
    }

    /**
     * Create all required listeners and load all data
     */
    @Override
    protected void onWorkspaceLoaded() {
        // Registered before model.loadData() below. Button listeners and the meter adapter are
        // attached only when loading reports true, so clicks before the data exists do nothing.
        this.model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean finished) {
                if (finished) {
                    //Initialize dialog
                    setUpTopics();
                    showLoading(false);

                    //Initialize search button
                    bt_search.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            doSearch();
                        }
                    });

                    //Initialize update buttons
                    bt_update_wasser.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openWZUpdateDialog();
                        }
                    });
                    bt_update_grab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The module name passed here comes back as the result string, and the
                            // updateResult observer compares it with "friedhof" to pick the layer
                            // it refreshes.
                            updateData("friedhof");
                        }
                    });

                    // Zähler Tausch Dialog
                    bt_zaehler_tausch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the exchange editor with a null argument and then dismisses
                            // this dialog, so only the new dialog remains.
                            TauschEditDialog.getDialog(null).show(fragmentManager, TauschInfoDialog.class.getName());
                            WSearchDialog.this.dismiss();
                        }
                    });

                    // Zähler Check Dialog
                    bt_zaehler_check.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same pattern as the exchange button: the check editor opens with
                            // null and this dialog closes.
                            CheckEditDialog.getDialog(null).show(fragmentManager, CheckEditDialog.class.getName());
                            WSearchDialog.this.dismiss();
                        }
                    });

                    // Captured once so the adapter callbacks below can reuse its small and large
                    // dimensions and its primary colour for spans.
                    ResourceHelper rs = ResourceHelper.getInstance();
                    // Without a meter list the spinner has no adapter, no delete menu and no
                    // selection listener.
                    if (model.getZaehlerListe() != null) {
                        JSpinnerAdapter<StringVariantMap> adapter = new JSpinnerAdapter<>(getContext(), R.string.sp_i_select_meter, model.getZaehlerListe(), new JSpinnerAdapter.JSpinnerConfig<StringVariantMap>() {
                            @Override
                            public Drawable getDrawable(JSpinnerItem<StringVariantMap> item) {
                                // Meter entries are shown without an icon.
                                return null;
                            }

                            @Override
                            public CharSequence getText(JSpinnerItem<StringVariantMap> item) {
                                // The first line is the meter number in bold. When the map has no
                                // "NOINFO" key, a second line follows with the flow and digit
                                // count, in small primary-coloured text.
                                StringVariantMap map = item.getContent();
                                JSpanBuilder spb = new JSpanBuilder()
                                        .append(StringVariantMapHelper.getSeparatedString(map, "zaehler_nr", "-1"), new StyleSpan(Typeface.BOLD));
                                if (!map.has_key("NOINFO")) {
                                    spb.appendWithLineBreak("");
                                    // A missing "fabrikat" counts as "0", so the "Funkzähler - "
                                    // prefix appears only when the key exists and is not "0".
                                    if(!StringVariantMapHelper.getString(map,"fabrikat","0").equals("0")){
                                        spb.append("Funkzähler - ", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                                    }
                                    // Character 0x00B3 is superscript three, so durchfluss "2.5"
                                    // and stellen "6" give "2.5 m³/h - 6 Stellen". A missing
                                    // stellen shows 5 and a missing durchfluss shows -1.
                                    spb.append(StringVariantMapHelper.getString(map, "durchfluss", "-1") + " m" + (char) 0x00B3 + "/h - " + StringVariantMapHelper.getString(map, "stellen", "5") + " Stellen", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                                }

                                return spb.build();
                            }

                            @Override
                            public CharSequence getSelectedText(JSpinnerItem<StringVariantMap> item) {
                                // Same layout as getText, except the meter number uses the large
                                // dimension instead of bold, for display in the closed spinner.
                                StringVariantMap map = item.getContent();
                                JSpanBuilder spb = new JSpanBuilder()
                                        .append(StringVariantMapHelper.getSeparatedString(map, "zaehler_nr", "-1"), new AbsoluteSizeSpan(rs.dimenLarge));
                                if (!map.has_key("NOINFO")) {
                                    spb.appendWithLineBreak("");
                                    if(!StringVariantMapHelper.getString(map,"fabrikat","0").equals("0")){
                                        spb.append("Funkzähler - ", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                                    }
                                    spb.append(StringVariantMapHelper.getString(map, "durchfluss", "-1") + " m" + (char) 0x00B3 + "/h - " + StringVariantMapHelper.getString(map, "stellen", "5") + " Stellen", new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary));
                                }
                                return spb.build();
                            }

                            @Override
                            public boolean validate(JSpinnerItem<StringVariantMap> item, String text) {
                                // Filter rule: an item matches when its lowercased text starts or
                                // ends with the typed text. For item text "ab123", typing "ab" or
                                // "123" matches, but "b12" does not match.
                                if (item.getText().toLowerCase().startsWith(text)) {
                                    return true;
                                }
                                if (item.getText().toLowerCase().endsWith(text)) {
                                    return true;
                                }
                                return false;
                            }
                        }, false, true);
                        spZaehler.setAdapter(adapter);

                        // The delete menu acts on whatever meter is currently selected.
                        spZaehler.inflateRightMenu(WSearchDialog.this, R.menu.menu_single_delete_blue, new JViewMenuCallback() {
                            @Override
                            public void onClick(View view, MenuItem item) {
                                openDeleteZaehlerDialog(adapter, spZaehler.getSelectedItem());
                            }
                        });
                        // Hidden at first; the selection listener below shows it only while a
                        // meter is selected.
                        spZaehler.hideRightMenu();
                        spZaehler.setOnItemSelectListener(new JOnItemSelectListener() {
                            @Override
                            public void onItemSelected(View view, int pos, JSpinnerItem item) {
                                if (item != null) {
                                    spZaehler.showRightMenu();
                                } else {
                                    spZaehler.hideRightMenu();
                                }
                            }
                        });
                    }
                }
            }
        });
        // Starts loading; completion arrives through loadingFinished, which is observed above.
        this.model.loadData();

        //Create observer for update process
        this.model.updateResult.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                // null is the reset value these observers write back, so it is ignored.
                if (result != null) {
                    showLoading(false);
                    if (result.isError()) {
                        JToast.showToast("" + result.getFullErrorMessage(), false);
                    } else {
                        JToast.showToast("Daten wurden erfolgreich aktualisiert", false);
                        //Refresh map layers
                        String layerUuid = "MODULE_WOLFSBERG_WASSER_ADMIN";
                        if (result.getResultString().equals("friedhof")) {
                            layerUuid = "MODULE_WOLFSBERG_FRIEDHOF";
                        }
                        // Looks up the matching layer. For a WMS layer with a live map layer, it
                        // clears the tile caches and notifies the data source so tiles are
                        // reloaded, then redraws the map.
                        for (JMapLayer layer : getMapFragment().getMapModel().getWmsLayerList()) {
                            if (layer.getUuid().equals(layerUuid)) {
                                if (layer.getLayerType().equals("WMS")) {
                                    if (layer.getMapLayer() != null) {
                                        ((RasterTileLayer) layer.getMapLayer()).clearTileCaches(true);
                                        ((RasterTileLayer) layer.getMapLayer()).getDataSource().notifyTilesChanged(true);
                                    }
                                }
                                getMapFragment().refreshMap();
                                // Returning here skips the reset below, so updateResult is set
                                // back to null only on error or when no layer matches the uuid.
                                return;
                            }
                        }
                    }
                    // LiveData hands its latest value to newly attached observers, so resetting to
                    // null stops the same result from being handled twice.
                    model.updateResult.setValue(null);
                }
            }
        });

        //Create observer for search process
        this.model.searchResult.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    if (result.isError()) {
                        JToast.showToast(R.string.t_no_features_found, false);
                    } else {
                        String searchResult = result.getSubString();
                        // The suffix of the sub string picks the dialog: "_multi" opens the list
                        // dialog and "_single" opens the info dialog. For any other suffix nothing
                        // opens, though the loading indicator is still hidden.
                        if (searchResult.endsWith("_multi")) {
                            WListDialog.getDialog(searchResult, result.getResultString()).show(fragmentManager, WListDialog.class.getName());
                        } else if (searchResult.endsWith("_single")) {
                            WInfoDialog.getDialog(searchResult, result.getResultString()).show(fragmentManager, WInfoDialog.class.getName());
                        }
                    }
                    model.searchResult.setValue(null);
                    showLoading(false);
                }
            }
        });

        this.model.wzUpdateResult.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    // Starts the data sync whenever a result arrives, whether or not it reports an
                    // error, then clears the result.
                    WZTWorker.startDataSync();
                    showLoading(false);
                    model.wzUpdateResult.setValue(null);
                }
            }
        });
    }

    /**
     * Actual model creation
     */
    @Override
    protected void createModel() {
        // Scoped to this fragment, so the same model instance is returned while the fragment's
        // ViewModel store lives.
        model = new ViewModelProvider(this).get(WSearchModel.class);
    }

    /**
     * Open delete Zaehler dialog
     *
     * @param adapter Adapter of the spinner
     * @param item    item to delete
     */
    private void openDeleteZaehlerDialog(JSpinnerAdapter<StringVariantMap> adapter, JSpinnerItem<StringVariantMap> item) {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        builder.setTitle("Zähler enfernen");
        // The message names the meter number in bold, large red text, so the user can confirm
        // which entry will go.
        JSpanBuilder spb = new JSpanBuilder()
                .appendWithLineBreak("Der Wasserzähler")
                .appendWithLineBreak(StringVariantMapHelper.getSeparatedString(item.getContent(), "zaehler_nr", "-1"), JSpanBuilder.getBoldSpan(), JSpanBuilder.getDimenSpan(R.dimen.largeSize), new ForegroundColorSpan(Color.RED))
                .append("wird permanent entfernt");
        builder.setMessage(spb.build());
        builder.setNegativeButton(R.string.b_cancel, null);
        builder.setPositiveButton(R.string.b_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirmation the entry leaves the adapter, the selection is cleared and the
                // delete menu hidden, then the record is removed from the database by its "uuid"
                // value. Cancel changes nothing.
                adapter.removeItem(item);
                spZaehler.setSelectedObject(null);
                spZaehler.hideRightMenu();
                WZaehlerDbHelper.getInstance().removeZaehler(StringVariantMapHelper.getString(item.getContent(), "uuid", ""));
            }
        });
        builder.create().show();
    }

    /**
     * Start a data update
     *
     * @param moduleName name of the module to update
     */
    private void updateData(String moduleName) {
        // The loading indicator shown here is hidden by the updateResult observer.
        showLoading(true);
        model.updateData(moduleName);
    }

    /**
     * Start search process
     */
    private void doSearch() {
        // Only the main field is required; an empty first-name field is passed on as it is.
        if (et_search.isEmpty()) {
            JToast.showToast(R.string.t_enter_value, false);
        } else {
            showLoading(true);
            // Search spinner items carry Integer search-type ids, which is why the cast to int
            // holds.
            model.searchData((int) sp_search.getSelectedItem().getContent(), et_search.getString(), et_firstname.getString());
        }
    }

    /**
     * Setup the search field for the selected search attribute
     *
     * @param searchType          id of the search attribute
     * @param fieldIdentifierText display name of the search attribute
     */
    private void setupSearchEditText(int searchType, String fieldIdentifierText) {
        //Show the add layer menu if the topic layer can be added
        String selectedTopic = ((JK5Topic) sp_topic.getSelectedItem().getContent()).getTopic();
        // Decides the visibility of the add-layer menu for the current topic each time a search
        // attribute is set up.
        if (model.canAddLayer(selectedTopic)) {
            sp_topic.showRightMenu();
        } else {
            sp_topic.hideRightMenu();
        }

        //Clear fields
        this.et_search.setText("");
        this.et_firstname.setText("");
        this.et_firstname.setVisibility(View.GONE);

        //Set field title
        if (fieldIdentifierText.equals("Name") || fieldIdentifierText.equals("Verstorbener")) {
            fieldIdentifierText = "Nachname";
        }
        this.et_search.setTitel(fieldIdentifierText);
        // Name searches take text and show the first-name field; other attributes take numbers.
        // For example, "friedhof" with F_VERSTORBENER gives text input plus the first name. A
        // topic outside these three keeps its previous input type.
        if (selectedTopic.equals("wasser_admin")) {
            if (searchType == WSearchModel.W_NAME) {
                this.et_search.setInputType(InputType.TYPE_CLASS_TEXT);
                this.et_firstname.setVisibility(View.VISIBLE);
            } else {
                this.et_search.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        } else if (selectedTopic.equals("kanal_admin")) {
            if (searchType == WSearchModel.K_NAME) {
                this.et_search.setInputType(InputType.TYPE_CLASS_TEXT);
                this.et_firstname.setVisibility(View.VISIBLE);
            } else {
                this.et_search.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        } else if (selectedTopic.equals("friedhof")) {
            if (searchType == WSearchModel.F_NAME || searchType == WSearchModel.F_VERSTORBENER) {
                this.et_search.setInputType(InputType.TYPE_CLASS_TEXT);
                this.et_firstname.setVisibility(View.VISIBLE);
            } else {
                this.et_search.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
    }

    /**
     * Change layout according to selected topic
     *
     * @param selectedTopic topic to display
     */
    private void setTopicViews(String selectedTopic) {
        // Attributes offered for the topic; this list feeds the search spinner and supplies the
        // initial item below.
        List<JSpinnerItem<Integer>> searchList = model.getSearchPicklist(selectedTopic);

        //Determine buttons to hide or show
        if (selectedTopic.equals("wasser_admin")) {
            this.bt_update_grab.setVisibility(View.GONE);
            this.bt_update_wasser.setVisibility(View.VISIBLE);
            this.bt_zaehler_tausch.setVisibility(View.VISIBLE);
            this.bt_zaehler_check.setVisibility(View.VISIBLE);
            this.spZaehler.setVisibility(View.VISIBLE);
        } else if (selectedTopic.equals("friedhof")) {
            this.bt_update_grab.setVisibility(View.VISIBLE);
            this.bt_update_wasser.setVisibility(View.GONE);
            this.bt_zaehler_tausch.setVisibility(View.GONE);
            this.bt_zaehler_check.setVisibility(View.GONE);
            this.spZaehler.setVisibility(View.GONE);
        } else {
            this.bt_update_grab.setVisibility(View.GONE);
            this.bt_update_wasser.setVisibility(View.GONE);
            this.bt_zaehler_tausch.setVisibility(View.GONE);
            this.bt_zaehler_check.setVisibility(View.GONE);
            this.spZaehler.setVisibility(View.GONE);
        }
        // A new adapter and listener are set on every topic change, replacing the previous topic's
        // attributes.
        this.sp_search.setAdapter(new JSpinnerAdapter<Integer>(requireActivity(), R.string.sp_select_attribute, searchList, false, false));
        this.sp_search.setOnItemSelectListener(new JOnItemSelectListener() {
            @Override
            public void onItemSelected(View view, int pos, JSpinnerItem item) {
                setupSearchEditText((int) item.getContent(), item.getText());
            }
        });
        //Set initial search value
        JSpinnerItem<Integer> initialSearchItem = searchList.get(0);
        this.sp_search.setSelectedObject(initialSearchItem);
        // Called directly so the input fields are set up for the initial attribute without waiting
        // for a selection event.
        setupSearchEditText((int) initialSearchItem.getContent(), initialSearchItem.getText());
    }

    /**
     * Setup initial view for topic spinner
     */
    private void setUpTopics() {
        this.sp_topic.setAdapter(new JSpinnerAdapter<JK5Topic>(requireActivity(), R.string.sp_select_topic, this.model.getTopicList(), false, false));
        this.sp_topic.setOnItemSelectListener(new JOnItemSelectListener() {
            @Override
            public void onItemSelected(View view, int pos, JSpinnerItem item) {
                String selectedTopic = ((JK5Topic) item.getContent()).getTopic();
                setTopicViews(selectedTopic);

                //Save selected topic
                model.getSettings().setLastTopic(selectedTopic);
            }
        });
        //Set last selected topic
        JSpinnerItem<JK5Topic> initialTopicItem = model.getTopicList().get(0);
        String lastTopic = model.getSettings().getLastTopic();
        for (JSpinnerItem<JK5Topic> topicItem : model.getTopicList()) {
            if (topicItem.getContent().getTopic().equals(lastTopic)) {
                initialTopicItem = topicItem;
                break;
            }
        }
        this.sp_topic.setSelectedObject(initialTopicItem);
        // Called directly so buttons and search fields match the restored topic immediately.
        setTopicViews(initialTopicItem.getContent().getTopic());
    }

    /**
     * Open the update confirmation dialog
     */
    private void openWZUpdateDialog() {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        builder.setTitle("Daten aktualisieren");
        builder.setMessage("Der Datenabgleich mit der K5 Datenbank erfolgt täglich automatisch. " +
                "Wollen Sie das Update manuel auslösen? Dies kann ein paar Minuten dauern?");
        builder.setPositiveButton(R.string.b_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The loading indicator stays visible until the wzUpdateResult observer receives a
                // result.
                showLoading(true);
                model.updateWzData();
            }
        });
        builder.setNegativeButton(R.string.b_cancel, null);
        builder.create().show();
    }


}
