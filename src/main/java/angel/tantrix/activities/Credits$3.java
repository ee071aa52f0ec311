package angel.tantrix.activities;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Adds the loader image to the root view. It turns once every 2000 ms without end and fades in
 * over 100 ms.
 */
public class Credits$3 implements Runnable
{
	public Credits activity;

	@Override
	public void run()
	{
		Credits.getLoaderView(activity).setId(-1);
		Credits.getLoaderView(activity).setScaleType(ImageView.ScaleType.CENTER);
		Credits.getLoaderView(activity).setImageResource(R.drawable.loader);
		Credits.getRootView(activity).addView(Credits.getLoaderView(activity));
		AnimationSet animationSet2 = new AnimationSet(false);
		// Pivot type 1 with 0.5 on both axes spins the image around its own centre.
		RotateAnimation rotateAnimation2 = new RotateAnimation(0.0f, 360.0f, 1, 0.5f, 1, 0.5f);
		rotateAnimation2.setRepeatCount(-1);
		rotateAnimation2.setDuration(2000L);
		animationSet2.addAnimation(rotateAnimation2);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setRepeatCount(0);
		alphaAnimation.setDuration(100L);
		animationSet2.addAnimation(alphaAnimation);
		Credits.getLoaderView(activity).setAnimation(animationSet2);
	}
}
