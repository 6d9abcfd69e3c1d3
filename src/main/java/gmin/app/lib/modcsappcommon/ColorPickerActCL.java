/*
 * Three seek bars, red, green and blue, each from 0 to 255, build one opaque colour that a preview
 * view shows as it changes. The caller's theme is applied before the layout is inflated. The
 * colour is read from the bars only when it is shown or returned, so no other state is kept.
 */
package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import gmin.app.reservations.ds.free.R;

/**
 * Colour picker started by ResourceEditAct. Extra "thx" is the caller's theme index (above 4 are
 * the light themes). OK returns RESULT_OK with the chosen opaque ARGB colour under "cb"; cancel
 * returns RESULT_CANCELED with no data.
 */
public class ColorPickerActCL extends Activity {

    private SeekBar red, green, blue;

    /**
     * Color.rgb always gives full alpha, so the starting mid values 128, 128, 128 come out as
     * 0xFF808080.
     */
    private int chosenColor() {
        return Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the views are
        // inflated with the default theme; a missing "thx" reads as 0 and picks the dark theme.
        setTheme(getIntent().getIntExtra("thx", 0) > 4
                ? android.R.style.Theme_Material_Light_NoActionBar : android.R.style.Theme_Material_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_picker_act_cl);
        red = findViewById(R.id.cp_red_sb);
        green = findViewById(R.id.cp_green_sb);
        blue = findViewById(R.id.cp_blue_sb);
        SeekBar.OnSeekBarChangeListener preview = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                findViewById(R.id.cp_preview).setBackgroundColor(chosenColor());
            }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        };
        // The listener is attached after setProgress, so the initial 128 doesn't reach it; the
        // preview gets its first colour from the explicit call below instead.
        for (SeekBar bar : new SeekBar[]{red, green, blue}) {
            bar.setMax(255);
            bar.setProgress(128);
            bar.setOnSeekBarChangeListener(preview);
        }
        findViewById(R.id.cp_preview).setBackgroundColor(chosenColor());
        findViewById(R.id.cp_ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The colour is taken at the moment of the tap, so the result matches what the
                // preview shows then.
                setResult(RESULT_OK, new Intent().putExtra("cb", chosenColor()));
                finish();
            }
        });
        findViewById(R.id.cp_cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
