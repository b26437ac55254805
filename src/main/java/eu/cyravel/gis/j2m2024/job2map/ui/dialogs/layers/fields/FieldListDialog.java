/*
 * Shows the fields of one map layer in a searchable, swipeable list and lets the user edit, add,
 * delete, reorder, hide, copy settings between and export field configurations. The ViewModel owns
 * the data: it loads the field list, saves it and uploads configurations, and reports each outcome
 * through LiveData flags that the observers in onWorkspaceLoaded handle once and then reset. The
 * dialog edits two model lists together: the full list, which holds every field in its saved
 * order, and the visible list, which holds what the RecyclerView and its filter show. Child
 * dialogs report back through fragment results, and pressing back saves the list before the dialog
 * closes.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFieldContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.FieldListFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields.FieldListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JTouchHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JDoubleCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.FieldIconHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FieldListDialog extends JDialogFragment {

    /**
     * Holds both field lists. Each add, remove or move below changes the visible list and the full
     * list together so that they stay in step.
     */
    private FieldListModel model;
    /**
     * Stays null until the model reports the list as loaded and loadFieldList builds it, so any
     * code that can run earlier checks it for null first.
     */
    private FieldAdapter fieldAdapter;
    private RecyclerView recyclerView;
    private JSearchView sv_search;
    private CardView cv_search;
    /**
     * Drag callback that wraps fieldAdapter. Dragging is switched on only while the visible list
     * holds every field, because swapItem uses the same indices in both lists.
     */
    private JTouchHelper touchcallback;
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    //Factory method to pass layer and info (extra)
    public static FieldListDialog getDialog(JMapLayer mapLayer, int info) {
        // The layer is stored as a Serializable under "JMAPLAYER" and the extra int under "INFO".
        // createModel reads both back under the same keys.
        Bundle arguments = new Bundle();
        arguments.putInt("INFO", info);
        arguments.putSerializable("JMAPLAYER", mapLayer);
        FieldListDialog dlg = new FieldListDialog();
        dlg.setArguments(arguments);
        return dlg;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fieldlist, container, false);
    }

    @Override
    protected void clearViews() {
        // Drops every reference bound to the current view. The model is kept, so its lists survive
        // and loadFieldList can rebuild the adapter from them.
        this.recyclerView = null;
        this.sv_search = null;
        this.cv_search = null;
        this.fieldAdapter = null;
        this.touchcallback = null;
    }

    @Override
    protected void initViews(@NonNull View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        cv_search = view.findViewById(R.id.cv_search);
        sv_search = view.findViewById(R.id.sv_search);
        // Typing filters the list live. Submitting does nothing extra, because each change is
        // already filtered.
        sv_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (fieldAdapter != null) {
                    // Any non-empty query turns dragging off at once, before the filter has
                    // finished, so no swap can hit positions that differ between the visible and
                    // the full list.
                    touchcallback.setEnabled(newText.isEmpty());
                    fieldAdapter.getFilter().filter(newText);
                }
                return false;
            }
        });
        initToolbar(R.string.d_t_fields);
        // The action menu is set up with false here. loadFieldList later calls
        // showHideActionMenu(true), once the fields are ready.
        initActionMenu(R.menu.dialog_fieldlist,false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // An edit dialog reports back under "FIELDEDIT". A null result only redraws the rows. A
        // bundle carries a new JField under "JFIELD", which is appended to the end of both lists.
        fragmentManager.setFragmentResultListener("FIELDEDIT",this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @Nullable Bundle result) {
                if (result == null) {
                    fieldAdapter.notifyDataSetChanged();
                } else {
                    JField  jfield = (JField) result.getSerializable("JFIELD");
                    model.getFieldList().add(jfield);
                    model.getFullFieldList().add(jfield);
                    fieldAdapter.notifyItemInserted(model.getFieldList().size() -1);
                    fieldAdapter.notifyDataSetChanged();
                }
            }
        });
        // Last step of the export flow: a non-null result ends the loading state and toasts either
        // the error text or a success message.
        model.fieldPropsUploadFinished.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError())
                    JToast.showToast(result.getFullErrorMessage(),false);
                else
                    JToast.showToast(R.string.t_upload_successful, false);
                // Each flag is reset after it is handled, because LiveData hands its last value to
                // an observer again when it becomes active, and the toast would then repeat.
                model.fieldPropsUploadFinished.setValue(null);
            }
        });
        // Set after the model changes field properties in place, such as aliases, so the rows only
        // need to be redrawn.
        model.fieldPropsChanged.observe(this, result -> {
            if (result) {
                showLoading(false);
                fieldAdapter.notifyDataSetChanged();
                model.fieldPropsChanged.setValue(false);
            }
        });
        // Once saving succeeds, "FIELDLIST" is sent with a null bundle, so the caller learns that
        // the list was saved, and the dialog closes.
        model.fieldListSaved.observe(this, result -> {
            if (result) {
                model.fieldListSaved.setValue(false);
                fragmentManager.setFragmentResult("FIELDLIST",null);
                dismiss();
            }
        });
        // The list is built only after the model has loaded, so loadFieldList always reads filled
        // lists.
        model.fieldListLoaded.observe(this, result -> {
            if (result) {
                showLoading(false);
                loadFieldList();
                model.fieldListLoaded.setValue(false);
            }
        });
        // Middle step of the export flow: the check started from the context menu returns a
        // JFieldContainer, which opens the export form, or an error, which is shown as a toast.
        model.fieldPropsExisting.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError())
                    JToast.showToast(result.getFullErrorMessage(),false);
                else
                    openExportDialog((JFieldContainer) result.getResultObject());
                model.fieldPropsExisting.setValue(null);
            }
        });
        // The load starts only after every observer is registered, so the fieldListLoaded event
        // cannot arrive with nobody listening.
        model.loadFieldList();
    }

    private void loadFieldList() {
        // Builds the list UI from the loaded model and runs once for each load event. It shows the
        // layer name as subtitle, picks the add action for the layer type, creates the adapter and
        // the optional filter, and attaches drag support.
        setToolbarSubtitle(model.getMapLayer().getLayerName());
        String layerType = model.getMapLayer().getLayerType();
        // For these five layer types the toolbar offers adding a JSON field instead of a virtual
        // field. Any other type keeps the menu as inflated.
        if (layerType.equals("IMG") || layerType.equals("VID") || layerType.equals("PT") || layerType.equals("TSK") || layerType.equals("JPT")){
            showHideMenuItem(R.id.action_jsonfield,true);
            showHideMenuItem(R.id.action_virtualfield,false);
        }
        fieldAdapter = new FieldAdapter();
        // The search card and its filter exist only when there are more than three fields. With 4
        // fields it appears, with 3 it stays hidden and getFilter returns null.
        if (model.getFullFieldList().size() > 3) {
            cv_search.setVisibility(View.VISIBLE);
            fieldAdapter.createFilter();
        }
        recyclerView.setAdapter(fieldAdapter);
        touchcallback = new JTouchHelper(fieldAdapter);
        ItemTouchHelper helper = new ItemTouchHelper(touchcallback);
        helper.attachToRecyclerView(recyclerView);
        showHideActionMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item counts as handled. Cancel closes the dialog without calling model.save,
        // unlike the back press.
        int id = item.getItemId();
        if (id == R.id.action_cancel) {
            dismiss();
        } else if (id == R.id.action_jsonfield) {
            openAddJsonDialog();
        } else if (id == R.id.action_virtualfield) {
            // A null field tells EditVtFieldDialog to create a new virtual field rather than edit
            // one.
            EditVtFieldDialog.getDialog(model.getMapLayer(), null).show(fragmentManager, EditVtFieldDialog.class.getName());
        }
        return true;
    }

    @Override
    protected void createModel() {
        // Skipped after the state is saved. On a fresh start the arguments build the model through
        // FieldListFactory, and INFO falls back to -1 when it is missing.
        if (!isStateSaved()) {
            int info = getArguments().getInt("INFO",-1);
            model = new ViewModelProvider(this, new FieldListFactory((JMapLayer) getArguments().getSerializable("JMAPLAYER"),info)).get(FieldListModel.class);
            // The arguments are cleared once they are used, so the serialized layer is not kept in
            // the fragment. Later, ViewModelProvider returns the model that already exists.
            setArguments(null);
        }
    }

    /**
     * Binds the visible list to swipe-enabled rows. It also serves as the filter source and as the
     * swap target for the drag helper.
     */
    private class FieldAdapter extends RecyclerSwipeAdapter<FieldViewHolder> implements Filterable, JTouchHelper.JSwapCallback {

        /**
         * Null until createFilter runs, which happens only when the list is long enough for
         * search.
         */
        private Filter filter;
        private final ResourceHelper rs = ResourceHelper.getInstance();
        private final int colorGray = rs.colorGray;
        private final int colorPrimary = rs.colorPrimary;
        private final int dimen = rs.dimenSmall;

        @Override
        public Filter getFilter() {
            return this.filter;
        }

        private void createFilter() {
            this.filter = new Filter() {

                // Matches the query, lower-cased, as a substring of either the field name or the
                // alias. For example, "dep" keeps a field aliased "Depth". An empty or null query
                // keeps every field in full-list order.
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<JField> filteredList = new ArrayList<>();
                    if (constraint == null || constraint.length() == 0) {
                        filteredList.addAll(model.getFullFieldList());
                    } else {
                        String query = constraint.toString().toLowerCase();
                        for (JField field : model.getFullFieldList()) {
                            if (field.getFieldName().toLowerCase().contains(query) || field.getFieldAlias().toLowerCase().contains(query)) {
                                filteredList.add(field);
                            }
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The visible list object is refilled in place rather than replaced, because
                    // getItemCount and onBindViewHolder read it from the model each time.
                    model.getFieldList().clear();
                    model.getFieldList().addAll((List<JField>) filterResults.values);
                    // Dragging is switched back on only when the result contains every field. For
                    // example, 7 of 7 shown turns it on, 3 of 7 keeps it off.
                    touchcallback.setEnabled(model.getFieldList().size() == model.getFullFieldList().size());
                    notifyDataSetChanged();
                }
            };
        }

        @NonNull
        @Override
        public FieldViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FieldViewHolder(getLayoutInflater().inflate(R.layout.item_field_reveal, parent, false));
        }

        private void openFieldProperties(JField mJfield) {
            // Data type 8, shown as "vt", opens the virtual field editor. Every other data type
            // opens the normal field editor.
            if (mJfield.getDataType() == 8) {
                EditVtFieldDialog.getDialog(model.getMapLayer(),mJfield).show(fragmentManager, EditVtFieldDialog.class.getName());
            } else {
                EditFieldDialog.getDialog(model.getMapLayer(),mJfield).show(fragmentManager,EditFieldDialog.class.getName());
            }

        }

        /**
         * Returns a label for the field's input type, or an empty string for any input type not
         * listed. An empty string makes the row skip its third line.
         */
        private String getExtraInfo(JField mJfield) {
            StringBuilder sb = new StringBuilder();
            switch (mJfield.getInputType()) {
                case 2:
                    sb.append(getString(R.string.sp_i_picklist));
                    break;
                case 3:
                    sb.append(getString(R.string.sp_i_date_time));
                    break;
                case 9:
                    sb.append(getString(R.string.sp_i_image_preview));
                    break;
                case 15:
                    sb.append(getString(R.string.sp_i_json));
                    break;
                case 10:
                    sb.append(getString(R.string.sp_i_linked_textfield));
                    break;
                case 7:
                    sb.append(getString(R.string.sp_i_value_map));
                    break;
                case 4:
                    sb.append(getString(R.string.sp_i_checkbox));
                    // Checkbox fields add " TS" to the label when they use the tristate setting.
                    if (mJfield.useTristate()) sb.append(" TS");
                    break;
                case 8:
                    sb.append(getString(R.string.sp_i_j2m_user));
                    break;
                case 5:
                    sb.append(getString(R.string.sp_distinct_values));
                    break;
            }
            return sb.toString();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(final FieldViewHolder viewHolder, final int position) {
            final JField mJfield = model.getFieldList().get(position);
            viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            // Holders are reused, so the swipe panel is closed here and a recycled row never shows
            // up already open.
            viewHolder.swipeLayout.close();
            JSpanBuilder sb = new JSpanBuilder();
            sb.appendWithLineBreak(mJfield.getFieldAlias(),new ForegroundColorSpan(mJfield.isVisible() ? colorPrimary : colorGray));
            // Only virtual fields (data type 8) and JSON fields can be swiped to reveal the delete
            // panel. Other rows have swiping turned off and the remove listener cleared.
            if (mJfield.getDataType() == 8) {
                viewHolder.swipeLayout.setSwipeEnabled(true);
                viewHolder.rl_remove.setOnClickListener(v -> removeItem(viewHolder,position,mJfield));
            } else if (mJfield.isJsonType()){
                sb.append(mJfield.getFieldName(),new ForegroundColorSpan(rs.colorAccent),new AbsoluteSizeSpan(dimen));
                viewHolder.swipeLayout.setSwipeEnabled(true);
                viewHolder.rl_remove.setOnClickListener(v -> removeItem(viewHolder,position,mJfield));
            } else {
                sb.append(mJfield.getFieldName(),new ForegroundColorSpan(rs.colorAccent),new AbsoluteSizeSpan(dimen));
                viewHolder.swipeLayout.setSwipeEnabled(false);
                viewHolder.rl_remove.setOnClickListener(null);
            }
            String extraInfo = getExtraInfo(mJfield);
            if (!extraInfo.isEmpty()) {
                sb.appendWithLineBreak("");
                sb.append(extraInfo,new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));
            }
            viewHolder.textView.setText(sb.build());
            viewHolder.tv_type.setText(getDatatypeIconString(mJfield.getDataType()));
            // The overflow item opens the context menu, anchored to the holder's menu view, for
            // this field and position.
            viewHolder.initMenu(getActivity().getMenuInflater(), new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    openContextMenu(viewHolder.iv_menu, viewHolder, mJfield, position);
                    return false;
                }
            }, true);
            viewHolder.cv_item.setOnClickListener(v -> openFieldProperties(mJfield));
            // Lets the swipe adapter's item manager track this row's open state by position.
            mItemManger.bindView(viewHolder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return model.getFieldList().size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }

        @Override
        public void swapItem(int fromPosition, int toPosition) {
            Collections.swap(model.getFullFieldList(), fromPosition,toPosition);
            Collections.swap(model.getFieldList(), fromPosition,toPosition);
            notifyItemMoved(fromPosition, toPosition);
            notifyItemChanged(fromPosition);
            notifyItemChanged(toPosition);
        }

        /**
         * Removes the field by identity from both lists, then animates the removal at the captured
         * position.
         */
        private void removeItem(FieldViewHolder viewHolder, int position, JField field) {
            closeAllItems();
            model.getFullFieldList().remove(field);
            model.getFieldList().remove(field);
            notifyItemRemoved(position);
            // Rows after the removed one are rebound, so the positions captured in their lambdas
            // shift down by one.
            notifyItemRangeChanged(position,model.getFieldList().size());

        }
        /**
         * Builds a popup for one field with a disabled header showing its alias, then the actions:
         * edit, toggle visibility, and for non-virtual fields also import, export and transfer,
         * plus move to top and move to bottom when these apply.
         */
        private void openContextMenu(View anchor, final RecyclerView.ViewHolder holder, final JField field, int position) {
            sv_search.clearFocus();
            // The move actions are decided by the position in the full list, not the visible one,
            // because the visible list may be filtered.
            final int realPos = model.getFullFieldList().indexOf(field);
            Context wrapper = new ContextThemeWrapper(getActivity(), R.style.JPopUpStyle);
            PopupMenu pu = new PopupMenu(wrapper,anchor);
            pu.setGravity(Gravity.END);
            pu.getMenu().add(new JSpanBuilder().append(field.getFieldAlias(),new ForegroundColorSpan(rs.colorAccent),new StyleSpan(Typeface.BOLD)).build());
            pu.inflate(R.menu.item_menu_layer);
            // The alias header is added before the menu is inflated, so it is item 0 and is
            // disabled to act as a title.
            pu.getMenu().getItem(0).setEnabled(false);
            pu.getMenu().findItem(R.id.action_edit).setOnMenuItemClickListener(item -> {
                openFieldProperties(field);
                return false;
            });
            MenuItem mi_enable = pu.getMenu().findItem(R.id.action_enable);
            if (field.isVisible()) mi_enable.setChecked(true);
            // Changes the field's visibility, redraws its row so the alias colour updates, and
            // flips the check mark while the popup stays open.
            mi_enable.setOnMenuItemClickListener(item -> {
                field.toogleVisibillity();
                notifyItemChanged(position);
                mi_enable.setChecked(!mi_enable.isChecked());
                return true;
            });
            // Virtual fields (data type 8) get none of the import, export or transfer actions.
            if (field.getDataType() != 8) {
                MenuItem mi_load = pu.getMenu().findItem(R.id.action_load);
                mi_load.setVisible(true);
                mi_load.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        ImportFieldConfigDialog.getDialog(model.getMapLayer(), field).show(fragmentManager,ImportFieldConfigDialog.class.getName());
                        return true;
                    }
                });
                MenuItem mi_export = pu.getMenu().findItem(R.id.action_export);
                mi_export.setVisible(true);
                mi_export.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Starts the export flow: the model first checks whether a configuration
                        // already exists, and fieldPropsExisting then opens the form.
                        showLoading(true);
                        model.checkLayerPropsExisting(new JFieldContainer(model.getMapLayer(),field,false));
                        return true;
                    }
                });
                MenuItem mi_transfer = pu.getMenu().findItem(R.id.action_transfer);
                mi_transfer.setVisible(true);
                mi_transfer.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        openTransferDialog(field);
                        return true;
                    }
                });
            }
            // Moving to the top is offered only when the field is not already first in the full
            // list, and it moves the field in both lists.
            if (realPos != 0) {
                pu.getMenu().findItem(R.id.action_move_top).setOnMenuItemClickListener(item -> {
                    model.getFieldList().remove(field);
                    model.getFieldList().add(0,field);
                    model.getFullFieldList().remove(field);
                    model.getFullFieldList().add(0,field);
                    fieldAdapter.notifyDataSetChanged();
                    return false;
                });
            } else {
                pu.getMenu().findItem(R.id.action_move_top).setVisible(false);
            }

            // Moving to the bottom is hidden for the last field. For example, with 5 fields, the
            // one at full index 4 does not get it.
            if (realPos != model.getFullFieldList().size()-1) {
                pu.getMenu().findItem(R.id.action_move_bottom).setOnMenuItemClickListener(item -> {
                    model.getFieldList().remove(field);
                    model.getFieldList().add(model.getFieldList().size(),field);
                    model.getFullFieldList().remove(field);
                    model.getFullFieldList().add(model.getFullFieldList().size(),field);
                    fieldAdapter.notifyDataSetChanged();
                    return false;
                });
            } else {
                pu.getMenu().findItem(R.id.action_move_bottom).setVisible(false);
            }
            pu.show();
        }

        @Override
        public void onViewRecycled(@NonNull FieldViewHolder holder) {
            // Drops the click listeners so a recycled holder keeps none from the field it showed
            // before.
            super.onViewRecycled(holder);
            holder.iv_menu.setOnClickListener(null);
            holder.cv_item.setOnClickListener(null);
        }
    }

    /**
     * Caches the row's views once, so binding only fills them in.
     */
    private class FieldViewHolder extends RecyclerView.ViewHolder{
        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        TextView textView;
        TextView tv_type;
        CardView cv_item;
        ActionMenuView iv_menu;
        View itemView;
        /**
         * True until the overflow menu has been inflated into this holder, so that it is inflated
         * once per holder and not once per bind.
         */
        boolean init = true;
        public FieldViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.swipeLayout = itemView.findViewById(R.id.swipe_layout);
            this.rl_remove = itemView.findViewById(R.id.rl_remove);
            this.textView = itemView.findViewById(R.id.textView);
            this.tv_type = itemView.findViewById(R.id.tv_type);
            this.cv_item = itemView.findViewById(R.id.cv_item);
            this.iv_menu = itemView.findViewById(R.id.iv_menu);
        }
        /**
         * With standard true, the menu is shown and its single overflow item gets a new listener
         * on each bind. With false, the menu view is hidden.
         */
        public void initMenu(MenuInflater menuInflater, MenuItem.OnMenuItemClickListener listener, boolean standard){
            if (standard) {
                iv_menu.setVisibility(View.VISIBLE);
                if (init) {
                    init = false; //ActonMenuView must have at least 1 MenuItem initially
                    menuInflater.inflate(R.menu.menu_single_over_flow_gray, iv_menu.getMenu());
                }
                iv_menu.getMenu().getItem(0).setOnMenuItemClickListener(listener);
            } else {
                iv_menu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks for a name and a data type, then appends a new JField to both lists. A name that is
     * empty or already used keeps the dialog open with a toast.
     */
    private void openAddJsonDialog() {
        FieldIconHelper fieldIconHelper = FieldIconHelper.getInstance();
        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(requireContext());
        alertDialogBuilder.setTitle(R.string.d_t_json_field);
        View addview = getLayoutInflater().inflate(R.layout.alertdialog_addjsonfield, null);
        alertDialogBuilder.setView(addview);
        JEditText et_name = addview.findViewById(R.id.et_name);
        et_name.setFileInput();
        JSpinner sp_datatype = addview.findViewById(R.id.sp_datatype);
        sp_datatype.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_data_type, model.getDatatypeList(), new JSpinnerAdapter.JSpinnerConfig() {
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
                return fieldIconHelper.getDarawable(String.valueOf((int) item.getContent()));
            }

            @Override
            public boolean validate(JSpinnerItem item, String query) {
                return true;
            }
        }, true, false));
        // The first data type is selected in advance, so the data type list must not be empty.
        sp_datatype.setSelectedObject(model.getDatatypeList().get(0));
        alertDialogBuilder.setView(addview);
        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        // The OK handler is set in onShow and replaces the default one, which would close the
        // dialog. This way it stays open after a failed check, and only an explicit dismiss closes
        // it.
        alertDialog.setOnShowListener(dialog -> alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (et_name.isEmpty()) {
                JToast.showToast(R.string.t_enter_name, false);
            } else {
                String fieldName = et_name.getString();
                // Names are compared against the full list, ignoring case. For example, "Depth" is
                // rejected when "depth" exists, even while a filter hides that field.
                for ( JField jfield : model.getFullFieldList()) {
                    if (jfield.getFieldName().equalsIgnoreCase(fieldName)){
                        JToast.showToast(getString(R.string.t_field_placeholder_existing,fieldName), false);
                        return;
                    }
                }
                JField newJField = new JField(fieldName, (int) sp_datatype.getSelectedItem().getContent());
                model.getFieldList().add(newJField);
                model.getFullFieldList().add(newJField);
                // Data type 7, labelled "bool", gets input type 4, the checkbox, with "true" and
                // "false" as the checked and unchecked values.
                if (newJField.getDataType() == 7) {
                    newJField.setInputType(4);
                    newJField.setCheckedValue("true");
                    newJField.setUnCheckedValue("false");
                }
                fieldAdapter.notifyItemInserted(model.getFieldList().size() -1);
                fieldAdapter.notifyDataSetChanged();
                alertDialog.dismiss();
            }
        }));
        alertDialog.show();
    }

    /**
     * Copies chosen groups of settings from one field onto other fields of the same data type. If
     * no other field has that data type, only a toast is shown.
     */
    private void openTransferDialog(JField field){
        final List<JCheckedSpinnerItem<JField>> fieldList = new ArrayList<>();
        final int datatype = field.getDataType();
        for (JField jField : model.getFullFieldList()) {
            // The source is excluded by reference, so a different field object with the same data
            // type stays a target.
            if (jField.getDataType() == datatype && jField != field) {
                fieldList.add(new JCheckedSpinnerItem(jField.getFieldAlias(), jField,false));
            }
        }
        if (fieldList.isEmpty()) {
            JToast.showToast(R.string.t_no_fields_to_transfer,false);
        } else {
            final JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getContext());
            final View view = getLayoutInflater().inflate(R.layout.alertdialog_transfer_field,null);
            alertDialogBuilder.setTitle(R.string.d_t_transfer_config);
            alertDialogBuilder.setView(view);
            final JCheckboxSpinner cb_target = view.findViewById(R.id.sp_fields);
            cb_target.setAdapter(JCheckedSpinnerAdapter.getFieldListAdapter(getContext(), fieldList, true));
            final JCheckbox cb_widget = view.findViewById(R.id.cb_widget);
            // All three groups, widget, default and general, start checked, so OK copies
            // everything unless the user unticks a group.
            cb_widget.setChecked(true);
            final JCheckbox cb_default = view.findViewById(R.id.cb_default);
            cb_default.setChecked(true);
            final JCheckbox cb_standard = view.findViewById(R.id.cb_general);
            cb_standard.setChecked(true);
            alertDialogBuilder.setPositiveButton(R.string.b_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The source's input type decides which widget settings are copied with it: 3
                    // copies the date format and time zone, 9 and 10 copy the auth settings, 7 the
                    // value map, 2 the picklist, and 4 the checkbox values and tristate.
                    int inputtype1 = field.getInputType();
                    for (JCheckedSpinnerItem item : fieldList) {
                        if (item.isSelected()) {
                            JField mjfield = (JField) item.getContent();
                            //DEFAULT
                            if (cb_default.isChecked()) {
                                mjfield.setDefaultValue(field.getDefaultValue());
                                // Codes 4, 5 and 6 are the date kinds ("d", "t", "dt"), whose
                                // default-date settings are copied too.
                                int dataType = field.getDataType();
                                if (dataType == 4 || dataType == 5 || dataType == 6) {
                                    mjfield.setDefaultDate(field.getDefaultDate());
                                    mjfield.useCurrentDefaultDate(field.useCurrentDefaultDate());
                                    mjfield.sendAsUtc(field.sendAsUtc());
                                }
                            }
                            //WIDGET
                            if (cb_widget.isChecked()){
                                mjfield.setInputType(field.getInputType());
                                if (inputtype1 == 3) {
                                    mjfield.setDateFormat(field.getDateFormat());
                                    mjfield.activateTimeZone(field.isTimeZoneActive());
                                    mjfield.setTimeZone(field.getTimeZone());
                                } else if (inputtype1 == 10 || inputtype1 == 9) {
                                    mjfield.setAuthCfg(field.getAuthCfg());
                                    mjfield.useAuth(field.useAuth());
                                } else if (inputtype1 == 7) {
                                    mjfield.setValueMap(field.getValueMap());
                                } else if (inputtype1 == 2) {
                                    mjfield.setPicklist(field.getPicklist());
                                } else if (inputtype1 == 4) {
                                    mjfield.setCheckedValue(field.getCheckedValue());
                                    mjfield.setUnCheckedValue(field.getUnCheckedValue());
                                    mjfield.useTristate(field.useTristate());
                                }
                            }
                            // The general group copies the required, editable and visible flags.
                            if (cb_standard.isChecked()) {
                                mjfield.setInputRequired(field.isInputRequired());
                                mjfield.setEditable(field.isEditable());
                                mjfield.setVisible(field.isVisible());
                            }
                        }
                    }
                    // The targets were changed in place, so the whole list is redrawn to show new
                    // visibility and labels.
                    fieldAdapter.notifyDataSetChanged();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.b_cancel,null);
            alertDialogBuilder.create().show();
        }
    }

    private void openChangeAliasDialog(){
        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.d_t_export_configuration);
        alertDialogBuilder.setTitleSubtitle(R.string.v_t_alias);
        View view = getLayoutInflater().inflate(R.layout.alertdialog_changefieldconfig_alias,null,false);
        final JCheckboxSpinner cb_fields = view.findViewById(R.id.sp_fields);
        final JCheckbox cb_split = view.findViewById(R.id.cb_split);
        final JDoubleCheckbox cb_uppercase = view.findViewById(R.id.cb_uppercase);
        cb_fields.setAdapter(JCheckedSpinnerAdapter.getFieldListAdapter(getActivity(),model.getFieldPicklist(), true));
        cb_uppercase.setPrimaryChecked(true);
        cb_uppercase.setSecondaryChecked(false);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLoading(true);
                        model.changeFieldAliases(cb_uppercase.isPrimaryChecked(),!cb_uppercase.isSecondaryChecked(), cb_split.isChecked());
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Fills the export form from an existing online entry if there is one, or else from the field.
     * OK hands the container to the model for upload, and the fieldPropsUploadFinished observer
     * reports the result.
     */
    private void openExportDialog(JFieldContainer container) {
        JAlertDialogBuilder alertDialogBuilder = new JAlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.d_t_export_configuration);
        alertDialogBuilder.setTitleSubtitle(container.getjField().getFieldName());
        View view = getLayoutInflater().inflate(R.layout.alertdialog_savefieldconfig,null,false);
        final JEditText et_name = view.findViewById(R.id.et_name);
        final JEditText et_description = view.findViewById(R.id.et_description);
        final JCheckbox cb_share = view.findViewById(R.id.cb_share);
        final JCheckbox cb_overwrite = view.findViewById(R.id.cb_overwrite);
        cb_share.setVisibility(View.VISIBLE);

        // When an entry already exists, its name, description and share flag fill the form, and
        // the overwrite option appears, already checked.
        if (container.getOnlineObject() != null){
            et_name.setText(JSONHelper.getString(container.getOnlineObject(),"i_name"));
            et_description.setText(JSONHelper.getString(container.getOnlineObject(),"i_description"));
            cb_share.setChecked(JSONHelper.getBoolean(container.getOnlineObject(),"shared",false));
            cb_overwrite.setVisibility(View.VISIBLE);
            cb_overwrite.setChecked(true);
        } else {
            et_name.setText(container.getjField().getFieldName());
            et_description.setText(getString(R.string.d_t_field) + " " + container.getjField().getFieldAlias());
        }
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setPositiveButton(R.string.b_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.b_cancel, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (et_name.getString().isEmpty()) {
                            JToast.showToast(R.string.t_enter_name,false);
                        } else if (et_description.getString().isEmpty()){
                            JToast.showToast(R.string.t_enter_description,false);
                        } else {
                            // By default the upload reuses the field's UUID, so it replaces the
                            // matching entry.
                            container.setNewUuid(container.getjField().getUuid());
                            // When overwrite is unchecked and the entry already exists, a random
                            // UUID makes the upload a new entry instead.
                            if (!cb_overwrite.isChecked() && container.isExisting()) container.setNewUuid(UUID.randomUUID().toString());
                            container.setNewName(et_name.getString());
                            container.setNewDescription(et_description.getString());
                            container.share(cb_share.isChecked());
                            showLoading(true);
                            model.uploadFieldProps(container);
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onCustomBackPressed() {
        showLoading(true);
        model.save();
    }

    /**
     * Maps a data type code to the short tag shown on each row, for example 6 to "dt".
     */
    public static String getDatatypeIconString(int datatype) {
        switch (datatype) {
            case 3:
                return "1.32";
            case 2:
                return "123";
            case 7:
                return "bool";
            case 4:
                return "d";
            case 5:
                return "t";
            case 6:
                return "dt";
            case 8:
                return "vt";
        }
        // Any code not listed, such as 1, falls back to "abc".
        return "abc";
    }
}
