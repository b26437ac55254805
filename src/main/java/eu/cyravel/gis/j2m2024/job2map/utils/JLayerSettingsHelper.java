package eu.cyravel.gis.j2m2024.job2map.utils;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JLayerTreeElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;

import java.util.List;

/**
 * The layer settings helper is responsible for the ui configuration and the processing if the user does some input.
 */
public class JLayerSettingsHelper {

    /**
     * Configures the layer opacity
     *
     * @param layer        the layer implementation
     * @param opacityRange the layer ui view implementation
     */
    public static void configOpacity(JMapLayer layer, RangeBar opacityRange) {
        // Opacity 0..1 is scaled to a 0..100 pin, and the cast truncates, e.g. 0.555 becomes 55.
        opacityRange.setSeekPinByValue((int) (layer.getOpacity() * 100F));
    }

    /**
     * Saves the layer opacity
     *
     * @param layer        the layer implementation
     * @param opacityRange the layer ui view implementation
     */
    public static void saveOpycity(JMapLayer layer, RangeBar opacityRange) {
        // This reads the pin index, while configOpacity sets the pin by value. The two only agree
        // when the bar starts at 0 with a step of 1.
        layer.setOpacity(opacityRange.getRightIndex() / 100F);
    }

    /**
     * Configure the authentication of a layer
     *
     * @param layer           the layer implementation
     * @param authCfgSpinner  the authCfg selection
     * @param authCfgPicklist the values for the spinner
     */
    public static void configAuthCfg(JMapLayer layer, JSpinner authCfgSpinner, List<JSpinnerItem<String>> authCfgPicklist) {
        // Auth mode "n" or an empty config unchecks the spinner. If no picklist item matches the
        // config, the spinner's checked state is left as it was.
        if (layer.getAuthMode().equals("n") || layer.getAuthCfg().isEmpty()) {
            authCfgSpinner.setChecked(false);
            return;
        }

        String layerAuthCfg = layer.getAuthCfg();

        for (JSpinnerItem<String> item : authCfgPicklist) {

            if (layerAuthCfg.equals(item.getContent())) {
                authCfgSpinner.setSelectedObject(item);
                authCfgSpinner.setChecked(true);
                break;
            }
        }
    }

    /**
     * Configure the authentication of a layer field
     *
     * @param layerField      The field to configure
     * @param authCfgSpinner  the authCfg selection
     * @param authCfgPicklist the values for the spinner
     */
    public static void configAuthCfg(JField layerField, JSpinner authCfgSpinner, List<JSpinnerItem<String>> authCfgPicklist) {
        // Same rule for a field: auth switched off or an empty config unchecks the spinner, and no
        // match leaves it unchanged.
        if (!layerField.useAuth() || layerField.getAuthCfg().isEmpty()) {
            authCfgSpinner.setChecked(false);
            return;
        }

        String layerAuthCfg = layerField.getAuthCfg();

        for (JSpinnerItem<String> item : authCfgPicklist) {

            if (layerAuthCfg.equals(item.getContent())) {
                authCfgSpinner.setSelectedObject(item);
                authCfgSpinner.setChecked(true);
                break;
            }
        }
    }

    /**
     * Configure the layer groups for a layer
     *
     * @param layer      the layer implementation
     * @param groupPick  the spinner ui implementation
     * @param jTreePick  the possible groups of the spinner ui implementation
     */
    public static void configLayerGroups(JMapLayer layer, JSpinner groupPick, List<JSpinnerItem<JLayerTreeElement>> jTreePick) {
        String layerGroup = layer.getLayerGroup();

        // An empty group leaves the spinner untouched rather than unchecking it. Groups are
        // matched by UUID.
        if (!layerGroup.isEmpty()) {
            for (JSpinnerItem<JLayerTreeElement> treeElement : jTreePick) {
                if (treeElement.getContent().getUuid().equals(layerGroup)) {
                    groupPick.setSelectedObject(treeElement);
                    groupPick.setChecked(true);
                    break;
                }
            }
        }
    }

    /**
     * Processing the ui input and save it to the layer
     *
     * @param layer     the layer implementation
     * @param groupPick the spinner ui implementation
     */
    public static void saveLayerGroup(JMapLayer layer, JSpinner groupPick) {
        // An unchecked spinner and a checked one with no selection both clear the group to "".
        if (groupPick.isChecked()) {
            if (groupPick.getSelectedItem() != null) {
                layer.setLayerGroup(((JLayerTreeElement) groupPick.getSelectedItem().getContent()).getUuid());
            } else {
                layer.setLayerGroup("");
            }
        } else {
            layer.setLayerGroup("");
        }
    }

    /**
     * Saves the authcfg value to the layer
     *
     * @param layer          the layer implementation
     * @param authCfgPicklis the spinner ui implementation
     */
    public static void saveAuthCfg(JMapLayer layer, JSpinner authCfgPicklis) {
        if (layer.getAuthMode().equals("f")) {
            // Layers with auth mode "f" are left unchanged
            return;
        }

        // "j2mcfg1" sets mode "j" and any other config sets "c". No selection sets "n" with an
        // empty config, which configAuthCfg then shows as unchecked.
        if (authCfgPicklis.isChecked()) {
            if (authCfgPicklis.getSelectedItem() != null) {
                JSpinnerItem selectedItem = authCfgPicklis.getSelectedItem();
                layer.setAuthCfg((String) selectedItem.getContent());

                if (((String) selectedItem.getContent()).equals("j2mcfg1")) {
                    layer.setAuthMode("j");
                } else {
                    layer.setAuthMode("c");
                }

            } else {
                layer.setAuthCfg("");
                layer.setAuthMode("n");
            }
        } else {
            layer.setAuthCfg("");
            layer.setAuthMode("n");
        }
    }

    /**
     * Processing the ui input and save it to the field
     *
     * @param layerField  the field implementation
     * @param datePick the spinner ui implementation
     */
    public static void saveDateTime(JField layerField, JSpinner datePick) {

        // Deactivating keeps the earlier time zone text on the field; only activateTimeZone(false)
        // is called.
        if (datePick.isChecked()) {
            if (datePick.getSelectedItem() != null) {
                layerField.activateTimeZone(true);
                layerField.setTimeZone(datePick.getSelectedItem().getContent().toString());
            } else {
                layerField.activateTimeZone(false);
            }
        } else {
            layerField.activateTimeZone(false);
        }
    }

    /**
     * Processing the ui input and save it to the field
     *
     * @param layerField the field implementation
     * @param authCfgPicklis the spinner ui implementation
     */
    public static void saveAuthCfg(JField layerField, JSpinner authCfgPicklis) {
        // Both negative cases switch auth off and clear the config, matching the empty check in
        // configAuthCfg.
        if (authCfgPicklis.isChecked()) {
            if (authCfgPicklis.getSelectedItem() != null) {
                layerField.setAuthCfg((String) authCfgPicklis.getSelectedItem().getContent());
                layerField.useAuth(true);
            } else {
                layerField.useAuth(false);
                layerField.setAuthCfg("");
            }
        } else {
            layerField.useAuth(false);
            layerField.setAuthCfg("");
        }
    }

    /**
     * Configure the image field settings
     *
     * @param layer       the layer implementation
     * @param imagePick   the spinner ui implementation
     * @param imagePicklist the selectable values for the ui implementation
     */
    public static void configImageFields(JMapLayer layer, JSpinner imagePick, List<JSpinnerItem<JField>> imagePicklist) {
        String imageField = layer.getImageField();

        // Fields are matched by name. An empty image field leaves the spinner untouched.
        if (!imageField.isEmpty()) {
            for (JSpinnerItem<JField> field : imagePicklist) {
                if (field.getContent().getFieldName().equals(imageField)) {
                    imagePick.setSelectedObject(field);
                    imagePick.setChecked(true);
                    break;
                }
            }
        }
    }

    /**
     * Save a selected value to the layer
     *
     * @param layer       the layer implementation
     * @param imagePick   the spinner ui implementation
     */
    public static void saveImageField(JMapLayer layer, JSpinner imagePick) {
        // showImageField is true exactly when a field name is stored, and false whenever the name
        // is cleared.
        if (imagePick.isChecked()) {
            if (imagePick.getSelectedItem() != null) {
                layer.setImageField(((JField) imagePick.getSelectedItem().getContent()).getFieldName());
                layer.showImageField(true);
            } else {
                layer.setImageField("");
                layer.showImageField(false);
            }
        } else {
            layer.setImageField("");
            layer.showImageField(false);
        }
    }
}
