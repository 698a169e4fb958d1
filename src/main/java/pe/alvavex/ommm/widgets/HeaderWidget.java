/*
 * Builds the app's top bar, which shows either one title or two selectable sections, plus a back
 * arrow or a side-menu toggle, and optional tutorial and refresh buttons. Callers create it from
 * XML, pass its collaborators through the setters, then call initialize. initialize registers two
 * broadcast receivers on the host activity and routes each click either to a
 * HeaderTextClickedListener index or to the menu. ReorderMenuReceiver rebuilds the menu items when
 * a stored flag asks for it, and LogoutReceiver runs a server logout, then wipes local session
 * data and refreshes the menu. Both receivers are unregistered when the view leaves the window.
 */
package pe.alvavex.ommm.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.entity.LoadProperties;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.MixPanel;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.activities.LogoutPopup;
import pe.alvavex.ommm.activities.PreferencesStorage;
import pe.alvavex.ommm.api.LoadPropertiesTask;
import pe.alvavex.ommm.api.LogoutResponse;
import pe.alvavex.ommm.api.LogoutTask;
import pe.alvavex.ommm.database.NotificationMessagesCreator;
import pe.alvavex.ommm.preferences.MyPreferences;

import roboguice.receiver.RoboBroadcastReceiver;

public class HeaderWidget extends LinearLayout {
	private Activity activity;
	/**
	 * Set through setPreference. When it is null at initialize time, the menu gets a fixed set of
	 * flags, and neither receiver refreshes the menu.
	 */
	private LoginPreferences loginPrefs;
	/**
	 * Gets 0 or 1 for the two sections, 3 for the tutorial button and 4 for the refresh button.
	 */
	private HeaderTextClickedListener textClickedListener;
	private TextView tv1, tv2, tv;
	private ImageView iv1, iv2, back, menu;
	private int one_image;
	private String one_title;
	/**
	 * Holds the side menu, which initialize builds only when the back arrow is not shown; both
	 * receivers later refresh its items.
	 */
	private MenuUtility menUtil;
	private ReorderMenuReceiver reorderMenuReceiver;
	private LogoutReceiver logoutReceiver;
	private LinearLayout btnTutorial;
	private LinearLayout btnRefresh;

	/**
	 * LogoutReceiver does nothing unless this, preferencesStorage and loginPrefs have all been
	 * supplied.
	 */
	private PushRegistrar push;
	private PreferencesStorage preferencesStorage;

	private MyPreferences myPreferences;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

	}

	public HeaderWidget(Context context) {
		super(context);
		init();
	}

	public HeaderWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HeaderWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * All three constructors share this step: it inflates the header layout into this view and
	 * finds the controls used in every mode; mode-specific views are looked up later in
	 * initialize.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.widget_header, this);
		menu = (ImageView) findViewById(R.id.menu_btn);
		back = (ImageView) findViewById(R.id.back_btn);
		btnTutorial = (LinearLayout) findViewById(R.id.btn_tutorial);
		btnRefresh = (LinearLayout) findViewById(R.id.btn_refresh);

		menUtil = new MenuUtility();

	}

	/**
	 * Call once, after the setters, because it reads loginPrefs and myPreferences to build the
	 * menu. titles needs one entry in single mode; in any other mode it needs two, and image must
	 * hold two resource ids. activeWidget picks which section starts highlighted.
	 */
	public void initialize(Activity mActivity, String mode, boolean isBack,
			ArrayList<String> titles, int[] image,
			HeaderTextClickedListener eventListener, int activeWidget,
			boolean isTutorial, boolean isRefresh) {
		System.out.println("MODO " + mode + "  " + loginPrefs);
		activity = mActivity;
		reorderMenuReceiver = new ReorderMenuReceiver();
		logoutReceiver = new LogoutReceiver();

		// The receivers are registered on the activity, not on the view, so onDetachedFromWindow
		// must unregister these same instances.
		activity.registerReceiver(reorderMenuReceiver, new IntentFilter(
				"pe.alvavex.ommm.REORDER_MENU"));
		activity.registerReceiver(logoutReceiver, new IntentFilter(
				"pe.alvavex.ommm.LOGOUT_MENU"));

		one_title = titles.get(0);

		if (image != null) {
			one_image = image[0];
		}

		// In back mode both the arrow and its parent container finish the activity, which gives a
		// larger touch target; the menu icon is hidden and no menu is created.
		if (isBack) {
			back.setVisibility(View.VISIBLE);
			menu.setVisibility(View.GONE);
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					goBack();
				}
			});

			View bParent = (View) back.getParent();
			bParent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					goBack();
				}
			});
		} else {
			back.setVisibility(View.GONE);
			menu.setVisibility(View.VISIBLE);

			View mParent = (View) menu.getParent();
			mParent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					menUtil.toggleMenu();
				}
			});

			// The flags come from the loaded properties only for a logged-in user: for example,
			// showPromotion 1 gives true, while 0, 2 or a logged-out user gives false.
			if (loginPrefs != null) {
				// myPreferences must be set whenever loginPrefs is, since it is dereferenced here.
				LoadProperties load = myPreferences.getLoadProperties();
				boolean showPromotion = false;
				boolean showFreeTravel = false;

				if (loginPrefs.isLoggedIn() && load != null) {
					if (load.getShowPromotion() == 1)
						showPromotion = true;
					else
						showPromotion = false;

					if (load.getShowFreeTravel() == 1)
						showFreeTravel = true;
					else
						showFreeTravel = false;

				}

				menUtil.createMenuUtility(mActivity, onLogoutListener, menu,
						true, loginPrefs.isLoggedIn(), true,
						loginPrefs.isLoggedIn(), true, true, true,
						loginPrefs.isLoggedIn(), false, true, true, true,
						!loginPrefs.isLoggedIn(), loginPrefs.isLoggedIn(),
						showPromotion, showFreeTravel);
			} else {
				menUtil.createMenuUtility(mActivity, onLogoutListener, menu,
						true, true, true, true, true, true, true, true, false,
						true, true, true, true, true, false, false);
			}
		}

		btnTutorial.setVisibility(isTutorial ? View.VISIBLE : View.GONE);
		btnRefresh.setVisibility(isRefresh ? View.VISIBLE : View.GONE);

		// When neither button is wanted, the tutorial slot becomes INVISIBLE instead of GONE, so
		// it still takes up its space in the row.
		if (!(isTutorial) && !(isRefresh))
			btnTutorial.setVisibility(View.INVISIBLE);

		// Any mode string other than single_mode, compared ignoring case, takes the two-section
		// branch.
		if (mode.equalsIgnoreCase("single_mode")) {
			findViewById(R.id.SL_container).setVisibility(View.VISIBLE);
			findViewById(R.id.DL_container).setVisibility(View.GONE);
			tv = (TextView) findViewById(R.id.SL_titleText);
			tv.setText(titles.get(0));

			textClickedListener = eventListener;

			// Single mode wires the tutorial button to 3 and the refresh button to 4; the
			// two-section branch below wires only the tutorial button.
			btnTutorial.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (textClickedListener != null) {
						textClickedListener.onClicked(3);
					}
				}
			});

			btnRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (textClickedListener != null) {
						textClickedListener.onClicked(4);
					}
				}
			});

		} else {
			textClickedListener = eventListener;

			// This leaves only the DL_container_one_visible layout showing, because the next two
			// lines hide both the single container and the full double container.
			makeSecondInvisibleInDoubleMode();

			findViewById(R.id.SL_container).setVisibility(View.GONE);
			findViewById(R.id.DL_container).setVisibility(View.GONE);

			tv1 = (TextView) findViewById(R.id.DL_titleText1);
			tv1.setText(titles.get(0));
			tv2 = (TextView) findViewById(R.id.DL_titleText2);
			tv2.setText(titles.get(1));
			iv1 = (ImageView) findViewById(R.id.DL_titleImage1);
			iv1.setImageResource(image[0]);
			iv2 = (ImageView) findViewById(R.id.DL_titleImage2);
			iv2.setImageResource(image[1]);

			// The parent rows are clickable too, so a tap anywhere on a section selects it, the
			// same as tapping its text or icon.
			View pv1 = (View) tv1.getParent();
			View pv2 = (View) tv2.getParent();

			tv1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setAsActive(0);
				}
			});

			iv1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setAsActive(0);
				}
			});

			pv1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setAsActive(0);
				}
			});

			tv2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setAsActive(1);
				}
			});
			iv2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setAsActive(1);
				}
			});

			pv2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setAsActive(1);
				}
			});

			btnTutorial.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (textClickedListener != null) {
						textClickedListener.onClicked(3);
					}
				}
			});
			// Highlights the starting section and reports it to the listener at once, so the
			// listener is called once during initialize.
			setAsActive(activeWidget);

		}

	}

	public void initialize(Activity mActivity, String mode, boolean isBack,
			ArrayList<String> titles, int[] image,
			HeaderTextClickedListener eventListener) {
		initialize(mActivity, mode, isBack, titles, image, eventListener, 0,
				false, false);
	}

	/**
	 * Works only after two-section initialize, since tv1 and tv2 are looked up there. Index 0
	 * marks the first section and any other value marks the second. The active row gets the header
	 * background, the other row's background is cleared with 0, and the orangeimage-tagged view in
	 * each grandparent is shown or hidden to match. The index is then passed on unchanged, so 1
	 * highlights section two and reports 1.
	 */
	private void setAsActive(int index) {
		View parentLayout1 = (View) tv1.getParent();
		View parentLayout2 = (View) tv2.getParent();
		View grandParentLayout1 = (View) parentLayout1.getParent();
		View grandParentLayout2 = (View) parentLayout2.getParent();

		if (index == 0) {
			parentLayout1.setBackgroundResource(R.drawable.header_background);
			parentLayout2.setBackgroundResource(0);
			grandParentLayout1.findViewWithTag("orangeimage").setVisibility(
					View.VISIBLE);
			grandParentLayout2.findViewWithTag("orangeimage").setVisibility(
					View.INVISIBLE);
		} else {
			parentLayout2.setBackgroundResource(R.drawable.header_background);
			parentLayout1.setBackgroundResource(0);
			grandParentLayout2.findViewWithTag("orangeimage").setVisibility(
					View.VISIBLE);
			grandParentLayout1.findViewWithTag("orangeimage").setVisibility(
					View.INVISIBLE);
		}
		if (textClickedListener != null) {
			textClickedListener.onClicked(index);
		}
	}

	/**
	 * Swaps in the new listener before selecting, so the selection is reported to that listener.
	 */
	public void setSectionActiveInDoubleMode(int activeSectionIndex,
			HeaderTextClickedListener eventListener) {
		this.textClickedListener = eventListener;

		setAsActive(activeSectionIndex);
	}

	/**
	 * The transition override is applied right after finish, so the closing activity uses the
	 * left_in/right_out animations.
	 */
	private void goBack() {
		activity.finish();
		activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Takes a string resource id, not text, and writes it to the single-mode title.
	 */
	public void setTextTitle(int title_header_detail) {
		TextView sl_titleView = (TextView) findViewById(R.id.SL_titleText);
		sl_titleView.setText(title_header_detail);
	}

	/**
	 * Replaces only the arrow's own click handler; its parent container still calls goBack. Call
	 * it after initialize, which in back mode overwrites the arrow's handler.
	 */
	public void setOnHeaderBackListener(final HeaderBackListener headerBackListener) {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				headerBackListener.onBack();
			}
		});
	}

	public void makeSecondInvisibleInDoubleMode() {
		((LinearLayout) findViewById(R.id.DL_container)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.DL_container_one_visible)).setVisibility(View.VISIBLE);
	}

	public interface HeaderTextClickedListener {
		public void onClicked(int index);
	}

	public interface HeaderBackListener {
		public void onBack();
	}

	public void setPreference(LoginPreferences lp) {
		loginPrefs = lp;
	}

	public void setPushRegister(PushRegistrar pr) {
		push = pr;
	}

	public void setPreferencesStorage(PreferencesStorage ps) {
		preferencesStorage = ps;
	}

	public void setMyPreferences(MyPreferences mp) {
		this.myPreferences = mp;
	}

	/**
	 * Only opens the LogoutPopup confirmation screen with its button and text extras; the logout
	 * itself runs in LogoutReceiver when a LOGOUT_MENU broadcast arrives.
	 */
	MenuUtility.OnLogoutListener onLogoutListener = new MenuUtility.OnLogoutListener() {

		@Override
		public void onLogout() {
			Intent i = new Intent(HeaderWidget.this.activity, LogoutPopup.class);
			i.putExtra("btn_yes", true);
			i.putExtra("yes_btn_txt", HeaderWidget.this.activity
					.getBaseContext().getString(R.string.refer_ok));
			i.putExtra("btn_no", true);
			i.putExtra("title", HeaderWidget.this.activity.getBaseContext()
					.getString(R.string.logout_title));
			i.putExtra("is_cancel", false);
			i.putExtra("mess", HeaderWidget.this.activity.getBaseContext()
					.getString(R.string.logout_message));

			activity.startActivity(i);
		}
	};

	/**
	 * Any failure, including a missing active session, is caught and printed, so the logout
	 * cleanup around it carries on.
	 */
	private void closeFacebook() {
		// finish fb session
		try {
			Session session = Session.getActiveSession();
			session.closeAndClearTokenInformation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when preferencesStorage reports a pending menu refresh. The flag is cleared
	 * afterwards even when loginPrefs is unset, so each request causes at most one refresh.
	 */
	private class ReorderMenuReceiver extends RoboBroadcastReceiver {

		@Override
		protected void handleReceive(Context context, Intent intent) {
			Log.i(ReorderMenuReceiver.class.getName(), " handleReceiver");

			if (HeaderWidget.this.preferencesStorage != null
					&& HeaderWidget.this.preferencesStorage.isMenuRefresh()) {

				if (HeaderWidget.this.loginPrefs != null) {
					LoadProperties load = HeaderWidget.this.myPreferences
							.getLoadProperties();
					boolean showPromotion = false;
					boolean showFreeTravel = false;

					if (HeaderWidget.this.loginPrefs.isLoggedIn()
							&& load != null) {
						if (load.getShowPromotion() == 1)
							showPromotion = true;
						else
							showPromotion = false;

						if (load.getShowFreeTravel() == 1)
							showFreeTravel = true;
						else
							showFreeTravel = false;

					}

					HeaderWidget.this.menUtil.refreshItems(
							HeaderWidget.this.loginPrefs.isLoggedIn(),
							showPromotion, showFreeTravel);
				}
				HeaderWidget.this.preferencesStorage.setMenuRefresh(false);

			}
		}
	}


	/**
	 * Ignores the broadcast unless the login prefs, push registrar and preferences storage were
	 * all supplied; otherwise it sends a server logout through LogoutTask and handles the result.
	 */
	private class LogoutReceiver extends RoboBroadcastReceiver {

		MixpanelAPI mixpanel;
		@Override
		protected void handleReceive(Context context, Intent intent) {
			Log.i(ReorderMenuReceiver.class.getName(), " handleReceiver");

			if (HeaderWidget.this.loginPrefs != null
					&& HeaderWidget.this.push != null
					&& HeaderWidget.this.preferencesStorage != null) {

				new LogoutTask(HeaderWidget.this.activity) {
					@Override
					protected void onSuccess(LogoutResponse logoutResponse)
							throws Exception {
						super.onSuccess(logoutResponse);

						// Cleanup clears the stored name, phone and token, the push registration,
						// MyPreferences, the Facebook session and saved notifications before the
						// menu is rebuilt, so the menu flags below read the cleared state.
						if (logoutResponse.isSuccess()) {
							HeaderWidget.this.preferencesStorage.storeName("");
							HeaderWidget.this.preferencesStorage.storePhoneNumber("");
							HeaderWidget.this.loginPrefs.clearToken();
							// Desactivo push
							HeaderWidget.this.push.unregister();

							//Para eliminar data guardada en MyPreferences al momento de hacer logout
							HeaderWidget.this.myPreferences.clear();
							closeFacebook();

							NotificationMessagesCreator notificationCreatorInDB =new NotificationMessagesCreator(this.context);
							notificationCreatorInDB.deleteAll();

							// Muevo menu
							LoadProperties load = HeaderWidget.this.myPreferences.getLoadProperties();
							boolean showPromotion = false;
							boolean showFreeTravel = false;

							// Same rule as in initialize: the flags stay false unless the user is
							// still logged in and properties are loaded.
							if (HeaderWidget.this.loginPrefs.isLoggedIn()&& load != null) {
								if (load.getShowPromotion() == 1)
                                    showPromotion = true;
								else
                                    showPromotion = false;

								if (load.getShowFreeTravel() == 1)
                                    showFreeTravel = true;
								else
                                    showFreeTravel = false;

							}

							HeaderWidget.this.menUtil.refreshItems(
                                    HeaderWidget.this.loginPrefs.isLoggedIn(),showPromotion,showFreeTravel);

							// Log of MixPanel
							String trackingDistinctId = HeaderWidget.this.preferencesStorage.getEmailID();
							// The Mixpanel user is identified by the stored email, and a Logout
							// event carrying the current time as created_at is flushed at once.
							mixpanel = MixpanelAPI.getInstance(HeaderWidget.this.activity, MixPanel.getToken());
							mixpanel.identify(trackingDistinctId);

							JSONObject props = new JSONObject();
							try {
								props.put("created_at", Calendar
										.getInstance().getTime().toString());
							} catch (JSONException e) {
								Log.e("ApiConnecter: JSON Exception",e.getMessage());
							}
							mixpanel.track("Logout", props);
							mixpanel.flush();
							// After logout the properties are reloaded, and on success a
							// RELOAD_PAYMENT_TYPE broadcast is sent from the activity.
							new LoadPropertiesTask(HeaderWidget.this.activity, new LoadPropertiesTask.OnLoadPropertiesSuccess() {

								@Override
								public void onSuccess() {
									Intent broadcastIntentReloadPaymentType = new Intent("pe.alvavex.ommm.RELOAD_PAYMENT_TYPE");
									HeaderWidget.this.activity.sendBroadcast(broadcastIntentReloadPaymentType);

								}
							}, null, true).execute();
						} else {
							// A failed response keeps all local data and only shows the server's
							// info text.
							Toast.makeText(HeaderWidget.this.activity,logoutResponse.getInfo(), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					protected void onException(Exception e)
							throws RuntimeException {

						// On a 401 the same local cleanup, menu refresh and property reload run as
						// on success, but without the Mixpanel event. Any other status shows the
						// server message with the code appended, for example "Error(500)".
						// Exceptions of other types go to the base handler.
						if (e instanceof ErrorCodeReturnedException) {
							ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;

							// Token obsoleto o rechazado: se limpia la sesion local
							if (ex.getHttpStatusCode() == 401) {
								HeaderWidget.this.preferencesStorage.storeName("");
								HeaderWidget.this.preferencesStorage.storePhoneNumber("");
								HeaderWidget.this.loginPrefs.clearToken();
								// Para eliminar data guardada en
								// MyPreferences al momento de hacer logout
								HeaderWidget.this.myPreferences.clear();
								closeFacebook();

								NotificationMessagesCreator notificationCreatorInDB = new NotificationMessagesCreator(this.context);
								notificationCreatorInDB.deleteAll();

								// Muevo menu
								LoadProperties load = HeaderWidget.this.myPreferences.getLoadProperties();
								boolean showPromotion = false;
								boolean showFreeTravel = false;

								if (HeaderWidget.this.loginPrefs.isLoggedIn()&& load != null) {
									if (load.getShowPromotion() == 1)
                                        showPromotion = true;
									else
                                        showPromotion = false;

									if (load.getShowFreeTravel() == 1)
                                        showFreeTravel = true;
									else
                                        showFreeTravel = false;

								}

								HeaderWidget.this.menUtil.refreshItems(
										HeaderWidget.this.loginPrefs.isLoggedIn(),showPromotion,showFreeTravel);

								new LoadPropertiesTask(HeaderWidget.this.activity,new LoadPropertiesTask.OnLoadPropertiesSuccess() {

									@Override
									public void onSuccess() {
										Intent broadcastIntentReloadPaymentType = new Intent("pe.alvavex.ommm.RELOAD_PAYMENT_TYPE");
										HeaderWidget.this.activity.sendBroadcast(broadcastIntentReloadPaymentType);
									}
								}, null, true).execute();

							} else {
								Toast.makeText(HeaderWidget.this.activity,
										ex.getServerMessage() + "("
												+ ex.getHttpStatusCode() + ")",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							super.onException(e);
						}
					}

				}.execute();

			}

		}

	}

	/**
	 * Assumes initialize has run, since the activity and both receivers are set there.
	 */
	@Override
	protected void onDetachedFromWindow() {
		Log.i(HeaderWidget.class.getName(), "onDetachedFromWindow");
		super.onDetachedFromWindow();

		activity.unregisterReceiver(reorderMenuReceiver);
		activity.unregisterReceiver(logoutReceiver);
	}

}
