package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;

import com.rarepebble.colorpicker.ColorPickerView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

/**
 * Field that shows a color as the background of its text view and lets the user pick a new one in
 * a dialog.
 */
public class JColorView extends LinearLayout {
    private int color;
    private TextView tv_title;
    private TextView tv_text;
    private ActionMenuView am_left;
    private ActionMenuView am_right;
    private ColorChangeListener colorChangeListener;

    /**
     * Passes null attrs, so the title stays empty until setTitel is called.
     */
    public JColorView(Context context) {
        this(context, null);
    }

    public JColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public JColorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The initial color only seeds the picker; the swatch is not painted until setColor runs.
        color = ResourceHelper.getInstance().colorPrimary;

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.JInput, 0, 0);
        inflate(getContext(), R.layout.j_view_colorview, this);
        tv_title = findViewById(R.id.tv_title);
        // index of the title attribute in R.styleable.JInput
        tv_title.setText(a.getString(24));
        tv_text = findViewById(R.id.tv_text);
        am_left = findViewById(R.id.actionMenuLeft);
        am_right = findViewById(R.id.actionMenuRight);
        a.recycle();

        setOnClickListener(v -> openColorPicker());
    }

    public void setColorChangeListener(ColorChangeListener colorChangeListener) {
        this.colorChangeListener = colorChangeListener;
    }

    /**
     * A value of 0 (alpha 0, fully transparent) is labelled as transparent instead of left blank.
     * The listener fires on every call, including calls made from code.
     */
    public void setColor(int color) {
        this.color = color;
        tv_text.setBackgroundColor(color);

        if(color==0) {
            tv_text.setText(R.string.v_t_transparent);
        } else {
            tv_text.setText("");
        }
        if(colorChangeListener!=null) {
            colorChangeListener.onColorChange(color);
        }
    }

    public int getColor() {
        return color;
    }

    /**
     * Builds a new dialog on each call. Cancel keeps its default behaviour and closes the dialog
     * without changing the color. OK applies the picked color and Transparent sets 0.
     */
    public void openColorPicker() {

        JAlertDialogBuilder builder = new JAlertDialogBuilder(getContext());
        builder.setTitle(R.string.sp_select_color);
        builder.setPositiveButton(R.string.b_ok, null);
        builder.setNegativeButton(R.string.b_cancel, null);
        builder.setNeutralButton( R.string.b_transparent, null);


        View view = LayoutInflater.from(getContext()).inflate(R.layout.alertdialog_colorpicker, null, false);
        ColorPickerView colorPickerView = view.findViewById(R.id.colorPicker);

        colorPickerView.setColor(color);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        // button listeners are set after showing so the buttons can be overridden
        dialog.setOnShowListener(dia -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(v -> {
                setColor(colorPickerView.getColor());
                dialog.dismiss();
            });
            Button button2 = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            button2.setOnClickListener(v -> {
                setColor(0);
                dialog.dismiss();
            });
        });
        // Only the buttons can close the dialog, so it never closes without an explicit choice.
        dialog.setCancelable(false);
        dialog.show();
    }

    public void setTitel(String titel) {
        tv_title.setText(titel);
    }



    /**
     * Creates and display a right Menu on the upper right side of the Recycler Element
     *
     * @param fragment the Fragment in which the Select view is now (needed for the default onMenuItemCallback)
     * @param inflaterId this is the menu resource that will be inflated into the right Menu
     */
    public void inflateRightMenu(Fragment fragment, int inflaterId){
        am_right.setVisibility(VISIBLE);
        Menu menu = am_right.getMenu();
        menu.clear();
        fragment.getActivity().getMenuInflater()
                .inflate(inflaterId, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem e) {
                    return fragment.onOptionsItemSelected(e);
                }
            });

        }
    }

    /**
     * Creates and display a left Menu on the upper left side of the Recycler Element
     *
     * @param fragment the Fragment in which the Select view is now (needed for the defaut onMenuItemCallback)
     * @param inflaterId this is the menu resource that will be inflated into the left Menu
     */
    public void inflateLeftMenu(Fragment fragment, int inflaterId){
        am_left.setVisibility(VISIBLE);
        Menu menu = am_left.getMenu();
        menu.clear();
        fragment.getActivity().getMenuInflater()
                .inflate(inflaterId, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem e) {
                    return fragment.onOptionsItemSelected(e);
                }
            });

        }
    }

    /**
     * Hides the Right Action Menu and optionally clears the Items
     */
    public void disableRightMenu(boolean clear){
        am_right.setVisibility(GONE);
        if (clear){
            am_right.getMenu().clear();
        }
    }

    /**
     * Hides the Left Action Menu and optionally clears the Items
     */
    public void disableLeftMenu(boolean clear){
        am_left.setVisibility(GONE);
        if (clear){
            am_left.getMenu().clear();
        }
    }

    /**
     * Hides both Action Menus and optionally clears the Items
     */
    public void disableMenus(boolean clear){
        disableLeftMenu(clear);
        disableRightMenu(clear);
    }

    public interface ColorChangeListener{
        public void onColorChange(int color);
    }
}
