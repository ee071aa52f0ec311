package angel.tantrix.activities;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * Appends a 100 ms fade-out to the loader's existing animation set. Credits$3 must have run first,
 * or there is no set to cast.
 */
public class Credits$4 implements Runnable
{
	public Credits activity;

	@Override
	public void run()
	{
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setRepeatCount(0);
		fadeOut.setDuration(100L);
		fadeOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// After the fade the loader is hidden and detached from the root view.
				Credits.getLoaderView(activity).setVisibility(View.INVISIBLE);
				Credits.getRootView(activity).removeView(Credits.getLoaderView(activity));
			}
		});
		((AnimationSet) Credits.getLoaderView(activity).getAnimation()).addAnimation(fadeOut);
	}
}
