// Stand-in for the signalstrength library's SignalStrengthView: four bars, lit up to the given
// level out of 100.
package eo.view.signalstrength;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SignalStrengthView extends View {
    private static final int BARS = 4;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level;

    public SignalStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSignalLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / (float) (BARS * 2 - 1);
        int lit = (level * BARS + 99) / 100;
        for (int i = 0; i < BARS; i++) {
            paint.setColor(i < lit ? Color.rgb(0x23, 0xB1, 0xAB) : Color.LTGRAY);
            float top = getHeight() * (BARS - 1 - i) / (float) BARS;
            canvas.drawRect(i * 2 * w, top, i * 2 * w + w, getHeight(), paint);
        }
    }
}
