/*
 * Turns key presses from a soft keyboard into SQL operators and keywords, which are inserted into
 * a JEditText at the cursor. Only onKey does any work; every other callback is empty.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.inputmethodservice.KeyboardView;
import android.text.Editable;

public class JSqlKeyboardListener implements KeyboardView.OnKeyboardActionListener {

    private final JEditText editText;

    public JSqlKeyboardListener(JEditText editText) {
        this.editText = editText;
    }

    @Override
    public void onPress(int i) {

    }

    @Override
    public void onRelease(int i) {

    }

    /**
     * Each listed key code maps to one token. Unlisted codes leave value empty, so only the blank,
     * if there is one, is inserted. A blank goes before the token when there is text before the
     * cursor, except before the quote and percent tokens, which attach directly. For example, the
     * LIKE key with the cursor after "name" inserts " LIKE".
     */
    @Override
    public void onKey(int i, int[] ints) {
        String value = "";
        Editable editable = editText.getEditable();
        String blank = "";
        // Uses the selection start, so with a range selected the token goes before it and the
        // selected text stays.
        int position = editText.getSelectionStart();
        if (position > 0 && !editable.subSequence(position - 1, position).equals(""))
            blank = " ";
        switch (i) {
            case 5000:
                value = "=";
                break;
            case 5001:
                value = ">";
                break;
            case 5002:
                value = "<";
                break;
            case 5003:
                value = "LIKE";
                break;
            case 5004:
                value = "%";
                break;
            case 5005:
                value = "IN";
                break;
            case 5006:
                value = "NOT IN";
                break;
            case 5007:
                value = "<=";
                break;
            case 5008:
                value = ">=";
                break;
            case 5009:
                value = "<>";
                break;
            case 5011:
                value = "AND";
                break;
            case 5012:
                value = "OR";
                break;
            case 5013:
                value = "NOT";
                break;
            case 5014:
                value = " ";
                break;
            case 5015:
                value = "(";
                break;
            case 5016:
                value = ")";
                break;
            case 5017:
                value = "'";
                break;
            case 5018:
                value = ",";
                break;
            case 5019:
                value = "||";
                break;
            case 5020:
                value = "\"";
                break;
        }
        if (value.equals("'") || value.equals("%")) {
            blank = "";
        }
        value = blank + value;
        editable.insert(position, value);
    }

    @Override
    public void onText(CharSequence charSequence) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }
}
