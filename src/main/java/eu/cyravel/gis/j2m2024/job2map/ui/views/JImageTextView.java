/*
 * Compound view with a title, a text line, an icon image and two action menus, each looked up once
 * from the inflated layout. Every constructor runs the same init, which reads styled attributes
 * only when an AttributeSet is given. Setters write into the cached child views. The right menu
 * can be filled from a menu resource through a fragment's activity, with clicks going to a
 * callback or to the fragment, and single items can later be shown or hidden by id.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;

public class JImageTextView extends LinearLayout {
    private TextView tv_title;
    private TextView tv_text;
    private ActionMenuView am_left;
    private ActionMenuView am_right;
    private ImageView iv_image;

    public JImageTextView(Context context, String s, String s1) {
        super(context);
        init(null);
    }

    public JImageTextView(Context context) {
        super(context);
        init(null);
    }

    public JImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JImageTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public JImageTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs){
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_text_view_image, this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_text = (TextView) findViewById(R.id.tv_text);
        am_left = (ActionMenuView) findViewById(R.id.actionMenuLeft);
        am_right = (ActionMenuView) findViewById(R.id.actionMenuRight);
        iv_image = (ImageView) findViewById(R.id.iv_icon);

        // Code-created instances pass null and keep the layout's defaults.
        if(attrs == null) return;
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);
        // Here the value at index 24 becomes the title's hint, not its text, so it shows only
        // while the title is empty.
        tv_title.setHint(a.getString(24));
        // Any non-zero int at index 11 makes the text view multi-line with at least one line.
        // Zero, or a missing value, leaves the layout's setting in place.
        if(a.getInt(11, 0)!=0){
            tv_text.setMinLines(1);
            tv_text.setSingleLine(false);
        }
        a.recycle();

    }

    public void showTitle(boolean visible){
        tv_title.setVisibility(visible?VISIBLE:GONE);
    }

    public void setTitleColor(int color){
        tv_title.setTextColor(color);
    }

    public void setText(CharSequence text){
        tv_text.setText(text);
    }

    public String getText(){
        return tv_text.getText().toString();

    }

    public void setTitel(String titel){
        tv_title.setText(titel);
    }

    public void setSmallGrayText(String smallText){
        Context context = JApplication.instance;
        int gray = ContextCompat.getColor(context, R.color.gray);
        int size = context.getResources().getDimensionPixelSize(R.dimen.tetriarySize);
        JSpanBuilder jSpanBuilder = new JSpanBuilder();
        jSpanBuilder.append(smallText, new ForegroundColorSpan(gray), new AbsoluteSizeSpan(size));
        tv_text.setText(jSpanBuilder.build());
    }


    public void openLink(Fragment fragment){

    }

    /**
     * Clears before inflating, so repeated calls replace the items instead of duplicating them.
     * The fragment must be attached for getActivity to supply the inflater, and each item's click
     * result comes from the fragment.
     */
    public void inflateRightMenu(Fragment fragment, int menu) {
            am_right.setVisibility(VISIBLE);
            Menu menuL = am_right.getMenu();
            menuL.clear();
            fragment.getActivity().getMenuInflater().inflate(menu, menuL);
            for (int i = 0; i < menuL.size(); i++) {
                MenuItem item = menuL.getItem(i);

                item.setOnMenuItemClickListener(item1 -> fragment.onOptionsItemSelected(item1));

            }
    }

    public void inflateRightMenu(Fragment fragment, int menu, JViewMenuCallback callback) {
        am_right.setVisibility(VISIBLE);
        Menu menuL = am_right.getMenu();
        menuL.clear();
        fragment.getActivity().getMenuInflater().inflate(menu, menuL);
        for (int i = 0; i < menuL.size(); i++) {
            MenuItem item = menuL.getItem(i);
            // A non-null callback takes every click and always reports it as consumed. With a null
            // callback this behaves like the two-argument overload.
            item.setOnMenuItemClickListener(item1 -> {
                if(callback!=null){
                    callback.onClick(this, item1);
                    return true;
                }
                return fragment.onOptionsItemSelected(item1);
            });
        }
    }

    /**
     * Changes only the first item whose id matches, and ties enabled to visible so a hidden item
     * cannot be triggered. An unknown id, or a menu that was never inflated, leaves everything
     * unchanged.
     */
    public void showHideRightMenuItem(int id, boolean visible){
        Menu menuL = am_right.getMenu();
        for (int i = 0; i < menuL.size(); i++) {
            MenuItem item = menuL.getItem(i);
            if(item.getItemId() == id){
                item.setEnabled(visible);
                item.setVisible(visible);
                return;
            }
        }
    }

    public ImageView getImageView(){
        return iv_image;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
    }

    public void setImageDrawable(Drawable drawable) {
        iv_image.setImageDrawable(drawable);
    }
}
