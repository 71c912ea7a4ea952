/*
 * Keeps camera and microphone capture running as a foreground service while a LiveActivity sends,
 * and shows a notification that reopens the activity or stops sending. The activity calls start(),
 * which stores the activity and session tag in static fields and then starts the service.
 * onStartCommand checks the intent against those fields, takes ownership, goes foreground and
 * reports back through serviceReady or serviceFailed. published() switches the notification to its
 * streaming text, stop() or the notification's stop action ends the service, and onDestroy reports
 * serviceEnded. The session tag is matched at every step, so intents left over from an older
 * session are ignored.
 */
package com.garvidex.studio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.lang.ref.WeakReference;

public final class LiveSendService extends Service {
  static final String START = "com.garvidex.studio.LIVE_START";
  static final String STOP = "com.garvidex.studio.LIVE_STOP";
  static final String CHANNEL = "live_camera_microphone";
  static final int ID = 2401;
  /**
   * Handoff slots written by start() before the service exists; onStartCommand reads them because
   * an intent cannot carry the activity itself. Weak references keep the service from holding the
   * activity alive.
   */
  static WeakReference<LiveActivity> prepared = new WeakReference<LiveActivity>(null);
  static String preparedTag;
  /**
   * Set in onCreate so the static published() can reach the live instance; onDestroy clears it
   * only while it still points at that instance.
   */
  static WeakReference<LiveSendService> running = new WeakReference<LiveSendService>(null);
  WeakReference<LiveActivity> owner = new WeakReference<LiveActivity>(null);
  String tag;
  /**
   * Becomes true only after startForeground succeeds; published() will not repost the notification
   * before then.
   */
  boolean foreground;
  /**
   * Returns false when the app's notifications are off or this channel's importance is NONE. A
   * channel that does not exist yet counts as usable because onCreate creates it.
   */
  static boolean canKeep(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    if (manager == null || !manager.areNotificationsEnabled()) return false;
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  static void start(LiveActivity activity, String sessionTag) {
    prepared = new WeakReference<LiveActivity>(activity);
    preparedTag = sessionTag;
    activity.startForegroundService(new Intent(activity, LiveSendService.class)
        .setAction(START).putExtra("sessionTag", sessionTag));
  }

  static void stop(LiveActivity activity, String sessionTag) {
    // Acts only when both the activity and the tag match the latest start(), so a late call from
    // an older session cannot stop a newer one.
    if (sessionTag == null || prepared.get() != activity || !sessionTag.equals(preparedTag)) return;
    prepared.clear();
    preparedTag = null;
    activity.stopService(new Intent(activity, LiveSendService.class));
  }

  static void stopCurrent(String reason) {
    LiveActivity activity = prepared.get();
    if (activity != null) activity.close(reason);
  }

  /**
   * Reposts under the same ID with the streaming title, only for a running, foreground service
   * owned by this activity with this tag.
   */
  static void published(LiveActivity activity, String sessionTag) {
    LiveSendService service = running.get();
    if (service != null && service.foreground && service.owner.get() == activity
        && sessionTag != null && sessionTag.equals(service.tag)) {
      NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
      manager.notify(ID, service.notification(true));
    }
  }

  @Override public void onCreate() {
    super.onCreate();
    running = new WeakReference<LiveSendService>(this);
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Runs on every create. When the channel ID already exists, Android keeps the importance the
    // user chose.
    NotificationChannel channel = new NotificationChannel(CHANNEL, "手机机位发送",
        NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("仅在手动开始发送后保持机位，停止后移除通知");
    manager.createNotificationChannel(channel);
  }

  Notification notification(boolean streaming) {
    // Request codes ID and ID + 1 keep the two PendingIntents distinct. FLAG_UPDATE_CURRENT
    // refreshes the stop intent's extra, so it carries the current tag.
    PendingIntent open = PendingIntent.getActivity(this, ID,
        new Intent(this, LiveActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stop = PendingIntent.getService(this, ID + 1,
        new Intent(this, LiveSendService.class).setAction(STOP).putExtra("sessionTag", tag),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_camera)
        .setContentTitle(streaming ? "手机音画正在发送" : "正在准备手机音画")
        .setContentText("切换应用可继续；点此返回工具，或点停止发送")
        .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_SERVICE)
        .addAction(new Notification.Action.Builder(
            android.R.drawable.ic_menu_close_clear_cancel, "停止发送", stop).build());
    // On API 31 and above the notification is shown at once instead of after the system's usual
    // delay.
    if (Build.VERSION.SDK_INT >= 31) builder.setForegroundServiceBehavior(
        Notification.FOREGROUND_SERVICE_IMMEDIATE);
    return builder.build();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent means a restart with no request behind it, so the service stops.
    if (intent == null) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    String sessionTag = intent.getStringExtra("sessionTag");
    if (STOP.equals(intent.getAction())) {
      // A stop matching the current tag closes the activity and removes the notification. A stop
      // arriving while no session is held ends only its own start, and a stale stop for an older
      // tag is ignored while the current session continues.
      if (sessionTag != null && sessionTag.equals(tag)) {
        LiveActivity activity = owner.get();
        if (activity != null) activity.close("已从通知停止发送");
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
      } else if (tag == null) stopSelf(startId);
      return START_NOT_STICKY;
    }
    LiveActivity activity = prepared.get();
    // A start needs the START action, a live prepared activity, a tag equal to preparedTag, and
    // the activity's own confirmation. Otherwise only this startId is stopped.
    if (!START.equals(intent.getAction()) || activity == null || sessionTag == null
        || !sessionTag.equals(preparedTag) || !activity.canStartService(sessionTag)) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    // Owner and tag are set before going foreground so the stop intent built by notification()
    // already carries this tag.
    owner = new WeakReference<LiveActivity>(activity);
    tag = sessionTag;
    try {
      // Throwing sends disabled notifications down the same failure path as a refused
      // startForeground.
      if (!canKeep(this)) throw new IllegalStateException("notification disabled");
      if (Build.VERSION.SDK_INT >= 30) {
        // On API 30 and above the camera and microphone foreground types are declared with the
        // call.
        startForeground(ID, notification(false),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      } else {
        startForeground(ID, notification(false));
      }
      foreground = true;
      activity.serviceReady(tag);
    } catch (RuntimeException foregroundFailure) {
      activity.serviceFailed(tag);
      stopSelf(startId);
    }
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Swiping the task away closes the owning activity and ends the service.
   */
  @Override public void onTaskRemoved(Intent rootIntent) {
    LiveActivity activity = owner.get();
    if (activity != null) activity.close("已关闭任务，停止发送");
    stopSelf();
  }

  @Override public void onDestroy() {
    foreground = false;
    stopForeground(STOP_FOREGROUND_REMOVE);
    if (running.get() == this) running.clear();
    LiveActivity activity = owner.get();
    // Reports the tag this instance held, so the activity learns which session ended.
    if (activity != null) activity.serviceEnded(tag);
    owner.clear();
    super.onDestroy();
  }
}
