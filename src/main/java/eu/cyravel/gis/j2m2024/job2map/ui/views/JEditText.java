/*
 * Wraps a Material text input whose hint serves as the title, with an action menu on the right,
 * and adds helpers that shape what can be typed: a data-type to input-type table, a line count, a
 * length limit, a digits-and-commas key listener and a file-name character filter. Filters are
 * appended to the ones already set, so a length limit and the file-name filter stack. getRightMenu
 * and inflateRightMenu make the right menu visible. getText, getString and isEmpty build on one
 * another, from raw text to trimmed text to an emptiness test.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Titled text input: the title is the hint of the input layout, with an action menu on the right.
 */
public class JEditText extends LinearLayout {

    /**
     * Android input types for the app's data type codes 1..12 (JDataType order: string, integer,
     * decimal, date, time, datetime, boolean, virtual, geometry, object, email, url).
     */
    private static final int[] INPUT_TYPES = {InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
            InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE,
            InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME,
            InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL,
            InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI};

    private TextInputLayout et_layout;
    private TextInputEditText et_text;
    private ActionMenuView am_right;

    public JEditText(Context context) {
        super(context);
        init(null);
    }

    public JEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_edit_text, this);
        et_layout = findViewById(R.id.et_layout);
        et_text = findViewById(R.id.et_text);
        am_right = findViewById(R.id.actionMenuRight);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);
            et_layout.setHint(a.getString(R.styleable.JInput_title));
            // An explicit android:inputType is applied before the password check, so a password
            // attribute overrides it.
            if (a.hasValue(R.styleable.JInput_android_inputType))
                et_text.setInputType(a.getInt(R.styleable.JInput_android_inputType, InputType.TYPE_CLASS_TEXT));
            // Either attribute gives a password field with a visibility toggle; the clear-text
            // icon applies only to fields that are not passwords.
            if (a.getBoolean(R.styleable.JInput_password, false) || a.getBoolean(R.styleable.JInput_isPassword, false)) {
                et_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                et_layout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
            } else if (a.getBoolean(R.styleable.JInput_showclear, false)) {
                et_layout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
            }
            // Lines and length apply only when positive; 0 means not set.
            int lines = a.getInt(R.styleable.JInput_lines, 0);
            // Goes through setLines, so single-line mode and gravity follow the count.
            if (lines > 0) setLines(lines);
            int length = a.getInt(R.styleable.JInput_length, 0);
            if (length > 0) setMaxLength(length);
            String text = a.getString(R.styleable.JInput_text);
            if (text != null) et_text.setText(text);
            a.recycle();
        }
    }

    public void setTitel(String titel) {
        et_layout.setHint(titel);
    }

    public void setText(CharSequence text) {
        et_text.setText(text);
    }

    /**
     * The text as typed, untrimmed.
     */
    public CharSequence getText() {
        return et_text.getText() == null ? "" : et_text.getText().toString();
    }

    /**
     * The text with leading and trailing whitespace removed.
     */
    public String getString() {
        return getText().toString().trim();
    }

    /**
     * Whitespace-only input counts as empty.
     */
    public boolean isEmpty() {
        return getString().isEmpty();
    }

    public Editable getEditable() {
        return et_text.getText();
    }

    public int getSelectionStart() {
        return et_text.getSelectionStart();
    }

    /**
     * Inserts the text at the cursor, or appends it when the field never had focus.
     */
    public void addString(String s) {
        // Without focus the selection is ignored and the text goes at the end; with focus a
        // negative selection (none) is clamped to 0.
        int start = et_text.hasFocus() ? Math.max(et_text.getSelectionStart(), 0) : et_text.length();
        int end = et_text.hasFocus() ? Math.max(et_text.getSelectionEnd(), 0) : start;
        // min and max order the range because a selection made backwards has its start after its
        // end; equal bounds insert without replacing anything.
        et_text.getText().replace(Math.min(start, end), Math.max(start, end), s);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        et_text.addTextChangedListener(watcher);
    }

    /**
     * Takes one of the app's data type codes (1..12, see INPUT_TYPES); larger values are used as
     * Android InputType flags as they are.
     */
    public void setInputType(int type) {
        // Codes 1..12 index the table, so index 0 is never read; 0 and negative values give plain
        // text, and values above 12 pass through unchanged. E.g. 3 gives signed decimal input and
        // 0 gives plain text.
        et_text.setInputType(type > 0 && type < INPUT_TYPES.length ? INPUT_TYPES[type] : type > 12 ? type : InputType.TYPE_CLASS_TEXT);
    }

    public void setLines(int lines) {
        // One line or fewer switches to single-line mode; more lines top-align the text like a
        // text area.
        et_text.setSingleLine(lines <= 1);
        et_text.setLines(lines);
        et_text.setGravity(lines > 1 ? Gravity.TOP | Gravity.START : Gravity.CENTER_VERTICAL | Gravity.START);
    }

    public void setMaxLength(int length) {
        // Adds to the existing filters, so after two calls both limits apply and the smaller one
        // decides.
        addFilter(new InputFilter.LengthFilter(length));
    }

    /**
     * Digits and commas only, for lists like "1,3,7".
     */
    public void setNumberSeparatedType() {
        // The key listener restricts typing to digits and commas.
        et_text.setKeyListener(DigitsKeyListener.getInstance("0123456789,"));
    }

    /**
     * Drops the characters that file names may not contain.
     */
    public void setFileInput() {
        // Filters each inserted run, e.g. pasting "a/b:c" inserts "abc"; control characters are
        // dropped too.
        addFilter((source, start, end, dest, dstart, dend) -> {
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if ("\\/:*?\"<>|".indexOf(c) < 0 && !Character.isISOControl(c)) sb.append(c);
            }
            // null means the source is accepted as it is, because nothing was removed.
            return sb.length() == end - start ? null : sb;
        });
    }

    private void addFilter(InputFilter filter) {
        // The current filters are copied into a new list, appended to, and set as a new array.
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(et_text.getFilters()));
        filters.add(filter);
        et_text.setFilters(filters.toArray(new InputFilter[0]));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Forwarded to the inner field, since disabling this layout alone does not disable its
        // children.
        super.setEnabled(enabled);
        et_text.setEnabled(enabled);
    }

    /**
     * Shows the right menu and returns it, so callers can add their own items.
     */
    public Menu getRightMenu() {
        am_right.setVisibility(VISIBLE);
        return am_right.getMenu();
    }

    /**
     * Replaces the right menu with the menu resource. Without a callback, clicks go to the
     * fragment's onOptionsItemSelected.
     */
    public void inflateRightMenu(Fragment fragment, int menuRes, @Nullable JViewMenuCallback callback) {
        // Shows the menu first, then clears earlier items before inflating the resource.
        Menu menu = getRightMenu();
        menu.clear();
        // Uses the activity's menu inflater, so the fragment must be attached when this is called.
        fragment.getActivity().getMenuInflater().inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setOnMenuItemClickListener(item -> {
                // Without a callback the fragment's handler decides whether the click is consumed;
                // with one the click is always consumed.
                if (callback == null) return fragment.onOptionsItemSelected(item);
                callback.onClick(this, item);
                return true;
            });
        }
    }
}
