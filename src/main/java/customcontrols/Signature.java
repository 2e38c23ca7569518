/*
 * Collects freehand strokes in one Path and draws them with a black, anti-aliased stroke. A touch
 * down starts a new subpath at the finger, and each move or lift adds straight segments through
 * every point the event carries. Each redraw strokes the whole path. clear() empties the path and
 * redraws, and save() renders the view into a bitmap and returns it as PNG bytes.
 */
package customcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

import exceptions.ExceptionManager;

// The pad the finger signs on
public class Signature extends View {

    private final Paint paint = new Paint();
    private final Path path = new Path();

    public Signature(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Round joins and a 5-pixel width keep the short segments looking like one smooth line.
        paint.setStrokeWidth(5f);
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    // The view as drawn, as PNG bytes; into the bitmap given, or a new one of the view's size
    public byte[] save(View v, Bitmap bitmap) {
        try {
            // A view not yet laid out has width or height 0, and createBitmap rejects a zero size,
            // so each side is kept at 1 or more.
            if (bitmap == null)
                bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.RGB_565);
            v.draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            return out.toByteArray();
        } catch (Exception ex) {
            // Any failure is published and gives null, so callers must check the result before
            // using it.
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "save");
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move event can batch several points that came in since the last one; they are
                // added first, in order, so fast strokes keep their shape.
                for (int i = 0; i < event.getHistorySize(); i++)
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                path.lineTo(event.getX(), event.getY());
                invalidate();
                return true;
        }
        return false;
    }
}
