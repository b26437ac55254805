/*
 * Empty class in the serializers package, with no fields, methods or behavior.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.Serializers;

public class FileHelper {
}
