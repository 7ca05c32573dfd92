/* Stand-in for Google Play services' Places API (see stubs/ in the README): the places detected. */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public class PlaceLikelihoodBuffer implements Result, Iterable<PlaceLikelihood> {
    private final Status status;
    private final List<PlaceLikelihood> likelihoods;

    PlaceLikelihoodBuffer(Status status, List<PlaceLikelihood> likelihoods) {
        this.status = status;
        this.likelihoods = likelihoods;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Iterator<PlaceLikelihood> iterator() {
        return likelihoods.iterator();
    }

    /**
     * Here release only empties the list; the Places API buffer frees the data it holds.
     */
    public void release() {
        likelihoods.clear();
    }
}
