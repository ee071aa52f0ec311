/*
 * Dialog showing a list of strings: setItems installs an ItemAdapter whose rows are tagged with
 * their position and send clicks back to this dialog. onClick stores the tapped row's position in
 * selectedIndex and reports ITEM_SELECTED to the listener, or dismisses when there is none. Only
 * the title is filled from MessageDialog; there is no body text view.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import angel.tantrix.activities.R;

import java.util.ArrayList;

public class ListDialog
        extends MessageDialog  {
    public ArrayList<String> items = new ArrayList<>();
    /**
     * Starts at 0 and changes only when a tagged row is clicked with a listener set.
     */
    public int selectedIndex = 0;
    public ListView listView;

    public ListDialog(final Context context) {
        super(context);
    }

    @Override
    public void updateViews() {
        titleView = (TextView) findViewById(R.id.dialog_list_textview_title);
        super.updateViews();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Null items are ignored. The adapter is installed only when listView already exists, which
     * happens in onCreate, and onCreate installs none itself, so items given earlier are stored
     * but not shown.
     */
    public void setItems(final Context context,
                         final ArrayList<String> items) {
        if (null != items) {
            this.items = items;
            if (null != listView) {
                ItemAdapter adapter = new ItemAdapter(
                        context,
                        this,
                        this.items
                );
                listView.setAdapter(adapter);
            }
        }
    }
    public class ItemAdapter
            extends ArrayAdapter<String> {
        public Context context;
        public View.OnClickListener clickListener;
        public ArrayList<String> items;

        public ItemAdapter(final Context context,
                           final View.OnClickListener clickListener,
                           final ArrayList<String> items) {
            // The resource id passed up is not used for rows because getView inflates its own
            // layout, and getCount reads this adapter's own list rather than the superclass
            // storage.
            super(context, -1);
            this.context = context;
            this.clickListener = clickListener;
            this.items = items;
        }

        @Override
        public int getCount() {
            return (null != items) ? items.size() : 0;
        }

        /**
         * Inflates a new row each call without reusing convertView. The row's tag holds its
         * position, which onClick reads back as the selected index.
         */
        @Override
        public View getView(final int position,
                            final View convertView,
                            final ViewGroup parent) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.dialog_list_item, null);
            if (null != items && null != viewGroup) {
                ((TextView) viewGroup.findViewById(R.id.dialog_list_textview_item))
                        .setText(items.get(position));
                viewGroup.setTag(position);
                viewGroup.setOnClickListener(clickListener);
            }
            return viewGroup;
        }
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            dismiss();
        } else {
            Object tag = view.getTag();
            // Only clicks carrying an Integer tag, i.e. list rows, count as a selection; other
            // clicks with a listener are ignored.
            if (null != tag && tag instanceof Integer) {
                selectedIndex = (Integer) tag;
                listener.onResult(this, Result.ITEM_SELECTED);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = findViewById(R.id.dialog_list_listview);
        // listView is assigned here, after which setItems can attach an adapter.
        listView.setVerticalScrollBarEnabled(false);
        updateViews();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_list;
    }
}
