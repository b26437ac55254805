/*
 * Holds three feature counts (total, matched and returned) plus a time string, and round-trips
 * them as JSON: toString writes all four as a JSON object, and the String constructor reads the
 * same keys back through JSONHelper.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class FeatureQueryCount {

    private long total = 0;

    private long matched = 0;

    private long returned = 0;

    private String time = "";

    public FeatureQueryCount(){}

    /**
     * Sets all three counts to the one value and stamps the current local time to the millisecond;
     * for example, 12 gives total, matched and returned of 12.
     */
    public  FeatureQueryCount(long total) {
        this.total = total;
        this.matched = total;
        this.returned = total;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        time = simpleDateFormat.format(new Date());
    }

    public FeatureQueryCount(String data) {
        JSONObject object = JSONHelper.getJSONObjectFromString(data);
        total = JSONHelper.getLong(object,"total");
        matched = JSONHelper.getLong(object,"matched");
        returned = JSONHelper.getLong(object,"returned");
        time = JSONHelper.getString(object,"time");
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getMatched() {
        return matched;
    }

    public void setMatched(long matched) {
        this.matched = matched;
    }

    public long getReturned() {
        return returned;
    }

    public void setReturned(long returned) {
        this.returned = returned;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }


    /**
     * This JSON form is what the String constructor parses, so renaming a key here breaks reading
     * values that were already stored.
     */
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        JSONHelper.setLong(object, "total", total);
        JSONHelper.setLong(object, "matched", matched);
        JSONHelper.setLong(object, "returned", returned);
        JSONHelper.setString(object, "time", time);
        return object.toString();
    }
}
