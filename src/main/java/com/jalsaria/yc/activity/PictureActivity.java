/*
 * Full-screen pager for a list of image URLs passed in the starting Intent, opening at a given
 * index. ImageAdapter builds each page on demand as an ImageFragment for the URL at that position.
 * A page-change listener keeps the current-page counter in step with the pager, while the total
 * stays fixed. Each resume logs a page view with the current city and location.
 */
package com.jalsaria.yc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.widget.TextView;

import com.jalsaria.tracking.TrackConfig;
import com.jalsaria.tracking.Tracker;
import com.jalsaria.yc.base.YCApplication;
import com.jalsaria.yc.fragment.ImageFragment;
import com.jalsaria.yuchang.R;

import java.util.ArrayList;

public class PictureActivity extends ActionBarActivity {

    /**
     * Extra key for the ArrayList<String> of image URLs; with no list or an empty one, none of the
     * views are bound.
     */
    public static final String LIST = "picture_list";
    /**
     * Extra key for the zero-based start page; it defaults to 0 when absent.
     */
    public static final String INDEX = "picture_index";

    private ImageAdapter mImageAdapter;
    private TextView mCurrentIndex;
    private TextView mTotalImages;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_picture);
        Intent intent = getIntent();
        if (intent != null) {
            ArrayList<String> images = getIntent().getStringArrayListExtra(LIST);
            int position = getIntent().getIntExtra(INDEX, 0);
            if (images != null && images.size() > 0) {
                mCurrentIndex = (TextView) findViewById(R.id.picture_current);
                mTotalImages = (TextView) findViewById(R.id.picture_total);
                mViewPager = (ViewPager) findViewById(R.id.picture_viewpager);

                // The counter is one-based: a start index of 2 in a list of 5 shows 3 and 5.
                mCurrentIndex.setText(String.valueOf(position + 1));
                mTotalImages.setText(String.valueOf(images.size()));

                mImageAdapter = new ImageAdapter(getSupportFragmentManager(), images);
                mViewPager.setAdapter(mImageAdapter);
                // The listener is attached only after this jump, so onPageSelected does not fire
                // for the start page; that is why the counter is set by hand above.
                mViewPager.setCurrentItem(position);
                mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Only a page selection updates the counter; the scroll callbacks are left
                        // empty.
                        mCurrentIndex.setText(String.valueOf(position + 1));
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tracker.getInstance(this).pv(TrackConfig.TrackMobile.PV.VIEWADPIC)
                .append(TrackConfig.TrackMobile.Key.CITY,
                        YCApplication.getInstance().getCity() != null ? YCApplication.getInstance().getCity().getEnglishName() : "")
                .append(TrackConfig.TrackMobile.Key.GPS_GEO,
                        YCApplication.getInstance().getLocation() != null ? "(" + YCApplication.getInstance().getLocation().getLatitude() + "," + YCApplication.getInstance().getLocation().getLongitude() + ")" : "")
                .log(this);
    }

    /**
     * A state pager adapter keeps only the saved state of fragments for pages away from the
     * current one and destroys those fragments, which suits a long list of images.
     */
    class ImageAdapter extends FragmentStatePagerAdapter {

        private ArrayList<String> mImages;

        ImageAdapter(FragmentManager fm, ArrayList<String> images) {
            super(fm);
            mImages = images;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment each time the pager asks for a position it holds no fragment
            // for.
            return ImageFragment.newInstance(mImages.get(position));
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return mImages == null ? 0 : mImages.size();
        }
    }
}
