/*
 * Shows an image that can be pinched to zoom and dragged with one finger, all through one Matrix
 * applied in MATRIX scale type. centre resets that matrix to a plain translation whenever a bitmap
 * arrives or the view is resized, so any zoom is dropped. The scale listener and onTouchEvent then
 * post further changes onto the same matrix.
 */
package com.syrivo.jump.activity.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 显示大图：初始按原大小居中，双指缩放，单指拖动。
 */
public class ZoomImageView extends ImageView {

	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The image matrix set below only takes effect in MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scaling around the pinch focus keeps the point between the fingers under them.
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
						detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		centre();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Runs again on resize because before layout getWidth and getHeight are 0, so a bitmap set
		// earlier would be centred on a zero-size view.
		centre();
	}

	/** 图片按原大小放在中间 */
	private void centre() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		// An image wider than the view gets a negative offset: view 1080 and image 1500 give -210,
		// so it overflows equally on both sides.
		matrix.setTranslate((getWidth() - drawable.getIntrinsicWidth()) / 2f,
				(getHeight() - drawable.getIntrinsicHeight()) / 2f);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only one finger drags, but lastX/lastY are still updated during a pinch, so the
			// image does not jump when one finger remains.
			if (event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 抬起一指后从留下的那一指接着拖动
			int index = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(index);
			lastY = event.getY(index);
			break;
		}
		// Returning true claims the gesture so MOVE and UP events keep arriving.
		return true;
	}
}
