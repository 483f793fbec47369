package com.ibm.mobile.services.push.wakeful;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ibm.mobile.services.core.IBMBaaS;
import com.ibm.mobile.services.push.IBMPushBroadcastReceiver;
import com.ibm.mobile.services.push.internal.IBMPushUtils;

/**
 * This class is used to set a repeating alarm that broadcasts to the IBMPushBroadcastReceiver
 *
 */
public class AlarmReceiver {

	public static final String ALARM_ACTION = "AlarmAction";
	private PendingIntent alarmIntent;
	private AlarmManager alarmMgr;

	/**
	 * Sets the alarm that will fire every 30 minutes 
	 * @param context a Context object
	 */
	public void setAlarm(Context context) {
		
		IBMPushUtils.entering("AlarmReceiver.setAlarm");

		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent();
		i.setClass(context, IBMPushBroadcastReceiver.class);
		i.setPackage(context.getPackageName());
		i.putExtra("APPLICATION_ID", IBMBaaS.getApplicationId());
		i.setAction(ALARM_ACTION);
		// Request code 0 with FLAG_UPDATE_CURRENT matches the earlier PendingIntent, so calling
		// again updates its extras and replaces the alarm rather than adding one.
		alarmIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		IBMPushUtils.dumpIntent(i);
		
		// The first trigger is 30 minutes after boot, not from now, so it fires at once on a
		// device that has been up longer.
		alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, AlarmManager.INTERVAL_HALF_HOUR,
				AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);

		IBMPushUtils.exiting("AlarmReceiver.setAlarm");
	}
}
