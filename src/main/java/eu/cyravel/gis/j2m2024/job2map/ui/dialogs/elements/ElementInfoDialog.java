/*
 * Shows the attributes of one vector feature in a dialog and offers actions on it through the
 * toolbar menu and a relation spinner. The feature arrives in the fragment arguments; createModel
 * hands it to a view-model factory, and onWorkspaceLoaded registers observers on the model's live
 * data before asking the model to load the element. When the element arrives, createViews sets
 * which menu items are visible and fills the content layout with one view per visible field that
 * has a value, picking an image, pdf, json or text view by the field's input type. Delete, feature
 * count, image reload and print results come back through observers or the PRINT fragment result,
 * which update the views, show toasts or dismiss the dialog. Many actions hide all dialogs and
 * hand control to the parent MapFragment to start a creation mode, storing context such as the
 * multimedia object id or the current relation in the JWorkspace singleton first.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.carto.core.StringVariantMap;
import com.carto.layers.RasterTileLayer;
import com.google.android.material.snackbar.Snackbar;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JRelation;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.VirtualDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJElementListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.data.models.elements.ElementInfoModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.ElementInfoFactory;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.IEdit;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.DialogHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.LpcPrintDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JFieldCopyPopupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImagePreview;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageRecyclerView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JPdfPreview;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSharFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the element and image listener callbacks so that edits or multimedia changes made
 * elsewhere reload the shown feature or its images.
 */
public class ElementInfoDialog extends JDialogFragment implements IEdit, OnJElementListener, JImageRecyclerView.JImageListener {

    /**
     * One params object shared by every child view added to ll_content: full width, height
     * wrapping content. Being static it is the same object for all instances of this dialog, and
     * createViews sets its margins before any view is added.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Holds the shown element and the live data results; assigned in createModel and used by every
     * observer and action.
     */
    private ElementInfoModel model;
    private LinearLayout linearLayout;
    private LinearLayout ll_content;
    private JSpinner sp_relations;
    private JTextView tv_transaction;
    private JImageRecyclerView imageRecyclerView;
    /**
     * Fetched lazily on the first long press of any field view and then reused by all of them.
     */
    private ClipboardManager clipboardManager;

    /**
     * The element travels as a Serializable under the ELEMENT key, which createModel reads once
     * and then clears.
     */
    public static ElementInfoDialog getDialog(JVectorElement jVectorElement) {
        ElementInfoDialog dialog = new ElementInfoDialog();
        Bundle args = new Bundle();
        args.putSerializable("ELEMENT", jVectorElement);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_elementinfo, container, false);
    }


    /**
     * Drops the references looked up in initViews.
     */
    @Override
    protected void clearViews() {
        sp_relations = null;
        ll_content = null;
        linearLayout = null;
        tv_transaction = null;
    }

    /**
     * The relation spinner and the pending transaction text are looked up inside linearLayout
     * rather than the root view. Only the print item is decided here; the other menu items are
     * toggled in createViews once the element is known.
     */
    @Override
    protected void initViews(View view) {
        linearLayout = view.findViewById(R.id.linearLayout);
        ll_content = view.findViewById(R.id.ll_content);
        sp_relations = linearLayout.findViewById(R.id.sp_relations);
        tv_transaction = linearLayout.findViewById(R.id.tv_transaction);

        initActionMenu(R.menu.dialog_elementinfo, false);


        if (JWorkspace.getInstance().isPrintEnabled())
            showHideMenuItem(R.id.action_print, true);

    }

    @Override
    protected void onWorkspaceLoaded() {
        // The PRINT result carries the produced file under FILE. The snackbar's share action sends
        // it as a PDF through a content URI from the app's file provider, granting the receiving
        // app read access.
        fragmentManager.setFragmentResultListener("PRINT", this, (requestKey, result) -> {
            if (requestKey.equals("PRINT")) {

                Snackbar snackbar = Snackbar.make(getView(), R.string.print_finished, Snackbar.LENGTH_LONG).setAction(R.string.b_share, view -> {
                    File file = (File) result.getSerializable("FILE");

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/pdf");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, JSharFileProvider.getUriForFile(getActivity(), JSharFileProvider.AUTHORITY, file));

                    startActivity(Intent.createChooser(intent, "Share Pdf using"));
                });
                // The snackbar is made at least as tall as the toolbar and as wide as the dialog
                // view, and is coloured with the primary dark colour.
                Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
                snackbarLayout.setMinimumHeight(getToolbar().getHeight());
                snackbarLayout.setMinimumWidth(getView().getWidth());
                snackbarLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                snackbar.show();
            }
        });

        // On success the map is refreshed only for layers with a geometry type. WMS layers also
        // get their raster tile caches cleared and tiles marked changed, so tiles drawn before the
        // delete are fetched again. Every open ElementTableDialog then reloads and this dialog
        // closes.
        model.onDeleteFinished.observe(this, result -> {
            if (result != null) {
                if (result.isError()) {
                    showLoading(false);
                    JToast.showToast(result.getFullErrorMessage(), false);
                    // Resetting to null keeps the same error from being shown again when the
                    // observer is attached anew, since live data hands its last value to a new
                    // observer.
                    model.onDeleteFinished.setValue(null);
                } else {
                    JMapLayer jMapLayer = model.getSelectedJVectorElement().getJMapLayer();
                    if (!jMapLayer.getGeometryType().isEmpty()) {
                        // refresh webmap
                        if(jMapLayer.getLayerType().equals("WMS") && jMapLayer.getMapLayer() != null){
                            ((RasterTileLayer) jMapLayer.getMapLayer()).clearTileCaches(true);
                            ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource().notifyTilesChanged(true);
                        }
                        // refresh map
                        getMapFragment().refreshMap();
                    }
                    // Open attribute tables reload so the deleted row no longer appears in them.
                    for (Fragment fragment : fragmentManager.getFragments()) {
                        if (fragment instanceof ElementTableDialog) {
                            ((ElementTableDialog) fragment).loadData();
                        }
                    }
                    dismiss();
                }
            }
        });
        // Answers the count requested from the relation spinner menu; the value is reset to null
        // after both the error and the success case so one result is shown once.
        model.onFeatureCount.observe(this, jFeatureCount -> {
            if (jFeatureCount != null) {
                showLoading(false);
                JResult result = jFeatureCount.getResult();
                if (jFeatureCount.getResult().isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    DialogHelper.getFeatureCountDialog(getActivity(), jFeatureCount).show();
                }
                model.onFeatureCount.setValue(null);
            }
        });
        // A load error leaves nothing to show, so the dialog closes after the toast.
        model.onLoadError.observe(this, result -> {
            if (result != null) {
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                    dismiss();
                }
            }
        });

        // Runs on every load, including the reloads from onElementChanged. The relation spinner is
        // set up only when the layer has child relations; createViews runs in every case.
        model.vectorElement.observe(this, jVectorElement -> {
            if (jVectorElement.getJMapLayer().hasChildRelations()) {
                List<JSpinnerItem<JRelation>> childRelationList = jVectorElement.getJMapLayer().getChildRelationList();
                sp_relations.setAdapter(JSpinnerAdapter.getChildRelationAdapter(getActivity(), jVectorElement.getJMapLayer().getChildRelationList()));
                // The first relation is the default. The loop below replaces it with the relation
                // whose uuid matches the layer's last chosen child relation; if several match, the
                // last one in the list wins.
                sp_relations.setSelectedObject(childRelationList.get(0));

                String lastChildRelation = jVectorElement.getJMapLayer().getLastChildRelation();
                if (!lastChildRelation.isEmpty()) {
                    for (JSpinnerItem<JRelation> o : childRelationList) {
                        if (o.getContent().getUuid().equals(lastChildRelation))
                            sp_relations.setSelectedObject(o);
                    }
                }

                sp_relations.inflateRightMenu(this, R.menu.menu_legend_layer_spinner, (view, menuItem) -> {
                    switch (menuItem.getItemId()) {
                        case R.id.action_new_feature: {
                            createRelationFeature();
                            break;
                        }
                        // The parent element must hold a non-empty value in the relation's parent
                        // field; otherwise a toast naming the field alias is shown and no count is
                        // requested.
                        case R.id.action_count: {
                            showLoading(true);
                            loading = false;

                            JRelation jRelation = (JRelation) sp_relations.getSelectedItem().getContent();
                            StringVariantMap metaData = model.vectorElement.getValue().getMetaData();
                            if (!metaData.has_key(jRelation.getParentField().getFieldName())) {
                                JToast.showToast(getString(R.string.t_no_value_placeholder, jRelation.getParentField().getFieldAlias()), false);
                                return;
                            }
                            String value = metaData.get(jRelation.getParentField().getFieldName()).getString();
                            if (value.isEmpty()) {
                                JToast.showToast(getString(R.string.t_no_value_placeholder, jRelation.getParentField().getFieldAlias()), false);
                                return;
                            }
                            // Builds the filter on the child layer: the child field name is double
                            // quoted and the parent value quoted for the child field's data type.
                            // For a child field parent_id and a parent value A7, the clause is the
                            // quoted name, an equals sign and A7 quoted as that data type
                            // requires.
                            String whereClause = UserDbHelper.doubleQuote(jRelation.getChildField().getFieldName()) + " = " + VirtualDbHelper.quoteValue(value, jRelation.getChildField().getDataType());

                            // The count comes back through the onFeatureCount observer above.
                            model.getRelationFeatureCount(jRelation.getChildLayer(), whereClause);

                            break;
                        }
                        case R.id.action_attribute_table: {
                            // Opens the child layer's table filtered by the selected relation and
                            // the current map bounds; the last flag is false here, while
                            // openParentRelationMenu passes true.
                            openElementTableDialog(new JTableConfig(jVectorElement, (JRelation) sp_relations.getSelectedItem().getContent(), getMapFragment().getCurrentMapBounds(),false));
                            break;
                        }
                    }
                });
                // The search entry of the spinner's right menu is hidden for relations.
                sp_relations.showHideRightMenuItem(R.id.action_search, false);

                // The left plus button does the same as the new feature entry of the right menu.
                sp_relations.inflateLeftMenu(this, R.menu.menu_single_add_blue, (view, menuItem) -> createRelationFeature());

                sp_relations.setVisibility(View.VISIBLE);
            }
            createViews(jVectorElement);
            // The image list item is visible only while the model reports images.
            showHideMenuItem(R.id.action_image_list, model.hasImages());
            showLoading(false);
        });

        // The flag is set back to false after handling so one reload is handled once. The recycler
        // view is only created in createViews when the model shows images, so it is only
        // re-initialised in that case.
        model.imagesReloaded.observe(this, reloaded -> {
            if (reloaded) {
                showLoading(false);

                if (model.showImages()) {
                    imageRecyclerView.init(model.getImageList());
                }
                showHideMenuItem(R.id.action_image_list, model.hasImages());
                model.imagesReloaded.postValue(false);
            }
        });

        // Starts the load whose result reaches the vectorElement or onLoadError observer
        // registered above.
        model.loadVectorElement();
    }

    /**
     * Needs a non-empty value in the relation's parent field of the shown element; otherwise a
     * toast naming the field alias is shown and nothing else changes. The pair of child field name
     * and parent value is stored as the workspace's current relation before the map switches to
     * feature creation on the child layer, so the creation mode can read it there.
     */
    private void createRelationFeature() {
        JRelation jRelation = (JRelation) sp_relations.getSelectedItem().getContent();
        StringVariantMap metaData = model.vectorElement.getValue().getMetaData();
        if (!metaData.has_key(jRelation.getParentField().getFieldName())) {
            JToast.showToast(getString(R.string.t_no_value_placeholder, jRelation.getParentField().getFieldAlias()), false);
            return;
        }
        String value = metaData.get(jRelation.getParentField().getFieldName()).getString();
        if (value.isEmpty()) {
            JToast.showToast(getString(R.string.t_no_value_placeholder, jRelation.getParentField().getFieldAlias()), false);
            return;
        }
        hideShowAllDialogs(true);
        JWorkspace.getInstance().setCurrentRelation(new Pair<>(jRelation.getChildField().getFieldName(), value));
        getMapFragment().startFeatureCreationMode(null, jRelation.getChildLayer());
    }

    /**
     * The point, video, camera, job and task actions store the model's multimedia string as the
     * workspace object id, hide all dialogs and then switch the parent MapFragment into the
     * matching mode; onCustomBackPressed restores the id remembered in createViews. Handled items
     * return true, and any other item returns false so it falls through to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete: {
                openDeleteConfirmDialog();
                return true;
            }
            case R.id.action_point: {
                JWorkspace.getInstance().setObjectId(model.getMultimediaString());
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).startPointCreationMode(null);
                return true;
            }
            case R.id.action_video: {
                JWorkspace.getInstance().setObjectId(model.getMultimediaString());
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).requestNewVideo();
                return true;
            }
            case R.id.action_camera: {
                JWorkspace.getInstance().setObjectId(model.getMultimediaString());
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).requestNewImage();
                return true;
            }
            case R.id.action_print: {
                // Prints the loaded element; the file produced is offered for sharing through the
                // PRINT result listener.
                ElementPrintDialog.getDialog(model.vectorElement.getValue()).show(fragmentManager, ElementPrintDialog.class.getName());
                return true;
            }
            case R.id.action_flash: {
                flashFeature(model.vectorElement.getValue());
                return true;
            }
            case R.id.action_job: {
                JWorkspace.getInstance().setObjectId(model.getMultimediaString());
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).startJobCreationMode(null);
                return true;
            }
            case R.id.action_task: {
                JWorkspace.getInstance().setObjectId(model.getMultimediaString());
                hideShowAllDialogs(true);
                ((MapFragment) getParentFragment()).startTaskCreationMode(null);
                return true;
            }
            case R.id.action_edit: {
                hideShowAllDialogs(true);
                // Edit starts without a pending transaction, while openTransaction loads the
                // model's pending one before the same call.
                model.vectorElement.getValue().loadTransAction(null);
                ((MapFragment) getParentFragment()).startFeatureCreationMode(model.vectorElement.getValue(), model.vectorElement.getValue().getJMapLayer());
                return true;
            }
            // Job and task uuids are passed only when job mode is on and a job or task is open;
            // the task uuid is taken only when a job is present, otherwise both stay null.
            case R.id.action_image_list: {
                MapModel mapModel = getMapFragment().getMapModel();

                String job = null;
                String task = null;
                if (JWorkspace.getInstance().useJob2Map() && mapModel.getOpenJobTask() != null) {
                    JJob jJob = mapModel.getOpenJobTask().first;
                    if (jJob != null) {
                        job = jJob.getUuid();
                        JTask jTask = mapModel.getOpenJobTask().second;
                        if (jTask != null) {
                            task = jTask.getUuid();
                        }
                    }

                }
                openImageListDialog(job, task, model.vectorElement.getValue());
                return true;
            }
        }
        return false;
    }

    /**
     * opens a dialog which prompts user to delete the active feature
     */
    private void openDeleteConfirmDialog(){
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.d_t_delete_feature);
        builder.setTitleSubtitle(model.getSelectedJVectorElement().getId());
        builder.setMessage(getString(R.string.d_m_confirm_feature_delete, model.getSelectedJVectorElement().getId(), model.getSelectedJVectorElement().getJMapLayer().getLegendName()));
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(dialogInterface -> {
            Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setOnClickListener(view -> {
                dialogInterface.dismiss();
                showLoading(true);
                model.deleteElement();
            });
        });
        dialog.show();
    }

    /**
     * Resumes the pending transaction: it is loaded into the element before the parent fragment
     * starts editing that element on its layer.
     */
    private void openTransaction(){
        hideShowAllDialogs(true);
        model.vectorElement.getValue().loadTransAction(model.getPendingTransaction());
        ((MapFragment) getParentFragment()).startFeatureCreationMode(model.vectorElement.getValue(), model.vectorElement.getValue().getJMapLayer());
    }

    /**
     * Rebuilds the header, the menu visibility and all field views from the given element; it runs
     * on every load and reload.
     */
    private void createViews(JVectorElement jVectorElement) {

        // The current workspace object id is remembered first, so onCustomBackPressed can restore
        // it after actions that overwrite it.
        model.rememberOldObjectId();

        initToolbar(jVectorElement.getLegendName(), jVectorElement.getId());

        if(!jVectorElement.hasGeometry()){
            showHideMenuItem(R.id.action_flash, false);
        }

        // In job mode, for non-module layers or layers whose uuid has the prefix shown, the job
        // item appears when no job is open, and the task item when a job is open but no task is.
        if(JWorkspace.getInstance().useJob2Map() && (!jVectorElement.getJMapLayer().isModuleLayer() || jVectorElement.getLayerUuid().startsWith("MODULE_WOLFSBERG_"))){
            if(JWorkspace.getInstance().getJobUuid() == null){
                showHideMenuItem(R.id.action_job, true);
            }else if(JWorkspace.getInstance().getTaskUuid() == null) {
                showHideMenuItem(R.id.action_task, true);
            }
        }

        // Delete is offered only for non-module layers, and then only for DB layers or when the
        // user is admin of the current project.
        if(!jVectorElement.getJMapLayer().isModuleLayer() && (jVectorElement.getJMapLayer().getLayerType().equals("DB") || JWorkspace.getInstance().getJUser().getCurrentProject().isAdmin())){
            showHideMenuItem(R.id.action_delete, true);
        }

        // Module layers without the prefix shown keep no edit, video, point or camera actions.
        if(jVectorElement.getJMapLayer().isModuleLayer() && !jVectorElement.getJMapLayer().getUuid().startsWith("MODULE_WOLFSBERG_")){
            // no edit for module layer
            showHideMenuItem(R.id.action_edit, false);
            showHideMenuItem(R.id.action_video, false);
            showHideMenuItem(R.id.action_point, false);
            showHideMenuItem(R.id.action_camera, false);
        }


        // A pending transaction is shown as a red bold notice whose edit button calls
        // openTransaction.
        if(model.getPendingTransaction() != null){
            // show pending transaction
            JSpanBuilder spanBuilder = new JSpanBuilder();
            spanBuilder.append(getString(R.string.s_m_feature_has_pending_transaction), new ForegroundColorSpan(Color.RED), new StyleSpan(Typeface.BOLD));
            tv_transaction.setText(spanBuilder.build());
            tv_transaction.setVisibility(View.VISIBLE);
            tv_transaction.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
                @Override
                public void onClick(View view, MenuItem menuItem) {
                    openTransaction();
                }
            });
        } else {
            tv_transaction.setVisibility(View.GONE);
        }

        showHideActionMenu(true);

        Resources r = getResources();
        // Margins of 24dp left and right and 8dp on top are converted to pixels; at a density of
        // 2.0 that gives 48 and 16 pixels, with no bottom margin.
        int horizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int vertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        ((LinearLayout.LayoutParams) layoutParams).setMargins(horizontal, vertical, horizontal, 0);

        // Views from an earlier load are removed first, since this method runs again on every
        // reload.
        ll_content.removeAllViews();

        //create a field for each featureproperty
        for(JField field : jVectorElement.getFieldList()){
            // Hidden fields and fields with no value in the element's metadata get no view.
            if(field.isVisible() && jVectorElement.hasMetadata(field.getFieldName())){
                String titel = field.getFieldAlias();

                if(field.getInputType() == 9){ // image
                    JImagePreview jImageTextView = new JImagePreview(getActivity());
                    jImageTextView.setLayoutParams(layoutParams);
                    jImageTextView.setTitel(titel);

                    String text = field.getDisplayString();
                    // The raw stored value is kept apart from the display string: the image is
                    // loaded from the shown text, while opening, sharing and copying use the raw
                    // value.
                    String relation = jVectorElement.getMetaData().get(field.getFieldName()).getString();
                    jImageTextView.setText(text);

                    // Returns false, leaving the long press unconsumed after the copy popup is
                    // shown.
                    jImageTextView.setOnLongClickListener(view -> {
                        if (clipboardManager == null)
                            clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                        PopupMenu popupMenu =  JFieldCopyPopupView.getPopupMenu(getActivity(), jImageTextView, clipboardManager, jVectorElement.getJMapLayer(), field, relation, text);
                        popupMenu.show();

                        return false;
                    });

                    if (field.hasParentRelation()) {
                        jImageTextView.inflateRelationMenu(this, new JViewMenuCallback() {
                            @Override
                            public void onClick(View view, MenuItem menuItem) {
                                openParentRelationMenu(view, field);
                            }
                        });
                    }

                    ll_content.addView(jImageTextView);

                    // On failure the image view is hidden and loses its click handlers; on success
                    // a click opens the image and a long press shares it, both by its raw value.
                    // Both callbacks return false, so the image loader goes on with its usual
                    // handling of the target.
                    RequestListener requestListener = new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            jImageTextView.getImageView().setOnClickListener(null);
                            jImageTextView.getImageView().setOnLongClickListener(null);
                            jImageTextView.getImageView().setVisibility(View.GONE);

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            jImageTextView.getImageView().setOnClickListener(view -> shareImage(relation, relation, JSharedFile.JShareMode.OPEN));
                            jImageTextView.getImageView().setOnLongClickListener(view -> {
                                shareImage(relation, relation, JSharedFile.JShareMode.SHARE);
                                return true;
                            });
                            return false;
                        }
                    };

                    // An auth string is taken from the auth manager for the field's auth config
                    // only when the field uses auth; otherwise null is passed.
                    String authString = field.useAuth() ? JAuthManager.getInstance().getAuthString(field.getAuthCfg()) : null;
                    JGlide.loadImage(getActivity(), jImageTextView.getText(), authString, null, jImageTextView.getImageView(), requestListener);

                }else if(field.getInputType() == 12){ // pdf
                    JPdfPreview jPdfPreview = new JPdfPreview(getActivity());

                    jPdfPreview.setLayoutParams(layoutParams);
                    jPdfPreview.setTitel(titel);
                    ll_content.addView(jPdfPreview);

                    // The pdf view shows and loads the raw value; the display string is only
                    // handed to the copy popup.
                    String text = field.getDisplayString();
                    String value = jVectorElement.getMetaData().get(field.getFieldName()).getString();
                    jPdfPreview.setText(value);
                    jPdfPreview.loadPdf(this, field, value);

                    jPdfPreview.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (clipboardManager == null)
                                clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                            PopupMenu popupMenu =  JFieldCopyPopupView.getPopupMenu(getActivity(), jPdfPreview, clipboardManager, jVectorElement.getJMapLayer(), field, value, text);
                            popupMenu.show();

                            return false;
                        }
                    });

                    if (field.hasParentRelation()) {
                        jPdfPreview.inflateRelationMenu(this, new JViewMenuCallback() {
                            @Override
                            public void onClick(View view, MenuItem menuItem) {
                                openParentRelationMenu(view, field);
                            }
                        });
                    }

                    // A click opens the loaded pdf file in a viewer and a long press offers it for
                    // sharing, both through a content URI with read permission granted.
                    jPdfPreview.getPdfView().setOnClickListener(view -> {

                        Uri uri = JSharFileProvider.getUriForFile(getActivity(), JSharFileProvider.AUTHORITY, jPdfPreview.getFile());
                        Intent showPdf = new Intent();
                        showPdf.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        showPdf.setDataAndType(uri, "application/pdf");
                        showPdf.setAction(Intent.ACTION_VIEW);
                        startActivity(showPdf);
                    });
                    jPdfPreview.getPdfView().setOnLongClickListener(view -> {
                        Uri uri = JSharFileProvider.getUriForFile(getActivity(), JSharFileProvider.AUTHORITY, jPdfPreview.getFile());
                        Intent sendIntent = new Intent();
                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("application/pdf");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(sendIntent, null));
                        return true;
                    });
                } else if (field.getInputType() == 15) { // json
                    JSONView jsonView = new JSONView(getContext());
                    jsonView.setLayoutParams(layoutParams);
                    jsonView.setTitle(titel);

                    // When the display string is not accepted by the JSON view, the field falls
                    // back to a plain text view.
                    if (jsonView.setString(field.getDisplayString()))
                        ll_content.addView(jsonView);
                    else {
                        addJTextView(titel, field, jVectorElement);
                    }
                } else { //just display as text
                    addJTextView(titel, field, jVectorElement);
                }
            }
        }

        // The image strip is added after all fields and kept in a field so the imagesReloaded
        // observer can initialise it again; it stays hidden while the image list is null or empty.
        if (model.showImages()) {
            imageRecyclerView = new JImageRecyclerView(this);
            imageRecyclerView.setLayoutParams(layoutParams);
            ll_content.addView(imageRecyclerView);

            if (model.getImageList() == null || model.getImageList().isEmpty()) {
                imageRecyclerView.setVisibility(View.GONE);
            } else {
                imageRecyclerView.init(model.getImageList());
            }
        }
    }

    /**
     * creates a jtextview and adds it to the dialog based on the parameter
     * @param titel : title of the jtextview (fieldalias)
     * @param field : the field which should be represented by the jtextview
     * @param jVectorElement : the vectorelement which holds the value of the field
     */
    private void addJTextView(String titel, JField field, JVectorElement jVectorElement){
        //just display as text
        JTextView jTextView = new JTextView(getActivity());
        // Uses the shared layout params whose margins createViews set.
        jTextView.setLayoutParams(layoutParams);
        jTextView.setTitel(titel);
        String text = field.getDisplayString();
        String relation = jVectorElement.getMetaData().get(field.getFieldName()).getString();
        jTextView.setText(text);

        // Input type 10 makes the text a link, with the field kept as the view's tag.
        if(field.getInputType() == 10){
            jTextView.markAsLink(this);
            jTextView.setTag(field);
        }

        if(field.getInputType() == 10){
            jTextView.markAsLink(this);
            jTextView.setTag(field);
        }

        // The copy popup gets both the raw value and the display string; the long press stays
        // unconsumed.
        jTextView.setOnLongClickListener(view -> {
            if (clipboardManager == null)
                clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            JFieldCopyPopupView.getPopupMenu(getActivity(), jTextView, clipboardManager, jVectorElement.getJMapLayer(), field, relation, text).show();
            return false;
        });

        if (field.hasParentRelation()) {
            jTextView.inflateRelationMenu(this, new JViewMenuCallback() {
                @Override
                public void onClick(View view, MenuItem menuItem) {
                    openParentRelationMenu(view, field);
                }
            });
        }

        ll_content.addView(jTextView);
    }

    /**
     * Lists one item per parent relation of the field, labelled with the parent layer's legend
     * name and anchored at the end of the tapped view. Choosing one opens that relation's table
     * for the selected element within the current map bounds, with the flag set to true.
     */
    private void openParentRelationMenu(View view, JField field) {
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyle), view);
        popupMenu.setGravity(Gravity.END);

        for (JRelation rel : field.getParentRelationList()) {

            popupMenu.getMenu().add(rel.getParentLayer().getLegendName()).setOnMenuItemClickListener(menuItem -> {
                openElementTableDialog(new JTableConfig(model.getSelectedJVectorElement(), rel, getMapFragment().getCurrentMapBounds(),true));
                return false;
            });
        }

        popupMenu.show();

    }

    @Override
    protected void onCustomBackPressed() {
        // Restores the object id saved in createViews before the usual back handling, undoing any
        // id set by the menu actions.
        JWorkspace.getInstance().setObjectId(model.getOldObjectId());
        super.onCustomBackPressed();
    }

    @Override
    protected void createModel() {
        // The model is built from the "ELEMENT" argument only while state is not saved. The
        // arguments are then cleared once handed to the factory, so a view created again for the
        // same dialog keeps the model it already has.
        if (!isStateSaved() && getArguments() != null) {
            model = new ViewModelProvider(this,
                    new ElementInfoFactory((JVectorElement) getArguments().getSerializable("ELEMENT")))
                    .get(ElementInfoModel.class);
            setArguments(null);
        }

        // Each print config found for the layer of the model's last selected element adds one menu
        // item labelled with its menu value, which opens the print dialog for that config.
        List<JSONObject> lpcPrintList = JWorkspace.getInstance().getLpcPrintConfig(model.lastSelectedJVectorElement.getJMapLayer().getUuid());
        if (lpcPrintList != null && !lpcPrintList.isEmpty()) {
            for (JSONObject obj: lpcPrintList) {
                addMenuItem(JSONHelper.getString(obj, "menu"), true, new JViewMenuCallback() {
                    @Override
                    public void onClick(View view, MenuItem menuItem) {
                        openLpcPrintDialog(obj);
                    }
                });
            }
        }
    }

    /**
     * Images reload only when the model has a multimedia string; the result arrives through the
     * imagesReloaded observer.
     */
    @Override
    public void onImageChanged(String multimediaString) {
        //if multimedia has changed, reload all imagas
        if (model.getMultimediaString() != null) {
            showLoading(true);
            model.reloadImages();
        }
    }

    /**
     * New elements are ignored, and the edited element must be the very same object the model
     * holds, as == compares identity. The reload goes through the vectorElement observer, which
     * rebuilds all views.
     */
    @Override
    public void onElementChanged(JEditElement jEditElement) {
        //if the shown feature was modified, reload it
        if (!jEditElement.isNew() && jEditElement.getJVectorElement() == model.vectorElement.getValue()) {
            showLoading(true);
            model.loadVectorElement();
        }
    }

    /**
     * The print config is passed as a JSON string together with the loaded element.
     */
    private void openLpcPrintDialog(JSONObject config) {
        LpcPrintDialog.getDialog(config.toString(), model.vectorElement.getValue()).show(fragmentManager, LpcPrintDialog.class.getName());
    }
}
