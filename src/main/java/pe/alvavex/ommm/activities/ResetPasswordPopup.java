/*
 * Shows a full-width popup on a transparent window, set up entirely from intent extras: a title, a
 * message in one of two layouts, one of three button arrangements and a prefilled edit field.
 * onCreate reads the extras into fields, then showPopUp finds the views, attaches the listeners
 * and sets visibility. The yes button of the two-button row is the only control that returns data:
 * it sends the field's text under "email" with result code 1. Every other button and the close
 * area finish without setting a result.
 */
package pe.alvavex.ommm.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pe.alvavex.ommm.R;

public class ResetPasswordPopup extends Activity {

	/**
	 * Extra keys for the launching intent. BTN_YES and BTN_NO choose the button arrangement,
	 * IS_CANCEL chooses the message layout, and TEXT prefills the edit field.
	 */
	public static final String MESS = "mess";
	public static final String TEXT = "text";
	public static final String TITLE = "title";
	public static final String BTN_YES = "btn_yes";
	public static final String BTN_YES_TEXT = "yes_btn_txt";
	public static final String BTN_NO = "btn_no";
	public static final String IS_CANCEL = "is_cancel";

	private Boolean isYesBtnRequired;
	private Boolean isNoBtnRequired;
	private Boolean isThisCancelMess;
	private String title;
	private String mess;
	private String yesBtnText;
	private String text;

	private EditText txtEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_reset_password_dialog);

		// The transparent background lets the layout's own shape show. Copying the current
		// attributes before changing width and height keeps every other window setting.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);

		// The launcher must supply extras, because the bundle is used without a check. getBoolean
		// gives false for a missing flag and getString gives null.
		Bundle extras = getIntent().getExtras();
		isYesBtnRequired = extras.getBoolean(BTN_YES);
		isNoBtnRequired = extras.getBoolean(BTN_NO);
		title = extras.getString(TITLE);
		mess = extras.getString(MESS);
		isThisCancelMess = extras.getBoolean(IS_CANCEL);
		yesBtnText = extras.getString(BTN_YES_TEXT);
		text = extras.getString(TEXT);

		// showPopUp reads the text field directly rather than taking it as a parameter, so it must
		// run after that field is assigned above.
		showPopUp(isYesBtnRequired, isNoBtnRequired, title, mess, isThisCancelMess, yesBtnText);

		findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish so that this pair of animations replaces the default
				// exit transition.
				overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
			}
		});
	}

	private View.OnClickListener closePopupClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
		}
	};

	/**
	 * Callers must test for result code 1, because RESULT_OK is -1 and RESULT_CANCELED is 0.
	 */
	private View.OnClickListener yesPopupClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("email", txtEdit.getText().toString());
			setResult(1, intent);
			finish();
			overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
		}
	};

	private void showPopUp(Boolean isYesBtnRequired, Boolean isNoBtnRequired, String title, String mess,
	                       Boolean isThisCancelMess, String yesBtnText) {
		RelativeLayout twoButtons = (RelativeLayout) findViewById(R.id.twoButtonsLayout);
		RelativeLayout twoButtonNo = (RelativeLayout) findViewById(R.id.btn_no);
		RelativeLayout twoButtonYes = (RelativeLayout) findViewById(R.id.btn_yes);
		RelativeLayout oneYesButton = (RelativeLayout) findViewById(R.id.oneButtonYESLayout);
		RelativeLayout oneNoButton = (RelativeLayout) findViewById(R.id.oneButtonNOLayout);
		RelativeLayout messCancelLayout = (RelativeLayout) findViewById(R.id.messCancelLayout);
		RelativeLayout messNotCancelLayout = (RelativeLayout) findViewById(R.id.messNotCancelLayout);
		TextView tv_messCancel = (TextView) findViewById(R.id.tv_popup_mess);
		TextView tv_mess = (TextView) findViewById(R.id.tv_popup_mess_not_cancel);
		TextView tv_title = (TextView) findViewById(R.id.tv_popup_title);
		TextView tv_yes_text = (TextView) findViewById(R.id.tv_action_one_yes);

		// yesPopupClick reads txtEdit, and it is assigned before any listener is attached.
		txtEdit = (EditText) findViewById(R.id.txt_edit);
		txtEdit.setText(text);

		// Both single-button layouts use closePopupClick, so they close the popup without
		// returning the text.
		twoButtonNo.setOnClickListener(closePopupClick);
		twoButtonYes.setOnClickListener(yesPopupClick);
		oneYesButton.setOnClickListener(closePopupClick);
		oneNoButton.setOnClickListener(closePopupClick);

		// Unboxing these Booleans cannot meet null, because they come from getBoolean. For
		// example, BTN_YES true and BTN_NO false shows only the single yes layout.
		if (isYesBtnRequired == true) {
			if (isNoBtnRequired == true) {
				// yes & no
				twoButtons.setVisibility(View.VISIBLE);
				oneYesButton.setVisibility(View.GONE);
				oneNoButton.setVisibility(View.GONE);
			} else {
				// yes only
				twoButtons.setVisibility(View.GONE);
				oneYesButton.setVisibility(View.VISIBLE);
				oneNoButton.setVisibility(View.GONE);
			}
		} else {
			if (isNoBtnRequired == true) {
				// no only
				twoButtons.setVisibility(View.GONE);
				oneYesButton.setVisibility(View.GONE);
				oneNoButton.setVisibility(View.VISIBLE);
			} else {
				// neither requested: fall back to yes & no
				twoButtons.setVisibility(View.VISIBLE);
				oneYesButton.setVisibility(View.GONE);
				oneNoButton.setVisibility(View.GONE);
			}
		}

		// Only one of the two message layouts is visible, and the message text is written only
		// into the visible one.
		if (isThisCancelMess == true) {
			messCancelLayout.setVisibility(View.VISIBLE);
			messNotCancelLayout.setVisibility(View.GONE);
			tv_messCancel.setText(mess);
		} else {
			messNotCancelLayout.setVisibility(View.VISIBLE);
			messCancelLayout.setVisibility(View.GONE);
			tv_mess.setText(mess);
		}

		tv_title.setText(title);
		// A null label keeps whatever text the layout defines for tv_action_one_yes.
		if (yesBtnText != null) {
			tv_yes_text.setText(yesBtnText);
		}
	}

}
