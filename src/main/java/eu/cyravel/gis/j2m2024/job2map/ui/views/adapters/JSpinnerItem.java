/*
 * Pairs the text a spinner shows for a row with the value it stands for, plus a flag that the
 * configs' validate uses to hide the row from any query.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views.adapters;

public class JSpinnerItem<T> {
    private final T content;
    private CharSequence text;
    /**
     * True unless canShowItem(false) is called.
     */
    private boolean showItem = true;

    public JSpinnerItem(CharSequence text, T content){
        this.content = content;
        this.text = text;
    }

    public T getContent(){
        return this.content;
    }

    public String getText(){
        // Any styling on the text is lost here, since only its string form is returned.
        return this.text.toString();
    }

    public boolean canShowItem() {
        return this.showItem;
    }

    public void canShowItem(boolean showItem) {
        this.showItem = showItem;
    }

    public void setText(CharSequence text){
        this.text = text;
    }
}
