/*
 * Map entry record whose natural order sorts alphabetically by name.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.Serializers;

public class JMap implements Comparable<JMap>{
    public String name_ext;
    public String region;
    public String coverage;
    public String name;
    /**
     * Stays -1 until a real size is assigned.
     */
    public long size = -1;
    public String path4;

    @Override
    public int compareTo(JMap map) {
        return  name.compareTo(map.name);
    }
}
