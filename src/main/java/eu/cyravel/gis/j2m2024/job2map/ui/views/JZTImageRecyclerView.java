/*
 * Horizontal strip of images for a dialog, built from a list of StringVariantMap records. init
 * sets visibility from the list and installs a horizontal layout manager and a new adapter. Each
 * bind reads the source, date, link and uuid from its record and loads the image through JGlide
 * with an authentication string for the current user. Tap-to-open and long-press-to-share are
 * wired only once the image has loaded. The owning dialog is held strongly while the view is
 * attached and weakly otherwise, and view creation and click handling both go through it.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.JSharedFile;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JZTImageRecyclerView extends RecyclerView {
    JDialogFragment dialogFragment;
    /**
     * The weak copy lets the view get the dialog back after a detach without the detached view
     * keeping it alive.
     */
    private final WeakReference<JDialogFragment> fragmentRef;
    List<StringVariantMap> list;
    public JZTImageRecyclerView(JDialogFragment dialogFragment) {
        super(dialogFragment.getContext());
        this.dialogFragment=dialogFragment;
        this.fragmentRef=new WeakReference<>(dialogFragment);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the strong reference on re-attach if the dialog still exists.
        if(dialogFragment==null) dialogFragment=fragmentRef.get();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dialogFragment=null;
    }

    /**
     * A null list is replaced by an empty one so getItemCount never sees null; both null and empty
     * lists hide the view. Calling again replaces the data, since each call installs a fresh
     * adapter.
     */
    public void init(List<StringVariantMap> list) {
        this.list=list;
        if(list == null) {
            this.list = new ArrayList<>();
            setVisibility(GONE);
        }
        else
        if(list.size()==0)
            setVisibility(GONE);
        else
            setVisibility(VISIBLE);

        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        setAdapter(new ImageAdapter());
    }



    private class ImageHolder extends RecyclerView.ViewHolder{

        TextView tvTitle;
        TextView tvDate;
        ImageView ivImage;
        public ImageHolder(View view) {
            super(view);
            tvDate = (TextView) view.findViewById(R.id.tv_date);
            tvTitle = (TextView) view.findViewById(R.id.tv_info);
            ivImage = (ImageView) view.findViewById(R.id.iv_image);
        }
    }
    private class ImageAdapter extends  RecyclerView.Adapter<ImageHolder> {
         /**
          * Built once per adapter from the current user's email and password, so a credential
          * change takes effect on the next init.
          */
         final String auth = JNetworkHelper.getAuthenticationString(CurrentUser.getInstance().getEmail(),
                 CurrentUser.getInstance().getPassword());


        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the dialog's inflater, so it needs dialogFragment to be set, which means the
            // view must be attached.
            ImageHolder ret = new ImageHolder(dialogFragment.getLayoutInflater().inflate(R.layout.item_image_recyclerview,parent,false));
            return ret;
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, int position) {
            StringVariantMap sv = list.get(position);
             holder.tvTitle.setText(StringVariantMapHelper.getString(sv,"quelle","Unbekannt"));

            // The date value is parsed as eight year-month-day digits and shown again as day,
            // abbreviated month and year in the default locale. A missing value falls back to a
            // fixed default that parses, so the fallback text appears only when parsing throws.
            String datum ="unbekannt";
            try {
                SimpleDateFormat formatter1=new SimpleDateFormat("yyyyMMdd");
                Date date = formatter1.parse(StringVariantMapHelper.getString(sv,"datum","19600101"));
                SimpleDateFormat formatter2 = new SimpleDateFormat("dd MMM yyyy");
                datum=formatter2.format(date);
            }
            catch (Exception ignore) {}
            holder.tvDate.setText(datum);

            String link = StringVariantMapHelper.getString(sv,"link","");
            // The file name is the record's uuid plus .jpg, so an empty uuid gives just the
            // extension.
            String fileName = StringVariantMapHelper.getString(sv,"uuid","")+".jpg";

            // Handlers are set on every bind. A failed load clears both click handlers, so a
            // recycled holder keeps none from an earlier item. A successful load opens the image
            // on tap and shares it on long press. Both callbacks return false so Glide still
            // updates the target.
            RequestListener listener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    holder.ivImage.setOnClickListener(null);
                    holder.ivImage.setOnLongClickListener(null);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    holder.ivImage.setOnClickListener((view)-> dialogFragment.shareImage(link,fileName, JSharedFile.JShareMode.OPEN));
                    holder.ivImage.setOnLongClickListener((view)-> {
                        dialogFragment.shareImage(link,fileName, JSharedFile.JShareMode.SHARE);
                        return true;
                    });
                    return false;
                }
            };

            JGlide.loadImage(JApplication.instance,
                    link,
                    auth,
                    fileName,
                    holder.ivImage,
                    listener) ;
        }

        @Override
        public int getItemCount() {
            // Matches the list set in init, which is never null by the time the adapter exists.
            return list.size();
        }
    }
}
