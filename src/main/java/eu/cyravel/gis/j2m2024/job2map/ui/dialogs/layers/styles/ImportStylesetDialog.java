/*
 * Lists the stylesets stored online for a chosen project so the user can load one into a map
 * layer, and lets the user rename, share or delete the sets they created. createModel builds the
 * StylesetImportModel and hands it the layer from the arguments. onWorkspaceLoaded then registers
 * observers on the model's result LiveData and starts loadData. Its completion fills the project
 * spinner, each spinner selection reloads the list, and each list result replaces the
 * StyleAdapter. A back press with a row selected fetches that set; on success the "STYLESET"
 * fragment result is posted and the dialog closes, while an inherited loading flag blocks input
 * while work is pending.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles;

import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStylesetContainer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.styles.StylesetImportModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JIconHelper;

import java.util.List;

import org.json.JSONObject;

/**
 * Dialog fragment whose views are bound in initViews and released in clearViews, and whose data
 * flows only through the observers registered in onWorkspaceLoaded.
 */
public class ImportStylesetDialog extends JDialogFragment {
    private JSpinner sp_project;
    private RecyclerView recyclerView;
    private StylesetImportModel model;
    private StyleAdapter styleAdapter;

    /**
     * Lets inflateList set the toolbar subtitle on the first list result only; later reloads after
     * a project change or a delete keep the subtitle.
     */
    boolean firstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_workspaceimport, container, false);
    }

    @Override
    protected void clearViews() {
        // The adapter is dropped with the views, so onCustomBackPressed checks it for null before
        // reading a selection.
        sp_project = null;
        recyclerView = null;
        styleAdapter = null;
    }

    @Override
    protected void initViews(View view) {
        sp_project = view.findViewById(R.id.sp_project);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Turns off the layout animation so that replacing the adapter on every reload does not
        // animate the rows again.
        recyclerView.setLayoutAnimation(null);
        initToolbar(R.string.d_t_load_configuration);
        initActionMenu(R.menu.menu_single_cancel_white, true);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // A successful delete reloads the list for the spinner's current project instead of
        // removing the row locally, so the loading indicator stays up until loadListFinished hides
        // it. Only an error hides it here.
        model.deleteFinished.observe(this, result -> {
            if (result != null) {
                if (result.isError()) {
                    showLoading(false);
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    model.loadStylesets(sp_project.getSelectedItem().getText());
                }
                // Clearing the value stops LiveData from delivering this handled result again when
                // the observer is registered anew.
                model.deleteFinished.setValue(null);
            }
        });

        // The share flag was already toggled on the container in openContextMenu; on success the
        // rows are only redrawn to show it.
        model.sharingFinished.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    styleAdapter.notifyDataSetChanged();
                }
                model.sharingFinished.setValue(null);
            }
        });

        // An error shows a toast, resets the value and keeps the dialog open for another choice.
        // On success the parent is told through the "STYLESET" key with no bundle, and the dialog
        // closes, so the value is not reset.
        model.downloadFinished.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(getString(R.string.t_style_set_not_valid), false);
                    model.downloadFinished.setValue(null);
                } else {
                    fragmentManager.setFragmentResult("STYLESET", null);
                    dismiss();
                }
            }
        });


        // Each list result rebuilds the adapter. An empty list is still inflated, which clears the
        // rows of the previous project, and the user also gets a toast.
        model.loadListFinished.observe(this, result -> {
            if (result != null) {
                showLoading(false);
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    // The cast depends on the model placing a List<JStylesetContainer> in the
                    // result object.
                    List<JStylesetContainer> list = (List<JStylesetContainer>) result.getResultObject();
                    if (list.size() == 0) {
                        JToast.showToast(R.string.t_no_style_sets_available, false);
                    }
                    inflateList(list);
                }
            }
        });

        // Fills the spinner from the model's project list and preselects the user's current
        // project by name. From then on, each selection shows loading and loads the sets for the
        // chosen project's text.
        model.loadingFinished.observe(this, value -> {
            if (value) {
                JSpinnerAdapter sa = JSpinnerAdapter.getProjectAdapter(getActivity(), model.getProjectList());
                sp_project.setAdapter(sa);
                sp_project.setSelectedObject(sa.getItemByName(JWorkspace.getInstance().getJUser().getCurrentProjectName()));

                sp_project.setOnItemSelectListener(new JOnItemSelectListener() {
                    @Override
                    public void onItemSelected(View view, int position, JSpinnerItem item) {
                        showLoading(true);
                        model.loadStylesets(item.getText());
                    }
                });
            }
        });

        // Loading starts only after every observer above is registered, so each result finds its
        // handler.
        model.loadData();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are ignored while loading and report the event as not handled.
        if (loading) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.action_cancel:
                dismiss();
                return true;
        }

        return false;
    }

    @Override
    protected void onCustomBackPressed() {
        // Back presses are ignored while loading. With no adapter or no selected row (selectedPos
        // -1), back simply closes the dialog.
        if (loading) {
            return;
        }

        if (styleAdapter == null || styleAdapter.selectedPos == -1) {
            dismiss();
        } else {
            showLoading(true, R.string.message_saving);
            // Fetches the selected container for the spinner's project, and the downloadFinished
            // observer handles the outcome. The dialog stays open until that result arrives.
            model.fetchStyleset(styleAdapter.getSelectedContainer(), sp_project.getSelectedItem().getText());
        }
    }

    private void inflateList(List<JStylesetContainer> list) {

        // Maps the layer type code to a subtitle: for example, both "JPO" and "JPT" show the jobs
        // title, and any code not listed falls back to the layer's own name.
        if (firstLoad) {
            firstLoad = false;

            //sets the toolbar subtitle according to the layer type
            switch (model.getjMapLayer().getLayerType()) {
                case "PT": {
                    setToolbarSubtitle(getString(R.string.d_t_points));
                    break;
                }
                case "IMG": {
                    setToolbarSubtitle(getString(R.string.d_t_images));
                    break;
                }
                case "JPO":
                case "JPT": {
                    setToolbarSubtitle(getString(R.string.d_t_jobs));
                    break;
                }
                case "TSK": {
                    setToolbarSubtitle(getString(R.string.d_t_tasks));
                    break;
                }
                case "VID": {
                    setToolbarSubtitle(getString(R.string.d_t_videos));
                    break;
                }
                default:
                    setToolbarSubtitle(model.getjMapLayer().getLayerName());
            }
        }


        // A fresh adapter is built per load, so the selection always starts at -1 after a reload.
        styleAdapter = new StyleAdapter(list);
        recyclerView.setAdapter(styleAdapter);
    }

    @Override
    protected void createModel() {
        // ViewModelProvider returns the same model for this fragment across recreation. The
        // arguments are consumed once and then cleared, so a later call cannot run init with the
        // layer again.
        if (!isStateSaved()) {
            model = new ViewModelProvider(this).get(StylesetImportModel.class);
            if (getArguments() != null) {
                model.init((JMapLayer) getArguments().getSerializable("JMAPLAYER"));
                setArguments(null);
            }
        }
    }

    /**
     * Binds one row per stylet container with a swipe-to-reveal remove button. Owner-only actions
     * (menu, rename, share, delete) are wired only when the signed-in user's email matches the
     * set's creator email.
     */
    private class StyleAdapter extends RecyclerSwipeAdapter<StyleViewHolder> {

        private final List<JStylesetContainer> list;
        private final ResourceHelper rs = ResourceHelper.getInstance();
        /**
         * Read once when the adapter is built and compared with each row's "c_email" to decide
         * ownership.
         */
        private final String email = JWorkspace.getInstance().getJUser().getEmail();

        /**
         * Index of the single selected row, or -1 when none is selected.
         */
        private int selectedPos = -1;


        public StyleAdapter(List<JStylesetContainer> list) {
            this.list = list;

        }

        @NonNull
        @Override
        public StyleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new StyleViewHolder(getLayoutInflater().inflate(R.layout.item_style_picker_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final StyleViewHolder holder, final int position) {

            final JStylesetContainer container = list.get(position);
            final JSONObject jso = container.getOnlineObject();
            // The symbol preview is built from the JSON string stored under "s_else_style" in the
            // online object, drawn for the model's geometry type.
            final JStyle style = new JStyle(JSONHelper.getJSONObjectFromString(JSONHelper.getString(jso, "s_else_style")));

            //mark the selected item
            holder.rb_selected.setChecked(position == selectedPos);

            holder.iv_symbol.setImageDrawable(JIconHelper.getStyleDrawable(model.getGeometryType(), style));

            JSpanBuilder spanBuilder = new JSpanBuilder();
            //1 name
            spanBuilder.appendWithLineBreak(JSONHelper.getString(jso, "s_name"));
            //2 description
            spanBuilder.appendWithLineBreak(JSONHelper.getString(jso, "s_description"), new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));
            //3 layer name
            spanBuilder.appendWithSpace(JSONHelper.getString(jso, "s_layer_name"), new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorPrimary), new StyleSpan(Typeface.BOLD));
            //4 layer_type
            spanBuilder.append("(" + JSONHelper.getString(jso, "s_layer_type") + ")", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));

            // Rows are recycled, so each branch sets the swipe, remove and menu state explicitly.
            // Otherwise, a holder last bound to an owned set would keep its menu and remove action
            // on a set owned by someone else.
            if (!email.equals(JSONHelper.getString(jso, "c_email"))) {
                //disable swipe layout
                holder.swipeLayout.setSwipeEnabled(false);
                holder.rl_remove.setOnClickListener(null);
                holder.iv_menu.setVisibility(View.GONE);

                //5 creator
                spanBuilder.append("\n");
                spanBuilder.append(container.getFullName(), new ForegroundColorSpan(rs.colorPrimary), new AbsoluteSizeSpan(rs.dimenSmall));

            } else {
                //enable swipe layout
                holder.swipeLayout.setSwipeEnabled(true);

                // Makes the overflow menu visible and points its single item at the popup for this
                // row's container. The listener is replaced on every bind because the holder may
                // now show a different set.
                holder.initMenu(getActivity().getMenuInflater(),  new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        openContextMenu(container, holder.iv_menu);
                        return true;
                    }
                }, true);


                //remove button revealed by swiping opens the delete dialog
                holder.rl_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDeleteDialog(container);
                    }
                });
            }

            holder.tv_name.setText(spanBuilder.build());

            // A tap closes any open swipe rows, then toggles selection. For example, with
            // selectedPos 2, tapping row 5 sets it to 5 and rebinds rows 5 and 2; tapping row 5
            // again sets it to -1 and rebinds row 5.
            holder.cv_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAllItems();
                    int preItem = selectedPos;
                    if (selectedPos != position) {
                        selectedPos = position;
                        notifyItemChanged(position);
                        notifyItemChanged(preItem);
                    } else {
                        selectedPos = -1;
                        notifyItemChanged(position);
                        notifyItemChanged(preItem);
                    }
                }
            });

            // Lets the swipe library track the open or closed state of this row by position.
            mItemManger.bindView(holder.itemView, position);
        }

        private void openContextMenu(final JStylesetContainer container, View view) {
            //Context wrapper that forces a theme onto views commonly
            // used in a popup-window such as PopupMenu
            final Context wrapper = new ContextThemeWrapper(getActivity(), R.style.JPopUpStyleCopy);

            // Popup anchored to the row's menu view and aligned to the end edge.
            final PopupMenu popup = new PopupMenu(wrapper, view);
            popup.setGravity(Gravity.END);
            // The set's name is added before the menu resource is inflated, so it becomes item 0.
            // Disabling it below turns it into a header that cannot be clicked.
            popup.getMenu().add(new JSpanBuilder().append(JSONHelper.getString(container.getOnlineObject(), "s_name"), new ForegroundColorSpan(rs.colorAccent), new StyleSpan(Typeface.BOLD)).build());
            popup.inflate(R.menu.item_menu_workspace);

            popup.getMenu().getItem(0).setEnabled(false);

            final Menu popupMenu = popup.getMenu();

            MenuItem editItem = popupMenu.findItem(R.id.action_edit);
            editItem.setVisible(true);

            editItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openRenameDialog(container);
                    return true;
                }
            });

            final MenuItem shareItem = popupMenu.findItem(R.id.action_share);
            // The checkmark starts from the container's current shared state. A click flips it,
            // writes the new state into the container and sends the container to the model, and
            // the sharingFinished observer then redraws the list.
            shareItem.setChecked(container.isShared());
            shareItem.setVisible(true);

            shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    shareItem.setChecked(!shareItem.isChecked());
                    container.share(shareItem.isChecked());
                    showLoading(true);
                    model.share(container);
                    return true;
                }
            });

            popup.show();

        }

        private void openDeleteDialog(JStylesetContainer container) {
            JAlertDialogBuilder adb = new JAlertDialogBuilder(getActivity());
            ResourceHelper rs = ResourceHelper.getInstance();
            JSpanBuilder sb = new JSpanBuilder();
            sb.appendWithLineBreak(JSONHelper.getString(container.getOnlineObject(), "s_name"), new ForegroundColorSpan(rs.colorPrimary), new StyleSpan(Typeface.BOLD), new AbsoluteSizeSpan(rs.dimenPrimary));
            sb.append(JSONHelper.getString(container.getOnlineObject(), "s_description"), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            adb.setMessage(sb.build());
            adb.setTitle(R.string.d_t_delete_configuration);
            // Null listeners leave the buttons in place. The positive action is attached in
            // onShow, once the button exists, so the click runs this dialog's own handler.
            adb.setPositiveButton(R.string.b_ok, null);
            adb.setNegativeButton(R.string.b_cancel, null);

            final AlertDialog alertDialog = adb.create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                    buttonPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showLoading(true);
                            // The set is identified by its "s_uuid" and "s_project" fields; the
                            // deleteFinished observer reloads the list afterwards.
                            model.deleteStyleset(JSONHelper.getString(container.getOnlineObject(), "s_uuid"), JSONHelper.getString(container.getOnlineObject(), "s_project"));
                            alertDialog.dismiss();
                        }
                    });
                }
            });

            alertDialog.show();

        }

        /**
         * Edits a set's name and description, prefilled from its online object.
         */
        private void openRenameDialog(JStylesetContainer container) {
            JAlertDialogBuilder adb = new JAlertDialogBuilder(getActivity());
            View inflaterView = getLayoutInflater().inflate(R.layout.alertdialog_importworkspace, null, false);
            adb.setView(inflaterView);
            adb.setTitle(R.string.d_t_rename_configuration);
            adb.setPositiveButton(R.string.b_ok, null);
            adb.setNegativeButton(R.string.b_cancel, null);

            final JEditText et_name = inflaterView.findViewById(R.id.et_name);
            final JEditText et_description = inflaterView.findViewById(R.id.et_description);

            et_name.setText(JSONHelper.getString(container.getOnlineObject(), "s_name"));

            et_description.setText(JSONHelper.getString(container.getOnlineObject(), "s_description"));

            final AlertDialog alertDialog = adb.create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                    buttonPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Both fields must be non-empty. On failure only a toast appears and
                            // the dialog stays open, which is possible because the positive
                            // button's handler was replaced in onShow.
                            if (et_name.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_name, false);
                            } else if (et_description.getString().isEmpty()) {
                                JToast.showToast(R.string.t_enter_description, false);
                            } else {
                                showLoading(true);
                                // Passes the container together with its uuid and project and the
                                // new texts.
                                model.renameStyleset(container, JSONHelper.getString(container.getOnlineObject(), "s_uuid"), JSONHelper.getString(container.getOnlineObject(), "s_project"), et_name.getString(), et_description.getString());
                                alertDialog.dismiss();
                            }
                        }
                    });
                }
            });

            alertDialog.show();
        }


        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }

        /**
         * Returns null when nothing is selected; otherwise returns the container at selectedPos in
         * the current list.
         */
        private JStylesetContainer getSelectedContainer() {
            if (selectedPos == -1) {
                return null;
            } else {
                return list.get(selectedPos);
            }
        }
    }


    /**
     * Holds the views of one style row, including the swipe layout, the remove area it reveals and
     * the overflow menu view.
     */
    private class StyleViewHolder extends RecyclerView.ViewHolder {

        TextView tv_name;
        ImageView iv_symbol;
        ActionMenuView iv_menu;
        CardView cv_item;
        RadioButton rb_selected;
        RelativeLayout rl_remove;
        SwipeLayout swipeLayout;

        /**
         * True until the overflow menu has been inflated into this holder. Inflating on every bind
         * would append duplicate items to the same menu.
         */
        boolean init = true;

        public StyleViewHolder(final View view) {
            super(view);

            swipeLayout = view.findViewById(R.id.swipe_layout);
            iv_symbol = view.findViewById(R.id.iv_symbol);
            iv_menu = view.findViewById(R.id.iv_menu);
            tv_name = view.findViewById(R.id.tv_name);
            cv_item = view.findViewById(R.id.cv_item);
            rb_selected = view.findViewById(R.id.rb_selected);
            // The radio button only mirrors selectedPos, and selection changes only through the
            // card's click listener.
            rb_selected.setClickable(false);
            rl_remove = view.findViewById(R.id.rl_remove);

        }

        /**
         * With visibility false, the menu is only hidden and its listener is left as it was. With
         * true, it is shown, inflated once, and its first item gets the given listener.
         */
        public void initMenu(MenuInflater inflater, MenuItem.OnMenuItemClickListener listener, boolean visibility){
            if(!visibility){
                iv_menu.setVisibility(View.GONE);
            }else{
                iv_menu.setVisibility(View.VISIBLE);
                if(init){
                    init = false;
                    inflater.inflate(R.menu.menu_single_over_flow_gray, iv_menu.getMenu());
                }

                // The item from menu_single_over_flow_gray, whose listener is replaced on each
                // call.
                MenuItem item = iv_menu.getMenu().getItem(0);
                item.setOnMenuItemClickListener(listener);
            }


        }

    }


}
