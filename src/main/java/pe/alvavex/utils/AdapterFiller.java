package pe.alvavex.utils;

import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.List;

import pe.alvavex.entity.Order;

/**
 * This class has functions that are used to add a bunch of objects to
 * the {@link ArrayAdapter}.
 */

public class AdapterFiller<T> {

	public void fill(ArrayAdapter<T> arrayAdapter, List<T> listItems) {

		// A null adapter or null list leaves the adapter untouched, while an empty list clears it.
		if (listItems != null && arrayAdapter != null) {
			arrayAdapter.clear();

			for (T item : listItems) {
				arrayAdapter.add(item);
			}
		}
	}
	
	public void fillOrderAdapter(ArrayAdapter<Order> arrayAdapter, List<Order> listItems, boolean isEnglish) {

		if (listItems != null && arrayAdapter != null) {
			arrayAdapter.clear();

			// Each Order is modified in place, so the language flag stays on the caller's objects
			// too.
			for (Order item : listItems) {
				if(isEnglish){
					item.setEnglish(1);
				}else{
					item.setEnglish(0);
				}
				arrayAdapter.add(item);
				Log.i("Pending Orders: AdapterFiller: isEnglish: ", "" + item.isEnglish());
			}
		}
	}
}
