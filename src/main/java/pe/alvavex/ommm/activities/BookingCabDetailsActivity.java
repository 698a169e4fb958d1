/*
 * Fills a full-width, dialog-like screen from one fare object that RoboGuice injects from the
 * launching intent, and closes the screen when the close view is tapped. onCreate sizes the window
 * and looks up the views. It then uses the show-total-fare flag to choose between a compact
 * two-line day and night summary and detailed day and night fare blocks. Each remaining section
 * (info text, driver charges, capacity, waiting charges, trip distance and booking charge) is then
 * shown or hidden on its own, depending on whether its value is null or zero.
 */
package pe.alvavex.ommm.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pe.alvavex.fare.ApproximatedFareForType;
import pe.alvavex.ommm.R;
import pe.alvavex.utils.DecimalFormating;

import roboguice.inject.InjectExtra;

/*
 * Displays the fare details of a cab type, like day and night rates, waiting charges and capacity.
 */
public class BookingCabDetailsActivity extends BaseCustomerRoboActivity {

    /**
     * Filled from the "cab_details" intent extra. Every section of onCreate reads it without a
     * null check, so the launching intent must carry this extra.
     */
    @InjectExtra(value = "cab_details")
    private ApproximatedFareForType cab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is added, so this call
        // has to stay ahead of setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cab_details_new);
        // The transparent background lets the layout's own shape show through. The params are
        // copied from the current attributes so that only the width and height change: full width,
        // with the height following the content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        TextView models = (TextView) findViewById(R.id.cabDetailModels);
        TextView view = (TextView) findViewById(R.id.cabDetailWaitingCharges);
        TextView tv_cab_wt_fare_first_2min = (TextView) findViewById(R.id.tv_cab_wt_fare_first_2min);
        TextView tv_cab_wt_first_2min = (TextView) findViewById(R.id.tv_cab_wt_first_2min);
        RelativeLayout cab_wt_fare_first_2min_pipe = (RelativeLayout) findViewById(R.id.cab_wt_fare_first_2min_pipe);
        TextView tv_cab_wt_fare_per_min = (TextView) findViewById(R.id.tv_cab_wt_fare_per_min);
        TextView tv_cab_wt_fare_unit = (TextView) findViewById(R.id.tv_cab_wt_fare_unit);

        TextView dayRate = (TextView) findViewById(R.id.cabDetailDayRate);
        TextView nightRate = (TextView) findViewById(R.id.cabDetailNightRate);

        LinearLayout cabCapacityLayout = (LinearLayout) findViewById(R.id.cabCapacityLayout);
        LinearLayout driverChargesLayout = (LinearLayout) findViewById(R.id.driverChargesLayout);
        LinearLayout tripDistanceLayout = (LinearLayout) findViewById(R.id.tripDistanceLayout);

        LinearLayout cabDetailDayFareLayout = (LinearLayout) findViewById(R.id.cabDetailDayFareLayout);
        LinearLayout cabDetailNightFareLayout = (LinearLayout) findViewById(R.id.cabDetailNightFareLayout);

        LinearLayout waitTimeCharges = (LinearLayout) findViewById(R.id.waitTimeCharges);

        LinearLayout bookingCharges = (LinearLayout) findViewById(R.id.bookingCharges);

        RelativeLayout cab_night_fare_min_pipe = (RelativeLayout) findViewById(R.id.cab_night_fare_min_pipe);
        RelativeLayout cab_night_fare_min = (RelativeLayout) findViewById(R.id.cab_night_fare_min);
        RelativeLayout cab_day_fare_min_pipe = (RelativeLayout) findViewById(R.id.cab_day_fare_min_pipe);
        RelativeLayout cab_day_fare_min = (RelativeLayout) findViewById(R.id.cab_day_fare_min);
        TextView tv_cabCapacity = (TextView) findViewById(R.id.cabDetailCarCapacity);
        TextView tv_driverCharges = (TextView) findViewById(R.id.cabDetailDriverCharges);
        TextView tv_tripDistance = (TextView) findViewById(R.id.cabDetailTripDistance);
        TextView cabDetailBookingCharges = (TextView) findViewById(R.id.cabDetailBookingCharges);


        TextView tv_cab_day_fare_first_3km = (TextView) findViewById(R.id.tv_cab_day_fare_first_3km);
        TextView tv_cab_day_first_3km = (TextView) findViewById(R.id.tv_cab_day_first_3km);
        TextView tv_cab_day_fare_per_km = (TextView) findViewById(R.id.tv_cab_day_fare_per_km);
        TextView tv_cab_day_fare_min = (TextView) findViewById(R.id.tv_cab_day_fare_min);
        TextView tv_cab_day_fare_unit = (TextView) findViewById(R.id.tv_cab_day_fare_unit);

        TextView tv_cab_night_fare_first_3km = (TextView) findViewById(R.id.tv_cab_night_fare_first_3km);
        TextView tv_cab_night_first_3km = (TextView) findViewById(R.id.tv_cab_night_first_3km);
        TextView tv_cab_night_fare_per_km = (TextView) findViewById(R.id.tv_cab_night_fare_per_km);
        TextView tv_cab_night_fare_min = (TextView) findViewById(R.id.tv_cab_night_fare_min);
        TextView tv_cab_night_fare_unit = (TextView) findViewById(R.id.tv_cab_night_fare_unit);
        TextView  tv_cab_info = (TextView) findViewById(R.id.tv_cab_info);

        // Flag value 2 selects the compact mode, which hides the detailed blocks and writes one
        // two-line string each for day and night. Any other value, including 1, takes the detailed
        // branch.
        if (cab.getShowTotalFare() == 2) {
            cabDetailDayFareLayout.setVisibility(View.GONE);
            cabDetailNightFareLayout.setVisibility(View.GONE);
            dayRate.setVisibility(View.VISIBLE);
            nightRate.setVisibility(View.VISIBLE);

            String minText  = getResources().getString(R.string.min_fare);
            // The second line puts the min_fare label in front of the initial day fee. The
            // min-fare getters are not read in this branch.
            dayRate.setText(cab.getCurrency() + " " + DecimalFormating.getStringFormatted(cab.getPerKmCostDay()) + "/KM" +"\n"+ minText + " " + cab.getCurrency()+ " " + DecimalFormating.getStringFormatted(cab.getInitialFeeDay()));
            nightRate.setText(cab.getCurrency() + " " + DecimalFormating.getStringFormatted(cab.getPerKmCostNight()) + "/KM" +"\n" + minText +" " + cab.getCurrency() + " " + DecimalFormating.getStringFormatted(cab.getInitialFeeNight()));
        } else {
            cabDetailDayFareLayout.setVisibility(View.VISIBLE);
            cabDetailNightFareLayout.setVisibility(View.VISIBLE);
            dayRate.setVisibility(View.GONE);
            nightRate.setVisibility(View.GONE);
            tv_cab_day_fare_first_3km.setText(cab.getCurrency() + " " + DecimalFormating.getStringFormatted(cab.getInitialFeeDay()));
            // A nonzero minimum builds the first-distance label for both day and night. For
            // example, minimum 3 with unit "KM" gives "FIRST 3 KM" when days is null, "3 KM@1 DAY"
            // when days is "1" and "3 KM@2 DAYS" when days is "2".
            if (cab.getMinimum() !=0) {
                String days = cab.getDays();
                if(days==null) {
                    tv_cab_day_first_3km.setText("FIRST " + cab.getMinimum() + " " + cab.getDistanceUnit());
                    tv_cab_night_first_3km.setText("FIRST " + cab.getMinimum() + " " + cab.getDistanceUnit());
                } else{
                    String dayString = "DAYS";
                    if(days.equals("1")){dayString="DAY";}
                    tv_cab_day_first_3km.setText(cab.getMinimum() + " " + cab.getDistanceUnit() + "@" + days + " " + dayString);
                    tv_cab_night_first_3km.setText(cab.getMinimum() + " " + cab.getDistanceUnit() + "@" + days + " " + dayString);
                }
            } else {
                // A zero minimum replaces only the day label with the flag_down string; the night
                // label gets the same treatment in the block below.
                tv_cab_day_first_3km.setText(R.string.flag_down);
            }
            tv_cab_day_fare_per_km.setText(cab.getCurrency() + " " + DecimalFormating.getStringFormatted(cab.getPerKmCostDay()));
            tv_cab_day_fare_unit.setText("PER " + cab.getSubsequentDistUnit());
            // intValue drops the fraction, so a day minimum fare of 0.5 counts as zero here and
            // its block is hidden.
            if (cab.getMinFareDay().intValue() != 0) {
                tv_cab_day_fare_min.setText(cab.getCurrency() + " " + DecimalFormating.getStringFormatted(cab.getMinFareDay()));
            } else {
                // The separator is hidden together with the value so that no stray divider is left
                // beside the per-km rate.
                cab_day_fare_min_pipe.setVisibility(View.GONE);
                cab_day_fare_min.setVisibility(View.GONE);
            }
            tv_cab_night_fare_first_3km.setText(cab.getCurrency() + " " + DecimalFormating.getStringFormatted(cab.getInitialFeeNight()));
            // This repeats the same minimum and days logic and writes identical text to both
            // labels again, so the earlier result is unchanged. Only the zero-minimum case
            // differs: here it targets the night label.
            if (cab.getMinimum() !=0) {
                String days = cab.getDays();
                if(days==null) {
                tv_cab_day_first_3km.setText("FIRST " + cab.getMinimum() + " " + cab.getDistanceUnit());
                tv_cab_night_first_3km.setText("FIRST " + cab.getMinimum() + " " + cab.getDistanceUnit());
                }else{
                    String dayString = "DAYS";
                    if(days.equals("1")){dayString="DAY";}
                    tv_cab_day_first_3km.setText(cab.getMinimum() + " " + cab.getDistanceUnit() + "@"+days+" "+dayString);
                    tv_cab_night_first_3km.setText(cab.getMinimum() + " " + cab.getDistanceUnit() + "@"+days+" "+dayString);
                }
            } else {
                tv_cab_night_first_3km.setText(R.string.flag_down);
            }
            tv_cab_night_fare_per_km.setText(cab.getCurrency() + " " + DecimalFormating.getStringFormatted(cab.getPerKmCostNight()));
            tv_cab_night_fare_unit.setText("PER " + cab.getSubsequentDistUnit());
            // As with the day fare, truncation hides any night minimum fare below 1.
            if (cab.getMinFareNight().intValue() != 0) {
                tv_cab_night_fare_min.setText(cab.getCurrency() + " " + DecimalFormating.getStringFormatted(cab.getMinFareNight()));
            } else {
                cab_night_fare_min_pipe.setVisibility(View.GONE);
                cab_night_fare_min.setVisibility(View.GONE);
            }
        }

        // Flag 1 builds an HTML string in which the second and fourth info strings are wrapped in
        // bold tags, and Html.fromHtml turns the tags into styled text. Every other flag value
        // shows the plain info string.
        if (cab.getShowTotalFare() == 1) {
            tv_cab_info.setText(Html.fromHtml(getResources().getString(R.string.info_new_1)+"<b> "+getResources().getString(R.string.info_new_2)+"</b>  "+getResources().getString(R.string.info_new_3)+"<b> "+getResources().getString(R.string.info_new_4)));
        } else {
            String text = getResources().getString(R.string.info);
            // The currency code "RM" adds a second info sentence after a space; no other currency
            // changes the text.
            if(cab.getCurrency().equals("RM")){
                text = text+" "+getResources().getString(R.string.info_malaysia);
            }
            tv_cab_info.setText(text);
        }

        // The null test comes first so that intValue is only called on a present value. Charges
        // below 1, such as 0.8, truncate to 0 and hide the row. Otherwise the row reads, for
        // example, "<currency> <formatted amount> / Day".
        if (cab.getDriverCharges() != null && cab.getDriverCharges().intValue() != 0) {
            driverChargesLayout.setVisibility(View.VISIBLE);
            tv_driverCharges.setText(cab.getCurrency() + " " + DecimalFormating.getStringFormatted(cab.getDriverCharges()) + " / Day");
        } else {
            driverChargesLayout.setVisibility(View.GONE);
        }
        // The capacity string is shown as-is; only null hides its row, so an empty string still
        // leaves the row visible.
        if (cab.getCarCapacity() != null) {
            tv_cabCapacity.setText(cab.getCarCapacity());
            cabCapacityLayout.setVisibility(View.VISIBLE);
        } else {
            cabCapacityLayout.setVisibility(View.GONE);
        }

        models.setText(cab.getCabModel());
        // signum, unlike the intValue checks above, treats any nonzero amount as present, so a
        // wait fare of 0.5 keeps this section visible.
        if (cab.getWaitTimeFare().signum() != 0) {

            // The null test guards the comparison that follows. A missing or zero
            // initial wait fare hides its amount, label and separator, while the per-period rate
            // still shows.
            if (cab.getWaitTimeInitialFare() != null && cab.getWaitTimeInitialFare().signum() != 0) {
                tv_cab_wt_fare_first_2min.setText(cab.getCurrency() + " " + DecimalFormating.getStringFormatted(cab.getWaitTimeInitialFare()));
                // The label combines the initial minutes and their unit, so 2 and "MIN" read
                // "FIRST 2 MIN".
                tv_cab_wt_first_2min.setText("FIRST " + cab.getWaitTimeInitialMinutes() + " " + cab.getWaitTimeInitialUnit());
            } else {
                tv_cab_wt_fare_first_2min.setVisibility(View.GONE);
                tv_cab_wt_first_2min.setVisibility(View.GONE);
                cab_wt_fare_first_2min_pipe.setVisibility(View.GONE);

            }

            tv_cab_wt_fare_per_min.setText(cab.getCurrency() + " " + DecimalFormating.getStringFormatted(cab.getWaitTimeFare()));
            // The per-period label uses its own minutes and unit fields, separate from the initial
            // ones, so 1 and "MIN" read "FOR 1 MIN".
            tv_cab_wt_fare_unit.setText("FOR " + cab.getWaitTimeMinutes() + " " + cab.getWaitTimeUnit());
        } else {
            waitTimeCharges.setVisibility(View.GONE);
        }


        // The row is hidden only when the estimate is exactly zero. Otherwise the raw value
        // divided by 1000 is printed with the distance unit.
        if (cab.getEstimatedDistance() == 0) {
            tripDistanceLayout.setVisibility(View.GONE);
        } else {
            tv_tripDistance.setText((cab.getEstimatedDistance() / 1000) + " " + cab.getDistanceUnit());
        }
        // The booking charge appears only when the fee is not already part of the initial fee
        // (flag 0) and its integer part is nonzero. A flag of 1 hides it whatever the fee, and a
        // fee of 0.5 also hides it.
        if (cab.getFeeInclInitialFee() == 0 && cab.getFee().intValue() != 0) {
            cabDetailBookingCharges.setText(cab.getCurrency() + " " + DecimalFormating.getStringFormatted(cab.getFee()));
        } else {
            bookingCharges.setVisibility(View.GONE);
        }
        // Tapping the close view ends the activity without setting a result, which returns the
        // user to the screen that launched it.
        findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BookingCabDetailsActivity.this.finish();
            }
        });
    }


}
