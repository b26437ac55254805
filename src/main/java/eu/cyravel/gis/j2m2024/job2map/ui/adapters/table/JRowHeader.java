package eu.cyravel.gis.j2m2024.job2map.ui.adapters.table;

public class JRowHeader {
    /*
     * JRowHeader is the content displayed in a row header cell of the table.
     */
    private Object mData;

    public JRowHeader(Object object) {
        this.mData = object;
    }

    /**
     * Returns the stored object unchanged; getContent and getData are interchangeable.
     */
    public Object getContent() {
        return mData;
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object value) {
        this.mData = value;
    }

}
