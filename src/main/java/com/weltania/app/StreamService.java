/*
 * A bound service that owns the StreamController and keeps it alive apart from the activity.
 * onCreate builds the engine with its callbacks, restores a pairing saved under "pc" and
 * reconnects, and registers a thermal listener. updateStatus stores a message, forwards it to the
 * activity's listener and refreshes the notification while one is shown. onDestroy frees the
 * engine's native resources and then calls shutdownService, which releases the wake lock, removes
 * the foreground notification and stops the service. The notification's STOP action comes back
 * through onStartCommand.
 */
package com.weltania.app;

import common.RotationMapper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import tasks.CleanupRunnable;

import util.Strings;

import java.util.List;
import java.util.concurrent.Executor;

import app.syvaria.stream.ReflectiveFunctionRef;
import app.syvaria.stream.StreamController;
import app.syvaria.stream.ServiceBinder;
import app.syvaria.stream.ThermalStatusListener;
import app.syvaria.stream.Pairing;

import collections.Joiner;
import collections.Lists;

public final class StreamService extends Service {
  /**
   * MainActivity sets this true while it is resumed and false on pause; it decides whether STOP
   * also sends the engine to the background and stops the service.
   */
  public boolean foregroundRequested;
  public PowerManager.WakeLock wakeLock;
  public ThermalStatusListener thermalListener;
  public StreamController engine;
  /**
   * Set at the start of onDestroy so that shutdownService skips stopSelf while the service is
   * already being destroyed.
   */
  public boolean destroyed;
  public int foregroundTypes;
  /**
   * While true, updateStatus reposts notification 1, and MainActivity.onPause leaves the engine
   * running.
   */
  public boolean notificationShown;
  public ReflectiveFunctionRef engineListener;
  public final ServiceBinder binder = new ServiceBinder(this);
  /**
   * Shown in the notification's expanded text and handed to the activity on resume.
   */
  public String statusMessage = "Scan your PC\u2019s pairing QR to connect.";
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final CleanupRunnable cleanupTask = new CleanupRunnable(1, this);

  /**
   * Clears the flags, cancels any pending cleanupTask, releases the wake lock only if it is held,
   * removes the foreground notification and then stops the service. The isHeld check and the
   * nulled field mean a second call does not release the lock again.
   */
  public final void shutdownService() {
    this.notificationShown = false;
    this.foregroundTypes = 0;
    this.mainHandler.removeCallbacks(this.cleanupTask);
    PowerManager.WakeLock wakeLock = this.wakeLock;
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }

    this.wakeLock = null;
    this.stopForeground(STOP_FOREGROUND_REMOVE);
    if (!this.destroyed) {
      this.stopSelf();
    }
  }

  public final StreamController getEngine() {
    return this.engine;
  }

  public final boolean hasEngine() {
    return this.engine != null;
  }

  public final Notification buildNotification() {
    // The two PendingIntents use different request codes (0 and 1): tapping the notification opens
    // MainActivity, while the action sends "STOP" to onStartCommand.
    PendingIntent openIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stopIntent = PendingIntent.getService(this, 1,
        new Intent(this, StreamService.class).setAction("STOP"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String summary;
    if (this.hasEngine()) {
      List parts = Lists.listOf(new String[]{this.getString(this.getEngine().cameraEnabled ? 2131427378 : 2131427377),
          this.getString(!this.getEngine().micEnabledFlag ? 2131427380 : this.getEngine().muted ? 2131427379 : 2131427381)});
      StringBuilder builder = new StringBuilder();
      // Joins the camera and audio status strings as "<camera> · <audio>", using the same
      // resources that update() uses in the activity.
      Joiner.joinTo(parts, builder, " \u00b7 ", "", "", "...", null);
      summary = builder.toString();
    } else {
      summary = this.getString(2131427382);
    }

    // The channel "stream" is created in onCreate, which comes before any notification is built.
    return new Notification.Builder(this, "stream").setSmallIcon(2131099656)
        .setContentTitle(this.getString(2131427383)).setContentText(summary)
        .setStyle(new Notification.BigTextStyle().bigText(summary + "\n" + this.statusMessage)).setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(openIntent).setOngoing(true).setOnlyAlertOnce(true)
        .addAction(new Notification.Action.Builder(null, "Stop streaming", stopIntent).build()).build();
  }

  public final void updateStatus(String message) {
    this.statusMessage = message;
    ReflectiveFunctionRef listener = this.engineListener;
    if (listener != null) {
      listener.accept(message);
    }

    if (this.notificationShown) {
      // Posting under the same id 1 replaces the notification in place rather than adding a new
      // one.
      this.getSystemService(NotificationManager.class).notify(1, this.buildNotification());
    }
  }

  @Override
  public final IBinder onBind(Intent intent) {
    return this.binder;
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    this.getSystemService(NotificationManager.class)
        .createNotificationChannel(new NotificationChannel("stream", "Camera and microphone streaming", NotificationManager.IMPORTANCE_LOW));

    try {
      Context applicationContext = this.getApplicationContext();
      // Each ref acts by its kind (1 status, 2 foreground start, 3 shutdown); its name is a label.
      ReflectiveFunctionRef reportRef = new ReflectiveFunctionRef(1, this, StreamService.class, "report", "report(Ljava/lang/String;)V", 1);
      this.engine = new StreamController(applicationContext, reportRef);
      this.getEngine().permissionCheck = new ReflectiveFunctionRef(0, this, StreamService.class, "ensureForeground", "ensureForeground()Z", 2);
      this.getEngine().onStopped = new ReflectiveFunctionRef(0, this, StreamService.class, "endSession", "endSession()V", 3);
      SharedPreferences prefs = this.getSharedPreferences("pairing", MODE_PRIVATE);
      this.getEngine().listener = new RotationMapper(2, prefs);
      // A saved pairing goes through the same steps as a scanned one; if parsing or setup throws,
      // the whole pairing file is cleared so the bad value isn't retried on the next start.
      String saved = prefs.getString("pc", null);
      if (saved != null) {
        try {
          StreamController controller = this.getEngine();
          Pairing pairing = Strings.parsePairing(saved);
          controller.reset();
          controller.pairing = pairing;
          controller.clientConfig = pairing.createClient();
          RotationMapper listener = controller.listener;
          if (listener != null) {
            listener.onPaired(pairing);
          }

          controller.connect();
        } catch (Exception e) {
          prefs.edit().clear().apply();
        }
      }

      // Thermal status listeners exist only from API 29, so older devices register none.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        this.thermalListener = new ThermalStatusListener(this);
        PowerManager powerManager = this.getSystemService(PowerManager.class);
        Executor mainExecutor = this.getMainExecutor();
        powerManager.addThermalStatusListener(mainExecutor, this.thermalListener);
      }
    } catch (Exception e) {
      this.updateStatus("Initialization failed: " + e.getMessage());
      Log.e("SyvariaStartup", "Service initialization failed", e);
    } catch (LinkageError e) {
      this.updateStatus("Initialization failed: " + e.getMessage());
      Log.e("SyvariaStartup", "Native initialization failed", e);
    }
  }

  @Override
  public final void onDestroy() {
    this.destroyed = true;
    this.engineListener = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ThermalStatusListener listener = this.thermalListener;
      if (listener != null) {
        this.getSystemService(PowerManager.class).removeThermalStatusListener(listener);
      }
    }

    if (this.hasEngine()) {
      StreamController controller = this.getEngine();
      // Pending handler work is dropped and the engine is reset before its factory, audio module
      // and EGL context are released.
      controller.disposed = true;
      controller.handler.removeCallbacksAndMessages(null);
      controller.reset();
      controller.detachRenderer();
      controller.peerConnectionFactory.dispose();
      controller.audioDeviceModule.release();
      controller.eglBase.release();
    }

    this.shutdownService();
    super.onDestroy();
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent counts as no action, and nothing happens without an engine; START_NOT_STICKY
    // keeps the system from recreating the service after it is killed.
    if ("STOP".equals(intent != null ? intent.getAction() : null) && this.hasEngine()) {
      this.getEngine().stop();
      if (!this.foregroundRequested) {
        this.getEngine().onBackground();
        this.stopSelf();
      }
    }

    return START_NOT_STICKY;
  }

  @Override
  public final void onTaskRemoved(Intent rootIntent) {
    // Only when the boolean resource is true does removing the task stop the stream and shut the
    // service down; otherwise it keeps running.
    if (this.getResources().getBoolean(2130903040)) {
      this.foregroundRequested = false;
      this.engineListener = null;
      if (this.hasEngine()) {
        this.getEngine().retryEnabled = false;
        this.getEngine().stop();
        this.getEngine().onBackground();
      }

      this.shutdownService();
    }

    super.onTaskRemoved(rootIntent);
  }
}
