/*
 * Style string constants, every value prefixed "vs_", and no methods. The two styleset keys
 * further share "vs_styleset_".
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

public interface IStyle {

    String VS_UUID = "vs_uuid";
    String VS_STYLESET_UUID = "vs_styleset_uuid";
    String VS_STYLESET_NAME = "vs_styleset_name";

    String VS_NAME = "vs_name";
    String VS_COLOR = "vs_color";
    String VS_FILL_COLOR = "vs_fill_color";
    String VS_MARKER = "vs_marker";
    String VS_SYMBOL = "vs_symbol";
    String VS_ORDER_ID = "vs_order_id";
    String VS_FILTER = "vs_filter";
    String VS_SIZE = "vs_size";
    String VS_WIDTH = "vs_width";
    String VS_VISIBLE = "vs_visible";
    String VS_DELETEABLE = "vs_deleteable";
    /**
     * The value is "vs_elsestyle", so refer to it through the constant rather than a string built
     * from its name.
     */
    String VS_ELSE = "vs_elsestyle";
    String VS_ROTATION_FIELD = "vs_rotation_field";

}
