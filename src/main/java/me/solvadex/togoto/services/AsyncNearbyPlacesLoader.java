/*
 * Looks up the places the device is likely at now and turns each one into a Place with a title,
 * address, coordinates and a notes block; the resulting list is the task's result. doInBackground
 * waits for the current-place query, then starts a two-step photo request for each place without
 * waiting for it: first the photo metadata, then a 400x400 bitmap. Those callbacks can finish
 * after the list has been returned. They set the picture on the same Place object that is already
 * in the list, then tell the adapter to redraw.
 */
package me.solvadex.togoto.services;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.PlacePhotoMetadataBuffer;
import com.google.android.gms.location.places.PlacePhotoMetadataResult;
import com.google.android.gms.location.places.PlacePhotoResult;
import com.google.android.gms.location.places.Places;

import java.util.ArrayList;
import java.util.List;

import me.solvadex.togoto.R;
import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.helpers.SerializableBitmap;
import me.solvadex.togoto.views.CustomGridAdapter;

public class AsyncNearbyPlacesLoader extends AsyncTask <String, Void, List<Place>>
{
    /**
     * Used by the current-place query and by both photo requests.
     */
    private final GoogleApiClient apiClient;
    private final Activity activity;
    private final CustomGridAdapter adapter;

    public AsyncNearbyPlacesLoader(
            GoogleApiClient apiClient,
            Activity activity,
            CustomGridAdapter adapter)
    {
        this.apiClient = apiClient;
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    protected List<Place> doInBackground(String... params)
    {
        List<Place> nearby_places = new ArrayList<>();
        // await() blocks this background thread until detection finishes. Passing null as the
        // filter puts no restriction on which places come back.
        PlaceLikelihoodBuffer result =
                Places.PlaceDetectionApi.getCurrentPlace(apiClient, null).await();
        if (result.getStatus().isSuccess())
        {
            for (PlaceLikelihood placeLikelihood : result)
            {
                final Place p = new Place();

                p.setTitle(placeLikelihood.getPlace().getName().toString());

                // A place whose address is unknown gets an empty one.
                p.setAddress(placeLikelihood.getPlace().getAddress() == null ? "" : placeLikelihood.getPlace().getAddress().toString());

                p.setCoordinates(placeLikelihood.getPlace().getLatLng());

                // Each field that is present adds one formatted line ending in a newline. Notes
                // stay empty when the place has no phone, rating or website, and otherwise end
                // with a trailing newline.
                String notes = "";

                if (placeLikelihood.getPlace().getPhoneNumber() != null && placeLikelihood.getPlace().getPhoneNumber().length() > 0)
                    notes += String.format(activity.getResources().getString(R.string.nearby_format_tel), placeLikelihood.getPlace().getPhoneNumber()) + "\n";

                // Only a rating above zero is added to the notes.
                if (placeLikelihood.getPlace().getRating() > 0)
                    notes += String.format(activity.getResources().getString(R.string.nearby_format_rating), placeLikelihood.getPlace().getRating()) + "\n";

                if (placeLikelihood.getPlace().getWebsiteUri() != null)
                    notes += String.format(activity.getResources().getString(R.string.nearby_format_website), placeLikelihood.getPlace().getWebsiteUri()) + "\n";

                p.setNotes(notes);

                // Starts the photo lookup and moves on at once. p is final so the callbacks can
                // fill in its picture later, after this loop and even after the task has returned.
                Places.GeoDataApi
                        .getPlacePhotos(apiClient, placeLikelihood.getPlace().getId())
                        .setResultCallback(new ResultCallback<PlacePhotoMetadataResult>()
                        {
                            @Override
                            public void onResult(@NonNull PlacePhotoMetadataResult photos)
                            {
                                if (photos.getStatus().isSuccess()) {
                                    PlacePhotoMetadataBuffer photoMetadataBuffer = photos.getPhotoMetadata();
                                    if (photoMetadataBuffer.getCount() > 0) {
                                        // Load the first photo scaled to 400x400 and attach it to the place
                                        photoMetadataBuffer.get(0).getScaledPhoto(apiClient, 400, 400)
                                                .setResultCallback(new ResultCallback<PlacePhotoResult>() {
                                                    @Override
                                                    public void onResult(@NonNull PlacePhotoResult placePhotoResult) {
                                                        if (placePhotoResult.getStatus().isSuccess()) {
                                                            // The bitmap is wrapped in a SerializableBitmap and
                                                            // set on the Place already in the returned list;
                                                            // notifyDataSetChanged then makes the adapter redraw
                                                            // with it.
                                                            p.setPicture(new SerializableBitmap(placePhotoResult.getBitmap()));
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                });
                                    }
                                    // The metadata buffer is released once the request for the
                                    // first entry has started, whether or not it had any photos.
                                    photoMetadataBuffer.release();
                                }
                            }
                        });
                nearby_places.add(p);
            }
            // The likelihood buffer is released on both branches, after every value needed has
            // been copied into the Place objects.
            result.release();
        } else {
            result.release();
            // null, not an empty list, signals that detection failed; an empty list means
            // detection succeeded but found no places.
            nearby_places = null;
        }
        return nearby_places;
    }
}
