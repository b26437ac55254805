/*
 * Lists the authentication configurations in a swipeable list and lets the user add, edit and
 * delete them. Each change is staged in the model's add, update and remove lists until the screen
 * is left. Once the workspace is loaded, the model loads its data and signals through
 * loadingFinished; only then is the adapter built over the model's auth list. Editing an existing
 * entry first requires the current user's password, while adding a new one does not. Back saves
 * through the model and pops the fragment after savingFinished reports true; the cancel action
 * pops without saving.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.settings.AuthenticationModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import org.json.JSONObject;

public class AuthenticationFragment extends JFragment {

    private RecyclerView recyclerView;
    private AuthAdapter adapter;
    private AuthenticationModel model;
    /**
     * Set only when the password check in openLoginDialog succeeds and never reset here, so once
     * it is true every later edit of an existing entry skips the password prompt for the rest of
     * this fragment's life.
     */
    boolean authenticated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recyclerview, container, false);
    }

    @Override
    protected void clearViews() {
        // Only view-bound objects are released; the model is kept because it belongs to the
        // ViewModelProvider, not to the view.
        recyclerView = null;
        adapter = null;
    }

    @Override
    protected void initViews(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        initToolbar(R.string.d_t_authentication);
        // The action menu starts hidden and is only shown in loadAttributes, after the list has
        // data.
        initActionMenu(R.menu.dialog_datasources, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The observer resets loadingFinished to false after handling it, so a repeated delivery
        // of the same LiveData value does not build a second adapter.
        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean load) {
                if (load) {
                    showLoading(false);
                    loadAttributes();
                    model.loadingFinished.setValue(false);
                }
            }
        });

        // Started after the observer is attached; a true result hides the spinner and builds the
        // list.
        model.loadData();
    }

    /**
     * The adapter reads getAuthList directly, so it is only created once loading has finished and
     * the list is filled.
     */
    private void loadAttributes() {
        adapter = new AuthAdapter(); // AuthAdapter Instanz in 'adapter' speichern
        recyclerView.setAdapter(adapter);
        showHideActionMenu(true);
    }

    private class AuthViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        RelativeLayout rl_remove;
        TextView textView;
        CardView cv_item;

        public AuthViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            rl_remove = (RelativeLayout) itemView.findViewById(R.id.rl_remove);
            textView = (TextView) itemView.findViewById(R.id.textView);
            cv_item = (CardView) itemView.findViewById(R.id.cv_item);

        }
    }

    /**
     * Rows are read straight from model.getAuthList(), so every change to that list below is
     * paired with the matching notify call.
     */
    private class AuthAdapter extends RecyclerSwipeAdapter<AuthViewHolder> {

        private final ResourceHelper rs = ResourceHelper.getInstance();

        @Override
        public AuthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.item_simple_reveal, parent, false);

            return new AuthViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final AuthViewHolder viewHolder, final int position) {
            final JSONObject object = model.getAuthList().get(position);

            String cfg = JSONHelper.getString(object, "auth_cfg");
            boolean deleteable = JSONHelper.getBoolean(object, "d_deleteable", false);
            JSpanBuilder sb = new JSpanBuilder();

            // Rows with auth_cfg "j2mcfg1" are shown as the system credentials and get no click
            // listener, so they cannot be opened for editing. Any other cfg is shown as a custom
            // configuration with its cfg string in small gray and opens the edit dialog. Listeners
            // are set or cleared on every bind because holders are recycled.
            if (cfg.equals("j2mcfg1")) {
                sb.appendWithLineBreak(getString(R.string.System), new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(rs.dimenSmall));
                sb.appendWithLineBreak(JSONHelper.getString(object, "auth_name"));
                sb.append(getString(R.string.YourJob2MapCredentisls), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                viewHolder.cv_item.setOnClickListener(null);
            } else {
                sb.appendWithLineBreak(getString(R.string.Customcfg), new ForegroundColorSpan(rs.colorAccent), new AbsoluteSizeSpan(rs.dimenSmall));
                sb.appendWithLineBreak(JSONHelper.getString(object, "auth_name"));
                sb.append(cfg, new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));
                viewHolder.cv_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openEditDialog(object);
                    }
                });
            }

            viewHolder.textView.setText(sb.build());

            // d_deleteable defaults to false when the key is missing, so such rows cannot be
            // swiped; entries created in the edit dialog set it to true.
            if (!deleteable) {
                viewHolder.swipeLayout.setSwipeEnabled(false);
                viewHolder.rl_remove.setOnClickListener(null);
            } else {
                viewHolder.swipeLayout.setSwipeEnabled(true);
                viewHolder.rl_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is captured at bind time. The notifyItemRangeChanged in
                        // removeItem rebinds the rows after a removal so they capture their new
                        // index: removing index 1 of 4 makes the row formerly at 2 rebind as 1.
                        removeItem(viewHolder, position);
                    }
                });
            }

            // mItemManger, from RecyclerSwipeAdapter, keeps each position's open or closed swipe
            // state.
            mItemManger.bindView(viewHolder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return model.getAuthList().size();
        }

        /**
         * An entry found in listToAdd was never saved, so it is only dropped from that list.
         * Otherwise any pending update is discarded and the entry is queued for deletion on save.
         * contains and remove match by object identity, since JSONObject does not override equals.
         */
        private void removeItem(AuthViewHolder vh, int position) {
            final JSONObject object = model.getAuthList().get(position);

            if (model.getListToAdd().contains(object)) {
                model.getListToAdd().remove(object);
            } else {
                model.getListToUpdate().remove(object);
                model.getListToRemove().add(object);
            }
            model.getAuthList().remove(object);

            notifyItemRemoved(position);
            // Rebinds every row from the removed position onward so their click handlers hold the
            // shifted positions.
            notifyItemRangeChanged(position, model.getAuthList().size());
            // Closes any revealed remove area so it does not stay open on a row that moved into
            // the removed slot.
            mItemManger.closeAllItems();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }
    }

    /**
     * The positive button's listener is attached in onShow, replacing the builder's null listener.
     * A wrong or empty password therefore only shows a toast and leaves the dialog open instead of
     * dismissing it.
     */
    private void openLoginDialog(final JSONObject obj) {
        final JUser jUser = JWorkspace.getInstance().getJUser();

        final JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);
        final View view = getLayoutInflater().inflate(R.layout.alertdialog_edittext_password, null, false);
        builder.setView(view);
        builder.setTitleSubtitle(jUser.getEmail());
        builder.setTitle(R.string.v_t_enter_j2m_password);

        final JEditText editText = view.findViewById(R.id.myEditText);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (editText.getString().isEmpty()) {
                            JToast.showToast(R.string.t_enter_password, false);
                            return;
                        }

                        if (editText.getString().equals(jUser.getPassword())) {
                            authenticated = true;
                            // Re-enters openEditDialog with authenticated now true, so this time
                            // it goes straight to the form.
                            openEditDialog(obj);
                            dialogInterface.dismiss();
                        } else {
                            JToast.showToast(R.string.t_wrong_password, false);
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * A null obj means a new configuration and needs no password. An existing one is routed
     * through openLoginDialog first unless authenticated is already set.
     */
    private void openEditDialog(final JSONObject obj) {

        if (obj != null) {
            if (!authenticated) {
                openLoginDialog(obj);
                return;
            }
        }

        final boolean newAuth = obj == null;

        final JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle(newAuth ? R.string.d_t_new_auth_cfg : R.string.d_t_edit_auth_cfg);
        final View view = getLayoutInflater().inflate(R.layout.alertdialog_edit_authentication, null, false);

        builder.setView(view);
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);

        final JTextView tv_cfg = (JTextView) view.findViewById(R.id.tv_cfg);
        final JEditText et_name = (JEditText) view.findViewById(R.id.et_name);
        final JEditText et_username = (JEditText) view.findViewById(R.id.et_username);
        final JEditText et_password = (JEditText) view.findViewById(R.id.et_password);

        if (obj != null) {
            tv_cfg.setSmallGrayText(JSONHelper.getString(obj, "auth_cfg"));
            et_name.setText(JSONHelper.getString(obj, "auth_name"));
            et_username.setText(JSONHelper.getString(obj, "auth_username"));
            et_password.setText(JSONHelper.getString(obj, "auth_password"));
        } else {
            // The new cfg identifier is shown in tv_cfg and read back from that view when the new
            // object is built.
            tv_cfg.setSmallGrayText(model.getNewAuthCfg());
        }

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The fields are checked in the order name, username, password. The first
                        // empty field shows a toast and keeps the dialog open.
                        if (et_name.isEmpty()) {
                            JToast.showToast(R.string.t_enter_name, false);
                            return;
                        }

                        if (et_username.isEmpty()) {
                            JToast.showToast(R.string.t_enter_username, false);
                            return;
                        }

                        if (et_password.isEmpty()) {
                            JToast.showToast(R.string.t_enter_password, false);
                            return;
                        }

                        if (newAuth) {
                            final JSONObject newObj = new JSONObject();

                            JSONHelper.setString(newObj, "auth_cfg", tv_cfg.getText());
                            JSONHelper.setString(newObj, "auth_name", et_name.getText().toString());
                            JSONHelper.setString(newObj, "auth_username", et_username.getText().toString());
                            JSONHelper.setString(newObj, "auth_password", et_password.getText().toString());

                            final JUser jUser = JWorkspace.getInstance().getJUser();
                            JSONHelper.setString(newObj, "auth_email", jUser.getEmail());

                            JSONHelper.setBoolean(newObj, "d_deleteable", true);

                            // The new object is appended to the end, so its index is size minus
                            // one after the add: with 3 rows it lands at index 3.
                            model.getAuthList().add(newObj);
                            model.getListToAdd().add(newObj);
                            adapter.notifyItemInserted(model.getAuthList().size() - 1);

                        } else {
                            JSONHelper.setString(obj, "auth_name", et_name.getText().toString());
                            JSONHelper.setString(obj, "auth_username", et_username.getText().toString());
                            JSONHelper.setString(obj, "auth_password", et_password.getText().toString());

                            // An entry still in listToAdd will be written whole on save, so it
                            // needs no update entry. The contains check also keeps the same object
                            // from being queued twice.
                            if (!model.getListToUpdate().contains(obj) && !model.getListToAdd().contains(obj))
                                model.getListToUpdate().add(obj);

                            // The edited object's position is not tracked here, so the whole list
                            // is rebound.
                            adapter.notifyDataSetChanged();
                        }

                        dialogInterface.dismiss();
                    }
                });
            }
        });
        alertDialog.show();
    }

    @Override
    protected void createModel() {
        // Scoped to this fragment, so staged changes survive configuration changes while the
        // fragment stays on the back stack.
        model = new ViewModelProvider(this).get(AuthenticationModel.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are consumed and ignored while loading, so no dialog can open over the
        // spinner.
        if (loading)
            return true;

        switch (item.getItemId()) {
            case R.id.action_add:
                openEditDialog(null);
                return true;
            case R.id.action_sort:
                return true;
            case R.id.action_cancel:
                // Leaves without calling model.save, so staged add, update and remove lists are
                // not written.
                requireActivity().getSupportFragmentManager().popBackStack();
                return true;
        }
        return false;
    }

    @Override
    public void onCustomBackPressed() {
        // Shows the saving spinner and hides the menu, then registers the observer before starting
        // save. The fragment is popped only when savingFinished becomes true; a false value leaves
        // it open.
        if (!loading) {
            loading_view.setText(R.string.message_saving);

            showHideActionMenu(false);
            showLoading(true);

            model.savingFinished.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean endSave) {
                    if (endSave) {
                        requireActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            });

            model.save();
        }
    }
}
