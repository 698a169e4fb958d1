/*
 * Shows the street address for a map position in a compound view inflated from a layout, with a
 * progress bar while a lookup is pending. onNewCurrentLocation hands new coordinates to a
 * GetAddressesTask.Runner with this widget as the listener. The onNewPlace, onPlaceError and
 * onNoLocationFound overrides then update the text, hide the progress bar and notify whichever
 * optional listeners are set. The last place shown is shared state: it decides whether a new
 * lookup runs, and getPlace and setPlace expose it. setParentActivity must be called before an
 * error or no-location callback arrives, because both read the activity.
 */
package pe.alvavex.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import pe.alvavex.R;
import pe.alvavex.entity.Place;
import pe.alvavex.navigation.CurrentLocationListener;
import pe.alvavex.navigation.CurrentPlaceListener;
import pe.alvavex.navigation.GetAddressesTask;
import pe.alvavex.navigation.PlaceContainer;

public class AddressWidget extends LinearLayout implements 
		CurrentLocationListener, CurrentPlaceListener, PlaceContainer {
	private static final String TAG = AddressWidget.class.getSimpleName();
	
	/**
	 * Built once in init from the widget's context and reused for every lookup that
	 * onNewCurrentLocation starts.
	 */
	private GetAddressesTask.Runner taskRunner;
    private ProgressBar progress;
    private TextView addressTextView;
    private ImageView icon;
    private View iconInformation;
    /**
     * Last place shown or set. It is null until the first result and reset to null by
     * onNoLocationFound. onNewCurrentLocation compares it with incoming coordinates.
     */
    private Place place;
    /**
     * Becomes true after the first place reaches the user-location listener and stays true for the
     * widget's life, so that listener hears from onNewPlace at most once.
     */
    private boolean isUserLocationDetermined = false;
    private OnUserLocationLoadedListener onUserLocationLoadedListener;
	private OnPlaceCompleteloadedListener onPlaceCompleteloadedListener;
    private OnCurrentLocationClickedListener mCurrentLocationClickListener;
    private TextView titleText;
    private Button btnAddress;
    private OnInformationClickedListener onInformationClickedListener;
    private Activity parentActivity;
	private View searchAddress;
	private View navigationIconSeparator;
	private Button clearButton;
	/**
	 * Text size in pixels as inflated from the layout, read before any resizing, so it is a fixed
	 * base for the driver text size.
	 */
	private float addressTextSize;

	public AddressWidget(Context context) {
		super(context);
		init(context, null);
	}

	public AddressWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	public AddressWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public void setParentActivity(Activity parentActivity)
	{
		this.parentActivity = parentActivity;
	}

	public void setCurrentLocationClickListener(OnCurrentLocationClickedListener currentLocationClickListener) {
		this.mCurrentLocationClickListener = currentLocationClickListener;
	}

	public void setUserLocationLoadedListener(OnUserLocationLoadedListener userLocationLoadedListener)
	{
		this.onUserLocationLoadedListener = userLocationLoadedListener;
	}

	public void setPlaceCompleteLoadedListener(OnPlaceCompleteloadedListener placeCompleteLoadedListener)
	{
		this.onPlaceCompleteloadedListener = placeCompleteLoadedListener;
	}

    /**
     * All three constructors call this. Inflating with attachToRoot true makes the layout's views
     * children of this widget, and the lookups below require those ids in widget_address. With
     * null attrs, each getBoolean returns its default: current-location button shown, information
     * button hidden, no border.
     */
    private void init(Context context, AttributeSet attrs)
    {
    	setGravity(Gravity.CENTER_VERTICAL);
        taskRunner = new GetAddressesTask.Runner(getContext());
        LayoutInflater.from(getContext()).inflate(R.layout.widget_address, this, true);
        addressTextView = (TextView) findViewById(R.id.address);
        // Read right after inflation so the value is the layout's size, not one already enlarged
        // by onNewPlace(place, true).
        addressTextSize = addressTextView.getTextSize();
        titleText = (TextView) findViewById(R.id.hintText); 
        progress = (ProgressBar) findViewById(R.id.progress);
        icon = (ImageView) findViewById(R.id.icon);
        iconInformation = findViewById(R.id.icon_information);
        clearButton = (Button) findViewById(R.id.clear_address);
    	// INVISIBLE keeps the button's space in the row. It stays hidden until setClearButton is
    	// called.
    	clearButton.setVisibility(View.INVISIBLE);
        btnAddress = (Button)findViewById(R.id.button1);
        
        searchAddress=findViewById(R.id.search_address);
        
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AddressWidget);
        setCurrentLocationButtonVisible(typedArray.getBoolean(R.styleable.AddressWidget_showCurrentLocationButton, true));
        setInformationButtonVisible(typedArray.getBoolean(R.styleable.AddressWidget_showInformationButton, false));
        setAddressBackgroundResource(typedArray.getBoolean(R.styleable.AddressWidget_border, false));

        // Released only after all three attributes are read; reading after recycle is not allowed.
        typedArray.recycle();

        iconInformation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                informationClicked();
            }
        });
    }
    
    /**
     * place must be non-null, since it is dereferenced for logging and for the text. The text is
     * set back to black, which undoes setAddressGray. The place-complete listener fires on every
     * place, but the user-location listener fires only on the first. For example, the first place
     * notifies both listeners and the second notifies only the place-complete one.
     */
    @Override
	public void onNewPlace(Place place) {
    	
    	Log.i("AddressException", "onNewPlace " + place.getLatitude() + "  " + place.getLongitude());
		
    	addressTextView.setTextColor(getContext().getResources().getColor(android.R.color.black));
		addressTextView.setText(place.getDescription());
		
		
		this.place = place;
		progress.setVisibility(View.INVISIBLE);
		
		Log.i("FARE", place.getDescription());
		
		// The first place received is reported as the user's location
		if (!isUserLocationDetermined && onUserLocationLoadedListener != null	) {			
			onUserLocationLoadedListener.onUserLocationLoaded(place);
			isUserLocationDetermined = true;
		}

		if(onPlaceCompleteloadedListener != null ){
			onPlaceCompleteloadedListener.onPlaceCompleteloaded();
		}
		
	}

	/**
	 * The current place and text are left unchanged. The user-location call is not gated by
	 * isUserLocationDetermined, so it can also fire after a place has already been reported.
	 */
	@Override
	public void onPlaceError() {
		progress.setVisibility(View.INVISIBLE);   
		// This listener is called only when set, and it receives the last known place,
		// which may be null.
		if (onUserLocationLoadedListener != null) {
			onUserLocationLoadedListener.onUserLocationLoaded(place);
		}
		// Dereferences parentActivity, so setParentActivity must have been called by now.
		if(parentActivity.hasWindowFocus()) {
		}
	}

	/**
	 * Clearing place makes the next onNewCurrentLocation start a lookup even for the same
	 * coordinates. No listener is notified here.
	 */
	@Override
	public void onNoLocationFound() {
		place = null;
		
		addressTextView.setTextColor(getContext().getResources().getColor(android.R.color.black));
		addressTextView.setText(R.string.enter_location_manually);
		progress.setVisibility(View.INVISIBLE);   
		if(parentActivity.hasWindowFocus()) {
		}
	}

	/**
	 * A later call with driverUI false keeps whatever size the text already has; it does not
	 * restore the layout size.
	 */
	public void onNewPlace(Place place, boolean driverUI) {
		onNewPlace(place);	
		if(driverUI) {
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			// The layout's size, kept in pixels from init, is the base, so repeated calls set the
			// same size. setTextSize takes scaled units, so dividing by density converts first.
			// At density 2.0, 28px becomes 14 and then 15.
			float textsize = addressTextSize / dm.density;
			addressTextView.setTextSize(textsize + 1);
		}
	}
		
	public void setAddressText(String text)
	{
		addressTextView.setText(text);
	}
	
	public void setAddressGray()
	{
		addressTextView.setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
	}
	
	public void setTitleText(String text)
	{
		titleText.setText(text);
	}

	/**
	 * The comparison is exact on doubles. For example, with a place at (-12.0, -77.0), a LatLng of
	 * exactly (-12.0, -77.0) starts no lookup and the progress bar stays as it is. The progress
	 * bar shown here is hidden again only by one of the three result callbacks.
	 */
	@Override
	public void onNewCurrentLocation(LatLng latLng) {
		Log.i(AddressWidget.class.getName(), "onNewCurrentLocation " + latLng);
		// The lookup runs when there is no place yet or when latitude or longitude differs from
		// the current place.
		if(place == null || (place.getLatitude() != latLng.latitude || place.getLongitude() != latLng.longitude)) {
			progress.setVisibility(View.VISIBLE);
			Log.d("AddressException: AddressWidget: onNewCurrentLocation: ", "Updating Widget");
			taskRunner.runTask(latLng, this);			
		}
	}

    public void setOnInformationClickedListener(OnInformationClickedListener onInformationClickedListener) {
        this.onInformationClickedListener = onInformationClickedListener;
    }

    /**
     * Hides the RelativeLayout that contains the icon rather than the icon itself, so GONE also
     * frees its space. The icon's parent must be a RelativeLayout, or the cast throws.
     */
    public void setInformationButtonVisible(boolean showInformationButton) {
        int visibility = showInformationButton ? View.VISIBLE : View.GONE;
        RelativeLayout parentInfo = (RelativeLayout) iconInformation.getParent(); 
        parentInfo.setVisibility(visibility);
        
    }
    /**
     * Called only from init, with the value of the showCurrentLocationButton attribute. Like the
     * information button, it toggles the parent RelativeLayout.
     */
    private void setCurrentLocationButtonVisible(boolean showCurrentLocationButtons) {
        int visibility = showCurrentLocationButtons ? View.VISIBLE : View.GONE;
        RelativeLayout parentSearch = (RelativeLayout) searchAddress.getParent();
        parentSearch.setVisibility(visibility);
    }
    
    /**
     * true gives the orange background and false the plain searchbox_right one. These are the same
     * two drawables WidgetListBox uses for its active and inactive arrow.
     */
    public void setAddressBackgroundResource(boolean b)
    {
    	if(b)
     	searchAddress.setBackgroundResource(R.drawable.orange_btn);
    	else
    	 searchAddress.setBackgroundResource(R.drawable.searchbox_right);
    }

    /**
     * Wired to the information icon in init. With no listener set, a tap does nothing.
     */
    private void informationClicked() {
        if (onInformationClickedListener != null) {
            onInformationClickedListener.onInformationClicked();
        }
    }
    
    public View getSearchAddress()
    {
    	return this.searchAddress ;
    }
    
    public View getAddressText()
    {
    	return this.addressTextView ;
    }
    
    public Button getBtnAddress()
    {
    	return this.btnAddress ;
    }

    public static interface OnInformationClickedListener {
        public void onInformationClicked();
    }

    private void currentLocationClicked() {
        if (mCurrentLocationClickListener != null) {
            mCurrentLocationClickListener.onCurrentLocationClicked();
        }
    }

    public static interface OnCurrentLocationClickedListener {
        public void onCurrentLocationClicked();
    }
    
    public static interface OnUserLocationLoadedListener {
        public void onUserLocationLoaded(Place place);
    }
    
    public static interface OnPlaceCompleteloadedListener {
        public void onPlaceCompleteloaded();
    }
    
	public void setShowingPickupAddress() {
	}
	public void setShowingDestinationAddress() {		
	}	
	public void setIndicator(int resourceId) {
	}

	@Override
	public Place getPlace() {
		return place;
	}

	/**
	 * Only replaces the stored place; the text and progress bar are not touched. It does change
	 * whether the next onNewCurrentLocation starts a lookup.
	 */
	@Override
	public void setPlace(Place place) {
		this.place = place;		
	}

	// Not named onActivityResult: View holds a hidden void method of that signature.
	public boolean onPlaceActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored. For this one, data must be non-null and carry a
		// non-null Place under "pickup_address", because onNewPlace dereferences it. The method
		// returns false on every path.
		if(requestCode == 12345) {
			Place newPlace = (Place) data.getParcelableExtra("pickup_address"); 
             onNewPlace(newPlace);
		}
		return false;
	}

	@Override
	public void dispatchSetActivated(boolean activated) {
		// The super call comes first so children receive the activated state before the tag is
		// logged.
		super.dispatchSetActivated(activated);
		Log.i("Default AddressWidget: dispatch activated: ", activated + ": " + getTag());
	}

    public void setClearButton(boolean val) {
    	// Nothing shown here hides the button again once it is visible.
    	this.clearButton.setVisibility(View.VISIBLE);
	}

    public void setClearButtonOnClick(OnClickListener onClickListener) {
		clearButton.setOnClickListener(onClickListener );
	}
}
