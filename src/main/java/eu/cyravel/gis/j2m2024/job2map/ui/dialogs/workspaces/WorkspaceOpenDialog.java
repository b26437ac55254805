/*
 * Shows the user's workspaces in a list, lets them pick one that is offline or both offline and
 * online, and reports that pick to the caller. On back it posts the picked config uuid as the
 * fragment result "OPENCONFIG". The fragment and its inner adapter share the view model's
 * workspace list, and the adapter reads and draws rows by index into it. Every change goes the
 * same way: a row's popup menu or swipe pane opens a small alert dialog, the dialog turns on
 * loading and calls a model operation, and a LiveData observer later reports the result. That
 * observer clears loading, shows errors as a toast, and then reloads the list or updates the
 * adapter in place. A completed load always replaces the adapter with a new one, so selection and
 * per-row state are rebuilt from the model each time.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.workspaces;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.JWorkspaceContainer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.workspaces.WorkspaceOpenModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static eu.cyravel.gis.j2m2024.job2map.core.JWorkspaceContainer.Mode.OFFLINE;
import static eu.cyravel.gis.j2m2024.job2map.core.JWorkspaceContainer.Mode.ONLINE;

/**
 * Dialog fragment around one RecyclerView. The model must exist before onWorkspaceLoaded runs,
 * because every observer and the first load go through it.
 */
public class WorkspaceOpenDialog extends JDialogFragment {

    //vars
    private RecyclerView recyclerView;
    /**
     * Scoped to this fragment through ViewModelProvider, so it lives through configuration changes
     * while the views and adapter are rebuilt.
     */
    private WorkspaceOpenModel model;
    /**
     * Stays null until the first loadingFinished arrives and is set back to null in clearViews,
     * which is why the menu and back handlers check it first.
     */
    private WorkspaceAdapter adapter;
    // endregion

    // region lifecycle
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the generic component-list layout. It only has to supply a view with id
        // recyclerView for initViews.
        return inflater.inflate(R.layout.dialog_componentlist, container, false);
    }

    /**
     * Drops the view references so this fragment does not keep views alive. After this call, a
     * back press posts a null result bundle because adapter is null.
     */
    @Override
    protected void clearViews() {
        recyclerView = null;
        adapter = null;
    }
    // endregion

    // region init
    @Override
    protected void initViews(View view) {
        // Must run before any loadingFinished, because loadList attaches the adapter to this view.
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no item animator, the notifyItemChanged and notifyDataSetChanged calls that move
        // the radio selection redraw rows at once, with no change animation.
        recyclerView.setItemAnimator(null);
        initToolbar(R.string.d_t_open_workspace);
        initActionMenu(R.menu.dialog_workspaceopen, true);
        // The import action is hidden only when the user has exactly one project. With zero or
        // with two or more projects it stays visible.
        if(JWorkspace.getInstance().getJUser().getProjectList().size() == 1) {
            showHideMenuItem(R.id.action_import, false);
        }
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Results posted under "IMPORT", such as the one expected from WorkspaceImportDialog,
        // trigger a full reload. loadingFinished then clears loading and rebuilds the adapter.
        fragmentManager.setFragmentResultListener("IMPORT", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                if(requestKey.equals("IMPORT")) {
                    showLoading(true);
                    model.loadData();
                }
            }
        });
        // Loading is cleared on success as well as on error. A successful delete reloads the list,
        // and the new adapter appears when loadingFinished fires.
        model.workspaceDeleted.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    showLoading(false);
                    if (result.isError()) {
                        showLoading(false);
                        JToast.showToast(result.getFullErrorMessage(), false);
                    }else{
                        model.loadData();
                    }
                    // Resets to null after handling. LiveData hands its last value to every new
                    // observer, so without this the same result would be handled again when the
                    // fragment observes again.
                    model.workspaceDeleted.setValue(null);
                }
            }
        });

        // Serves both create and duplicate. On success the result object must be a
        // JWorkspaceContainer, because it is cast and inserted at the head of the shared list.
        model.workspaceCreated.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    showLoading(false);
                    if (result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                    }else{
                        // Worked case: list [A, B] with selectedPos 1 becomes [New, A, B], and the
                        // selection moves to New at 0.
                        model.getWorkspaceList().add(0, (JWorkspaceContainer) result.getResultObject());
                        adapter.notifyItemInserted(0);
                        adapter.selectedPos = 0;
                        // The full rebind is needed because every old row moved down one place.
                        // Without it, the radio button that was checked before would still be
                        // drawn at its old index.
                        adapter.notifyDataSetChanged();
                    }
                    model.workspaceCreated.setValue(null);
                }
            }
        });

        // On success only a rebind is needed, because the share flag was already written into the
        // container before model.share was called.
        model.sharingFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    showLoading(false);
                    if (result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                    }else{
                        adapter.notifyDataSetChanged();
                    }
                    // Cleared so the result is not replayed when the fragment observes again.
                    model.sharingFinished.setValue(null);
                }
            }
        });

        // Loading is turned off here only on error. On success it stays on until the reload
        // finishes and loadingFinished clears it.
        model.downloadFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    if (result.isError()) {
                        showLoading(false);
                        JToast.showToast(result.getFullErrorMessage(), false);
                    }else{
                        model.loadData();
                    }
                    model.downloadFinished.setValue(null);
                }
            }
        });

        // Only true triggers a rebuild. Writing false afterwards keeps a later observer from
        // rebuilding the list again from a stale true.
        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean finished) {
                if (finished) {
                    showLoading(false);
                    loadList();
                    model.loadingFinished.setValue(false);
                }
            }
        });
        // First load. The list only appears once this reports through loadingFinished.
        model.loadData();
    }

    /**
     * Builds a new adapter on every load instead of notifying the old one. The constructor and
     * field initialisers then reread the model's selected uuid and the current project.
     */
    public void loadList() {
        adapter = new WorkspaceAdapter();
        recyclerView.setAdapter(adapter);
    }//end loadList

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // While loading, every menu press is consumed and ignored, so no second operation can
        // start before the first one reports back.
        if (loading) {
            return true;
        }
        int action = item.getItemId();
        if (action == R.id.action_add) {
            // Before the first load ends there is no adapter, so add does nothing, but the press
            // is still consumed.
            if(adapter != null) {
                adapter.openCreateDialog();
            }
            return true;
        } else if (action == R.id.action_import) {
            // Its outcome comes back through the "IMPORT" result listener registered in
            // onWorkspaceLoaded.
            new WorkspaceImportDialog().show(fragmentManager, WorkspaceImportDialog.class.getName());
            return true;
        } else if (action == R.id.action_cancel) {
            dismiss();
            return true;
        } else {
            return false;
        }
    }//end onOptionsItemSelected

    /**
     * Ignored while loading. Otherwise it hands the selected row position to model.save and posts
     * the uuid it returns under "c_uuid". The bundle is null when there is no adapter or when save
     * returns null.
     */
    @Override
    protected void onCustomBackPressed() {
        if (loading)
            return;
        String selectedConfigUUID = adapter != null ? model.save(adapter.selectedPos) : null;
        Bundle bundle = null;
        if (selectedConfigUUID != null) {
            bundle = new Bundle();
            bundle.putString("c_uuid", selectedConfigUUID);
        }
        // Posted before the base back handling runs, so the result is already set when the base
        // class acts.
        fragmentManager.setFragmentResult("OPENCONFIG", bundle);
        super.onCustomBackPressed();
    }

    @Override
    protected void createModel() {
        // Binding to this fragment means repeated calls return the same model instance for the
        // fragment's lifetime.
        model = new ViewModelProvider(this).get(WorkspaceOpenModel.class);
    }
    //endregion

    //region ViewHolder
    private class WorkspaceViewHolder extends RecyclerView.ViewHolder {

        //region vars
        boolean init = true;
        /**
         * Row wrapper. Swiping reveals rl_remove, the delete pane behind the card.
         */
        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        TextView textView;
        CardView cv_item;
        RadioButton rb_select;
        ActionMenuView iv_menu;
        //endregion

        //region constructor
        public WorkspaceViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            rl_remove = itemView.findViewById(R.id.rl_remove);
            textView = itemView.findViewById(R.id.textView);
            cv_item = itemView.findViewById(R.id.cv_item);
            rb_select = itemView.findViewById(R.id.rb_select);
            // The radio button only shows state. Taps fall through to the card's listener, and
            // checked state comes only from the adapter's selectedPos during binding.
            rb_select.setClickable(false);
            iv_menu = itemView.findViewById(R.id.iv_menu);
        }
        //endregion

        //region methods
        public void initMenu(MenuInflater inflater,
                             MenuItem.OnMenuItemClickListener listener,
                             boolean enabled) {
            // When disabled, the overflow view is hidden and no listener is set. When enabled, it
            // is made visible again, because recycled holders may have been hidden before.
            if (!enabled) {
                iv_menu.setVisibility(View.GONE);
                return;
            } else {
                iv_menu.setVisibility(View.VISIBLE);
            }
            // Inflates the overflow menu only the first time a holder is used. Holders are
            // recycled, and inflating again would add a duplicate item each time the holder is
            // rebound.
            if (init) {
                init = false;
                inflater.inflate(R.menu.menu_single_over_flow_gray, iv_menu.getMenu());
            }
            Menu menu = iv_menu.getMenu();
            // Expects the menu resource to hold at least one item. The listener is replaced on
            // every bind because it captures that row's container.
            MenuItem item = menu.getItem(0);
            item.setOnMenuItemClickListener(listener);
        }

        //endregion
    }
    //endregion

    //region recycleradapter
    private class WorkspaceAdapter extends RecyclerSwipeAdapter<WorkspaceViewHolder> {

        //region variables
        private int selectedPos = 0;
        /**
         * Supplies the colours and small text size used for every span in the rows.
         */
        ResourceHelper rs = ResourceHelper.getInstance();
        /**
         * Used to tell which online workspaces belong to this user, by comparing e-mail addresses.
         */
        JUser jUser = JWorkspace.getInstance().getJUser();
        /**
         * Read once when the adapter is built. The constructor uses it to put the radio selection
         * back on the stored workspace after each reload.
         */
        String lastConfig = model.getSelectedConfigUuid();
        /**
         * Uuid of the project that is open now. Its row is drawn in the accent colour, and it
         * limits what can be swiped away or deleted.
         */
        String currentConfig = JWorkspace.getInstance().getJUser().getCurrentProject().getConfigUuid();
        //endregion

        //region constructor
        private WorkspaceAdapter() {
            // Finds lastConfig in the list. If no uuid matches, including when lastConfig is null,
            // selectedPos stays 0. Example: list [A, B, C] with lastConfig equal to C's uuid gives
            // selectedPos 2.
            int count = 0;
            for (JWorkspaceContainer item : model.getWorkspaceList()) {
                if (item.getUuid().equals(lastConfig)) {
                    selectedPos = count;
                    break;
                }
                count++;
            }//end for

        }//end constructor
        //endregion

        //region baseclass
        @NonNull
        @Override
        public WorkspaceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row uses the swipe-reveal picker layout, which must contain the ids the holder
            // looks up.
            View view = getLayoutInflater().inflate(R.layout.item_simple_picker_reveal, parent, false);

            return new WorkspaceViewHolder(view);
        }//end onCreateViewHolder

        /**
         * Expects a non-empty list and a selectedPos within range. With an empty list, get(0)
         * throws.
         */
        public JWorkspaceContainer getSelectedItem() {
            return model.getWorkspaceList().get(selectedPos);
        }//end getSelectedItem

        /**
         * Builds one spanned label with up to four parts: a mode line, the name, the description,
         * and the owner's name. It also decides whether the row can be selected and whether it can
         * be swiped.
         */
        @Override
        public void onBindViewHolder(final WorkspaceViewHolder holder, final int position) {
            //get object for current position
            JWorkspaceContainer container = model.getWorkspaceList().get(position);
            holder.rb_select.setChecked(position == selectedPos);
            JSpanBuilder sp = new JSpanBuilder();
            String online = getString(R.string.online);
            // Becomes the swipe-enabled flag. It is turned off for the open workspace unless it is
            // BOTH, and for online workspaces owned by someone else.
            boolean direction = true;

            // Offline is drawn in the primary colour and online in the accent colour. BOTH shows
            // both words on one line, joined by "/".
            if (container.getMode() == OFFLINE) {
                sp.appendWithLineBreak(getString(R.string.offline),
                        new ForegroundColorSpan(rs.colorPrimary),
                        new AbsoluteSizeSpan(rs.dimenSmall));
            } else if(container.getMode() == JWorkspaceContainer.Mode.BOTH) {
                sp.append(getString(R.string.offline)+"/",
                        new ForegroundColorSpan(rs.colorPrimary),
                        new AbsoluteSizeSpan(rs.dimenSmall));
                sp.appendWithLineBreak(getString(R.string.online),
                        new ForegroundColorSpan(rs.colorAccent),
                        new AbsoluteSizeSpan(rs.dimenSmall));
            } else {
                sp.appendWithLineBreak(getString(R.string.online),
                        new ForegroundColorSpan(rs.colorAccent),
                        new AbsoluteSizeSpan(rs.dimenSmall));
            }

            // The open workspace's name is drawn in the accent colour. Example: if the open
            // workspace is OFFLINE, its row cannot be swiped, so its delete pane cannot be
            // reached. If it is BOTH, swiping stays on.
            if (container.getUuid().equals(currentConfig)) {
                sp.appendWithLineBreak(container.getName(),
                        new ForegroundColorSpan(rs.colorAccent),
                        new StyleSpan(Typeface.BOLD));
                if (container.getMode() != JWorkspaceContainer.Mode.BOTH) {
                    direction = false;
                }
            } else {
                sp.appendWithLineBreak(container.getName(),
                        new ForegroundColorSpan(rs.colorPrimary),
                        new StyleSpan(Typeface.BOLD));
            }
            sp.append(container.getDescription(),
                    new ForegroundColorSpan(rs.colorGray),
                    new AbsoluteSizeSpan(rs.dimenSmall));
            // An online workspace from another user gets the owner's full name on an extra line
            // and cannot be swiped.
            if (container.getMode() == ONLINE && !container.getEmail().equals(jUser.getEmail())) {
                sp.append("\n");
                sp.append(container.getFullName(),
                        new ForegroundColorSpan(rs.colorPrimary),
                        new AbsoluteSizeSpan(rs.dimenSmall));
                direction = false;
            }
            // Online-only rows cannot be chosen. The listener is cleared on purpose, because a
            // recycled holder may still carry a click listener from a selectable row.
            if (container.getMode() == ONLINE) {
                holder.rb_select.setEnabled(false);
                holder.cv_item.setOnClickListener(null);
            } else {
                holder.rb_select.setEnabled(true);
                //set the click listener to select the position on the adapter
                holder.cv_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //check if user clicks the same option again
                        if (selectedPos != position) {
                            // Stores the uuid in the model so the selection survives the next
                            // reload, which builds a new adapter.
                            model.setSelectedConfigUuid(container.getUuid());
                            // Closes any row that was swiped open before the selection changes.
                            closeAllItems();
                            int oldPosition = selectedPos;
                            selectedPos = position;
                            // Redraws only the two affected rows. Example: selectedPos 2 and a tap
                            // on row 0 give oldPosition 2 and selectedPos 0, and rows 0 and 2 are
                            // rebound.
                            notifyItemChanged(position);
                            notifyItemChanged(oldPosition);
                        }
                    }//end onClick
                });
            }//end if
            // The overflow is always enabled. Its single item opens the popup menu for this row's
            // container, anchored to the overflow view.
            holder.initMenu(getActivity().getMenuInflater(),
                    new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            openContextMenu(container, holder.iv_menu);
                            return true;
                        }
                    }, true);

            holder.swipeLayout.setSwipeEnabled(direction);
            // The pane revealed by a swipe asks to delete this row's container. The confirmation
            // dialog decides which copy is deleted.
            holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDeleteDialog(container);
                }//end onClick
            });
            //set the text to the view
            holder.textView.setText(sp.build());
            // Registers the row with the swipe library's item manager so its open or closed state
            // follows the position and closeAllItems can reach it.
            mItemManger.bindView(holder.itemView, position);
        }//end onBindViewHolder

        @Override
        public int getItemCount() {
            return model.getWorkspaceList().size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Tells the swipe adapter which child of each row is the SwipeLayout.
            return R.id.swipe_layout;
        }
        //endregion

        //region methods
        private void openDeleteDialog(final JWorkspaceContainer container) {
            JAlertDialogBuilder alert = new JAlertDialogBuilder(getActivity());
            View v = getLayoutInflater().inflate(R.layout.alertdialog_importworkspace, null, false);
            alert.setView(v);
            alert.setTitle(R.string.d_t_delete_workspace);
            alert.setPositiveButton(R.string.b_ok, null);
            alert.setNegativeButton(R.string.b_cancel, null);
            final JSpinner sp_source = (JSpinner) v.findViewById(R.id.sp_source);
            List<JSpinnerItem> items = new ArrayList<>();
            JWorkspaceContainer.Mode mode = container.getMode();
            JEditText et_name = v.findViewById(R.id.et_name);
            JEditText et_description = v.findViewById(R.id.et_description);
            et_name.setVisibility(View.GONE);
            et_description.setVisibility(View.GONE);
            // Online or offline rows offer only their own mode. A BOTH row offers BOTH, OFFLINE
            // and ONLINE, unless it is the open workspace, which offers only ONLINE so its offline
            // copy is not listed.
            if (mode == JWorkspaceContainer.Mode.ONLINE) {
                items.add(new JSpinnerItem(WorkspaceOpenDialog.this.getString(R.string.online), mode));
            } else if (mode == JWorkspaceContainer.Mode.OFFLINE) {
                items.add(new JSpinnerItem(WorkspaceOpenDialog.this.getString(R.string.offline), mode));
            } else {
                if(!container.getUuid().equals(currentConfig)) {
                    items.add(new JSpinnerItem(WorkspaceOpenDialog.this.getString(R.string.online) + "/" +
                            WorkspaceOpenDialog.this.getString(R.string.offline), JWorkspaceContainer.Mode.BOTH));
                    items.add(new JSpinnerItem(WorkspaceOpenDialog.this.getString(R.string.offline), JWorkspaceContainer.Mode.OFFLINE));
                    items.add(new JSpinnerItem(WorkspaceOpenDialog.this.getString(R.string.online), JWorkspaceContainer.Mode.ONLINE));
                }else{
                    items.add(new JSpinnerItem(WorkspaceOpenDialog.this.getString(R.string.online), JWorkspaceContainer.Mode.ONLINE));
                }
            }//end if
            sp_source.setVisibility(View.VISIBLE);
            sp_source.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_source, items, false, false));
            // Preselects the first entry, so confirming at once uses the first choice built above.
            sp_source.setSelectedObject(items.get(0));
            final AlertDialog alertDialog = alert.create();
            // The builder got a null positive listener, and the real one is set after show.
            // Clicking therefore does not close the dialog by itself, and this handler closes it
            // explicitly.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            showLoading(true);
                            // Sends the mode chosen in the spinner. The outcome arrives through
                            // the workspaceDeleted observer.
                            model.deleteWorkspace(container.getUuid(), (JWorkspaceContainer.Mode) sp_source.getSelectedItem().getContent());
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }//end openDeleteDialog

        /**
         * Prefills the fields from the container and offers the same targets as delete, but
         * without the exception for the open workspace. ONLINE rows show the online name and
         * description instead of the local ones.
         */
        private void openRenameDialog(final JWorkspaceContainer container) {
            JAlertDialogBuilder alert = new JAlertDialogBuilder(getActivity());
            View v = getLayoutInflater().inflate(R.layout.alertdialog_importworkspace, null, false);
            alert.setView(v);
            alert.setTitle(R.string.d_t_rename_workspace);
            alert.setPositiveButton(R.string.b_ok, null);
            alert.setNegativeButton(R.string.b_cancel, null);
            final JSpinner sp_source = (JSpinner) v.findViewById(R.id.sp_source);
            List<JSpinnerItem> items = new ArrayList<>();
            JWorkspaceContainer.Mode mode = container.getMode();
            final JEditText et_name = v.findViewById(R.id.et_name);
            final JEditText et_description = v.findViewById(R.id.et_description);
            et_name.setText(container.getName());
            et_description.setText(container.getDescription());
            if (mode == JWorkspaceContainer.Mode.ONLINE) {
                items.add(new JSpinnerItem(WorkspaceOpenDialog.this.getString(R.string.online), mode));
                et_description.setText(container.getOnlineDescription());
                et_name.setText(container.getOnlineName());
            } else if (mode == JWorkspaceContainer.Mode.OFFLINE) {
                items.add(new JSpinnerItem(WorkspaceOpenDialog.this.getString(R.string.offline), mode));
                et_name.setText(container.getName());
                et_description.setText(container.getDescription());
            } else {
                items.add(new JSpinnerItem(WorkspaceOpenDialog.this.getString(R.string.online) + "/" +
                        WorkspaceOpenDialog.this.getString(R.string.offline), JWorkspaceContainer.Mode.BOTH));
                items.add(new JSpinnerItem(WorkspaceOpenDialog.this.getString(R.string.offline), JWorkspaceContainer.Mode.OFFLINE));
                items.add(new JSpinnerItem(WorkspaceOpenDialog.this.getString(R.string.online), JWorkspaceContainer.Mode.ONLINE));
                et_name.setText(container.getName());
                et_description.setText(container.getDescription());
            }//end if
            sp_source.setVisibility(View.VISIBLE);
            sp_source.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_source, items, false, false));
            sp_source.setSelectedObject(items.get(0));
            final AlertDialog alertDialog = alert.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // An empty name or description shows a toast and returns before
                            // dismiss, so the dialog stays open for correction.
                            if (et_name.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_name, false);
                                return;
                            }
                            if (et_description.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_description, false);
                                return;
                            }
                            String newName = et_name.getString();
                            String newDescription = et_description.getString();
                            JWorkspaceContainer.Mode mode = (JWorkspaceContainer.Mode) sp_source.getSelectedItem().getContent();
                            // Compares the entries with the fields of the chosen target only. For
                            // BOTH, a difference from either the local or the online pair counts.
                            // Example: local name "A", online name "B", entry left as "A", then
                            // the online name differs and the rename is sent.
                            boolean nameChanged = false;
                            if (mode == JWorkspaceContainer.Mode.OFFLINE) {
                                if (!newName.equals(container.getName())
                                        || !newDescription.equals(container.getDescription())) {
                                    nameChanged = true;
                                }
                            } else if (mode == JWorkspaceContainer.Mode.ONLINE) {
                                if (!newName.equals(container.getOnlineName())
                                        || !newDescription.equals(container.getOnlineDescription())) {
                                    nameChanged = true;
                                }
                            } else {
                                if (!newName.equals(container.getOnlineName())
                                        || !newDescription.equals(container.getOnlineDescription())
                                        || !newName.equals(container.getName())
                                        || !newDescription.equals(container.getDescription())) {
                                    nameChanged = true;
                                }
                            }//end if
                            // When nothing differs, the dialog closes without calling the model
                            // and loading is never turned on.
                            if (nameChanged) {
                                showLoading(true);
                                model.renameWorkspace(container.getUuid(), newName, newDescription, mode);
                            }//end if
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }//end openRenameDialog

        /**
         * Prefills the row's name and description. It copies from the offline uuid through
         * getUuid(OFFLINE), and its result arrives through workspaceCreated, which inserts the
         * copy at the top.
         */
        private void openDuplicateDialog(final JWorkspaceContainer container) {
            JAlertDialogBuilder alert = new JAlertDialogBuilder(getActivity());
            View v = getLayoutInflater().inflate(R.layout.alertdialog_importworkspace, null, false);
            alert.setView(v);
            alert.setTitle(R.string.d_t_duplicate_workspace);
            alert.setTitleSubtitle(container.getName());
            alert.setPositiveButton(R.string.b_ok, null);
            alert.setNegativeButton(R.string.b_cancel, null);
            final JEditText et_name = v.findViewById(R.id.et_name);
            et_name.setText(container.getName());
            final JEditText et_description = v.findViewById(R.id.et_description);
            et_description.setText(container.getDescription());
            final AlertDialog alertDialog = alert.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Same empty checks as the other dialogs. Returning before dismiss
                            // keeps the dialog open.
                            if(et_name.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_name, false);
                                return;
                            }
                            if(et_description.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_description, false);
                                return;
                            }
                            showLoading(true);
                            model.createNewWorkspace(container.getUuid(OFFLINE), et_name.getString(), et_description.getString());
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }//end openDuplicateDialog

        /**
         * Same dialog with empty fields. A null source uuid in createNewWorkspace tells the call
         * apart from a duplicate.
         */
        private void openCreateDialog() {
            JAlertDialogBuilder alert = new JAlertDialogBuilder(getActivity());
            View v = getLayoutInflater().inflate(R.layout.alertdialog_importworkspace, null, false);
            alert.setView(v);
            alert.setTitle(R.string.d_t_new_workspace);
            alert.setPositiveButton(R.string.b_ok, null);
            alert.setNegativeButton(R.string.b_cancel, null);
            final JEditText et_name = v.findViewById(R.id.et_name);
            final JEditText et_description = v.findViewById(R.id.et_description);
            final AlertDialog alertDialog = alert.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if(et_name.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_name, false);
                                return;
                            }
                            if(et_description.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_description, false);
                                return;
                            }
                            showLoading(true);
                            model.createNewWorkspace(null, et_name.getString(), et_description.getString());
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }//end openCreateDialog

        /**
         * For a BOTH row, the overwrite box is shown already checked and the name fields are
         * hidden. Unchecking it asks for a new name and description for a separate local copy.
         */
        private void openDownloadDialog(final JWorkspaceContainer container) {
            JAlertDialogBuilder alert = new JAlertDialogBuilder(getActivity());
            View v = getLayoutInflater().inflate(R.layout.alertdialog_importworkspace, null, false);
            alert.setView(v);
            alert.setTitle(R.string.d_t_download_workspace);
            alert.setTitleSubtitle(container.getName());
            alert.setPositiveButton(R.string.b_ok, null);
            alert.setNegativeButton(R.string.b_cancel, null);
            final JEditText et_name = v.findViewById(R.id.et_name);
            et_name.setText(container.getName());
            final JEditText et_description = v.findViewById(R.id.et_description);
            et_description.setText(container.getDescription());
            final JCheckbox cb_overwrite = v.findViewById(R.id.cb_overwrite);
            if(container.getMode() == JWorkspaceContainer.Mode.BOTH) {
                cb_overwrite.setVisibility(View.VISIBLE);
                et_name.setVisibility(View.GONE);
                et_description.setVisibility(View.GONE);
                cb_overwrite.setChecked(true);
            }
            final AlertDialog alertDialog = alert.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    cb_overwrite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // Clears focus and closes the soft keyboard before the fields are
                            // hidden, so the keyboard does not stay up for a field that is gone.
                            View view = alertDialog.getCurrentFocus();
                            if (view != null) {
                                view.clearFocus();
                                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                            et_name.setVisibility((isChecked ? View.GONE : View.VISIBLE));
                            et_description.setVisibility((isChecked ? View.GONE : View.VISIBLE));
                        }
                    });

                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // With overwrite checked, the current name and description are kept as
                            // the new values and the text fields are not checked.
                            if(cb_overwrite.isChecked()) {
                                container.setNewName(container.getName());
                                container.setNewDescription(container.getDescription());
                            }else{
                                if (et_name.getString().isEmpty()) {
                                    JToast.showToast(R.string.t_enter_name, false);
                                    return;
                                }
                                if (et_description.getString().isEmpty()) {
                                    JToast.showToast(R.string.t_enter_description, false);
                                    return;
                                }
                                container.setNewName(et_name.getString());
                                container.setNewDescription(et_description.getString());
                            }
                            // The uuid is kept unless a new copy is needed. An online workspace
                            // from another user always gets a random uuid, and a BOTH row without
                            // overwrite also gets one. Example: own ONLINE keeps its uuid, and
                            // another user's ONLINE gets a random one.
                            container.setNewUuid(container.getUuid());
                            if(container.getMode() == ONLINE) {
                                if (!container.getEmail().equals(jUser.getEmail())) {
                                    container.setNewUuid(UUID.randomUUID().toString());
                                }
                            } else {
                                if(!cb_overwrite.isChecked()) {
                                    container.setNewUuid(UUID.randomUUID().toString());
                                }
                            }
                            showLoading(true);
                            // The pending name, description and uuid travel inside the container.
                            // The outcome comes through downloadFinished, which reloads the list.
                            model.downloadWorkspace(container);
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }//end openDownloadDialog

        /**
         * Works like download, plus a share box prefilled from isShared. Only a BOTH row with
         * overwrite unchecked is uploaded under a new random uuid.
         */
        private void openExportDialog(final JWorkspaceContainer container) {
            JAlertDialogBuilder alert = new JAlertDialogBuilder(getActivity());
            View v = getLayoutInflater().inflate(R.layout.alertdialog_importworkspace, null, false);
            alert.setView(v);
            alert.setTitle(R.string.d_t_export_workspace);
            alert.setTitleSubtitle(container.getName());
            alert.setPositiveButton(R.string.b_ok, null);
            alert.setNegativeButton(R.string.b_cancel, null);
            final JEditText et_name = v.findViewById(R.id.et_name);
            et_name.setText(container.getName());
            final JEditText et_description = v.findViewById(R.id.et_description);
            et_description.setText(container.getDescription());
            final JCheckbox cb_share = v.findViewById(R.id.cb_share);
            cb_share.setChecked(container.isShared());
            cb_share.setVisibility(View.VISIBLE);
            final JCheckbox cb_overwrite = v.findViewById(R.id.cb_overwrite);
            if(container.getMode() == JWorkspaceContainer.Mode.BOTH) {
                cb_overwrite.setVisibility(View.VISIBLE);
                et_name.setVisibility(View.GONE);
                et_description.setVisibility(View.GONE);
                cb_overwrite.setChecked(true);
            }
            final AlertDialog alertDialog = alert.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    cb_overwrite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            View view = alertDialog.getCurrentFocus();
                            if (view != null) {
                                view.clearFocus();
                                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                            et_name.setVisibility((isChecked ? View.GONE : View.VISIBLE));
                            et_description.setVisibility((isChecked ? View.GONE : View.VISIBLE));
                        }
                    });

                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Overwrite keeps the current name and description. Otherwise both
                            // fields must be non-empty, and if one is empty the dialog stays open.
                            if(cb_overwrite.isChecked()) {
                                container.setNewName(container.getName());
                                container.setNewDescription(container.getDescription());
                            }else{
                                if (et_name.getString().isEmpty()) {
                                    JToast.showToast(R.string.t_enter_name, false);
                                    return;
                                }
                                if (et_description.getString().isEmpty()) {
                                    JToast.showToast(R.string.t_enter_description, false);
                                    return;
                                }
                                container.setNewName(et_name.getString());
                                container.setNewDescription(et_description.getString());
                            }
                            // The share flag is written into the container before the upload, so
                            // model.uploadWorkspace receives it with the name, description and
                            // uuid.
                            container.share(cb_share.isChecked());
                            container.setNewUuid(container.getUuid());
                            if(container.getMode() == JWorkspaceContainer.Mode.BOTH) {
                                if(!cb_overwrite.isChecked()) {
                                    container.setNewUuid(UUID.randomUUID().toString());
                                }
                            } 
                            showLoading(true);
                            model.uploadWorkspace(container);
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }//end openExportDialog

        /**
         * Builds the row's popup menu. A disabled header with the bold workspace name is added
         * before the resource is inflated, which is why it sits at index 0 and getItem(0) targets
         * it.
         */
        private void openContextMenu(final JWorkspaceContainer container,
                                     View anchor) {
            final PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getActivity(),
                    R.style.JPopUpStyleCopy), anchor);
            popupMenu.setGravity(Gravity.END);
            popupMenu.getMenu().add(new JSpanBuilder()
                    .append(container.getName(),
                            new ForegroundColorSpan(rs.colorAccent),
                            new StyleSpan(Typeface.BOLD))
                    .build());
            popupMenu.inflate(R.menu.item_menu_workspace);
            popupMenu.getMenu().getItem(0).setEnabled(false);
            Menu menu = popupMenu.getMenu();
            // Each action opens its own dialog for the same container, and import leads to the
            // download dialog.
            final MenuItem importItem = menu.findItem(R.id.action_import);
            importItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openDownloadDialog(container);
                    return true;
                }
            });
            final MenuItem exportItem = menu.findItem(R.id.action_export);
            exportItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openExportDialog(container);
                    return true;
                }
            });
            final MenuItem editItem = menu.findItem(R.id.action_edit);
            editItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openRenameDialog(container);
                    return true;
                }
            });
            final MenuItem duplicateItem = menu.findItem(R.id.action_duplicate);
            duplicateItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openDuplicateDialog(container);
                    return true;
                }
            });
            final MenuItem shareItem = menu.findItem(R.id.action_share);
            shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Flips the check mark, writes it into the container and starts sharing
                    // straight away, with no dialog. sharingFinished then clears loading and
                    // rebinds the rows.
                    shareItem.setChecked(!shareItem.isChecked());
                    container.share(shareItem.isChecked());
                    showLoading(true);
                    model.share(container);
                    return true;
                }
            });
            //set menu options
            JWorkspaceContainer.Mode mode = container.getMode();
            // Only setVisible(true) is called, so items not named for a mode keep the visibility
            // set in the menu resource. OFFLINE shows export, edit and duplicate. ONLINE shows
            // import, plus share and edit when owned. BOTH shows all five.
            if (mode == OFFLINE) {
                exportItem.setVisible(true);
                editItem.setVisible(true);
                duplicateItem.setVisible(true);
            } else if (mode == ONLINE) {
                importItem.setVisible(true);
                // Share and edit are shown for an online workspace only when the user's e-mail
                // matches the owner's. Another user's workspace can only be imported.
                if (container.getEmail().equals(jUser.getEmail())) {
                    shareItem.setVisible(true);
                    editItem.setVisible(true);
                    shareItem.setChecked(container.isShared());
                }
            } else {
                importItem.setVisible(true);
                exportItem.setVisible(true);
                editItem.setVisible(true);
                duplicateItem.setVisible(true);
                shareItem.setVisible(true);
                shareItem.setChecked(container.isShared());
            }
            popupMenu.show();
        }//end openContextMenu
        //endregion
    }//end private class WorkspaceAdapter
    //endregion

}
