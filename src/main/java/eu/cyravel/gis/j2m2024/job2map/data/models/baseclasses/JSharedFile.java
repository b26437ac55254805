/*
 * Pairs a file with whether it should be opened or shared, plus an error text that only the
 * three-argument constructor sets.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses;

import java.io.File;

public class JSharedFile {
    public enum JShareMode{OPEN,SHARE}
    private final JShareMode mode;
    private final File file;
    private String error;

    public JSharedFile(JShareMode mode, File file)
    {
        this.mode=mode;
        this.file=file;
    }

    public JSharedFile(JShareMode mode,File file,String error)
    {
        this.mode=mode;
        this.file=file;
        this.error=error;
    }

    public File getFile() {
        return file;
    }

    public JShareMode getMode() {
        return mode;
    }
}
