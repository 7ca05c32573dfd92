/*
 * Turns each place into a grid cell with its title and either its picture or the pin drawable.
 */
package me.solvadex.togoto.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.solvadex.togoto.R;
import me.solvadex.togoto.entity.Place;

/**
 * Grid of places with their title and picture. A place without a picture shows the pin; the
 * picture arrives later and the loader refreshes the grid.
 */
public class CustomGridAdapter extends ArrayAdapter<Place> {
    /**
     * The cell layout; it must contain R.id.title and R.id.picture.
     */
    private final int layoutResourceId;

    public CustomGridAdapter(Context context, int layoutResourceId, List<Place> places) {
        super(context, layoutResourceId, places);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled cell is reused and a new one is inflated only when none is given.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        Place place = getItem(position);
        ((TextView) row.findViewById(R.id.title)).setText(place.getTitle());

        ImageView picture = (ImageView) row.findViewById(R.id.picture);
        // getPicture must not be null here; getBitmap decodes the bytes once and keeps the result,
        // and returns null when there are no bytes.
        Bitmap bitmap = place.getPicture().getBitmap();
        // Both branches set the image, because a recycled cell still holds the previous place's
        // picture.
        if (bitmap != null) {
            picture.setImageBitmap(bitmap);
        } else {
            picture.setImageResource(R.drawable.pin);
        }
        return row;
    }
}
