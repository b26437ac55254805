/*
 * FileProvider for video files; getType reports every URI as MP4 video, regardless of the file's
 * real format.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.net.Uri;

import androidx.core.content.FileProvider;

public class JVideoFileProvider extends FileProvider {
    public static String AUTHORITY = "eu.cyravel.gis.j2m2024.job2map.utils.fileprovider.video";
    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }
}
