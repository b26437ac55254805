/*
 * Builds Material alert dialogs in the app's dialog style, with a custom title view that holds a
 * Toolbar and an ActionMenuView. The constructor inflates that title view once and keeps both
 * widgets. The title and subtitle setters write into the toolbar instead of the builder's built-in
 * title. create() builds the dialog and then, while hasNavigation is set (it starts true), makes
 * the toolbar's navigation click dismiss that dialog. An action menu can be inflated into the
 * title view, and its item clicks are forwarded to a callback.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;

/**
 * Builder for a AlertDialog
 *
 * supports a custom dialog TitleView;
 */
public class JAlertDialogBuilder extends MaterialAlertDialogBuilder  {

    private final Toolbar toolbar;
    private final ActionMenuView actionMenuView;
    private boolean hasNavigation = true;
    public JAlertDialogBuilder(@NonNull Context context) {
        super(context,R.style.JAlertDialogStyle);
        // The title view is inflated with no parent and then handed to setCustomTitle. Both widget
        // lookups below run once here, so every setter works on these same instances.
        View customTitle = LayoutInflater.from(context).inflate(R.layout.j_view_dialogtitle,null);
        this.setCustomTitle(customTitle);
        toolbar = customTitle.findViewById(R.id.toolbar);
        actionMenuView = customTitle.findViewById(R.id.actionMenu);
    }
    @Override
    public MaterialAlertDialogBuilder setView(@Nullable View view) {
      return super.setView(view);
    }



    /**
     * Both ids are string resources. The subtitle id goes through setTitleSubtitle(int), which
     * resolves it and applies it to the toolbar.
     */
    public MaterialAlertDialogBuilder setTitle(int id,int subtitle) {
        toolbar.setTitle(getContext().getResources().getString(id));
        this.setTitleSubtitle(subtitle);
        return this;
    }

    @Override
    public MaterialAlertDialogBuilder setTitle(@Nullable CharSequence text) {
        toolbar.setTitle(text);
        return this;
    }

    @Override
    public MaterialAlertDialogBuilder setTitle(@StringRes int text) {
        toolbar.setTitle(getContext().getResources().getString(text));
        return this;
    }
    public AlertDialog.Builder setTitleSubtitle(CharSequence charSequence) {
        this.toolbar.setSubtitle(charSequence);
        return this;
    }

    public AlertDialog.Builder setTitleSubtitle(int id) {
        this.toolbar.setSubtitle(getContext().getResources().getString(id));
        return this;
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // The listener captures the dialog just created, so each create() call wires the button to
        // dismiss its own dialog. The button only has a visible target once initToolbar() has set
        // the navigation icon.
        if(this.hasNavigation)
            toolbar.setNavigationOnClickListener(view -> {
                dialog.dismiss();
            });
        return dialog;
    }
    public  void initToolbar(String toolbarTitle, @Nullable String subtitle) {
        this.hasNavigation = true;
    }

    public void initToolbar() {
        this.hasNavigation = true;
        toolbar.setNavigationIcon(R.drawable.ic_back_white);
    }

    /**
     * The visibility flag only shows or hides the view. The menu resource is inflated either way,
     * and inflate adds its items to whatever the menu already holds.
     */
    protected void initActionMenu(int menuRessource, boolean show, JViewMenuCallback cb) {
        if(this.actionMenuView!=null) {
            if (show)
                this.actionMenuView.setVisibility(View.VISIBLE);
            else
                this.actionMenuView.setVisibility(View.GONE);

            Menu menu =this.actionMenuView.getMenu();
            MenuInflater menuInflater = new MenuInflater(getContext());
            menuInflater.inflate(menuRessource,menu);

            for(int i = 0; i<=menu.size()-1;i++) {
                // Each item click calls the callback with a null view and the clicked item, and
                // returns true to mark the click as handled.
                menu.getItem(i).setOnMenuItemClickListener(item -> {
                    cb.onClick(null,item);
                    return true;
                });
            }
        }
    }
}
