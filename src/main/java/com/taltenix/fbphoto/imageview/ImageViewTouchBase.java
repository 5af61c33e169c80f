/*
 * The view keeps its fitted scale type until the first pinch, then switches to a matrix that is
 * scaled about the fingers' midpoint and translated by one-finger drags. mScale tracks the zoom
 * relative to the fit. When a gesture ends at 1 or less, the saved scale type is restored. The
 * return value of onTouchEvent decides whether the parent gallery keeps getting the gesture.
 */
package com.taltenix.fbphoto.imageview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view that zooms its picture with a two-finger pinch and, while zoomed, pans it with one
 * finger. Other touches are declined so that the gallery holding it gets swipes and taps.
 */
public class ImageViewTouchBase extends ImageView {
	private boolean mMultitouchEnable;
	private boolean mPinching;
	/**
	 * A value of 1 means fitted; above 1 the picture is zoomed in and one-finger drags pan it.
	 */
	private float mScale = 1f;
	private float mStartScale;
	private float mStartDistance;
	private float mMidX;
	private float mMidY;
	private float mLastX;
	private float mLastY;
	private ScaleType mFitScaleType;
	/**
	 * Snapshot taken at pinch start; each move rebuilds from it, so scale factors do not compound.
	 */
	private final Matrix mStartMatrix = new Matrix();
	private final Matrix mMatrix = new Matrix();

	public ImageViewTouchBase(Context context) {
		super(context);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMultitouchEnable(boolean enable) {
		mMultitouchEnable = enable;
	}

	/**
	 * True from the second finger going down until the last finger goes up.
	 */
	public boolean isInPinching() {
		return mPinching;
	}

	public boolean isWithinScreen() {
		return mScale <= 1f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While disabled, every touch is declined and goes to the parent.
		if (!mMultitouchEnable) {
			return false;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger landing starts a pinch; a third finger does not restart it.
			if (event.getPointerCount() == 2) {
				startPinch(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPinching && event.getPointerCount() >= 2) {
				// For example, fingers 100 px apart at the start and 150 px now give a factor of
				// 1.5, so a start scale of 1 becomes 1.5.
				float factor = distance(event) / mStartDistance;
				mMatrix.set(mStartMatrix);
				mMatrix.postScale(factor, factor, mMidX, mMidY);
				mScale = mStartScale * factor;
				setImageMatrix(mMatrix);
			} else if (mScale > 1f) {
				// The drag moves the picture by the distance travelled since the last event, and
				// only while zoomed in.
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				setImageMatrix(mMatrix);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (event.getPointerCount() == 2) {
				// Lifting one of two fingers snaps the picture back to the fit when it is not
				// zoomed in.
				fitIfWithinScreen();
				// The finger that stays goes on panning from where it is.
				int remaining = (event.getActionIndex() == 0) ? 1 : 0;
				mLastX = event.getX(remaining);
				mLastY = event.getY(remaining);
				// Returning here keeps the shared code below from overwriting mLastX with pointer
				// 0, which may be the finger being lifted.
				return mPinching || mScale > 1f;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Worked out before the pinch flag is cleared, so the gesture that is ending still
			// reports what it did.
			boolean handled = mPinching || mScale > 1f;
			mPinching = false;
			fitIfWithinScreen();
			return handled;
		}

		// Stored for the next pan step's delta.
		mLastX = event.getX();
		mLastY = event.getY();
		return mPinching || mScale > 1f;
	}

	private void startPinch(MotionEvent event) {
		// On the first pinch, the fitted matrix seeds the matrix mode so the picture does not
		// jump, and the fitted scale type is saved for the return.
		if (mFitScaleType == null) {
			mFitScaleType = getScaleType();
			mMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(mMatrix);
		}
		mPinching = true;
		mStartMatrix.set(mMatrix);
		mStartScale = mScale;
		// Kept at 1 or more so the factor in ACTION_MOVE never divides by zero.
		mStartDistance = Math.max(distance(event), 1f);
		mMidX = (event.getX(0) + event.getX(1)) / 2;
		mMidY = (event.getY(0) + event.getY(1)) / 2;
	}

	private void fitIfWithinScreen() {
		// The saved fitted scale type is restored, and clearing it lets the next pinch seed the
		// matrix again.
		if (mScale <= 1f && mFitScaleType != null) {
			mScale = 1f;
			setScaleType(mFitScaleType);
			mFitScaleType = null;
		}
	}

	private static float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
