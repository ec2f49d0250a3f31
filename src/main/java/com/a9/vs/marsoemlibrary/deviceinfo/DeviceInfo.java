/*
 * Holds one process-wide record of the host app and device (app version name, a device id from
 * shared preferences, OS release, model and package name) and turns it into a JSON object.
 * init(Context) stores the context and fills every field, so it must run before the getters return
 * anything useful. getClientVersion looks up the version lazily and needs that stored context.
 * getDeviceInfoAsJSON reads the same getters and adds the fixed library version.
 */
package com.a9.vs.marsoemlibrary.deviceinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.a9.vs.marsoemlibrary.util.SharedPreferencesUtil;

import org.json.JSONObject;

public class DeviceInfo {

	private static final String TAG = "DeviceInfo";

	private static final String ANDROID_PREFIX = "Android - ";

	private String clientVersion;
	private String clientDeviceId;
	private String clientDevice;
	private String deviceVersion;
	private String packageName;

	private Context context;

	/**
	 * The instance is created eagerly, so the null check in getInstance only matters if this field
	 * is ever cleared.
	 */
	private static DeviceInfo instance = new DeviceInfo();

	public static synchronized DeviceInfo getInstance() {
		if (instance == null) {
			instance = new DeviceInfo();
		}
		return instance;
	}

	public String getClientVersion() {
		if (clientVersion == null) {
			readClientVersion();
		}
		return clientVersion;
	}

	/**
	 * Uses the context stored by init. Falls back to "1.0" when the package manager cannot find
	 * this app's own package name.
	 */
	private void readClientVersion() {
		try {
			clientVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			clientVersion = "1.0";
		}
	}

	public String getClientLibVersion() {
		return "1.2";
	}

	public String getDeviceVersion() {
		return deviceVersion;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClientDeviceId() {
		return clientDeviceId;
	}

	public String getClientDevice() {
		return clientDevice;
	}

	public void setClientVersion(String ver) {
		this.clientVersion = ver;
	}

	public void setDeviceVersion(String ver) {
		this.deviceVersion = ver;
	}

	public void setClientDeviceId(String id) {
		this.clientDeviceId = id;
	}

	public void setClientDevice(String device) {
		this.clientDevice = device;
	}

	public void setPackageName(String packageName)  {
		this.packageName = packageName;
	}

	public void init(Context context) {
		this.context = context;
		// Going through getClientVersion keeps any version already set with setClientVersion.
		// Otherwise it reads the version from the package manager, which works now that the
		// context is set.
		setClientVersion(getClientVersion());
		setClientDeviceId(SharedPreferencesUtil.getInstance().getDeviceIdFromApplicationContext(context));
		setDeviceVersion(Build.VERSION.RELEASE);
		setClientDevice(ANDROID_PREFIX + Build.MODEL);
		setPackageName(context.getPackageName());
	}

	private static final String FIELD_CLIENT_VERSION = "clientVersion";
	private static final String FIELD_CLIENT_DEVICE_ID = "clientDeviceId";
	private static final String FIELD_CLIENT_DEVICE = "clientDevice";
	private static final String FIELD_CLIENT_DEVICE_VERSION = "clientDeviceVersion";
	private static final String FIELD_CLIENT_PACKAGE_NAME = "clientApplicationIdentifier";
	private static final String FIELD_LIBRARY_VERSION = "libraryVersion";

	/**
	 * If any put throws, for example when the version lookup runs before init, the partly filled
	 * object is dropped and an empty one is returned, so callers never get null.
	 */
	public JSONObject getDeviceInfoAsJSON() {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put(FIELD_CLIENT_VERSION, getClientVersion());
			jsonObject.put(FIELD_CLIENT_DEVICE_ID, getClientDeviceId());
			jsonObject.put(FIELD_CLIENT_DEVICE, getClientDevice());
			jsonObject.put(FIELD_CLIENT_DEVICE_VERSION, getDeviceVersion());
			jsonObject.put(FIELD_CLIENT_PACKAGE_NAME, getPackageName());
			jsonObject.put(FIELD_LIBRARY_VERSION, getClientLibVersion());
		} catch (Exception e) {
			Log.e(TAG, "Create JSON object error: ", e);
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}

}
