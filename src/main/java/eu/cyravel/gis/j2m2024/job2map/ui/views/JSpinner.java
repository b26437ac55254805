/*
 * A labelled drop-down field: tapping the bar opens a dialog that lists the entries of a
 * JSpinnerAdapter, and a chosen entry's text, plus its icon when the adapter has a spinner config,
 * is shown in the bar. setAdapter must run before the dialog can open, and it hands this view to
 * the adapter through bindSpinner. setSelectedPosition updates the bar, closes the dialog and then
 * calls the item listener. An optional checkbox shows or hides the bar, and two action menus
 * beside it carry extra actions that setEnabled hides and restores.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnCheckedChangeListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;

/**
 * The dialog is built lazily and cached in alertDialog. setAdapter and setSetNullable reset it to
 * null, so the next tap rebuilds it with the new adapter or clear action.
 */
public class JSpinner<T> extends LinearLayout implements View.OnClickListener {
    /**
     * When true, the built dialog gets a clear action that resets the selection to null. It is
     * read only while the dialog is being built.
     */
    private boolean nullable = false;
    private int lastStateLeft = View.GONE;
    private int lastStateRight = View.GONE;
    private CheckBox checkBox;
    private TextView tv_title;
    /**
     * Null until something is selected, and null again after a clear. setSelectedObject(null) also
     * puts the adapter title back into the bar.
     */
    private JSpinnerItem selectedItem;
    private TextView tv_text;
    private ConstraintLayout cl_spinner;
    private RecyclerView recyclerView;
    private ImageView iv_dropdown;
    private JOnCheckedChangeListener onChangListener;
    /**
     * Set only when the adapter is searchable. On a reopen it is used to reapply the current
     * query, and when it is null an empty filter is applied instead.
     */
    private JSearchView sv_search;
    protected AlertDialog alertDialog;
    protected JSpinnerAdapter adapter;
    private JOnItemSelectListener onItemSelectListener;
    private ImageView iv_icon;
    private ActionMenuView am_left;

    public JSpinner(Context context) {
        super(context);
        init(null);
    }

    public JSpinner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JSpinner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public JSpinner(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Inflates the layout into this view and looks up the children before reading attributes,
     * because the attribute branch writes into them. Without attributes the marker icon is hidden
     * and the checkbox keeps its layout default.
     */
    public void init(@Nullable AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_spinner, this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_dropdown = (ImageView) findViewById(R.id.iv_dropdown);
        cl_spinner = (ConstraintLayout) findViewById(R.id.cl_spinner);
        tv_text = (TextView) findViewById(R.id.tv_text);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        am_left = (ActionMenuView) findViewById(R.id.actionMenuLeft);
        am_right = (ActionMenuView) findViewById(R.id.actionMenuRight);

        // set text view title from attributes
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);
            // showMarker defaults to false, so the icon is hidden unless the attribute turns it
            // on.
            if (!typedArray.getBoolean(R.styleable.JInput_showMarker, false)) iv_icon.setVisibility(GONE);
            if (typedArray.getBoolean(R.styleable.JInput_showCheckbox, false)) {
                checkBox.setVisibility(VISIBLE);
                checkBox.setText(typedArray.getString(R.styleable.JInput_checkboxTitle));
                boolean isChecked = typedArray.getBoolean(R.styleable.JInput_checked, false);
                checkBox.setChecked(isChecked);
                // An unchecked checkbox starts with the bar hidden, which matches what the
                // listener below does on later changes.
                if (!isChecked) cl_spinner.setVisibility(View.GONE);
            }
            tv_title.setText(typedArray.getString(R.styleable.JInput_title));
            typedArray.recycle();
        } else {
            iv_icon.setVisibility(GONE);
        }
        // The listener is registered after the initial setChecked, so the attribute value does not
        // reach onChangListener during construction.
        checkBox.setOnCheckedChangeListener((CompoundButton compoundButton, boolean b) -> {
            cl_spinner.setVisibility(b ? View.VISIBLE : View.GONE);
            if (onChangListener != null) onChangListener.onCheckChanged(this, b);
        });
    }

    /**
     * Re-renders the stored selection through setSelectedObject. A null selection puts the adapter
     * title back into the bar.
     */
    public void updateSelectedItem() {
        setSelectedObject(selectedItem);
    }

    public void enableIcon() {
        iv_icon.setVisibility(VISIBLE);
    }

    /**
     * On the first call this builds the dialog: title, optional clear action, close button, list
     * and, for searchable adapters, a search field that filters as the user types. Later calls
     * reuse the dialog and refresh the list. With a filter they rerun it with the current query,
     * or with an empty query when there is no search field; without a filter they notify the
     * adapter. An adapter must be set before this is called.
     */
    protected AlertDialog getDialog() {
        if (alertDialog == null) {
            JAlertDialogBuilder builder = new JAlertDialogBuilder(adapter.getContext());
            builder.setTitle(adapter.getTitle());
            if (nullable) {
                builder.initActionMenu(R.menu.menu_single_clear_white, true, (actionMenuView, menuItem) -> {
                    if (menuItem.getItemId() == R.id.action_clear) {
                        setSelectedObject(null);
                        // alertDialog is already assigned when this runs, because the menu can
                        // only be tapped on a dialog that has been shown.
                        alertDialog.dismiss();
                    }
                });
            }
            builder.setNegativeButton(R.string.b_close, null);
            View view = View.inflate(getContext(), R.layout.j_spinner_dialog, null);
            builder.setView(view);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Reset so that a rebuild for a non-searchable adapter does not keep an earlier search
            // field.
            sv_search = null;
            if (adapter.isSearchable()) {
                sv_search = (JSearchView) view.findViewById(R.id.sv_search);
                sv_search.setVisibility(VISIBLE);
                view.findViewById(R.id.v_seperator).setVisibility(VISIBLE);
                sv_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        adapter.getFilter().filter(newText);
                        return false;
                    }
                });
                // Touching the list clears focus from the search field. Returning false lets the
                // list still handle the touch.
                recyclerView.setOnTouchListener((view1, motionEvent) -> {
                    sv_search.clearFocus();
                    return false;
                });
                adapter.prepareFirstList();
            }
            alertDialog = builder.create();
            recyclerView.setAdapter(adapter);
            alertDialog.setCancelable(true);
        } else {
            // When the adapter has no filter, a plain data-changed notification refreshes the list
            // instead.
            if (adapter.getFilter() != null) {
                if (sv_search == null) {
                    adapter.getFilter().filter("");
                } else {
                    adapter.getFilter().filter(sv_search.getText());
                }
            } else {
                adapter.notifyDataSetChanged();
            }
            recyclerView.invalidate();
        }
        return alertDialog;
    }

    /**
     * Drops the cached dialog so that the next tap builds one around the new adapter. The bar
     * becomes clickable and the arrow visible even for a null adapter; onClick then ignores taps.
     * A non-null adapter puts its title into the bar as placeholder text.
     */
    public void setAdapter(JSpinnerAdapter adapter) {
        alertDialog = null;
        this.adapter = adapter;
        iv_dropdown.setVisibility(VISIBLE);
        cl_spinner.setOnClickListener(this);
        if (adapter != null) {
            tv_text.setText(adapter.getTitle());
            adapter.bindSpinner(this);
        }
    }

    /**
     * Drops the cached dialog, because the clear action is only added while the dialog is being
     * built.
     */
    public void setSetNullable(boolean setNullable) {
        this.nullable = setNullable;
        alertDialog = null;
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    /**
     * Disabling an enabled spinner saves the visibility of both menus; disabling always hides them. Enabling restores the saved
     * values. Those values start as GONE, so enabling before any disable hides both menus.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            am_right.setVisibility(lastStateRight);
            am_left.setVisibility(lastStateLeft);
            iv_dropdown.setVisibility(VISIBLE);
        } else {
            // Without this check, a second disable would store the GONE written by the first one
            // and lose the real visibilities.
            if (isEnabled()) {
                lastStateLeft = am_left.getVisibility();
                lastStateRight = am_right.getVisibility();
            }
            am_right.setVisibility(GONE);
            am_left.setVisibility(GONE);
            // INVISIBLE, unlike GONE, keeps the arrow's space, so the text beside it does not
            // shift.
            iv_dropdown.setVisibility(INVISIBLE);
        }
        super.setEnabled(enabled);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setCheckboxEnabled(boolean enabled) {
        checkBox.setEnabled(enabled);
    }

    /**
     * The bar's visibility is set directly because the checkbox listener only fires when the
     * checked state actually changes.
     */
    public void setCheckable(@NonNull String checkboxTitle, boolean isChecked) {
        checkBox.setText(checkboxTitle);
        checkBox.setEnabled(true);
        checkBox.setChecked(isChecked);
        checkBox.setVisibility(VISIBLE);
        cl_spinner.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Gets the item at the adapter position, shows it, closes the dialog and then passes the
     * position and item to the listener. The dialog must already exist, since it is dismissed
     * without a check.
     */
    public void setSelectedPosition(int position) {
        JSpinnerItem item = adapter.getItem(position);
        setSelectedObject(item);
        alertDialog.dismiss();
        if (onItemSelectListener != null) onItemSelectListener.onItemSelected(this, position, item);
    }

    /**
     * Does nothing until an adapter is set, so the selection is then neither shown nor stored.
     * With a spinner config, the text and icon come from that config. Without one, only the item
     * text is shown and the icon keeps its previous drawable.
     */
    public void setSelectedObject(JSpinnerItem object) {
        if (this.adapter != null) {
            if (object == null) {
                this.selectedItem = null;
                tv_text.setText(adapter.getTitle());
                return;
            }
            if (this.adapter.getSpinnerConfig() != null) {
                tv_text.setText(adapter.getSpinnerConfig().getSelectedText(object));
                iv_icon.setImageDrawable(adapter.getSpinnerConfig().getDrawable(object));
            } else {
                tv_text.setText(object.getText());
            }
            this.selectedItem = object;
        }
    }

    /**
     * Sends long presses to the bar rather than to the whole widget.
     */
    public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
        cl_spinner.setOnLongClickListener(onLongClickListener);
    }

    public JSpinnerItem<T> getSelectedItem() {
        return this.selectedItem;
    }

    @Override
    public void onClick(View view) {
        // Taps before setAdapter are ignored, and a disabled spinner does not open the dialog.
        if (adapter == null) return;
        if (this.isEnabled()) getDialog().show();
    }

    public void setOnItemSelectListener(JOnItemSelectListener onItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener;
    }

    public void setOnCheckChangeListener(JOnCheckedChangeListener onChangeListener) {
        this.onChangListener = onChangeListener;
    }

    private ActionMenuView am_right;

    /**
     * Appends to the right menu without clearing it. The callback receives the item as it was
     * added, and the click is always consumed.
     */
    public void addRightMenuItem(String title, JViewMenuCallback callback) {
        MenuItem item = am_right.getMenu().add(title);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item1) {
                callback.onClick(JSpinner.this, item);
                return true;
            }
        });
    }

    /**
     * Replaces the left menu with the given menu resource and shows it. A non-null callback takes
     * and consumes each click; without one, clicks go to the fragment's onOptionsItemSelected. The
     * fragment must be attached, because its activity supplies the menu inflater.
     */
    public void inflateLeftMenu(@NonNull Fragment fragment, int inflate, @Nullable JViewMenuCallback callback) {
        am_left.setVisibility(VISIBLE);
        Menu menu = am_left.getMenu();
        menu.clear();
        fragment.getActivity().getMenuInflater().inflate(inflate, menu);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setOnMenuItemClickListener((menuItem) -> {
                if (callback != null) {
                    callback.onClick(this, menuItem);
                    return true;
                } else return fragment.onOptionsItemSelected(menuItem);
            });
        }
    }

    /**
     * Does the same as inflateLeftMenu, but for the right menu.
     */
    public void inflateRightMenu(@NonNull Fragment fragment, int inflate, @Nullable JViewMenuCallback callback) {
        am_right.setVisibility(VISIBLE);
        Menu menu = am_right.getMenu();
        menu.clear();
        fragment.getActivity().getMenuInflater().inflate(inflate, menu);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setOnMenuItemClickListener((MenuItem menuItem) -> {
                if (callback != null) {
                    callback.onClick(this, menuItem);
                    return true;
                } else return fragment.onOptionsItemSelected(menuItem);
            });
        }

    }

    /**
     * Changes only the first item with this id. The flag sets both enabled and visible, so a
     * disabled item is also hidden.
     */
    public void showHideRightMenuItem(int id, boolean enabled) {
        Menu menu = am_right.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == id) {
                item.setEnabled(enabled);
                item.setVisible(enabled);
                break;
            }
        }
    }

    public void hideRightMenu() {
        am_right.setVisibility(GONE);
    }

    /**
     * colorId is a color resource, which is resolved here. The span covers the whole title and
     * replaces the plain title text.
     */
    public void setRightMenuItemTexctColor(int menuId, int colorId) {
        if (am_right != null) {
            Menu menu = am_right.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == menuId) {
                    SpannableString spanString = new SpannableString(item.getTitle());
                    spanString.setSpan(new ForegroundColorSpan(getContext().getColor(colorId)), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    item.setTitle(spanString);
                    break;
                }
            }
        }
    }

    /**
     * Tinting a mutated drawable keeps other users of the same overflow drawable from changing
     * color too.
     */
    public void setRightOverFlowIconColor(int colorId) {
        if (am_right != null) {
            Drawable overFlowDrawable = am_right.getOverflowIcon().mutate();
            if (overFlowDrawable != null) {
                overFlowDrawable.setTint(getContext().getColor(colorId));
                am_right.setOverflowIcon(overFlowDrawable);
            }
        }
    }

    public void showRightMenu() {
        am_right.setVisibility(VISIBLE);
    }

    public JSpinnerAdapter getAdapter() {
        return adapter;
    }


    /**
     * With clear set, the items are removed, so a menu shown again later stays empty until it is
     * refilled.
     */
    public void disableMenus(boolean clear) {
        disableLeftMenu(clear);
        disableRightMenu(clear);
    }

    public void disableRightMenu(boolean clear) {
        am_right.setVisibility(View.GONE);
        if (clear) {
            am_right.getMenu().clear();
        }
    }

    public void disableLeftMenu(boolean clear) {
        am_left.setVisibility(View.GONE);
        if (clear) {
            am_left.getMenu().clear();
        }
    }

    public void setTitle(CharSequence titleId) {
        tv_title.setText(titleId);
    }

    /**
     * GONE, unlike INVISIBLE, also removes the title's space from the layout.
     */
    public void showTitle(boolean b) {
        tv_title.setVisibility(b ? VISIBLE : GONE);
    }
}
