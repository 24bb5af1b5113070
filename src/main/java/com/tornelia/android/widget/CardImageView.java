/*
 * Image view that paints the Text field over the image as white, bold, sans-serif text, centered
 * across the width and placed near the bottom edge.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CardImageView extends ImageView {

    public static final String TAG = "CardViewImage";
    private static final float TEXT_SIZE = 24;


    /**
     * Must be non-null by the time the view draws, since it is measured and drawn without a check.
     */
    public String Text;

    public CardImageView(Context context) {
        super(context);
        // Only this constructor sets a black background; views built with attributes keep their
        // styled background.
        setBackgroundColor(Color.BLACK);
    }

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(TEXT_SIZE);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        // Centering uses half the width left over after the text; for example, width 300 and text
        // width 100 give x = 100.
        float x = (getWidth() - paint.measureText(Text))/2f;
        // The text baseline sits 36 pixels above the bottom edge.
        float y = getHeight() - 12 * 3f;
        canvas.drawText(Text, x, y, paint);

    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        return super.onTouchEvent(event);
    }

}
