/*
 * Callback pair reporting whether library initialization succeeded or failed.
 */
package com.a9.vs.marsoemlibrary.listeners;

public interface ScanItInitListener {

	void onInitSuccess();
	void onInitFailure();
}
