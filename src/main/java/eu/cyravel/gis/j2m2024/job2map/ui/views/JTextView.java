/*
 * Compound row that inflates a title/text layout with an action menu on each side, reads optional
 * XML attributes from the JInput styleable, and offers setters that style the text through
 * JSpanBuilder spans. The title and text are plain TextViews, and tv_text is public so callers can
 * also reach it directly. The right menu can be filled item by item, or from a menu resource whose
 * clicks go to a fragment or a callback, and single items can be toggled by id. The left menu
 * holds one overflow item. markAsLink makes the current text clickable so it opens in a
 * WebViewDialog, with the view's tag used as the JField.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.WebViewDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;

import java.util.List;

public class JTextView extends LinearLayout {
    private ActionMenuView am_right;
    private ActionMenuView am_left;
    private TextView tv_title;
    public TextView tv_text;

    /**
     * Every constructor runs init, passing the attributes when there are any so XML settings
     * apply.
     */
    public JTextView(Context context) {
        super(context);
        init(null);
    }

    public JTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public JTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }
    /**
     * Must run before any other method: it inflates the layout into this view and looks up the
     * child views that every setter dereferences.
     */
    private void init(AttributeSet attrs ) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_text_view, this);
        tv_title = findViewById(R.id.tv_title);
        tv_text = findViewById(R.id.tv_text);
        am_left = findViewById(R.id.actionMenuLeft);
        am_right = findViewById(R.id.actionMenuRight);

        // Attributes are read from the JInput styleable by fixed index. A true boolean at 5 tints
        // the title hint in the primary color, and the string at 24 becomes the title hint. A
        // nonzero int at 11 lets the text wrap over several lines, and a non-empty string at 18
        // becomes the initial text.
        if (attrs != null) {
            TypedArray atra = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);
            if(atra.getBoolean(5, false))
            {
                tv_title.setHintTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
            }
            tv_title.setHint(atra.getString(24));
            if (atra.getInt(11, 0) != 0) {
                tv_text.setMinLines(1);
                tv_text.setSingleLine(false);
            }
            String text = atra.getString(18);
            if (text != null && !text.isEmpty())
                tv_text.setText(text);
            // Recycling returns the TypedArray to the framework pool, so it must not be read after
            // this.
            atra.recycle();
        }
    }

    public JTextView(Context context, String label, String value) {
        super(context);
        init(null);
    }


    public void showTitle(boolean show) {
        tv_title.setVisibility(show ? VISIBLE : GONE);
    }


    /**
     * Forces a single line with a trailing ellipsis, which overrides the multi-line setting from
     * attribute 11.
     */
    public void setCutOff(){
        tv_text.setEllipsize(TextUtils.TruncateAt.END);
        tv_text.setSingleLine(true);
    }


    public void setText(CharSequence text){
        tv_text.setText(text);
    }
    /**
     * Returns only the characters; any spans set by the styled setters are lost in the String.
     */
    public String getText() {
        return  tv_text.getText().toString();
    }

    public void setTitel(String text){
        tv_title.setText(text);
    }

    public void setTitelAndText(String title, String text){
        setTitel(title);
        setText(text);
    }

    public void setTitel(CharSequence text){
        tv_title.setText(text);
    }




    /**
     * Wraps the text in the large-title span and goes through the CharSequence overload, so the
     * spans are kept.
     */
    public void setLargeTitle( String text){
        setTitel(JSpanBuilder.getLargeTitleSpan(text));
    }

    /**
     * Only recolors the title hint: primary when enabled, gray when not.
     */
    @Override
    public void setEnabled (boolean enabled){
        tv_title.setHintTextColor(ContextCompat.getColor(getContext(),enabled ? R.color.colorPrimary : R.color.gray));
    }


    /**
     * Resources come from the application instance rather than this view's context; the whole
     * string gets the gray color and the tertiary text size.
     */
    public void setSmallGrayText(String  text){
        int grayColor = ContextCompat.getColor(JApplication.instance, R.color.gray);
        int size = JApplication.instance.getResources()
                .getDimensionPixelSize(R.dimen.tetriarySize);
        JSpanBuilder builder = new JSpanBuilder();
        builder.append( text,
                        new ForegroundColorSpan(grayColor),
                        new AbsoluteSizeSpan(size));


        tv_text.setText(builder.build());
    }

    public void setSmallGrayText(List<String> text) {
        int grayColor = ContextCompat.getColor(JApplication.instance, R.color.gray);
        int size = JApplication.instance.getResources()
                .getDimensionPixelSize(R.dimen.tetriarySize);
        JSpanBuilder builder = new JSpanBuilder();
        // z counts items from 1, so every item except the last gets a line break after it. For
        // three items z is 1, 2 and 3, and only the third (3 < 3 is false) is appended without a
        // break, which leaves no trailing empty line. An empty list sets empty text.
        int z = 1;
        for(String t: text){
            if(z++<text.size())
            builder.appendWithLineBreak( t,
                    new ForegroundColorSpan(grayColor),
                    new AbsoluteSizeSpan(size));
            else
                builder.append( t,
                        new ForegroundColorSpan(grayColor),
                        new AbsoluteSizeSpan(size));
        }
        tv_text.setText(builder.build());

    }

    /**
     * Colors the whole string pure red at the secondary text size.
     */
    public void setRedText(String t) {
        int size = JApplication.instance.getResources().getDimensionPixelSize(R.dimen.secondarrySize);
        JSpanBuilder builder = new JSpanBuilder();
        builder.append( t,
                new ForegroundColorSpan(Color.RED),
                new AbsoluteSizeSpan(size));
        tv_text.setText(builder.build());
    }



    /**
     * Each call adds another item, even for a repeated label. The callback receives null as the
     * view, and the click is always reported as handled.
     */
    public void addRightMenuItem(String label,JViewMenuCallback callback)
    {
        MenuItem item;
        item = am_right.getMenu().add(label);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                callback.onClick(null, item);
                return true;
            }
        });
    }


    /**
     * Clears the right menu first so repeated calls replace items instead of piling them up, then
     * inflates through the fragment's activity, which must be attached. Every item forwards its
     * click to the fragment's onOptionsItemSelected, whose result decides whether the click is
     * consumed.
     */
    public void inflateRightMenu(Fragment fragment, @MenuRes int menuResId)
    {
        am_right.setVisibility(View.VISIBLE);
        Menu menu = am_right.getMenu();
        menu.clear();
        fragment.getActivity().getMenuInflater().inflate(menuResId,menu);
        for(int i = 0; i<menu.size();i++) {
            menu.getItem(i).setOnMenuItemClickListener(item -> {
                return fragment.onOptionsItemSelected(item);
            });
        }
    }

    /**
     * Works like the two-argument form, except that a non-null callback takes every click,
     * receives this view and consumes the click. With a null callback, clicks fall back to the
     * fragment.
     */
    public void inflateRightMenu(Fragment fragment , @MenuRes int menuResId,JViewMenuCallback callback)
    {
        am_right.setVisibility(View.VISIBLE);
        Menu menu = am_right.getMenu();
        menu.clear();
        fragment.getActivity().getMenuInflater().inflate(menuResId,menu);
        for(int i = 0; i<menu.size();i++) {
            menu.getItem(i).setOnMenuItemClickListener(item -> {
                if(callback != null)
                    callback.onClick(JTextView.this, item);
                else
                {
                    return fragment.onOptionsItemSelected(item);
                }
                return true;
            });
        }


    }
    public void showHideRightMenu(boolean visible){
        am_right.setVisibility(visible ? VISIBLE : GONE );
    }
    /**
     * Changes only the first item whose id matches, setting enabled and visible together so a
     * hidden item cannot be triggered. An unknown id changes nothing.
     */
    public void showHideRightMenuItem(int id, boolean visible){
        Menu menu = am_right.getMenu();
        for(int i = 0; i<menu.size();i++) {
            MenuItem item = menu.getItem(i);
            if(item.getItemId() == id)
            {
                item.setEnabled(visible);
                item.setVisible(visible);
                break;
            }
        }
    }



    /**
     * Replaces the left menu with the single-overflow menu resource and wires only its first item,
     * so that resource must hold at least one item. The callback gets this view and a null item,
     * and the listener returns false, which leaves the click unconsumed.
     */
    public void inflateRelationMenu(Fragment fragment, JViewMenuCallback callback)
    {
        am_left.setVisibility(VISIBLE);
        Menu menu = am_left.getMenu();
        menu.clear();
        fragment.getActivity().getMenuInflater().inflate(R.menu.menu_single_overflow_blue,menu);
        menu.getItem(0).setOnMenuItemClickListener(item -> {
         callback.onClick(JTextView.this,null);
         return false;
        });
    }

    /**
     * The cast needs tv_text to already hold a Spannable, such as text built with spans. The
     * clickable span covers the current length, and a later setText replaces the spanned text, so
     * call this after the final text is set. LinkMovementMethod is what lets the span receive
     * taps.
     */
    public void markAsLink(Fragment fragment) {
        tv_text.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable spans = (Spannable) tv_text.getText();
        spans.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openLink(fragment);
            }
        }, 0, spans.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_text.setText(spans);
    }

    /**
     * The link is the current text as a plain string. The view's tag must be a JField or null for
     * the cast to pass. The dialog is shown on the fragment's parent fragment manager.
     */
    public void openLink(Fragment fragment ) {
        WebViewDialog dialogFragment = WebViewDialog
                .getDialog(tv_text.getText().toString(),
                        (JField)getTag());
        dialogFragment.show(fragment.getParentFragmentManager(), WebViewDialog.class.getName());
    }
}
