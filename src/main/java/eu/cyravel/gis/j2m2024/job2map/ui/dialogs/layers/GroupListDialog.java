/*
 * Lets the user manage the layer groups held by the LayerListModel shared with the parent
 * fragment. The user can list the groups, drag to reorder them, swipe a row to remove it, and
 * create or rename groups through a text dialog. Reorders, additions and removals are applied to
 * both the shown group list and the full group list, and renames are written into the group's own
 * object. Removals are also collected in removedGroups; on back press they are handed to
 * applyRemovedLayerGroups, and the parent LayerListFragment's layer adapter is refreshed.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JLayerTreeElement;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JTouchHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.LayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class GroupListDialog extends JDialogFragment implements SearchView.OnQueryTextListener {

    // Models
    private LayerListModel model;

    // Adapter
    private GroupAdapter groupAdapter;

    // Layout
    private RecyclerView recyclerView;
    private CardView cv_search;
    private JSearchView sv_search;

    // Vars
    private boolean firstLoad = true;
    private int page = 1;
    private String lastQuery = "";
    private String lastFilter = "";
    private boolean filtered = false;
    private List<JLayerTreeElement> removedGroups;
    private HashMap<String, String> renamedGroups;
    private JTouchHelper touchcallback;
    private LayerListFragment layerListFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_componentlist, container, false);
    }

    @Override
    protected void initViews(View v) {
        recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        cv_search = v.findViewById(R.id.cv_search);
        sv_search = v.findViewById(R.id.sv_search);
        // The dialog itself receives the search query changes.
        sv_search.setOnQueryTextListener(this);

        // Toolbar
        initActionMenu(R.menu.menu_single_add_white, false);
        initToolbar(R.string.d_t_layer_groups);
    }

    @Override
    protected void clearViews() {
        recyclerView = null;
        sv_search = null;
        cv_search = null;
        groupAdapter = null;
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Groups come straight from the shared model, so nothing more is loaded once the workspace
        // is ready.
        showLoading(false);
        loadGroups();
    }

    @Override
    protected void createModel() {
        // Scoped to the parent fragment, so this dialog works on the same LayerListModel instance
        // and group lists as the parent, and changes made here are visible there.
        model = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
    }

    /**
     * Starts a fresh editing session: it resets the rename and removal records, binds a new
     * adapter and attaches drag handling that reports moves to the adapter's swapItem.
     */
    public void loadGroups() {
        showHideActionMenu(true);
        renamedGroups = new HashMap<>();
        // Removals collected here reach the model only on back press.
        removedGroups = new ArrayList<>();

        groupAdapter = new GroupAdapter();
        recyclerView.setAdapter(groupAdapter);

        touchcallback = new JTouchHelper(groupAdapter);
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(touchcallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The add action opens the edit dialog with no group, which puts it in create mode.
        if(item.getItemId() == R.id.action_add) {
            openEditGroupDialog(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        lastQuery = s;
        if(groupAdapter != null) {
            // Closes any swiped-open row so that no revealed remove button stays open on a row
            // that moves with the new result.
            groupAdapter.closeAllItems();
            groupAdapter.getFilter().filter(lastQuery);
        }
        return false;
    }

    @Override
    protected void onCustomBackPressed() {

        // removedGroups is created in loadGroups, so this step needs the workspace to have loaded;
        // the model is called only when at least one group was removed.
        if(removedGroups.size() > 0) {
            model.applyRemovedLayerGroups(removedGroups);
        }
        ((LayerListFragment) getParentFragment()).getLayerAdapter().notifyDataSetChanged();
        super.onCustomBackPressed();
    }

    // ############################# Adapter Groups ############################//

    private class GroupAdapter extends RecyclerSwipeAdapter<JGroupViewHolder> implements Filterable, JTouchHelper.JSwapCallback {

        private Filter filter;
        @Override
        public Filter getFilter() {
            return filter;
        }

        @NonNull
        @Override
        public JGroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new JGroupViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_simple_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull JGroupViewHolder holder, int position) {
            // Rows come straight from the model's shown group list, so position indexes that list.
            JLayerTreeElement group = model.getLayerGroupList().get(position);
            holder.textView.setText(group.getLegendName());

            holder.cv_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openEditGroupDialog(group);
                }
            });
            // The position captured here goes stale when rows move or are removed, which is why
            // swapItem and removeItem rebind the affected rows.
            holder.rl_remove.setOnClickListener(view -> removeItem(position, group));
            // Lets the swipe library restore the open or closed state it recorded for this
            // position.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return model.getLayerGroupList().size();
        }

        @Override
        public void swapItem(int pos, int newPos) {
            // The same indexes are swapped in the shown list and the full list, which relies on
            // both holding the groups in the same order.
            Collections.swap(model.getLayerGroupList(), pos, newPos);
            Collections.swap(model.getFullLayerGroupList(), pos, newPos);
            notifyItemMoved(pos, newPos);
            // Both rows are rebound so that their remove handlers capture the new positions.
            notifyItemChanged(pos);
            notifyItemChanged(newPos);
        }

        private void removeItem(int position, JLayerTreeElement element) {
            // Removal is by object, so it finds the group in each list even if its index differs
            // between them.
            model.getLayerGroupList().remove(element);
            model.getFullLayerGroupList().remove(element);
            // Kept for onCustomBackPressed, which passes the collected groups to
            // applyRemovedLayerGroups.
            removedGroups.add(element);
            notifyItemRemoved(position);
            // Rebinds the rows from the removed position on, so their captured positions shift
            // down by one.
            notifyItemRangeChanged(position, model.getLayerGroupList().size());
            mItemManger.closeAllItems();
        }

        @Override
        public int getSwipeLayoutResourceId(int pos) {
            return R.id.swipe_layout;
        }
    }

    // ###########################################################################//

    private class JGroupViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        TextView textView;
        CardView cv_item;

        public JGroupViewHolder (View v) {
            super(v);
            swipeLayout = v.findViewById(R.id.swipe_layout);
            rl_remove = v.findViewById(R.id.rl_remove);
            textView = v.findViewById(R.id.textView);
            cv_item = v.findViewById(R.id.cv_item);
        }
    }

    // ###########################################################################//

    private void openEditGroupDialog(JLayerTreeElement group) {
        JAlertDialogBuilder dialog = new JAlertDialogBuilder(getActivity());
        // A null group means create; otherwise the dialog edits that group's name.
        dialog.setTitle(group ==null? R.string.d_t_create_group : R.string.d_t_edit_group);
        getLayoutInflater();
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_edittext, null, false);
        JEditText editText = v.findViewById(R.id.myEditText);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        if(group != null) {
            editText.setText(group.getLegendName());
        }
        dialog.setView(v);

        // No listener is given here; the OK handler that does the work is installed in onShow
        // below.
        dialog.setPositiveButton(R.string.b_ok, null);
        dialog.setNegativeButton(R.string.b_cancel, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setCancelable(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Replacing the button's own click handling means the dialog is not closed
                // automatically, so an empty or duplicate name only shows a toast and leaves the
                // input open.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(editText.getText().toString().isEmpty()) {
                            JToast.showToast(R.string.t_enter_group_name, false);
                        } else {
                            String newName = editText.getString().trim();
                            // Count other groups that already use this name (the edited group itself is skipped)
                            int equals = 0;
                            // Names are compared case-insensitively across the full list, not only
                            // the shown one: a new name roads is rejected when Roads exists (count
                            // 1), while renaming Roads itself to ROADS skips that group and counts
                            // 0.
                            for (JLayerTreeElement item : model.getFullLayerGroupList()) {
                                if(item != group && item.getLegendName().equalsIgnoreCase(newName)) {
                                    equals++;
                                    // Any count above zero rejects the name, so counting past two
                                    // changes nothing.
                                    if(equals == 2) {
                                        break;
                                    }
                                }
                            }
                            if(group == null) {
                                if(equals > 0) {
                                    JToast.showToast(R.string.t_group_name_existing, false);
                                } else {
                                    JSONObject obj = new JSONObject();
                                    JSONHelper.setString(obj, "l_uuid", UUID.randomUUID().toString());
                                    JSONHelper.setString(obj, "l_legend_name", newName);
                                    // The order id is the full group count plus 5000; with three
                                    // groups the new one gets 5003.
                                    JSONHelper.setInteger(obj, "l_order_id", model.getFullLayerGroupList().size() + 5000);
                                    JSONHelper.setBoolean(obj, "l_delete", true);
                                    JSONHelper.setBoolean(obj, "l_visible", true);
                                    JLayerTreeElement groupElement = new JLayerTreeElement(obj);
                                    // Added last to both lists, which matches the position passed
                                    // to notifyItemInserted.
                                    model.getFullLayerGroupList().add(groupElement);
                                    model.getLayerGroupList().add(groupElement);
                                    groupAdapter.notifyItemInserted(model.getLayerGroupList().size()-1);
                                    alertDialog.dismiss();
                                }
                            } else {
                                if(equals > 0) {
                                    JToast.showToast(R.string.t_group_name_existing, false);
                                } else {
                                    // The new name is written into the group's JSON object, so
                                    // every list holding that same object sees the change.
                                    JSONHelper.setString(group.getObject(), "l_legend_name", newName);
                                    groupAdapter.notifyDataSetChanged();
                                    alertDialog.dismiss();
                                }
                            }
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }
}
