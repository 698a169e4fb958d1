// Stand-in for Google Play services maps v2 SupportMapFragment (com.google.android.gms.maps), which
// no registry serves: a support-library Fragment whose view draws nothing (an empty FrameLayout) and
// whose getMap() returns one stand-in GoogleMap for the fragment's life, also before the view exists.
// Subclasses may override onCreateView and wrap the view it returns.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public GoogleMap getMap() {
		// The library returns null before the view exists.
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
