package eu.cyravel.gis.j2m2024.job2map.utils;

import java.util.List;
import java.util.Locale;

/**
 * Upper-cases the first letter of every word. Whitespace always separates words; each Delimiter
 * adds a marker character and says whether the letter before it, after it or both are capitalized.
 * Other letters keep their case: "road_name type" with '_' before and after gives "RoaD_Name Type".
 */
public class JWordsCapitalizer {

    public enum Behavior {
        CAPITALIZE_AFTER_MARKER, CAPITALIZE_BEFORE_MARKER, CAPITALIZE_BEFORE_AND_AFTER_MARKER
    }

    public static class Delimiter {
        private final Behavior behavior;
        private final char marker;

        public Delimiter(Behavior behavior, char marker) {
            this.behavior = behavior;
            this.marker = marker;
        }
    }

    /**
     * A null locale uses the default locale.
     */
    public static String capitalizeEveryWord(String source, List<Delimiter> delimiters, Locale locale) {
        if (source == null || source.isEmpty()) return source;
        Locale l = locale != null ? locale : Locale.getDefault();
        StringBuilder sb = new StringBuilder(source);
        boolean[] upper = new boolean[source.length()];
        upper[0] = true;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (Character.isWhitespace(c) && i + 1 < upper.length) upper[i + 1] = true;
            if (delimiters == null) continue;
            for (Delimiter d : delimiters) {
                if (d.marker != c) continue;
                if (d.behavior != Behavior.CAPITALIZE_AFTER_MARKER && i > 0) upper[i - 1] = true;
                if (d.behavior != Behavior.CAPITALIZE_BEFORE_MARKER && i + 1 < upper.length) upper[i + 1] = true;
            }
        }
        for (int i = upper.length - 1; i >= 0; i--) {
            if (upper[i] && Character.isLetter(sb.charAt(i))) {
                sb.replace(i, i + 1, sb.substring(i, i + 1).toUpperCase(l));
            }
        }
        return sb.toString();
    }
}
