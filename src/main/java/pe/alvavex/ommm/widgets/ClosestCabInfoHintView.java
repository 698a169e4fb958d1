/*
 * Small hint view that shows how far the nearest taxi is, updating on each closest-cab report it
 * receives as a ClosestCabInfoListener. It inflates its own layout into itself and starts hidden.
 */
package pe.alvavex.ommm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import pe.alvavex.cabs.ClosestCabInfo;
import pe.alvavex.cabs.ClosestCabInfoListener;
import pe.alvavex.ommm.R;

public class ClosestCabInfoHintView extends LinearLayout implements ClosestCabInfoListener {

    private TextView distance;

    public ClosestCabInfoHintView(Context context) {
        super(context);
        init();
    }

    public ClosestCabInfoHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClosestCabInfoHintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_closest_cab, this, true);

        distance = (TextView) findViewById(R.id.distance);

        // INVISIBLE keeps the view's layout space, so the surrounding layout does not shift when
        // the hint appears.
        setVisibility(INVISIBLE);
    }

    @Override
    public void onNewClosestCabInfo(ClosestCabInfo closestCabInfo) {
        if(closestCabInfo.anyTaxiAvailable()) {
            String unit = " km";
            long num = closestCabInfo.getDistanceInKilometers();
            // A zero kilometre value switches the display to metres. For example, a cab reported
            // as 0 km and 750 m shows as 750 m rather than 0 km.
            if(num == 0) {
                num = closestCabInfo.getDistanceInMeters();
                unit = " m";
            }

            distance.setText(num + unit);
            setVisibility(VISIBLE);
        } else {
            setVisibility(INVISIBLE);
        }
    }
}
