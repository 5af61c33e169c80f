/*
 * Builds a combined animation that makes actionView appear to fly from fromView's on-screen
 * position and size to toView's, fading to 40% opacity over 500 ms. Positions come from window
 * coordinates, so all three views must already be laid out. The result is returned unstarted for
 * the caller to apply.
 */
package com.taltenix.fbphoto.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class MyAnimationUtil {
	static final int ANIMATION_DURATION = 500;
	
	public static AnimationSet buildFlyAnimationFromTo(Context cxt,View actionView, View fromView, View toView){
		AnimationSet animSet = null;
		if (actionView != null) {
			animSet = new AnimationSet(true);
			actionView.clearAnimation();

			int actionViewOrig[] = new int[2];
			actionView.getLocationInWindow(actionViewOrig);

			int fromViewLoc[] = new int[2];
			fromView.getLocationInWindow(fromViewLoc);

			int toViewLoc[] = new int[2];
			toView.getLocationInWindow(toViewLoc);

			// Offsets are relative to actionView's own position. With actionView at (100,200),
			// fromView at (40,50) and toView at (300,600), x moves from -60 to 200 and y from -150
			// to 400.
			TranslateAnimation tranAnimation = new TranslateAnimation(
					fromViewLoc[0] - actionViewOrig[0], toViewLoc[0]
							- actionViewOrig[0], fromViewLoc[1]
							- actionViewOrig[1], toViewLoc[1]
							- actionViewOrig[1]);

			AlphaAnimation alphaAnitmation = new AlphaAnimation(1.0f, 0.4f);
			animSet.addAnimation(alphaAnitmation);

			float initX = (float) fromView.getWidth() / (float) actionView.getWidth();
			float initY = (float) fromView.getHeight() / (float) actionView.getHeight();

			// Taking the smaller ratio keeps actionView's aspect ratio while fitting inside the
			// source view. The scale pivots on the top-left corner so it lines up with the
			// translated origin.
			float fromScale = (initX < initY) ? initX : initY;

			initX = (float) toView.getWidth() / (float) actionView.getWidth();
			initY = (float) toView.getHeight() / (float) actionView.getHeight();
			float toScale = (initX < initY) ? initX : initY;

			ScaleAnimation scaleAnimation = new ScaleAnimation(fromScale,
					toScale, fromScale, toScale, 0.0F, 0.0F);

			animSet.addAnimation(scaleAnimation);
			animSet.addAnimation(tranAnimation);

			tranAnimation.setDuration(ANIMATION_DURATION);
			scaleAnimation.setDuration(ANIMATION_DURATION);
			alphaAnitmation.setDuration(ANIMATION_DURATION);
			animSet.setDuration(ANIMATION_DURATION);
			tranAnimation.setInterpolator(new AccelerateInterpolator());
		
		}
		return animSet;
	}

}
