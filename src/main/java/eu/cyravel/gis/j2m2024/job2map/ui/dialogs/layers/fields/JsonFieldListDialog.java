/*
 * Shows the child fields of one JSON field of a map layer as a list the user can search, reorder,
 * add to, edit, hide and remove, and saves the result when back is pressed. The model keeps two
 * lists: the displayed list, which the filter can narrow, and the full list. Every add, move, swap
 * and remove is applied to both. The model's LiveData events drive loading, saving and refreshing.
 * The list is built only after the model reports it has loaded, and the fragment closes with a
 * "FIELDLIST" result only after the model reports the save has finished.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields;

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
import android.widget.Button;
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
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.JsonFieldListFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields.JsonFieldListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JTouchHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.FieldIconHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class  JsonFieldListDialog extends JDialogFragment {

    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams
            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Created in initViews and cleared in clearViews; the model, by contrast, survives clearViews.
     */
    private RecyclerView recyclerView;
    private JSearchView sv_search;
    private CardView cv_search;
    /**
     * Holds both field lists and the load and save events; it is built in createModel from the
     * arguments.
     */
    private JsonFieldListModel model;
    private FieldAdapter fieldAdapter;
    /**
     * Enables or disables drag reordering; it is set together with fieldAdapter in loadFieldList,
     * so it is never null while fieldAdapter is set.
     */
    private JTouchHelper touchcallback;

    /**
     * Packs the layer and the field into the arguments, which createModel reads once.
     */
    public static JsonFieldListDialog getDialog(JMapLayer mapLayer, JField jField) {
        Bundle args = new Bundle();
        args.putSerializable("JFIELD", jField);
        args.putSerializable("JMAPLAYER", mapLayer);
        JsonFieldListDialog dialog = new JsonFieldListDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fieldlist, container, false);
    }

    @Override
    protected void clearViews() {
        recyclerView = null;
        sv_search = null;
        cv_search = null;
        fieldAdapter = null;
        touchcallback = null;
    }

    @Override
    protected void initViews(@NonNull View rootView) {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        cv_search = rootView.findViewById(R.id.cv_search);
        sv_search = rootView.findViewById(R.id.sv_search);

        sv_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter and touch helper exist only after the model has loaded the list, so
                // typing before that is ignored.
                if (fieldAdapter != null) {
                    // reordering is only allowed on the unfiltered list
                    touchcallback.setEnabled(newText.isEmpty());
                    fieldAdapter.getFilter().filter(newText);
                }
                return false;
            }
        });

        initToolbar(R.string.d_t_json_field);
        // The action menu is started hidden and shown in loadFieldList once there is a list to act
        // on.
        initActionMenu(R.menu.dialog_fieldlist, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // EditFieldDialog reports back under "FIELDEDIT". A bundle carrying a "JFIELD" is appended
        // to both lists, otherwise only a refresh is done to show edited properties.
        fragmentManager.setFragmentResultListener("FIELDEDIT", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String s, @NonNull Bundle result) {
                if (result == null) {
                    fieldAdapter.notifyDataSetChanged();
                } else {
                    JField field = (JField) result.getSerializable("JFIELD");
                    model.getFieldList().add(field);
                    model.getFullFieldList().add(field);
                    fieldAdapter.notifyItemInserted(model.getFieldList().size() - 1);
                    fieldAdapter.notifyDataSetChanged();
                }
            }
        });

        // Each observer resets its LiveData after handling it, because LiveData hands its last
        // value to any new observer and the same toast or dismissal would otherwise repeat.
        model.fieldPropsUploadFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    showLoading(false);
                    if (result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                    } else {
                        JToast.showToast(R.string.t_upload_successful, false);
                    }
                    model.fieldPropsUploadFinished.setValue(null);
                }
            }
        });

        model.fieldPropsChanged.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean changed) {
                if (changed) {
                    showLoading(false);
                    fieldAdapter.notifyDataSetChanged();
                    model.fieldPropsChanged.setValue(false);
                }
            }
        });

        model.fieldListSaved.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean saved) {
                if (saved) {
                    // Reset before dismissing so a recreated observer does not dismiss a second
                    // time; the caller gets a null "FIELDLIST" result as its signal to reload.
                    model.fieldListSaved.setValue(false);
                    fragmentManager.setFragmentResult("FIELDLIST", null);
                    dismiss();
                }
            }
        });

        model.fieldListLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {
                if (loaded) {
                    showLoading(false);
                    loadFieldList();
                    model.fieldListLoaded.setValue(false);
                }
            }
        });

        model.fieldPropsExisting.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    showLoading(false);
                    if (result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                    }
                    model.fieldPropsExisting.setValue(null);
                }
            }
        });

        // Called after all observers are registered, so the fieldListLoaded event that builds the
        // list is not missed.
        model.loadFieldList();
    }

    private void loadFieldList() {
        // The subtitle shows the JSON field's own name, and only the JSON-field add action is
        // offered.
        setToolbarSubtitle(model.getField().getFieldName());
        showHideMenuItem(R.id.action_jsonfield, true);
        showHideMenuItem(R.id.action_virtualfield, false);

        fieldAdapter = new FieldAdapter();

        // the search bar is only offered for longer lists
        if (model.getFullFieldList().size() > 3) {
            cv_search.setVisibility(View.VISIBLE);
            fieldAdapter.createFilter();
        }

        recyclerView.setAdapter(fieldAdapter);

        // The callback reports drags to the adapter's swapItem.
        touchcallback = new JTouchHelper(fieldAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchcallback);
        touchHelper.attachToRecyclerView(recyclerView);

        showHideActionMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Cancel closes without calling model.save, so unsaved changes to the lists are dropped;
        // saving happens only through back.
        switch (item.getItemId()) {
            case R.id.action_cancel:
                dismiss();
                return true;
            case R.id.action_jsonfield:
                openAddJsonDialog();
                return true;
        }
        return true;
    }

    @Override
    protected void createModel() {
        // After a saved state the arguments have already been cleared, so the model is skipped
        // here. When the state is not saved, the arguments are read once and then removed with
        // setArguments(null).
        if (!isStateSaved()) {
            JField jField = (JField) getArguments().getSerializable("JFIELD");
            model = new ViewModelProvider(this, new JsonFieldListFactory((JMapLayer) getArguments().getSerializable("JMAPLAYER"), jField)).get(JsonFieldListModel.class);
            setArguments(null);
        }
    }

    /**
     * Builds a small form with a name and a data type spinner; the spinner starts at the first
     * entry of the model's data type list.
     */
    private void openAddJsonDialog() {
        FieldIconHelper fieldIconHelper = FieldIconHelper.getInstance();
        final JAlertDialogBuilder builder = new JAlertDialogBuilder(requireContext());
        builder.setTitle(R.string.d_t_json_field);

        final View view = getLayoutInflater().inflate(R.layout.alertdialog_addjsonfield, null);
        builder.setView(view);

        final JEditText et_name = view.findViewById(R.id.et_name);
        et_name.setFileInput();

        final JSpinner sp_datatype = view.findViewById(R.id.sp_datatype);
        sp_datatype.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_data_type, model.getDatatypeList(), new JSpinnerAdapter.JSpinnerConfig<Integer>() {
            @Override
            public CharSequence getText(JSpinnerItem<Integer> item) {
                return item.getText();
            }

            @Override
            public CharSequence getSelectedText(JSpinnerItem<Integer> item) {
                return item.getText();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<Integer> item) {
                // The icon is looked up by the type code as text, e.g. content 7 is requested as
                // "7".
                return fieldIconHelper.getDarawable(String.valueOf(item.getContent()));
            }

            @Override
            public boolean validate(JSpinnerItem<Integer> item, String s) {
                return true;
            }
        }, true, false));

        sp_datatype.setSelectedObject(model.getDatatypeList().get(0));

        builder.setView(view);
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);

        final AlertDialog alertDialog = builder.create();
        // The dialog is not cancelable, so it closes only through its buttons.
        alertDialog.setCancelable(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // replaces the default handler so the dialog stays open on invalid input
                Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (et_name.isEmpty()) {
                            JToast.showToast(R.string.t_enter_name, false);
                            return;
                        }

                        String name = et_name.getString();

                        // Names are compared without case against the full list, not the filtered
                        // one. For example, "Depth" is rejected when "depth" exists, even if the
                        // search hides it.
                        for (JField field : model.getFullFieldList()) {
                            if (field.getFieldName().equalsIgnoreCase(name)) {
                                JToast.showToast(getString(R.string.t_field_placeholder_existing, name), false);
                                return;
                            }
                        }

                        // The new field is appended to both lists, so it shows at the end of the
                        // displayed list even while a filter is active.
                        JField field = new JField(name, (int) sp_datatype.getSelectedItem().getContent());
                        model.getFieldList().add(field);
                        model.getFullFieldList().add(field);

                        // boolean fields are edited with a checkbox
                        if (field.getDataType() == 7) {
                            // Input type 4 is the checkbox case in getExtraInfo; the stored
                            // checked and unchecked values are the strings "true" and "false".
                            field.setInputType(4);
                            field.setCheckedValue("true");
                            field.setUnCheckedValue("false");
                        }

                        fieldAdapter.notifyItemInserted(model.getFieldList().size() - 1);
                        fieldAdapter.notifyDataSetChanged();
                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }

    @Override
    protected void onCustomBackPressed() {
        // The dialog closes only after the model sets fieldListSaved; the spinner stays until
        // then.
        showLoading(true);
        model.save();
    }

    /**
     * Maps a data type code to the short label shown in each row's type badge, e.g. 2 gives "123",
     * 3 gives "1.32", 7 gives "bool", and any unlisted code gives "abc".
     */
    public static String getDatatypeIconString(int datatype) {
        String text;
        switch (datatype) {
            case 6:
                text = "dt";
                break;
            case 4:
                text = "d";
                break;
            case 2:
                text = "123";
                break;
            case 5:
                text = "t";
                break;
            case 7:
                text = "bool";
                break;
            case 8:
                text = "vt";
                break;
            case 3:
                text = "1.32";
                break;

            default:
                text = "abc";
        }
        return text;
    }

    /**
     * Holds the views of one swipeable row: the card, the remove area revealed by swiping, the
     * text lines, the type badge and the overflow menu.
     */
    private class FieldViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        CardView cv_item;
        TextView textView, tv_type;
        ActionMenuView iv_menu;
        View itemView;
        /**
         * True until the overflow menu has been inflated into this holder.
         */
        boolean init = true;

        public FieldViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            rl_remove = itemView.findViewById(R.id.rl_remove);
            textView = itemView.findViewById(R.id.textView);
            tv_type = itemView.findViewById(R.id.tv_type);
            cv_item = itemView.findViewById(R.id.cv_item);
            iv_menu = itemView.findViewById(R.id.iv_menu);
        }

        /**
         * Holders are reused for other rows, so the menu is inflated only once per holder to avoid
         * duplicate items. The click listener on item 0 is reset on every bind because it captures
         * the current field and position.
         */
        public void initMenu(MenuInflater menuInflater, MenuItem.OnMenuItemClickListener clickListener, boolean clickable) {
            if (!clickable) {
                iv_menu.setVisibility(View.GONE);
            } else {
                iv_menu.setVisibility(View.VISIBLE);
                if (init) {
                    init = false;
                    menuInflater.inflate(R.menu.menu_single_over_flow_gray, iv_menu.getMenu());
                }
                iv_menu.getMenu().getItem(0).setOnMenuItemClickListener(clickListener);
            }
        }
    }


    /**
     * Reads the model's displayed list for its rows. It also supplies the search filter and
     * receives drag swaps from JTouchHelper.
     */
    private class FieldAdapter extends RecyclerSwipeAdapter<FieldViewHolder> implements Filterable, JTouchHelper.JSwapCallback {

        private Filter filter;
        private final ResourceHelper rs = ResourceHelper.getInstance();
        /**
         * Colors and text size are read once from ResourceHelper when the adapter is created.
         */
        private final int colorGray = rs.colorGray;
        private final int colorPrimary = rs.colorPrimary;
        private final int dimen = rs.dimenSmall;

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * Called only for lists long enough to show the search card; until then getFilter returns
         * null.
         */
        private void createFilter() {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    ArrayList<JField> filteringList = new ArrayList<>();
                    if (constraint == null || constraint.length() == 0) {
                        filteringList.addAll(model.getFullFieldList());
                    } else {
                        String query = constraint.toString().toLowerCase();
                        for (JField itemViewModel : model.getFullFieldList()) {
                            if (itemViewModel.getFieldName().toLowerCase().contains(query)
                                    || itemViewModel.getFieldAlias().toLowerCase().contains(query)) {
                                filteringList.add(itemViewModel);
                            }
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteringList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The displayed list is refilled in place rather than replaced, since the
                    // adapter and the other methods read the same list object from the model.
                    model.getFieldList().clear();
                    model.getFieldList().addAll((List<JField>) results.values);
                    // Drag swaps use the same index in both lists, which is correct only when
                    // nothing is filtered out, so dragging is allowed only when both sizes match.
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

        /**
         * The edit dialog returns its result through the "FIELDEDIT" listener set in
         * onWorkspaceLoaded.
         */
        private void openFieldProperties(JField field) {
            EditFieldDialog.getDialog(model.getMapLayer(), field).show(fragmentManager, EditFieldDialog.class.getName());
        }

        /**
         * Builds the grey extra line for a row from the input type. A checkbox with tristate gets
         * the suffix " TS", and unlisted input types give an empty string, so no extra line is
         * added.
         */
        private String getExtraInfo(JField field) {
            StringBuilder extraInfo = new StringBuilder();

            switch (field.getInputType()) {
                case 2:
                    extraInfo.append(getString(R.string.sp_i_picklist));
                    break;
                case 3:
                    extraInfo.append(getString(R.string.sp_i_date_time));
                    break;
                case 4:
                    extraInfo.append(getString(R.string.sp_i_checkbox));
                    if (field.useTristate()) {
                        extraInfo.append(" TS");
                    }
                    break;
                case 7:
                    extraInfo.append(getString(R.string.sp_i_value_map));
                    break;
                case 8:
                    extraInfo.append(getString(R.string.sp_i_j2m_user));
                    break;
                case 9:
                    extraInfo.append(getString(R.string.sp_i_image_preview));
                    break;
                case 10:
                    extraInfo.append(getString(R.string.sp_i_linked_textfield));
                    break;
                case 15:
                    extraInfo.append(getString(R.string.sp_i_json));
                    break;
                case 5:
                    extraInfo.append(getString(R.string.sp_distinct_values));
                    break;
            }

            return extraInfo.toString();
        }

        /**
         * Builds a popup with a disabled alias header, then edit, visibility and move entries.
         * Move positions come from the full list, so they are correct even while the list is
         * filtered.
         */
        private void openContextMenu(View view, RecyclerView.ViewHolder holder, JField field, int position) {
            sv_search.clearFocus();
            int realPosition = model.getFullFieldList().indexOf(field);

            PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyle), view);
            popupMenu.setGravity(Gravity.END);

            // disabled first entry serves as a header showing the field alias
            popupMenu.getMenu().add(new JSpanBuilder().append(field.getFieldAlias(), new ForegroundColorSpan(rs.colorAccent), new StyleSpan(Typeface.BOLD)).build());
            popupMenu.inflate(R.menu.item_menu_layer);
            popupMenu.getMenu().getItem(0).setEnabled(false);

            popupMenu.getMenu().findItem(R.id.action_edit).setOnMenuItemClickListener(item -> {
                openFieldProperties(field);
                return false;
            });

            MenuItem visibilityItem = popupMenu.getMenu().findItem(R.id.action_enable);
            // The checkmark starts from the field's current visibility; the toggle then flips both
            // the field and the checkmark, and rebinds the row to recolor the alias.
            if (field.isVisible())
                visibilityItem.setChecked(true);

            visibilityItem.setOnMenuItemClickListener(item -> {
                field.toogleVisibillity();
                notifyItemChanged(position);
                visibilityItem.setChecked(!visibilityItem.isChecked());
                return true;
            });

            // For example, with 5 fields, the field at full index 0 hides "move to top" and the
            // one at index 4 hides "move to bottom".
            if (realPosition != 0) {
                popupMenu.getMenu().findItem(R.id.action_move_top).setOnMenuItemClickListener(item -> {
                    // Each list gets a remove followed by an insert at the front, keeping the
                    // order of the other fields; the whole list is then refreshed because every
                    // position shifts.
                    model.getFieldList().remove(field);
                    model.getFieldList().add(0, field);
                    model.getFullFieldList().remove(field);
                    model.getFullFieldList().add(0, field);
                    fieldAdapter.notifyDataSetChanged();
                    return false;
                });
            } else
                popupMenu.getMenu().findItem(R.id.action_move_top).setVisible(false);

            if (realPosition != (model.getFullFieldList().size() - 1)) {
                popupMenu.getMenu().findItem(R.id.action_move_bottom).setOnMenuItemClickListener(item -> {
                    model.getFieldList().remove(field);
                    model.getFieldList().add(model.getFieldList().size(), field);
                    model.getFullFieldList().remove(field);
                    model.getFullFieldList().add(model.getFullFieldList().size(), field);
                    fieldAdapter.notifyDataSetChanged();
                    return false;
                });
            } else
                popupMenu.getMenu().findItem(R.id.action_move_bottom).setVisible(false);
            popupMenu.show();
        }

        @Override
        public void onBindViewHolder(FieldViewHolder holder, int position) {
            // Position indexes the displayed list, which may be filtered.
            JField field = model.getFieldList().get(position);

            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            // A reused holder may still be swiped open from another row, so it is closed first.
            holder.swipeLayout.close();

            JSpanBuilder builder = new JSpanBuilder();
            // The alias is colored primary when the field is visible and gray when hidden.
            builder.appendWithLineBreak(field.getFieldAlias(), new ForegroundColorSpan(field.isVisible() ? colorPrimary : colorGray));

            // only data type 8 and JSON fields can be removed by swiping
            if (field.getDataType() == 8) {
                holder.swipeLayout.setSwipeEnabled(true);
                holder.rl_remove.setOnClickListener(view -> removeItem(holder, position, field));
            } else if (field.isJsonType()) {
                builder.append(field.getFieldName(), new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(dimen));
                holder.swipeLayout.setSwipeEnabled(true);
                holder.rl_remove.setOnClickListener(view -> removeItem(holder, position, field));
            } else {
                builder.append(field.getFieldName(), new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(dimen));
                holder.swipeLayout.setSwipeEnabled(false);
                // Clearing the listener stops a reused holder from removing the field it showed
                // before.
                holder.rl_remove.setOnClickListener(null);
            }

            String extraInfo = getExtraInfo(field);
            if (!extraInfo.isEmpty()) {
                builder.appendWithLineBreak("");
                builder.append(extraInfo, new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));
            }

            holder.textView.setText(builder.build());

            holder.tv_type.setText(getDatatypeIconString(field.getDataType()));
            // The listener captures this bind's field and position, which is why moves and
            // removals rebind the affected rows.
            holder.initMenu(getActivity().getMenuInflater(), new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openContextMenu(holder.iv_menu, holder, field, position);
                    return false;
                }
            }, true);

            holder.cv_item.setOnClickListener(view -> openFieldProperties(field));

            // Lets the swipe library track the open or closed state of this row by position.
            mItemManger.bindView(holder.itemView, position);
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
        public void onViewRecycled(FieldViewHolder holder) {
            // Click listeners captured a field and position, so they are dropped when the holder
            // leaves the screen.
            super.onViewRecycled(holder);
            holder.iv_menu.setOnClickListener(null);
            holder.cv_item.setOnClickListener(null);
        }

        @Override
        public void swapItem(int fromPosition, int toPosition) {
            Collections.swap(model.getFullFieldList(), fromPosition, toPosition);
            Collections.swap(model.getFieldList(), fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            notifyItemChanged(fromPosition);
            notifyItemChanged(toPosition);
        }

        private void removeItem(FieldViewHolder holder, int position, JField field) {
            // Open swipe layouts are closed first, since the positions they are tracked by shift
            // after the removal.
            closeAllItems();
            // Removal is by object, not index, so it works in both lists even when filtering makes
            // their indices differ.
            model.getFullFieldList().remove(field);
            model.getFieldList().remove(field);
            notifyItemRemoved(position);
            // Rows after the removed one are rebound so the positions captured in their listeners
            // shift down by one.
            notifyItemRangeChanged(position, model.getFieldList().size());
        }
    }

}
