/*
 * POST request that sends a barcode as a multipart form, together with its type and the
 * device-info JSON as query metadata. The base class then sends that entity as the body in place
 * of the JSON request.
 */
package com.a9.vs.marsoemlibrary.model;

import com.a9.vs.marsoemlibrary.deviceinfo.DeviceInfo;
import com.android.volley.Response;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

public class ScanItBarcodeDecodeRequest extends ScanItJSONRequest {

	private static final String FIELD_BARCODE = "barcode";
	private static final String FIELD_BARCODE_TYPE = "barcodeType";

	public ScanItBarcodeDecodeRequest(String barcode, String barcodeType, String url, JSONObject jsonRequest,
												Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, jsonRequest, listener, errorListener);

		// With a null barcode no entity is set, so the base class sends jsonRequest as the body
		// instead.
		if (barcode != null) {
			addMultipartEntity(barcode, barcodeType);
		}
	}

	private void addMultipartEntity(String barcode, String barcodeType) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		try {
			builder.addTextBody(FIELD_BARCODE, barcode);
			builder.addTextBody(FIELD_BARCODE_TYPE, barcodeType);
			builder.addTextBody(FIELD_QUERY_METADATA, DeviceInfo.getInstance().getDeviceInfoAsJSON().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		entity = builder.build();
	}

}
