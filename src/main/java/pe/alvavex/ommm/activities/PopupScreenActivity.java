/*
 * Draws a generic popup window whose title, message, optional image and one or two buttons are all
 * set by intent extras. Callers build the intent with the static summonPopUp, which writes each
 * argument under its key constant. onCreate reads the same keys back and passes them to showPopUp,
 * which picks the one- or two-button layout and the message layout with or without an image, then
 * applies texts, icons and colors. The button views and isTwoBtnRequired are public and set in
 * onCreate, so subclasses attach click handlers after super.onCreate; closePopup is the
 * overridable hook behind the close area.
 */
package pe.alvavex.ommm.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pe.alvavex.ommm.R;

public class PopupScreenActivity extends BaseCustomerRoboActivity {
	/**
	 * Color names accepted by setButtonColor. ORANGE and GRAY each pick their own drawables, while
	 * GREEN and any other string fall through to the default pair.
	 */
	public static final String GRAY = "gray";
	public static final String GREEN = "green";
	public static final String ORANGE = "orange";
	
	/**
	 * Extra keys shared by summonPopUp, which writes them, and onCreate, which reads them.
	 * Renaming a key on one side only leaves the other side reading defaults.
	 */
	public static final String TITLE = "title";
	public static final String MESS = "mess";
	public static final String IS_IMAGE = "is_image";
	public static final String IMAGE_RESOURCE = "image_res";
	public static final String BTN_TWO = "btn_two";
	public static final String BTN_COLOR_LEFT = "btn_color_left";
	public static final String BTN_COLOR_RIGHT = "btn_color_right";
	public static final String BTN_COLOR_ONE = "btn_color_one";
	public static final String BTN_IMAGE_TEXT_LEFT = "btn_image_text_left";
	public static final String BTN_IMAGE_TEXT_RIGHT = "btn_image_text_right";
	public static final String BTN_IMAGE_TEXT_ONE = "btn_image_text_one";
	public static final String BTN_IMAGE_LEFT = "btn_image_left";
	public static final String BTN_IMAGE_RIGHT = "btn_image_right";
	public static final String BTN_IMAGE_ONE = "btn_image_one";
	public static final String BTN_TEXT_LEFT = "btn_text_left";
	public static final String BTN_TEXT_RIGHT = "btn_text_right";
	public static final String BTN_TEXT_ONE = "btn_text_one";
	
	/**
	 * Assigned in onCreate before showPopUp runs, so subclasses may use them only after
	 * super.onCreate returns.
	 */
	public RelativeLayout btnLeft;
	public RelativeLayout btnRight;
	public RelativeLayout btnOne;
	public TextView tv_btn_left;
	public TextView tv_btn_right;
	public TextView tv_btn_one;
	
	/**
	 * Read from the BTN_TWO extra. getBoolean returns false when the extra is absent, so a missing
	 * extra gives the one-button layout.
	 */
	public Boolean isTwoBtnRequired;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because the platform throws if a window feature is
		// requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_screen);
		
		// The transparent window background lets the layout's own shape show. The width is widened
		// to the full screen while the height follows the content.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(this.getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(params);
		
		this.btnLeft = (RelativeLayout) this.findViewById(R.id.btn_left);
		this.btnRight= (RelativeLayout) this.findViewById(R.id.btn_right);
		this.btnOne = (RelativeLayout) this.findViewById(R.id.btn_one);
		this.tv_btn_left = (TextView) this.findViewById(R.id.tv_action_btn_left);
		this.tv_btn_right = (TextView) this.findViewById(R.id.tv_action_btn_right);
		this.tv_btn_one = (TextView) this.findViewById(R.id.tv_action_btn_one);
		
		// getExtras returns null for an intent sent without extras, and the reads below would then
		// throw, so the popup must be opened with extras like those summonPopUp writes. A missing
		// int reads as 0 and a missing string as null.
		Bundle extras = this.getIntent().getExtras();
		isTwoBtnRequired = extras.getBoolean(BTN_TWO);
		String title = extras.getString(TITLE);
		String mess = extras.getString(MESS);
		Boolean isImageRequired = extras.getBoolean(IS_IMAGE);
		int image = extras.getInt(IMAGE_RESOURCE);
		String btnLeftColor = extras.getString(BTN_COLOR_LEFT);
		String btnRightColor = extras.getString(BTN_COLOR_RIGHT);
		String btnOneColor = extras.getString(BTN_COLOR_ONE);
		int btnLeftImageText = extras.getInt(BTN_IMAGE_TEXT_LEFT);
		int btnRightImageText = extras.getInt(BTN_IMAGE_TEXT_RIGHT);
		int btnOneImageText = extras.getInt(BTN_IMAGE_TEXT_ONE);
		int btnLeftImage = extras.getInt(BTN_IMAGE_LEFT);
		int btnRightImage = extras.getInt(BTN_IMAGE_RIGHT);
		int btnOneImage = extras.getInt(BTN_IMAGE_ONE);
		String btnLeftText = extras.getString(BTN_TEXT_LEFT);
		String btnRightText = extras.getString(BTN_TEXT_RIGHT);
		String btnOneText = extras.getString(BTN_TEXT_ONE);

		showPopUp(isTwoBtnRequired, title, mess, isImageRequired, image, 
				btnLeftColor, btnRightColor, btnOneColor, 
				btnLeftImageText, btnRightImageText, btnOneImageText, 
				btnLeftText, btnRightText, btnOneText,
				btnLeftImage, btnRightImage, btnOneImage);
		
		// Calls closePopup rather than finish so that a subclass can add work on dismissal;
		// PopupFeedbackActivity, for example, starts another screen there.
		this.findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopup();
			}
		});
	}
	
	public void closePopup() {
		finish();
	}
	
	/**
	 * Packs every argument into an intent for className and starts it from ctx. className should
	 * be this class or a subclass that reads the same keys. Values for the hidden button set are
	 * still written but are never read.
	 */
	public static void summonPopUp(Context ctx, Class className, Boolean isTwoBtnRequired, String title, String mess,
			Boolean isImageRequired, int imageResource, 
			String btnLeftColor, String btnRightColor, String btnOneColor, 
			int btnLeftImageText, int btnRightImageText, int btnOneImageText, 
			String btnLeftText, String btnRightText, String btnOneText,
			int btnLeftImage, int btnRightImage, int btnOneImage) {
		Intent i = new Intent(ctx, className);
		
		i.putExtra(BTN_TWO,isTwoBtnRequired);
		i.putExtra(TITLE,title);
		i.putExtra(MESS,mess);
		i.putExtra(IS_IMAGE,isImageRequired);
		i.putExtra(IMAGE_RESOURCE,imageResource);
		i.putExtra(BTN_COLOR_LEFT,btnLeftColor);
		i.putExtra(BTN_COLOR_RIGHT,btnRightColor);
		i.putExtra(BTN_COLOR_ONE,btnOneColor);
		i.putExtra(BTN_IMAGE_TEXT_LEFT,btnLeftImageText);
		i.putExtra(BTN_IMAGE_TEXT_RIGHT,btnRightImageText);
		i.putExtra(BTN_IMAGE_TEXT_ONE,btnOneImageText);
		i.putExtra(BTN_IMAGE_LEFT,btnLeftImage);
		i.putExtra(BTN_IMAGE_RIGHT,btnRightImage);
		i.putExtra(BTN_IMAGE_ONE,btnOneImage);
		i.putExtra(BTN_TEXT_LEFT,btnLeftText);
		i.putExtra(BTN_TEXT_RIGHT,btnRightText);
		i.putExtra(BTN_TEXT_ONE,btnOneText);
		ctx.startActivity(i);
	}
	
	private void showPopUp(Boolean isTwoBtnRequired, String title, String mess,
			Boolean isImageRequired, int imageResource, 
			String btnLeftColor, String btnRightColor, String btnOneColor, 
			int btnLeftImageText, int btnRightImageText, int btnOneImageText, 
			String btnLeftText, String btnRightText, String btnOneText,
			int btnLeftImage, int btnRightImage, int btnOneImage) {
		RelativeLayout twoButtonsLayout = (RelativeLayout) this.findViewById(R.id.twoButtonsLayout);
		RelativeLayout oneButtonLayout = (RelativeLayout) this.findViewById(R.id.oneButtonLayout);
		RelativeLayout messWitImageLayout = (RelativeLayout) this.findViewById(R.id.messWithImageLayout);
		RelativeLayout messNoImageLayout = (RelativeLayout) this.findViewById(R.id.messNoImageLayout);
		TextView tv_mess_wit_image = (TextView) this.findViewById(R.id.tv_popup_mess);
		TextView tv_mess = (TextView) this.findViewById(R.id.tv_popup_mess_no_image);
		TextView tv_title = (TextView) this.findViewById(R.id.tv_popup_title);
		ImageView iv_mess = (ImageView) this.findViewById(R.id.iv_mess);
		RelativeLayout btn_left_part_left = (RelativeLayout) this.findViewById(R.id.btnLeftLayoutLeft);
		RelativeLayout btn_left_part_right = (RelativeLayout) this.findViewById(R.id.btnLeftLayoutRight);
		ImageView iv_btn_left = (ImageView) this.findViewById(R.id.iv_btn_left);
		RelativeLayout btn_right_part_left = (RelativeLayout) this.findViewById(R.id.btnRightLayoutLeft);
		RelativeLayout btn_right_part_right = (RelativeLayout) this.findViewById(R.id.btnRightLayoutRight);
		ImageView iv_btn_right = (ImageView) this.findViewById(R.id.iv_btn_right);
		RelativeLayout btn_one_part_left = (RelativeLayout) this.findViewById(R.id.btnOneLayoutLeft);
		RelativeLayout btn_one_part_right = (RelativeLayout) this.findViewById(R.id.btnOneLayoutRight);
		ImageView iv_btn_one = (ImageView) this.findViewById(R.id.iv_btn_one);
		
		//Wat btn do I have to use??
		if(isTwoBtnRequired) {
			twoButtonsLayout.setVisibility(View.VISIBLE);
			oneButtonLayout.setVisibility(View.GONE);
			this.tv_btn_left.setText(btnLeftText);
			this.tv_btn_right.setText(btnRightText);
			
			// A zero resource means no icon. Otherwise the icon is placed to the left of the
			// button text with 10 px of spacing.
			if(btnLeftImageText != 0) {
				tv_btn_left.setCompoundDrawablesWithIntrinsicBounds(btnLeftImageText, 0, 0, 0);
				tv_btn_left.setCompoundDrawablePadding(10);
			}
			if(btnRightImageText != 0) {
				tv_btn_right.setCompoundDrawablesWithIntrinsicBounds(btnRightImageText, 0, 0, 0);
				tv_btn_right.setCompoundDrawablePadding(10);
			}
			
			//Wat color on btns??
			setButtonColor(btnLeftColor, btn_left_part_left, btn_left_part_right);
			setButtonColor(btnRightColor, btn_right_part_left, btn_right_part_right);
			
			// Unlike the text icons, these are applied without a zero check, and a 0 resource
			// clears the image view's background.
			iv_btn_left.setBackgroundResource(btnLeftImage);
			iv_btn_right.setBackgroundResource(btnRightImage);
		} else {
			twoButtonsLayout.setVisibility(View.GONE);
			oneButtonLayout.setVisibility(View.VISIBLE);
			
			tv_btn_one.setText(btnOneText);
			if(btnOneImageText != 0) {
				tv_btn_one.setCompoundDrawablesWithIntrinsicBounds(btnOneImageText, 0, 0, 0);
				tv_btn_one.setCompoundDrawablePadding(10);
			}
			
			//Wat color on btns??
			setButtonColor(btnOneColor, btn_one_part_left, btn_one_part_right);
			
			// For example, the thanks popup passes GREEN, which setButtonColor sends to the
			// default select_cab pair, and btn_detail_check, which is drawn here.
			iv_btn_one.setBackgroundResource(btnOneImage);
		}
		
		//Message with or without image??
		if(isImageRequired) {
			messWitImageLayout.setVisibility(View.VISIBLE);
			messNoImageLayout.setVisibility(View.GONE);
			tv_mess_wit_image.setText(mess);
			// The message image is replaced only for a nonzero resource, so 0 keeps whatever
			// background the layout defines.
			if(imageResource != 0) {
				iv_mess.setBackgroundResource(imageResource);
			}
		} else {
			// Each branch hides the other layout, so exactly one message view is visible.
			messNoImageLayout.setVisibility(View.VISIBLE);
			messWitImageLayout.setVisibility(View.GONE);
			tv_mess.setText(mess);
		}
		
		//Wat is title??
		tv_title.setText(title);
	}
	
	/**
	 * Sets the matching left and right halves of one button. The check calls colorBtn.equals, so a
	 * null color throws. Any string other than ORANGE or GRAY, including GREEN or an empty string,
	 * selects the select_cab default pair.
	 */
	private void setButtonColor(String colorBtn, RelativeLayout left, RelativeLayout right) {
		//Wat color on btns??
		if(colorBtn.equals(ORANGE)) {
			left.setBackgroundResource(R.drawable.select_cab_orange_left_en);
			right.setBackgroundResource(R.drawable.select_cab_orange_right_en);
		} else if (colorBtn.equals(GRAY)) {
			left.setBackgroundResource(R.drawable.select_btn_grey_left);
			right.setBackgroundResource(R.drawable.select_btn_grey_right);
		} else {
			left.setBackgroundResource(R.drawable.select_cab_left_en);
			right.setBackgroundResource(R.drawable.select_cab_right_en);
		}
	}
}
