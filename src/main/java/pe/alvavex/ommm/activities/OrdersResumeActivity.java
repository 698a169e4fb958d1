/*
 * Shows the fare summary of one order as a full-width popup over the previous screen. start() puts
 * the order in the launch intent. onCreate reads it back and fills the origin and destination
 * labels. When the order's receipt has a fare, it also fills the fare, discount, amount to charge,
 * waiting cost and waiting minutes, and shows the promotion, waiting and corporate-credit rows
 * only when their amounts are positive. Tapping the close area finishes the screen with a vertical
 * slide animation.
 */
package pe.alvavex.ommm.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import pe.alvavex.entity.Order;
import pe.alvavex.ommm.R;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_orders_resume)
public class OrdersResumeActivity extends RoboActivity {

    @InjectView(R.id.lbl_origin)
    private TextView lblOrigin;
    @InjectView(R.id.lbl_destin)
    private TextView lblDestin;
    @InjectView(R.id.lbl_tarifa)
    private TextView lblTarifa;
    @InjectView(R.id.lbl_promo)
    private TextView lblPromo;
    @InjectView(R.id.lbl_cobrar)
    private TextView lblCobrar;
    @InjectView(R.id.lbl_corporate_credit)
    private TextView lblCorporateCredit;
    @InjectView(R.id.lbl_waiting)
    private TextView lblWaiting;
    @InjectView(R.id.lyt_promotion)
    private LinearLayout lytPromotion;
    @InjectView(R.id.lyt_waiting)
    private LinearLayout lytWaiting;
    @InjectView(R.id.lyt_data)
    private LinearLayout lytData;
    @InjectView(R.id.lyt_corporate_credit)
    private LinearLayout lytCorporateCredit;
    @InjectView(R.id.txt_waiting)
    private TextView txtWaiting;

    private Order order;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A transparent background plus MATCH_PARENT width and WRAP_CONTENT height make the window
        // only as tall as its content, so the previous screen stays visible around it.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);

        // The key must match the one written in start(). Without the extra, order is null and only
        // the cleared labels are shown.
        order = getIntent().getParcelableExtra("extra_order");
        Log.i(OrdersResumeActivity.class.getName(), "" + order);


        // The labels are cleared first so that a null order or a missing end location leaves them
        // blank instead of showing the layout's text.
        lblOrigin.setText("");
        lblDestin.setText("");

        if (order != null) {
            // The start location is dereferenced unchecked, so an order passed here must carry
            // one.
            lblOrigin.setText(order.getStartLocation().getDescription());
            if (order.getEndLocation() != null) {
                lblDestin.setText(order.getEndLocation().getDescription());
            }

            if (order.getReceipt() != null && order.getReceipt().getFare() != null) {
                Log.i("promo service ", " ");

                double fare = order.getReceipt().getFare();
                double promoAmount = order.getReceipt().getCouponAmount();
                double cobrar = order.getReceipt().getChargeAmount();
                double tWaiting = order.getReceipt().getWaitingCost();
                int minutosEspera = order.getReceipt().getWaitingTime();

                System.out.println(fare + "    " + promoAmount + "     " + cobrar + "  " + minutosEspera);
                lblTarifa.setText("" + fare);
                // The coupon amount is negated to read as a deduction: 5.0 is shown as -5.0.
                lblPromo.setText("" + (promoAmount * -1));
                lblCobrar.setText("" + cobrar);
                txtWaiting.setText("" + tWaiting);

                // The minutes are appended to the label's existing text, for example the layout
                // text plus a new line and "12 min.".
                String str = lblWaiting.getText().toString();
                lblWaiting.setText(str + "\n" + minutosEspera + " min.");

                if (order.getReceipt().getCorporateCredit() != null) {
                    // Corporate credit is negated in the same way as the coupon amount.
                    lblCorporateCredit.setText("" + (order.getReceipt().getCorporateCredit()* -1));
                }


                // The promotion row shows only for a discount above zero. Zero or a negative
                // amount hides it.
                if (promoAmount > 0) {
                    lytPromotion.setVisibility(View.VISIBLE);
                } else {
                    lytPromotion.setVisibility(View.GONE);
                }

                if (tWaiting > 0) {
                    lytWaiting.setVisibility(View.VISIBLE);
                } else {
                    lytWaiting.setVisibility(View.GONE);
                }

                lytData.setVisibility(View.VISIBLE);
                if(order.getReceipt().getCorporateCredit()!=null && order.getReceipt().getCorporateCredit()>0) {
                    lytCorporateCredit.setVisibility(View.VISIBLE);

                } else {
                    lytCorporateCredit.setVisibility(View.GONE);
                }
            } else {
                // With no receipt or no fare, the whole data block is hidden and the individual
                // rows are left as the layout defines them.
                lytData.setVisibility(View.GONE);
            }

        }
        findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish() so that these animations replace the default exit
                // transition.
                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });
    }

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Launches the popup with the order passed as a Parcelable under the key that onCreate reads.
     */
    public static void start(Context context, Order order) {
        Intent intent = new Intent(context, OrdersResumeActivity.class);
        intent.putExtra("extra_order", (android.os.Parcelable) order);
        context.startActivity(intent);
    }

}
