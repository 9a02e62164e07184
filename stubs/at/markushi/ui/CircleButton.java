// Stand-in for the circlebutton library's CircleButton: an image on a filled circle whose colour
// can be set.
package at.markushi.ui;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleButton extends ImageView {
    private final ShapeDrawable circle = new ShapeDrawable(new OvalShape());

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_INSIDE);
        setBackground(circle);
        setClickable(true);
    }

    public void setColor(int color) {
        circle.getPaint().setColor(color);
        invalidate();
    }
}
