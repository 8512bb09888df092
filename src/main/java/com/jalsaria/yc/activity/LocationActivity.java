/*
 * Lets the user pick a city and hands it back to the caller as a result. On first creation a
 * background task fetches the full city list, and when it arrives a CityFragment shows it. Tapping
 * a city that has sub-cities replaces the list with those sub-cities and pushes the step on the
 * back stack. Tapping a city without sub-cities finishes with RESULT_OK and the chosen City under
 * RESULT_CITY. The cancel action finishes without a result, and each resume logs a page view with
 * the current city and location.
 */
package com.jalsaria.yc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.jalsaria.sdk.Api;
import com.jalsaria.sdk.data.ApiResult;
import com.jalsaria.sdk.data.City;
import com.jalsaria.tracking.TrackConfig;
import com.jalsaria.tracking.Tracker;
import com.jalsaria.yc.base.BaseActivity;
import com.jalsaria.yc.base.YCApplication;
import com.jalsaria.yc.fragment.CityFragment;
import com.jalsaria.yuchang.R;

import java.util.ArrayList;

public class LocationActivity extends BaseActivity implements CityFragment.OnFragmentInteractionListener {

    /**
     * Extra key under which the chosen City travels back in the result Intent; MainActivity reads
     * it with getSerializable in onActivityResult.
     */
    public static final String RESULT_CITY = "city";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        // The city list loads asynchronously; until it arrives the container stays empty. A list
        // restored with the screen is not loaded again.
        if (getSupportFragmentManager().findFragmentByTag(CityFragment.TAG) == null) {
            new GetCityListTask().execute(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a page view on every resume, so coming back from another screen counts again; a
        // missing city or location is sent as an empty string, and a known location as
        // "(latitude,longitude)".
        Tracker.getInstance(this).pv(TrackConfig.TrackMobile.PV.SELECTCITY)
                .append(TrackConfig.TrackMobile.Key.CITY,
                        YCApplication.getInstance().getCity() != null ? YCApplication.getInstance().getCity().getEnglishName() : "")
                .append(TrackConfig.TrackMobile.Key.GPS_GEO,
                        YCApplication.getInstance().getLocation() != null ? "(" + YCApplication.getInstance().getLocation().getLatitude() + "," + YCApplication.getInstance().getLocation().getLongitude() + ")" : "")
                .log(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_cancel) {
            // Finishing without setResult leaves the result as RESULT_CANCELED, which MainActivity
            // treats as no new choice.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class GetCityListTask extends AsyncTask<Context, Void, ArrayList<City>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<City> doInBackground(Context... params) {
            // Runs off the main thread; params[0] is the activity passed to execute. A null
            // ApiResult becomes a null list, which onPostExecute treats as a failed load.
            ApiResult<ArrayList<City>> apiResult = Api.getCityAll(params[0], false, 0, 0);
            return apiResult == null ? null : apiResult.getResult();
        }

        @Override
        protected void onPostExecute(ArrayList<City> result) {
            // On a failed load no fragment is added and the screen stays blank; the only way out
            // is the cancel action. A screen destroyed meanwhile takes no fragment.
            if (result != null && !getSupportFragmentManager().isDestroyed()) {
                getSupportFragmentManager().beginTransaction().add(R.id.location_fragment_container,
                        CityFragment.newInstance(result, false), CityFragment.TAG).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onCityClicked(City city) {
        // A null city is ignored and the screen stays open.
        if (city != null) {
            // A city with a non-empty sub-list is a level to drill into. Replacing the list with a
            // back-stack entry lets Back return to the parent list; this level passes true to
            // newInstance where the top-level list passed false.
            if (city.getCities() != null && city.getCities().size() > 0) {
                getSupportFragmentManager().beginTransaction().replace(R.id.location_fragment_container,
                        CityFragment.newInstance(city.getCities(), true), CityFragment.TAG).addToBackStack(null).commit();
            } else {
                // A city with no sub-cities ends the flow: it goes into the result Intent as a
                // serializable extra and the screen finishes.
                Intent intent = new Intent();
                intent.putExtra(RESULT_CITY, city);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
