/*
 * Resolves job-priority icons from a style list, following the same singleton, default-icon and
 * per-key cache scheme as the other style-based icon helpers. createInstance must run before
 * getInstance returns a helper.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.icons;

import android.graphics.drawable.Drawable;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;

import java.util.HashMap;
import java.util.List;

public class JobIconHelper extends JIconHelper implements JIconizer {

    private Drawable jobIcon;
    private HashMap<String, Drawable> jobDrawableMap;
    private List<JStyle> jobStlyeList;
    private static volatile JobIconHelper instance;

    private JobIconHelper() {}

    public synchronized static JobIconHelper createInstance(List<JStyle> jobStyle) {
        instance =  new JobIconHelper();
        instance.init(jobStyle);
        return instance;
    }

    public synchronized static JobIconHelper getInstance() {
        return instance;
    }

    private void init(List<JStyle> jobStyle) {
        this.jobStlyeList = jobStyle;
        jobDrawableMap = new HashMap<>();
        for(JStyle jobStlye: jobStyle) {
            // The default icon comes from the first else style or unfiltered style, and stays null
            // if none exists.
            if(jobStlye.isElseStyle() || jobStlye.getFilter().isEmpty()) {
                jobIcon = getDrawableFromAssets(jobStlye);
                break;
            }
        }
    }

    @Override
    public Drawable getDarawable(String filterStr) {
        if(jobDrawableMap.containsKey(filterStr))
            return jobDrawableMap.get(filterStr);
        else {
            for(JStyle jobStlye: jobStlyeList) {
                if (!jobStlye.isElseStyle() &&
                        filterStr.equals(jobStlye.getFilter().replace("\"job_priority\" =", "").trim())) {
                    Drawable jobDrawable = getDrawableFromAssets(jobStlye);
                    jobDrawableMap.put(filterStr, jobDrawable);
                    return jobDrawable;
                }
            }
            // Unmatched keys return the default without caching it.
            return jobIcon;
        }
    }
}
