/*
 * Shows the editable list of data sources held by DatasourceModel and lets the user add, edit,
 * test and delete entries before saving. JFragment's setup calls createModel and then
 * onWorkspaceLoaded, which registers observers for test and load results and starts
 * model.loadData. When loading finishes, loadAttributes attaches DatasourceAdapter. Each data
 * source is a String HashMap keyed by d_ fields. The dialog and the adapter change these maps in
 * place and record them in the model's add, update and remove lists. Back starts model.save, and
 * the fragment pops itself once savingFinished reports true.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.settings.DatasourceModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.LayerIconHelper;

import java.util.HashMap;
import java.util.UUID;

public class DatasourceFragment extends JFragment{

    /**
     * Created in createModel and scoped to this fragment. Holds the visible data source list plus
     * the pending add, update and remove lists that both the dialog and the adapter change.
     */
    private DatasourceModel model;

    /**
     * Null until loadingFinished fires and loadAttributes creates it. The dialog's OK handler
     * notifies it after adding or editing an entry.
     */
    private DatasourceAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Last dialog built by openEditDialog, kept so the testingFinished observer can show it again
     * after a test hid it.
     */
    private AlertDialog alertDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews looks up recyclerView in this layout. JFragment looks up the loading view, the
        // toolbar and the action menu; the toolbar and action menu are optional.
        return inflater.inflate(R.layout.fragment_recyclerview, container, false);
    }

    @Override
    protected void clearViews() {
        // Called from JFragment.onDestroyView so the fragment, which can outlive its view, keeps
        // no reference to the destroyed hierarchy or its dialog.
        recyclerView = null;
        adapter = null;
        alertDialog = null;
    }

    @Override
    protected void initViews(View view) {
        //Init Recyclerview
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        //init toolbar
        initToolbar(R.string.d_t_data_sources);

        //init action menu
        initActionMenu(R.menu.dialog_datasources, false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu clicks are consumed without any action while the inherited loading flag is set.
        if(loading) return true;

        int itemId = item.getItemId();
        if(itemId == R.id.action_add){
            // A null map opens the dialog in create mode.
            openEditDialog(null);
            return true;
        } else if (itemId == R.id.action_sort) {
            return true;
        } else if (itemId == R.id.action_cancel) {
            // Cancel pops the fragment without calling model.save, so the pending add, update and
            // remove lists are not saved on this path.
            requireActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    protected void onWorkspaceLoaded() {

        // Receives the result of a testDatasource call. The dialog was hidden for the test, so it
        // is shown again and the result is toasted. Resetting the value to null makes this
        // observer ignore it, so a stale result is not reported again when observation restarts.
        model.testingFinished.observe(this, result -> {
            if (result != null) {

                showLoading(false);
                // Re-shows only a dialog that exists and is hidden.
                if (alertDialog != null && !alertDialog.isShowing()) {
                    alertDialog.show();
                }

                if(result.isError()){
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    JToast.showToast(R.string.t_test_success, false);
                }

                model.testingFinished.setValue(null);
            }
        });

        // Resetting to false after handling keeps a re-delivered last value from rebuilding the
        // adapter a second time.
        model.loadingFinished.observe(this, e -> {
            if(e){
                showLoading(false);
                loadAttributes();
                model.loadingFinished.setValue(false);
            }
        });

        //start data loading
        model.loadData();
    }

    @Override
    public void onCustomBackPressed() {
        // Ignored while loading. Otherwise the menu is hidden, the saving message is shown, and
        // model.save is started. The fragment leaves only when savingFinished becomes true; a
        // false value keeps it on screen.
        if(loading) return;

        //save changes to the model setup
        loading_view.setText(R.string.message_saving);
        showHideActionMenu(false);
        showLoading(true);

        model.savingFinished.observe(this, e -> {
            if(e) requireActivity().getSupportFragmentManager().popBackStack();
        });
        model.save();
    }

    /**
     * The adapter reads model.getDatasourceList on every bind, so it is created only after the
     * model has loaded. It then reveals the action menu that initViews left hidden, which also
     * keeps the add action unreachable until the adapter exists.
     */
    private void loadAttributes(){
        //show list of the available attributes from the model
        adapter = new DatasourceAdapter();
        recyclerView.setAdapter(adapter);
        showHideActionMenu(true);
    }

    @Override
    protected void createModel(){
        // Scoped to this fragment, so the same model and its pending lists survive configuration
        // changes for as long as the fragment does.
        model = new ViewModelProvider(this).get(DatasourceModel.class);
    }

    /**
     * A null ds means a new data source. Otherwise ds is the list's own map and is edited in place
     * on OK. The positive and neutral buttons get null listeners here and their real listeners in
     * onShow. Replacing the listeners through getButton after show lets a failed check keep the
     * dialog open instead of closing it.
     */
    private void openEditDialog(HashMap<String, String> ds) {

        boolean newDatasource = ds == null;

        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle(newDatasource ? R.string.d_t_new_data_source : R.string.d_t_edit_data_source);
        View view = getLayoutInflater().inflate(R.layout.alertdialog_edit_datasource, null, false);
        builder.setView(view);

        //ok
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);
        //test connection
        builder.setNeutralButton(R.string.b_test, null);

        //spinner
        JSpinner sp_type = view.findViewById(R.id.sp_type);
        final LayerIconHelper ih = LayerIconHelper.getInstance();
        // Spinner items carry the type string as their content. The icon is looked up from that
        // string, and validate accepts every item.
        sp_type.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_data_source_type, model.getDatasourceTypes(), new JSpinnerAdapter.JSpinnerConfig() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem item) {
                return item.getText();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem item) {
                return ih.getDarawable((String) item.getContent());
            }

            @Override
            public boolean validate(JSpinnerItem item, String text) {
                return true;
            }
        }, true, false));

        //name
        JEditText et_name = view.findViewById(R.id.et_name);

        //url
        final JEditText et_url = view.findViewById(R.id.et_url);
        et_url.setInputType(12);

        //authentication
        JSpinner sp_auth = view.findViewById(R.id.sp_auth);
        // The auth spinner has a checked state as well as a selection. Only when it is checked is
        // the selected item used as the authentication config.
        sp_auth.setAdapter(JSpinnerAdapter.getAuthenticationAdapter(getActivity(), model.getAuthList()));

        //fill form
        //... from datasource item
        if(ds != null) {
            //Load values of the HashMap and fill form
            //Type
            String type = ds.get("d_type");
            // Selects the type item whose content equals d_type. If none matches, no type is
            // preselected.
            for (JSpinnerItem<String> item : model.getDatasourceTypes()) {
                if (type.equals(item.getContent())) {
                    sp_type.setSelectedObject(item);
                    break;
                }
            }

            //Name
            et_name.setText(ds.get("d_name"));
            //URL
            et_url.setText(ds.get("d_url"));

            //authentication
            String auth = ds.get("d_auth_mode");
            // Mode "c" means custom authentication: the item whose content equals d_auth_cfg is
            // selected and the switch is checked. Any other mode, such as "n" written by OK,
            // leaves the switch unchecked.
            if (auth.equals("c")) {
                String itemId = ds.get("d_auth_cfg");
                for (JSpinnerItem<String> item : model.getAuthList()) {
                    if (itemId.equals(item.getContent())) {
                        sp_auth.setSelectedObject(item);
                        break;
                    }
                }
                sp_auth.setChecked(true);
            }
        }
        //... or fill form with default values
        else {
            //default type
            sp_type.setSelectedObject(model.getDatasourceTypes().get(0));
        }

        //create dialog
        alertDialog = builder.create();
        // Button listeners must be set in onShow because getButton only returns the buttons once
        // the dialog has been shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                //test connection
                //overwrite on click listener to control when to close the dialog
                Button testBtn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                // Runs the same name, URL and authentication checks as OK. It then hides rather
                // than dismisses the dialog, so the testingFinished observer can show it again
                // with the entered values intact.
                testBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //check values
                        if(et_name.isEmpty()){
                            JToast.showToast(R.string.t_enter_name, false);
                            return;
                        }

                        if(et_url.isEmpty()){
                            JToast.showToast(R.string.t_enter_url, false);
                            return;
                        }

                        //check url
                        if(!Patterns.WEB_URL.matcher(et_url.getText().toString()).matches()) {
                            // Reached when the URL text fails Android's Patterns.WEB_URL match.
                            // The dialog stays open for correction.
                            JToast.showToast(R.string.t_not_valid_url, false);
                            return;
                        }

                        //authentication
                        String authModel = null;
                        // Authentication is required only when the switch is checked. An unchecked
                        // switch leaves authModel null, meaning no authentication.
                        if(sp_auth.isChecked()) {
                            if (sp_auth.getSelectedItem() == null) {
                                JToast.showToast(R.string.t_select_authentication, false);
                                return;
                            }
                            authModel = (String) sp_auth.getSelectedItem().getContent();
                        }

                        //test connection
                        showLoading(true);
                        alertDialog.hide();

                        // Only the URL, the selected type's content and the auth item's content
                        // are tested; the name is checked but not sent.
                        model.testDatasource(
                                et_url.getText().toString(),
                                (String) sp_type.getSelectedItem().getContent(),
                                authModel
                        );

                    }
                });

                // OK repeats the test button's validation before writing anything to a map.
                Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //check values
                        if(et_name.isEmpty()){
                            JToast.showToast(R.string.t_enter_name, false);
                            return;
                        }

                        if(et_url.isEmpty()){
                            JToast.showToast(R.string.t_enter_url, false);
                            return;
                        }

                        //check url
                        if(!Patterns.WEB_URL.matcher(et_url.getText().toString()).matches()) {
                            JToast.showToast(R.string.t_not_valid_url, false);
                            return;
                        }

                        //authentication
                        String authModel = null;
                        if(sp_auth.isChecked()){
                            if(sp_auth.getSelectedItem() == null){
                                JToast.showToast(R.string.t_select_authentication, false);
                                return;
                            }
                            authModel = (String) sp_auth.getSelectedItem().getContent();
                        }

                        // A new map gets a random UUID, d_deleteable "1" so the adapter allows
                        // swiping and editing, and the current user's email. The same map object
                        // goes into both the visible list and the add list, so later in-place
                        // edits also reach the add entry.
                        if(newDatasource) {
                            //Create a new empty HashMap
                            HashMap<String, String> map = new HashMap<>();
                            //Uuid
                            map.put("d_uuid", UUID.randomUUID().toString());

                            //Type
                            map.put("d_type", (String) sp_type.getSelectedItem().getContent());
                            //Name
                            map.put("d_name", et_name.getText().toString());
                            //URL
                            map.put("d_url", et_url.getText().toString());
                            //is deleteable
                            map.put("d_deleteable", "1");
                            //authentication
                            map.put("d_auth_mode", authModel != null ? "c" : "n");
                            // Mode and config are always written as a pair: "c" with the item
                            // content, or "n" with an empty string.
                            map.put("d_auth_cfg", authModel == null ? "" : authModel);

                            //user
                            map.put("d_email", JWorkspace.getInstance().getJUser().getEmail());
                            //project
                            map.put("d_project", "j2m");

                            //save changes
                            model.getDatasourceList().add(map);
                            model.getListToAdd().add(map);
                            // The map was appended, so it sits at the last index; with three
                            // entries before the add, the insertion is reported at index 3.
                            adapter.notifyItemInserted(model.getDatasourceList().size() - 1);
                        }
                        else {

                            //save changes to existing datasource
                            ds.put("d_type", (String) sp_type.getSelectedItem().getContent());
                            ds.put("d_name", et_name.getText().toString());
                            ds.put("d_url", et_url.getText().toString());
                            ds.put("d_auth_mode", authModel != null ? "c" : "n");
                            ds.put("d_auth_cfg", authModel == null ? "" : authModel);

                            // contains compares maps with HashMap.equals, that is by content. A
                            // map still in the add list already carries its new values, so it is
                            // not queued for update as well, and one already queued is not added
                            // twice.
                            if (!(model.getListToUpdate().contains(ds) || model.getListToAdd().contains(ds))) {
                                //save changes to model
                                model.getListToUpdate().add(ds);
                            }

                            // The edited map's row index is not known here, so the whole list is
                            // rebound.
                            adapter.notifyDataSetChanged();
                        }

                        //close dialog
                        dialogInterface.dismiss();

                    }
                });
            }
        });
        // Showing the dialog triggers the onShow listener above, which wires the real button
        // handlers.
        alertDialog.show();
    }

    /**
     * Binds straight to the model's data source list, so each structural change to that list is
     * followed by a notify call. Each row is a swipe layout whose remove panel and card click are
     * active only for deletable entries.
     */
    private class DatasourceAdapter extends RecyclerSwipeAdapter<DsViewHolder> {

        private final ResourceHelper rs;

        private DatasourceAdapter() {
            super();
            this.rs = ResourceHelper.getInstance();
        }

        @NonNull
        @Override
        public DsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DsViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_datasource_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull DsViewHolder holder, int position) {
            HashMap<String, String> ds = model.getDatasourceList().get(position);

            //Type
            holder.tv_type.setText(getLayerIconString(ds.get("d_type")));

            //Name & url
            JSpanBuilder span = new JSpanBuilder();
            // d_deleteable decides how the row behaves. Project sources get their label, have
            // swiping disabled and have both click listeners cleared. The listeners must be
            // cleared explicitly because a recycled holder may still carry those of a deletable
            // row.
            if (!JDataTypeHelper.getBoolFromString(ds.get("d_deleteable"))) {
                span.appendWithLineBreak(getString(R.string.txt_project_data_source), new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(rs.dimenSmall));
                holder.swipeLayout.setSwipeEnabled(false);
                holder.rl_remove.setOnClickListener(null);
                holder.cv_item.setOnClickListener(null);
            } else {
                span.appendWithLineBreak(getString(R.string.txt_custom_data_source), new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(rs.dimenSmall));
                holder.swipeLayout.setSwipeEnabled(true);
                holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        //remove item
                        removeItem(holder, position);
                    }
                });
                holder.cv_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        //edit item
                        openEditDialog(ds);
                    }
                });
            }

            //name
            span.appendWithLineBreak(ds.get("d_name"));

            //description
            span.append(ds.get("d_url"), new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));


            //set textview span
            holder.textView.setText(span.build());

            //bind view holder
            mItemManger.bindView(holder.itemView, position);

        }

        @Override
        public int getItemCount() {

            return model.getDatasourceList().size();
        }

        /**
         * A map still in the add list was never saved, so it is simply dropped from that list. Any
         * other map is taken out of the update list and queued for removal. The map then leaves
         * the visible list, and the rows after it are rebound because their positions shift. For
         * example, removing index 1 of 4 leaves 3 entries and requests a change for 3 items from
         * index 1.
         */
        private void removeItem(final DsViewHolder holder, final int position) {
            mItemManger.removeShownLayouts(holder.swipeLayout);
            HashMap<String, String> dsh = model.getDatasourceList().get(position);

            //remove from new added datasources
            if (model.getListToAdd().contains(dsh)) {
                model.getListToAdd().remove(dsh);
            }
            //remove from list and add to removed datasource list
            else {
                model.getListToUpdate().remove(dsh);
                model.getListToRemove().add(dsh);
            }

            //remove from UI
            model.getDatasourceList().remove(dsh);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, model.getDatasourceList().size());
            mItemManger.closeAllItems();
        }

        public String getLayerIconString(String type) {
            // Any type other than WFS or WMS is labelled WMTS. The type must not be null, because
            // switching on a null String throws NullPointerException.
            return switch (type) {
                case "WFS" -> "WFS";
                case "WMS" -> "WMS";
                default -> "WMTS";
            };
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Every row uses the same swipe layout id, whatever its position.
            return R.id.swipe_layout;
        }
    }

    /**
     * Looks up the row's sub-views once per inflated item_datasource_reveal layout so binding does
     * not repeat findViewById.
     */
    private class DsViewHolder extends RecyclerView.ViewHolder {
        TextView tv_type;

        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        CardView cv_item;
        TextView textView;

        public DsViewHolder(View itemView) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            rl_remove = itemView.findViewById(R.id.rl_remove);
            textView = itemView.findViewById(R.id.textView);
            tv_type = itemView.findViewById(R.id.tv_type);
            cv_item = itemView.findViewById(R.id.cv_item);
        }
    }
}
