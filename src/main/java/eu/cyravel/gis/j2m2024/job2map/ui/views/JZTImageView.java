/*
 * Shows a list of JSON-described images one at a time, with back and forward arrows, a caption
 * built from each entry's "info" and "datum" fields, and taps that open or share the current
 * image. setUp fills the list and shows the first entry. loadNext and loadPrevious move currentPos
 * and call loadImage, which sets the caption and starts JGlide.loadImage with imageListener. That
 * listener hides the image on failure, or attaches the tap handlers on success. The dialog
 * fragment is needed both to start loads and for the tap handlers. It is cleared on detach and
 * restored from the weak reference on attach.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JZTImageView extends LinearLayout {

    /**
     * Stays null until setUp runs, so the navigation and load methods need setUp to be called
     * first.
     */
    List<JSONObject> imageList = null;
    /**
     * -1 means no entry is shown yet; the first loadNext raises it to 0.
     */
    private int currentPos = -1;
    private TextView tv_title;
    private TextView tv_text;
    private ImageView iv_image;
    private ImageView iv_back;
    private ImageView iv_forward;
    private JDialogFragment dialogFragment;
    /**
     * Kept beside the strong field so onAttachedToWindow can restore the fragment after
     * onDetachedFromWindow cleared it.
     */
    private WeakReference<JDialogFragment> fragmentRef;
    private RequestListener<Drawable> imageListener;

    /**
     * Constructors without a fragment leave dialogFragment null, so loadImage sets the caption but
     * never starts an image load.
     */
    public JZTImageView(Context context) {
        super(context);
        init();
    }

    public JZTImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JZTImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public JZTImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    public JZTImageView(@NonNull final JDialogFragment fragment) {
        super(fragment.getActivity());
        this.dialogFragment = fragment;
        this.fragmentRef = new WeakReference<>(fragment);
        init();
    }

    public void openLink(final Fragment fragment) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores only when the field was cleared; get() returns null if the fragment has already
        // been collected, leaving loads disabled.
        if (dialogFragment == null && fragmentRef != null) {
            dialogFragment = fragmentRef.get();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // While detached, later loads are skipped and finished loads no longer attach tap
        // handlers; onAttachedToWindow restores the fragment.
        dialogFragment = null;
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Inflates the layout with this view as parent, so the findViewById calls below find its
        // children.
        inflate(getContext(), R.layout.j_view_image_collection, this);

        tv_title = findViewById(R.id.tv_title);
        tv_text   = findViewById(R.id.tv_text);
        iv_image = findViewById(R.id.iv_icon);
        iv_back = findViewById(R.id.iv_back);
        iv_forward = findViewById(R.id.iv_forward);

        iv_forward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNext();
            }
        });
        iv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPrevious();
            }
        });
        imageListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                // Removing the handlers stops a tap from acting on a link whose image failed to
                // appear; returning false lets Glide go on with its own failure handling.
                iv_image.setVisibility(View.GONE);
                iv_image.setOnClickListener(null);
                iv_image.setOnLongClickListener(null);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Handlers are attached only while a fragment is held; they read imageList and
                // currentPos at tap time, so they act on whichever entry is current then.
                if (dialogFragment != null) {
                    iv_image.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String link = JSONHelper.getString(imageList.get(currentPos), "link");
                            // The file name comes from the link's hashCode, so the same link
                            // always gives the same name; the hash may be negative, which gives a
                            // name with a leading minus sign.
                            String fileName = link.hashCode() + ".jpg";
                            dialogFragment.shareImage(link, fileName, JSharedFile.JShareMode.OPEN);
                        }
                    });
                    // A long press shares instead of opening; returning true consumes the event,
                    // so no click follows it.
                    iv_image.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            String link = JSONHelper.getString(imageList.get(currentPos), "link");
                            String fileName = link.hashCode() + ".jpg";
                            dialogFragment.shareImage(link, fileName, JSharedFile.JShareMode.SHARE);
                            return true;
                        }
                    });
                    iv_image.setVisibility(View.VISIBLE);
                }

                return false;
            }
        };
    }

    private void init(AttributeSet attrs) {
        init();
    }

    public void setTitle(String title){
        tv_title.setText(title);
    }

    public void setTitleColor(int color){
        tv_title.setTextColor(color);
    }

    public void setText(CharSequence title){
        tv_text.setText(title);
    }

    public ImageView getImageView() {
        return iv_image;
    }

    public String getText() {
        return tv_text.getText().toString();
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener longClickListener){

        super.setOnLongClickListener(longClickListener);
    }

    private void setTitle(CharSequence title){
        tv_title.setText(title);
    }


    public void setImageDrawable(Drawable drawable){
        iv_image.setImageDrawable(drawable);
    }

    public void deactivate() {
        // imageList is kept, so a later loadNext starts again from the first entry.
        currentPos = -1;
        tv_text.setText("");
        iv_image.setVisibility(View.GONE);
        iv_image.setImageDrawable(null);

    }

    public void setUp(JSONArray images) {

        // Each array entry is copied into a fresh list, and the position is reset, so repeated
        // calls replace the previous set.
        iv_image.setVisibility(View.VISIBLE);
        this.currentPos = -1;
        imageList = new ArrayList<>();
        for (int index = 0; index < images.length(); index++) {
            imageList.add(JSONHelper.getObjectFromArray(images, index));
        }
        // For a non-empty array loadNext moves currentPos from -1 to 0 and shows the first entry.
        if (imageList.size() > 0) {
            loadNext();
        }
    }

    private void activateControls() {
        // INVISIBLE rather than GONE keeps the arrows' space, so the image and caption do not
        // shift while browsing.
        iv_back.setVisibility(canGoBack() ? VISIBLE : INVISIBLE);
        iv_forward.setVisibility(canGoForward() ? VISIBLE : INVISIBLE);
    }

    private boolean canGoForward() {
        // A single image never allows forward; with three images, positions 0 and 1 allow it and
        // position 2 does not.
        if (imageList.size() < 2) {
            return false;
        } else {
            return (currentPos != imageList.size() - 1);
        }
    }

    private boolean canGoBack() {
        // Both position 0 and the initial -1 give false.
        return (currentPos >= 1);

    }

    public void loadNext() {
        // With three images, successive calls move -1 to 0, 0 to 1 and 1 to 2; at 2 the call does
        // nothing.
        if (currentPos < imageList.size() - 1) {
            currentPos++;
            loadImage();
            activateControls();
        }
    }

    public void loadPrevious() {
        // At -1 nothing has been shown yet, so there is nothing to step back from.
        if (currentPos == -1) return;
        if (currentPos > 0) {
            currentPos--;
            loadImage();
            activateControls();
        }

    }

    public void loadImage() {
        JSONObject image = imageList.get(currentPos);
        String link = JSONHelper.getString(image, "link");
        JSpanBuilder titleBuilder = new JSpanBuilder();
        titleBuilder.append(JSONHelper.getString(image, "info"));
        // "datum" is parsed as an eight-digit year-month-day value and appended as day,
        // abbreviated month and year in the small dimension. A missing or unparseable date throws,
        // and the exception is ignored, leaving only the info text.
        try {
            SimpleDateFormat sdfInput = new SimpleDateFormat("yyyyMMdd");
            Date date = sdfInput.parse(JSONHelper.getString(image, "datum"));
            SimpleDateFormat sdf = new SimpleDateFormat("dd. MMM. yyyy");
            titleBuilder.append(" - " + sdf.format(date), new AbsoluteSizeSpan(ResourceHelper.getInstance().dimenSmall));
        } catch (Exception ignore) {
        }
        tv_text.setText(titleBuilder.build());

        iv_image.setVisibility(View.VISIBLE);
        // Clearing the drawable first keeps the previous image from showing while the new one
        // loads.
        iv_image.setImageDrawable(null);
        // Without a fragment no load starts, so the image stays empty though visible.
        if (dialogFragment != null) {
            JGlide.loadImage(
                    dialogFragment.getActivity(),
                    link,
                    null,
                    null,
                    iv_image,
                    imageListener);
        }

    }
}
