/*
 * FileProvider for update packages; getType reports every URI it serves as an Android package
 * archive, whatever the file extension.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.net.Uri;

import androidx.core.content.FileProvider;

public class JUpdateFileProvider extends FileProvider {
    public static String AUTHORITY = "eu.cyravel.gis.j2m2024.job2map.utils.fileprovider.update";
    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }
}
