/*
 * A collapsible section made of a clickable header row (title, optional checkbox, dropdown arrow)
 * and a container that holds the section's content. Children added from XML or code are redirected
 * into the container, except the header and container from the inflated layout. Tapping the header
 * toggles the container's visibility and the arrow's selected state and notifies a listener if one
 * is set. When a ScrollView is set, expanding also scrolls to this group.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

public class JGroupView extends LinearLayout {

    public interface JGroupViewExpandListener{
       public void onChange(JGroupView jGroupView, boolean expand);
    }

    protected TextView tvText;
    protected AppCompatCheckBox cbActivate;

    private LinearLayout llContainer;
    private ImageView ivDropDown;
    /**
     * Tracks whether the container is expanded; it starts collapsed unless attribute index 2 says
     * otherwise.
     */
    private boolean show = false;
    private boolean checkable = false;
    /**
     * Bottom padding, in pixels, given to children added through the one-argument addView.
     */
    private int space = 0;
    /**
     * One shared params instance, full width and wrap content, handed to every child added through
     * the one-argument addView.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private ConstraintLayout clHeader;
    private ScrollView scrollView;
    private JGroupViewExpandListener listener;


    public JGroupView(Context context) {
        super(context);
        init(null);
    }

    public JGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public JGroupView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Removes only the content; the header stays.
     */
    public void clearChildren() {
        llContainer.removeAllViews();
        llContainer.invalidate();
    }

    private void init(AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Inflating calls the three-argument addView while llContainer is still null, so the
        // header and container must keep the IDs checked there to reach super.addView.
        inflate(getContext(), R.layout.j_view_groupview, this);

        clHeader = findViewById(R.id.cl_header);

        llContainer = findViewById(R.id.ll_container);
        // space is the dimen4 offset passed through getPixFromDp.
        space = (int) ResourceHelper.getPixFromDp(getResources().getDimensionPixelOffset(R.dimen.dimen4));
        tvText = findViewById(R.id.tv_text);
        cbActivate = findViewById(R.id.cb_activate);
        ivDropDown = findViewById(R.id.iv_dropdown);
        ivDropDown.setSelected(false);
        clHeader.setOnClickListener(v ->
        {
            if (show)
                collapseChildren();
            else
                expandChildren();

        });

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);
            tvText.setText(a.getText(24));

            // Attribute index 2 sets the initial expanded state, and index 5 swaps the title text
            // for the checkbox.
            show = a.getBoolean(2, false);
            if (show) {
                ivDropDown.setSelected(true);
                llContainer.setVisibility(View.VISIBLE);
            }
            if (a.getBoolean(5, false)) {
                tvText.setVisibility(GONE);
                cbActivate.setVisibility(VISIBLE);
            }
            a.recycle();
        }
    }

    public void setColor() {
        llContainer.setBackgroundColor(Color.RED);
    }

    /**
     * Lets callers expand or collapse from code, with the same listener and scroll effects as a
     * header tap.
     */
    public void expan(boolean expand) {
        if (expand) {
            expandChildren();
        } else {
            collapseChildren();
        }
    }

    /**
     * Expanding has no already-expanded check, so each call notifies the listener and scrolls
     * again; collapsing returns early when already collapsed.
     */
    private void expandChildren() {
        show = true;
        if(listener!=null)
            listener.onChange(this,true);
        ivDropDown.setSelected(true);
        llContainer.setVisibility(View.VISIBLE);
        if (scrollView != null)
            scrollView.scrollTo(0, getTop());
    }

    private void collapseChildren() {
        if (!show)
            return;
        show = false;
        if(listener!=null)
            listener.onChange(this,false);
        ivDropDown.setSelected(false);
        llContainer.setVisibility(View.GONE);

    }

    public void setTopPadding(int resId_dp) {
        setPadding(0, (int) ResourceHelper.getPixFromDp(getResources().getDimensionPixelOffset(resId_dp)), 0, 0);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Inflation and XML children arrive through this overload; only the layout's own header
        // and container attach to this view.
        if (child.getId() == R.id.cl_header || child.getId() == R.id.ll_container) {
            super.addView(child, index, params);
        } else {
            llContainer.addView(child, index, params);
        }
    }

    /**
     * This overload skips the ID check, so every child goes into the container with full width and
     * the bottom spacing.
     */
    @Override
    public void addView(View child) {
        child.setLayoutParams(layoutParams);
        child.setPadding(0, 0, 0, space);
        llContainer.addView(child);
    }

    public void setTitle(CharSequence title) {
        tvText.setText(title);
    }

    public void setSmallTitle(String title) {
        JSpanBuilder b = new JSpanBuilder();
        // The small title is the text with a size span from the secondarrySize dimension,
        // replacing any earlier title.
        b.append(title, JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));
        tvText.setText(b.build());
    }

    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

}
