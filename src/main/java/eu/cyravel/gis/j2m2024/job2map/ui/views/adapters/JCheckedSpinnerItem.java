/*
 * Adds a checked flag and an enabled flag to the text and content kept by JSpinnerItem. Both are
 * plain fields with no change notification.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views.adapters;

/**
 * A JSpinnerItem with a checked state, shown by JCheckedSpinnerAdapter.
 */
public class JCheckedSpinnerItem<T> extends JSpinnerItem<T> {
    private boolean selected;
    /**
     * Starts true, so an item is enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;

    public JCheckedSpinnerItem(CharSequence text, T content, boolean selected) {
        super(text, content);
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
