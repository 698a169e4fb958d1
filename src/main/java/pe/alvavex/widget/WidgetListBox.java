/*
 * A dropdown-style picker. Tapping the button row toggles a list panel open or shut. Picking an
 * item highlights its row, clears the previous row's highlight, copies the item's text to the
 * center label and closes the panel. isInSelectionMode, current and items are the state shared by
 * both click listeners, and setListItems must run before any item can be picked.
 */
package pe.alvavex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pe.alvavex.R;

public class WidgetListBox extends RelativeLayout{
	private Context ctx;
 	private TextView tv_listbox_center,tv_listbox_top;
    private LinearLayout btn_listbox;
    private RelativeLayout layout_listbox;
    private View view_listbox;
    private ListView list;
    /**
     * Flipped by both click listeners. closeListBox and setActiveState(false) hide the panel
     * without changing this flag.
     */
    private Boolean isInSelectionMode = false;
    /**
     * Adapter position of the selected item, or -1 when nothing is selected. setItemPosition
     * changes it without changing any row's highlight.
     */
    private int current = -1;
    private String items[] = {};
    private RelativeLayout down_arrow;
    private OnUIChangedListener onUIChangedListener;
    /**
     * The arrow turns active before the toggle. Opening shows both the list layout and
     * view_listbox and notifies the UI-change listener; closing only hides them.
     */
    private View.OnClickListener selectClick = new View.OnClickListener()
    {
    	@Override
    	public void onClick(View v)
    	{
    		Log.d("DestinationActivity:", "Clicked");
    		setActiveState(true); 
    		isInSelectionMode = !isInSelectionMode;
        	if(isInSelectionMode)
        	{
        		layout_listbox.setVisibility(View.VISIBLE);
        		view_listbox.setVisibility(View.VISIBLE);
        		if(onUIChangedListener!=null)
        		{
        			onUIChangedListener.onUIChanged();
        		}
        	}
        	else
        	{
        		closeListBox();
        	}
    		
    	}
    };
    private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id)
		{
        	// getChildAt uses the index among visible rows, so the adapter position is offset by
        	// the first visible position. A row that is off screen gives null and is skipped.
        	if(current != -1)
        	{
        		View prev;
	        	// The previous row is found through the visible-row index.
	        	prev=list.getChildAt(current - list.getFirstVisiblePosition());
	        	if(prev != null)
	        	{
	        		prev.findViewById(R.id.topLayout).setBackgroundResource(R.drawable.car_bg_not_selected);
	        		((TextView) prev.findViewById(R.id.tv_item_selection)).setTextColor(prev.getContext().getResources().getColor(R.color.color_tv_not_selected));
	        	}
        	}
        	
        	view.findViewById(R.id.topLayout).setBackgroundResource(R.drawable.car_bg_selected);
        	((TextView) view.findViewById(R.id.tv_item_selection)).setTextColor(view.getContext().getResources().getColor(R.color.color_tv_selected));
        	
        	current = position;
		
        	// position indexes items, which is the same array setListItems gave the adapter.
        	tv_listbox_center.setText(items[position]);
        	// The panel was open for the tap, so this flips the flag back to closed before the
        	// panel is hidden.
        	isInSelectionMode = !isInSelectionMode;
        	closeListBox();
		}
    };
    
	public WidgetListBox(Context context, AttributeSet attrs) {
		super(context, attrs);	
		ctx = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Passing this as root attaches the inflated layout, so the lookups below find views
        // inside this widget.
        View layoutView = layoutInflater.inflate(R.layout.widget_listbox, this);
        tv_listbox_center = (TextView) layoutView.findViewById(R.id.tv_listbox_center);
        tv_listbox_top = (TextView)layoutView.findViewById(R.id.tv_listbox_top);
    	tv_listbox_center.setTextColor(getContext().getResources().getColor(android.R.color.black));
	    btn_listbox = (LinearLayout) layoutView.findViewById(R.id.btn_listbox);
	    layout_listbox = (RelativeLayout)layoutView.findViewById(R.id.listLayout);
	    view_listbox = layoutView.findViewById(R.id.view_listbox);
	    list = (ListView)layoutView.findViewById(R.id.listView);
	    down_arrow = (RelativeLayout)layoutView.findViewById(R.id.down_arrow);
	    btn_listbox.setOnClickListener(selectClick);
	}
	public void setListenerToUIChanges(OnUIChangedListener onUIChangedListener)
	{
		this.onUIChangedListener=onUIChangedListener;
	}
	public interface OnUIChangedListener{
		void onUIChanged();
	}
	public void setTextView(String text,String txtTop,int image)
	{
		tv_listbox_center.setText(text);
		tv_listbox_top.setText(txtTop);
		tv_listbox_center.setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0);
	}
	/**
	 * Replaces both the array and the adapter. current is left as it is.
	 */
	public void setListItems(String listItems[])
	{
		items=listItems;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,R.layout.list_item,R.id.tv_item_selection,items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(listListener);
	}
	
	public int getItemPosition()
	{
		return current;
	}
	public void setItemPosition(int position)
	{
		current=position;
	}
	
	public String getTextCenter()
	{
		return tv_listbox_center.getText().toString();
	}
	/**
	 * true only turns the arrow orange. false restores the plain arrow and also hides the panel.
	 */
	public void setActiveState(boolean val)
	{
		if(val)
		{
			down_arrow.setBackgroundResource(R.drawable.orange_btn);
		}
		else
		{
			down_arrow.setBackgroundResource(R.drawable.searchbox_right);
			closeListBox();
		}
	}
	/**
	 * Hides the list and view_listbox with GONE, so they take no space while closed.
	 */
	public void closeListBox()
	{
		layout_listbox.setVisibility(View.GONE);
		view_listbox.setVisibility(View.GONE);
	}
}
