package com.teldaro.geotab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

// Painting
// Finger drawing area of the Sketch activity. Strokes are drawn into a white bitmap, so the
// drawing cache that Sketch saves as PNG is always opaque.
public class Painting extends View {
	// Background colour; the eraser paints with it.
	private static final int BACKGROUND = Color.WHITE;
	// Stroke being drawn, shown on top of the bitmap until the finger is lifted
	private Path mDrawPath;
	private Paint mDrawPaint;
	private Paint mCanvasPaint;
	// Finished strokes
	private Canvas mDrawCanvas;
	private Bitmap mCanvasBitmap;
	private int mPaintColor = Color.BLACK;
	// Last drawing size as given by Sketch (dp), kept while the eraser is in use
	private float mLastBrushSize;
	private boolean mErase = false;


	public Painting(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDrawPath = new Path();
		mDrawPaint = new Paint();
		mDrawPaint.setColor(mPaintColor);
		mDrawPaint.setAntiAlias(true);
		mDrawPaint.setStyle(Paint.Style.STROKE);
		mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
		mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
		mCanvasPaint = new Paint(Paint.DITHER_FLAG);
		// Until a brush is chosen, the last size is the tiny brush that Sketch starts with.
		mLastBrushSize = getResources().getInteger(R.integer.tiny_size);
		setSize(mLastBrushSize);
	}

	// A new bitmap is made for each size; the old drawing is copied into it.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) return;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mDrawCanvas = new Canvas(bitmap);
		mDrawCanvas.drawColor(BACKGROUND);
		if (mCanvasBitmap != null) {
			mDrawCanvas.drawBitmap(mCanvasBitmap, 0, 0, mCanvasPaint);
			mCanvasBitmap.recycle();
		}
		mCanvasBitmap = bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCanvasBitmap != null) canvas.drawBitmap(mCanvasBitmap, 0, 0, mCanvasPaint);
		canvas.drawPath(mDrawPath, mDrawPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDrawPath.moveTo(x, y);
				// A plain tap leaves a dot.
				mDrawPath.lineTo(x + 0.1f, y);
				break;
			case MotionEvent.ACTION_MOVE:
				mDrawPath.lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				mDrawPath.lineTo(x, y);
				if (mDrawCanvas != null) mDrawCanvas.drawPath(mDrawPath, mDrawPaint);
				mDrawPath.reset();
				break;
			case MotionEvent.ACTION_CANCEL:
				mDrawPath.reset();
				break;
			default:
				return false;
		}
		invalidate();
		return true;
	}

	// Colour as text, e.g. "#FF0000" or "#FFFF0000" (the palette button tags).
	public void setColor(String newColor) {
		mPaintColor = Color.parseColor(newColor);
		if (!mErase) mDrawPaint.setColor(mPaintColor);
		invalidate();
	}

	// Brush size in dp; the stroke width is in pixels.
	public void setSize(float newSize) {
		mDrawPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				newSize, getResources().getDisplayMetrics()));
	}

	public void setLastSize(float lastSize) {
		mLastBrushSize = lastSize;
	}

	public float getLastSize() {
		return mLastBrushSize;
	}

	// The eraser paints in the background colour; leaving it restores the chosen colour.
	public void setErase(boolean isErase) {
		mErase = isErase;
		mDrawPaint.setColor(mErase ? BACKGROUND : mPaintColor);
	}

	// Clear the drawing.
	public void startNew() {
		mDrawPath.reset();
		if (mDrawCanvas != null) mDrawCanvas.drawColor(BACKGROUND);
		invalidate();
	}
}
