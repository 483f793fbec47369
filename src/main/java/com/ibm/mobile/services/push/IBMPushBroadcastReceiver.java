package com.ibm.mobile.services.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ibm.mobile.services.push.internal.IBMPushUtils;
import com.ibm.mobile.services.push.metrics.Manager;
import com.ibm.mobile.services.push.wakeful.AlarmReceiver;

/**
 * Receives GCM's messages (com.google.android.c2dm.intent.RECEIVE), which IBMPushIntentService
 * handles, and the metrics alarm, which sends the recorded metrics.
 */
public class IBMPushBroadcastReceiver extends BroadcastReceiver {

	static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		IBMPushUtils.dumpIntent(intent);
		if (AlarmReceiver.ALARM_ACTION.equals(intent.getAction())) {
			try {
				Manager.sendAllStats(context, intent.getStringExtra("APPLICATION_ID"));
			} catch (RuntimeException e) {
				// IBMPush is not initialized in this process: the metrics wait for the next alarm.
				IBMPushUtils.error("IBMPushBroadcastReceiver: metrics not sent", e);
			}
		} else if (GCM_RECEIVE.equals(intent.getAction())) {
			Intent handle = new Intent(context, IBMPushIntentService.class);
			if (intent.getExtras() != null) {
				handle.putExtras(intent.getExtras());
			}
			context.startService(handle);
		}
	}
}
