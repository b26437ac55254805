/*
 * Base for the app's full-screen dialogs. It builds the dialog, wires up a shared toolbar and
 * action menu, runs a loading indicator, and opens, hides and closes the sibling dialogs held by
 * the same parent fragment manager. When the view is created, it fetches the activity-scoped
 * WorkspaceModel and then calls the subclass hooks initViews, createModel and onWorkspaceLoaded in
 * that order; onDestroyView drops view references and calls clearViews. Image and video sharing
 * use one-shot LiveData observers that end loading and launch a send or view intent. All sibling
 * dialogs can be hidden together so the map shows while a feature is flashed or zoomed, and a
 * remembered hidden flag keeps a hidden dialog hidden across restarts.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.carto.vectorelements.VectorElement;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.WorkspaceModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.MainActivity;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementTableDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.LayerTreeDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentMoveDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.BaselayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.JFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.LayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageRecyclerView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JLoadingView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JVideoFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.SyncHelper;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also a FragmentResultListener, so a subclass can be registered for fragment results; the base
 * onFragmentResult does nothing.
 */
public abstract class JDialogFragment extends DialogFragment implements FragmentResultListener {

    /**
     * Looked up by id R.id.loading_view after initViews runs, and set to null in onDestroyView.
     * Every loading helper checks it for null, so calling them before the view exists or after it
     * is gone does nothing to the view.
     */
    protected JLoadingView loading_view;
    private Toolbar toolbar;
    private ActionMenuView actionMenuView;
    /**
     * Set to the parent fragment manager in onCreate. The dialogs this class opens, hides,
     * dismisses and notifies are the fragments in this manager, so they are siblings of this
     * dialog.
     */
    protected FragmentManager fragmentManager;
    /**
     * Created once in onCreate and kept as fields, so the same instances can be removed from
     * WorkspaceModel's LiveData once they have handled a result.
     */
    private Observer<JSharedFile> imageShareObserver;
    private Observer<JSharedFile> videoShareObserver;
    /**
     * Mirrors the last visibility passed to setLoadingViewVisible, even when there is no loading
     * view to change.
     */
    protected boolean loading = false;
    /**
     * Records whether the dialog was last hidden through toggleVisibility or setHidden. onStart
     * reads it to hide the dialog again after DialogFragment's own start logic shows it.
     */
    private final AtomicBoolean hidden = new AtomicBoolean(false);
    /**
     * Obtained from the activity's ViewModelProvider in onViewCreated, so every dialog in the same
     * activity shares one instance. It is null until then, so the share methods must not be called
     * before the view is created.
     */
    protected WorkspaceModel workspaceModel;
    /**
     * When true, this dialog is brought back by hideShowAllDialogs(false) even while the map is in
     * selection mode; dialogs without the flag stay hidden in that mode.
     */
    protected boolean selectDialog = false;

    public JDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getParentFragmentManager();
        // One-shot handler for an image share. LiveData delivers its current value to a newly
        // added observer, so the value is set back to null after use; the null check then skips
        // that reset and any stale value, and a later observe does not replay an old file.
        imageShareObserver = new Observer<JSharedFile>() {
            @Override
            public void onChanged(@Nullable JSharedFile jSharedFile) {
                if (jSharedFile != null) {
                    showLoading(false);
                    // Removed before acting, so each shareImage call gets exactly one callback;
                    // shareImage adds the observer again on its next call.
                    workspaceModel.imageShared.removeObserver(imageShareObserver);
                    workspaceModel.imageShared.setValue(null);
                    // A result with no file means loading failed: the user only sees a toast and
                    // no intent is started.
                    if (jSharedFile.getFile() == null) {
                        JToast.showToast(R.string.t_error_loading_file, false);
                    } else {
                        Uri pdfUri = JFileProvider.getUriForFile(getActivity(), JFileProvider.AUTHORITY, jSharedFile.getFile());
                        Intent intent = new Intent();
                        // Lets the app that receives the intent read the content URI produced by
                        // the file provider.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // SHARE mode sends the file through a system chooser as a JPEG stream; any
                        // other mode opens it for viewing with a generic image type.
                        if (jSharedFile.getMode() == JSharedFile.JShareMode.SHARE) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("image/jpg");
                            intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                            startActivity(Intent.createChooser(intent, null));
                        } else {
                            intent.setDataAndType(pdfUri, "image/*");
                            intent.setAction(Intent.ACTION_VIEW);
                            startActivity(intent);
                        }
                    }
                }
            }
        };
        // Same one-shot pattern as the image observer, but it listens on videoShared and uses
        // JVideoFileProvider with the mp4 type for both sending and viewing.
        videoShareObserver = new Observer<JSharedFile>() {
            @Override
            public void onChanged(JSharedFile jSharedFile) {
                if (jSharedFile != null) {
                    showLoading(false);
                    workspaceModel.videoShared.removeObserver(videoShareObserver);
                    workspaceModel.videoShared.setValue(null);
                    if (jSharedFile.getFile() == null) {
                        JToast.showToast(R.string.t_error_loading_file, false);
                    } else {
                        Uri pdfUri = JVideoFileProvider.getUriForFile(getActivity(), JFileProvider.AUTHORITY, jSharedFile.getFile());
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (jSharedFile.getMode() == JSharedFile.JShareMode.SHARE) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("video/mp4");
                            intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                            startActivity(Intent.createChooser(intent, null));
                        } else {
                            intent.setDataAndType(pdfUri, "video/mp4");
                            intent.setAction(Intent.ACTION_VIEW);
                            startActivity(intent);
                        }
                    }
                }
            }
        };
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Uses the full-screen dialog style. The system back key is routed to onCustomBackPressed,
        // the same handler as the toolbar's back arrow, so subclasses can change back behaviour in
        // one place.
        return new Dialog(getActivity(), R.style.JFullScreenDialogStyle) {
            @Override
            public void onBackPressed() {
                onCustomBackPressed();
            }
        };
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews runs first so the subclass layout is set up before the loading view is looked
        // up and shown.
        initViews(view);
        loading_view = view.findViewById(R.id.loading_view);
        showLoading(true);
        workspaceModel = new ViewModelProvider(requireActivity()).get(WorkspaceModel.class);
        // createModel runs before onWorkspaceLoaded, so any model a subclass creates in the hook
        // already exists when its loading logic starts. The loading indicator was switched on just
        // before, so the subclass must turn it off when done.
        createModel();
        onWorkspaceLoaded();
    }

    @Override
    public void onStart() {
        super.onStart();
        // DialogFragment shows its dialog during onStart, so a dialog that was hidden before a
        // stop would reappear without this check.
        if (hidden.get()) {
            getDialog().hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Hides all sibling dialogs first so the map is visible, then flashes the element. A
     * JComponent is turned into a flash element by GeometryHelper, a JVectorElement passes its
     * wrapped VectorElement through unchanged, and a plain VectorElement is converted by
     * GeometryHelper. Any other type hides the dialogs without flashing anything.
     */
    public void flashFeature(Object element) {
        hideShowAllDialogs(true);
        if (element instanceof JComponent) {
            getMapFragment().flashFeature(GeometryHelper.getFlashElement((JComponent) element), this);
        } else if (element instanceof JVectorElement) {
            getMapFragment().flashFeature(((JVectorElement) element).getVectorElement(), this);
        } else if (element instanceof VectorElement) {
            getMapFragment().flashFeature(GeometryHelper.getFlashElement((VectorElement) element), this);
        }
    }

    /**
     * Hides the dialogs and zooms the map to the geometry that GeometryHelper reads from the
     * component. Non-JComponent arguments only hide the dialogs.
     */
    protected void zoomFeature(Object element) {
        hideShowAllDialogs(true);
        if (element instanceof JComponent) {
            getMapFragment().zoomToGeometry(GeometryHelper.getGeometryFromWkt((JComponent) element));
        }
    }

    /**
     * requireActivity throws if the fragment is detached, and the cast requires the host to be
     * MainActivity.
     */
    protected MapFragment getMapFragment() {
        return (MapFragment) ((MainActivity) requireActivity()).getFragment(MapFragment.class);
    }

    /**
     * Searches the activity's own fragment manager, not the parent one. It returns whichever of
     * the two list fragments comes first in that list, or null when neither is present.
     */
    protected JFragment getLayerListFragment() {
        for (Fragment fragment : requireActivity().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LayerListFragment) {
                return (LayerListFragment) fragment;
            } else if (fragment instanceof BaselayerListFragment) {
                return (BaselayerListFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Every JDialogFragment in the parent manager is affected, this one included. In selection
     * mode, hiding hides them all, but showing restores only those with selectDialog set. For
     * example, with a list dialog and a flagged select dialog open, hide(true) hides both and
     * hide(false) shows only the select dialog. Outside selection mode, both directions apply to
     * all of them.
     */
    public void hideShowAllDialogs(boolean hide) {
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (getMapFragment().getMapModel().isSelectionMode()) {
            if (hide) {
                for (Fragment fragment : fragmentList) {
                    if (fragment instanceof JDialogFragment) {
                        ((JDialogFragment) fragment).toggleVisibility(!hide);
                    }
                }
            } else {
                for (Fragment fragment : fragmentList) {
                    if (fragment instanceof JDialogFragment) {
                        JDialogFragment dialog = (JDialogFragment) fragment;
                        if (dialog.selectDialog) {
                            dialog.toggleVisibility(!hide);
                        }
                    }
                }
            }
        } else {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof JDialogFragment) {
                    ((JDialogFragment) fragment).toggleVisibility(!hide);
                }
            }
        }
    }

    /**
     * Variant that ignores selection mode. When handleEls is true, it first dismisses the earliest
     * fragment in the manager if that fragment is an ElementListDialog, and then toggles every
     * JDialogFragment.
     */
    public void hideShowAllDialogs(boolean hide, boolean handleEls) {
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (handleEls) {
            // Only index 0 is checked, so an ElementListDialog further down the list is not
            // dismissed here.
            Fragment frag = fragmentList.get(0);
            if (frag instanceof ElementListDialog) {
                ((ElementListDialog) frag).dismiss();
            }
        }
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof JDialogFragment) {
                ((JDialogFragment) fragment).toggleVisibility(!hide);
            }
        }
    }

    /**
     * Dismisses every JDialogFragment in the parent manager, including this one.
     */
    public void closeAllDialogs() {
        List<Fragment> fragmentList = fragmentManager.getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof JDialogFragment) {
                ((JDialogFragment) fragment).dismiss();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references stops the fragment from holding views after its view is
        // destroyed; the helpers that use them check for null.
        loading_view = null;
        toolbar = null;
        actionMenuView = null;
        clearViews();
    }

    /**
     * Stores the hidden state before changing the dialog, so a later onStart keeps the same state.
     */
    public void toggleVisibility(boolean visible) {
        hidden.set(!visible);
        if (visible) {
            getDialog().show();
        } else {
            getDialog().hide();
        }
    }

    protected abstract void initViews(View view);

    protected abstract void clearViews();

    protected abstract void onWorkspaceLoaded();

    /**
     * Optional hook that runs just before onWorkspaceLoaded; it is empty by default.
     */
    protected void createModel() {
    }

    private void setLoadingViewVisible(boolean show) {
        loading = show;
        if (loading_view != null) {
            loading_view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the model's toast messages. A true second value also ends the loading indicator.
     */
    protected void observeToastMessage(JViewModel model) {
        // The observer is tied to this fragment's lifecycle, so it stops when the fragment is
        // destroyed.
        model.toastMessage.observe(this, toastMessage -> {
            if (toastMessage != null) {
                JToast.showToast(toastMessage.first, false);
                if (toastMessage.second) {
                    showLoading(false);
                }
                // Cleared after showing, so the same message is not shown again when the LiveData
                // redelivers its value to an observer that becomes active again.
                model.toastMessage.setValue(null);
            }
        });
    }

    protected void showLoading(boolean visible) {
        setLoadingViewVisible(visible);
    }

    /**
     * The text is replaced even when visible is false, so the next plain showLoading(true) shows
     * this text rather than an earlier one.
     */
    protected void showLoading(boolean visible, int text_id) {
        if (loading_view != null) {
            loading_view.setText(getString(text_id));
        }
        setLoadingViewVisible(visible);
    }

    protected void showLoading(boolean visible, String text) {
        if (loading_view != null) {
            loading_view.setText(text);
        }
        setLoadingViewVisible(visible);

    }

    protected void removeLoading() {
        setLoadingViewVisible(false);
    }

    /**
     * Does nothing when the layout has no toolbar view, and the later title and menu helpers then
     * see a null toolbar. A null subtitle becomes an empty string, which clears any earlier
     * subtitle. Unlike the other toolbar initialisers, this one adds no long-press sync action.
     */
    public void initToolbar(String title, String subtitle) {
        toolbar = getView().findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        toolbar.setTitle(title);
        toolbar.setSubtitle(subtitle == null ? "" : subtitle);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCustomBackPressed();
            }
        });
    }

    public void initSplitToolbar(int resID) {
        toolbar = getView().findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        // A string resource holding "title;subtitle" fills both lines. For example, "Jobs;Area 4"
        // gives the title "Jobs" and the subtitle "Area 4". A value without ';' sets only the
        // title, and any text after a second ';' is ignored.
        String[] title = getString(resID).split(";");
        toolbar.setTitle(title[0]);
        if (title.length > 1) {
            toolbar.setSubtitle(title[1]);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCustomBackPressed();
            }
        });
        // Long-pressing the toolbar starts a data sync of the current workspace project.
        toolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SyncHelper.startDataSync(JWorkspace.getInstance().getProjectName());
                return true;
            }
        });
    }

    /**
     * Passing -1 as the subtitle resource means the subtitle is left untouched.
     */
    public void initToolbar(int resID) {
        initToolbar(resID, -1);
    }

    public void initToolbar(int resIDTitle, int resIDSub) {
        toolbar = getView().findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        // -1 is used as the "no resource" marker for both title and subtitle, so neither is
        // changed when it is passed.
        if (resIDTitle != -1) {
            toolbar.setTitle(resIDTitle);
        }
        if (resIDSub != -1) {
            toolbar.setSubtitle(resIDSub);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCustomBackPressed();
            }
        });
        toolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SyncHelper.startDataSync(JWorkspace.getInstance().getProjectName());
                return true;
            }
        });
    }

    /**
     * Null titles are replaced with an empty string so the toolbar is cleared rather than keeping
     * old text.
     */
    protected void setToolbarTitle(CharSequence title) {
        if (toolbar != null) {
            toolbar.setTitle(title == null ? "" : title);
        }
    }

    protected void setToolbarSubtitle(CharSequence subtitle) {
        if (toolbar != null) {
            toolbar.setSubtitle(subtitle == null ? "" : subtitle);
        }
    }

    /**
     * Inflates the menu into the dialog's own ActionMenuView, which is not the activity's options
     * menu. Each item is therefore wired to call this fragment's onOptionsItemSelected, and the
     * listener returns true so the click counts as handled. showPoint only sets whether the menu
     * bar is visible.
     */
    protected void initActionMenu(int menuRes, boolean showPoint) {
        actionMenuView = getView().findViewById(R.id.actionMenu);
        if (actionMenuView != null) {
            if (showPoint) {
                actionMenuView.setVisibility(View.VISIBLE);
            } else {
                actionMenuView.setVisibility(View.GONE);
            }
            Menu menu = actionMenuView.getMenu();
            getActivity().getMenuInflater().inflate(menuRes, menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Items that have a submenu get no listener themselves, so tapping them still
                // opens the submenu. Only their children are wired, and only one level of nesting
                // is handled.
                if (item.hasSubMenu()) {
                    SubMenu subMenu = item.getSubMenu();
                    for (int j = 0; j < subMenu.size(); j++) {
                        MenuItem subMenuItem = subMenu.getItem(j);
                        subMenuItem.setOnMenuItemClickListener(item1 -> {
                            onOptionsItemSelected(item1);
                            return true;
                        });
                    }
                } else {
                    MenuItem menuItem = menu.getItem(i);
                    menuItem.setOnMenuItemClickListener(item1 -> {
                        onOptionsItemSelected(item1);
                        return true;
                    });
                }
            }
        }
    }

    /**
     * Adds an item by title only and appends it after the inflated items. On click it calls the
     * callback with a null view and the new item. It does nothing if initActionMenu has not found
     * an action menu.
     */
    public void addMenuItem(String title, boolean visible, JViewMenuCallback callback) {
        if (actionMenuView != null) {
            MenuItem item = actionMenuView.getMenu().add(title);
            item.setVisible(visible);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    callback.onClick(null, item);
                    return true;
                }
            });
        }
    }

    public MenuItem getMenuItem(int id) {
        if (actionMenuView != null) {
            Menu menu = actionMenuView.getMenu();
            return menu.findItem(id);
        }
        return null;
    }

    protected void showHideActionMenu(boolean visible) {
        if (actionMenuView != null) {
            if (visible) {
                actionMenuView.setVisibility(View.VISIBLE);
            } else {
                actionMenuView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scans only top-level items and stops at the first matching id. The item is disabled as well
     * as hidden, so it cannot be triggered while it is invisible.
     */
    protected void showHideMenuItem(int menItemId, boolean visible) {
        if (actionMenuView != null) {
            Menu menu = actionMenuView.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == menItemId) {
                    item.setEnabled(visible);
                    item.setVisible(visible);
                    break;
                }
            }
        }
    }

    public void showHideView(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * mutate() gives this icon its own drawable state, so the tint does not spread to other uses
     * of the same drawable resource. icon_color is a color resource id, resolved through the
     * activity.
     */
    protected void setOverFlowIconColor(int icon_color) {
        if (actionMenuView != null) {
            Drawable overflowicon = actionMenuView.getOverflowIcon();
            if (overflowicon != null) {
                overflowicon = overflowicon.mutate();
                overflowicon.setTint(getActivity().getColor(icon_color));
                actionMenuView.setOverflowIcon(overflowicon);
            }
        }
    }

    /**
     * Only records the flag and leaves the dialog alone; the dialog is hidden again at the next
     * onStart if the flag is true.
     */
    public void setHidden(boolean isHidden) {
        hidden.set(isHidden);
    }

    /**
     * Colors the whole title by wrapping it in a span from index 0 to its length. The item's
     * existing title text is kept.
     */
    protected void setMenuItemTexctColor(MenuItem item, int color) {
        if (actionMenuView != null) {
            SpannableString s = new SpannableString(item.getTitle());
            s.setSpan(new ForegroundColorSpan(getActivity().getColor(color)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(s);
        }
    }

    /**
     * Same coloring, found by id among the top-level items only. The first match is used.
     */
    protected void setMenuItemTexctColor(int menItemId, int color) {
        if (actionMenuView != null) {
            Menu menu = actionMenuView.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == menItemId) {
                    SpannableString s = new SpannableString(item.getTitle());
                    s.setSpan(new ForegroundColorSpan(getActivity().getColor(color)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    item.setTitle(s);
                    break;
                }
            }
        }
    }

    /**
     * No-op by default.
     */
    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {

    }

    /**
     * No-op by default; callers can pass any object to ask a dialog to refresh itself.
     */
    public void refresh(Object object) {

    }

    public void shareImage(String mediaId, String name, JSharedFile.JShareMode mode) {
        showLoading(true);
        // The observer is attached before the request is made, so a result posted by the model
        // cannot arrive without an observer listening.
        workspaceModel.imageShared.observe(JDialogFragment.this, imageShareObserver);
        workspaceModel.shareImage(mediaId, name, mode);
    }

    /**
     * Same flow as the two-argument share, but with an explicit project and file name passed to
     * the model.
     */
    public void shareImage(String mediaId, String projectName, String fileName, JSharedFile.JShareMode mode) {
        showLoading(true);
        workspaceModel.imageShared.observe(JDialogFragment.this, imageShareObserver);
        workspaceModel.shareImage(mediaId, projectName, fileName, mode);
    }

    /**
     * Only one video share signature exists here; the result arrives through videoShareObserver.
     */
    public void shareVideo(String mediaId, String name, JSharedFile.JShareMode mode) {
        showLoading(true);
        workspaceModel.videoShared.observe(JDialogFragment.this, videoShareObserver);
        workspaceModel.shareVideo(mediaId, name, mode);
    }

    /**
     * The list openers first call removeFragments to trim a stack of info dialogs, then show the
     * new dialog tagged with its class name. The info-dialog openers below skip that trimming.
     */
    protected void openImageListDialog(String error, String geometry) {
        removeFragments();
        ImageListDialog dialog = ImageListDialog.getDialog(error, geometry);
        dialog.show(fragmentManager, ImageListDialog.class.getName());
    }

    protected void openImageListDialog(String error, String geometry, JVectorElement element) {
        removeFragments();
        ImageListDialog dialog = ImageListDialog.getDialog(error, geometry, element);
        dialog.show(fragmentManager, ImageListDialog.class.getName());
    }

    protected void openVideoListDialog(String error, String geometry) {
        removeFragments();
        VideoListDialog dialog = VideoListDialog.getDialog(error, geometry);
        dialog.show(fragmentManager, VideoListDialog.class.getName());
    }

    protected void openPointListDialog(String error, String geometry) {
        removeFragments();
        PointListDialog dialog = PointListDialog.getDialog(error, geometry);
        dialog.show(fragmentManager, PointListDialog.class.getName());
    }

    protected void openTaskListDialog(String job_id) {
        removeFragments();
        TaskListDialog dialog = TaskListDialog.getDialog(job_id);
        dialog.show(fragmentManager, TaskListDialog.class.getName());
    }

    protected void openJobListDialog() {
        removeFragments();
        JobListDialog dialog = new JobListDialog();
        dialog.show(fragmentManager, JobListDialog.class.getName());
    }

    /**
     * Walks the fragment list from the end, so it returns the most recently added
     * ElementTableDialog, or null if none is open.
     */
    protected ElementTableDialog getLastTableDialog() {
        List<Fragment> fragmentList = fragmentManager.getFragments();
        ListIterator<Fragment> iterator = fragmentList.listIterator(fragmentList.size());
        while (iterator.hasPrevious()) {
            Fragment fragment = iterator.previous();
            if (fragment instanceof ElementTableDialog) {
                return (ElementTableDialog) fragment;
            }
        }
        return null;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    protected void openElementTableDialog(JTableConfig config) {
        // The check looks the dialog up by the class-name tag that every show call here uses.
        if (hasDialogOpen(ElementTableDialog.class)) {
            List<Fragment> fragmentList = fragmentManager.getFragments();
            ListIterator<Fragment> iterator = fragmentList.listIterator(fragmentList.size());
            while (iterator.hasPrevious()) {
                Fragment fragment = iterator.previous();
                if (fragment instanceof JDialogFragment) {
                    if (fragment instanceof LayerTreeDialog || fragment instanceof ElementListDialog) {
                        break;
                    } else if (fragment instanceof ElementTableDialog) {
                        continue;
                    } else {
                        break;
                    }
                } else {
                    continue;
                }
            }
        }
        // A new table dialog is shown every time, whether or not another ElementTableDialog is
        // already open.
        ElementTableDialog dialog = ElementTableDialog.getDialog(config);
        dialog.show(fragmentManager, ElementTableDialog.class.getName());
    }

    protected void openImageInfoDialog(String id) {
        ImageInfoDialog dialog = ImageInfoDialog.getDialog(id);
        dialog.show(fragmentManager, ImageInfoDialog.class.getName());
    }

    protected void openVideoInfoDialog(String id) {
        VideoInfoDialog dialog = VideoInfoDialog.getDialog(id);
        dialog.show(fragmentManager, VideoInfoDialog.class.getName());
    }

    protected void openPointInfoDialog(String id) {
        PointInfoDialog dialog = PointInfoDialog.getDialog(id);
        dialog.show(fragmentManager, PointInfoDialog.class.getName());
    }

    protected void openTaskInfoDialog(String id) {
        TaskInfoDialog dialog = TaskInfoDialog.getDialog(id);
        dialog.show(fragmentManager, TaskInfoDialog.class.getName());
    }

    protected void openJobInfoDialog(String id) {
        JobInfoDialog dialog = JobInfoDialog.getDialog(id);
        dialog.show(fragmentManager, JobInfoDialog.class.getName());
    }

    /**
     * Moving is refused while a data sync runs. The toast names the component type, taken from
     * getComponentName.
     */
    protected void openMoveDialog(JComponent component) {
        if (JApplication.isDataSyncRunning()) {
            JToast.showToast(getString(R.string.t_can_not_move_placeholder_sync_running, getComponentName(component)), false);
        } else {
            ComponentMoveDialog dialog = ComponentMoveDialog.getDialog(component);
            dialog.show(fragmentManager, ComponentMoveDialog.class.getName());
        }
    }

    /**
     * Like openMoveDialog, deletion is blocked during a sync. Otherwise the callback is handed to
     * the delete dialog.
     */
    protected void openDeleteDialog(JComponent component, ComponentDeleteDialog.JDeleteCallback callback) {
        if (JApplication.isDataSyncRunning()) {
            JToast.showToast(getString(R.string.t_can_not_delete_placeholder_sync_running, getComponentName(component)), false);
        } else {
            ComponentDeleteDialog dialog = ComponentDeleteDialog.getDialog(component, callback);
            dialog.show(fragmentManager, ComponentDeleteDialog.class.getName());
        }
    }

    /**
     * Sends the changed media id to every fragment in the parent manager that implements the image
     * listener, whether or not it is a dialog.
     */
    protected void onImageChanged(String mediaId) {
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof JImageRecyclerView.JImageListener) {
                ((JImageRecyclerView.JImageListener) fragment).onImageChanged(mediaId);
            }
        }
    }

    /**
     * Returns a localized type name for the known component types. Any other type, or null, gives
     * an empty string, which leaves that part of the sync toast blank.
     */
    protected String getComponentName(JComponent jComponent) {
        if (jComponent instanceof JImage) {
            return getString(R.string.Image);
        } else if (jComponent instanceof JVideo) {
            return getString(R.string.Video);
        } else if (jComponent instanceof JPoint) {
            return getString(R.string.Point);
        } else if (jComponent instanceof JTask) {
            return getString(R.string.Task);
        } else if (jComponent instanceof JJob) {
            return getString(R.string.n_job);
        }
        return "";
    }

    /**
     * Works only for fragments shown with their class name as the tag, which is the convention
     * every opener here follows.
     */
    protected boolean hasDialogOpen(Class<?> dialog) {
        Fragment fragment = fragmentManager.findFragmentByTag(dialog.getName());
        return fragment != null;
    }

    /**
     * Runs only when the parent manager holds at least three fragments and the last two are both
     * JInfoDialog instances. It then dismisses every JDialogFragment listed before the last one.
     * For example, [list, info A, info B] dismisses the list and info A and keeps info B, so
     * chained info dialogs do not pile up when a new list dialog opens.
     */
    protected void removeFragments() {
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList.size() < 3) return;
        Fragment last1 = fragmentList.get(fragmentList.size() - 1);
        Fragment last2 = fragmentList.get(fragmentList.size() - 2);
        if (last1 instanceof JInfoDialog && last2 instanceof JInfoDialog) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof JDialogFragment) {
                    if (fragment == last1) {
                        break;
                    }
                    JDialogFragment dialog = (JDialogFragment) fragment;
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * The default back action closes only this dialog. It is reached from both the system back key
     * and the toolbar's back arrow.
     */
    protected void onCustomBackPressed() {
        dismiss();
    }

    /**
     * Broadcasts the new filter to every OnJComponentListener in the parent manager, and also to
     * the parent fragment when it is a MapFragment.
     */
    public void notifyComponentFilterChanged(String filter) {
        List<Fragment> fragmentList = fragmentManager.getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof OnJComponentListener) {
                ((OnJComponentListener) fragment).onFilterChanged(filter);
            }
        }
        if (getParentFragment() != null && getParentFragment() instanceof MapFragment) {
            ((OnJComponentListener) getParentFragment()).onFilterChanged(filter);
        }
    }

    public boolean isSelectDialog() {
        return selectDialog;
    }

    /**
     * A null-returning alternative to the cast in getMapFragment, for use when the host may not be
     * MainActivity or the fragment may be detached.
     */
    protected MainActivity getMainActivity() {
        if (getActivity() instanceof MainActivity) {
            return (MainActivity) getActivity();
        }
        return null;
    }

}
