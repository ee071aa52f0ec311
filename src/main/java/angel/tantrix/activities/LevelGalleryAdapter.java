/*
 * Feeds a Gallery one image per level, showing the level's own picture once it is unlocked and a
 * lock image otherwise. The constructor resolves every level's picture name to a drawable id up
 * front. getView then only chooses between that cached id and the lock drawable, reusing recycled
 * ImageViews. Position i shows the level with id "i+1".
 */
package angel.tantrix.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import app.quatalor.LevelCache;

public class LevelGalleryAdapter extends BaseAdapter {

	public Context context;
	public LevelCache levels;
	public int[] levelImageIds;
	
	public LevelGalleryAdapter(Context context, LevelCache levels) {
		
		this.context = context;
		this.levels = levels;
		levelImageIds = new int[levels.getLevelCount()];
		for (int i = 0; i  < levelImageIds.length; i++) {
			String picture = this.levels.getLevel("" + (i+1)).getPicture();
			// getIdentifier returns 0 when no drawable of that name exists in the given package.
			levelImageIds[i] = this.context.getResources().getIdentifier(picture, "drawable", "angel.tantrix.activities");
		}
	}

	public int getCount() {

		return levelImageIds.length;
	}

	public Object getItem(int position) {
		
		// Positions serve as both item and id; the images themselves come from levelImageIds.
		return position;
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	
		ImageView imageView;
		// A recycled view already has its layout params and scale type, so only its image is
		// replaced below.
		if(convertView == null) {
	        imageView = new ImageView(context);
	        imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
	        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			imageView = (ImageView)convertView;
		}

		// The first level is always open; later ones unlock once the previous level is completed
		boolean available = position == 0 || levels.getLevel("" + position).getScoreboard().isCompleted();
		
		// Position p shows level p+1 but checks level p, the one before it: position 2 (level "3")
		// opens once level "2" is completed, and position 0 short-circuits so no level "0" is
		// looked up.
		imageView.setImageResource(available ? levelImageIds[position] : R.drawable.level_locked);
		return imageView;
	}

}
