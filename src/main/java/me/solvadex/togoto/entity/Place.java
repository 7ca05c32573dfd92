/*
 * Holds one place as a serializable record: title, address, notes, visited/favorite/consistent
 * flags, coordinates, a display distance, tags and a picture. It can be built from int flags and a
 * picture byte array through the long constructor, or step by step through setters that each
 * return this so calls can be chained. toJSON writes it out as a JSONObject. The whole object is
 * passed between screens and the location service as an Intent or Bundle extra.
 */
package me.solvadex.togoto.entity;

import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

import me.solvadex.togoto.helpers.SerializableBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Serializable {
    private int _id;
    private String _title;
    private String _address = "";
    private boolean _visited = false;
    private boolean _favorite = false;
    private double _coordinates_lat = 0;
    private double _coordinates_lng = 0;
    /**
     * Starts true; the edit screen sets it to false before it stores a place or sends one to the
     * location service.
     */
    private boolean _consistent = true;
    /**
     * Not set by either constructor and not written by toJSON; the list adapter shows a "no
     * distance" text when it is 0.
     */
    private int _distance = 0;
    private String _notes = "";

    private ArrayList<Tag> _tags = new ArrayList<Tag>();
    // Contains native bitmap of the place's picture
    private SerializableBitmap _picture = new SerializableBitmap();

    public Place() {
    }

    /**
     * Only the value 1 makes a flag true, so visited=2 gives false. Null title, address or notes
     * become "", while tags stay empty and distance stays 0.
     */
    public Place(int id, String title, int visited, int favorite, String address, int consistent, double lat, double lng, String notes, byte[] bitmapAsByteArray) {
        this._id = id;
        this._title = (title == null) ? "" : title;
        this._visited = visited == 1;
        this._favorite = favorite == 1;
        this._address = (address == null) ? "" : address;
        this._consistent = consistent == 1;
        this._coordinates_lat = lat;
        this._coordinates_lng = lng;
        this._notes = (notes == null) ? "" : notes;
        this._picture = new SerializableBitmap(bitmapAsByteArray);
    }

    public int getID() {
        return this._id;
    }

    public String getTitle() {
        return _title;
    }

    public boolean isVisited() {
        return _visited;
    }

    public boolean isFavorite() {
        return _favorite;
    }

    public String getNotes() {
        return _notes;
    }

    public String getAddress() {
        return _address;
    }

    /**
     * A new LatLng is built on each call; a place whose coordinates were never set gives (0, 0).
     */
    public LatLng getCoordinates() { return new LatLng(_coordinates_lat,_coordinates_lng); }

    public double getLatitude() {
        return _coordinates_lat;
    }

    public double getLongitude() {
        return _coordinates_lng;
    }


    /**
     * Returns the held list itself, so changes made through it change this place.
     */
    public ArrayList<Tag> getTags() {
        return this._tags;
    }

    public SerializableBitmap getPicture() {
        return this._picture;
    }

    /**
     * Unlike the constructor, the setters store what they get, null included.
     */
    public Place setID(int id) {
        this._id = id;
        return this;
    }

    public Place setTitle(String title) {
        this._title = title;
        return this;
    }

    public Place setVisited(boolean visited) {
        this._visited = visited;
        return this;
    }

    public Place setFavorite(boolean favorite) {
        this._favorite = favorite;
        return this;
    }

    public Place setNotes(String notes) {
        this._notes = notes;
        return this;
    }

    public Place setAddress(String address) {
        this._address = address;
        return this;
    }

    /**
     * A null argument leaves the old coordinates in place.
     */
    public Place setCoordinates(LatLng coordinates) {
        if (coordinates != null) {
            this._coordinates_lat = coordinates.latitude;
            this._coordinates_lng = coordinates.longitude;
        }
        return this;
    }

    public Place setPicture(SerializableBitmap picture) {
        this._picture = picture;
        return this;
    }

    public Place setConsistent(boolean consistent) {
        this._consistent = consistent;
        return this;
    }

    public boolean isConsistent() {
        return _consistent;
    }

    public Place setTags(ArrayList<Tag> tags) {
        // The caller's list is kept, not copied, so a later addTag also adds to that list.
        this._tags = tags;
        return this;
    }

    public Place addTag(Tag tag)
    {
        // The duplicate check goes through contains, which compares with Tag's equals.
        if(!this._tags.contains(tag))
            this._tags.add(tag);
        return this;
    }

    public int getDistance() {
        return _distance;
    }

    public Place setDistance(int distance) {
        this._distance = distance;
        return this;
    }


    @Override
    public String toString() {
        // For example, id 5, title "Home", lat 1.5 and lng 2.0 give "5 - Home 1.5/2.0".
        return _id + " - " + _title + " " + this._coordinates_lat + "/" + this._coordinates_lng;
    }

    /**
     * Tags are exported by id only. The "picture" key is always present and holds the picture's
     * bytes in Base64, or the string "null" when there is no bitmap. On a JSON error the trace is
     * printed and the partly filled object is returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Distance is not written, so a place rebuilt from this JSON has no distance.
            json.put("id", this._id);
            json.put("title", this._title);
            json.put("visited", this._visited);
            json.put("favorite", this._favorite);
            json.put("address", this._address);
            json.put("consistent", this._consistent);
            json.put("coordinates_lat", this._coordinates_lat);
            json.put("coordinates_lng", this._coordinates_lng);
            json.put("notes", this._notes);
            if (_picture.getBitmap() != null) {
                json.put("picture", Base64.encodeToString(this._picture.getAsByteArray(), Base64.NO_WRAP));
            } else {
                json.put("picture", "null");
            }

            JSONArray tagsJSONArray = new JSONArray();
            for (Tag t : this._tags) {
                tagsJSONArray.put(t.getId());
            }
            json.put("tags", tagsJSONArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
