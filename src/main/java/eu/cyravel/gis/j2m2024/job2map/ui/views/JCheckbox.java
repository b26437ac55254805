package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A title TextView above an inner CheckBox from j_view_checkbox. This class listens to that
 * checkbox and forwards its changes.
 */
public class JCheckbox extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private TextView tv_title;
    private CheckBox checkbox;
    private CompoundButton.OnCheckedChangeListener listener;

    private JField field;

    private List<View> dependendViews;

    private ActionMenuView am_right,am_left;
    public JCheckbox(Context context) {
        super(context);
        init(null);
    }

    public JCheckbox(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JCheckbox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public JCheckbox(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(@Nullable  AttributeSet attrs){
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Attaches the layout into this view. The ids looked up below must exist in it.
        inflate(getContext(), R.layout.j_view_checkbox,this);
        tv_title = findViewById(R.id.tv_title);
        checkbox = findViewById(R.id.checkbox);
        // Registered before the XML attributes are applied. An initial checked value then runs
        // onCheckedChanged while the listener, field and dependent views are still unset.
        checkbox.setOnCheckedChangeListener(this);

        am_left =findViewById(R.id.actionMenuLeft);
        am_right =findViewById(R.id.actionMenuRight);

        if(attrs!= null){
            // Reuses the JInput attribute set. recycle() must follow the reads.
            TypedArray a = getContext().obtainStyledAttributes(attrs,   R.styleable.JInput, 0, 0);
            String title = a.getString(R.styleable.JInput_ji_title);
            tv_title.setText(title);
            boolean checked = a.getBoolean(R.styleable.JInput_ji_checkbox,false);
            String Subtitle = a.getString(R.styleable.JInput_ji_subTitle);
            checkbox.setChecked(checked);
            checkbox.setText(Subtitle);
            a.recycle();
        }
    }

    /**
     * Holds one listener and replaces any earlier one. It receives the inner CheckBox as
     * buttonView, not this view.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
    }


    /**
     * appends a char sequence to the title
     * @param s
     */
    public void appendTitle(CharSequence s) {
        // Joined with a space, so an empty title ends up with a leading space.
        tv_title.setText(tv_title.getText()+" "+s);
    }
    /**
     * sets checked state of the checkbox
     * @param b
     */
    public void setChecked(boolean b){
       // CompoundButton notifies only on an actual change, so setting the current value skips
       // onCheckedChanged.
       this.checkbox.setChecked(b);
    }

    /**
     * returns true if the checkbox is checked
     * @return b
     */
    public boolean isChecked() {
        return this.checkbox.isChecked();
    }

    /**
     * sets the title of the checkbox
     * @param id string id
     */
    public void setSubtitle(@StringRes int id) {
        this.checkbox.setText(id);
    }

    /**
     * sets the title of the checkbox
     * @param s
     */
    public void setSubtitle(String s) {
        this.checkbox.setText(s);
    }

    /**
     * sets the title of the checkbox title textview
     * @param id
     */
    public void setTitle(@StringRes int id) { tv_title.setText(id);}

    /**
     * sets the title of the checkbox title textview
     * @param t
     */
    public void setTitle(CharSequence t) {
        this.tv_title.setText(t);
    }

    /**
     * sets the connected field of the checkbox
     * @param field
     */
    public void setField(JField field) {
        this.field = field;
    }

    /**
     * shows ir hides the title text
     * @param b
     */
    public void showTitle(boolean b) {
        tv_title.setVisibility(b?VISIBLE:GONE);
    }

    /**
     * adds a depending view - if checkbox changed -> view is visible or gone
     * @param v
     */
    public void addDependendViews(View v) {
        if(this.dependendViews == null)
            this.dependendViews = new ArrayList<>();

        this.dependendViews.add(v);
    }

    @Override
    public void setEnabled(boolean b) {
        // Only the inner checkbox is disabled. The title, the menus and this layout's own enabled
        // flag are unchanged.
        checkbox.setEnabled(b);
    }

    /**
     * checkbox listener to show hide dependend views
     * @param buttonView
     * @param isChecked
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Order: the client listener first, then the field text, then the dependent views.
        if(this.listener !=null)
            this.listener.onCheckedChanged(buttonView,isChecked);

        if(this.field !=null){
            // With a field set, its checked or unchecked value replaces any subtitle text.
            checkbox.setText(isChecked?this.field.getCheckedValue():this.field.getUnCheckedValue());
        }

        if(dependendViews!=null){
            // Visibility changes only on a toggle. A view added later keeps its own visibility
            // until the next change.
            for(View v: dependendViews)
                v.setVisibility(isChecked?VISIBLE:GONE);
        }
    }


    /**
     * inflate rightMenu of the view
     * @param fragment Current Fragment
     * @param menuRessource menuRID
     * @param cb called onClick, if no OnClickListeners is setted
     */
    public void inflateRightMenu(Fragment fragment,int menuRessource, @Nullable JViewMenuCallback cb) {
        am_right.setVisibility(VISIBLE);
        Menu menu = am_right.getMenu();
        // Cleared so that inflating again does not duplicate items.
        menu.clear();
        // getActivity() is null for a detached fragment, which makes this throw.
        MenuInflater menuInflater = fragment.getActivity().getMenuInflater();
        menuInflater.inflate(menuRessource,menu);
        for(int i = 0; i<=menu.size()-1;i++) {
            menu.getItem(i).setOnMenuItemClickListener(item -> {
                if (cb != null) {
                    cb.onClick(this, item);
                } else {
                    // Without cb, the fragment's return value decides whether the click is
                    // consumed. With cb, the click is always consumed.
                    return fragment.onOptionsItemSelected(item);
                }
                return true;
            });
        }

    }

    /**
     * shows or hides an item of the rightMenu
     * @param id menuItemRID
     * @param visible
     */
    public void showHideRightMenuItem(int id, boolean visible) {
        Menu menu = am_right.getMenu();
        for(int i = 0; i<=menu.size()-1;i++) {
            MenuItem mi = menu.getItem(i);
            if(mi.getItemId() == id) {
                // Hides and disables together, and only the first item with this id.
                mi.setEnabled(visible);
                mi.setVisible(visible);
                break;
            }
        }
    }
}
