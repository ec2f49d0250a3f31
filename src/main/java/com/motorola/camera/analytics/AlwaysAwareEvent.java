/*
 * Reports an object-detection analytics event. addData copies each field of the AlwaysAwareData
 * passed as extra data into the predata bundle under the short keys declared here. The event type
 * is OBJECT_DETECTION and the version string is "1.5".
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.analytics.Attributes.BooleanAttribute;
import com.motorola.camera.analytics.Attributes.IntegerAttribute;
import com.motorola.camera.analytics.Attributes.LongAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;

public class AlwaysAwareEvent extends LogEvent {

  static final iAttribute<Long> SCAN_DURATION = new LongAttribute("SCNTME");
  static final iAttribute<Integer> OBJECT_TYPE = new IntegerAttribute("TYPE");
  static final iAttribute<Integer> ACTION = new IntegerAttribute("ACTION");
  static final iAttribute<Integer> SCAN_RESULT = new IntegerAttribute("SCNRST");
  static final iAttribute<Long> NUM_FIELDS = new LongAttribute("FLDS");
  static final iAttribute<Long> TIME_AT_DETECTION = new LongAttribute("EVTTME");
  /**
   * The second argument, -1, matches the default of AlwaysAwareData.amazonResults.
   */
  static final iAttribute<Integer> AMAZON_RESULTS = new IntegerAttribute("AMZRST",
          -1);
  static final iAttribute<Integer> AMAZON_ENABLED = new IntegerAttribute("AMZENABL");
  static final iAttribute<Integer> NETWORK_TYPE = new IntegerAttribute("NETTYPE");
  static final iAttribute<Integer> NETWORK_SUBTYPE = new IntegerAttribute("NETSUB");
  static final iAttribute<Boolean> GEO_AVAILABLE = new BooleanAttribute("GEO");

  /**
   * getEventVersion reports this version string with every event of this type.
   */
  private final static String EVENT_VERSION = "1.5";

  @Override
  AnalyticsService.EventType getEventType() {
    return AnalyticsService.EventType.OBJECT_DETECTION;
  }

  @Override
  void addData(SynchronizedBundle synchronizedBundle, Bundle predataBundle, Object extraData) {
    // extraData must be an AlwaysAwareData, or the cast throws a ClassCastException.
    final AlwaysAwareData mDetection = (AlwaysAwareData) extraData;

    SCAN_DURATION.record(predataBundle, mDetection.scanTime);
    OBJECT_TYPE.record(predataBundle, mDetection.getType());
    ACTION.record(predataBundle, mDetection.action);
    SCAN_RESULT.record(predataBundle, mDetection.scanSuccess);
    NUM_FIELDS.record(predataBundle, mDetection.totFields);
    // CAMERA_USED is not declared in this class and is inherited from LogEvent. It records the
    // "false", "true" or "ext" string set by setCameraUsed.
    CAMERA_USED.record(predataBundle, mDetection.getCameraUsed());
    TIME_AT_DETECTION.record(predataBundle, mDetection.detectionTime);
    AMAZON_RESULTS.record(predataBundle, mDetection.amazonResults);
    AMAZON_ENABLED.record(predataBundle, mDetection.amazonEnabled);
    NETWORK_TYPE.record(predataBundle, mDetection.networkType);
    NETWORK_SUBTYPE.record(predataBundle, mDetection.networkSubtype);
    GEO_AVAILABLE.record(predataBundle, mDetection.geoAvailable);

    // In debug builds the whole bundle is logged after all attributes are recorded, so the log
    // shows exactly what will be sent.
    if (Util.DEBUG) {
      Log.d(TAG, "Always Aware Event checkin: " + predataBundle.toString());
    }
  }

  @Override
  String getEventVersion() {
    return EVENT_VERSION;
  }
}
