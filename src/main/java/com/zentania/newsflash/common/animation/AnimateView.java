package com.zentania.newsflash.common.animation;

import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.zentania.newsflash.common.Utils;
import com.zentania.sdk.WZentaniaHandler;

import java.util.HashMap;

public class AnimateView {

	View view;
	Interpolator interpolator;
	StepCallback stepCallback;
	Runnable animationRunnable;
	WZentaniaHandler handler;
	static HashMap<View, Runnable> pendingRunnables;

	public AnimateView(View view){
		this.view = view;
		this.interpolator = new LinearInterpolator();
		this.handler = new WZentaniaHandler();
		if (pendingRunnables == null)
			pendingRunnables = new HashMap<>();
	}
	
	/**
	 * Clears any animation already registered for the view before building a new one, so two
	 * runnables never drive the same view.
	 */
	public static AnimateView createAndStart(View view, int duration, StepCallback stepCallback){
		stop(view);
		return new AnimateView(view).start(duration, stepCallback);
	}
	
	private void postOnAnimation(Runnable runnable){
		// From Jelly Bean on, each step is synced to the next display frame; older versions fall
		// back to a plain post.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			view.postOnAnimation(runnable);
		}else {
			view.post(runnable);
		}
	}

	public AnimateView start(int duration, StepCallback stepCallback){
		final long startTime = System.currentTimeMillis();
		
		this.stepCallback = stepCallback;

		//Stop current animation for the view
		if(view != null){
            stop();
            pendingRunnables.remove(view);
        }

		animationRunnable = new Runnable() {
			@Override
			public void run() {
				long time = System.currentTimeMillis();
				float timeInterval = time - startTime;
				// Clamped so the last call to onStep always receives exactly 1f. After that call
				// the loop stops and the view is dropped from the pending map.
				float percentComplete = timeInterval / duration;
				if (percentComplete > 1f)
					percentComplete = 1f;	
				AnimateView.this.stepCallback.onStep(percentComplete);
				if(percentComplete < 1f){
					postOnAnimation(AnimateView.this.animationRunnable);
				}else{
					pendingRunnables.remove(view);
				}
			}
		};
		
		pendingRunnables.put(view, animationRunnable);
		
		//initial call
		postOnAnimation(animationRunnable);
		
		// Drops the map entry 50 ms after the duration even if the final frame never runs, so
		// isAnimating does not stay true. A later animation's entry for the view stays.
		handler.clearAndPost(new Runnable() {
			@Override
			public void run() {
                if(view != null && pendingRunnables.get(view) == animationRunnable)
				    pendingRunnables.remove(view);
			}
		}, duration + 50);

		return this;
	}
	
	/**
	 * Calculates the time left to go from the current value to the final value,
	 * as a share of the total time needed for the whole range from the initial value
	 */
	public static int getTimeFromValues(int initialValue, int finalValue, int currentValue, long totalTime){
		// Example: initial 0, final 100, current 25 and total 400 ms gives 75 / 100 * 400 = 300
		// ms.
		return (int) ((float) Math.abs(finalValue-currentValue) / Math.abs(finalValue-initialValue) * totalTime);
	}

	public static boolean isAnimating(View v){
		// The map is created only by the constructor, so it is null until the first instance
		// exists.
		return pendingRunnables != null && pendingRunnables.get(v) != null;
	}

	public AnimateView stop(){
		if(view != null){
			if(animationRunnable != null)
				view.removeCallbacks(animationRunnable);
			pendingRunnables.remove(view);

			log("stop()");
		}
		return this;
	}

	public static View stop(View view){
		if(view != null && pendingRunnables != null){
			view.removeCallbacks(pendingRunnables.remove(view));
			log("stop(" + view.getClass().getSimpleName() + ")");
		}
		return view;
	}
	
	public static interface StepCallback {
		void onStep(float percentComplete);
	}
	
	private static void log(String msg){
		Utils.d(msg, AnimateView.class.getSimpleName());
	}


}
