/*
 * Adapts the organizer's item list to labelled TextView cells: each cell shows its item's
 * toString, takes the current item width, and is activated when its position is the selected
 * index. Changes to width or selection both go through notifyDataSetChanged, which also fires
 * dataChangedEvent.
 */
package yo.host.ui.landscape;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import rs.lib.event.EventDispatcher;

/**
 * The organizer's grid: one labelled cell per landscape item, the selected one highlighted.
 */
public class LandscapeAdapter extends BaseAdapter {
    public EventDispatcher dataChangedEvent = new EventDispatcher();
    private final Context context;
    /**
     * Held by reference, so changes to the caller's list show on the next notifyDataSetChanged.
     */
    private final List<LandscapeOrganizerActivity.LandscapeItem> items;
    /**
     * MATCH_PARENT until setItemWidth gives a pixel width.
     */
    private int itemWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int selectedIndex = -1;

    public LandscapeAdapter(Context context, List<LandscapeOrganizerActivity.LandscapeItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemWidth(int width) {
        itemWidth = width;
        notifyDataSetChanged();
    }

    /**
     * -1 selects none.
     */
    public void selectIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Fires after the views are told, and for setItemWidth and selectIndex too, since both
        // call this.
        dataChangedEvent.dispatch(null);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
        }
        // Set on every bind, so recycled cells pick up a new width as well.
        view.setLayoutParams(new AbsListView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setText(items.get(position).toString());
        // With selectedIndex -1 no position matches, so no cell is activated.
        view.setActivated(position == selectedIndex);
        return view;
    }
}
