/*
 * Extends the AndroidX ExifInterface so GPS tags can be written from decimal strings and read
 * back. setAttribute converts the image direction, latitude and longitude to EXIF rational text
 * before delegating, and passes other tags through unchanged. getRotation turns the stored
 * direction back into a decimal, and getWKTGeom rebuilds a signed point from the
 * degree/minute/second rationals and their references for GeometryHelper.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

public class JExifInterface extends ExifInterface {

    /**
     * Stores the angle in hundredths, so 123.456 becomes "12346/100".
     */
    private String getExifRotationString(double rotation){
        return (Math.round(rotation * 100)) + "/100";
    }

    public JExifInterface(@NonNull String filename) throws IOException {
        super(filename);
    }

    /**
     * Returns "0" when the tag is missing or any part fails to parse.
     */
    public String getRotation(){
        String result = "0";
        try {
            String dirResult = super.getAttribute(TAG_GPS_IMG_DIRECTION);
            if (dirResult == null) return result;
            String[] dirValues = dirResult.split("/");
            if (dirValues.length == 0) return result;
            // Divides the numerator by the stored denominator, or by 100 when none is given.
            Float dirDenominator = dirValues.length > 1 ? Float.valueOf(dirValues[1]) : 100f;
            Float dirValue = Float.valueOf(dirValues[0]) / dirDenominator;
            return String.valueOf(dirValue);
        }
        catch (Exception ignored){

        }
        return result;
    }

    @Override
    public void setAttribute(String tag, String value) {
        // For these three tags the caller must pass decimal-degree text, since parseDouble throws
        // on anything else.
        if (tag.equals(TAG_GPS_IMG_DIRECTION)){
            value = getExifRotationString(Double.parseDouble(value));
            super.setAttribute(TAG_GPS_IMG_DIRECTION, value);
        }
        else if (tag.equals(TAG_GPS_LATITUDE)){
            value = getExifDMSFromDegrees(Double.parseDouble(value));
            super.setAttribute(TAG_GPS_LATITUDE, value);
        }
        else if (tag.equals(TAG_GPS_LONGITUDE)){
            value = getExifDMSFromDegrees(Double.parseDouble(value));
            super.setAttribute(TAG_GPS_LONGITUDE, value);
        }
        else{
            super.setAttribute(tag, value);
        }
    }

    /**
     * Splits the value into whole degrees, whole minutes and seconds in ten-thousandths.
     * 48.2578125 leaves 0.2578125*60 = 15.46875, so 15 minutes, then 0.46875*60 = 28.125 seconds,
     * stored as 281250. The result is "48/1,15/1,281250/10000".
     */
    private String getExifDMSFromDegrees(double val){
        double flr = Math.floor(val);
        double rem = (val-flr)*60;
        double flr2 = Math.floor(rem);
        rem = rem-flr2;
        // seconds are stored with a denominator of 10000
        int sec = (int)(rem*60*10000);
        int deg = (int)flr;
        int min = (int)flr2;
        return deg+"/1,"+min+"/1,"+sec+"/10000";
    }

    /**
     * Returns null unless all four position tags are present. Any latitude reference other than N,
     * or longitude reference other than E, makes that coordinate negative.
     */
    public String getWKTGeom(){
        String latitude = super.getAttribute(TAG_GPS_LATITUDE);
        String latitudeRef = super.getAttribute(TAG_GPS_LATITUDE_REF);
        String longitude = super.getAttribute(TAG_GPS_LONGITUDE);
        String longitudeRef = super.getAttribute(TAG_GPS_LONGITUDE_REF);

        if (latitude != null && latitudeRef != null && longitude != null && longitudeRef != null) {
            Double lat = latitudeRef.equals("N") ? convertToDegree(latitude) : 0 - convertToDegree(latitude);
            Double lon = longitudeRef.equals("E") ? convertToDegree(longitude) : 0 - convertToDegree(longitude);
            Location loc = new Location("");
            loc.setLatitude(lat);
            loc.setLongitude(lon);
            return GeometryHelper.getPointWKTFromLocation(loc);
        }
        else return null;
    }

    /**
     * Expects three comma-separated num/den rationals and sums D + M/60 + S/3600, so
     * "48/1,15/1,281250/10000" gives 48.2578125. Fewer parts throw, while a zero denominator
     * yields infinity or NaN rather than an exception.
     */
    private Double convertToDegree(String stringDMS){
        Double result;
        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        Double D_0 = new Double(stringD[0]);
        Double D_1 = new Double(stringD[1]);
        Double D = D_0/D_1;

        String[] stringM = DMS[1].split("/", 2);
        Double M_0 = new Double(stringM[0]);
        Double M_1 = new Double(stringM[1]);
        Double M = M_0/M_1;

        String[] stringS = DMS[2].split("/", 2);
        Double S_0 = new Double(stringS[0]);
        Double S_1 = new Double(stringS[1]);
        Double S = S_0/S_1;

        result = new Double(D + (M/60) + (S/3600));
        return result;
    }
}
