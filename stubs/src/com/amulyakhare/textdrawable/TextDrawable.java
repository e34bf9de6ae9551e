/*
 * Stand-in for TextDrawable (com.amulyakhare:com.amulyakhare.textdrawable, not served): a
 * rectangle of one colour with a text drawn in its centre, built the way NewCall builds its menu
 * icons.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * Fills the bounds with one colour through ShapeDrawable, then centres the text over it with a
 * second paint.
 */
public class TextDrawable extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private TextDrawable(Builder b) {
        super(new RectShape());
        getPaint().setColor(b.color);
        text = b.toUpperCase ? b.text.toUpperCase() : b.text;
        textPaint.setColor(b.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(b.font);
        if (b.fontSize > 0)
            textPaint.setTextSize(b.fontSize);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // A set fontSize taller than the bounds is replaced here by half the shorter side; the
        // real library draws the set size as given.
        if (textPaint.getTextSize() <= 0 || textPaint.getTextSize() > r.height())
            textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float y = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.centerX(), y, textPaint);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String text = "";
        private int color = Color.GRAY;
        private int textColor = Color.WHITE;
        private int fontSize = -1;
        private Typeface font = Typeface.DEFAULT;
        private boolean toUpperCase = false;

        public Builder beginConfig() {
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder toUpperCase() {
            toUpperCase = true;
            return this;
        }

        public TextDrawable buildRect(String text, int color) {
            this.text = text;
            this.color = color;
            return new TextDrawable(this);
        }
    }
}
