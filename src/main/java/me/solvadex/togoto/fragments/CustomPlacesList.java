/*
 * Adapts a list of places to list rows that show title, address and distance, and filters them by
 * a search text. The list given to the constructor becomes data, which getCount, getItem and
 * getView read, and which add, clear and addAll change directly. A filter run first snapshots data
 * into originalData, then matches against that snapshot and swaps data for the result. clear drops
 * the snapshot, so the next search starts from whatever list is loaded after it.
 */
package me.solvadex.togoto.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import me.solvadex.togoto.R;
import me.solvadex.togoto.entity.Place;

class CustomPlacesList extends ArrayAdapter<Place> implements Filterable {

    /**
     * Snapshot taken on the first filtering run after creation or clear, so a reloaded list is
     * what later searches filter. It is not updated by add or addAll.
     */
    private ArrayList<Place> originalData;

    /**
     * After a filter run this points to the result list, or to originalData itself when the search
     * text is empty. Later add calls change that list.
     */
    private ArrayList<Place> data = new ArrayList<>();
    private final int layoutResourceId;

    public CustomPlacesList(Context context, int layoutResourceId, ArrayList<Place> data) {
        // The same list reference goes to the superclass and to data, so add, addAll and clear
        // change the caller's list until a filter run replaces data.
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public int getCount() {
        // Counts data, not the superclass's list, so the row count follows the filtered result.
        return data.size();
    }

    @Override
    public Place getItem(int position) {
        return this.data.get(position);
    }


    @Override
    public void add(Place place)
    {
        data.add(place);
        this.notifyDataSetChanged();
    }

    @Override
    public void clear()
    {
        data.clear();
        // Dropping the snapshot makes the next performFiltering copy the current data afresh.
        originalData = null;
        this.notifyDataSetChanged();
    }

    @Override
    public void addAll(@NonNull Collection<? extends Place> collection) {
        data.addAll(collection);
        this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call. Android runs performFiltering on a worker thread and
        // publishResults on the UI thread.
        Filter placesFilter = new Filter() {
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<Place> tempList = new ArrayList<>();

                // Keep a copy of the unfiltered data set on first use
                if (originalData == null) {
                    originalData = new ArrayList<>(data);
                }

                // A null or empty text gives back the whole snapshot.
                if (constraint != null && constraint.length() != 0) {

                    // The advanced-search preference is read on every run and defaults to false.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String filterPattern = constraint.toString().toLowerCase();

                    final int count = originalData.size();
                    for (int i = 0; i < count; i++) {
                        Place item = originalData.get(i);

                        // Matching ignores case. The title is always checked; with advanced search
                        // on, notes, address and the tags joined by spaces (each tag's toString)
                        // are checked too. For example, "cafe" found only in the notes matches
                        // only when advanced search is on.
                        if (item.getTitle().toLowerCase().contains(filterPattern) || (prefs.getBoolean("pref_filters_advanced_search", false) &&
                                (item.getNotes().toLowerCase().contains(filterPattern) || item.getAddress().toLowerCase().contains(filterPattern) || TextUtils.join(" ", item.getTags()).toLowerCase().contains(filterPattern)))) {
                            tempList.add(item);
                        }
                    }

                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                } else {
                    filterResults.count = originalData.size();
                    filterResults.values = originalData;
                }
                return filterResults;
            }

            protected void publishResults(CharSequence contraint, FilterResults results) {
                // Replaces the shown list with the result instead of copying into it.
                data = (ArrayList<Place>) results.values;
                notifyDataSetChanged();
            }
        };

        return placesFilter;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        PlaceHolder holder = null;

        // Rows are inflated once and reused; the holder saves the findViewById lookups on reuse.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new PlaceHolder();
            holder.placeTitle = (TextView) row.findViewById(R.id.placeTitle);
            holder.placeAddress = (TextView) row.findViewById(R.id.placeAddress);
            holder.distance = (TextView) row.findViewById(R.id.distance);
            row.setTag(holder);
        } else {
            holder = (PlaceHolder) row.getTag();
        }

        Place place = data.get(position);
        holder.placeTitle.setText(place.getTitle());
        // Line breaks become commas so the address fits one line, e.g. "1 Main St\nSpringfield"
        // shows as "1 Main St, Springfield".
        holder.placeAddress.setText(place.getAddress().replaceAll("(\r\n|\n)", ", "));

        // 0 shows the "none" text. From 1000 up the value is divided by 1000 for the far format,
        // e.g. 2500 gives 2.5, and smaller values are shown as they are.
        if(place.getDistance() == 0) {
            holder.distance.setText(getContext().getString(R.string.distance_none));
        } else if(place.getDistance() >= 1000) {
            holder.distance.setText(String.format(getContext().getString(R.string.distance_format_far), place.getDistance() / 1000f));
        } else {
            holder.distance.setText(String.format(getContext().getString(R.string.distance_format), place.getDistance()));
        }

        return row;
    }

    static class PlaceHolder {
        TextView placeTitle;
        TextView placeAddress;
        TextView distance;
    }
}
