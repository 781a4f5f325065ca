/*
 * Runs Tor as a foreground service. The static send and stop methods turn user requests into start
 * commands. onStartCommand saves the wish in Prefs, queues the matching request on the shared
 * TorController's control executor, and registers the service as a controller listener. Each
 * status tick then reaches onStatusChanged, which either refreshes the status notification through
 * goForeground or, on failure or stop, posts an alert and shuts the service down. Two fields carry
 * state between these calls: startedAt filters ticks from before the latest start request, and
 * inForeground decides whether goForeground promotes the service or only updates its notification.
 */
package org.tellerex.rakkyo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.cyrolor.orchid.UnboxedEnums;

/**
 * The foreground service that keeps Tor running. Drives {@link TorController}:
 * start/pause/stop, the ongoing status notification (which also shows the
 * SOCKS address), and a separate alert when Tor fails.
 */
public final class TorService extends Service implements TorController.Listener {

  /** Notification ids: the ongoing status notification and the failure alert. */
  private static final int NOTIF_STATUS = 1;
  private static final int NOTIF_ALERT = 2;

  /**
   * Shared controller from TorController.get, set in onCreate; every request and listener
   * registration below goes through it, so it must be set before onStartCommand runs.
   */
  public TorController controller;
  /** True while showing the status notification as a started foreground service; alerts don't need that promotion. */
  public boolean inForeground;

  /** Controller-seq baseline captured when startup is requested, to ignore only ticks from before THIS attempt. */
  public long startedAt = Long.MIN_VALUE;

  /**
   * On API 26+ the service must be started as a foreground service, which is why onStartCommand
   * promotes it before doing anything else; older systems use a plain startService.
   */
  public static void send(Context c, String action) {
    Intent i = new Intent(c, TorService.class).setAction(action);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Api26.startForegroundServiceCompat(c, i);
    } else {
      c.startService(i);
    }
  }

  /** Fully stop Tor and clear the wish to run or to stay paused. */
  public static void stop(Context c) {
    Prefs prefs = new Prefs(c);
    prefs.setWantsRunning(false);
    prefs.setWantsPaused(false);
    TorController tc = TorController.get(c);
    // Only go through the service if Tor is starting, connected or paused;
    // otherwise just stop the controller without showing a status bar notification.
    int state = tc.status.state;
    // Read before the stop request is queued, so it reflects the state Tor was in when the stop
    // was asked for.
    boolean running = state == 2 || state == 3 || tc.status.state == 6;
    // Queues the same TorController.ControlStep request with code 2 that the STOP action sends, so the
    // controller stops even when the service is not woken.
    tc.control.execute(new TorController.ControlStep(tc, 2));
    // Skipped when not running, so a foreground start and status notification don't flash up only
    // to stop at once.
    if (running) send(c, "org.tellerex.rakkyo.action.STOP");
  }

  /**
   * The channel ids "status" and "alerts" must match the ids that the builders in goForeground and
   * onStatusChanged use on API 26+, or posts to them would not show.
   */
  @Override public void onCreate() {
    super.onCreate();
    controller = TorController.get(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      NotificationChannel status = new NotificationChannel("status",
          getString(R.string.channel_status), NotificationManager.IMPORTANCE_LOW);
      status.setDescription(getString(R.string.channel_status_description));
      status.setShowBadge(false);
      status.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      NotificationChannel alerts = new NotificationChannel("alerts",
          getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_DEFAULT);
      alerts.setDescription(getString(R.string.channel_alerts_description));
      alerts.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      nm.createNotificationChannel(status);
      nm.createNotificationChannel(alerts); // user can silence failure alerts independently
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    goForeground(controller.status); // service was started via startForegroundService -> must promote quickly
    Prefs prefs = new Prefs(this);
    // A null intent means the system recreated the service after START_STICKY; the first branch
    // below handles that case as a resume from saved Prefs.
    String action = intent == null ? null : intent.getAction();
    if (action == null || "org.tellerex.rakkyo.action.START".equals(action) || "org.tellerex.rakkyo.action.RESTART".equals(action)
        || "org.tellerex.rakkyo.action.PAUSE".equals(action)) {
      // Baseline before requesting startup: ignore only ticks from before THIS attempt. A fast failure may already
      // have reported between the request and now, so don't catch up to the live seq and drop that event.
      startedAt = controller.status.seq;
    }
    // The requests queued are code 0 for START or a sticky resume, 4 for RESTART, 3 for PAUSE and
    // 2 for STOP. When neither flag is set, the service leaves the foreground and returns
    // START_NOT_STICKY, so the system does not recreate it again.
    if (action == null) {
      // System restart (START_STICKY): only resume if running or paused ports were last wanted.
      if (prefs.sp.getBoolean("wants_running", false)) controller.control.execute(new TorController.ControlStep(controller, 0));
      else if (prefs.sp.getBoolean("wants_paused", false) && prefs.sp.getBoolean("keep_ports", true)) controller.control.execute(new TorController.ControlStep(controller, 3));
      else { controller.listeners.remove(this); stopForeground(true); inForeground = false; stopSelf(); return START_NOT_STICKY; }
    } else if ("org.tellerex.rakkyo.action.START".equals(action) || "org.tellerex.rakkyo.action.RESTART".equals(action)) {
      // Both flags are written together, so after START, RESTART, PAUSE or STOP, wants_running and
      // wants_paused are never both true.
      prefs.setWantsRunning(true); prefs.setWantsPaused(false);
      if ("org.tellerex.rakkyo.action.START".equals(action)) controller.control.execute(new TorController.ControlStep(controller, 0)); else controller.control.execute(new TorController.ControlStep(controller, 4));
    } else if ("org.tellerex.rakkyo.action.PAUSE".equals(action)) {
      prefs.setWantsRunning(false); prefs.setWantsPaused(true);
      controller.control.execute(new TorController.ControlStep(controller, 3));
    } else if ("org.tellerex.rakkyo.action.STOP".equals(action)) {
      // Setting startedAt to Long.MIN_VALUE turns off the stale-tick filter, because only a seq
      // equal to Long.MIN_VALUE could satisfy s.seq <= startedAt.
      prefs.setWantsRunning(false); prefs.setWantsPaused(false); startedAt = Long.MIN_VALUE;
      controller.control.execute(new TorController.ControlStep(controller, 2));
    } else if ("org.tellerex.rakkyo.action.NEW_IDENTITY".equals(action)) {
      // NEW_IDENTITY changes no Prefs flags and leaves startedAt alone, so the current connection
      // keeps its filter baseline.
      controller.control.execute(new TorController.QueryTask(controller, new Prefs(this), 0));
    }
    controller.listeners.remove(this); // avoid duplicate registration if onStartCommand runs again
    controller.listeners.add(this);
    onStatusChanged(controller.status); // render immediately for an already-connected tick
    // START_STICKY asks the system to recreate the service after it is killed, and the recreated
    // service receives a null intent.
    return START_STICKY;
  }

  /**
   * Ticks with state 1 or 5 and a seq at or below startedAt are dropped. For example, with
   * startedAt 10, a state-1 tick with seq 10 is ignored and one with seq 11 is handled; ticks in
   * other states pass regardless of seq.
   */
  @Override public void onStatusChanged(TorController.Status s) {
    // Ignore these ticks when they predate the current start request.
    if ((s.state == 1 || s.state == 5) && s.seq <= startedAt) return;
    // The case labels match the value returned by
    // UnboxedEnums.ordinal, not the raw state numbers tested
    // elsewhere; any value not listed leaves the service and its notification unchanged.
    switch (UnboxedEnums.ordinal(s.state)) {
      case 1:
      case 2:
      case 5: goForeground(s); break;
      case 4:
        // Surface the failure via a NON-FOREGROUND notification, then terminate the foreground service.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The text is built once, so the collapsed line and the expanded BigTextStyle show the
        // same detail.
        String detail = Failures.message(this, s);
        nm.notify(NOTIF_ALERT, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "alerts") : new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.notification_failed))
            .setContentText(detail)
            .setStyle(new Notification.BigTextStyle().bigText(detail))
            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true).setVisibility(Notification.VISIBILITY_SECRET).build());
        // The alert has its own id, NOTIF_ALERT, so stopForeground(true) removes only the status
        // notification; the alert stays until it is tapped, since it auto-cancels.
        controller.listeners.remove(this);
        stopForeground(true); inForeground = false; stopSelf();
        break;
      // Unregistering before stopSelf keeps further ticks from reaching a service that is shutting
      // down; clearing inForeground makes a later start promote again.
      case 0:
        controller.listeners.remove(this);
        stopForeground(true); inForeground = false; stopSelf();
        break;
      default: break;
    }
  }

  /** Post or refresh the status notification, promoting the service to the foreground the first time. */
  public final void goForeground(TorController.Status s) {
    // Builds a fresh notification on every call; the state picks the title, text and actions, and
    // the last step either promotes the service or refreshes the notification under NOTIF_STATUS.
    boolean api26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    @SuppressWarnings("deprecation")
    Notification.Builder b = api26 ? new Notification.Builder(this, "status")
                                   : new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
    b.setSmallIcon(R.drawable.ic_notification)
     .setContentTitle(getString(R.string.app_name))
     .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
         .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
         PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
     .setOngoing(true).setShowWhen(false)
     .setCategory(Notification.CATEGORY_SERVICE).setVisibility(Notification.VISIBILITY_SECRET);

    if (s.state == 3) {
      b.setContentTitle(getString(s.dormant ? R.string.notification_dormant : R.string.notification_connected));
      if (s.settings != null) b.setContentText(getString(R.string.notification_socks, "127.0.0.1:" + s.settings.socksPort));
      b.addAction(new Notification.Action.Builder(null, getString(R.string.new_identity),
          GeoIp.service(this, "org.tellerex.rakkyo.action.NEW_IDENTITY", 1)).build());
    } else if (s.state == 6) {
      b.setContentTitle(getString(R.string.notification_paused));
      b.setContentText(getString(R.string.notification_paused_text));
      b.addAction(new Notification.Action.Builder(null, getString(R.string.action_connect),
          GeoIp.service(this, "org.tellerex.rakkyo.action.START", 3)).build());
      b.addAction(new Notification.Action.Builder(null, getString(R.string.action_close_ports),
          GeoIp.service(this, "org.tellerex.rakkyo.action.STOP", 2)).build());
      Notification pn = b.build();
      if (inForeground) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIF_STATUS, pn);
      else { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) Api34.startForegroundSpecial(this, pn); else startForeground(NOTIF_STATUS, pn); inForeground = true; ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIF_ALERT); }
      return;
    } else {
      // Any other state is shown as startup progress; for example, percent 45 fills the bar to 45
      // of 100.
      b.setContentTitle(getString(R.string.notification_starting, s.percent));
      b.setProgress(100, s.percent, false);
    }
    // keep_ports defaults to true, as in the sticky-restart check, and chooses between a pause
    // action and a full stop action.
    if (new Prefs(this).sp.getBoolean("keep_ports", true)) {
      b.addAction(new Notification.Action.Builder(null, getString(R.string.action_disconnect),
          GeoIp.service(this, "org.tellerex.rakkyo.action.PAUSE", 4)).build());
    } else {
      b.addAction(new Notification.Action.Builder(null, getString(R.string.action_stop),
          GeoIp.service(this, "org.tellerex.rakkyo.action.STOP", 2)).build());
    }
    Notification n = b.build();
    // Only the first call promotes the service with startForeground, using the special-use type on
    // API 34+; later calls replace the notification under the same id.
    if (inForeground) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIF_STATUS, n);
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) Api34.startForegroundSpecial(this, n); else startForeground(NOTIF_STATUS, n);
      inForeground = true;
      // A new bootstrap attempt retires the previous failure alert so retries don't pile up.
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIF_ALERT);
    }
  }

  /**
   * Binding is not supported; clients reach the service only through start commands.
   */
  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * Unregisters the listener so a destroyed service receives no more status ticks.
   */
  @Override public void onDestroy() { controller.listeners.remove(this); super.onDestroy(); }

  /*
   * Static helpers that wrap API-26+ calls for TorService: notification builders on a channel, the
   * two channels whose ids match TorService's, channel setting tweaks, a foreground-service
   * PendingIntent, and startForegroundService.
   */
  public static Notification.Builder newNotificationBuilder(TorService torService, String channelId) {
    return new Notification.Builder(torService, channelId);
  }

  public static NotificationChannel newAlertsChannel(String name) {
    return new NotificationChannel("alerts", name, NotificationManager.IMPORTANCE_DEFAULT);
  }

  public static NotificationChannel newStatusChannel(String name) {
    return new NotificationChannel("status", name, NotificationManager.IMPORTANCE_LOW);
  }

  public static void hideOnLockscreen(NotificationChannel notificationChannel) {
    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
  }

  public static PendingIntent foregroundServiceIntent(TorService torService, int requestCode, Intent intent) {
    return PendingIntent.getForegroundService(torService, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Does nothing and returns at once.
   */
  public static void noOp() {
  }

  public static void hideBadge(NotificationChannel notificationChannel) {
    notificationChannel.setShowBadge(false);
  }

  public static void startInForeground(Context context, Intent intent) {
    context.startForegroundService(intent);
  }

  /** Inlined API-26 calls (class only loaded when running on API 26+). */
  private static final class Api26 {
    static void startForegroundServiceCompat(Context c, Intent i) { c.startForegroundService(i); }
  }

  /** Inlined API-34 call: starts the foreground service with the special-use type. */
  private static final class Api34 {
    static void startForegroundSpecial(TorService s, Notification n) {
      s.startForeground(TorService.NOTIF_STATUS, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
  }
}
