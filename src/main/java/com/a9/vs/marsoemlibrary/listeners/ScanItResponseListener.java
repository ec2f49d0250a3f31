/*
 * Callback receiving either a request's JSON response or a ScanItError.
 */
package com.a9.vs.marsoemlibrary.listeners;

import com.a9.vs.marsoemlibrary.model.ScanItError;

import org.json.JSONObject;

public interface ScanItResponseListener {

	void onSuccess(JSONObject response);
	void onFailure(ScanItError error);
}
