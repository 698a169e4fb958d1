// Stand-in for the Facebook Android SDK 3.x interface com.facebook.model.GraphObject: a Graph API
// answer, as the stand-in Request makes it.
package com.facebook.model;

import org.json.JSONObject;

import java.util.Map;

public interface GraphObject {

    /**
     * The SDK's GraphObject also has getProperty and setProperty.
     */
    Map<String, Object> asMap();

    JSONObject getInnerJSONObject();
}
