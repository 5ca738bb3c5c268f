package com.nortatra.mandalastar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * The image button of the layouts whose art is a placeholder: it writes the word of its content
 * description over the placeholder (and over any image the code sets), wrapped and made smaller
 * until each word fits. The code finds and casts it as an ImageButton.
 */
public class SysLabelButton extends AppCompatImageButton {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public SysLabelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2f, 0f, 1f, Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        // 1/16 of the width is kept free on each side. For example, 96 px gives 6 px margins and
        // 84 px for the text.
        int margin = getWidth() / 16;
        int width = getWidth() - 2 * margin;
        // Before layout the width is 0, and then nothing is drawn over the image.
        if (word == null || width <= 0) return;
        // The size is reset on each draw so an earlier shrink does not carry over.
        paint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        float widest = 0;
        for (String part : word.toString().split(" ")) widest = Math.max(widest, paint.measureText(part));
        // Scales so the widest word just fits. A 100 px word in 84 px gives 0.84 of the size.
        // Words are split on single spaces only.
        if (widest > width) paint.setTextSize(paint.getTextSize() * width / widest);
        StaticLayout lines = StaticLayout.Builder.obtain(word, 0, word.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        canvas.save();
        // Centred vertically. Text taller than the button starts above its top.
        canvas.translate(margin, (getHeight() - lines.getHeight()) / 2f);
        lines.draw(canvas);
        canvas.restore();
    }
}
