/*
 * Shows a titled selector row whose text and icon reflect an item chosen from a
 * JCheckedSpinnerAdapter, optionally gated by a checkbox that hides the row while unchecked. init
 * inflates the layout and applies styled attributes. setAdapter stores the adapter, binds this
 * view to it and makes the row clickable. After that, onClick shows a list dialog that getDialog
 * builds once and then reuses. The dialog's menu runs check or uncheck actions on the adapter, an
 * optional search field drives the adapter's filter, and setSelectedObject or setSelectedPosition
 * writes the choice back into the row.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnCheckedChangeListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;

public class JCheckboxSpinner extends LinearLayout implements View.OnClickListener {

    private TextView tv_title;
    private TextView tv_text;
    private ConstraintLayout cl_spinner;
    private RecyclerView recyclerView;
    /**
     * Built by getDialog on the first click; setAdapter sets it back to null so the next click
     * rebuilds it for the new adapter.
     */
    private AlertDialog alertDialog;
    private JCheckedSpinnerAdapter adapter;
    /**
     * Last item passed to setSelectedObject while an adapter was set; passing null resets it.
     */
    private JCheckedSpinnerItem selectedItem;

    private JOnItemSelectListener onItemSelectListener;
    private JOnCheckedChangeListener onChangListener;
    private ActionMenuView am_left;
    private ActionMenuView am_right;
    private CheckBox checkBox;
    private ImageView iv_dropdown;
    private ImageView iv_icon;
    /**
     * Assigned only when the adapter is searchable, which is why the menu handler checks it for
     * null.
     */
    private JSearchView sv_search;

    public JCheckboxSpinner(Context context) {
        super(context);
        init(null);
    }

    public JCheckboxSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JCheckboxSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public JCheckboxSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Inflation must come before every findViewById, since the child views only exist afterwards.
     * Without attributes, as when built in code, the icon is hidden and no checkbox is set up;
     * setCheckable covers that case.
     */
    public void init(AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_spinner, this);

        tv_title = findViewById(R.id.tv_title);
        iv_dropdown = findViewById(R.id.iv_dropdown);
        cl_spinner = findViewById(R.id.cl_spinner);
        tv_text = findViewById(R.id.tv_text);
        iv_icon = findViewById(R.id.iv_icon);
        checkBox = findViewById(R.id.checkbox);
        am_left = findViewById(R.id.actionMenuLeft);
        am_right = findViewById(R.id.actionMenuRight);

        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.JInput, 0, 0);
            // indices into R.styleable.JInput
            if (!a.getBoolean(6, false)) {
                iv_icon.setVisibility(GONE);
            }

            // When this attribute is set, the checkbox is shown with its text and initial state
            // read from the attributes, the same setup setCheckable performs in code.
            if(a.getBoolean(1, false)){
                checkBox.setVisibility(VISIBLE);
                checkBox.setText(a.getString(18));
                boolean check = a.getBoolean(2, false);
                checkBox.setChecked(check);
                // The listener is attached only after setChecked, so the initial state never fires
                // it, and an unchecked start must hide the spinner area here directly.
                if (!check){
                    cl_spinner.setVisibility(GONE);
                }
                // Each later toggle shows or hides the spinner area and forwards the new state to
                // onChangListener when one is set.
                checkBox.setOnCheckedChangeListener((view, isChecked) -> {
                    cl_spinner.setVisibility(isChecked ? VISIBLE : GONE);
                    if (onChangListener != null){
                        onChangListener.onCheckChanged(this, isChecked);
                    }
                });
            }

            tv_title.setText(a.getString(24));
            // Returns the TypedArray for reuse, so it must come after the last read.
            a.recycle();
        }
        else {
            iv_icon.setVisibility(GONE);
        }
    }

    /**
     * Same ordering as in init: the state is set before the listener, so it fires nothing. A
     * checked start leaves the spinner area's visibility as it already was.
     */
    public void setCheckable(CharSequence txt, boolean checked){
        checkBox.setVisibility(VISIBLE);
        checkBox.setText(txt);
        checkBox.setChecked(checked);
        if (!checked){
            cl_spinner.setVisibility(GONE);
        }
        checkBox.setOnCheckedChangeListener((view, isChecked) -> {
            cl_spinner.setVisibility(isChecked ? VISIBLE : GONE);
            if (onChangListener != null){
                onChangListener.onCheckChanged(this, isChecked);
            }
        });
    }


    /**
     * b is the state to apply; filtered is passed through to adapter.selectAll and is true only
     * for the menu's filter actions.
     */
    private void checkAll(boolean b, boolean filtered) {
        adapter.selectAll(b, filtered);
    }

    /**
     * Runs whichever change listener init or setCheckable attached, so the area visibility and
     * onChangListener follow; if none was attached, only the box changes.
     */
    public void setChecked(boolean b){
        checkBox.setChecked(b);
    }

    public void setTitle(String titel) {
        tv_title.setText(titel);
    }

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    public void setTitle(int titel) {
        setTitle(getContext().getString(titel));
    }


    /**
     * Creates and display a right Menu on the upper right side of the Recycler Element
     *
     * @param fragment the Fragment in which the Select view is now (needed for the defaut onMenuItemCallback)
     * @param inflaterId this is the menu resource that will be inflated into the right Menu
     */
    public void inflateRightMenu(Fragment fragment, int inflaterId, JViewMenuCallback callback){
        am_right.setVisibility(VISIBLE);
        Menu menu = am_right.getMenu();
        // Clearing first makes repeated calls replace the items rather than append to them.
        menu.clear();
        fragment.getActivity().getMenuInflater()
                .inflate(inflaterId, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A non-null callback takes every click and reports it handled; otherwise the
            // fragment's onOptionsItemSelected decides and its result is returned.
            item.setOnMenuItemClickListener(e -> {

                if (callback != null) {
                    callback.onClick(this,e);
                    return true;
                }
                return fragment.onOptionsItemSelected(e);
            });

        }

    }

    /**
     * Builds the dialog only on the first call after setAdapter, using the adapter's context and
     * title. Later calls just notify the adapter and redraw the list, so changes made since the
     * last opening show up. Needs a non-null adapter, which onClick ensures.
     */
    private AlertDialog getDialog(){
        if (alertDialog == null){
            JAlertDialogBuilder builder = new JAlertDialogBuilder(adapter.getContext());
            builder.setTitle(adapter.getTitle());
            // Each action maps to one checkAll combination of check or uncheck and all or
            // filtered; afterwards the search field, if present, gives up focus.
            builder.initActionMenu(R.menu.menu_check_uncheck, true, (view, item) -> {
                switch (item.getItemId()){
                    case R.id.action_check_all:
                        checkAll(true, false);
                        break;
                    case R.id.action_uncheck_all:
                        checkAll(false,false);
                        break;
                    case R.id.action_check_filter:
                        checkAll(true, true);
                        break;
                    case R.id.action_uncheck_filter:
                        checkAll(false,true);
                        break;
                }
                if (sv_search != null){
                    sv_search.clearFocus();
                }
            });
            builder.setNegativeButton(R.string.b_close, null);
            View view = inflate(getContext(), R.layout.j_spinner_dialog, null);
            builder.setView(view);
            // recyclerView is found in the dialog content, not in this view's layout, so it stays
            // null until the first getDialog.
            recyclerView = view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The search field and separator stay hidden unless the adapter is searchable. Each
            // text change runs the adapter's filter, and returning false keeps the default
            // SearchView handling.
            if (adapter.isSearchable()){
                sv_search = view.findViewById(R.id.sv_search);
                sv_search.setVisibility(VISIBLE);
                view.findViewById(R.id.v_seperator).setVisibility(VISIBLE);
                sv_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        String text = newText;
                        adapter.getFilter().filter(text);
                        return false;
                    }
                });

                // Touching the list takes focus from the search field; returning false lets the
                // touch still reach the list.
                recyclerView.setOnTouchListener((view1, motionEvent) -> {
                    sv_search.clearFocus();
                    return false;
                });

               // Called once, when the dialog is first built for a searchable adapter.
               adapter.prepareFirstList();
            }
            alertDialog = builder.create();
            recyclerView.setAdapter(adapter);
            alertDialog.setCancelable(true);
        }
        else{
            adapter.notifyDataSetChanged();
            recyclerView.invalidate();
        }
        return alertDialog;
    }

    /**
     * Resetting alertDialog makes the next click rebuild the dialog for the new adapter. The row
     * shows the dropdown and becomes clickable even when a is null, but onClick then returns
     * without opening anything.
     */
    public void setAdapter(JCheckedSpinnerAdapter a){
        alertDialog = null;
        this.adapter = a;
        iv_dropdown.setVisibility(VISIBLE);
        cl_spinner.setOnClickListener(this);
        if (a != null){
            tv_text.setText(a.getTitle());
            // Passes this view to the adapter.
            adapter.bindSpinner(this);
        }
    }
    /**
     * @param i is equal to the position in ObjectList (not to the position on the screen)
     */
    public void setSelectedPosition(int i){
        // Looks up by list position, not screen position, then dismisses the cached dialog, so a
        // click must already have built it.
        setSelectedObject(adapter.getItem(i));
        alertDialog.dismiss();
    }

    /**
     * Does nothing without an adapter. Null clears the selection and shows the adapter's title as
     * placeholder. With a config, the config supplies both text and icon; otherwise only the
     * item's text changes and the icon keeps its earlier drawable.
     */
    public void setSelectedObject(JCheckedSpinnerItem e){

        if (adapter != null){
            if (e == null){
                selectedItem = null;
                tv_text.setText(adapter.getTitle());
                return;
            }

            if (adapter.getCheckedSpinnerConfig() != null){
                tv_text.setText(adapter.getCheckedSpinnerConfig().getSelectedText(e));
                iv_icon.setImageDrawable(adapter.getCheckedSpinnerConfig().getDrawable(e));
            }
            else {
                tv_text.setText(e.getText());
            }
            selectedItem = e;
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until an adapter is set; after that each click shows the cached or
        // newly built dialog.
        if (adapter == null){
            return;
        }
        getDialog().show();
    }

    /**
     * Matches by item id, uses visible for both the enabled and visible states, and stops at the
     * first match; an id not in the menu changes nothing.
     */
    public void showHideRightMenuItem(int id, boolean visible) {
        Menu menu = am_right.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == id) {
                item.setEnabled(visible);
                item.setVisible(visible);
                return;
            }
        }
    }

    public void hideRightMenu() {
        // The items are kept; the next inflateRightMenu call replaces them and shows the menu
        // again.
        am_right.setVisibility(GONE);
    }


    public JCheckedSpinnerAdapter getAdapter() {
        return adapter;
    }

    public boolean isChecked() {
        // Reads the checkbox even while it is hidden, so without setCheckable or the checkbox
        // attribute this is whatever state the layout gives it.
        return checkBox.isChecked();
    }

}
