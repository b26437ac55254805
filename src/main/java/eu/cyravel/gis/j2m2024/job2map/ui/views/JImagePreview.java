/*
 * Compound view that stacks a title, a text line, an icon image and two action menus, all inflated
 * from a layout and cached in fields by id. The constructor chosen decides the layout: the
 * code-only constructor inflates the preview layout and reads no attributes, while every XML
 * constructor inflates the plain image layout and copies title and text from styled attributes.
 * After that, setters write straight into the cached child views. The menu methods fill the left
 * or right ActionMenuView through a fragment's activity and send item clicks back to that fragment
 * or to a callback.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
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

public class JImagePreview extends LinearLayout {
    private TextView tv_title;
    private TextView tv_text;
    private ActionMenuView am_left;
    private ActionMenuView am_right;
    private ImageView iv_image;

    public JImagePreview(Context context) {
        super(context);
        init();
    }
    public JImagePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JImagePreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public JImagePreview(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Used only by the single-argument constructor. No attributes are read, so title and text stay
     * as the layout defines them until a setter runs.
     */
    private void init(){
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_text_view_image_preview, this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_text = (TextView) findViewById(R.id.tv_text);
        iv_image = (ImageView) findViewById(R.id.iv_icon);
        am_left = findViewById(R.id.actionMenuLeft);
        am_right = findViewById(R.id.actionMenuRight);


    }
    private void init(AttributeSet attrs){
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Attributes are resolved against the JInput styleable set. The values at index 24 and 18
        // become the title and the text, and a missing value gives null, which a TextView shows as
        // empty.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);
        inflate(getContext(), R.layout.j_view_text_view_image, this);
        iv_image = findViewById(R.id.iv_icon);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(a.getString(24));
        tv_text = (TextView) findViewById(R.id.tv_text);
        tv_text.setText(a.getString(18));
        am_left = (ActionMenuView) findViewById(R.id.actionMenuLeft);
        am_right = (ActionMenuView) findViewById(R.id.actionMenuRight);
        // Recycled only after both reads, because a TypedArray must not be used once it is
        // returned to the pool.
        a.recycle();

    }

    public void setText(CharSequence text){
        tv_text.setText(text);
    }

    public String getText(){
        return tv_text.getText().toString();

    }

    public void setTitleColor(int color){
        tv_title.setTextColor(color);
    }

    public void setTitel(String titel){
        tv_title.setText(titel);
    }

    /**
     * Replaces any existing text with the whole string, styled gray and at the tertiary pixel
     * size. Color and size are read through the application instance, not through this view's
     * context.
     */
    public void setSmallGrayText(String smallText){
        Context context = JApplication.instance;
        int gray = ContextCompat.getColor(context, R.color.gray);
        int size = context.getResources().getDimensionPixelSize(R.dimen.tetriarySize);
        JSpanBuilder jSpanBuilder = new JSpanBuilder();
        jSpanBuilder.append(smallText, new ForegroundColorSpan(gray), new AbsoluteSizeSpan(size));
        tv_text.setText(jSpanBuilder.build());
    }



    public void  setClickableTitle(CharSequence clickableTitle) {
        // SPANNABLE keeps the spans in the passed text available to the movement method installed
        // next, which lets embedded link spans react to taps.
        tv_title.setText(clickableTitle, TextView.BufferType.SPANNABLE);
        setTitleClickable();
    }

    private void setTitleClickable() {
        // Make the title clickable
        tv_title.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops a link tap from painting a colored box over the title.
        tv_title.setHighlightColor(Color.TRANSPARENT);
    }

    public void openLink(Fragment fragment){


    }

    /**
     * The fragment must be attached, since its activity supplies the MenuInflater. Clearing first
     * means a repeat call replaces the items instead of adding a second copy. Each item forwards
     * its click to the fragment's onOptionsItemSelected and passes back whatever that returns.
     */
    public void inflateRightMenu(Fragment fragment, int menuId) {
            am_right.setVisibility(VISIBLE);
            Menu menu = am_right.getMenu();
            menu.clear();
            fragment.getActivity().getMenuInflater().inflate(menuId, menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                            return fragment.onOptionsItemSelected(item);
                    }
                });
            }
    }

    /**
     * Fills the left menu from a fixed resource and wires only item 0, so that resource must hold
     * at least one item. The callback receives this view and a null item. Returning false leaves
     * the click marked as not consumed.
     */
    public void inflateRelationMenu(Fragment fragment, JViewMenuCallback callback){
            am_left.setVisibility(VISIBLE);
            Menu menu = am_left.getMenu();
            menu.clear();
            fragment.getActivity().getMenuInflater().inflate( R.menu.menu_single_overflow_blue, menu);
            MenuItem item = menu.getItem(0);
            item.setOnMenuItemClickListener(item1 -> {
                callback.onClick(this, null);
                return false;
            });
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
