/*
 * Holds the four views of one quiz row: bindViews finds them inside a row view, bindData fills
 * them from a map of strings, and releaseViews hands them to the activity and drops them. bindData
 * needs a context from the one-argument constructor and a prior bindViews call.
 */
package angel.tantrix.activities;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class ViewHolder {

	public Context context;
	public ViewHolder() {
	}

	public ViewHolder(Context context) {
		this.context = context;
	}

	public TextView quizIdView;
	public TextView timeView;
	public TextView scoreView;
	public ImageView starsView;
	/**
	 * Star images indexed by star count, from 0 to 3.
	 */
	public final int[] starDrawables = new int[] { 
			R.drawable.star_0, 
			R.drawable.star_1, 
			R.drawable.star_2, 
			R.drawable.star_3 
			};
	
	public void bindViews(View view) {
		quizIdView = (TextView)view.findViewById(R.id.leveldata_textview_quiz_id);
		timeView = (TextView)view.findViewById(R.id.leveldata_textview_time);
		scoreView = (TextView)view.findViewById(R.id.leveldata_textview_score);
		starsView = (ImageView)view.findViewById(R.id.leveldata_imageview_stars);
	}
	
	/**
	 * Each released view is set to null, so calling this again skips views that are already gone.
	 */
	public void releaseViews(PersistentActivity activity) {
		if (quizIdView != null) {
			activity.destroyViewHierarchy(quizIdView);
			quizIdView = null;
		}
		if (timeView != null) {
			activity.destroyViewHierarchy(timeView);
			timeView = null;
		}
		if (scoreView != null) {
			activity.destroyViewHierarchy(scoreView);
			scoreView = null;
		}
		if (starsView != null) {
			activity.destroyViewHierarchy(starsView);
			starsView = null;
		}
	}
	
	public void bindData(HashMap<String, String> quizDataMap) {
		String currentLanguageISO3 = context.getResources().getConfiguration().locale.getISO3Language();

		quizIdView.setText("" + quizDataMap.get("QuizID"));
		// The seconds value is formatted with the configuration locale and followed by an Arabic
		// letter when the language is "ara", otherwise by "s".
		timeView.setText(String.format(context.getResources().getConfiguration().locale,
						  "%s%s", 
						  quizDataMap.get("Seconds"),
						  currentLanguageISO3.equals("ara") ? "\u0642" : "s"));
		scoreView.setText(quizDataMap.get("Score"));
		// The modulo keeps non-negative star counts inside the four-entry table, for example 5
		// selects star_1.
		starsView.setImageResource(starDrawables[Integer.parseInt(
				quizDataMap.get("Stars")) % starDrawables.length]);
	}
	
}
