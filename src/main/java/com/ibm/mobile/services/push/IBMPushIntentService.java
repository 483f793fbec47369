package com.ibm.mobile.services.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ibm.mobile.services.push.internal.IBMPushUtils;

import org.json.JSONException;

/**
 * Handles a GCM message: while the application listens, it hands the message to IBMPush with the
 * ordered broadcast <package>.C2DM_MESSAGE; otherwise it keeps the message in the preferences,
 * where the next listen() finds it, and shows it in the notification bar.
 */
public class IBMPushIntentService extends IntentService {

	private static volatile boolean appForeground = false;

	public IBMPushIntentService() {
		super("IBMPushIntentService");
	}

	public static void setAppForeground(boolean foreground) {
		appForeground = foreground;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			return;
		}
		InternalPushMessage message = new InternalPushMessage(intent.getExtras());
		if (appForeground) {
			Intent dispatch = new Intent(IBMPushUtils.getIntentPrefix(this) + ".C2DM_MESSAGE");
			dispatch.setPackage(getPackageName());
			dispatch.putExtra("message", message);
			sendOrderedBroadcast(dispatch, null);
			return;
		}
		try {
			getSharedPreferences(IBMPush.PREFS_NAME, Context.MODE_PRIVATE).edit()
					.putString(IBMPush.PREFS_NOTIFICATION_MSG, message.toJson().toString()).commit();
		} catch (JSONException e) {
			IBMPushUtils.error("IBMPushIntentService: cannot keep the message", e);
		}
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		Notification.Builder notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(message.getAlert())
				.setAutoCancel(true);
		if (open != null) {
			notification.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification.build());
	}
}
