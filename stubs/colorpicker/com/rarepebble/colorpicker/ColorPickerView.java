// Stand-in for the rarepebble ColorPickerView: a preview swatch above four SeekBars for alpha, red,
// green and blue (0-255); getColor returns the colour they set.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Channels are set with four plain sliders, whereas the library's picker uses hue, saturation and
 * value controls with an alpha slider and a hex field.
 */
public class ColorPickerView extends LinearLayout {
    private static final String[] CHANNELS = {"A", "R", "G", "B"};
    private final SeekBar[] bars = new SeekBar[4];
    private final View preview;
    private int color = Color.BLACK;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        preview = new View(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * density)));
        for (int i = 0; i < 4; i++) {
            LinearLayout row = new LinearLayout(context);
            TextView label = new TextView(context);
            label.setText(CHANNELS[i]);
            row.addView(label, new LayoutParams((int) (24 * density), LayoutParams.WRAP_CONTENT));
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) update(Color.argb(bars[0].getProgress(), bars[1].getProgress(),
                            bars[2].getProgress(), bars[3].getProgress()));
                }
                public void onStartTrackingTouch(SeekBar seekBar) { }
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            row.addView(bars[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            addView(row);
        }
        setColor(color);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        int[] values = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 4; i++) bars[i].setProgress(values[i]);
        update(color);
    }

    private void update(int color) {
        this.color = color;
        preview.setBackgroundColor(color);
    }
}
