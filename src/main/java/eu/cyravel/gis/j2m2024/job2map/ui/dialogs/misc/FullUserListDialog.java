/*
 * Lists all users so that user profiles can be tested, and lets the signed-in user switch into
 * another user's profile or view that user's account info after re-entering their own password.
 * onWorkspaceLoaded creates the UserTestModel, listens for sort results from
 * FullUserSortBottomDialog, and observes three LiveData results before it calls loadData. The
 * adapter's filter copies matches from the model's full user list into its displayed user list,
 * which binding and counting read. The current search text is reapplied on every successful load.
 * The model's authenticated flag is set by the password dialog and lets later info requests skip
 * that prompt.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.misc.UserTestModel;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.LoginActivity;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

public class FullUserListDialog extends JDialogFragment implements SearchView.OnQueryTextListener {

    private RecyclerView recyclerView;
    /**
     * Null until the first successful load, because only the loadingFinished observer creates it.
     */
    private Adapter adapter;
    private JSearchView sv_search;
    private CardView cv_search;
    /**
     * Assigned only in onWorkspaceLoaded. The sort-result and filter code read it, so they rely on
     * the workspace having loaded.
     */
    private UserTestModel model;

    public static FullUserListDialog getInstance() {
        return new FullUserListDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // INFO: Nutzen zum Testen von Userprofilen 
        return inflater.inflate(R.layout.dialog_usertest, container, false);
    }

    @Override
    protected void clearViews() {
        // Only view-bound references are dropped. The model is left in place, so its lists and its
        // authenticated flag survive a view rebuild.
        recyclerView = null;
        sv_search = null;
        cv_search = null;
        adapter = null;
    }

    @Override
    protected void initViews(View v) {
        initToolbar(R.string.User);
        // Shows the sort item, which onOptionsItemSelected handles.
        initActionMenu(R.menu.single_sort_white, true);

        recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        cv_search = v.findViewById(R.id.cv_search);
        sv_search = v.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);
        sv_search.disableFilter();

        // The end button appears only during a test session. It clears the test user, starts
        // LoginActivity and finishes the host activity.
        if (CurrentUser.getInstance().isUserTest()) {
            Button bt_endMode = v.findViewById(R.id.bt_endMode);
            bt_endMode.setVisibility(View.VISIBLE);
            bt_endMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CurrentUser.getInstance().resetUserTest();
                    startActivity(new Intent(requireActivity(), LoginActivity.class));
                    requireActivity().finish();
                }
            });
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returns false because submitting needs no extra action: filtering already runs on each
        // text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Beim eintippen wird die Suche aktualisiert.
        adapter.getFilter().filter(query.toLowerCase());
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the sort action is handled here. Other items return false so that another handler
        // can take them.
        if (item.getItemId() != R.id.action_sort) {
            return false;
        }
        // The sort sheet stores its choices in CurrentUser and posts a fragment result under its
        // class name, which arrives in onFragmentResult.
        FullUserSortBottomDialog.getInstance().show(fragmentManager, FullUserSortBottomDialog.class.getName());
        return true;
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // The key matches the listener registered in onWorkspaceLoaded. The new sort settings are
        // already stored, so the model only re-sorts. The loading indicator is turned off by the
        // model's observers.
        if (requestKey.equals(FullUserSortBottomDialog.class.getName())) {
            showLoading(true);
            model.sortList();
        }
    }

    @SuppressLint("InflateParams")
    private void openUserInfoDialog(JSONObject jsonObject) {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(requireActivity());
        builder.setPositiveButton(R.string.b_close, null);
        builder.setTitle(R.string.m_info);
        View view = LayoutInflater.from(requireActivity()).inflate(R.layout.alertdialog_user_info, null);
        // The parameter is replaced by the inner "user" object, and every following lookup reads
        // from it.
        jsonObject = JSONHelper.getJSONObject(jsonObject, "user");
        ((JTextView) view.findViewById(R.id.tv_fullname)).setText(JSONHelper.getString(jsonObject, "firstname") + " " + JSONHelper.getString(jsonObject, "lastname"));
        ((JTextView) view.findViewById(R.id.tv_email)).setText(JSONHelper.getString(jsonObject, "name"));
        ((JTextView) view.findViewById(R.id.tv_password)).setText(JSONHelper.getString(jsonObject, "password").replace("plain:", ""));

        builder.setView(view);
        builder.create().show();
    }

    /**
     * Asks for the signed-in account's password before another user's info is requested. During a
     * test session, the original account's email is shown and its original password is compared,
     * not the tested user's.
     */
    private void openLoginDialog(UserTestModel.User selectedUser) {
        JUser jUser = JWorkspace.getInstance().getJUser();
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);
        View view = getLayoutInflater().inflate(R.layout.alertdialog_edittext_password, null, false);
        builder.setView(view);

        String email = jUser.getEmail();
        builder.setTitleSubtitle(CurrentUser.getInstance().isUserTest() ? CurrentUser.getInstance().getOriginalEmail() : email);
        builder.setTitle(R.string.v_t_enter_j2m_password);
        JEditText editText = view.findViewById(R.id.myEditText);
        editText.setText("<PASSWORD>");

        AlertDialog alertDialog = builder.create();
        // The positive button's click listener is replaced in onShow, because the button exists
        // only once the dialog is shown. This also keeps the dialog open after an empty or wrong
        // entry.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty entry only shows a hint and is not checked against the
                        // password.
                        if (editText.getString().isEmpty()) {
                            JToast.showToast(R.string.t_enter_password, false);
                            return;
                        }


                        String password = jUser.getPassword();
                        String original = CurrentUser.getInstance().isUserTest() ? CurrentUser.getInstance().getOriginalPassword() : password;
                        // On a match, authenticated is set so that later info requests skip this
                        // dialog. The reply is handled by the userInfo observer.
                        if (!editText.getString().equals(original)) {
                            JToast.showToast(R.string.t_wrong_password, false);
                        } else {
                            model.authenticated = true;
                            showLoading(true);
                            model.getUserInfo(selectedUser);
                            dialogInterface.dismiss();
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }

    @SuppressLint("InflateParams")
    private void openChangeDialog(UserTestModel.User selectedUser) {
        if (CurrentUser.getInstance().isUserTest() ? selectedUser.getEmail().equals(CurrentUser.getInstance().getOriginalEmail()) : selectedUser.getEmail().equals(CurrentUser.getInstance().getEmail())) {
            JToast.showToast(R.string.m_cannot_test_own_account, false);
        } else {
            JAlertDialogBuilder builder = new JAlertDialogBuilder(requireActivity());
            builder.setTitle(R.string.d_t_test_user);
            View view = LayoutInflater.from(requireActivity()).inflate(R.layout.alertdialog_changetestuser, null);
            JTextView tv_user = view.findViewById(R.id.tv_user);

            JSpanBuilder jSpanBuilder = new JSpanBuilder();
            jSpanBuilder.appendWithLineBreak(selectedUser.getFullName());
            // The email line is set in smaller gray text, in parentheses, below the full name.
            jSpanBuilder.append("(" + selectedUser.getEmail() + ")", new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall), new ForegroundColorSpan(ResourceHelper.getInstance().colorGray));
            tv_user.setText(jSpanBuilder.build());

            // Reset JCheckbox.
            JCheckbox reset = view.findViewById(R.id.cb_reset);

            // Build AlertDialog.
            builder.setView(view);
            builder.setNegativeButton(R.string.b_cancel, null);
            builder.setPositiveButton(R.string.b_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The reset checkbox state is passed to setTestUser. The password observer
                    // then either restarts at LoginActivity or shows the error and hides the
                    // loading indicator.
                    showLoading(true);
                    model.setTestUser(selectedUser, reset.isChecked());
                }
            });

            // Show Dialog.
            builder.create().show();
        }
    }

    @Override
    protected void onWorkspaceLoaded() {
        model = new ViewModelProvider(this).get(UserTestModel.class);
        // The listener key must equal the key that FullUserSortBottomDialog.notifySort posts,
        // which is that class's name.
        getParentFragmentManager().setFragmentResultListener(FullUserSortBottomDialog.class.getName(), this, this);

        // This observer is bound to the view lifecycle, while the password and userInfo observers
        // below are bound to the fragment itself.
        model.loadingFinished.observe(getViewLifecycleOwner(), new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    if (result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                    } else {
                        // Each successful load builds a new adapter and filter and then reapplies
                        // the current search text. The displayed list is filled only when the
                        // filter publishes its results.
                        adapter = new Adapter();
                        adapter.createFilter();
                        cv_search.setVisibility(View.VISIBLE);
                        recyclerView.setAdapter(adapter);
                        CharSequence text = sv_search.getText();
                        adapter.getFilter().filter(text);
                        showLoading(false);
                    }
                    // Resetting to null consumes the event, so a new observer does not act on the
                    // old result again. The null check above skips the reset value.
                    model.loadingFinished.setValue(null);
                }
            }
        });

        // A successful password result leaves this screen for LoginActivity and finishes the host
        // activity.
        model.password.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null) {
                    if (result.isError()) {
                        showLoading(false);
                        JToast.showToast(result.getFullErrorMessage(), false);
                    } else {
                        startActivity(new Intent(requireActivity(), LoginActivity.class));
                        requireActivity().finish();
                    }
                }
            }
        });
        model.userInfo.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                // On error, the response code is appended to the message. On success, the result
                // string is parsed as JSON for the info dialog.
                if (result.isError()) {
                    JToast.showToast(result.getFullErrorMessage() + " " + result.getResponseCode(), false);
                } else {
                    openUserInfoDialog(JSONHelper.getJSONObjectFromString(result.getResultString()));
                }
                showLoading(false);
            }
        });
        model.loadData();
    }

    /**
     * The three constructors differ only in which optional views they hide. Every constructor
     * disables swiping. The adapter uses the form that hides the type and shows the menu.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public SwipeLayout swipeLayout;
        public TextView textView;
        public TextView tv_type;
        public ImageView iv_menu;

        public ItemViewHolder(View itemView) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            textView = itemView.findViewById(R.id.textView);
            tv_type = itemView.findViewById(R.id.tv_type);
            iv_menu = itemView.findViewById(R.id.iv_menu);
            swipeLayout.setSwipeEnabled(false);
        }

        public ItemViewHolder(View itemView, boolean showType) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            textView = itemView.findViewById(R.id.textView);
            tv_type = itemView.findViewById(R.id.tv_type);
            tv_type.setVisibility(showType ? View.VISIBLE : View.GONE);
            iv_menu = itemView.findViewById(R.id.iv_menu);
            swipeLayout.setSwipeEnabled(false);
        }

        public ItemViewHolder(View itemView, boolean showType, boolean showMenu) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            textView = itemView.findViewById(R.id.textView);
            tv_type = itemView.findViewById(R.id.tv_type);
            tv_type.setVisibility(showType ? View.VISIBLE : View.GONE);
            iv_menu = itemView.findViewById(R.id.iv_menu);
            iv_menu.setVisibility(showMenu ? View.VISIBLE : View.GONE);

            swipeLayout.setSwipeEnabled(false);
        }
    }

    /**
     * Binds the model's displayed user list. getFilter returns null until createFilter has been
     * called, and the load observer calls it right after construction.
     */
    private class Adapter extends RecyclerSwipeAdapter<ItemViewHolder> implements Filterable {

        private Filter filter;
        private ResourceHelper rs = ResourceHelper.getInstance();

        private void createFilter() {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<UserTestModel.User> filtered = new ArrayList<>();
                    if (constraint == null || constraint.length() == 0) {
                        filtered.addAll(model.getFullUserList());
                    } else {
                        String query = constraint.toString().toLowerCase();
                        for (UserTestModel.User user : model.getFullUserList()) {
                            if (user.getEmail().toLowerCase().contains(query) || user.getFullName().toLowerCase().contains(query) || user.getOrg().toLowerCase().contains(query) || user.getOrgName().toLowerCase().contains(query)) {
                                filtered.add(user);
                            }
                        }
                    }
                    // Filtering builds a new list instead of editing the displayed one, because
                    // Filter runs this step off the main thread.
                    FilterResults results = new FilterResults();
                    results.values = filtered;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The displayed list is cleared and refilled in place, so getItemCount and
                    // onBindViewHolder, which read the same list, see the new contents after the
                    // notify call.
                    model.getUserList().clear();
                    model.getUserList().addAll((Collection<? extends UserTestModel.User>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_full_userlist, parent, false), false, true);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // The full name is bold and drawn in the primary color when the user is enabled, gray
            // otherwise. It is followed by the email, then the org with "j2m_" removed and
            // uppercased, then the org name in parentheses.
            UserTestModel.User user = model.getUserList().get(position);
            JSpanBuilder jSpanBuilderValue = new JSpanBuilder();
            jSpanBuilderValue.appendWithLineBreak(user.getFullName(), new ForegroundColorSpan(user.isEnabled() ? rs.colorPrimary : rs.colorGray), new AbsoluteSizeSpan(rs.dimenPrimary), new StyleSpan(Typeface.BOLD));
            jSpanBuilderValue.appendWithLineBreak(user.getEmail(), new ForegroundColorSpan(rs.colorBlack), new AbsoluteSizeSpan(rs.dimenSmall));
            jSpanBuilderValue.appendWithSpace(user.getOrg().replace("j2m_", "").toUpperCase(), new ForegroundColorSpan(rs.colorBlack), new AbsoluteSizeSpan(rs.dimenPrimary));
            jSpanBuilderValue.append("(" + user.getOrgName() + ")", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            holder.textView.setText(jSpanBuilderValue.build());

            // Tapping the row and the menu's test entry both open the same change dialog.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChangeDialog(user);
                }
            });

            holder.iv_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyle), view);
                    popupMenu.setGravity(Gravity.END);
                    Menu menu = popupMenu.getMenu();
                    menu.add(R.string.m_test_user).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            openChangeDialog(user);
                            return true;
                        }
                    });
                    menu.add(R.string.m_info).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Once authenticated, info is requested directly. Otherwise the
                            // password dialog comes first and requests the info itself on success.
                            if (model.authenticated) {
                                showLoading(true);
                                model.getUserInfo(user);
                            } else {
                                openLoginDialog(user);
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return model.getUserList().size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Swiping is disabled in every holder, but the swipe adapter still requires the layout
            // id.
            return R.id.swipe_layout;
        }
    }
}
