/*
 * Manages one ongoing status-bar notification that opens a given activity when tapped and
 * broadcasts "action_close_app" when swiped away. Its id is the string hash of the app version,
 * library version and app-name resource id, so it stays the same for every instance in one build.
 * The notification is built and posted in the constructor only when requested, or later through
 * enableServiceRunningNotification. updateIcon rebuilds or edits it, and a lifecycle callback
 * cancels it whenever any activity is destroyed.
 */
package de.syralio.assist.io.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import de.syralio.assist.R;

public class TelolibNotifications {
  private static final int DEFAULT_ICON = R.drawable.notification_icon;

  private Context context;
  private int notificationIcon;
  private Class activityClass;
  private Notification notificationBarNotification;
  private NotificationManager notificationManager;
  /**
   * The constructor replaces this starting value with the computed hash.
   */
  private int NOTIFICATION_BAR_NOTIFICATION_ID = 2703;
  /**
   * This stays null until the notification is first built. On M and later, updateIcon uses that
   * null to tell that there is nothing to rebuild.
   */
  private NotificationCompat.Builder notificationBuilder = null;

  public TelolibNotifications(Class activityClass, Application application) {
    this(activityClass, application, false);
  }


  public TelolibNotifications(Class activityClass, Application application, boolean serviceRunningNotification) {
    // Uses DEFAULT_ICON. The icon is stored only when the notification is enabled in the
    // constructor.
    this(activityClass, application, serviceRunningNotification, DEFAULT_ICON);
  }

  /**
   * Unlike the constructor path, this sets neither the LED fields nor notificationIcon. The build
   * therefore uses whatever icon was stored before; if none was stored, the field is 0, which
   * fails the resource check and falls back to DEFAULT_ICON.
   */
  public void enableServiceRunningNotification(){
    buildNotificationBarNotification();
    startNotificationBarNotification();
  }

  public TelolibNotifications(Class activityClass, Application application, boolean serviceRunningNotification, int notificationIcon) {
    context = application.getApplicationContext();
    this.activityClass = activityClass;
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    //HashCode of the app version + library version + the app name resource id
    SyralioAppVersion syralioAppVersion = new SyralioAppVersion(context);
    // hashCode needs an object here, so the sum is a String concatenation and the id is that
    // string's hash.
    NOTIFICATION_BAR_NOTIFICATION_ID = (syralioAppVersion.getAppVersion() + syralioAppVersion.getLibraryVersion() + R.string.app_name).hashCode();

    if (serviceRunningNotification) {
      this.notificationIcon = notificationIcon;
      buildNotificationBarNotification();
      // The LED fields are written to the already-built Notification, so they must come after
      // build and before notify.
      initLedNotification();
      startNotificationBarNotification();
    }

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
      initLifeCycleListener(application);
    }
  }


  private void startNotificationBarNotification() {
    if(notificationBarNotification != null) {
      // Posting with the same id replaces an existing notification instead of adding a second one.
      notificationManager.notify(NOTIFICATION_BAR_NOTIFICATION_ID, notificationBarNotification);
    }
  }

  private void initLedNotification() {
    if(notificationBarNotification != null) {
      notificationBarNotification.ledARGB = Color.argb(255, 23, 189, 230);
      // This assignment replaces any other flags with FLAG_SHOW_LIGHTS alone.
      notificationBarNotification.flags = Notification.FLAG_SHOW_LIGHTS;
      // The light stays on for 2000 ms and off for 100 ms in each cycle.
      notificationBarNotification.ledOnMS = 2000;
      notificationBarNotification.ledOffMS = 100;
    }
  }

  private void initNotificationBarNotification() {
    Intent killIntent = new Intent("action_close_app");
    // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 for this action
    // before making a new one.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, killIntent, PendingIntent.FLAG_CANCEL_CURRENT);

    Intent notificationIntent = new Intent(context, activityClass);
    // SINGLE_TOP together with CLEAR_TOP brings an existing instance of the activity forward
    // instead of stacking a new one.
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    int useIcon = DEFAULT_ICON;
    // The stored icon is used only if it loads as a drawable and decodes to a bitmap. Otherwise,
    // including the unset value 0, DEFAULT_ICON is used.
    if(isResourceIdInResources(notificationIcon)) { useIcon = notificationIcon; }

    notificationBuilder = new NotificationCompat.Builder(context)
        .setSmallIcon(useIcon)
        .setContentTitle("ASSIST locating service running")
        .setContentText("Tap opens app \nSwipe closes app")

        .setContentIntent(activityPendingIntent)
        .setDeleteIntent(pendingIntent);
  }


  private void buildNotificationBarNotification(){
    initNotificationBarNotification();
    // Each call builds a new builder, so any icon set earlier through setSmallIcon is lost.
    notificationBarNotification = notificationBuilder.build();
  }

  private boolean isResourceIdInResources(int notificationIcon) {
    boolean has = false;
    try {
      // getDrawable throws NotFoundException for an unknown id. Both catch branches result in
      // false.
      context.getResources().getDrawable(notificationIcon);
      if (BitmapFactory.decodeResource(context.getResources(), notificationIcon) != null) {
        has = true;
      }
    } catch (Resources.NotFoundException resourceNotFoundException) {
      has = false;
    } catch (Exception exception) {
      has = false;
    }
    return has;
  }


  public void updateIcon(int icon) {
    // Below M the icon field is changed in place but not reposted, so the visible icon changes
    // only on the next notify. Without the service notification there is nothing to change.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      if (notificationBarNotification != null) notificationBarNotification.icon = icon;
    } else if(notificationBuilder != null) {
      // Rebuilding the builder resets the icon to the stored one, and setSmallIcon then overrides
      // it. The LED fields are applied again because build returns a new Notification.
      initNotificationBarNotification();
      notificationBuilder.setSmallIcon(icon);
      notificationBarNotification = notificationBuilder.build();
      initLedNotification();
      notificationManager.notify(NOTIFICATION_BAR_NOTIFICATION_ID, notificationBarNotification);
    }

  }

  private void stopNotificationBarNotification() {
    // Cancels by the same computed id that was used when posting.
    notificationManager.cancel(NOTIFICATION_BAR_NOTIFICATION_ID);
  }


  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void initLifeCycleListener(Application application) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
      application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
          // Any destroyed activity removes the notification, including one that is destroyed to be
          // recreated.
          stopNotificationBarNotification();
        }
      });
    }
  }
}
