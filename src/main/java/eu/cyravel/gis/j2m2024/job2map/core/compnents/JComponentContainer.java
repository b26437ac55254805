/*
 * Bundles a component with its layer type, an optional job and task, and a flag telling whether
 * the component is new. Layer type, component and the new flag are fixed at construction, while
 * job and task can be set later through setters.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents;

public class JComponentContainer {


    private final JComponent jComponent;
    private final String layerType;
    private JJob job;
    private JTask task;
    private final boolean isNew;

    public JComponentContainer(String layerType, JComponent jComponent, JJob job, JTask task, boolean isNew) {
        this.layerType = layerType;
        this.jComponent = jComponent;
        this.job = job;
        this.task = task;
        this.isNew = isNew;

    }

    /**
     * Leaves job and task null until setJob or setTask is called.
     */
    public JComponentContainer(String layerType, JComponent jComponent, boolean isNew) {
        this.layerType = layerType;
        this.jComponent = jComponent;
        this.isNew = isNew;
    }

    public String getLayerType() {
        return layerType;
    }

    public JComponent getjComponent() {
        return jComponent;
    }

    public JJob getJob() {
        return job;
    }


    public JTask getTask() {
        return task;
    }

    public boolean isNew() {
        return isNew;
    }


    public void setJob (JJob job) {
        this.job = job;
    }
    public void setTask (JTask task) {
        this.task = task;
    }

}
