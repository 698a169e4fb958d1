/*
 * Compound view that inflates its own layout into itself and shows a header label above the
 * distance to the nearest cab. It receives updates as a ClosestCabInfoListener and formats meters
 * into display text. Every constructor ends in init, so the child views exist however the view is
 * created.
 */
package pe.alvavex.ommm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pe.alvavex.cabs.ClosestCabInfo;
import pe.alvavex.cabs.ClosestCabInfoListener;
import pe.alvavex.navigation.GenerateStringDistanceFromMeters;
import pe.alvavex.ommm.R;

public class SingleCabDistanceBlockWidget extends RelativeLayout implements ClosestCabInfoListener {

    private TextView distance;
    private TextView header;
    private GenerateStringDistanceFromMeters generateStringDistanceFromMeters;

    public SingleCabDistanceBlockWidget(Context context) {
        super(context);
        init();
    }

    public SingleCabDistanceBlockWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SingleCabDistanceBlockWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        generateStringDistanceFromMeters = new GenerateStringDistanceFromMeters();
        LayoutInflater.from(getContext()).inflate(R.layout.widget_single_cab_distance, this);
        distance = (TextView) findViewById(R.id.distance);
        header = (TextView) findViewById(R.id.header);
    }

    @Override
    public void onNewClosestCabInfo(ClosestCabInfo closestCabInfo) {
        // When no taxi is available the previous distance text stays as it is. The (int) cast
        // drops any fractional meters before formatting, e.g. 152.9 becomes 152.
        if (closestCabInfo.anyTaxiAvailable()) {
            distance.setText(generateStringDistanceFromMeters.generateFromMeters((int) closestCabInfo.getDistanceInMeters()));
        }
    }

    /**
     * Only the header label changes, and the distance text keeps whatever value it already had.
     */
    public void setDisplayDistanceFromPickup() {
        header.setText(R.string.single_cab_distance_header);
    }

    public void setDisplayDistanceFromDestination() {
        header.setText(R.string.single_cab_distance_header_from_destination);
    }
}
