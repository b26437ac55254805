/*
 * Bundles one search's layer and query, both fixed at construction, with the result, count and
 * vector element that callers fill in later through setters.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;

// Contains the result of A SEARCH
public class JSearchResultContainer {

    private final JMapLayer jMapLayer;
    private final String query;

    /**
     * Null until setResult is called.
     */
    private JResult result;
    /**
     * A count of -1 means none has been set yet, which keeps it apart from a search that found 0
     * matches.
     */
    private long count = -1;	// -1 INIT value
    private JVectorElement jVectorElement; // REFERENCING A LOCAL VECTOR ELEMENT

    public JSearchResultContainer(JMapLayer jMapLayer, String query) {
        this.jMapLayer = jMapLayer;
        this.query = query;
    }

    public JMapLayer getjMapLayer() {
        return jMapLayer;
    }

    public String getQuery() {
        return query;
    }

    public JResult getResult() {
        return result;
    }

    public void setResult(JResult result) {
        this.result = result;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public JVectorElement getjVectorElement() {
        return jVectorElement;
    }

    public void setjVectorElement(JVectorElement jVectorElement) {
        this.jVectorElement = jVectorElement;
    }

}
