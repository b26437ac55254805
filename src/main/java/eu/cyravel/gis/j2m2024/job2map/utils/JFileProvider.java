/*
 * Extends the AndroidX FileProvider to share files by content URI, and reports every URI's MIME
 * type as JPEG.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.net.Uri;

import androidx.core.content.FileProvider;

/**
 * ContentProvider for reading and writing files
 */
public class JFileProvider extends FileProvider {

    /**
     * Content URIs built through FileProvider with this authority resolve only if it matches the
     * provider's declared authority.
     */
    public static String AUTHORITY = "eu.cyravel.gis.j2m2024.job2map.utils.fileprovider";

    @Override
    public String getType(Uri uri) {
        return "image/jpg";
    }

}
