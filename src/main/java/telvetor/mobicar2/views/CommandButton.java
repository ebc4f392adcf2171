package telvetor.mobicar2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Round command button whose placeholder art is a plain shape: it writes its command word (the
 * content description) over the image, one word a line, shrunk to fit its width.
 */
public class CommandButton extends AppCompatImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;

    public CommandButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // a dark halo keeps the white word readable on light and dark shapes alike
        paint.setShadowLayer(textSize / 4, 0, 0, Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() == null) return;
        String[] words = getContentDescription().toString().split(" ");
        paint.setTextSize(textSize);
        float size = textSize;
        for (String word : words) {
            size = Math.min(size, textSize * (getWidth() - getPaddingLeft() - getPaddingRight()) / Math.max(1, paint.measureText(word)));
        }
        paint.setTextSize(size);
        float line = paint.getFontSpacing();
        float y = (getHeight() - line * words.length) / 2 - paint.ascent();
        for (String word : words) {
            canvas.drawText(word, getWidth() / 2f, y, paint);
            y += line;
        }
    }
}
