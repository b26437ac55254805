/*
 * Holds what a web view screen needs: either a URL for a field or inline content for a map layer,
 * plus credentials resolved in the background. One init overload is called first to choose the
 * source; loadData then fills username and password and posts true to loadingFinished when it is
 * done. When a field was set it takes precedence over the map layer, and with neither set no
 * credentials are looked up.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.misc;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewModel extends JViewModel {

    private String url;
    private String content;

    private String username;
    private String password;

    private JField jField;
    private JMapLayer jMapLayer;

    /**
     * Starts false; loadData posts true once the credential lookup ends, even if it found nothing
     * or hit a JSONException, so observers must handle a null username and password.
     */
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);

    public void init(JMapLayer jMapLayer, String content) {
        this.content = content;
        this.jMapLayer = jMapLayer;
    }

    public void init(JField jField, String jurl) {
        this.url = jurl;
        this.jField = jField;
    }

    public String getUrl() {
        return url;
    }

    public JMapLayer getMapLayer() {
        return jMapLayer;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getContent() {
        return content;
    }

    public void loadData() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                if (jField != null) {
                    boolean useauth = jField.useAuth();
                    if (useauth) {
                        // Credentials come from the JAuthManager entry named by the field's auth
                        // config; if "auth_username" is found but "auth_password" is missing, the
                        // catch leaves username set and password unchanged.
                        JSONObject authObject = JAuthManager.getInstance().getAuthObject(jField.getAuthCfg());
                        try {
                            username = authObject.getString("auth_username");
                            password = authObject.getString("auth_password");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (jMapLayer != null) {
                    String authMode = jMapLayer.getAuthMode();
                    // Modes "j" and "c" use the JAuthManager entry for the layer's auth config,
                    // "f" takes the credentials stored on the layer itself, and any other mode
                    // leaves them unchanged; case is ignored.
                    if (authMode.equalsIgnoreCase("j") || authMode.equalsIgnoreCase("c") ) {
                        JSONObject authObject = JAuthManager.getInstance().getAuthObject(jMapLayer.getAuthCfg());
                        try {
                            username = authObject.getString("auth_username");
                            password = authObject.getString("auth_password");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (authMode.equalsIgnoreCase("f")) {
                        username = jMapLayer.getUsername();
                        password = jMapLayer.getPassword();
                    }
                }
                loadingFinished.postValue(true);
            }
        }));
    }
}
