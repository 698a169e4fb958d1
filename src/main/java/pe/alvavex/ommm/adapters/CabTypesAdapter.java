/*
 * Fills a list of cab types from ApproximatedFareForType items, one row each with car image, name,
 * model, availability meter, fare figures and a pair of select buttons. Selection is kept as a set
 * of type strings shared by getView, the row click listeners and the public accessors, while each
 * row's ViewHolder.isSelected mirrors what that row currently shows. Every fare shown or returned
 * is picked as a day or night value by IsItDayOrNight against currentDate and the item's start
 * hours, and changing the date redraws every row. The inflater, icon provider and day/night helper
 * are injected into fields, so they are only usable after injection, not inside the constructor.
 */
package pe.alvavex.ommm.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import pe.alvavex.cabs.CarIconsForTypeProvider;
import pe.alvavex.fare.ApproximatedFareForType;
import pe.alvavex.fare.IsItDayOrNight;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.activities.BookingCabDetailsActivity;
import pe.alvavex.utils.DecimalFormating;

public class CabTypesAdapter extends ArrayAdapter<ApproximatedFareForType> {

	/**
	 * Returned as is by getDefaultCabTypes.
	 */
	private static final String[] DEFAULT_TYPES = { "economy", "economy_plus", "regular" };

	@Inject
	private LayoutInflater layoutInflater;
	private Context context;
	@Inject
	private CarIconsForTypeProvider carIconsForTypeProvider;
	/**
	 * Set of selected type strings; a HashSet, so a type can appear at most once.
	 */
	private Set<String> selectedTypes;

	/**
	 * Starts at construction time; fares stay on that time's day or night values until
	 * setCurrentDate is called.
	 */
	private Date currentDate = new Date(System.currentTimeMillis());

	@Inject
	private IsItDayOrNight isItDayOrNight;

	@Inject
	public CabTypesAdapter(Context context) {
		super(context, R.id.name);
		this.context = context;
		selectedTypes = new HashSet<String>();

	}

	private String[] getDefaultCabTypes() {
		return DEFAULT_TYPES;
	}

	/**
	 * Always true, so setSelected adds to the set and never takes the branch that clears it.
	 */
	private boolean areMultipleCabsAllowed() {
		return true;
	}

	public void setCurrentDate(Date date) {
		currentDate = date;
		notifyDataSetChanged();
	}

	/**
	 * Takes epoch milliseconds; like the Date overload it redraws so rows switch between day and
	 * night fares.
	 */
	public void setCurrentDate(long date) {
		currentDate = new Date(date);
		notifyDataSetChanged();
	}

	public BigDecimal getPerKMCost(int i) {
		ApproximatedFareForType item = getItem(i);
		// Day cost when IsItDayOrNight says currentDate is day for this item's hours, night cost
		// otherwise; getApproxCost chooses the same way.
		return (isItDayOrNight.isItDay(currentDate, item.getNightStartHr(), item.getDayStartHr()) ? item
				.getPerKmCostDay() : item.getPerKmCostNight());
	}

	public BigDecimal getApproxCost(int i) {
		ApproximatedFareForType item = getItem(i);
		return (isItDayOrNight.isItDay(currentDate, item.getNightStartHr(), item.getDayStartHr()) ? item
				.getApproxCostDay() : item.getApproxCostNight());
	}

	public String getCurrency(int i) {
		ApproximatedFareForType item = getItem(i);
		return item.getCurrency();
	}

	public BigDecimal getFee(int i) {
		ApproximatedFareForType item = getItem(i);
		return item.getFee();
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated without a parent and its views are looked up once into a
		// ViewHolder stored in the tag; recycled rows reuse that holder.
		if (convertView == null) {

			convertView = layoutInflater.inflate(R.layout.widget_cab_type2, null);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.cabModel = (TextView) convertView.findViewById(R.id.tv_cab_type_value);
			holder.perKm = (TextView) convertView.findViewById(R.id.tv_cab_fare_per_km);
			holder.tv_cab_fare_unit = (TextView) convertView.findViewById(R.id.tv_cab_fare_unit);

			holder.tv_cab_fare_first_3km = (TextView) convertView.findViewById(R.id.tv_cab_fare_first_3km);
			holder.tv_cab_first_3km = (TextView) convertView.findViewById(R.id.tv_cab_first_3km);
			holder.cab_fare_first_3km = (RelativeLayout) convertView.findViewById(R.id.cab_fare_first_3km);
			holder.cab_fare_first_3km_pipe = (RelativeLayout) convertView.findViewById(R.id.cab_fare_first_3km_pipe);

			holder.tv_cab_fare_min = (TextView) convertView.findViewById(R.id.tv_cab_fare_min);
			holder.tv_cab_fare_min_description = (TextView) convertView.findViewById(R.id.tv_cab_fare_min_description);
			holder.cab_fare_min = (RelativeLayout) convertView.findViewById(R.id.cab_fare_min);

			holder.cab_fare_per_km_pipe = (RelativeLayout) convertView.findViewById(R.id.cab_fare_per_km_pipe);
			holder.cab_fare_per_km_layout = (RelativeLayout) convertView.findViewById(R.id.cab_fare_per_km_layout);
			// Saved at inflation so the per-distance fare layout can get its own params back after
			// a fixed-fare item replaced them with match-parent ones.
			holder.perKmLayoutParams = holder.cab_fare_per_km_layout.getLayoutParams();
			holder.cabImage = (ImageView) convertView.findViewById(R.id.car_image);
			holder.availabilityMeter = (ImageView) convertView.findViewById(R.id.availabilityMeter);
			holder.btnLeftSelected = (Button) convertView.findViewById(R.id.btnSelectCab2);
			holder.btnRightSelected = (Button) convertView.findViewById(R.id.btnSelectCab);
			holder.btnImageSelected = (ImageView) convertView.findViewById(R.id.btnSelectCabSelected);
			holder.btnBackgroundLayout = (LinearLayout) convertView.findViewById(R.id.backgroundLayout);
			holder.moreDetails = (RelativeLayout) convertView.findViewById(R.id.car_more_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ApproximatedFareForType item = getItem(i);
		String type = item.getType();

		// A nonzero image ID takes precedence; with 0 the image is chosen from the type string.
		if (item.getImageID() != 0) {
			holder.cabImage.setImageResource(carIconsForTypeProvider.getBigCarImagesResIdForType(item.getImageID()));
		} else {
			holder.cabImage.setImageResource(carIconsForTypeProvider.getBigCarImagesResIdForType(type));
		}
		holder.name.setText(item.getDisplayCategoryName());
		holder.cabModel.setText(item.getCabModel());
		holder.availabilityMeter.setImageResource(getAvailabilityDrawable(item.getAvailability()));

		// Selection is taken from selectedTypes, not from the recycled row's flag. A server-side
		// default selection is used only once: it is reset to 0 after it has been applied.
		if (selectedTypes.contains(type) || item.getDefaultSelected() == 1) {
			setSelected(holder, type);
			item.setDefaultSelected(0);
		} else {
			setUnSelected(holder);
			// The recycled holder may still carry true from another row, and setUnSelected only
			// changes visuals, so the flag is cleared here.
			holder.isSelected = false;
		}

		// New listeners are bound on each call because a recycled holder may now show a different
		// type.
		holder.btnLeftSelected.setOnClickListener(new SelectCabClickListener(holder, type));
		holder.btnRightSelected.setOnClickListener(new SelectCabClickListener(holder, type));
		holder.moreDetails.setOnClickListener(new MoreClickListener(item));
		setCostFields(holder, item);
		return convertView;
	}

	/**
	 * Availability 1 to 6 maps to its own drawable; any other value, such as 0 or 7, falls back to
	 * car_avail_1.
	 */
	private int getAvailabilityDrawable(int availability) {

		int res = R.drawable.car_avail_1;
		switch (availability) {
		case 1:
			res = R.drawable.car_avail_1;
			break;
		case 2:
			res = R.drawable.car_avail_2;
			break;
		case 3:
			res = R.drawable.car_avail_3;
			break;
		case 4:
			res = R.drawable.car_avail_4;
			break;
		case 5:
			res = R.drawable.car_avail_5;
			break;
		case 6:
			res = R.drawable.car_avail_6;
			break;
		}

		return res;

	}

	/**
	 * Opens BookingCabDetailsActivity with the row's item as the "cab_details" extra, so the item
	 * must be Parcelable or Serializable for this putExtra call.
	 */
	private class MoreClickListener implements View.OnClickListener {

		private ApproximatedFareForType item;

		public MoreClickListener(ApproximatedFareForType item) {

			this.item = item;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, BookingCabDetailsActivity.class);
			intent.putExtra("cab_details", item);
			context.startActivity(intent);
		}
	}

	private class SelectCabClickListener implements View.OnClickListener {

		private ViewHolder item;
		private String typeName;

		public SelectCabClickListener(ViewHolder item, String typeName) {

			this.item = item;
			this.typeName = typeName;

		}

		@Override
		public void onClick(View v) {

			// Toggles from the holder's flag: selecting goes through setSelected, which also adds
			// the type, while unselecting removes the type and clears the flag. The full redraw
			// then reapplies every row from the set.
			if (!item.isSelected) {
				setSelected(item, typeName);

			} else {
				setUnSelected(item);
				selectedTypes.remove(typeName);
				item.isSelected = false;
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * Fixed-fare items (showTotalFare 1) hide the minimum and initial-fee blocks and show one
	 * approximate cost; otherwise the per-distance cost, minimum fare and initial fee are shown,
	 * each block hidden when its amount is null or zero.
	 */
	private void setCostFields(ViewHolder holder, ApproximatedFareForType item) {
		if (item.getShowTotalFare() == 1) {

			// do not show minumum fare
			holder.cab_fare_first_3km.setVisibility(View.GONE);
			holder.cab_fare_first_3km_pipe.setVisibility(View.GONE);
			holder.cab_fare_min.setVisibility(View.GONE);
			holder.cab_fare_per_km_pipe.setVisibility(View.GONE);

			// Both -1 values are MATCH_PARENT, stretching the per-distance layout over the space
			// the hidden blocks gave up.
			LinearLayout.LayoutParams pms = new LinearLayout.LayoutParams(-1, -1);
			holder.cab_fare_per_km_layout.setLayoutParams(pms);
			holder.tv_cab_fare_unit.setText(R.string.fixed_fare);
			holder.perKm.setTextSize(14);
			if (isItDayOrNight.isItDay(currentDate, item.getNightStartHr(), item.getDayStartHr())) {
				holder.perKm.setText(item.getCurrency() + " "
						+ DecimalFormating.getStringFormatted(item.getApproxCostDay()));
			} else {
				holder.perKm.setText(item.getCurrency() + " "
						+ DecimalFormating.getStringFormatted(item.getApproxCostNight()));
			}

		} else {

			// - do show minumu fare
			holder.cab_fare_first_3km.setVisibility(View.VISIBLE);
			// Visibility is reset first because a recycled row may still carry GONE or INVISIBLE
			// from a fixed-fare item or a zero amount.
			holder.cab_fare_first_3km_pipe.setVisibility(View.VISIBLE);
			holder.cab_fare_min.setVisibility(View.VISIBLE);
			holder.cab_fare_per_km_pipe.setVisibility(View.VISIBLE);
			holder.cab_fare_per_km_layout.setLayoutParams(holder.perKmLayoutParams);
			if (isItDayOrNight.isItDay(currentDate, item.getNightStartHr(), item.getDayStartHr())) {
				holder.perKm.setText(item.getCurrency() + " "
						+ DecimalFormating.getStringFormatted(item.getPerKmCostDay()));

				// intValue drops the fraction, so a minimum fare of 0.50 counts as zero and the
				// block is hidden.
				if (item.getMinFareDay() == null || item.getMinFareDay().intValue() == 0) {
					holder.cab_fare_per_km_pipe.setVisibility(View.INVISIBLE);
					holder.cab_fare_min.setVisibility(View.INVISIBLE);
				} else {
					holder.tv_cab_fare_min.setText(item.getCurrency()
							+ " "
							+ DecimalFormating.getStringFormatted(item.getMinFareDay()));
				}

				// The initial fee follows the same rule: null or an amount below 1 hides the block
				// and its pipe.
				if (item.getInitialFeeDay() != null && item.getInitialFeeDay().intValue() != 0) {
					holder.tv_cab_fare_first_3km
							.setText(item.getCurrency()
									+ " "
									+ DecimalFormating.getStringFormatted(item.getInitialFeeDay()));
					
				} else {
					holder.cab_fare_first_3km.setVisibility(View.INVISIBLE);
					holder.cab_fare_first_3km_pipe.setVisibility(View.INVISIBLE);
				}

			} else {
				holder.perKm.setText(item.getCurrency() + " "
						+ DecimalFormating.getStringFormatted(item.getPerKmCostNight()));
				if (item.getMinFareNight() == null || item.getMinFareNight().intValue() == 0) {
					holder.cab_fare_per_km_pipe.setVisibility(View.INVISIBLE);
					holder.cab_fare_min.setVisibility(View.INVISIBLE);
				} else {
					holder.tv_cab_fare_min.setText(item.getCurrency()
							+ " "
							+ DecimalFormating.getStringFormatted(item.getMinFareNight()));
				}

				if (item.getInitialFeeNight() != null && item.getInitialFeeNight().intValue() != 0) {
					holder.tv_cab_fare_first_3km.setText(item.getCurrency()
							+ " "
							+ DecimalFormating.getStringFormatted(item.getInitialFeeNight()));
				} else {
					holder.cab_fare_first_3km.setVisibility(View.INVISIBLE);
					holder.cab_fare_first_3km_pipe.setVisibility(View.INVISIBLE);
				}

			}

			String strPer = context.getString(R.string.per);
			holder.tv_cab_fare_unit.setText(strPer + " " + item.getSubsequentDistUnit());
			// A minimum of 0 shows the flag_down label; otherwise the label reads the first string
			// plus distance, for example minimum 3 with unit km gives first-string " 3 km".
			if (item.getMinimum() == 0) {
				holder.tv_cab_first_3km.setText(R.string.flag_down);
			} else {
				String strFirst = context.getString(R.string.first);
				holder.tv_cab_first_3km.setText(strFirst + " " + item.getMinimum() + " " + item.getDistanceUnit());
			}

		}

	}

	/**
	 * Returns the adapter's own set, so changes made by a caller change the selection directly.
	 */
	public Collection<String> getSelectedCabTypes() {
		return selectedTypes;
	}

	public void setSelectedTypes(Collection<String> selectedTypes) {
		// Copies into a fresh set, which collapses duplicates; the redraw makes rows match the new
		// selection.
		this.selectedTypes = new HashSet<String>(selectedTypes);
		notifyDataSetChanged();
	}

	public boolean isAnyTypeOfTaxiSelected() {
		return selectedTypes.size() != 0;
	}

	/**
	 * True only when exactly one type is selected and the item at position 0 has availability 4 or
	 * less; for example one selection with availability 5 gives false, and two selections give
	 * false.
	 */
	public boolean askUsertoSelectMoreCabs() {
		boolean selectMoreCab = true;
		if (selectedTypes.size() == 1) {
			ApproximatedFareForType item = getItem(0);
			if (item.getAvailability() > 4)
				selectMoreCab = false;
		} else {
			selectMoreCab = false;
		}

		return selectMoreCab;
	}

	/**
	 * Marks the row's visuals and flag as selected and adds the type to the set if it is missing.
	 */
	public void setSelected(ViewHolder item, String typeName) {
		item.btnLeftSelected.setBackgroundResource(R.drawable.select_cab_orange_left_en);
		item.btnLeftSelected.setText(R.string.selected_cab);
		item.btnLeftSelected.setTextColor(Color.WHITE);
		item.btnRightSelected.setBackgroundResource(R.drawable.select_cab_orange_right_en);
		item.btnBackgroundLayout.setBackgroundResource(R.drawable.car_bg_selected);
		item.btnImageSelected.setVisibility(View.VISIBLE);
		boolean multipleTaxis = areMultipleCabsAllowed();
		item.isSelected = true;
		if ((multipleTaxis) && (!selectedTypes.contains(typeName)))
			selectedTypes.add(typeName);
		else if (!multipleTaxis) {
			selectedTypes.clear();
			selectedTypes.add(typeName);

		}
	}

	/**
	 * Changes only the visuals; callers must clear isSelected and remove the type from the set
	 * themselves.
	 */
	public void setUnSelected(ViewHolder item) {
		item.btnLeftSelected.setBackgroundResource(R.drawable.select_cab_left_dis);
		item.btnLeftSelected.setText(R.string.select_cab);
		item.btnLeftSelected.setTextColor(Color.parseColor("#333333"));
		item.btnRightSelected.setBackgroundResource(R.drawable.select_cab_right_dis);
		item.btnBackgroundLayout.setBackgroundResource(R.drawable.car_bg_not_selected);
		item.btnImageSelected.setVisibility(View.INVISIBLE);
	}

	/**
	 * Holds one row's views, found once at inflation, plus isSelected, which the select buttons
	 * read to decide whether a click selects or unselects.
	 */
	static class ViewHolder {
		public TextView name;
		public TextView cabModel;
		public TextView perKm;
		public TextView tv_cab_fare_unit;

		public TextView tv_cab_fare_first_3km;
		public TextView tv_cab_first_3km;
		public RelativeLayout cab_fare_first_3km;
		public RelativeLayout cab_fare_first_3km_pipe;

		public TextView tv_cab_fare_min;
		public TextView tv_cab_fare_min_description;
		public RelativeLayout cab_fare_min;

		public RelativeLayout cab_fare_per_km_pipe;
		public RelativeLayout cab_fare_per_km_layout;
		public ViewGroup.LayoutParams perKmLayoutParams;
		public ImageView cabImage;
		public Button btnLeftSelected;
		public Button btnRightSelected;
		public ImageView btnImageSelected;
		public LinearLayout btnBackgroundLayout;
		public ImageView availabilityMeter;
		public RelativeLayout moreDetails;
		public boolean isSelected;
	}
}
