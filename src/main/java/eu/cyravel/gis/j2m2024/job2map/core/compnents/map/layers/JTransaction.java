/*
 * Pairs a string key-value map describing a transaction with the layer it applies to. The
 * no-argument constructor yields a mask instance with neither map nor layer. The single-map
 * constructor rebuilds the layer from JSON stored under "trans_layer". The three-argument
 * constructor takes the layer directly and marks the instance active.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.HashMap;

public class JTransaction {
    private JMapLayer jMapLayer;
    private boolean active;
    private boolean isMask;

    private HashMap<String,String> transactionMap;

    public JTransaction() {
        this.active = false;
        this.isMask = true;
    }

    public JTransaction(HashMap<String,String> transactionMap) {
        this.active = false;
        this.isMask = false;

        this.transactionMap = transactionMap;
        this.jMapLayer = new JMapLayer(JSONHelper.getJSONObjectFromString(this.transactionMap.get("trans_layer")));
    }

    public JTransaction(JMapLayer jMapLayer, HashMap<String, String> transactionMap, boolean active) {
        this.isMask = false;

        this.jMapLayer = jMapLayer;
        this.transactionMap = transactionMap;
        this.active = true;
    }

    public String getMapValue(String Key) {
        // On a mask instance transactionMap is null, so this call throws NullPointerException.
        return transactionMap.get(Key);
    }

    public JMapLayer getjMapLayer() {
        return this.jMapLayer;
    }

    public HashMap<String, String> getTransactionMap() {
        return transactionMap;
    }
}
