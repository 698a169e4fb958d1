/*
 * Backs a list of place suggestions shown under an EditText, where each row has a star button and
 * a clickable area for selecting it. Two Boolean arrays, one per position, hold the favourite and
 * selected state. The click handlers change those arrays and call notifyDataSetChanged, and
 * getView redraws each row from them. Starring an unstarred row sends its suggestion to the
 * favourites listener once. Selecting a row makes it the only selected one and hides the keyboard,
 * and each redraw of that row starts a background lookup that turns its reference into a Place for
 * onPlaceSelected.
 */
package pe.alvavex.ommm.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pe.alvavex.entity.Place;
import pe.alvavex.ommm.R;
import pe.alvavex.utils.GooglePlaces;
import pe.alvavex.utils.PlaceSelectedListener;

public class PlaceListAutocompleteAdapter extends ArrayAdapter<String> {


    /**
     * The field is static, so all instances share it and each constructor replaces it with an
     * inflater from its own context.
     */
    private static LayoutInflater inflater = null;
    private EditText et;
    private String selectedLoc = "";
    private PlaceSelectedListener placeSelectedListener;
    private Context ctx;
    /**
     * The constructor replaces this empty list with the caller's list, and getCount, getItem and
     * getView read that list directly.
     */
    private ArrayList<GooglePlaces.Suggestion> resultList = new ArrayList<GooglePlaces.Suggestion>();
    private OnGoogleAddToFavouritesListener onAddToFavrouritesListener;
    private Boolean[] isSelectedAr;
    private Boolean[] isFavAr;

    public PlaceListAutocompleteAdapter(Context context, ArrayList<GooglePlaces.Suggestion> result, EditText et, OnGoogleAddToFavouritesListener onAddToFavouritesListener, PlaceSelectedListener placeSelectedListener) {
        super(context, 0);
        this.resultList = result;
        this.et = et;
        this.ctx = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.onAddToFavrouritesListener = onAddToFavouritesListener;
        this.placeSelectedListener = placeSelectedListener;
        // Both arrays are sized once, from the list size at construction, and getView indexes them
        // by position. The list must therefore keep that size while this adapter shows it.
        this.isSelectedAr = new Boolean[resultList.size()];
        for (int i = 0; i < resultList.size();i++) {
            isSelectedAr[i] = false;
        }
        this.isFavAr = new Boolean[resultList.size()];
        for (int i = 0; i < resultList.size();i++) {
            isFavAr[i] = false;
        }


    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        // The item ArrayAdapter sees is the suggestion's description text, not the Suggestion
        // object.
        return resultList.get(index).description;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int pos = position;
        final View vi;
        // A recycled row is safe to reuse because every style and click listener below is set
        // again on each bind.
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_item_manual_address_autocomplete, null);
        else
            vi = convertView;

        final TextView place_txt = (TextView) vi.findViewById(R.id.tv_place_google);
        place_txt.setText(resultList.get(position).description);

        final Button btn_star = (Button) vi.findViewById(R.id.btn_star);
        final Button btn_select_item = (Button) vi.findViewById(R.id.btn_select_item);

        final RelativeLayout mainContent = (RelativeLayout) vi.findViewById(R.id.mainContentLayout);
        final RelativeLayout mainClick = (RelativeLayout) vi.findViewById(R.id.mainClickLayout);

        if (isFavAr != null) {
            if (isFavAr[position]) {
                btn_star.setBackgroundResource(R.drawable.btn_star);
            } else {
                btn_star.setBackgroundResource(R.drawable.btn_star_not_selected);
            }
        }
        if (isSelectedAr != null) {
            if (isSelectedAr[position]) {
                // This runs whenever the selected row is bound, including after each
                // notifyDataSetChanged, so every redraw starts a new lookup. A new task is needed
                // each time because an AsyncTask instance can execute only once.
                PlacesTask placesTask = new PlacesTask();
                placesTask.execute(resultList.get(position).reference);
                btn_select_item.setBackgroundResource(R.drawable.btn_select_item);
                mainContent.setBackgroundResource(R.drawable.car_bg_selected);
                place_txt.setTextColor(ctx.getApplicationContext().getResources().getColor(R.color.manual_tv_orange));
            } else {
                btn_select_item.setBackgroundResource(R.drawable.btn_select_item_not_selected);
                mainContent.setBackgroundResource(R.drawable.car_bg_not_selected);
                place_txt.setTextColor(ctx.getApplicationContext().getResources().getColor(R.color.manual_tv_gray));
            }
        }

        btn_star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFavAr != null) {
                    // Only an unstarred row fires the callback, and the flag only ever goes from
                    // false to true, so the star cannot be cleared here.
                    if (!isFavAr[pos]) {
                        onAddToFavrouritesListener.onGoogleAddToFavourites(resultList.get(pos));
                        isFavAr[pos] = !isFavAr[pos];
                    }
                }
                notifyDataSetChanged();

            }
        });
        mainClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping position 1 of three rows leaves the flags as false, true, false. The
                // redraw that follows then starts the lookup for row 1.
                for (int i = 0; i < getCount(); i++) {
                    if (isSelectedAr != null) {
                        if (pos == i) {
                            isSelectedAr[i] = true;
                            placeSelectedListener.setIsSelectedFromList(true);

                        } else {
                            isSelectedAr[i] = false;
                        }

                    }
                    notifyDataSetChanged();
                    // The keyboard is hidden using the window token of the EditText passed to the
                    // constructor.
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

                }
            }
        });


        return vi;
    }

    /**
     * The listener receives the raw suggestion when the user stars a row for the first time.
     */
    public interface OnGoogleAddToFavouritesListener {
        public void onGoogleAddToFavourites(GooglePlaces.Suggestion selectedPlace);
    }

    // Resolves a suggestion reference to a full Place in the background
    private class PlacesTask extends AsyncTask<String, Void, Place> {

        @Override
        protected Place doInBackground(String... place) {

            // This runs off the main thread. It builds the client with the key from string
            // resources and resolves only the first reference passed to execute.
            GooglePlaces googlePlaces = new GooglePlaces(ctx.getResources().getString(R.string.google_places_api_key));
            Place placeLoc = googlePlaces.locationWithReference(place[0]);

            return placeLoc;
        }

        @Override
        protected void onPostExecute(Place result) {
            // This runs on the main thread, where the resolved Place is handed straight to the
            // selection listener.
            super.onPostExecute(result);

            placeSelectedListener.onPlaceSelected(result);

        }
    }


}
