// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: with() only keeps the kits
// it is given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {

	private static Fabric singleton;

	private final List<Kit> kits;

	private Fabric(Kit... kits) {
		this.kits = Collections.unmodifiableList(new ArrayList<Kit>(Arrays.asList(kits)));
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		// Replaced on each call; Fabric keeps the first.
		singleton = new Fabric(kits);
		return singleton;
	}

	public List<Kit> getKits() {
		return kits;
	}
}
