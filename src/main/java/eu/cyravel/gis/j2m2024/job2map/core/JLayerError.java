/*
 * Layer error kinds. getMessage maps FILE, TABLE, AUTHCFG and PERMISSION to localized strings from
 * the app resources. NONE and null give an empty string. The codes passed to the constants are not
 * stored.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;

public enum JLayerError {
    NONE(0),
    FILE(1),
    TABLE(2),
    AUTHCFG(3),
    PERMISSION(4);

    private JLayerError(int errorCode ){

    }

    public static String getMessage(JLayerError layerError){
        if(layerError == JLayerError.FILE){
            return JApplication.instance.getString(R.string.t_file_not_existing);
        }else if(layerError == JLayerError.TABLE){
            return JApplication.instance.getString(R.string.s_m_table_error);
        }else if(layerError == JLayerError.AUTHCFG){
            return JApplication.instance.getString(R.string.s_m_cfg_error);
        }else if(layerError == JLayerError.PERMISSION){
            return JApplication.instance.getString(R.string.s_m_permission_error);
        }
        return "";
    }
}
