/*
 * Binds a vector map element into a list row. The row shows a category icon, a title, a display
 * text and an optional remote image. The icon comes from the element's style or, on one module
 * layer, from a metadata value. The constructor caches the views. The static fillHolder does all
 * the binding, so it works the same on a new holder or a recycled one.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestListener;
import com.daimajia.swipe.SwipeLayout;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.StyleIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.modules.RohrIconHelper;

public class JElementViewHolder extends RecyclerView.ViewHolder {

    public CardView cv_item;
    public TextView tv_layer_name;
    public TextView tv_attribute;
    public ImageView iv_image;
    public ImageView iv_category;
    public SwipeLayout swipeLayout;

    public JElementViewHolder(View itemView) {
        super(itemView);

        this.cv_item = (CardView) itemView.findViewById(R.id.cv_item);
        this.tv_layer_name = (TextView) itemView.findViewById(R.id.tv_layer_name);
        this.tv_attribute = (TextView) itemView.findViewById(R.id.tv_attribute);
        this.iv_image = (ImageView) itemView.findViewById(R.id.iv_image);
        this.iv_category = (ImageView) itemView.findViewById(R.id.iv_category);
        this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
    }

    /**
     * Each call sets the visibility of both images on every branch, so a recycled row never keeps
     * the icon or image state of the element it showed before. A null requestListener turns the
     * image off. A non-null one requires the element to have an image field, because that field is
     * used without a check.
     */
    public static void fillHolder(JElementViewHolder holder, final JVectorElement element, RequestListener requestListener) {
        JStyle style = element.getJStyle();

        // The style always wins. An element on the MODULE_BRUCK_KABEL layer that has a style still
        // gets the style icon, since the uuid is compared only when getJStyle returns null.
        if(style != null) {
            holder.iv_category.setVisibility(View.VISIBLE);
            holder.iv_category.setImageDrawable(
                    StyleIconHelper.getInstansce().getDrawable(element.getGeometryType(), style)
            );

        } else if (element.getJMapLayer().getUuid().equals("MODULE_BRUCK_KABEL")) {
            holder.iv_category.setVisibility(View.VISIBLE);

            // Reads the netz metadata entry, with "unbekannt" passed as the default, and lets
            // RohrIconHelper turn that value into a drawable.
            String netz = StringVariantMapHelper.getString(element.getMetaData(), "netz", "unbekannt");
            holder.iv_category.setImageDrawable(RohrIconHelper.getInstance().getDarawable(netz));

        } else {
            holder.iv_category.setVisibility(View.GONE);
        }
        // The image is hidden first and shown again below only when a load is started.
        holder.iv_image.setVisibility(View.GONE);
        // For example, legend name Pipes and id 42 give "Pipes: 42".
        holder.tv_layer_name.setText(element.getLegendName() + ": " + element.getId());
        holder.tv_attribute.setText(element.getDisplayText());

        if(requestListener != null) {
            JField imageField = element.getImageField();

            String authString = null;
            // The auth string stays null unless the field asks for authentication. In that case it
            // is fetched from JAuthManager using the field's auth config and passed to the loader
            // together with the URL.
            if(imageField.useAuth()) {
                authString = JAuthManager.getInstance().getAuthString(imageField.getAuthCfg());
            }
            // The URL is the metadata value stored under the image field's name.
            String url = element.getMetaData().get(imageField.getFieldName()).getString();

            holder.iv_image.setVisibility(View.VISIBLE);
            JGlide.loadImage(
                    JApplication.instance,
                    url,
                    authString,
                    null,
                    holder.iv_image,
                    requestListener
            );
        } else {
            holder.iv_image.setVisibility(View.GONE);
        }
    }
}
