/*
 * A FileProvider that reports every content URI it serves as a PDF, and deletes a shared file
 * through its content URI while ignoring any failure.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class JPdfProvider extends FileProvider {
    /**
     * Must match the provider authority that getUriForFile resolves, or URI creation fails.
     */
    public static String AUTHORITY = "eu.cyravel.gis.j2m2024.job2map.utils.fileprovider.sharepdf";
    @Override
    public String getType(Uri uri) {
        return "application/pdf";
    }

    public void deleteFile(Context context, File file) {
        // If the file lies outside the provider's paths, getUriForFile throws, the catch swallows
        // it, and the file is left in place.
        try {
            Uri fileUri = getUriForFile(context, AUTHORITY, file);
            this.delete(fileUri, null, null);
        } catch (Exception ignore) {
        }
    }
}
