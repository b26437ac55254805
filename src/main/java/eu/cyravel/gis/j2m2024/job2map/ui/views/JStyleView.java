/*
 * A row that shows a preview drawable for a layer style, along with a title, two action menus and,
 * in the full layout, a text line and checkbox. setSymbol(JStyle, String) stores a working JStyle,
 * built from the given style's object, together with the geometry type. setColor, setFillColor and
 * setSymbol(String) then change that working style and redraw the preview through JIconHelper. The
 * layout is fixed at construction, and enablePicker makes a tap on the preview open a symbol
 * picker dialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles.SymbolPickerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JIconHelper;

public class JStyleView extends LinearLayout {


    private TextView tv_text;
    private String geometryType;
    private JStyle myStyle;
    private CheckBox checkBox;
    private TextView tv_title;
    private ImageView imageView;
    private Fragment fragment;
    private String path;
    /**
     * Must be set before init runs, which is why the two-argument constructor assigns it between
     * super and init.
     */
    private boolean onlyIcon = false;
    private ActionMenuView am_left;
    private ActionMenuView am_right;
    private final boolean canOpenDialog = true;
    private final String lastSymbolPath = "j2m_symbols/symbols";
    private final int color = Color.BLACK;

    public JStyleView(Context context) {
        super(context);
        init(null);
    }

    public JStyleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JStyleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public JStyleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Null attributes route init to the onlyIcon flag instead of the onlyimage attribute.
     */
    public JStyleView(Context context, boolean onlyIcon) {
        super(context, null);
        this.onlyIcon = onlyIcon;
        init(null);
    }

    /**
     * Both branches inflate one of two layouts and then look up the shared children. tv_text and
     * checkBox are only looked up for the full layout, so they stay null with the symbol-only
     * layout, and setText, getText and activateBottomCheckbox need the full layout.
     */
    private void init(@Nullable AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // set text view title from attributes
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);
            if (typedArray.getBoolean(R.styleable.JInput_onlyimage, false)) {
                inflate(getContext(), R.layout.j_view_styleview_only_symbol, this);
            } else {
                inflate(getContext(), R.layout.j_view_styleview, this);
                tv_text = (TextView) findViewById(R.id.tv_text);
                checkBox = (CheckBox) findViewById(R.id.checkbox);
            }
            imageView = (ImageView) findViewById(R.id.imageView);
            tv_title = (TextView) findViewById(R.id.tv_title);
            am_left = (ActionMenuView) findViewById(R.id.actionMenuLeft);
            am_right = (ActionMenuView) findViewById(R.id.actionMenuRight);
            // The title is only set from attributes; code-created views set it through setTitel.
            tv_title.setText(typedArray.getString(R.styleable.JInput_title));
            typedArray.recycle();
        } else {
            if (onlyIcon) {
                inflate(getContext(), R.layout.j_view_styleview_only_symbol, this);
            } else {
                inflate(getContext(), R.layout.j_view_styleview, this);
                tv_text = (TextView) findViewById(R.id.tv_text);
                checkBox = (CheckBox) findViewById(R.id.checkbox);
            }
            imageView = (ImageView) findViewById(R.id.imageView);
            tv_title = (TextView) findViewById(R.id.tv_title);
            am_left = (ActionMenuView) findViewById(R.id.actionMenuLeft);
            am_right = (ActionMenuView) findViewById(R.id.actionMenuRight);
        }
    }

    /**
     * resId is a string resource. This needs the full layout, because checkBox is null otherwise.
     */
    public void activateBottomCheckbox(int resId, boolean checked) {
        checkBox.setText(resId);
        checkBox.setVisibility(VISIBLE);
        checkBox.setChecked(checked);
    }

    public void setText(String att) {
        tv_text.setText(att);
    }

    public String getText() {
        return tv_text.getText().toString();
    }

    public void setTitel(String title) {
        tv_title.setText(title);
    }

    /**
     * Replaces the right menu with the given menu resource and sends every click to the fragment's
     * onOptionsItemSelected.
     */
    public void inflateRightMenu(@NonNull Fragment fragment, int inflate) {
        am_right.setVisibility(VISIBLE);
        Menu menu = am_right.getMenu();
        menu.clear();
        fragment.getActivity().getMenuInflater().inflate(inflate, menu);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    return fragment.onOptionsItemSelected(menuItem);
                }
            });
        }
    }

    /**
     * Works like the two-argument form, except that a non-null callback takes each click and
     * consumes it.
     */
    public void inflateRightMenu(@NonNull Fragment fragment, int inflate, JViewMenuCallback itemClick) {
        am_right.setVisibility(VISIBLE);
        Menu menu = am_right.getMenu();
        menu.clear();
        fragment.getActivity().getMenuInflater().inflate(inflate, menu);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setOnMenuItemClickListener((menuItem) -> {
                if (itemClick != null) {
                    itemClick.onClick(this, menuItem);
                    return true;
                } else return fragment.onOptionsItemSelected(menuItem);
            });
        }
    }

    /**
     * Keeps the symbol path separately so that getMarkerPath can return it. This must run before
     * setColor, setFillColor or setSymbol(String), which change myStyle and reuse the stored
     * geometry type.
     */
    public void setSymbol(JStyle style, String geometryType) {
        this.path = style.getSymbol();
        this.geometryType = geometryType;
        this.myStyle = new JStyle(JSONHelper.getJSONObjectClone(style.getObject()));
        imageView.setImageDrawable(JIconHelper.getStyleDrawable(geometryType, myStyle));
    }

    public void setColor(int newColor) {
        myStyle.setColor(newColor);
        imageView.setImageDrawable(JIconHelper.getStyleDrawable(geometryType, myStyle));
    }

    public void setFillColor(int color) {
        myStyle.setFillColor(color);
        imageView.setImageDrawable(JIconHelper.getStyleDrawable(geometryType, myStyle));
    }

    /**
     * Updates both the stored path and the working style so that the two stay in step.
     */
    public void setSymbol(String symbol) {
        this.path = symbol;
        myStyle.setSymbol(symbol);
        imageView.setImageDrawable(JIconHelper.getStyleDrawable(geometryType, myStyle));
    }

    /**
     * The fragment is kept because the picker is shown on its parent fragment manager.
     */
    public void enablePicker(Fragment fragment) {
        this.fragment = fragment;
        imageView.setOnClickListener((view) -> openSymbolLibrary());
    }

    private void openSymbolLibrary() {
        new SymbolPickerDialog().show(fragment.getParentFragmentManager(), SymbolPickerDialog.name);
    }

    /**
     * Returns the symbol from the latest setSymbol call of either form, or null before any call.
     */
    public String getMarkerPath() {
        return path;
    }
}
