/*
 * Shows saved or loaded Place objects in the same row layout, using a parallel list of favourite
 * flags. The state string decides what the star does: in "favourites" it asks to delete a
 * favourite row, and in any other state it adds an unstarred row. refresh swaps in new data and
 * clears the selection. Selecting a row marks it as the only selected one, and each redraw of that
 * row passes its Place straight to onPlaceSelected, with no background lookup.
 */
package pe.alvavex.ommm.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pe.alvavex.entity.Place;
import pe.alvavex.ommm.R;
import pe.alvavex.utils.PlaceSelectedListener;

public class PlaceListFromJSONAdapter extends ArrayAdapter<String> {


    /**
     * The field is static, so all instances share it and each constructor overwrites it.
     */
    private static LayoutInflater inflater = null;
    private OnAddToFavouritesListener onAddToFavrouritesListener;
    private OnFavouriteDeleteListener onFavouriteDeleteListener;
    private PlaceSelectedListener placeSelectedListener;
    private Place selectedLoc = null;
    private Context ctx;
    private List<Place> resultList = new ArrayList<Place>();
    /**
     * Index i of this list says whether resultList item i is a favourite. It must be at least as
     * long as resultList, or get(i) in the copy loops throws IndexOutOfBoundsException.
     */
    private List<Boolean> resultIsAddedFavourite = new ArrayList<>();
    private Boolean[] isSelectedAr;
    private Boolean[] isFavAr;
    /**
     * The value is compared with "favourites" on each star click, so it must not be null.
     */
    private String state;

    public PlaceListFromJSONAdapter(Context context, List<Place> result, OnAddToFavouritesListener onAddToFavouritesListener, String state, OnFavouriteDeleteListener onFavouriteDeleteListener, List<Boolean> resultAddFav, PlaceSelectedListener placeSelectedListener) {
        super(context, 0);
        this.resultList = result;
        this.ctx = context;
        this.resultIsAddedFavourite = resultAddFav;
        this.placeSelectedListener = placeSelectedListener;
        this.onAddToFavrouritesListener = onAddToFavouritesListener;
        this.state = state;
        this.onFavouriteDeleteListener = onFavouriteDeleteListener;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.isSelectedAr = new Boolean[resultList.size()];
        for (int i = 0; i < resultList.size(); i++) {
            isSelectedAr[i] = false;
        }
        this.isFavAr = new Boolean[resultList.size()];
        for (int i = 0; i < resultList.size(); i++) {
            // Each flag is unboxed when rows are drawn, so a null entry in the caller's list would
            // throw NullPointerException in getView.
            isFavAr[i] = resultIsAddedFavourite.get(i);
        }

    }

    /**
     * Both lists are replaced and both arrays are rebuilt to the new size. Selection always resets
     * to none, while favourites come from resultAddFav, and the list is then redrawn.
     */
    public void refresh(List<Place> result, List<Boolean> resultAddFav) {
        this.resultList = result;
        this.resultIsAddedFavourite = resultAddFav;
        this.isSelectedAr = new Boolean[resultList.size()];
        for (int i = 0; i < resultList.size(); i++) {
            isSelectedAr[i] = false;
        }
        this.isFavAr = new Boolean[resultList.size()];
        for (int i = 0; i < resultList.size(); i++) {
            isFavAr[i] = resultIsAddedFavourite.get(i);
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {

        // The item ArrayAdapter sees is the Place's description text.
        return resultList.get(index).getDescription();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View vi;
        final int pos = position;
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_item_manual_address_autocomplete, null);
        else
            vi = convertView;

        final TextView place_txt = (TextView) vi.findViewById(R.id.tv_place_google);
        place_txt.setText(resultList.get(position).getDescription());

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
                // This fires on every bind of the selected row, so the listener may receive the
                // same Place several times, for example after each star click redraws the list.
                placeSelectedListener.onPlaceSelected(resultList.get(position));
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

                // In the favourites list the star deletes; elsewhere it adds
                if (state.equals("favourites")) {
                    Log.d("PLACES", "Adding not working to fav");

                    // In favourites mode only a starred row requests deletion. The flags are left
                    // unchanged and there is no redraw here, so the row keeps its look until
                    // refresh supplies new data.
                    if (isFavAr[pos]) {
                        onFavouriteDeleteListener.onFavouriteDelete(resultList.get(pos));
                    }
                } else {
                    if (!isFavAr[pos]) {
                        onAddToFavrouritesListener.onAddToFavourites(resultList.get(pos));
                        // The flag is set both in the array and in the caller's list, so a later
                        // refresh that passes the same list keeps the row starred.
                        isFavAr[pos] = !isFavAr[pos];
                        resultIsAddedFavourite.set(pos, true);
                    }

                    notifyDataSetChanged();
                }

            }
        });

        mainClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With four rows, tapping position 2 leaves the flags false, false, true, false.
                // The following redraw then reports that Place through onPlaceSelected.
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
                }
            }
        });


        return vi;
    }

    /**
     * The listener receives the Place when a row outside the favourites state is starred for the
     * first time.
     */
    public interface OnAddToFavouritesListener {
        public void onAddToFavourites(Place selectedPlace);
    }

    /**
     * The listener receives the Place when a starred row is tapped in the favourites state.
     */
    public interface OnFavouriteDeleteListener {
        public void onFavouriteDelete(Place selectedPlace);
    }


}
