/*
 * Builds one text tab for each visible fare inside a horizontal LinearLayout that scrolls. The
 * selection lives on the fare objects. A tap marks only its own fare selected, showSelection
 * repaints every tab from those flags, and the listener hears of the tap after that.
 */
package pe.alvavex.ommm.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import pe.alvavex.fare.ApproximatedFareForType;
import pe.alvavex.ommm.R;

/**
 * A row of tabs, one for each visible cab type; tapping a tab selects it and tells the listener
 * which fare it stands for.
 */
public class SlidingTabTypeCar extends HorizontalScrollView {

	public interface OnClickSliderListener {
		void onClick(ApproximatedFareForType fare);
	}

	private final LinearLayout tabsLayout;
	private OnClickSliderListener onClickSliderListener;
	/**
	 * The full list, hidden fares included, so a tap clears their selection too.
	 */
	private List<ApproximatedFareForType> fares;

	public SlidingTabTypeCar(Context context) {
		this(context, null);
	}

	public SlidingTabTypeCar(Context context, AttributeSet attrs) {
		super(context, attrs);
		tabsLayout = new LinearLayout(context);
		tabsLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsLayout);
	}

	public void setOnClickSliderListener(OnClickSliderListener onClickSliderListener) {
		this.onClickSliderListener = onClickSliderListener;
	}

	/**
	 * Fares must not be null, and each call drops all earlier tabs before it builds new ones.
	 */
	public void setData(List<ApproximatedFareForType> fares) {
		this.fares = fares;
		tabsLayout.removeAllViews();
		for (final ApproximatedFareForType fare : fares) {
			if (!fare.isVisible()) {
				continue;
			}
			TextView tab = new TextView(getContext());
			tab.setText(fare.getDisplayCategoryName());
			tab.setGravity(Gravity.CENTER);
			// 12 dp in pixels: at density 2.0 that is 24 px on the sides and 12 px above and
			// below.
			int padding = (int) (12 * getResources().getDisplayMetrics().density);
			tab.setPadding(padding, padding / 2, padding, padding / 2);
			// The tag links the tab back to its fare for showSelection.
			tab.setTag(fare);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					for (ApproximatedFareForType other : SlidingTabTypeCar.this.fares) {
						other.setSelected(other == fare);
					}
					showSelection();
					if (onClickSliderListener != null) {
						onClickSliderListener.onClick(fare);
					}
				}
			});
			tabsLayout.addView(tab);
		}
		// Shows any fare the list already had selected, since no tap has happened yet.
		showSelection();
	}

	private void showSelection() {
		for (int i = 0; i < tabsLayout.getChildCount(); i++) {
			TextView tab = (TextView) tabsLayout.getChildAt(i);
			boolean selected = ((ApproximatedFareForType) tab.getTag()).isSelected();
			tab.setSelected(selected);
			tab.setBackgroundColor(getResources().getColor(selected ? R.color.orange : R.color.white));
			tab.setTextColor(selected ? Color.WHITE : Color.DKGRAY);
		}
	}
}
