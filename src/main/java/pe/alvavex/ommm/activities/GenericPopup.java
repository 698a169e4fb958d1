/*
 * Shows a dialog-like activity whose title, message, optional image, yes-button label and button
 * set come from the launching intent's extras, keyed by the constants below. onCreate sizes the
 * window and copies the extras into fields. It then calls showPopUp, which picks one of three
 * button layouts and one of two message layouts and attaches the listeners. Only the two-button
 * yes sets a result before finishing; the other buttons and the close area just finish, each with
 * the top_in/bottom_out transition.
 */
package pe.alvavex.ommm.activities;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pe.alvavex.ommm.R;

public class GenericPopup extends Activity {
       /**
        * Extra keys: BTN_YES and BTN_NO are booleans choosing the button layout, IS_CANCEL chooses
        * the message layout, IMG is a drawable resource id.
        */
       public static final String TITLE = "title";
        public static final String MESS = "mess";
        public static final String IMG = "img";
        public static final String BTN_YES_TEXT = "yes_btn_txt";
        public static final String IS_CANCEL = "is_cancel";
        public static final String BTN_YES = "btn_yes";
        public static final String BTN_NO = "btn_no";


        

        /**
         * A missing boolean extra reads as false and a missing string extra as null.
         */
        private Boolean isYesBtnRequired;
        private Boolean isNoBtnRequired;
        private String title;
        private String mess;
        private int img;
        private Boolean isThisCancelMess;
        private String yesBtnText;


        
        /**
         * Finishes without calling setResult, so the caller gets the default canceled result.
         */
        private OnClickListener closePopupClick = new OnClickListener() {
            public void onClick(View v) { finish();overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
                }
            };

            private OnClickListener yesPopupClick = new OnClickListener() {
                // The caller sees resultCode 1, the numeric value of RESULT_FIRST_USER; RESULT_OK
                // is -1.
                public void onClick(View v) { setResult(1); //dar OK
                    finish();
                    overridePendingTransition(R.anim.top_in, R.anim.bottom_out); }
                };

            
                protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // Must come before setContentView, since requesting a window feature after content
                // is set throws.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.popup_dialog);
                // Color 0 is fully transparent, so only the layout's own backgrounds show.
                getWindow().setBackgroundDrawable(new ColorDrawable(0));
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // Copying keeps every other window setting; only width and height are replaced,
                // giving full screen width and content height.
                lp.copyFrom(getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(lp);


                // The launching intent must carry extras: getExtras returns null when there are
                // none, and the reads below would then throw.
                Bundle extras = getIntent().getExtras();
        
                isYesBtnRequired = extras.getBoolean(BTN_YES);
                isNoBtnRequired = extras.getBoolean(BTN_NO);
                title = extras.getString(TITLE);
                mess = extras.getString(MESS);
                isThisCancelMess = extras.getBoolean(IS_CANCEL);
                yesBtnText = extras.getString(BTN_YES_TEXT);
                
                showPopUp(isYesBtnRequired, isNoBtnRequired,title,mess, isThisCancelMess,yesBtnText);

                findViewById(R.id.closeLayout).setOnClickListener(new OnClickListener() {
            
                @Override
			public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });
        
        
    }


    private void showPopUp(Boolean isYesBtnRequired, Boolean isNoBtnRequired, String title, String mess, Boolean isThisCancelMess, String yesBtnText) {
 
        RelativeLayout twoButtons = (RelativeLayout) findViewById(R.id.twoButtonsLayout);
        RelativeLayout twoButtonNo = (RelativeLayout) findViewById(R.id.btn_no);
        RelativeLayout twoButtonYes = (RelativeLayout) findViewById(R.id.btn_yes);
        RelativeLayout oneYesButton = (RelativeLayout) findViewById(R.id.oneButtonYESLayout);
        RelativeLayout oneNoButton = (RelativeLayout) findViewById(R.id.oneButtonNOLayout);
        
        RelativeLayout messCancelLayout = (RelativeLayout) findViewById(R.id.messCancelLayout);
        RelativeLayout messNotCancelLayout = (RelativeLayout) findViewById(R.id.messNotCancelLayout);
        
        TextView tv_messCancel = (TextView) this.findViewById(R.id.tv_popup_mess);
        TextView tv_mess = (TextView) this.findViewById(R.id.tv_popup_mess_not_cancel);
        TextView tv_title = (TextView) this.findViewById(R.id.tv_popup_title);
        TextView tv_yes_text = (TextView) this.findViewById(R.id.tv_action_one_yes);
        TextView view = (TextView) this.findViewById(R.id.tv_action_yes);

        ImageView iv_mess = (ImageView) this.findViewById(R.id.iv_mess);

        // Defaults to 0 when no image extra is given, and a value of 0 or less leaves the image
        // view untouched.
        img = getIntent().getIntExtra(IMG, 0);

		if(img > 0) {
			iv_mess.setBackgroundResource(img);
		}

        
        // Every button layout gets a listener whether shown or not; the single yes button uses
        // closePopupClick, so it finishes without the result 1.
        twoButtonNo.setOnClickListener(closePopupClick);
        twoButtonYes.setOnClickListener(yesPopupClick);
        
        
        oneYesButton.setOnClickListener(closePopupClick);
        oneNoButton.setOnClickListener(closePopupClick);
        
        
        // Yes and no gives two buttons, only yes the single yes button, only no the single no
        // button, and neither falls back to two buttons.
        if (isYesBtnRequired) {
            
            if (isNoBtnRequired) {
                twoButtons.setVisibility(View.VISIBLE);
                oneYesButton.setVisibility(View.GONE);
                oneNoButton.setVisibility(View.GONE);
            } else {
                twoButtons.setVisibility(View.GONE);
                oneYesButton.setVisibility(View.VISIBLE);
                oneNoButton.setVisibility(View.GONE);
            }
            
        } else {
            if (isNoBtnRequired) {
                twoButtons.setVisibility(View.GONE);
                oneYesButton.setVisibility(View.GONE);
                oneNoButton.setVisibility(View.VISIBLE);
            } else {
                twoButtons.setVisibility(View.VISIBLE);
                oneYesButton.setVisibility(View.GONE);
                oneNoButton.setVisibility(View.GONE);
            }
        }
        
        if (isThisCancelMess) {
            messCancelLayout.setVisibility(View.VISIBLE);
            messNotCancelLayout.setVisibility(View.GONE);
            tv_messCancel.setText(mess);
        } else {
            messNotCancelLayout.setVisibility(View.VISIBLE);
            messCancelLayout.setVisibility(View.GONE);
            tv_mess.setText(mess);
        }
        
        tv_title.setText(title);
        
        // A null label keeps the layout's text; it is applied only to the single yes button.
        if (yesBtnText != null) {
            tv_yes_text.setText(yesBtnText);
        }
        
        
        
    }

}
