/*
 * Shows the city names passed in the "cities" extra as a list. It highlights the tapped row and at
 * once returns that name to the caller under the "city" key, then closes. The list is a plain
 * ArrayAdapter over the injected array, so each row position is also the array index that the
 * click listener uses for the returned value and for the remembered highlight.
 */
package pe.alvavex.ommm.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import pe.alvavex.ommm.R;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectExtra;

public class PopupChooseCity extends RoboActivity {
	/**
	 * RoboGuice fills this from the launching intent's "cities" extra, the same key as CITIES,
	 * before onCreate builds the adapter from it.
	 */
	@InjectExtra("cities")
	private String[] cities;
	
	private ListView cityListView;
	
	public static final String CITY = "city";
	public static final String CITIES = "cities";
	
	/**
	 * Position of the highlighted row. -1 means no row is highlighted yet, so the first click
	 * skips the un-highlighting step.
	 */
	private int current =-1;
	
	private AdapterView.OnItemClickListener cityListListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			
				if(current !=-1) {
				View lastView = cityListView.getChildAt(current);
				lastView.findViewById(R.id.layout_city_selected).setVisibility(View.GONE);			
				((TextView)lastView.findViewById(R.id.tv_city_name_selection)).
					setTextColor(lastView.getContext().getResources()
							.getColor(R.color.color_tv_city_not_selected));
			}
			
			view.findViewById(R.id.layout_city_selected).setVisibility(View.VISIBLE);			
			((TextView)view.findViewById(R.id.tv_city_name_selection)).
				setTextColor(view.getContext().getResources().getColor(R.color.color_tv_city_selected));
			current = position;
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra(CITY,cities[position]);
			// The result code is 1, not RESULT_OK, so the caller's onActivityResult must test for
			// 1 to read the chosen city.
			setResult(1,returnIntent);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because the platform rejects a window feature
		// requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_choose_city);
		
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(this.getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(params);
		
		this.findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		cityListView = (ListView) this.findViewById(R.id.fareCityList);
		ArrayAdapter<String> adapterCity = new ArrayAdapter<String>(
		    this,
		    R.layout.city_list_item,
		    R.id.tv_city_name_selection, 
		    cities);
		cityListView.setAdapter(adapterCity);
		cityListView.setOnItemClickListener(cityListListener);
	}
}
