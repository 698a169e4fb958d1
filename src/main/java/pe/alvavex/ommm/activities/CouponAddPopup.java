/*
 * Shows a dialog-style popup whose title, message, button layout and yes-button label come from
 * intent extras, along with a text field. The no-labelled button in the two-button row, both
 * single-button layouts and the close area all finish without a result. Only the yes-labelled
 * button in the two-button row returns the typed text under the key "coupon" with RESULT_OK.
 * onCreate must call showPopUp before any click can be handled, because showPopUp is what binds
 * txtEdit and the listeners.
 */
package pe.alvavex.ommm.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pe.alvavex.ommm.R;

public class CouponAddPopup extends Activity{

	private String title;

	private String mess;

	private EditText txtEdit;

	private Boolean isThisCancelMess;

	/**
	 * Keys for the intent extras read in onCreate. A missing boolean key reads as false, and a
	 * missing string key reads as null.
	 */
	public static final String BTN_YES = "btn_yes",BTN_NO = "btn_no",
			TITLE = "title",IS_CANCEL = "is_cancel",MESS = "mess",BTN_YES_TEXT = "yes_btn_txt";

	private Boolean isYesBtnRequired, isNoBtnRequired;
	private String yesBtnText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_coupon_add_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		//This makes the dialog take up the full width
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);

		// getExtras() is null when the intent carries no extras, and the reads below would then
		// throw, so callers must always pass a bundle.
		Bundle bundle = getIntent().getExtras();


		isYesBtnRequired = bundle.getBoolean(BTN_YES);
		isNoBtnRequired = bundle.getBoolean(BTN_NO);

		title = bundle.getString(TITLE);
		mess = bundle.getString(MESS);

		isThisCancelMess = bundle.getBoolean(IS_CANCEL);
		
		yesBtnText = bundle.getString(BTN_YES_TEXT);

		// The values are passed as arguments, even though the same values are also stored in the
		// fields.
		showPopUp(isYesBtnRequired, isNoBtnRequired,title,mess,isThisCancelMess,yesBtnText);

		findViewById(R.id.closeLayout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CouponAddPopup.this.finish();
				CouponAddPopup.this.overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
			}
		});
	}

	/**
	 * Boolean parameters are auto-unboxed in the if tests. They come from getBoolean, so they are
	 * never null here.
	 */
	private void showPopUp(Boolean isYesBtnRequired, Boolean isNoBtnRequired, String title, String mess,
			Boolean isThisCancelMess, String yesBtnText) {
		RelativeLayout twoButtons = (RelativeLayout)findViewById(R.id.twoButtonsLayout);
		RelativeLayout twoButtonNo = (RelativeLayout)findViewById(R.id.btn_no);
		RelativeLayout twoButtonYes = (RelativeLayout)findViewById(R.id.btn_yes);
		RelativeLayout oneYesButton = (RelativeLayout)findViewById(R.id.oneButtonYESLayout);
		RelativeLayout oneNoButton = (RelativeLayout)findViewById(R.id.oneButtonNOLayout);
		RelativeLayout messCancelLayout = (RelativeLayout)findViewById(R.id.messCancelLayout);
		RelativeLayout messNotCancelLayout = (RelativeLayout)findViewById(R.id.messNotCancelLayout);
		TextView tv_messCancel = (TextView)findViewById(R.id.tv_popup_mess);
		TextView tv_mess = (TextView)findViewById(R.id.tv_popup_mess_not_cancel);
		TextView tv_title = (TextView)findViewById(R.id.tv_popup_title);
		TextView tv_yes_text = (TextView)findViewById(R.id.tv_action_one_yes);
		txtEdit = (EditText) findViewById(R.id.txt_edit);
		// The single yes button is wired to closePopupClick as well, so it closes the popup
		// without returning the typed text.
		twoButtonNo.setOnClickListener(closePopupClick);
		twoButtonYes.setOnClickListener(yesPopupClick);
		oneYesButton.setOnClickListener(closePopupClick);
		oneNoButton.setOnClickListener(closePopupClick);
		// Button layout: yes and no show the two-button row; yes alone shows the single yes
		// button; no alone shows the single no button; neither falls back to the two-button row.
		if(isYesBtnRequired) {
			if(isNoBtnRequired) {
				twoButtons.setVisibility(View.VISIBLE);
				oneYesButton.setVisibility(View.GONE);
				oneNoButton.setVisibility(View.GONE);
			} else {
				twoButtons.setVisibility(View.GONE);
				oneYesButton.setVisibility(View.VISIBLE);
				oneNoButton.setVisibility(View.GONE);
			}
		} else {
			if(isNoBtnRequired) {
				twoButtons.setVisibility(View.GONE);
				oneYesButton.setVisibility(View.GONE);
				oneNoButton.setVisibility(View.VISIBLE);
			} else {
				twoButtons.setVisibility(View.VISIBLE);
				oneYesButton.setVisibility(View.GONE);
				oneNoButton.setVisibility(View.GONE);
			}
		}
		// The cancel flag picks which of two message layouts is visible; both receive the same
		// text.
		if(isThisCancelMess) {
			messCancelLayout.setVisibility(View.VISIBLE);
			messNotCancelLayout.setVisibility(View.GONE);
			tv_messCancel.setText(mess);
		} else {
			messNotCancelLayout.setVisibility(View.VISIBLE);
			messCancelLayout.setVisibility(View.GONE);
			tv_mess.setText(mess);
		}
		tv_title.setText(title);
		// A null label leaves the text defined in the layout.
		if(yesBtnText != null)
			tv_yes_text.setText(yesBtnText);
	}

	private OnClickListener closePopupClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			CouponAddPopup.this.finish();
			CouponAddPopup.this.overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
		}
	};

	private OnClickListener yesPopupClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Returns whatever is in the field, even an empty string; no check is made here.
			Intent intent = new Intent();
			intent.putExtra("coupon", txtEdit.getText().toString());
			setResult(Activity.RESULT_OK,
					intent);
			CouponAddPopup.this.finish();
			CouponAddPopup.this.overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
		}
	};

}
