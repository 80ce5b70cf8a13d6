package com.mivorio.dev711926.app765024;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an Animation on a view, if the view is still alive and not gone.
 */
final class AnimationStarter implements Runnable {

	/**
	 * Held weakly so a pending run does not keep a detached view alive.
	 */
	private final WeakReference<View> viewRef;
	private final Animation animation;

	public AnimationStarter(View view, Animation animation) {
		this.viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		final View view = this.viewRef.get();
		final Animation anim = this.animation;
		// Skips silently if the view was collected or is GONE.
		if (view != null && anim != null && view.getVisibility() != View.GONE) {
			view.startAnimation(anim);
		}
	}

}
