/*
 * Inflates a layout holding one ImageView into this ConstraintLayout and hands that inner view
 * out, so callers load pictures into it directly.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import eu.cyravel.gis.j2m2024.job2map.R;

public class JImageView extends ConstraintLayout {
    private ImageView imageView;


    public JImageView(Context context) {
        super(context);
        init(null);
    }

    public JImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }


    private void init(AttributeSet attrs){
        inflate(getContext(), R.layout.j_view_imageview, this);
        imageView = (ImageView) findViewById(R.id.iv_preview);

    }

    /**
     * Returns the view found once at construction. Nothing here replaces it later.
     */
    public ImageView getImageView() {
        return imageView;
    }
}
