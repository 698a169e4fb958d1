/*
 * Builds a left-side sliding menu for a host activity and wires each row of it to a screen, a
 * share, mail or web intent, or a logout callback. createMenuUtility must run first, because it
 * creates the menu and fills every field that the other methods read. It shows or hides each row
 * from its flag. It also starts a notification count lookup whose result comes back through
 * onNumberOfNotificationsChanged and drives the badge. refreshItems later switches the account
 * rows between logged-in and logged-out sets without rebuilding the menu.
 */
package pe.alvavex.ommm.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import pe.alvavex.R;
import pe.alvavex.ommm.activities.AboutUSActivity;
import pe.alvavex.ommm.activities.AccountSettingsActivity;
import pe.alvavex.ommm.activities.CouponActivity;
import pe.alvavex.ommm.activities.DestinationActivity;
import pe.alvavex.ommm.activities.FareInfoActivity;
import pe.alvavex.ommm.activities.FeedbackActivityNew;
import pe.alvavex.ommm.activities.FreeTravelActivity;
import pe.alvavex.ommm.activities.LoginActivity;
import pe.alvavex.ommm.activities.NotificationsActivity;
import pe.alvavex.ommm.activities.ProfileActivity;
import pe.alvavex.ommm.activities.ReferDriverActivity;
import pe.alvavex.ommm.notifications.NumberOfNotificationsGetter;
import pe.alvavex.ommm.notifications.NumberOfNotificationsListener;

/**
 * Registered with NumberOfNotificationsGetter as its listener, so the unread-count badge updates
 * when the count arrives.
 */
public class MenuUtility implements NumberOfNotificationsListener{

	/**
	 * Null until createMenuUtility runs, so toggleMenu and every click handler depend on that call
	 * happening first.
	 */
	SlidingMenu menu;
	ImageView btn;
	Button btnInside;
	RelativeLayout btnNewBook;
	RelativeLayout btnBookHistory;
	RelativeLayout btnShare;
	RelativeLayout btnNotif;
	RelativeLayout btnContact;
	RelativeLayout btnFacebook;
	RelativeLayout btnFeedback;
	RelativeLayout btnProfile;
	RelativeLayout btnFare;
	RelativeLayout btnTerms;
	RelativeLayout btnAboutUS;
	RelativeLayout btnLogin;
	RelativeLayout btnLogout;
	RelativeLayout btnPromotion;
	RelativeLayout btnFreeTravel;
	RelativeLayout btnRefer;
	/**
	 * Host activity. Click handlers use it to start intents and read resources, and the badge
	 * methods use it to find views in its window.
	 */
	Activity activ;
	/**
	 * Called only by the logout row. A null listener throws NullPointerException when that row is
	 * clicked, not when it is set.
	 */
	private OnLogoutListener onLogoutListener;
	/**
	 * Promotion and free-travel flags are kept from creation, but refreshItems takes its own
	 * values and does not update them.
	 */
	private boolean itemPromotion;
	private boolean itemFreeTravel;

	/**
	 * Most visibility flags are boxed Boolean, so passing null for any flag that an if statement
	 * reads throws NullPointerException during unboxing. Each row is looked up in the activity
	 * window and set to VISIBLE or GONE, and each click handler reads the shared fields rather
	 * than the parameters.
	 */
	public void createMenuUtility(Activity activity, OnLogoutListener logoutListener, ImageView btn2, Boolean item_new_book, Boolean item_book_history, Boolean item_share, Boolean item_notif, Boolean item_contact, Boolean item_facebook, Boolean item_feedback, Boolean item_profile, Boolean item_fare, Boolean item_terms, Boolean item_about, Boolean item_refer, Boolean item_login, Boolean item_logout, Boolean promotion, boolean freeTravel) {

		//Grab btn
		btn = btn2;
		activ = activity;
		onLogoutListener = logoutListener;
		itemPromotion = promotion;
		itemFreeTravel = freeTravel;

		//configure the SlidingMenu
		menu = new SlidingMenu(activity.getBaseContext());
		// Opens from the left, and TOUCHMODE_MARGIN means only a swipe from the screen edge drags
		// it open. A scroll scale of 0 keeps the menu still behind the sliding content.
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setBehindWidthRes(R.dimen.sliding_menu_width);
		menu.setBehindScrollScale(0.0f);
		// SLIDING_WINDOW slides the whole window, including the action bar. setMenu runs after
		// attaching, and all later row lookups go through activity.getWindow(), so the menu layout
		// must already be in the window or findViewById returns null.
		menu.attachToActivity(activity, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.sliding_menu);

		// Starts the count lookup with this object as the callback, and the result is passed to
		// showNotificationMessage. The application context is used so the lookup does not hold the
		// activity itself.
		new NumberOfNotificationsGetter(activity.getApplicationContext(), this).execute();

		//navigation bar in order to open and close main menu
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Menu button opens the menu if it is closed and closes it if it is open.
				menu.toggle();
			}
		});

		//new_book in menu
		btnNewBook = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_new_book);

		// Hidden rows use GONE rather than INVISIBLE, so they take no space and the rows below
		// move up.
		if(item_new_book){
			btnNewBook.setVisibility(RelativeLayout.VISIBLE);
		}
		else{
			btnNewBook.setVisibility(RelativeLayout.GONE);
		}

		btnNewBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the menu, then launches DestinationActivity only if the host's simple
				// class name is not already that name (compared without case), so the screen is
				// not stacked on top of itself.
				menu.toggle();
				//Se debe de reemplazar por la Activity a la que se llama (DestinationActivity)
				if(!activ.getClass().getSimpleName().equalsIgnoreCase("DestinationActivity")){
					Intent myIntent = new Intent(activ, DestinationActivity.class);
					activ.startActivity(myIntent);
					activ.overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});


		//about_us in menu	
		btnAboutUS = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_about_us);
		btnAboutUS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				// Same self-check as the new-booking row. FLAG_ACTIVITY_NO_HISTORY keeps the about
				// screen off the back stack once the user leaves it.
				if (!(activ.getClass().getSimpleName().equalsIgnoreCase("AboutUSActivity"))) {

					Intent i = new Intent(activ, AboutUSActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					activ.startActivity(i);
				} 
			}
		});

		//book_history in menu
		btnBookHistory = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_book_history);
		if(item_book_history){
			btnBookHistory.setVisibility(RelativeLayout.VISIBLE);
		}
		else{
			btnBookHistory.setVisibility(RelativeLayout.GONE);
		}
		btnBookHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				Intent myIntent = new Intent(activ, AccountSettingsActivity.class);
				// '2' is a char literal, so it is stored as a char extra, and receivers must read
				// it with getCharExtra to get it back. The same extra is used for refer, feedback,
				// profile, login and fare.
				myIntent.putExtra("key", '2');
				activ.startActivity(myIntent);
				activ.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		
		////refer in menu
		btnRefer = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_refer);
		if(item_refer){
			btnRefer.setVisibility(RelativeLayout.VISIBLE);
		}
		else{
			btnRefer.setVisibility(RelativeLayout.GONE);
		}
		btnRefer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other rows, this one starts the activity before closing the menu.
				Intent myIntent = new Intent(activ, ReferDriverActivity.class);
				myIntent.putExtra("key", '2');
				activ.startActivity(myIntent);
				activ.overridePendingTransition(R.anim.right_in, R.anim.left_out);
				menu.toggle();
			}
		});
		
		//share in menu
		btnShare = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_share);
		if(item_share){
			btnShare.setVisibility(RelativeLayout.VISIBLE);
		}
		else{
			btnShare.setVisibility(RelativeLayout.GONE);
		}
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				// Codigo para compartir la aplicacion:
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// Shared text is the share message and the market URL joined by one space.
				// createChooser shows the app picker every time instead of using a saved default.
				sendIntent.putExtra(Intent.EXTRA_TEXT,activ.getString(R.string.share_app)+" "+activ.getString(R.string.app_url_market));               
				sendIntent.setType("text/plain");
				activ.startActivity(Intent.createChooser(sendIntent, activ.getString(R.string.share_app_title)));                 
			}
		});

		//notif in menu
		btnNotif = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_notif);
		
		if(item_notif){
			btnNotif.setVisibility(RelativeLayout.VISIBLE);
		}
		else{
			btnNotif.setVisibility(RelativeLayout.GONE);
		}
		btnNotif.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();

				Intent i = new Intent(activ, NotificationsActivity.class);
				activ.startActivity(i);
			}
		});

	//	 contact in menu
		btnContact = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_contact);
		if(item_contact){
			btnContact.setVisibility(RelativeLayout.VISIBLE);
		}
		else{
			btnContact.setVisibility(RelativeLayout.GONE);
		}
		btnContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Falls back to an empty string when no name is stored, so the subject then ends
				// with a trailing space.
				String name = PreferenceManager.getDefaultSharedPreferences(activ).getString("name", "");
				menu.toggle();
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_SUBJECT, "Soporte Acme pasajero " + name);
				intent.setData(Uri.parse("mailto:help@support.example")); 
				intent.putExtra(Intent.EXTRA_TEXT, " ");
				activ.startActivity(Intent.createChooser(intent, ""));
			}
		});


		//facebook in menu
		btnFacebook = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_facebook);
		if(item_facebook){
			btnFacebook.setVisibility(RelativeLayout.VISIBLE);
		}
		else{
			btnFacebook.setVisibility(RelativeLayout.GONE);
		}
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				// Tries the app's own URI scheme first. If no installed app handles it,
				// startActivity throws ActivityNotFoundException and the same page opens as a web
				// URL instead.
				try{
					String url= "fb://page/100000000000000";
					Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					activ.startActivity(intent);
				}catch(ActivityNotFoundException ex){
					String url= "http://touch.facebook.com/pages/x/100000000000000";
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activ.startActivity(i);
				}
			}
		});

		//feedback in menu
		btnFeedback = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_feedback);
		if(item_feedback){
			btnFeedback.setVisibility(RelativeLayout.VISIBLE);
		}
		else{
			btnFeedback.setVisibility(RelativeLayout.GONE);
		}
		btnFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				Intent myIntent = new Intent(activ, FeedbackActivityNew.class);
				myIntent.putExtra("key", '2');
				activ.startActivity(myIntent);
			}
		});

		//profile in menu
		btnProfile = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_profile);
		
		if(item_profile){
			btnProfile.setVisibility(RelativeLayout.VISIBLE);
		}
		else{
	
			btnProfile.setVisibility(RelativeLayout.GONE);
		}
		btnProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				Intent myIntent = new Intent(activ, ProfileActivity.class);
				myIntent.putExtra("key", '2');
				activ.startActivity(myIntent);
			}
		});
		
		
		//login in menu
		btnLogin = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_login);
		if(item_login){
			btnLogin.setVisibility(RelativeLayout.VISIBLE);
		}
		else{
			btnLogin.setVisibility(RelativeLayout.GONE);
		}
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				Intent myIntent = new Intent(activ, LoginActivity.class);
				myIntent.putExtra("key", '2');
				// is_back = true is sent alongside the key so LoginActivity can tell it was opened
				// from the menu.
				myIntent.putExtra("is_back", true);
				activ.startActivity(myIntent);
		}
		});

		//fare in menu
		btnFare = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_fare_info);
		if(item_fare){
			btnFare.setVisibility(RelativeLayout.VISIBLE);
		}
		else{
			btnFare.setVisibility(RelativeLayout.GONE);
		}
		btnFare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
				Intent myIntent = new Intent(activ, FareInfoActivity.class);
				myIntent.putExtra("key", '2');
				activ.startActivity(myIntent);
				activ.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});

		//terms in menu 	
		btnTerms = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_terms);
		if(item_terms){
			btnTerms.setVisibility(RelativeLayout.GONE);
		}
		else{
			btnTerms.setVisibility(RelativeLayout.GONE);
		}
		btnTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(activ.getApplicationContext(), "Terms", Toast.LENGTH_SHORT).show();
				menu.toggle();
			}
		});
		
		//logout in menu
				btnLogout = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_logout);
				if(item_logout){
					btnLogout.setVisibility(RelativeLayout.VISIBLE);
				}
				else{
					btnLogout.setVisibility(RelativeLayout.GONE);
				}
				btnLogout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Hands logout to the host through the listener. The menu is not toggled
						// here.
						onLogoutListener.onLogout();
					}
				});
				
				//promotion in menu
				btnPromotion = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_promotion);
				if(itemPromotion){
					btnPromotion.setVisibility(RelativeLayout.VISIBLE);
				}
				else{
					btnPromotion.setVisibility(RelativeLayout.GONE);
				}
				// Shown from the stored itemPromotion flag rather than the parameter directly,
				// although both hold the same value at this point.
				btnPromotion.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menu.toggle();
						Intent myIntent = new Intent(activ, CouponActivity.class);
						activ.startActivity(myIntent);
						activ.overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				});
				
				btnFreeTravel = (RelativeLayout)activity.getWindow().findViewById(R.id.menu_item_free_travel);
				if(itemFreeTravel){
					btnFreeTravel.setVisibility(RelativeLayout.VISIBLE);
				}
				else{
					btnFreeTravel.setVisibility(RelativeLayout.GONE);
				}
				btnFreeTravel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menu.toggle();
						Intent myIntent = new Intent(activ, FreeTravelActivity.class);
						activ.startActivity(myIntent);
						activ.overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				});
				
	}

	public void toggleMenu() {
		menu.toggle();
	}
	
	/**
	 * Fails with NullPointerException if called before createMenuUtility. Logged in shows logout,
	 * profile, history and notifications, sets promotion and free travel from the flags, and hides
	 * login. Logged out hides all six and shows login. Other rows keep their current state.
	 */
	public void refreshItems(boolean isLogin, boolean showPromotion, boolean showFreeTravel) {
		
		if (isLogin) {
			//logout
			btnLogout.setVisibility(RelativeLayout.VISIBLE);
			//profile
			btnProfile.setVisibility(RelativeLayout.VISIBLE);
			//book_history in menu
			btnBookHistory.setVisibility(RelativeLayout.VISIBLE);
			//notif
			btnNotif.setVisibility(RelativeLayout.VISIBLE);
			//Promotion
			if (showPromotion) {
				btnPromotion.setVisibility(RelativeLayout.VISIBLE);
			} else {
				btnPromotion.setVisibility(RelativeLayout.GONE);
			}
			//Free Travel
			if (showFreeTravel) {
				btnFreeTravel.setVisibility(RelativeLayout.VISIBLE);
			} else {
				btnFreeTravel.setVisibility(RelativeLayout.GONE);
			}
			//login in menu
			btnLogin.setVisibility(RelativeLayout.GONE);
		}
		else {
			//logout
			btnLogout.setVisibility(RelativeLayout.GONE);
			//profile
			btnProfile.setVisibility(RelativeLayout.GONE);
			//book_history in menu
			btnBookHistory.setVisibility(RelativeLayout.GONE);
			//notif
			btnNotif.setVisibility(RelativeLayout.GONE);
			//Promotion
			btnPromotion.setVisibility(RelativeLayout.GONE);
			//Free Travel
			btnFreeTravel.setVisibility(RelativeLayout.GONE);
			//login in menu
			btnLogin.setVisibility(RelativeLayout.VISIBLE);
				
		}
	}

	/**
	 * Looks up the badge views on every call. A count of 0 hides the badge, and any other value,
	 * including a negative one, is shown as decimal text, e.g. 3 shows "3".
	 */
	public void showNotificationMessage(int numMessage){
		RelativeLayout layoutNotif = (RelativeLayout)activ.getWindow().findViewById(R.id.layoutNotif);

		if(numMessage == 0){
			layoutNotif.setVisibility(RelativeLayout.GONE);
		}
		else{
			layoutNotif.setVisibility(RelativeLayout.VISIBLE);
			TextView tv_notif = (TextView) activ.getWindow().findViewById(R.id.tv_notif_field);
			tv_notif.setText(Integer.toString(numMessage));
		}
	}

	public void removeNotificationMessage(){
		RelativeLayout layoutNotif = (RelativeLayout)activ.getWindow().findViewById(R.id.layoutNotif);

		layoutNotif.setVisibility(RelativeLayout.GONE);
	}


	public static interface OnLogoutListener {
		public void onLogout();
	}


	@Override
	public void onNumberOfNotificationsChanged(Integer number) {
		showNotificationMessage(number);
	}
}
