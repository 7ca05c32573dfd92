/*
 * One tutorial page that shows a title, an image and a text taken from its arguments bundle.
 */
package me.solvadex.togoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.solvadex.togoto.R;

/**
 * One page of the tutorial: a title, an image and a text.
 */
public class TutorialStepPageFragment extends Fragment {

    /**
     * Needed when the system creates the page again; the arguments bundle is restored with it.
     */
    public TutorialStepPageFragment() {
    }

    /**
     * Values go into the arguments rather than fields, so they survive when the page is created
     * again.
     */
    public static TutorialStepPageFragment create(String title, String text, int image) {
        TutorialStepPageFragment fragment = new TutorialStepPageFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        // A drawable resource id, which onCreateView passes to setImageResource.
        args.putInt("image", image);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Attached by the pager itself, hence false for attachToRoot.
        View rootView = inflater.inflate(R.layout.tutorial_step_page, container, false);
        ((TextView) rootView.findViewById(R.id.title)).setText(getArguments().getString("title"));
        ((TextView) rootView.findViewById(R.id.text)).setText(getArguments().getString("text"));
        ((ImageView) rootView.findViewById(R.id.image)).setImageResource(getArguments().getInt("image"));
        return rootView;
    }
}
