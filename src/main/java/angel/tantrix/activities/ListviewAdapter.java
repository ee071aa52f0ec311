/*
 * Adapts a list of string maps to rows built from the leveldata layout. A ViewHolder kept in each
 * row's tag lets recycled rows skip inflation and view lookup. The list lives in this class's data
 * field, not in ArrayAdapter's own storage, which is why getItem and getCount read from it.
 */
package angel.tantrix.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ListviewAdapter extends ArrayAdapter<HashMap<String, String>> {

	public ArrayList<HashMap<String, String>> data;
	public Context context;

	public ListviewAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        super(context, R.layout.leveldata);
		this.context = context;
		this.data = data;
	}

	public HashMap<String, String> getItem(int i) {
		return data.get(i);
	}

	/**
	 * Swaps the backing list without notifying observers, so the list redraws only after
	 * notifyDataSetChanged.
	 */
	public void setData(ArrayList<HashMap<String, String>> data) {
		this.data = data;
	}
	
	public int getCount() {
		return data.size();
	}
	
	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	public long getItemId(int position) {
		return 0;
	}
	
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
		if(convertView == null) {
		    // Inflated without a parent, so the layout root's own layout params are not applied.
		    convertView = inflater.inflate(R.layout.leveldata, null);
		    holder = new ViewHolder(context);
			holder.bindViews(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// Runs for fresh and recycled rows alike, so the holder's views always show the map at
		// this position.
		holder.bindData(data.get(position));
		
		return convertView;
	}

}
