/*
 * Records push metrics in the local database and posts them in one batch to the push service.
 * addMetric stores one row per call with the current time. sendAllStats reads every stored row,
 * turns the rows into a single JSON object and sends it as a POST through IBMPushInvoker; the rows
 * are deleted only when the listener reports success. addMetric and sendAllStats both lock on the
 * Manager class, so a metric is never recorded while a batch is being read and its request
 * started. Each call opens its own MetricsDataAccess and closes it before returning.
 */
package com.ibm.mobile.services.push.metrics;

import android.content.Context;
import android.util.Log;

import com.ibm.mobile.services.core.IBMBaaS;
import com.ibm.mobile.services.push.IBMPushException;
import com.ibm.mobile.services.push.IBMPushResponseListener;
import com.ibm.mobile.services.push.db.MetricsDataAccess;
import com.ibm.mobile.services.push.internal.IBMPushInvoker;
import com.ibm.mobile.services.push.internal.IBMPushUrlBuilder;
import com.ibm.mobile.services.push.internal.IBMPushUtils;
import com.ibm.mobile.services.push.utils.ISO8601;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MetricManager records basic metrics and dispatches them to the push
 * service.
 */
public class Manager {
  private static final String TAG = "MetricsManager";

  /**
   * Method that iterates over recorded metrics and sends them as a batch
   * 
   * @param context
   * @param applicationId
   */
  public static void sendAllStats(final Context context, final String applicationId) {

    synchronized (Manager.class) {
      Log.d(TAG, "Trying to send metrics");
      final MetricsDataAccess statsEntity = new MetricsDataAccess(context);
      statsEntity.open();
      // Null when the read fails and empty when no rows exist; both cases go to the no-metrics
      // branch below.
      ArrayList<Metric> statsList = statsEntity.getAllMetrics();

      // This address is only written to the log; the request itself goes to the path from
      // IBMPushUrlBuilder.
      String url = makeMetricURL(context, applicationId);
      Log.d(TAG, "Metric Url : " + url);

      if (statsList != null && statsList.size() > 0) {
        JSONObject metricJson = createMetricsJSONObject(context, statsList);

        // A null object means building the JSON failed, so nothing is sent and the rows stay for a
        // later call.
        if (metricJson != null) {
          Log.i(TAG, "Sending the following metrics json: " + metricJson.toString());
          IBMPushUrlBuilder urlBuilder = new IBMPushUrlBuilder(applicationId);
          // The chain sets POST, the JSON content-type header, the metrics path for the device id
          // kept in shared preferences, the body and then the listener; execute sends the request.
          IBMPushInvoker.newInstance().setMethod(IBMPushInvoker.PushInvokerMethod.POST).addHeaders()
              .setResourcePath(urlBuilder.getMetricsUrl(IBMPushUtils.getContentFromSharedPreferences(context, applicationId, "deviceId"))).setContent(metricJson)
              .setResponseListener(new IBMPushResponseListener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                  // statsEntity is closed by now: the rows are removed through a database of their own.
                  removeAllMetrics(context);
                  Log.i(TAG, "metrics sent successfully");
                  Log.d("success", "");
                }

                @Override
                public void onFailure(IBMPushException exception) {
                  // On failure the rows are kept, so the next sendAllStats call sends them again
                  // along with any newer ones.
                  IBMPushUtils.error("Failed to send metric " + exception.getMessage());
                }

              }).execute();
        }
      } else {
        Log.d(TAG, "No Metrics to send.");
      }
      // Runs after execute returns, whether or not anything was sent.
      statsEntity.close();
    }
  }

  /**
   * Create Url which will send the metric data
   * 
   * @param context
   * @param applicationId
   * @return
   */
  private static String makeMetricURL(Context context, final String applicationId) {
    return "http://sdk.api.xtify.com/2.0/metrics/user/" + IBMPushUtils.getContentFromSharedPreferences(context, applicationId, "deviceId");
  }

  /**
   * Remove stored metrics data
   * 
   * @param context
   */
  public static void removeAllMetrics(Context context) {
    // Unlike addMetric and sendAllStats, this method takes no lock on the Manager class.
    final MetricsDataAccess statsEntity = new MetricsDataAccess(context);
    statsEntity.open();

    statsEntity.removeAllMetrics();

    statsEntity.close();
  }

  /**
   * Adds a metric to the database
   * 
   * @param context
   * @param ma
   * @param value
   */
  public static void addMetric(Context context, MetricAction ma, String value) {
    synchronized (Manager.class) {
      Log.d(TAG, "***~~~ Adding metric with this action = " + ma.getMetricName() + ", and this value = " + value);
      // Add the metric to the db
      final MetricsDataAccess statsEntity = new MetricsDataAccess(context);
      statsEntity.open();

      // The time is taken here, when the metric is recorded, not when it is sent.
      statsEntity.addMetric(ma.getMetricName(), value, new Date());

      statsEntity.close();
    }

  }

  /**
   * Builds, for example, {"appKey": id, "events": [{"action": a, "value": v, "timeStamp": t},
   * ...]}, with one event per stored metric in the order the rows were read.
   */
  private static JSONObject createMetricsJSONObject(Context context, ArrayList<Metric> statsList) {
    JSONObject statsJSON = null;
    try {
      statsJSON = new JSONObject();
      // The key comes from IBMBaaS, not from the applicationId passed to sendAllStats.
      statsJSON.put("appKey", IBMBaaS.getApplicationId());
      JSONArray event = new JSONArray();

      Iterator<Metric> iter = statsList.iterator();
      while (iter.hasNext()) {
        Metric stat = iter.next();
        JSONObject obj = new JSONObject();
        obj.put("action", stat.getAction());
        obj.put("value", stat.getValue());
        obj.put("timeStamp", ISO8601.toString(stat.getTimeStamp()));

        event.put(obj);
      }
      statsJSON.put("events", event);

    } catch (Exception ex) {
      Log.e("", "error in stats Json", ex);
      // Any exception while building discards the partial object and returns null, which makes
      // sendAllStats skip the send.
      statsJSON = null;
    }

    return statsJSON;

  }
}
