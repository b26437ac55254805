/*
 * View model for showing one image: loadImage reads the image layer and the image record on the
 * application thread handler and posts the record to the image LiveData. Before posting, it
 * decides whether the image info should be shown as JSON. getFieldList reads the layer stored by
 * loadImage, so it must not be called before a load has run.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.images;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ImageInfoModel extends JViewModel {
    public MutableLiveData<JImage> image = new MutableLiveData<>();
    /**
     * Set by loadImage; null until then.
     */
    private JMapLayer imageLayer;
    /**
     * True only when the image layer uses JSON info and the image's info string is non-empty and
     * parses as a JSON object. It is never set back to false, so it stays true for later loads on
     * the same model.
     */
    private boolean useJSON = false;

    public void loadImage(String uuid) {
        JApplication.instance.getThreadHandler().post(new Runnable()
        {
            @Override
            public void run() {
                imageLayer = JWorkspace.getInstance().getImageLayer();
                JImage image = J2MDbHelper.getInstance().getImage(uuid);
                if (imageLayer.useJsonInfo()) {
                    String infoString = image.getInfo();
                    if (!infoString.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(infoString);
                            useJSON = true;
                        } catch (Exception ex) {
                        }
                    }
                }
                // useJSON is settled before this post, so observers reading isUseJSON in their
                // callback see the matching value.
                ImageInfoModel.this.image.postValue(image);
            }
        });
    }

    private void generateDummyComments(JImage image){
        List<String> list = new ArrayList<>();
        for (int i = 0; i< 10;i++)
            list.add("Das ist mein Kommentar " + i);
        image.setComments(list);
    }

    public boolean isUseJSON() {
        return useJSON;
    }

    public List<JField> getFieldList() {
        return imageLayer.getFieldList();
    }

}
