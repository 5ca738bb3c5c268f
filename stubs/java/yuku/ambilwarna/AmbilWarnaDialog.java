/*
 * A small stand-in for the outside colour picker library that the app was written against, which
 * can't be had here. It is written for this project from the app's calls and Android's API, and
 * has only the members the app uses: a dialog with a preview and one slider each for red, green
 * and blue, which hands the chosen colour (opaque ARGB) to onOk, or calls onCancel when the
 * dialog is cancelled.
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class AmbilWarnaDialog {
    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialog dialog);

        void onOk(AmbilWarnaDialog dialog, int color);
    }

    private final AlertDialog dialog;
    private final View preview;
    private final SeekBar red, green, blue;

    public AmbilWarnaDialog(Context context, int color, OnAmbilWarnaListener listener) {
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 4));
        red = addSlider(context, layout, "R", Color.red(color));
        green = addSlider(context, layout, "G", Color.green(color));
        blue = addSlider(context, layout, "B", Color.blue(color));
        updatePreview();

        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onOk(this, getColor()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancel(this))
                // The back key and a touch outside cancel too.
                .setOnCancelListener(d -> listener.onCancel(this))
                .create();
    }

    public void show() {
        dialog.show();
    }

    private SeekBar addSlider(Context context, LinearLayout layout, String label, int value) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView name = new TextView(context);
        name.setText(label);
        row.addView(name);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setContentDescription(label);
        seekBar.setMax(255);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        row.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(row);
        return seekBar;
    }

    private int getColor() {
        return Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
    }

    private void updatePreview() {
        preview.setBackgroundColor(getColor());
    }
}
