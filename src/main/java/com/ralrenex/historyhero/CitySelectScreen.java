/*
 * Lists every city, each with its name and a thumbnail, and when a row is tapped it sets that city
 * on the hero and moves the activity forward. When the screen starts, it shows a warning dialog if
 * the activity requires in-app purchases and billing is not available.
 */
package com.ralrenex.historyhero;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrenex.historyhero.models.City;
import com.ralrenex.historyhero.models.Hero;

import java.util.ArrayList;

public class CitySelectScreen extends GameScreen {

    private ArrayList<City> mCities;
    private Hero mHero;

    /**
     * Reuses a recycled row when one is given and only inflates a new city_row otherwise. Either
     * way, it fills in the city's name and thumbnail for the requested position.
     */
    class CitySelectAdapter extends ArrayAdapter<City> {
        private final LayoutInflater mInflater;

        public CitySelectAdapter(Context context) {
            // The resource id is 0 because getView inflates its own rows and does not use
            // ArrayAdapter's default row inflation.
            super(context, 0);
            mInflater = LayoutInflater.from(getContext());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup view;

            if (convertView == null) {
                view = (ViewGroup) mInflater.inflate(R.layout.city_row, parent, false);
            } else {
                view = (ViewGroup)convertView;
            }

            City city = getItem(position);

            TextView cityName = (TextView)view.findViewById(R.id.city_name_text_view);
            cityName.setText(city.getName());

            ImageView cityThumbnail = (ImageView)view.findViewById(R.id.city_thumbnail_view);
            cityThumbnail.setImageBitmap(city.thumbnail());

            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.city_select, container, false);

        try {
            mCities = City.allCities(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mHero = ((HeroNavActivity)getActivity()).getHero();

        CitySelectAdapter adapter = new CitySelectAdapter(getActivity());
        ListView cityListView = (ListView)view.findViewById(R.id.city_list_view);
        cityListView.setAdapter(adapter);
        
        // Cities are added in the same order as mCities, so the position of a tapped row is used
        // directly as an index into mCities.
        for (City city : mCities) {
            adapter.add(city);
        }

        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                citySelected(mCities.get(position));
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Warn when in-app purchases are required but billing is not available on this device
        if (((HeroNavActivity)getActivity()).isInAppPurchaseRequired() && !IAPHelper.isBillingAvailable(getActivity())) {
            new AlertDialog.Builder(getActivity())
                .setTitle("Upgrade needed!")
                .setMessage("This device does not have the required software to perform in-app billing. Please check for updates.")
                .setPositiveButton("OK", null)
                .show();
        }
    }

    private void citySelected(City city) {
        // The city is stored on the hero before navigating, so the next screen sees the choice.
        mHero.setCity(city);
        ((HeroNavActivity)getActivity()).navigateForward();
    }

    public static GameScreen newInstance() {
        return new CitySelectScreen();
    }
}
