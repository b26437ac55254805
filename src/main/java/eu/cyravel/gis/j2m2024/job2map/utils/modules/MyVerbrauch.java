/*
 * Turns meter readings, each a consumption over a date range given as yyyyMMdd integers, into
 * estimated daily consumption and aggregates those values across readings. Each MyAblesung splits
 * its range into calendar-month MyPeriod pieces weighted from weightMap, then divides the reading
 * by a weighted month length. The outer class derives max, min, mean and standard deviation. The
 * mean is cached on first use, so all readings should be added before getAvg or
 * calculateAbweichung is called.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.modules;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyVerbrauch {
    /**
     * Holds a weight for each month number from 1 to 12. All twelve months are present, so
     * MyPeriod's lookup never returns null.
     */
    private static HashMap<Integer, Integer> weightMap = getWeightMap();
    public static DateTimeFormatter formatter =
            DateTimeFormatter.ofPattern("yyyyMMdd");
    private double avgVerbrauch = -1d;
    public List<MyAblesung> ablesungsListe;

    public MyVerbrauch() {
        ablesungsListe = new ArrayList<>();
    }

    public boolean isValid() {

        return ablesungsListe.size() > 0;
    }

    public double getMaxVerbrauch() {
        // Starts at 0, so an empty list, or one with only negative values, gives 0.
        double verbrauch = 0.0d;
        for (MyAblesung myAblesung :
                ablesungsListe) {
            if (myAblesung.tagesVerbrauch > verbrauch) {
                verbrauch = myAblesung.tagesVerbrauch;
            }
        }


        return verbrauch;
    }

    public double getMinVerbrauch() {

        // An empty list returns Double.MAX_VALUE.
        double verbrauch = Double.MAX_VALUE;
        for (MyAblesung myAblesung :
                ablesungsListe) {
            if (myAblesung.tagesVerbrauch < verbrauch) {
                verbrauch = myAblesung.tagesVerbrauch;
            }
        }
        return verbrauch;
    }

    public final double getLetzenVerbrauch() {

        // Needs at least two readings and otherwise returns 0. It returns the value of the first
        // element.
        if (ablesungsListe.size() > 1) {

            return ablesungsListe.get(0).getTagesVerbrauch();
        }

        return 0d;
    }

    public double getAvg() {
        // -1 marks the mean as not yet computed. Once set, the value is kept even if more readings
        // are added.
        if (avgVerbrauch == -1d) {
            avgVerbrauch = calculateAvg();
        }
        return avgVerbrauch;
    }

    public double calculateAbweichung() {
        double varianz = 0.0d;
        double avg = getAvg();
        for (MyAblesung myAblesung :
                ablesungsListe) {
            varianz += Math.pow((myAblesung.tagesVerbrauch - avg), 2);
        }
        // Population variance: the squared differences are divided by the count, not by the count
        // minus one.
        varianz /= ablesungsListe.size();
        return Math.sqrt(varianz);
    }

    private double calculateAvg() {
        double sum = 0d;
        for (MyAblesung myAblesung :
                ablesungsListe) {
            sum = sum + myAblesung.tagesVerbrauch;
        }
        // With no readings this is 0/0, which gives NaN.
        return sum / ablesungsListe.size();
    }

    public MyAblesung createSingleAblesung(int ablesungsBeginn, int ablesungsEnde, int aktuellerZählerstand) {


        return new MyAblesung(ablesungsBeginn, ablesungsEnde, aktuellerZählerstand);
    }

    public void addAblesung(int ablesungsBeginn, int ablesungsEnde, int aktuellerZählerstand) {
        ablesungsListe.add(new MyAblesung(ablesungsBeginn, ablesungsEnde, aktuellerZählerstand));
    }

    private static HashMap<Integer, Integer> getWeightMap() {
        HashMap<Integer, Integer> result = new HashMap<>();

        result.put(1, 7475);
        result.put(2, 6963);
        result.put(3, 7851);
        result.put(4, 8464);
        result.put(5, 9743);
        result.put(6, 9532);
        result.put(7, 9017);
        result.put(8, 8854);
        result.put(9, 8528);
        result.put(10, 8156);
        result.put(11, 7930);
        result.put(12, 7487);

        return result;
    }

    public static class MyAblesung {


        public double tagesVerbrauch = 0d;
        LocalDate  begin;
        LocalDate  end;
        double verbrauch;
        private List<MyPeriod> periodList;

        public MyAblesung(int ablesungsBeginn, int ablesungsEnde, int aktuellerZählerstand) {
            super();
            verbrauch = aktuellerZählerstand;
            // The start date moves one day forward, so the start day itself is excluded. A value
            // that is not a valid yyyyMMdd date makes parse throw.
            begin = LocalDate.parse(String.valueOf(ablesungsBeginn), MyVerbrauch.formatter).plusDays(1L);
            end = LocalDate.parse(String.valueOf(ablesungsEnde), MyVerbrauch.formatter);

            periodList = periods(begin, end, new ArrayList<>());
            long weightSumDays = 0;
            long weightNumDays = 0;
            for (MyPeriod item : periodList) {

                // totalDays is declared further down, but its initialiser runs before this
                // constructor body, so the sum starts at 0.
                totalDays += item.days;
                weightSumDays += item.days * item.weight;
                weightNumDays += item.weight;
            }

            if (weightSumDays > 0) {

                // weightSumDays / weightNumDays is the weight-averaged period length, which is
                // then multiplied by the number of periods. Example: 20240101 to 20240131 becomes
                // one period, 2 to 31 January, of 30 days, so a reading of 300 gives 300 / 30 = 10
                // per day.
                tagesVerbrauch = aktuellerZählerstand / ((double) weightSumDays / weightNumDays * periodList.size());
            }


        }

        public long calculateAbweichung(float avg, float deltaF) {
            // Returns the rounded percentage deviation from avg only when the value lies outside
            // avg ± deltaF and that percentage exceeds 20 in either direction; otherwise it
            // returns 0. Example: avg 10, deltaF 1 and a daily value of 13 give 30, while 11.5
            // gives 15 and so returns 0.
            if (tagesVerbrauch > avg + deltaF || tagesVerbrauch < avg - deltaF) {
                double abweichung = (tagesVerbrauch - avg) / (double) avg;

                abweichung *= 100d;

                long roundAbweichung = Math.round(abweichung);

                if (roundAbweichung > 20 || roundAbweichung < -20) {
                    return roundAbweichung;
                }
            }

            return 0L;
        }

        public long getJahresHochrechnung() {

            // Counts days from the shifted start to end, with end excluded. More than 360 days
            // counts as a full year, and the raw reading is returned.
            long daysDelta = ChronoUnit.DAYS.between(begin, end);
            if (daysDelta > 360L) {
                return Math.round(verbrauch);
            } else {

                // The projection range starts on end itself and runs for the days remaining to
                // 365. mitW below is the weighted mean period length times tagesVerbrauch,
                // multiplied by the period count, and it is added to the reading.
                LocalDate hrEnde = end.plusDays(365-daysDelta);
                List<MyPeriod> hrPeriod = periods(end, hrEnde, new ArrayList<>());

                double sum = 0d;
                long weightSum = 0L;
                for (MyPeriod item : hrPeriod) {

                    sum+=(item.days * item.weight*tagesVerbrauch);
                    weightSum+=item.weight;

                }

                if (sum > 0d) {

                    // Mittelwert
                    double mitW=sum/weightSum;
                    mitW= mitW * hrPeriod.size();


                    return Math.round(verbrauch + mitW);
                }
                return Math.round(verbrauch);

            }

        }

        public int getFromDate() {

            // Returns the shifted start, one day after the ablesungsBeginn that was passed in.
            return Integer.valueOf(begin.format(formatter));
        }

        public int getToDate() {

            return Integer.valueOf(end.format(formatter));
        }

        public double getTagesVerbrauch() {
            return tagesVerbrauch;
        }

        public double getVerbrauch() {
            return verbrauch;
        }

        int weightedDays = 0;
        int totalDays = 0;

        public int getWeightedDays(){
            return weightedDays;
        }
        public int getTotalDays(){
            return totalDays;
        }




        /**
         * Splits the range into calendar-month pieces, recursing once per month. The final piece
         * runs from its own start day to end.
         */
        private List<MyPeriod> periods(LocalDate begin, LocalDate end,
                                       List<MyPeriod> result){

            LocalDate endDate = begin.with(TemporalAdjusters.lastDayOfMonth());

            // When end falls in the same month as begin, or on that month's last day, the rest of
            // the range becomes the final piece.
            if(endDate.isBefore(end)){
                result.add(new MyPeriod(begin, endDate));


                periods(endDate.plusDays(1), end, result);
            }
            else {

                result.add(new MyPeriod(begin,end));
            }

            return result;

        }

    }

    private static class MyPeriod{
        long weight = 1;
        long days = 0;
        LocalDate begin;
        LocalDate end;
        public MyPeriod(LocalDate begin, LocalDate end){
            this.begin = begin;
            this.end = end;
            // Counts days inclusively: 2 to 31 January gives 30.
            days = begin.until(end.plusDays(1L), ChronoUnit.DAYS);
            weight = weightMap.get(begin.getMonthValue());
        }

    }
}
