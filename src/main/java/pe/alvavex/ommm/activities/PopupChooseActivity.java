/*
 * A single-choice popup list. The caller passes a string ArrayList under ITEMS, and each entry
 * becomes one row. Tapping a row highlights it, returns that row's text under ITEM with RESULT_OK,
 * and finishes. Tapping the close area finishes without setting a result, so the caller receives
 * RESULT_CANCELED.
 */
package pe.alvavex.ommm.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pe.alvavex.ommm.R;

public class PopupChooseActivity extends Activity {

    public static final String ITEM = "item";
    public static final String ITEMS = "items";
    private ListView itemsListView;
    private String[] itemsAr = new String[]{};
    private ArrayList<String> items = new ArrayList<String>();
    /**
     * Holds the position of the highlighted row, or -1 when none is highlighted.
     */
    private int current = -1;

    private AdapterView.OnItemClickListener itemListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Resets the previously highlighted row's marker and text colour before the tapped row
            // is highlighted.
            if (current != -1) {
                View lastSelected = itemsListView.getChildAt(current);
                lastSelected.findViewById(R.id.layout_selected).setVisibility(View.GONE);
                ((TextView) lastSelected.findViewById(R.id.tv_name_selection)).setTextColor(lastSelected.getContext().getResources().getColor(R.color.color_tv_city_not_selected));

            }
            view.findViewById(R.id.layout_selected).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_name_selection)).setTextColor(view.getContext().getResources().getColor(R.color.color_tv_city_selected));
            current = position;
            Intent intentResult = new Intent();
            // itemsAr backs the adapter in the same order as the rows, so the click position picks
            // the matching text.
            intentResult.putExtra(ITEM, itemsAr[position]);
            setResult(RESULT_OK, intentResult);
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.popup_choose);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
        // The ITEMS extra is required, because toArray is called on the list without a null check.
        items = getIntent().getStringArrayListExtra(ITEMS);
        itemsAr = items.toArray(new String[items.size()]);
        findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        itemsListView = (ListView) findViewById(R.id.itemsList);
        // Each row uses list_item_popup_choose and puts its text in tv_name_selection, the same
        // view the click listener recolours.
        ArrayAdapter<String> adapterCity = new ArrayAdapter<String>(this, R.layout.list_item_popup_choose, R.id.tv_name_selection, itemsAr);
        itemsListView.setAdapter(adapterCity);
        itemsListView.setOnItemClickListener(itemListListener);
    }

}
