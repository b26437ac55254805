/*
 * Shows and saves the settings of one field of a map layer: its alias, a query string, the input
 * widget type and, depending on that type, a date format with time zone, an authentication choice,
 * or an editable value map list. getDialog packs the layer and field into the arguments, and
 * createModel turns them into an EditFieldModel. onWorkspaceLoaded observes the model's LiveData
 * and starts loadVtData, and once loading finishes loadAttributes fills the views.
 * togglePicklistState switches which controls are visible for the chosen widget type.
 * onCustomBackPressed validates the input, writes it into the model's JField and posts a
 * "FIELDEDIT" result. The inner ValueMapAdapter edits the value map list in place, and its layer
 * loader asks the model for distinct values, which come back through the same distinctValues
 * observer.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields;

import android.graphics.drawable.Drawable;
import android.icu.util.TimeZone;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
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
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.android.material.appbar.AppBarLayout;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValue;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValueContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JQuery;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.EditFieldFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields.EditFieldModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JTouchHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.SqlFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JLayerSettingsHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.Collections;
import java.util.List;

/**
 * Field data, spinner lists and background loads live in the ViewModel, while the fields below
 * only hold views and list helpers that clearViews drops or that are rebuilt on each load.
 */
public class EditVtFieldDialog extends JDialogFragment {

    /**
     * Dialog-scoped model built in createModel; it holds the JField being edited, the value map
     * list, the spinner item lists and the LiveData that the observers in onWorkspaceLoaded react
     * to.
     */
    private EditFieldModel model;
    /**
     * Shared with the parent fragment through ViewModelProvider(getParentFragment()) and handed to
     * loadVtData.
     */
    private LayerListModel layerListModel;

    private JEditText et_alias;
    private JTextView tv_query;
    private RecyclerView recyclerView;
    private JSpinner sp_inputtype, sp_timezone, sp_auth;
    private JEditText et_dateformat;
    private AppBarLayout appbar;
    /**
     * The adapter, its drag callback and the ItemTouchHelper are replaced together; an old helper
     * is always detached before a new one attaches, so one RecyclerView never has two drag
     * handlers.
     */
    private ValueMapAdapter valueMapAdapter;
    private JTouchHelper valueMapCallback;
    private ItemTouchHelper valueMapTouchHelper;

    /**
     * The layer and field travel as Serializable arguments under "JMAPLAYER" and "JFIELD", the
     * same keys createModel reads back.
     */
    public static EditVtFieldDialog getDialog(JMapLayer layer, JField field) {
        EditVtFieldDialog dialog = new EditVtFieldDialog();
        Bundle args = new Bundle();
        args.putSerializable("JMAPLAYER", layer);
        args.putSerializable("JFIELD", field);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_editvt, container, false);
    }

    @Override
    protected void clearViews() {
        // Drops view references so the fragment does not hold a destroyed view hierarchy; the
        // adapter and touch helper fields are not reset here and are replaced on the next load.
        et_alias = null;
        tv_query = null;
        recyclerView = null;
        sp_inputtype = null;
        sp_timezone = null;
        et_dateformat = null;
        sp_auth = null;
        appbar = null;
    }

    @Override
    protected void initViews(View rootView) {
        et_alias = rootView.findViewById(R.id.et_alias);
        tv_query = rootView.findViewById(R.id.tv_query);
        // The edit action on the query row opens SqlFilterDialog for the model's layer and query;
        // its answer returns under "FILTERRESULT" and is handled in onFragmentResult.
        tv_query.inflateRightMenu(this, R.menu.menu_single_edit_blue, (view, item) -> {
            SqlFilterDialog.getDialog(model.getMapLayer(), 1, model.getjQuery(), 0).show(fragmentManager, SqlFilterDialog.class.getName());
        });
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        sp_inputtype = rootView.findViewById(R.id.sp_inputtype);
        sp_timezone = rootView.findViewById(R.id.sp_timezone);
        et_dateformat = rootView.findViewById(R.id.et_dateformat);
        sp_auth = rootView.findViewById(R.id.sp_auth);
        appbar = rootView.findViewById(R.id.appbar);
        // The action menu starts with false here; loadAttributes calls showHideActionMenu(true)
        // once the data is in place.
        initActionMenu(R.menu.menu_single_cancel_white, false);
    }

    @Override
    protected void onWorkspaceLoaded() {

        // Receives the outcome of loadDistinctValues. An error shows a toast, a conflict shows the
        // not-unique toast, and success builds a fresh adapter over the value map list from the
        // result container. The value is reset to null after handling so the same result is not
        // handled again, and the null check skips that reset.
        model.distinctValues.observe(this, jResult -> {
            if (jResult != null) {
                showLoading(false);
                if (jResult.isError()) {
                    JToast.showToast(jResult.toString(), false);
                    model.distinctValues.setValue(null);
                } else {
                    if (!jResult.isConflict()) {
                        valueMapAdapter = new ValueMapAdapter(model.getValueMapList((JDistinctValueContainer) jResult.getResultObject()).getDistinctValues());
                        recyclerView.setAdapter(valueMapAdapter);
                        // Detach the previous helper first; otherwise the old and new
                        // ItemTouchHelper would both handle drags on the same RecyclerView.
                        if (valueMapTouchHelper != null)
                            valueMapTouchHelper.attachToRecyclerView(null);
                        valueMapCallback = new JTouchHelper(valueMapAdapter);
                        valueMapTouchHelper = new ItemTouchHelper(valueMapCallback);
                        valueMapTouchHelper.attachToRecyclerView(recyclerView);
                    } else
                        JToast.showToast(R.string.t_value_map_not_unique, false);
                }
                model.distinctValues.setValue(null);
            }
        });

        // This dialog is the listener for the SqlFilterDialog result, tied to its own lifecycle.
        fragmentManager.setFragmentResultListener("FILTERRESULT", this, this);

        // Resetting to false after handling makes loadAttributes run once for each finished load
        // rather than on every re-observe.
        model.loadingFinished.observe(this, loaded -> {
            if (loaded) {
                showLoading(false);
                loadAttributes();
                model.loadingFinished.setValue(false);
            }
        });

        model.loadVtData(layerListModel);

    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // Only the shown text changes here; the query reaches the JField when onCustomBackPressed
        // copies tv_query's text with setVfQuery.
        if (requestKey.equals("FILTERRESULT")) {
            JQuery jQuery = (JQuery) result.getSerializable("QUERY");
            tv_query.setText(jQuery.getQueryString());
        }
    }

    /**
     * Fills every control from model.getJField() and the model's lists. Adapters are set before
     * the stored selections are applied, because setSelectedObject picks from the items the
     * adapter already holds.
     */
    private void loadAttributes() {
        showHideActionMenu(true);
        JField jField = model.getJField();
        // Dropdown rows show the zone ID, then gray small display names. The closed spinner shows
        // only the item text. Search matches the query case-insensitively against the ID or the
        // display name, so "berlin" finds an entry whose ID is "Europe/Berlin".
        JSpinnerAdapter.JSpinnerConfig<TimeZone> timeZoneConfig = new JSpinnerAdapter.JSpinnerConfig<TimeZone>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<TimeZone> timeZoneJSpinnerItem) {
                return timeZoneJSpinnerItem.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<TimeZone> item) {
                JSpanBuilder builder = new JSpanBuilder();
                TimeZone zone = item.getContent();
                builder.appendWithLineBreak(zone.getID());
                // Appends the default display name and then the non-daylight name for style
                // constant 0, separated by a space.
                builder.append(zone.getDisplayName() + " " + zone.getDisplayName(false, 0),
                        new ForegroundColorSpan(ResourceHelper.getInstance().colorGray),
                        new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
                return builder.build();
            }

            @Override
            public boolean validate(JSpinnerItem<TimeZone> item, String query) {
                TimeZone zone = item.getContent();
                if (zone.getID().toLowerCase().contains(query.toLowerCase())) {
                    return true;
                }
                if (zone.getDisplayName().toLowerCase().contains(query.toLowerCase())) {
                    return true;
                }
                return false;
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<TimeZone> timeZoneJSpinnerItem) {
                return null;
            }
        };
        sp_timezone.setAdapter(new JSpinnerAdapter<TimeZone>(getActivity(), R.string.sp_select_timezone, model.getTimeZoneList(), timeZoneConfig, false, true));
        sp_inputtype.setAdapter(new JSpinnerAdapter<Integer>(getActivity(), R.string.sp_select_widget, model.getWidgetList(), false, false));
        sp_inputtype.setOnItemSelectListener(new JOnItemSelectListener() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem item) {
                // Picking another widget switches the visible controls at once, before anything is
                // saved.
                togglePicklistState((int) item.getContent());
            }
        });
        sp_auth.setAdapter(JSpinnerAdapter.getAuthenticationAdapter(getActivity(), model.getAuthPicklist()));
        JLayerSettingsHelper.configAuthCfg(model.getJField(), sp_auth, model.getAuthPicklist());
        // Initial adapter over the model's value map list. Its drag callback is created now, but a
        // touch helper is only attached when togglePicklistState sees the value map type 7.
        valueMapAdapter = new ValueMapAdapter(model.getValueMapList().getDistinctValues());
        valueMapCallback = new JTouchHelper(valueMapAdapter);
        et_alias.setText(jField.getFieldAlias());
        tv_query.setText(jField.getVfQuery());
        sp_timezone.setChecked(jField.useTimeZone());
        String timeZone;
        // An empty stored zone falls back to the device default ID. The match below compares that
        // ID with each item's text, so when no item text equals it, no zone is selected.
        if (!jField.getTimeZone().isEmpty())
            timeZone = jField.getTimeZone();
        else
            timeZone = TimeZone.getDefault().getID();
        for (JSpinnerItem<TimeZone> item : model.getTimeZoneList()) {
            if (item.getText().equals(timeZone)) {
                sp_timezone.setSelectedObject(item);
                break;
            }
        }
        // togglePicklistState only runs when the stored input type is found in the widget list;
        // otherwise visibility stays as the layout defines it.
        for (JSpinnerItem<Integer> item : model.getWidgetList()) {
            if (item.getContent() == jField.getInputType()) {
                sp_inputtype.setSelectedObject(item);
                togglePicklistState(jField.getInputType());
                break;
            }
        }
        et_dateformat.setText(jField.getDateFormat());
        // Only the toolbar title depends on whether the field is new.
        if (model.isNew()) {
            initToolbar(R.string.d_t_new_virtual_field);
        } else {
            tv_query.setText(jField.getVfQuery());
            initToolbar(R.string.d_t_edit_virtual_field);
        }
        showHideActionMenu(true);
    }

    @Override
    protected void createModel() {
        //only create the models if the state has not been saved
        if (!isStateSaved()) {
            // ViewModelProvider(this) returns the existing EditFieldModel when one is already
            // stored for this dialog, and then the factory built from the arguments is not used.
            // The arguments are cleared once the model has been requested.
            this.layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
            JField field = (JField) getArguments().getSerializable("JFIELD");
            JMapLayer layer = (JMapLayer) getArguments().getSerializable("JMAPLAYER");
            EditFieldFactory fieldFactory = new EditFieldFactory(layer, field);
            model = new ViewModelProvider(this, fieldFactory).get(EditFieldModel.class);
            setArguments(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel stops running background work when loading, then calls the parent
        // onCustomBackPressed directly. This bypasses the validating override below, so nothing is
        // written to the field. The method always returns false.
        switch (item.getItemId()) {
            case R.id.action_cancel:
                if (loading)
                    model.cancelThreads();
                super.onCustomBackPressed();
                break;
        }
        return false;
    }

    @Override
    protected void onCustomBackPressed() {
        // When not loading, the checks run in order: alias, query, then the rules for the chosen
        // widget type. Every failed check returns with a toast before any field setter runs, so a
        // rejected save leaves the JField unchanged.
        if (!loading) {
            if (et_alias.getString().isEmpty()) {
                JToast.showToast(R.string.t_enter_alias, false);
                return;
            }

            if (tv_query.getText().isEmpty()) {
                JToast.showToast(R.string.t_enter_query, false);
                return;
            }

            JField jField = model.getJField();
            // The selected widget item's content is the integer input type that drives the
            // branches below and in togglePicklistState.
            int inputType = (int) sp_inputtype.getSelectedItem().getContent();

            // Type 3 needs a date format; only then are the format and the time zone spinner state
            // stored on the field.
            if (inputType == 3) {
                if (et_dateformat.isEmpty()) {
                    JToast.showToast(R.string.t_enter_date_format, false);
                    return;
                } else {
                    jField.setDateFormat(et_dateformat.getString());
                    JLayerSettingsHelper.saveDateTime(jField, sp_timezone);
                }
            } else if (inputType == 10 || inputType == 9) {
                // Types 9 and 10 store the chosen authentication entry.
                JLayerSettingsHelper.saveAuthCfg(jField, sp_auth);
            } else if (inputType == 7) {
                // Type 7 needs a value map of 1 to 100 entries: an empty list or one of 101
                // entries is rejected, while exactly 100 passes.
                List<JDistinctValue> list = model.getValueMapList().getDistinctValues();
                if (list.size() == 0) {
                    JToast.showToast(R.string.t_picklist_empty, false);
                    return;
                }
                if (list.size() > 100) {
                    JToast.showToast(R.string.t_max_hundred_items_allowed, false);
                    return;
                }
                jField.setValueMap(model.getValueMapList());
            }

            jField.setInputType(inputType);
            jField.setFieldAlias(et_alias.getText().toString());
            jField.setVfQuery(tv_query.getText());
            Bundle resultBundle = null;

            // Only a new field puts itself into the result under "JFIELD"; for an existing field
            // the "FIELDEDIT" result carries no field.
            if (model.isNew()) {
                resultBundle = new Bundle();
                resultBundle.putSerializable("JFIELD", jField);
            }

            fragmentManager.setFragmentResult("FIELDEDIT", resultBundle);
            dismiss();

        } else {
            // While loading, back stops the model's running threads and hides the progress state
            // instead of saving.
            if (model.threadRunning.get()) {
                model.cancelThreads();
                showLoading(false);
                model.threadRunning.set(true);
            }
        }
        super.onCustomBackPressed();
    }

    /**
     * Expands the app bar so the switched controls come into view. Type 7 shows the value map list
     * with its add, clear, distinct and layer actions. Every other type hides the list, and types
     * 3 and 9/10 show their own extra controls.
     */
    private void togglePicklistState(int inputType) {
        appbar.setExpanded(true, true);
        if (inputType == 7) {
            recyclerView.setVisibility(View.VISIBLE);
            sp_auth.setVisibility(View.GONE);
            sp_timezone.setVisibility(View.GONE);
            et_dateformat.setVisibility(View.GONE);
            // The widget spinner's right menu drives the value map; add and layer open the
            // adapter's dialogs, and distinct starts a load whose result reaches the
            // distinctValues observer.
            sp_inputtype.inflateRightMenu(this, R.menu.menu_inputtype_picklist, (view, item) -> {
                switch (item.getItemId()) {
                    case R.id.action_add:
                        valueMapAdapter.openValueMapEditDialog(null);
                        break;

                    case R.id.action_clear:
                        // Clears the model's list in place; the initial adapter holds that same
                        // list reference, so a full refresh is enough to update it.
                        model.getValueMapList().getDistinctValues().clear();
                        valueMapAdapter.notifyDataSetChanged();
                        break;

                    case R.id.action_distinct:
                        showLoading(true);
                        model.loadDistinctValues(model.getMapLayer(), model.getJField(), null);
                        break;

                    case R.id.action_layer:
                        valueMapAdapter.openLayerLoaderDialog();
                        break;
                }
            });
            // The distinct action is always hidden here; the layer action stays visible only when
            // the model allows relation values.
            sp_inputtype.showHideRightMenuItem(R.id.action_distinct, false);
            if (!model.canUseRelationValues())
                sp_inputtype.showHideRightMenuItem(R.id.action_layer, false);

            // A fresh ItemTouchHelper reuses the existing callback, and the old helper is detached
            // first so dragging is bound exactly once.
            recyclerView.setAdapter(valueMapAdapter);
            if (valueMapTouchHelper != null)
                valueMapTouchHelper.attachToRecyclerView(null);
            valueMapTouchHelper = new ItemTouchHelper(valueMapCallback);
            valueMapTouchHelper.attachToRecyclerView(recyclerView);
        } else {
            // Scrolling back to the top and disabling the widget spinner menus keeps the hidden
            // list and its actions out of reach for the other types.
            recyclerView.setVisibility(View.GONE);
            recyclerView.scrollTo(0, 0);
            sp_inputtype.disableMenus(true);

            if (inputType == 3) {
                sp_auth.setVisibility(View.GONE);
                sp_timezone.setVisibility(View.VISIBLE);
                et_dateformat.setVisibility(View.VISIBLE);
            } else {
                // Types 9 and 10 show the authentication spinner; the remaining types show none of
                // the extra controls.
                if (inputType == 10 || inputType == 9) {
                    sp_auth.setVisibility(View.VISIBLE);
                } else {
                    sp_auth.setVisibility(View.GONE);
                }
                sp_timezone.setVisibility(View.GONE);
                et_dateformat.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Row of item_simple_reveal: a swipe layout that reveals a remove area, plus a card that takes
     * clicks to edit the entry.
     */
    private class PicklistViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        TextView textView;
        CardView cv_item;

        public PicklistViewHolder(@NonNull View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            rl_remove = (RelativeLayout) itemView.findViewById(R.id.rl_remove);
            textView = (TextView) itemView.findViewById(R.id.textView);
            cv_item = (CardView) itemView.findViewById(R.id.cv_item);
        }
    }

    /**
     * Works on the list it is given in place, without a copy, so adding, removing, editing and
     * dragging change that list directly; swapItem serves the drag callback of JTouchHelper.
     */
    private class ValueMapAdapter extends RecyclerSwipeAdapter<PicklistViewHolder> implements JTouchHelper.JSwapCallback {

        private final List<JDistinctValue> pickList;
        ResourceHelper rs = ResourceHelper.getInstance();
        /**
         * Gray color and small text size, read once, that style the value suffix of each row.
         */
        private int color = rs.colorGray;
        private int dimen = rs.dimenSmall;

        public ValueMapAdapter(List<JDistinctValue> pickList) {
            this.pickList = pickList;
        }

        @NonNull
        @Override
        public PicklistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PicklistViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_simple_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PicklistViewHolder holder, int position) {
            // The row text is the description followed by the value in parentheses in gray small
            // text, so description "Oak" with value "3" reads "Oak (3)".
            JDistinctValue distinctValue = pickList.get(position);
            JSpanBuilder builder = new JSpanBuilder();
            builder.appendWithSpace(distinctValue.getDescription());
            builder.append("(" + distinctValue.getValue() + ")",
                    new ForegroundColorSpan(color), new AbsoluteSizeSpan(dimen));
            holder.textView.setText(builder.build());

            holder.cv_item.setOnClickListener(v -> {
                openValueMapEditDialog(distinctValue);
            });
            // The remove listener captures the bind-time position, which is why removeItem
            // refreshes the positions after it.
            holder.rl_remove.setOnClickListener(v -> removeItem(holder, position));

            // mItemManger, from RecyclerSwipeAdapter, tracks which swipe layouts are open by
            // position.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return pickList.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }

        /**
         * Closes the swipe state, removes the entry and refreshes the rows from that position to
         * the end so they rebind with their new positions. Removing position 1 of 4 rebinds the
         * last rows, so the old position 2 now acts as 1.
         */
        private void removeItem(PicklistViewHolder holder, int position) {
            mItemManger.removeShownLayouts(holder.swipeLayout);
            pickList.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, pickList.size());
            mItemManger.closeAllItems();
        }

        /**
         * Swaps the two list entries, then marks both rows changed so their click and remove
         * listeners rebind with the swapped positions.
         */
        @Override
        public void swapItem(int fromPosition, int toPosition) {
            Collections.swap(pickList, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            notifyItemChanged(fromPosition);
            notifyItemChanged(toPosition);
        }

        /**
         * A null item means adding a new entry, otherwise editing the given one. The OK listener
         * is set in onShow to replace the default handler, so the dialog stays open on a failed
         * check. Values must be non-empty and unique within the model's list; the description may
         * be empty.
         */
        private void openValueMapEditDialog(JDistinctValue item) {
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            builder.setTitle(item == null ? R.string.d_t_new_value : R.string.d_t_edit_value);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_valuemap, null);
            JEditText et_value = view.findViewById(R.id.et_value);
            JEditText et_description = view.findViewById(R.id.et_description);
            // The value box takes its input type from the field's data type.
            et_value.setInputType(model.getJField().getDataType());
            et_value.setTitel(getString(R.string.v_t_value));
            if (item != null) {
                et_value.setText(item.getValue());
                et_description.setText(item.getDescription());
            }
            builder.setView(view);
            builder.setPositiveButton(R.string.b_ok, null);
            builder.setNegativeButton(R.string.b_cancel, null);
            AlertDialog mainDialog = builder.create();
            mainDialog.setCancelable(false);

            mainDialog.setOnShowListener(d -> {
                Button b = mainDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(v -> {
                    String value = et_value.getText().toString();
                    String description = et_description.getText().toString();
                    if (value.isEmpty()) {
                        JToast.showToast(R.string.t_enter_value, false);
                        return;
                    }
                    // Adding rejects any value already present. With values "1" and "2", adding
                    // "2" shows a toast, while adding "3" appends it at the end.
                    if (item == null) {
                        for (JDistinctValue dv : model.getValueMapList().getDistinctValues()) {
                            if (dv.getValue().equals(value)) {
                                JToast.showToast(R.string.t_value_exists_in_picklist, false);
                                return;
                            }
                        }
                        model.getValueMapList().getDistinctValues().add(new JDistinctValue(value, description, -1));
                        notifyItemInserted(model.getValueMapList().getDistinctValues().size() - 1);
                        notifyDataSetChanged();
                        d.dismiss();
                    } else {
                        // An unchanged value only updates the description. A changed value is
                        // checked against every other entry, skipped by identity: editing "2" to
                        // "1" in "1","2" is rejected, and editing it to "3" is accepted.
                        if (item.getValue().equals(value)) {
                            item.setDescription(description);
                            notifyDataSetChanged();
                            d.dismiss();
                        } else {
                            for (JDistinctValue dv : model.getValueMapList().getDistinctValues()) {
                                if (dv == item) continue;
                                if (dv.getValue().equals(value)) {
                                    JToast.showToast(R.string.t_value_exists_in_picklist, false);
                                    return;
                                }
                            }
                            item.setDescription(description);
                            item.setValue(value);
                            notifyDataSetChanged();
                            d.dismiss();
                        }
                    }
                });
            });
            mainDialog.show();
        }

        /**
         * Registers an empty handler for the "DUPLICATE" key and shows DuplicateValueDialog for
         * the given container.
         */
        private void openErrorDialog(JDistinctValueContainer container) {
            fragmentManager.setFragmentResultListener("DUPLICATE", EditVtFieldDialog.this, new FragmentResultListener() {
                @Override
                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {

                }
            });
            DuplicateValueDialog.getDialog(container).show(fragmentManager, DuplicateValueDialog.class.getName());
        }

        /**
         * The spinner's ID picks between the model's value-field and description-field lists for
         * the layer. The first entry is then selected, so an empty list throws
         * IndexOutOfBoundsException.
         */
        private void setFieldAdapter(JSpinner spinner, JMapLayer layer) {
            List<JSpinnerItem<JField>> list;
            if (spinner.getId() == R.id.sp_field_value) {
                list = model.getValueFieldList(layer);
            } else {
                list = model.getDescriptionFieldList(layer);
            }
            spinner.setAdapter(JSpinnerAdapter.getFieldListAdapter(getActivity(), list, true));
            spinner.setSelectedObject(list.get(0));
        }

        /**
         * Lets the user pick a layer with a value field and a description field. Changing the
         * layer refills both field spinners. On OK the model loads distinct values from that
         * layer, and the result replaces the list through the distinctValues observer.
         */
        private void openLayerLoaderDialog() {
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            View view = getLayoutInflater().inflate(R.layout.alertdialog_layer_valuemap, null, false);
            JSpinner spinner = view.findViewById(R.id.sp_layer);
            JSpinner sp_field_value = view.findViewById(R.id.sp_field_value);
            JSpinner sp_field_description = view.findViewById(R.id.sp_field_description);
            builder.setView(view);
            builder.setTitle(R.string.d_t_load_from_layer);
            builder.setNegativeButton(R.string.b_cancel, null);
            builder.setPositiveButton(R.string.b_ok, null);
            AlertDialog dialog = builder.create();
            // Spinners are filled in onShow, after the dialog's views exist; the layer list must
            // not be empty, because several branches take its first entry.
            dialog.setOnShowListener(d -> {
                spinner.setAdapter(JSpinnerAdapter.getMapLayerAdapter(getActivity(), model.getLayerList(), true));
                spinner.setOnItemSelectListener(new JOnItemSelectListener() {
                    @Override
                    public void onItemSelected(View view, int position, JSpinnerItem item) {
                        setFieldAdapter(sp_field_value, (JMapLayer) item.getContent());
                        setFieldAdapter(sp_field_description, (JMapLayer) item.getContent());
                    }
                });
                // An empty stored layer UUID skips matching and goes straight to the first layer.
                String layerUuid = model.getValueMapList().getMapLayerUuid();
                if (!layerUuid.isEmpty()) {
                    for (JSpinnerItem<JMapLayer> item : model.getLayerList()) {
                        if (item.getContent().getUuid().equals(layerUuid)) {
                            spinner.setSelectedObject(item);
                            setFieldAdapter(sp_field_value, item.getContent());
                            setFieldAdapter(sp_field_description, item.getContent());
                            String fieldUuid = model.getValueMapList().getValueFieldUuid();
                            for (JSpinnerItem<JField> fieldItem : model.getValueFieldList(item.getContent())) {
                                if (fieldItem.getContent().getUuid().equals(fieldUuid)) {
                                    sp_field_value.setSelectedObject(fieldItem);
                                    break;
                                }
                            }
                            for (JSpinnerItem<JField> fieldItem : model.getDescriptionFieldList(item.getContent())) {
                                if (fieldItem.getContent().getUuid().equals(fieldUuid)) {
                                    sp_field_description.setSelectedObject(fieldItem);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // A stored UUID that matched no layer leaves nothing selected, so the first
                    // layer is used instead.
                    if (spinner.getSelectedItem() == null) {
                        spinner.setSelectedObject(model.getLayerList().get(0));
                        setFieldAdapter(sp_field_value, model.getLayerList().get(0).getContent());
                        setFieldAdapter(sp_field_description, model.getLayerList().get(0).getContent());
                    } else {
                        // When a stored field UUID matched nothing, setFieldAdapter refills that
                        // spinner and selects its first entry.
                        if (sp_field_value.getSelectedItem() == null)
                            setFieldAdapter(sp_field_value, (JMapLayer) spinner.getSelectedItem().getContent());
                        if (sp_field_description.getSelectedItem() == null)
                            setFieldAdapter(sp_field_description, (JMapLayer) spinner.getSelectedItem().getContent());
                    }
                } else {
                    spinner.setSelectedObject(model.getLayerList().get(0));
                    setFieldAdapter(sp_field_value, model.getLayerList().get(0).getContent());
                    setFieldAdapter(sp_field_description, model.getLayerList().get(0).getContent());
                }
                // Starts the progress state before the load and closes this dialog; each spinner
                // must hold a selection here, which the code above ensures.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    showLoading(true);
                    model.loadDistinctValues((JMapLayer) spinner.getSelectedItem().getContent(),
                            (JField) sp_field_value.getSelectedItem().getContent(),
                            (JField) sp_field_description.getSelectedItem().getContent());
                    d.dismiss();
                });
            });
            dialog.show();
        }
    }
}
