/*
 * Eight unprefixed strings; "relation" is contained in "relations" and "subrelations", so keys
 * must be matched exactly.
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

public interface IRelationMask {
    String REL_M_RELATIONS = "relations";
    String REL_M_NAME = "name";
    String REL_M_ENABLED = "enabled";
    String REL_M_RELATION = "relation";
    String REL_M_CHILD = "child";
    String REL_M_PARENT = "parent";
    String REL_M_SUBRELATIONS = "subrelations";
    String REL_M_AUTOADD = "autoadd";
}
