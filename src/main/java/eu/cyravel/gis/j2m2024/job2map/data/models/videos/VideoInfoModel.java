/*
 * Loads one video by uuid on the application's thread handler and posts it to the video LiveData,
 * noting whether its info text parses as JSON. The layer comes from JWorkspace.getImageLayer and
 * is kept so getFieldList can return its fields. loadVideo must therefore run before getFieldList,
 * since videoLayer starts null.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.videos;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;

import java.util.List;

import org.json.JSONObject;

public class VideoInfoModel extends JViewModel {

    public MutableLiveData<JVideo> video = new MutableLiveData<>() ;
    private JMapLayer videoLayer ;
    private boolean useJSON = false ;

    public void loadVideo ( String uuid ) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                videoLayer = JWorkspace.getInstance().getImageLayer() ;
                JVideo jVideo = J2MDbHelper.getInstance().getVideo( uuid ) ;
                // useJSON becomes true only when the layer uses JSON info and the info is
                // non-empty and parses as a JSON object. A parse failure leaves the value as it
                // was, and nothing here resets it to false.
                if (videoLayer.useJsonInfo() ) {
                    String info = jVideo.getInfo() ;
                    if (!info.isEmpty()) {
                        try {
                            JSONObject obj = new JSONObject(info) ;
                            useJSON = true ;
                        } catch (Exception e ) {
                            // do nothing
                        }
                    }
                }
                // The posted value comes from a second read of the same uuid.
                video.postValue(J2MDbHelper.getInstance().getVideo(uuid)) ;
            }
        });
    }

    public boolean isUseJSON() {
        return useJSON;
    }

    public List<JField> getFieldList() {
        return videoLayer.getFieldList();
    }
}
