/*
 * The screen for streaming the camera and microphone to a paired PC, working through a
 * StreamController that lives in StreamService. onCreate wires the views and listeners and binds
 * the service. onResume reattaches the preview, reconnects and calls resumeScanFlow, which either
 * opens the QR scanner, asks for permissions or does nothing. A scan result is parsed into a
 * Pairing and applied to the engine, and flowState.second then makes the next resumeScanFlow start
 * the stream through requestStreamPermissions. flowState, scannerOpen and startWithPermissions are
 * written to the instance state bundle so the flow survives the activity being recreated.
 */
package com.weltania.app;

import callbacks.LazyValue;

import functions.Action;
import functions.Callback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

import flow.FlowDecider;

import app.syvaria.rtc.SdpObserverBase;
import util.Strings;

import app.syvaria.stream.BooleanPair;
import app.syvaria.stream.MainActivityFunction;
import app.syvaria.stream.MainClickListener;
import app.syvaria.stream.MainRunnable;
import app.syvaria.stream.MenuItemListener;
import app.syvaria.stream.SwitchChangeListener;
import app.syvaria.stream.Pairing;
import app.syvaria.stream.PairingConsentListener;
import app.syvaria.stream.ResolutionSelectedListener;
import app.syvaria.stream.ServiceConnectionHandler;
import app.syvaria.stream.StreamController;
import app.syvaria.stream.WindowInsetsListener;

import ui.SessionTask;

import collections.ArrayBackedList;
import collections.EmptyList;
import collections.Lists;

import ranges.IntProgression;
import ranges.IntRange;

import scanner.ScanOptions;
import scanner.ScanResult;

import common.RotationMapper;
import common.TextEncodings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webrtc.SurfaceViewRenderer;

public final class MainActivity extends Activity {
  /**
   * Set true in onResume and false in onPause; resumeScanFlow does nothing while it is false.
   */
  public boolean resumed;
  /**
   * first records that the scan has already been offered, and second that a new pairing should
   * lead to a start; they are saved as "scanOffered" and "startAfterPairing".
   */
  public BooleanPair flowState = new BooleanPair(false, false);
  /**
   * True from startQrScan until a scanner result arrives, so a second scanner can't be opened and
   * resumeScanFlow waits meanwhile.
   */
  public boolean scannerOpen;
  /**
   * Set once every required permission is granted; the next resumeScanFlow clears it and calls
   * engine.start().
   */
  public boolean startWithPermissions;
  /**
   * While this is null, update only sets the status line and both resumeScanFlow and
   * requestStreamPermissions return at once.
   */
  public StreamController engine;
  public Switch videoSwitch;
  public Switch audioSwitch;
  public Switch muteSwitch;
  public SurfaceViewRenderer preview;
  public Spinner qualitySpinner;
  public TextView cameraStatusText;
  public TextView audioStatusText;
  public TextView networkStatusText;
  public TextView sessionStatusText;
  public TextView statusText;
  public Button actionButton;
  public Button autoRotationButton;
  public Button scanButton;
  public StreamService streamService;
  /**
   * Holds what bindService returned, so onDestroy unbinds only after a successful bind and only
   * once.
   */
  public boolean serviceBound;
  public final ServiceConnectionHandler serviceConnection = new ServiceConnectionHandler(this);
  public final LazyValue pairingPreferences;
  /**
   * Raised only around the setChecked and setSelection calls in update().
   */
  public boolean updatingSwitches;

  public MainActivity() {
    MainActivityFunction callback = new MainActivityFunction(this, 2);
    // The lazy value runs this callback on first use rather than while the activity is being
    // constructed.
    this.pairingPreferences = new LazyValue(callback);
  }

  /**
   * Multiplies by the display density and truncates toward zero, so 10 dp at density 2.625 gives
   * 26.25, which becomes 26 px.
   */
  public static final int dpToPx(MainActivity activity, int dp) {
    return (int)(dp * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Menu.add(int) takes itemId as the title's string resource; a click on the item runs action
   * through MenuItemListener.
   */
  public static final void addMenuItem(PopupMenu menu, int itemId, Action action) {
    menu.getMenu().add(itemId).setOnMenuItemClickListener(new MenuItemListener(action));
  }

  /**
   * The view must be a Switch, or the cast throws ClassCastException; the block is called through
   * SwitchChangeListener on each checked change.
   */
  public static final Switch bindSwitch(MainActivity activity, int id, Callback block) {
    View view = activity.findViewById(id);
    ((Switch) view).setOnCheckedChangeListener(new SwitchChangeListener(activity, block));
    return (Switch) view;
  }

  /**
   * A pending startWithPermissions takes priority over everything else and starts the engine
   * straight away. Otherwise a step is picked and FlowDecider turns it into an action.
   */
  public final void resumeScanFlow() {
    if (this.resumed) {
      StreamController engine = this.engine;
      if (engine != null && !this.scannerOpen) {
        if (this.startWithPermissions) {
          this.startWithPermissions = false;
          engine.start();
          return;
        }
        BooleanPair flow = this.flowState;
        boolean paired = engine.pairing != null;
        // 1: nothing to do, 2: offer the pairing scan, 3: start after a fresh pairing
        int step;
        // This is tested first, so a running stream drops any pending start, even one right after
        // a pairing.
        if (engine.streaming) {
          flow.second = false;
          step = 1;
        } else if (flow.second && paired) {
          flow.second = false;
          step = 3;
        } else if (!paired && !flow.first) {
          flow.first = true;
          step = 2;
        } else {
          step = 1;
        }
        // An action of 1 opens the scanner and 2 requests permissions; any other value does
        // nothing.
        int action = FlowDecider.decide(step);
        if (action != 1) {
          if (action == 2) {
            this.requestStreamPermissions();
            return;
          }
        } else {
          this.startQrScan();
        }
      }
    }
  }

  /**
   * Starting requires two gates. First, a disclosure dialog is shown until its preference flag is
   * true. Second, any missing runtime permission is requested with code 71, and the outcome
   * arrives in onRequestPermissionsResult. Example: with the camera on, the mic off, the camera
   * granted and notifications not granted on API 34, only the notification permission is requested
   * and the start is deferred.
   */
  public final void requestStreamPermissions() {
    if (this.engine == null) {
      return;
    }

    SharedPreferences prefs = this.getSharedPreferences("capture_disclosure", MODE_PRIVATE);
    // An absent key reads as false, so the dialog appears on first use; the key's name comes from
    // a string resource.
    if (!prefs.getBoolean(this.getString(2131427345), false)) {
      // The message depends on a boolean resource; the negative button has no listener, so it only
      // closes the dialog and nothing starts.
      new AlertDialog.Builder(this)
          .setTitle(2131427347)
          .setMessage(this.getResources().getBoolean(2130903040) ? 2131427387 : 2131427346)
          .setNegativeButton(2131427376, null)
          .setPositiveButton(2131427352, new PairingConsentListener(prefs, this))
          .show();
      // Nothing starts from this call when the dialog is shown; what follows the consent is left
      // to PairingConsentListener.
      return;
    }

    List<String> permissions = new ArrayList<>();
    // The notification permission exists only from API 33, so older devices never ask for it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
      permissions.add("android.permission.POST_NOTIFICATIONS");
    }
    // The camera and microphone are asked for only when the engine has them enabled.
    if (this.engine.cameraEnabled && this.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
      permissions.add("android.permission.CAMERA");
    }
    if (this.engine.micEnabledFlag && this.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
      permissions.add("android.permission.RECORD_AUDIO");
    }

    if (!permissions.isEmpty()) {
      this.requestPermissions(permissions.toArray(new String[0]), 71);
      return;
    }
    this.engine.start();
  }

  /**
   * The flags are set before anything is launched, so repeat taps and resumeScanFlow can't open a
   * second scanner. An active stream is stopped first. The intent is then built by hand from
   * ScanOptions.
   */
  public final void startQrScan() {
    if (this.scannerOpen) {
      return;
    }
    this.flowState.first = true;
    this.scannerOpen = true;
    StreamController engine = this.engine;
    if (engine.streaming) {
      engine.stop();
    }

    ScanOptions options = new ScanOptions(this);
    options.scanClass = ScanActivity.class;
    // Restricts scanning to QR codes, the only format the pairing text comes in.
    options.formats = Arrays.asList(new String[]{"QR_CODE"});
    String promptMessage = this.getString(2131427395);
    HashMap hints = options.hints;
    if (promptMessage != null) {
      hints.put("PROMPT_MESSAGE", promptMessage);
    }
    Boolean disabled = Boolean.FALSE;
    hints.put("BEEP_ENABLED", disabled);
    hints.put("SCAN_ORIENTATION_LOCKED", disabled);
    if (options.scanClass == null) {
      options.scanClass = CaptureActivity.class;
    }

    Class scanClass = options.scanClass;
    Activity activity = options.activity;
    Intent intent = new Intent(activity, scanClass);
    intent.setAction("com.google.zxing.client.android.SCAN");
    if (options.formats != null) {
      // The formats are joined with commas, so ["QR_CODE", "EAN_13"] would give "QR_CODE,EAN_13";
      // here the result is just "QR_CODE".
      StringBuilder builder = new StringBuilder();
      for (String format : (List<String>) options.formats) {
        if (builder.length() > 0) {
          builder.append(',');
        }
        builder.append(format);
      }
      intent.putExtra("SCAN_FORMATS", builder.toString());
    }

    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    // Each hint goes in as the extra type that matches its runtime class. Here the prompt falls to
    // the toString branch as a String, and the two flags go in as booleans.
    for (Map.Entry entry : (Set<Map.Entry>) options.hints.entrySet()) {
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      if (value instanceof Integer) {
        intent.putExtra(key, ((Integer) value).intValue());
      } else if (value instanceof Long) {
        intent.putExtra(key, ((Long) value).longValue());
      } else if (value instanceof Boolean) {
        intent.putExtra(key, ((Boolean) value).booleanValue());
      } else if (value instanceof Double) {
        intent.putExtra(key, ((Double) value).doubleValue());
      } else if (value instanceof Float) {
        intent.putExtra(key, ((Float) value).floatValue());
      } else if (value instanceof Bundle) {
        intent.putExtra(key, (Bundle) value);
      } else if (value instanceof int[]) {
        intent.putExtra(key, (int[]) value);
      } else if (value instanceof long[]) {
        intent.putExtra(key, (long[]) value);
      } else if (value instanceof boolean[]) {
        intent.putExtra(key, (boolean[]) value);
      } else if (value instanceof double[]) {
        intent.putExtra(key, (double[]) value);
      } else if (value instanceof float[]) {
        intent.putExtra(key, (float[]) value);
      } else if (value instanceof String[]) {
        intent.putExtra(key, (String[]) value);
      } else {
        intent.putExtra(key, value.toString());
      }
    }

    // The result returns to onActivityResult, which builds a ScanResult only for
    // ScanOptions.REQUEST_CODE.
    activity.startActivityForResult(intent, options.requestCode);
  }

  /**
   * Shows a whole text asset in a selectable, scrolling dialog with one positive button. When the
   * boolean resource is true, the asset is read from the prefixed folder, so assetBase "terms"
   * becomes "playstore/terms.txt"; otherwise it is "terms.txt".
   */
  public final void showTextAssetDialog(int titleRes, String assetBase) {
    try {
      String name;
      if (this.getResources().getBoolean(2130903040)) {
        name = "playstore/" + assetBase + ".txt";
      } else {
        name = assetBase + ".txt";
      }

      TextView textView = new TextView(this);
      // These values are raw pixels and are not converted through dpToPx.
      textView.setPadding(28, 24, 28, 24);
      textView.setTextSize(15.0F);
      textView.setTextIsSelectable(true);
      InputStream stream = this.getAssets().open(name);
      InputStreamReader input = new InputStreamReader(stream, TextEncodings.TEXT_CHARSET);
      BufferedReader reader = new BufferedReader(input, 8192);
      String text;
      // On failure the reader is closed with the original exception attached; on success it is
      // closed right after reading.
      try {
        text = Strings.readText(reader);
      } catch (Throwable e) {
        try {
          throw e;
        } finally {
          SdpObserverBase.closeFinally(reader, e);
        }
      }
      reader.close();
      textView.setText(text);

      AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(titleRes);
      ScrollView scrollView = new ScrollView(this);
      scrollView.addView(textView);
      builder.setView(scrollView).setPositiveButton(2131427350, null).show();
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Shows a status line. With an engine, the switches, the quality spinner, the action button and
   * the status texts are put in step with it; the switches' listeners ignore these changes.
   */
  public final void update(String message) {
    this.statusText.setText(message);
    StreamController engine = this.engine;
    if (engine == null) {
      return;
    }
    this.updatingSwitches = true;
    this.videoSwitch.setChecked(engine.cameraEnabled);
    this.audioSwitch.setChecked(engine.micEnabledFlag);
    this.muteSwitch.setChecked(engine.muted);
    // The index assumes the spinner's entries come in this same order; for example, "720p30" maps
    // to position 1.
    this.qualitySpinner.setSelection(Lists.asList(new String[]{"480p15", "720p30", "1080p30", "1080p60"}).indexOf(engine.quality));
    this.updatingSwitches = false;
    this.actionButton.setEnabled(true);
    this.actionButton.setText(engine.streaming ? "Stop" : engine.pairing == null ? "Scan QR" : "Start");
    this.cameraStatusText.setText(engine.cameraEnabled ? 2131427378 : 2131427377);
    // The microphone text has three states: off when the mic is disabled, muted when it is enabled
    // but muted, and on otherwise.
    this.audioStatusText.setText(!engine.micEnabledFlag ? 2131427380 : engine.muted ? 2131427379 : 2131427381);
    // A finished pairing takes priority over an open socket, which in turn takes priority over no
    // connection.
    this.networkStatusText.setText(engine.paired ? "PC connected" : engine.socket != null ? "Connecting to PC" : "PC not connected");
    this.sessionStatusText.setText(engine.streaming ? "Streaming " + engine.quality : "Not streaming");
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    ScanResult result;
    // Only the scanner's request code yields a ScanResult; a cancelled or failed scan still yields
    // one, but with null contents.
    if (requestCode == ScanOptions.REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        String contents = data.getStringExtra("SCAN_RESULT");
        String format = data.getStringExtra("SCAN_RESULT_FORMAT");
        byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
        int orientationExtra = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
        // Integer.MIN_VALUE is the default that marks a missing orientation, and it becomes null.
        Integer orientation = orientationExtra == Integer.MIN_VALUE ? null : Integer.valueOf(orientationExtra);
        String errorCorrectionLevel = data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
        String imagePath = data.getStringExtra("SCAN_RESULT_IMAGE_PATH");
        result = new ScanResult(contents, format, rawBytes, orientation, errorCorrectionLevel, imagePath, data);
      } else {
        result = new ScanResult(null, null, null, null, null, null, data);
      }
    } else {
      result = null;
    }

    if (result != null) {
      // Every scanner result clears the flag, even a cancelled one, so the scanner can be opened
      // again.
      this.scannerOpen = false;
      String contents = result.contents;
      if (contents != null) {
        StreamController engine = this.engine;
        if (engine != null) {
          try {
            // Parsing happens before reset, so unreadable contents leave the current pairing
            // untouched and only report an error through the service's status.
            Pairing pairing = Strings.parsePairing(contents);
            engine.reset();
            engine.pairing = pairing;
            engine.clientConfig = pairing.createClient();
            RotationMapper listener = engine.listener;
            if (listener != null) {
              listener.onPaired(pairing);
            }

            engine.connect();
            // Tells the next resumeScanFlow to pick step 3 and start streaming with the new
            // pairing.
            this.flowState.second = true;
            View preview = this.preview;
            // Posting to the preview's queue runs the task after this callback has returned.
            preview.post(new MainRunnable(this, 1));
            return;
          } catch (Exception e) {
            StreamService service = this.streamService;
            if (service != null) {
              service.updateStatus(this.getString(2131427360, e.getMessage()));
            }
          }
        }
      }
      // Scanner results are handled here in full and never reach super.
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Each flag defaults to false on a first launch, when there is no saved bundle.
    boolean scanOffered = savedInstanceState != null ? savedInstanceState.getBoolean("scanOffered") : false;
    boolean startAfterPairing = savedInstanceState != null ? savedInstanceState.getBoolean("startAfterPairing") : false;
    this.flowState = new BooleanPair(scanOffered, startAfterPairing);
    this.scannerOpen = savedInstanceState != null ? savedInstanceState.getBoolean("scannerOpen") : false;
    this.startWithPermissions = savedInstanceState != null ? savedInstanceState.getBoolean("startWithPermissions") : false;
    this.setContentView(2131296256);
    if (this.getResources().getBoolean(2130903040)) {
      ((TextView) this.findViewById(2131165224)).setText(2131427386);
    }

    ((LinearLayout) this.findViewById(2131165246)).setOnApplyWindowInsetsListener(new WindowInsetsListener(this));
    this.statusText = (TextView) this.findViewById(2131165260);
    this.preview = (SurfaceViewRenderer) this.findViewById(2131165226);
    this.audioStatusText = (TextView) this.findViewById(2131165231);
    this.networkStatusText = (TextView) this.findViewById(2131165245);
    this.sessionStatusText = (TextView) this.findViewById(2131165254);
    this.cameraStatusText = (TextView) this.findViewById(2131165253);
    Button button = (Button) this.findViewById(2131165229);
    button.setOnClickListener(new MainClickListener(this, 4));
    this.scanButton = button;
    button = (Button) this.findViewById(2131165261);
    // Stays disabled until update() first runs with an engine and enables it.
    button.setEnabled(false);
    button.setOnClickListener(new MainClickListener(this, 5));
    this.actionButton = button;
    ((Button) this.findViewById(2131165236)).setOnClickListener(new MainClickListener(this, 6));
    ((Button) this.findViewById(2131165258)).setOnClickListener(new MainClickListener(this, 7));
    button = (Button) this.findViewById(2131165223);
    button.setOnClickListener(new MainClickListener(this, 8));
    this.autoRotationButton = button;
    this.audioSwitch = bindSwitch(this, 2131165227, new MainActivityFunction(this, 7));
    this.videoSwitch = bindSwitch(this, 2131165247, new MainActivityFunction(this, 0));
    this.muteSwitch = bindSwitch(this, 2131165248, new MainActivityFunction(this, 1));
    Spinner spinner = (Spinner) this.findViewById(2131165255);
    // Zero labels give an empty list, one gives a singleton, and more are copied into an ArrayList
    // for the adapter.
    String[] sources = spinner.getResources().getStringArray(R.array.quality_labels);
    int length = sources.length;
    List list;
    if (length != 0) {
      if (length != 1) {
        ArrayBackedList backed = new ArrayBackedList(sources, false);
        list = new ArrayList<>(backed);
      } else {
        list = Strings.singletonList(sources[0]);
      }
    } else {
      list = EmptyList.INSTANCE;
    }

    spinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, list));
    // Starts on the second entry, which is "720p30" if the array follows update()'s order.
    spinner.setSelection(1);
    this.qualitySpinner = spinner;
    spinner.setOnItemSelectedListener(new ResolutionSelectedListener(this));
    ((Button) this.findViewById(2131165259)).setOnClickListener(new MainClickListener(this, 0));
    // BIND_AUTO_CREATE creates StreamService if it isn't already running.
    this.serviceBound = this.bindService(new Intent(this, StreamService.class), this.serviceConnection, BIND_AUTO_CREATE);
  }

  @Override
  public final void onDestroy() {
    StreamService service = this.streamService;
    if (service != null) {
      // Clearing the listener stops the service from pushing status updates into this activity,
      // and detaching releases the preview that is about to be destroyed.
      service.engineListener = null;
      if (service.hasEngine()) {
        service.getEngine().detachRenderer();
      }
    }

    if (this.serviceBound) {
      this.unbindService(this.serviceConnection);
      this.serviceBound = false;
    }

    this.streamService = null;
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    super.onPause();
    this.resumed = false;
    StreamService service = this.streamService;
    if (service != null) {
      // With this false, a STOP action from the notification also sends the engine to the
      // background and stops the service.
      service.foregroundRequested = false;
      if (service.hasEngine()) {
        service.getEngine().detachRenderer();
        // Without a foreground notification, the engine is sent to the background and stops
        // retrying; with one shown, streaming carries on.
        if (!service.notificationShown) {
          service.getEngine().retryEnabled = false;
          service.getEngine().onBackground();
        }
      }
    }
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    if (requestCode == 71 && this.engine != null) {
      int position = 0;
      // Lists the indices 0 to n-1 so that POST_NOTIFICATIONS can be filtered out by position.
      IntProgression indices = new IntRange(0, permissions.length - 1, 1);
      ArrayList required = new ArrayList<>();
      Iterator iterator = indices.iterator();
      // Notification permission is optional; only the others decide the outcome
      while (iterator.hasNext()) {
        Object index = iterator.next();
        if (!"android.permission.POST_NOTIFICATIONS".equals(permissions[((Number) index).intValue()])) {
          required.add(index);
        }
      }

      // break allGranted is taken when every required index has been checked and granted. The loop
      // ends early at the first denied or out-of-range index and falls through to the failure
      // status. Example: for [POST_NOTIFICATIONS, CAMERA] with results [DENIED, GRANTED], required
      // is [1], so the start goes ahead.
      allGranted: {
        if (!required.isEmpty()) {
          int size = required.size();
          Integer result;
          do {
            if (position >= size) {
              break allGranted;
            }
            Object item = required.get(position);
            position++;
            int index = ((Number) item).intValue();
            if (index >= 0 && index < results.length) {
              result = results[index];
            } else {
              result = null;
            }
          } while (result != null && result.intValue() == PackageManager.PERMISSION_GRANTED);

          StreamService service = this.streamService;
          if (service != null) {
            service.updateStatus(this.getString(2131427385));
          }
          return;
        }
      }

      // The flag is consumed by resumeScanFlow, which calls engine.start() on its next run.
      this.startWithPermissions = true;
      View preview = this.preview;
      preview.post(new MainRunnable(this, 0));
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    this.resumed = true;
    StreamService service = this.streamService;
    if (service != null && service.hasEngine()) {
      // Retrying is turned back on and the preview is reattached before connect, undoing what
      // onPause did.
      service.foregroundRequested = true;
      StreamController engine = this.engine;
      engine.retryEnabled = true;
      engine.attachRenderer(this.preview);
      this.engine.connect();
      String statusMessage = service.statusMessage;
      // Shows the service's latest status message through SessionTask on the UI thread.
      this.runOnUiThread(new SessionTask(this, statusMessage, 1));
    }

    // Runs after the engine has been reattached, so the flow decision sees its current state.
    this.resumeScanFlow();
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    // These keys must match the ones onCreate reads back.
    outState.putBoolean("scanOffered", this.flowState.first);
    outState.putBoolean("startAfterPairing", this.flowState.second);
    outState.putBoolean("scannerOpen", this.scannerOpen);
    outState.putBoolean("startWithPermissions", this.startWithPermissions);
    super.onSaveInstanceState(outState);
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
