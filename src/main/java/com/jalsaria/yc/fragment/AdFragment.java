/*
 * Shows the details of one ad: newInstance stores a serialized Ad in the fragment arguments,
 * onCreate reads it back, and onCreateView binds its title, a horizontal strip of image thumbnails
 * (or an empty message), HTML content and a chat button. A download button appears only when the
 * application config enables it. onResume logs a page view carrying city, GPS position and ad id.
 * The host activity is cast to the listener interface in onAttach, which throws if it does not
 * implement it, and chat taps are forwarded there; tapping a thumbnail opens PictureActivity on
 * the full image list at that position.
 */
package com.jalsaria.yc.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.sdk.data.Ad;
import com.jalsaria.sdk.data.Config;
import com.jalsaria.tracking.TrackConfig;
import com.jalsaria.tracking.Tracker;
import com.jalsaria.yc.activity.PictureActivity;
import com.jalsaria.yc.base.BaseFragment;
import com.jalsaria.yc.base.YCApplication;
import com.jalsaria.yc.widget.HorizontalListView;
import com.jalsaria.yuchang.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A simple fragment showing the details of an ad.
 * Activities that contain this fragment must implement the
 * {@link com.jalsaria.yc.fragment.AdFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link com.jalsaria.yc.fragment.AdFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class AdFragment extends BaseFragment {

    /**
     * Also returned by getPageName as this page's name.
     */
    public static final String TAG = AdFragment.class.getSimpleName();

    /**
     * Bundle key shared by newInstance and onCreate; both must use the same key or the ad comes
     * back null.
     */
    private static final String ARG_AD = "data_ad";

    /**
     * Stays null when no arguments were set; then chat is disabled and onResume logs nothing.
     */
    private Ad mAdData;

    /**
     * Set in onAttach and cleared in onDetach, so it is only non-null while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param ad Ad data to show
     * @return A new instance of fragment AdFragment.
     */
    public static AdFragment newInstance(Ad ad) {
        // The ad goes into the arguments rather than a field, because the framework keeps
        // arguments when it re-creates the fragment through the empty constructor.
        AdFragment fragment = new AdFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_AD, ad);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, so it must stay
     * public.
     */
    public AdFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Ad must be Serializable for putSerializable, and is cast back to Ad here.
            mAdData = (Ad)getArguments().getSerializable(ARG_AD);
        }
    }

    @Override
    protected void setActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("详情");
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ad, container, false);

        TextView title = (TextView)rootView.findViewById(R.id.ad_title);
        HorizontalListView images = (HorizontalListView)rootView.findViewById(R.id.ad_images);
        TextView empty = (TextView) rootView.findViewById(R.id.ad_empty);
        TextView content = (TextView)rootView.findViewById(R.id.ad_content);
        TextView chat = (TextView)rootView.findViewById(R.id.ad_chat);
        Button download = (Button)rootView.findViewById(R.id.ad_download);

        // The config may be null; each link of the chain below is checked before it is used.
        final Config config = YCApplication.getInstance().getConfig();

        // The button is shown only when config, its download entry and that entry's enable flag
        // are all present and true; otherwise it is set to GONE so it takes no layout space.
        if (config != null
                && config.getDownloadJalsaria() != null
                && config.getDownloadJalsaria().isEnable()) {
            download.setVisibility(View.VISIBLE);
            download.setText(config.getDownloadJalsaria().getText());
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The final config captured above is read again at click time for the download
                    // URL.
                    YCApplication.getInstance().startDownload(
                            "百姓网", config.getDownloadJalsaria().getUrl());
                    Toast.makeText(getActivity(), "正在下载百姓网", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            download.setVisibility(View.GONE);
        }

        if (mAdData != null) {
            title.setText(mAdData.getTitle());

            // A null or empty image list hides the strip and shows the empty text; both views are
            // set in each branch so neither keeps the other branch's state.
            if (mAdData.getImages() != null && mAdData.getImages().size() > 0) {
                images.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);
                images.setAdapter(new ImageAdapter(getActivity(), mAdData.getImages()));
            }else {
                images.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(mAdData.getContent())) {
                content.setVisibility(View.VISIBLE);
                // Content is parsed as HTML, so its tags render as styled text instead of showing
                // literally.
                content.setText(Html.fromHtml(mAdData.getContent()));

            } else {
                content.setVisibility(View.GONE);
            }

            // Chat is enabled only when there is an ad; a click hands that ad to the host through
            // mListener.
            chat.setEnabled(true);
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onChatButtonClicked(mAdData);
                }
            });
        } else {
            // no ad to chat about
            chat.setEnabled(false);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without an ad there is no id to log, so no page view is sent.
        if (mAdData == null) {
            return;
        }

        // Missing city or location is logged as an empty string; a location at latitude 31.2 and
        // longitude 121.5 is logged as "(31.2,121.5)".
        Tracker.getInstance(getActivity())
                .pv(TrackConfig.TrackMobile.PV.VIEWAD)
                .append(TrackConfig.TrackMobile.Key.CITY,
                        YCApplication.getInstance().getCity() != null ? YCApplication.getInstance().getCity().getEnglishName() : "")
                .append(TrackConfig.TrackMobile.Key.GPS_GEO,
                        YCApplication.getInstance().getLocation() != null ? "(" + YCApplication.getInstance().getLocation().getLatitude()
                                + "," + YCApplication.getInstance().getLocation().getLongitude() + ")" : "")
                .append(TrackConfig.TrackMobile.Key.ADID, mAdData.getId())
                .log(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement the interface, the cast fails and is rethrown with a
            // message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once the fragment leaves it.
        mListener = null;
    }

    /**
     * Kept in each row view's tag so recycled rows reuse the thumbnail lookup instead of calling
     * findViewById again.
     */
    class ViewHolder {
        ImageView thumbnail;
    }

    /**
     * Binds one thumbnail per image URL string in the ad's list.
     */
    class ImageAdapter extends ArrayAdapter<String> {

        Context mContext;
        ArrayList<String> mImages;

        LayoutInflater mLayoutInflater;

        public ImageAdapter(Context context, ArrayList<String> objects) {
            super(context, R.layout.item_list_thumbnail, objects);
            mLayoutInflater = LayoutInflater.from(context);
            mContext = context;
            // The same list is kept so a tap can pass every URL to the picture viewer.
            mImages = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // no view to recycle, inflate a new one
            if (convertView == null) {
                view = mLayoutInflater.inflate(R.layout.item_list_thumbnail, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = (ImageView)view.findViewById(R.id.thumbnail_image);
                // cache the holder
                view.setTag(holder);
            } else {
                view = convertView;
                // get holder back
                holder = (ViewHolder)view.getTag();
            }

            // Picasso shows a loading drawable, then the image resized to 256 by 256 and
            // center-cropped, or a failure drawable; loading into a recycled ImageView cancels its
            // earlier request.
            Picasso.with(mContext)
                    .load(getItem(position))
                    .placeholder(R.drawable.icon_image_loading)
                    .error(R.drawable.icon_image_failed)
                    .resize(256, 256)
                    .centerCrop()
                    .into(holder.thumbnail);

            // The listener is replaced on every bind, so a recycled view opens the position it now
            // shows, captured through the final parameter.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PictureActivity.class);
                    // The whole list plus the tapped index lets the viewer open on the tapped
                    // image; tapping the third thumbnail sends index 2.
                    intent.putStringArrayListExtra(PictureActivity.LIST, mImages);
                    intent.putExtra(PictureActivity.INDEX, position);
                    getActivity().startActivity(intent);
                }
            });

            return view;
        }


    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the ad this fragment is showing when its chat button is tapped.
         */
        void onChatButtonClicked(Ad adData);
    }

}
