/*
 * Configures Glide with a disk cache sized from the current user's setting. It also offers static
 * helpers that load images and video thumbnails into ImageViews, using a local file when one
 * exists and the URL otherwise. Local files are loaded through a FileProvider URI with no disk
 * caching. Remote images go through a GlideUrl, with an Authorization header if one is given, and
 * are fully cached. getCacheSize and clearCache work on the same "j2m_image_cache" cache directory
 * that applyOptions sets up.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestListener;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileProvider;

import java.io.File;

/**
 * specific module for glide configuration
 * JUST to replace standard glide and to change cache size of the image view
 */

@GlideModule
public class JGlide extends AppGlideModule {

    /**
     * Sizes in bytes.
     */
    public static long MB_100 = 1024*1024*100;
    public static long MB_250 = 1024*1024*250;
    public static long MB_500 = 1024*1024*500;
    public static long MB_1024 = 1024*1024*1024;
    /**
     * Computed in int arithmetic: 1024*1024*1024*2 wraps to -2147483648, and subtracting 1 wraps
     * to 2147483647, one byte under 2 GiB.
     */
    public static long MB_2048 = 1024*1024*1024*2-1;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        long size = CurrentUser.getInstance().getImageCacheSize();
        builder.setDiskCache( new InternalCacheDiskCacheFactory(context,"j2m_image_cache", size));
    }

    /**
     * Glide requires clearDiskCache to be called from a background thread.
     */
    public static void clearCache(){
        Glide.get(JApplication.instance).clearDiskCache();
    }

    /**
     * Sums the byte lengths of the files directly inside the cache directory. Returns 0 when the
     * directory does not exist.
     */
    public static double getCacheSize(){
        File cacheDir = new File(JApplication.instance.getCacheDir()+"/j2m_image_cache/");
        if(cacheDir.exists()) {
            File[] files = cacheDir.listFiles();
            double currentSize = 0;
            for (File cachedFile : files) {
                currentSize += cachedFile.length();
            }
            return currentSize;
        }
        return 0.0;

    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry){
        super.registerComponents(context, glide, registry);
    }

    /**
     * Looks for the file under the app's "images" folder. If it is missing, the image is loaded
     * from the URL without an auth header.
     */
    public static void loadImage(Context context, String url, String filename, ImageView iv, RequestListener<Drawable> requestListener) {
        File imageFile = null;
        if (filename != null && !filename.isEmpty()) {
            File file = new File(JApplication.instance.getFilesDir().getAbsolutePath() + "/images/" + filename);
            if (file.exists()) {
                imageFile = file;
            }
        }
        loadImage(context, url, null, imageFile, iv, requestListener);
    }


    private static void loadImage(Context context, String url, String auth, File file, ImageView iv, RequestListener<Drawable> requestListener){

        if (file != null ) {
            GlideApp
                    .with(context)
                    .load(JFileProvider.getUriForFile(context,JFileProvider.AUTHORITY,file))
                    .addListener(requestListener)
                    .placeholder(JApplication.instance.getProgressDrawable(iv.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(iv);
        } else {
            GlideUrl glideImageUel = null;
            // A non-null auth value is sent as the Authorization header of the image request.
            if(auth != null){
                glideImageUel  = new GlideUrl(url,
                        new LazyHeaders.Builder()
                                .addHeader("Authorization", auth)
                                .build());
            }else{
                glideImageUel = new GlideUrl(url);
            }
            GlideApp
                    .with(context)
                    .load(glideImageUel)
                    .addListener(requestListener)
                    .placeholder(JApplication.instance.getProgressDrawable(iv.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(iv);
        }

    }

    public static  void loadImageThumb(Context context, JImage jImage, ImageView iv, RequestListener<Drawable> requestListener) {
        jImage.getLink();
        // Requests the thumbnail variant by appending "&thumb=1" to the link. The local file, if
        // present, is used as it is.
        String thumbLink = jImage.getLink()+"&thumb=1";
        loadImage(context, thumbLink, jImage.getFileName(), iv, requestListener);
    }

    public static  void loadImage(Context context, JImage jImage, ImageView iv, RequestListener<Drawable> requestListener) {
        loadImage(context, jImage.getLink(),jImage.getFileName(), iv, requestListener);
    }

    public static  void loadVideoThumb(Context context, JVideo jVideo, ImageView iv, RequestListener<Drawable> requestListener) {
        loadVideoThumb(context, jVideo.getLink(),jVideo.getFileName() ,iv, requestListener);
    }

    /**
     * load the video thumb, from the local file if present, otherwise from the server
     * @param context the current context
     * @param url the link to the video file
     * @param filename the local video file name
     * @param iv image view where the image should be loaded
     * @param requestListener the request listener to cancel the load progress
     */
    public static  void loadVideoThumb(Context context, String url,String filename ,ImageView iv, RequestListener<Drawable> requestListener) {
        // The local thumbnail is looked up as "thumb_" plus the video name with ".mp4" changed to
        // ".jpg", so "clip.mp4" maps to videos/thumb_clip.jpg. Otherwise the URL with "&thumb=t"
        // is loaded.
        String thumbLink = url+"&thumb=t";

        File imageFile = null;
        if (filename != null && !filename.isEmpty()) {
            File file = new File(JApplication.instance.getFilesDir().getAbsolutePath()
                    +"/videos/"
                    +"thumb_"
                    +filename.replace(".mp4",".jpg"));
            if (file.exists()) {
                imageFile = file;
            }
        }
        loadImage(context, thumbLink, null, imageFile, iv, requestListener);
    }

    /**
     * Same local-first lookup as the image overload without auth, but remote requests carry the
     * given Authorization value.
     */
    public static void loadImage(Context context, String url, String auth, String filename, ImageView iv, RequestListener<Drawable> requestListener) {
        File imageFile = null;
        if (filename != null && !filename.isEmpty()) {
            File file = new File(JApplication.instance.getFilesDir().getAbsolutePath() + "/images/" + filename);
            if (file.exists()) {
                imageFile = file;
            }
        }
        loadImage(context, url, auth, imageFile, iv, requestListener);

    }

}
