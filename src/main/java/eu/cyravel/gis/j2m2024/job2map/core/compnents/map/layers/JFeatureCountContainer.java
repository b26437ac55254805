/*
 * Pairs a layer with a query string, both fixed at construction. It also holds a JResult that
 * stays null until setResult is called, so one object carries a request and, later, its result.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.core.JResult;

public class JFeatureCountContainer {
    private final JMapLayer jMapLayer;
    private final String query;


    private JResult result;

    public JFeatureCountContainer(JMapLayer jMapLayer, String query) {
        this.jMapLayer = jMapLayer;
        this.query = query;
    }

    public void setResult(JResult jResult) {
        this.result = jResult;
    }

    public JMapLayer getjMapLayer() {
        return jMapLayer;
    }

    public JResult getResult() {
        return result;
    }

    public String getQuery() {
        return query;
    }
}
