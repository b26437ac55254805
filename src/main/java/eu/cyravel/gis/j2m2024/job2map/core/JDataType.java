/*
 * Lists the value types a field can have. The numeric codes passed in are not stored.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

public enum JDataType {
    STRING(1),INTEGER(2), DECIMAL(3),DATE(4),TIME(5),DATETIME(6),BOOLEAN(7),VIRTUAL(8),
    GEOM(9),OBJECT(10),EMAIL(11),URL(12);

    private JDataType(int i) {
    }
}
