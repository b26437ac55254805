/*
 * Loads one point by uuid on the application's thread handler, together with the workspace point
 * layer. For each of the three info slots, it checks whether the layer enables JSON and the stored
 * text parses as a JSON object. The point is then posted. The JSON flags and the field-list
 * getters depend on that load, so they should be read only after the point LiveData fires.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.points;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;

import java.util.List;

import org.json.JSONObject;

public class PointInfoModel extends JViewModel {

    public MutableLiveData<JPoint> point = new MutableLiveData<>();

    /**
     * The flags start false and are only ever set to true, never reset. Empty info text leaves a
     * flag false.
     */
    private boolean useJSON=false;
    private boolean useJSON2=false;
    private boolean useJSON3=false;

    public void loadPoint(String pointUuid){

        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {

                JPoint jPoint=J2MDbHelper.getInstance().getPoint(pointUuid);

                pointLayer = JWorkspace.getInstance().getPointLayer();

                    // For example, with useJsonInfo enabled, "{}" sets useJSON, while "abc"
                    // throws, is ignored, and leaves useJSON false.
                    if (pointLayer.useJsonInfo()){
                        String jsonText =jPoint.getInfo1();
                        if (jsonText.isEmpty()){

                        }else {
                            try {
                                JSONObject js = new JSONObject(jsonText);
                                useJSON=true;
                            }catch (Exception e){

                            }
                        }
                    }
                if (pointLayer.useJsonInfo2()) {
                    String jsonText = jPoint.getInfo2();
                    if (jsonText.isEmpty()) {

                    } else {
                        try {
                            JSONObject js = new JSONObject(jsonText);
                            useJSON2 = true;
                        } catch (Exception e) {

                        }
                    }
                }
                if (pointLayer.useJsonInfo3()) {
                    String jsonText = jPoint.getInfo3();
                    if (jsonText.isEmpty()) {

                    } else {
                        try {
                            JSONObject js = new JSONObject(jsonText);
                            useJSON3 = true;
                        } catch (Exception e) {

                        }
                    }
                }


                // The point is posted only after all three flags are decided, so observers see
                // consistent flags.
                point.postValue(jPoint);
            }
        });
    }



    public boolean isUseJSON() {
        return useJSON;
    }

    public boolean isUseJSON2() {
        return useJSON2;
    }

    public boolean isUseJSON3() {
        return useJSON3;
    }

    /**
     * Set by loadPoint, and the three field-list getters read straight from it.
     */
    private JMapLayer pointLayer;

    public List<JField> getFieldList(){
        return pointLayer.getFieldList();
    }

    public List<JField> getFieldList2(){
        return pointLayer.getFieldList2();
    }

    public List<JField> getFieldList3(){
        return pointLayer.getFieldList3();
    }
}
