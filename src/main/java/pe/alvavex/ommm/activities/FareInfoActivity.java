package pe.alvavex.ommm.activities;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.ommm.R;

import roboguice.inject.ContentView;

/**
 * Rate card: hosts FareInfoFragment2, which loads the city fares and hourly packages itself.
 */
@ContentView(R.layout.activity_fare_info)
public class FareInfoActivity extends BaseActivity {
}
