/*
 * Abstract JDialogFragment base with a protected no-argument constructor and no behaviour of its
 * own.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs;

public abstract class JInfoDialog extends JDialogFragment {

    protected JInfoDialog() {
    }
}
