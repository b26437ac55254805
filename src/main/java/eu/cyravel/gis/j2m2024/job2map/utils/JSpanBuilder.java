package eu.cyravel.gis.j2m2024.job2map.utils;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;

/**
 * Builds styled text: each append adds a piece of text with its own spans. Every append returns
 * this builder, so calls can be chained.
 */
public class JSpanBuilder {
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    /**
     * Each span covers only the text of this call; null or empty text appends nothing. A span
     * object that already styles earlier text is applied again through a wrapper, so it keeps
     * both places.
     */
    public JSpanBuilder append(CharSequence text, CharacterStyle... spans) {
        if (text == null || text.length() == 0) return this;
        int start = builder.length();
        builder.append(text);
        for (CharacterStyle span : spans) {
            if (span == null) continue;
            if (builder.getSpanStart(span) >= 0) span = CharacterStyle.wrap(span);
            builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    /**
     * The line break after the text stays unstyled.
     */
    public JSpanBuilder appendWithLineBreak(CharSequence text, CharacterStyle... spans) {
        append(text, spans);
        builder.append("\n");
        return this;
    }

    public JSpanBuilder appendWithSpace(CharSequence text, CharacterStyle... spans) {
        append(text, spans);
        builder.append(" ");
        return this;
    }

    /**
     * A copy of the text so far; later appends do not change it.
     */
    public SpannableStringBuilder build() {
        return new SpannableStringBuilder(builder);
    }

    public static StyleSpan getBoldSpan() {
        return new StyleSpan(Typeface.BOLD);
    }

    public static ForegroundColorSpan getColorSpan(int colorRes) {
        return new ForegroundColorSpan(JApplication.instance.getColor(colorRes));
    }

    public static AbsoluteSizeSpan getDimenSpan(int dimenRes) {
        return new AbsoluteSizeSpan(JApplication.instance.getResources().getDimensionPixelSize(dimenRes));
    }

    public static CharSequence getLargeTitleSpan(String text) {
        return new JSpanBuilder().append(text, getBoldSpan(), getDimenSpan(R.dimen.largeSize)).build();
    }

    /**
     * Name on the first line, the user id (email) below it in small grey type. When both are the
     * same or the name is empty, only the id is shown.
     */
    public static CharSequence getLineSeperatedUserSapn(String name, String id) {
        JSpanBuilder sb = new JSpanBuilder();
        if (name == null || name.isEmpty() || name.equals(id)) return sb.append(id).build();
        return sb.appendWithLineBreak(name).append(id, getColorSpan(R.color.gray), getDimenSpan(R.dimen.tetriarySize)).build();
    }
}
