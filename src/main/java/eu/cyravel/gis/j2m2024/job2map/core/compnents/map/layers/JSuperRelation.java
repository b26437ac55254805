/*
 * Declares a JRelation subtype whose constructor passes only null to the JRelation constructor.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

public class JSuperRelation extends JRelation {
    private String level;
    public JSuperRelation(JMapLayer parent, JMapLayer joinedLayer, String joinField) {
        super(null);
    }

}
