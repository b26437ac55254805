/*
 * Base class for the app's screens, driving a fixed setup order in onViewCreated. It registers a
 * back handler, finds the loading view, calls initViews, shows loading, fetches the
 * activity-scoped WorkspaceModel, then calls createModel and onWorkspaceLoaded. Subclasses
 * implement these hooks and clearViews, which onDestroyView calls after dropping the base class's
 * own view references. Action menu clicks go to onOptionsItemSelected, and the toolbar's
 * navigation button and system back go to onCustomBackPressed.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.WorkspaceModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.MainActivity;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JLoadingView;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class JFragment extends Fragment {

    /**
     * Loading State of the Fragment
     */
    protected boolean loading;

    /**
     * Toolbar that gets initialized via initToolbar()
     */
    private Toolbar toolbar;
    /**
     * Set by either initActionMenu overload and read by getMenuItem, showHideActionMenu and
     * showHideMenuItem. It is null before that and after onDestroyView, and those methods then do
     * nothing or return null.
     */
    private ActionMenuView actionMenuView;

    /**
     * FragmentManager for dialog display
     */
    protected FragmentManager fragmentManager;

    /**
     * Global shared WorkspaceModel and JWorkspace objects
     */
    protected WorkspaceModel workspaceModel;
    protected JWorkspace jWorkspace;

    /**
     * Fragment loading view
     */
    protected JLoadingView loading_view;

    //Back press fail safe
    private final AtomicBoolean backPressed = new AtomicBoolean(false);

    //Share video observer
    private Observer<JSharedFile> videoShareObserver;
    private Observer<JSharedFile> imageShareObserver;

    /**
     * Constructor
     */

    public JFragment() {
        loading = false;
    }

    /**
     * After the first system back press the callback ignores further presses until this resets the
     * flag. A subclass whose onCustomBackPressed stays on screen must call it for back to work
     * again.
     */
    public void resetBackPressed() {
        this.backPressed.set(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // initViews runs before any model exists, and createModel runs before onWorkspaceLoaded so
        // subclasses can observe their model there.
        super.onViewCreated(view, savedInstanceState);

        // FragmentManager für Dialog-Navigation
        fragmentManager = getChildFragmentManager();

        //add on back pressed listener
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback is bound to the view lifecycle owner and is dropped with the view.
                // The flag lets only one of several quick back presses reach onCustomBackPressed.
                if(!backPressed.get()){
                    backPressed.set(true);
                    onCustomBackPressed();
                }
            }
        });

        //get loading view
        loading_view = view.findViewById(R.id.loading_view);

        //initViews
        initViews(view);

        //get workspace model
        showLoading(true);
        // Scoped to the activity, so every fragment of that activity shares one WorkspaceModel
        // instance.
        workspaceModel = new ViewModelProvider(getActivity()).get(WorkspaceModel.class);

        //create model
        createModel();

        //continue process
        onWorkspaceLoaded();
    }

    /**
     * Optional hook with no default work; subclasses that need a ViewModel create it here before
     * onWorkspaceLoaded.
     */
    protected void createModel(){ }

    @Override
    public void onDestroyView() {
        // View references are cleared here because the fragment instance can outlive its view, for
        // example on the back stack.
        super.onDestroyView();

        //clear loading view
        loading_view = null;

        //clear toolbar
        toolbar = null;

        //clear action menu
        actionMenuView = null;

        //clear fragment views
        clearViews();
    }

    /**
     * Loading View Controls
     */

    private void setLoadingViewVisible(boolean visible){
        loading_view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Changes only visibility and keeps the current text. It is a no-op once the view has been
     * destroyed.
     */
    protected void showLoading(boolean visible) {
        if(loading_view != null) setLoadingViewVisible(visible);
    }

    /**
     * Sets the text before the visibility, so a newly shown loading view displays the new message
     * straight away.
     */
    protected void showLoading(boolean visible, int txtId) {
        if(loading_view != null) {
            loading_view.setText(getString(txtId));
            setLoadingViewVisible(visible);
        }
    }

    /**
     * Same effect as showLoading(false).
     */
    protected void removeLoading(){
        if(loading_view != null) loading_view.setVisibility(View.GONE);
    }

    /**
     * Toolbar Controls
     */

    public void initToolbar(int titleId) {
        // -1 as the message id means no subtitle.
        initToolbar(titleId, -1);
    }

    /**
     * Either id as -1 is skipped. It calls getView, so it must run after the view exists, for
     * example from initViews. A layout without R.id.toolbar returns without changes.
     */
    public void initToolbar(int titleId, int messageId) {

        //Get toolbar view
        toolbar = getView().findViewById(R.id.toolbar);
        if (toolbar == null) return;

        //Title
        if(titleId != -1) toolbar.setTitle(titleId);

        //Message
        if(messageId != -1) toolbar.setSubtitle(messageId);

        //Back pressed button listener
        toolbar.setNavigationIcon(R.drawable.ic_back_white);
        // Calls onCustomBackPressed directly, without the backPressed flag that guards system back
        // presses.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCustomBackPressed();
            }
        });
    }

    protected void setToolbarSubtitle(CharSequence subtitle) {
        if (toolbar != null) {
            toolbar.setSubtitle(subtitle == null ? "" : subtitle);
        }
    }

    /**
     * Action Menu Controls
     */

    protected void initActionMenu(int actionMenuResId, int menuResId, boolean visible) {

        //get actionMenuView
        actionMenuView = getView().findViewById(actionMenuResId);
        // Visibility is set before inflating, so a menu inflated hidden shows nothing until
        // showHideActionMenu(true).
        if (actionMenuView != null) {
            //show or hide action menu
            if(visible) actionMenuView.setVisibility(View.VISIBLE);
            else actionMenuView.setVisibility(View.GONE);

            //set menu
            Menu menu = actionMenuView.getMenu();
            getActivity().getMenuInflater().inflate(menuResId, menu);


            // Listeners are set on top-level items only and return whatever onOptionsItemSelected
            // returns.
            for(int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        return onOptionsItemSelected(menuItem);
                    }
                });
            }

        }
    }

    /**
     * Same as the overload above but with the fixed R.id.actionMenu view. Its listeners report
     * every click as handled, whatever onOptionsItemSelected returns.
     */
    protected void initActionMenu(int menuResId, boolean visible) {

        //get actionMenuView
        actionMenuView = getView().findViewById(R.id.actionMenu);
        if (actionMenuView != null) {
            //show or hide action menu
            if(visible) actionMenuView.setVisibility(View.VISIBLE);
            else actionMenuView.setVisibility(View.GONE);

            //set menu
            Menu menu = actionMenuView.getMenu();
            getActivity().getMenuInflater().inflate(menuResId, menu);


            for(int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setOnMenuItemClickListener(item -> {
                    onOptionsItemSelected(item);
                    return true;
                });
            }

        }
    }

    /**
     * Returns null when no action menu was found or after the view is destroyed.
     */
    public MenuItem getMenuItem(int menuItemId){
        if(actionMenuView != null){
            return actionMenuView.getMenu().findItem(menuItemId);
        }
        return null;
    }

    protected void showHideActionMenu(boolean visible){
        if(actionMenuView != null) {
            if(visible) actionMenuView.setVisibility(View.VISIBLE);
            else actionMenuView.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the first top-level item with this id. Hiding also disables the item so it
     * cannot fire.
     */
    protected void showHideMenuItem(int menuItemId, boolean visible){
        if(actionMenuView != null) {
            Menu menu = actionMenuView.getMenu();
            for(int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if(item.getItemId() == menuItemId) {
                    item.setEnabled(visible);
                    item.setVisible(visible);
                    return;
                }
            }
        }
    }


    /**
     * Change visibility of a view
     *
     * @param view
     * @param visible
     */
    public void showHideView(View view, boolean visible){
        if(view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Needs fragmentManager, which is set in onViewCreated. Only JDialogFragment children are
     * affected, and each receives the negation of visible.
     */
    public void hideShowAllDialogs(boolean visible) {

        //hide or show all dialog fragments
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof JDialogFragment) {
                ((JDialogFragment) fragment).toggleVisibility(!visible);
            }
        }
    }

    /**
     * By default it hands back handling to the activity. Subclasses override it to save first or
     * to stay on screen.
     */
    public void onCustomBackPressed(){
        getActivity().onBackPressed();
    }

    /**
     * Returns null when hosted by another activity; requireActivity throws if the fragment is not
     * attached.
     */
    protected MainActivity getMainActivity(){
        if(requireActivity() instanceof MainActivity){
            return (MainActivity) requireActivity();
        }
        return null;
    }

    /**
     * Walks the child fragments from the end of the list to the start. It returns the
     * JDialogFragment nearest the end, or null if there is none.
     */
    public JDialogFragment getTopMostDialogFragment() {
        List<Fragment> fragments = fragmentManager.getFragments();
        ListIterator<Fragment> it = fragments.listIterator(fragments.size());

        while(it.hasPrevious()) {
            Fragment previous = it.previous();
            if(previous instanceof JDialogFragment){
                return (JDialogFragment) previous;
            }
        }

        return null;
    }

    /**
     * InitViews and ClearViews
     */

    /**
     * Initialize all views of the fragment
     * @param view
     */
    protected abstract void initViews(View view);

    /**
     * Clear all reference to the views, to free memory
     */
    protected abstract void clearViews();

    /**
     * Continue the process as soon as the workspaces have been loaded
     */
    protected abstract void onWorkspaceLoaded();
}
