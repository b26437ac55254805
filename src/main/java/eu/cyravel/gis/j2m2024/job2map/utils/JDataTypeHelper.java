/*
 * Converts dates between the forms the app uses. Filter bounds for queries are built from local
 * calendar days and written as UTC strings with millisecond precision. Server strings are parsed
 * with the natty parser, after replacing the ISO "T" separator with a space, and reformatted for
 * display or editing; integer yyyyMMdd values become text with month names. The parse-based
 * methods share one step, taking the first date of the first DateGroup, so unreadable input throws
 * there: some methods catch this and return an empty or unchanged string, while getDateFromString,
 * getJ2MDateStringFromLocal and getDateForGeoserver let it propagate.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class JDataTypeHelper {

    /**
     * Returns the UTC start of a filter window counted in local days. 1 means today from local
     * midnight, 300 or more means the first day of the current year, and any other n starts n-1
     * days back, so 7 covers today plus the six days before. Zero gives tomorrow and negative
     * values later days. The local time 00:00:00.001 is parsed in the default zone and reformatted
     * in UTC, so with the device at UTC+2 it renders as 22:00:00.001 of the previous day.
     */
    public static String getFilterPeriodDateString(int days){
        String date = null;
        if (days == 1){
            date = LocalDate.now().toString() + " 00:00:00.001";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            try {
                Date sDate = sdf.parse(date);
                SimpleDateFormat simSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                simSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = simSdf.format(sDate);
            }
            catch (Exception ex) {
                // A parse failure yields an empty string rather than null.
                return "";
            }
        }
        else if (days >= 300){
            // Values from 300 up are taken as a whole year rather than a day count.
            date = String.valueOf(LocalDate.now().getYear()) + "-01-01 00:00:00.001";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            try {
                Date sDate = sdf.parse(date);
                SimpleDateFormat simSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                simSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = simSdf.format(sDate);
            }
            catch (Exception ex) {
                return "";
            }
        }
        else{
            date = LocalDate.now().minusDays(days-1).toString() + " 00:00:00.001";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            try {
                Date sDate = sdf.parse(date);
                SimpleDateFormat simSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                simSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = simSdf.format(sDate);
            }
            catch (Exception ex) {
                return "";
            }
        }
        return date;
    }

    /**
     * Expects date as yyyy-MM-dd. fromTime picks 00:00:00.001 for a lower bound, otherwise
     * 23:59:59.999 for an upper bound, and the local value is shifted to UTC. A date that doesn't
     * parse gives an empty string after the stack trace is printed.
     */
    public static String getFilterDateString(String date, boolean fromTime){
        String resultDate = "";
        if (fromTime){
            resultDate = date + " 00:00:00.001";
        }
        else {
            resultDate = date + " 23:59:59.999";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            Date sDate = sdf.parse(resultDate);
            SimpleDateFormat simSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            simSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            resultDate = simSdf.format(sDate);
        } catch (ParseException e) {
            e.printStackTrace();
            resultDate = "";
        }
        return resultDate;
    }

    /**
     * Returns the input unchanged when parsing fails, since getDateFromString throws on unreadable
     * text.
     */
    public static String getFormattedDateFromString(String dateString){
        try{
            Date datum = getDateFromString(dateString);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm");
            dateString = simpleDateFormat.format(datum);
            return dateString;
        }
        catch (Exception ex){

        }
        return dateString;
    }

    /**
     * Parses a server timestamp with Europe/Vienna as the parser's zone and prints it as "dd MMMM
     * yyyy HH:mm" in the device's default zone; an empty string marks failure.
     */
    public static String getLocalDateStringFromJ2M(String j2mDateString){
        try{
            com.joestelmach.natty.Parser parser = new com.joestelmach.natty.Parser(TimeZone.getTimeZone("Europe/Vienna"));
            j2mDateString = j2mDateString.replace("T", " ");
            List<DateGroup> dateGroups = parser.parse(j2mDateString);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm");
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            return simpleDateFormat.format(dateGroups.get(0).getDates().get(0));
        }
        catch (Exception ex){
            return "";
        }
    }

    /**
     * Same conversion as getLocalDateStringFromJ2M but without the time of day.
     */
    public static String getLocalDateStringFromJ2MNoTime(String j2mDateString){
        try{
            com.joestelmach.natty.Parser parser = new com.joestelmach.natty.Parser(TimeZone.getTimeZone("Europe/Vienna"));
            j2mDateString = j2mDateString.replace("T", " ");
            List<DateGroup> dateGroups = parser.parse(j2mDateString);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            return simpleDateFormat.format(dateGroups.get(0).getDates().get(0));
        }
        catch (Exception ex){
            return "";
        }
    }

    /**
     * Parses a yyyyMMdd string into "dd MMMM yyyy " with a trailing space; input that doesn't
     * parse is returned as given.
     */
    public static String getDateFromInteger(String dateString){
        try{
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            Date datum = simpleDateFormat.parse(dateString);
            SimpleDateFormat localizedSdf = new SimpleDateFormat("dd MMMM yyyy ");
            dateString = localizedSdf.format(datum);
        }
        catch (Exception ignored){

        }
        return dateString;
    }

    /**
     * Picks the output pattern from the field's data type: 4 gives a date only, 5 a time only, any
     * other type a full timestamp. The input is parsed in the default zone and shifted to UTC only
     * when the field asks for it, and the space is turned back into "T", so a date-only result
     * comes back unchanged. There is no catch, so unreadable text throws.
     */
    public static String getDateForGeoserver(String dateString, JField jField){
        String outPutDatePattern = "yyyy-MM-dd HH:mm:ss.SSS";
        switch (jField.getDataType()){
            case 4:
                outPutDatePattern = "yyyy-MM-dd";
                break;
            case 5:
                outPutDatePattern = "HH:mm:ss.SSS";
                break;
        }
        com.joestelmach.natty.Parser parser = new com.joestelmach.natty.Parser(TimeZone.getDefault());
        dateString = dateString.replace("T", " ");
        List<DateGroup> dateGroups = parser.parse(dateString);
        SimpleDateFormat simSdf = new SimpleDateFormat(outPutDatePattern);
        if (jField.sendAsUtc()) simSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateString = simSdf.format(dateGroups.get(0).getDates().get(0));
        return dateString.replace(" ", "T");
    }

    public static String getCurrentLocalDate(String datePattern){
        SimpleDateFormat simSdf = new SimpleDateFormat(datePattern);
        simSdf.setTimeZone(TimeZone.getDefault());
        return simSdf.format(new Date());
    }

    /**
     * Gives the current time in Europe/Vienna with its offset, such as "+01:00" or "+02:00"
     * depending on daylight saving.
     */
    public static String getCurrentDate(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssXXX");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Vienna"));
        return simpleDateFormat.format(new Date());
    }

    /**
     * Chooses the format by the number of digits. Eight or more are read as yyyyMMdd and shown as
     * "dd MMMM yyyy". Six are read as yyyyMM, with day 01 appended before parsing, and shown as
     * "MMMM yyyy". Four stay as the year. Any other length, or a parse failure, returns the digits
     * as text.
     */
    public static String getIntDate(int jahrMonatTag){
        String result = String.valueOf(jahrMonatTag);
        String temp = "";
        if(result.equals("null")) return null;
        try {
            if (result.length() >= 8) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                Date datum = sdf.parse(result);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
                return simpleDateFormat.format(datum);
            }
            else if (result.length() == 6){
                temp = result.substring(4,6);
                String monDate = result.substring(0,4) + temp + "01";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                Date datum = sdf.parse(monDate);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM yyyy");
                return simpleDateFormat.format(datum);
            }
            else if (result.length() == 4) {
                // For four digits, substring(0,4) is the whole string, so the year is returned as
                // is.
                temp = result.substring(0,4);
                result = temp;
            }
        }
        catch (Exception ignored){
        }
        return result;
    }

    /**
     * Reverses the display conversion: parses local text in the device zone and writes it as
     * "yyyy-MM-dd HH:mm" in Europe/Vienna. There is no catch, so unreadable text throws.
     */
    public static String getJ2MDateStringFromLocal(String localDate){
        com.joestelmach.natty.Parser parser = new com.joestelmach.natty.Parser(TimeZone.getDefault());
        localDate = localDate.replace("T", " ");
        List<DateGroup> dateGroups = parser.parse(localDate);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Vienna"));
        return sdf.format(dateGroups.get(0).getDates().get(0));
    }

    /**
     * Like getLocalDateStringFromJ2M but with a numeric "yyyy-MM-dd HH:mm" pattern, the same form
     * getJ2MDateStringFromLocal writes.
     */
    public static String getLocalEditDateStringFromJ2M(String j2mDateString){
        try{
            com.joestelmach.natty.Parser parser = new com.joestelmach.natty.Parser(TimeZone.getTimeZone("Europe/Vienna"));
            j2mDateString = j2mDateString.replace("T", " ");
            List<DateGroup> dateGroups = parser.parse(j2mDateString);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            return simpleDateFormat.format(dateGroups.get(0).getDates().get(0));
        }
        catch (Exception ex){
            return "";
        }
    }

    /**
     * Parses in Europe/Vienna and returns the first recognised date. It throws on null input, and
     * when natty finds nothing, because get(0) then runs on an empty list.
     */
    public static Date getDateFromString(String dateString){
        com.joestelmach.natty.Parser parser = new com.joestelmach.natty.Parser(TimeZone.getTimeZone("Europe/Vienna"));
        dateString = dateString.replace("T", " ");
        List<DateGroup> dateGroups = parser.parse(dateString);
        return dateGroups.get(0).getDates().get(0);
    }

    /**
     * Each argument has a fallback. A null input zone uses natty's default parser, a null pattern
     * uses "yyyy-MM-dd HH:mm", and a null output zone keeps the formatter's default zone. Any
     * failure returns an empty string.
     */
    public static String getTransformedDate(String dateString, String datePattern, TimeZone timeZoneNull, TimeZone outputZone){
        try {
            com.joestelmach.natty.Parser parser;
            if (timeZoneNull == null){
                parser = new com.joestelmach.natty.Parser();
            }
            else parser = new com.joestelmach.natty.Parser(timeZoneNull);

            // Removing "Z" drops the UTC marker, so a trailing-Z timestamp is read in the given or
            // default zone instead.
            dateString = dateString.replace("T", " ").replace("Z", "");

            List<DateGroup> dateGroups = parser.parse(dateString);

            String pattern = "yyyy-MM-dd HH:mm";

            if (datePattern != null) pattern = datePattern;

            SimpleDateFormat simSdf = new SimpleDateFormat(pattern);

            if (outputZone != null) simSdf.setTimeZone(outputZone);

            return simSdf.format(dateGroups.get(0).getDates().get(0));
        }
        catch (Exception ex){

        }
        return "";
    }

    /**
     * Calendar works in the default zone, so adding days keeps the local wall-clock time across
     * daylight-saving changes; negative days move back.
     */
    public static Date addDaysToDate(Date date, int days){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }
    /**
     * Returns the requested type code when content fits it, otherwise 1. Code 2 must parse as int,
     * 3 as double, and 7 must be true, false, t, f, 0 or 1 ignoring case. Any other code, a parse
     * failure or null content gives 1. For example (2, "12") returns 2, while (2, "1.5") returns
     * 1.
     */
    public int checkJDatatype(int iRet, String content){
        try{
            switch (iRet){
                case 2:
                    Integer.parseInt(content);
                    iRet = 2;
                    break;
                case 3: //Zahlenpruefung
                    Double.parseDouble(content);
                    iRet = 3;
                    break;
                case 7:
                    if (content.equalsIgnoreCase("true") ||
                            content.equalsIgnoreCase("false") ||
                            content.equalsIgnoreCase("T") ||
                            content.equalsIgnoreCase("f") ||
                            content.equalsIgnoreCase("0") ||
                            content.equalsIgnoreCase("1")){
                        iRet = 7;
                    }
                    else iRet = 1;
                    break;
                default:
                    iRet = 1;
                    break;
            }
        }
        catch (Exception ex){
            iRet = 1;
        }
        return iRet;
    }

    /**
     * Null, and any text other than true, t or 1 ignoring case, count as false.
     */
    public static boolean getBoolFromString(String boolStringFromMap){
        if (boolStringFromMap == null) return false;
        switch (boolStringFromMap.toLowerCase()){
            case "true":
            case "t":
            case "1":
                return true;
            default:
                return false;
        }
    }

    public static int getIntFromBool(boolean boolFromCheckbox){
        return boolFromCheckbox ? 1: 0;
    }

    /**
     * Only exactly 1 is true, so 0 and every other value read as false.
     */
    public static boolean getBoolFromInt(int boolFromDb){
        return boolFromDb==1;
    }
}
