/*
 * The city list and the sub-level flag travel in the arguments bundle built by newInstance, so a
 * recreated fragment rebuilds the same list. The host activity must implement the listener
 * interface. The listener is bound on attach and dropped on detach, and row taps go through it.
 */
package com.jalsaria.yc.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalsaria.sdk.data.City;
import com.jalsaria.yc.base.BaseFragment;

import java.util.ArrayList;

/**
 * Lists city names; a tap hands the city to the activity. A sub-level list shows the up arrow,
 * which goes back to the level above.
 */
public class CityFragment extends BaseFragment {

    public static final String TAG = CityFragment.class.getSimpleName();

    /**
     * Bundle keys; newInstance writes them and the lifecycle methods read them back.
     */
    private static final String ARG_CITIES = "cities";
    private static final String ARG_SUB_LEVEL = "sub_level";

    private OnFragmentInteractionListener mListener;

    public static CityFragment newInstance(ArrayList<City> cities, boolean isSubLevel) {
        CityFragment fragment = new CityFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CITIES, cities);
        args.putBoolean(ARG_SUB_LEVEL, isSubLevel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(getArguments().getBoolean(ARG_SUB_LEVEL));
        actionBar.setTitle("选择城市");
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ArrayList<City> cities = (ArrayList<City>) getArguments().getSerializable(ARG_CITIES);
        ArrayList<String> names = new ArrayList<String>();
        // Names are added in list order, so adapter position n maps straight to cities.get(n) in
        // the click handler.
        for (City city : cities) {
            names.add(city.getName());
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListener.onCityClicked(cities.get(position));
            }
        });
        return listView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time when the activity lacks the listener,
        // failing before any tap.
        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the old activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onCityClicked(City city);
    }
}
