/*
 * Hosts a DrawMap view full screen and lets the user switch between four map types from the
 * options menu. The chosen type lives in the static mMapType, is exposed by getMapType and is
 * saved in the "geotab" preferences. Each change redraws the map. Back and the action-bar home
 * button both clear mOpened and finish.
 */
package com.teldaro.geotab;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class GMap extends AppCompatActivity {

    public DrawMap map;
    /**
     * Static flags kept across activity instances: whether the map is open, the orientation at the
     * last creation, and the current options menu.
     */
    private static boolean mOpened = false;
    private static int mOrientation = 0;
    public static String mMapType = "roadmap";
    private static Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mOpened && mOrientation == Info.getOrientation(this)) {
            mOpened = false;
        }

        // The saved map type is restored on each creation, falling back to "roadmap".
        mMapType = Pref.getString(this, "geotab", "MapType", "roadmap");

        mOrientation = Info.getOrientation(this);

        mOpened = true;


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        map = new DrawMap(this);
        setContentView(map);
        map.invalidate();
    }

    public void onBackPressed() {
        mOpened = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        mMenu = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gmap, menu);
        // Ticks the menu item that matches the current map type.
        MenuItem item = menu.findItem(R.id.roadmap);
        item.setChecked(mMapType.equals("roadmap"));
        item = menu.findItem(R.id.satellite);
        item.setChecked(mMapType.equals("satellite"));
        item = menu.findItem(R.id.hybrid);
        item.setChecked(mMapType.equals("hybrid"));
        item = menu.findItem(R.id.terrain);
        item.setChecked(mMapType.equals("terrain"));
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean reDraw = true;

        // The four type items set mMapType. Home closes without redrawing, and any other item does
        // nothing.
        switch (item.getItemId()) {
            case R.id.roadmap:
                mMapType = "roadmap";
                break;
            case R.id.satellite:
                mMapType = "satellite";
                break;
            case R.id.hybrid:
                mMapType = "hybrid";
                break;
            case R.id.terrain:
                mMapType = "terrain";
                break;
            case android.R.id.home:
                mOpened = false;
                finish();
                reDraw = false;
                break;
            default:
                reDraw = false;
        }

        // Moves the tick to the chosen item, saves the type, and asks DrawMap to redraw.
        if (reDraw) {
            mMenu.findItem(R.id.roadmap).setChecked(item.getItemId() == R.id.roadmap);
            mMenu.findItem(R.id.satellite).setChecked(item.getItemId() == R.id.satellite);
            mMenu.findItem(R.id.hybrid).setChecked(item.getItemId() == R.id.hybrid);
            mMenu.findItem(R.id.terrain).setChecked(item.getItemId() == R.id.terrain);
            Pref.setString(this, "geotab", "MapType", mMapType);
            map.invalidate();
        }

        // Returns false for every item, including those handled above.
        return false;

    }

    /**
     * Static, so it can be read without holding a reference to the activity.
     */
    public static String getMapType() {
        return (mMapType);
    }
}
