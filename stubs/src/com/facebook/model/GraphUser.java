// Stand-in for the Facebook SDK's GraphUser: the signed-in user's profile as JSON.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {
    JSONObject getInnerJSONObject();
}
