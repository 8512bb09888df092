/*
 * Builds a bare ImageView and has Picasso load the stored URL into it, showing a loading drawable
 * meanwhile and a failure drawable if the load fails.
 */
package com.jalsaria.yc.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalsaria.yuchang.R;
import com.squareup.picasso.Picasso;

/**
 * One picture of the pager, loaded from its URL.
 */
public class ImageFragment extends Fragment {

    private static final String ARG_URL = "url";

    public static ImageFragment newInstance(String url) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field so the URL survives the fragment being
        // recreated.
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        Picasso.with(getActivity())
                .load(getArguments().getString(ARG_URL))
                .placeholder(R.drawable.icon_image_loading)
                .error(R.drawable.icon_image_failed)
                .into(image);
        return image;
    }
}
