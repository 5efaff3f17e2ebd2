/*
 * Streams the phone's camera and microphone to a paired PC over WebRTC and carries signalling,
 * state and control over a WebSocket to that PC. connect() opens the socket; a "paired" message
 * from the PC marks the session paired, and openConnection() then builds a peer connection, adds
 * the enabled tracks and sends an offer, whose answer and ICE candidates come back through
 * handleMessage(). Each capture session gets a fresh sessionId, and answers or candidates that
 * carry another id are dropped. Every teardown path (stop, reset, restartStream, onBackground)
 * goes through releaseResources(), and publishState() reports the resulting state both to the PC
 * and to the local status sink.
 */
package app.syvaria.stream;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

import common.RotationMapper;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import app.syvaria.stream.CameraEventsAdapter;

/*
 * Streams the phone camera and microphone to the paired PC over WebRTC.
 * A WebSocket to the PC carries signalling and control messages.
 */
public final class StreamController {
    /**
     * Caps how many ICE candidates are buffered while no remote description is set; candidates
     * past this count are dropped rather than queued.
     */
    private static final int MAX_PENDING_ICE_CANDIDATES = 128;

    public final Context context;
    public final Cancelable statusSink;
    public final EglBase eglBase;
    public final PeerConnectionFactory peerConnectionFactory;
    public final JavaAudioDeviceModule audioDeviceModule;
    /**
     * Main-looper handler for the delayed restart, retry and per-session tasks; releaseResources()
     * removes only the per-session restartTask from it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public Pairing pairing;
    public OkHttpClient clientConfig;
    public RotationMapper listener;
    public WebSocket socket;
    /**
     * disposed and retryEnabled gate connect() and scheduleRetry(); paired is set only by a
     * "paired" message and cleared by reset() and onBackground().
     */
    public boolean disposed;
    public boolean paired;
    public boolean retryEnabled = true;
    /**
     * Number of retries in a row; it sets the back-off in scheduleRetry() and is reset to 0 on
     * pairing and on reset().
     */
    public int retryCount;

    public SurfaceViewRenderer renderer;
    public VideoTrack videoTrack;
    public AudioTrack audioTrack;
    public VideoSource videoSource;
    public AudioSource audioSource;
    public SurfaceTextureHelper surfaceHelper;
    public PeerConnection peerConnection;
    public CameraVideoCapturer cameraCapturer;
    public RtpSender videoSender;
    /**
     * Volatile because it and the rotation values below are read outside the main flow, for
     * example under the rotation lock in rotateDisplay(). openConnection() overwrites frontFacing
     * with the facing of the camera actually opened.
     */
    public volatile boolean frontFacing;
    /**
     * Defaults of 90 degrees apply until real display and sensor angles are stored;
     * rotateDisplay() combines the two.
     */
    public volatile int displayRotation = 90;
    public volatile int sensorOrientation = 90;
    public final RotationState rotationState;
    public final DisplayOrientationListener orientationListener;
    public boolean cameraEnabled = true;
    public boolean micEnabledFlag = true;
    public boolean streaming;
    public boolean muted;
    /**
     * Quality key, one of "480p15", "720p30", "1080p30" or "1080p60"; getCaptureFormat() and
     * applyBitrate() treat any other value as 720p30.
     */
    public String quality = "720p30";
    /**
     * Id of the current capture session, empty when there is none; incoming answers and ICE
     * messages must carry this value as "sid".
     */
    public String sessionId = "";
    /**
     * wantStreaming records that the user asked to stream, while streaming records that tracks are
     * live; restartStream() and the "paired" handler use the first, and most setters use the
     * second.
     */
    public boolean wantStreaming;
    public Runnable restartTask;
    /**
     * ICE candidates received before the remote description was applied, capped at
     * MAX_PENDING_ICE_CANDIDATES.
     */
    public final ArrayList<IceCandidate> pendingCandidates = new ArrayList<>();
    public boolean remoteDescriptionSet;
    /**
     * Invoked as a gate that returns a Boolean; when it is null or returns false, start() does
     * nothing and openConnection() stops.
     */
    public Cancelable permissionCheck;
    public Cancelable onStopped;

    /**
     * Restores a manual rotation only when "automatic" was saved as false. An offset or physical
     * value outside 0/90/180/270 becomes 0 or null respectively, so a stored offset of 45 is
     * restored as 0. WebRTC is then initialized before the factory is built, because the builder
     * needs that global setup.
     */
    public StreamController(Context context, Cancelable statusSink) {
        this.context = context;
        this.statusSink = statusSink;
        SharedPreferences video = context.getSharedPreferences("video", Context.MODE_PRIVATE);
        RotationState rotation = new RotationState();
        if (!video.getBoolean("automatic", true)) {
            List<Integer> validRotations = Arrays.asList(new Integer[]{0, 90, 180, 270});
            int offset = video.getInt("offset", 0);
            int initial = validRotations.contains(offset) ? offset : 0;
            int physical = video.getInt("physical", 0);
            rotation.setRotation(initial, validRotations.contains(physical) ? Integer.valueOf(physical) : null);
        }
        this.rotationState = rotation;
        DisplayOrientationListener sensor = new DisplayOrientationListener(this, context);
        this.orientationListener = sensor;
        // initialize() must run before PeerConnectionFactory.builder() is used, which is why the
        // factory is built only after it.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions());
        this.eglBase = EglBase.create();
        // Hardware echo cancellation and noise suppression are requested on the audio module
        // shared by every session.
        JavaAudioDeviceModule audio = JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule();
        this.audioDeviceModule = audio;
        // The encoder factory shares the EGL context for hardware encoding, with the Intel VP8
        // flag on and H.264 High Profile off.
        this.peerConnectionFactory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audio)
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, false))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
    }

    /**
     * Binds a preview view to the shared EGL context and adds it as a sink of any live video
     * track. Passing the view that is already bound returns early, so init() is never run twice on
     * it; any other bound view is released first.
     */
    public final void attachRenderer(SurfaceViewRenderer view) {
        if (renderer == view) return;
        detachRenderer();
        view.init(eglBase.getEglBaseContext(), null);
        view.setEnableHardwareScaler(true);
        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        view.setMirror(frontFacing);
        renderer = view;
        VideoTrack track = videoTrack;
        if (track != null) track.addSink(view);
    }

    /**
     * Removes the view from the video track before releasing it, so the track never feeds frames
     * to a released surface.
     */
    public final void detachRenderer() {
        SurfaceViewRenderer current = renderer;
        if (current != null) {
            VideoTrack track = videoTrack;
            if (track != null) track.removeSink(current);
            current.release();
        }
        renderer = null;
    }

    /**
     * Opens the signalling socket only when the controller is not disposed, retries are allowed,
     * it is unpaired, no socket exists and a pairing is known. The HTTP client is created once per
     * pairing and is reused until reset() drops it. The token is sent as a Bearer header on the
     * "/phone" path.
     */
    public final void connect() {
        if (disposed || !retryEnabled || paired || socket != null) return;
        Pairing current = pairing;
        if (current == null) return;
        if (clientConfig == null) {
            clientConfig = current.createClient();
        }
        statusSink.accept("Connecting to " + current.host + "\u2026");
        Request request = new Request.Builder()
                .url("wss://" + current.host + ":" + current.port + "/phone")
                .header("Authorization", "Bearer ".concat(current.token))
                .build();
        // The socket is stored at once, so connect() will not start a second one while the
        // handshake runs.
        socket = clientConfig.newWebSocket(request, new SignalingListener(this));
    }

    /**
     * Rotation is automatic when no manual rotation has been locked in the shared rotation state;
     * the read is made under that state's lock.
     */
    public final boolean isRotationAutomatic() {
        RotationState state = rotationState;
        boolean automatic;
        synchronized (state) {
            automatic = !state.hasRotation;
        }
        return automatic;
    }

    /**
     * Ends streaming as requested by the user: it clears the wish to stream, tears down media,
     * runs the onStopped callback, tells the PC "stopped" and then publishes state with an empty
     * message.
     */
    public final void stop() {
        try {
            wantStreaming = false;
            releaseResources();
            Cancelable callback = onStopped;
            if (callback != null) {
                callback.invoke();
            }
            sendJson(new JSONObject().put("type", "stopped"));
            publishState("");
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Does the same as stop(), except that the given message is published to the PC and shown
     * locally in place of the default status.
     */
    public final void stopWithMessage(String message) {
        try {
            wantStreaming = false;
            releaseResources();
            Cancelable callback = onStopped;
            if (callback != null) {
                callback.invoke();
            }
            sendJson(new JSONObject().put("type", "stopped"));
            publishState(message);
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Forgets the PC. It tears down media and closes the socket with code 1000, then shuts down
     * the client's dispatcher threads and evicts its connection pool, so the next pairing builds a
     * new client in connect(). Quality returns to 720p30 and retryCount to 0.
     */
    public final void reset() {
        quality = "720p30";
        wantStreaming = false;
        releaseResources();
        Cancelable callback = onStopped;
        if (callback != null) {
            callback.invoke();
        }
        paired = false;
        WebSocket oldSocket = socket;
        // The field is cleared before close(), so connect() can run again once a new pairing is
        // set.
        socket = null;
        if (oldSocket != null) oldSocket.close(1000, "Forgot PC");
        OkHttpClient currentClient = clientConfig;
        if (currentClient != null) {
            currentClient.dispatcher().executorService().shutdown();
            // Close every idle pooled connection of the old client.
            currentClient.connectionPool().evictAll();
        }
        clientConfig = null;
        pairing = null;
        retryCount = 0;
        statusSink.accept("Scan your PC\u2019s pairing QR to connect.");
    }

    /**
     * Turning off the last enabled input stops the stream. Any other change while streaming
     * restarts it, since video tracks are only added in openConnection().
     */
    public final void setCameraEnabled(boolean enabled) {
        if (cameraEnabled == enabled) return;
        cameraEnabled = enabled;
        if (!enabled && !micEnabledFlag) {
            stop();
        } else if (streaming) {
            restartStream();
        }
        publishState("");
    }

    /**
     * While streaming with an audio track, toggling the mic only flips recording and mute on that
     * track, with no restart; the module stays muted if either muted is set or the mic is off.
     * Enabling the mic on a stream that has no audio track restarts the stream to add one.
     */
    public final void setMicEnabled(boolean enabled) {
        if (micEnabledFlag == enabled) return;
        micEnabledFlag = enabled;
        if (!enabled && !cameraEnabled) {
            stop();
        } else if (streaming && audioTrack != null) {
            PeerConnection pc = peerConnection;
            if (pc != null) pc.setAudioRecording(enabled);
            audioDeviceModule.setMicrophoneMute(muted || !enabled);
        } else if (streaming && enabled) {
            restartStream();
        }
        publishState("");
    }

    /**
     * Unknown values and the current value are ignored without publishing. A switch into or out of
     * 1080p60 restarts the stream, because openConnection() checks the camera's 60 fps support.
     * Other switches change the capture format and bitrate in place. Any failure restores the
     * previous quality and reports the error.
     */
    public final void setQuality(String value) {
        if (!Arrays.asList("480p15", "720p30", "1080p30", "1080p60").contains(value) || value.equals(quality)) return;
        String previous = quality;
        quality = value;
        try {
            if (streaming && cameraEnabled && ((value.equals("1080p60") || previous.equals("1080p60")))) {
                restartStream();
                publishState("");
                return;
            }
            if (streaming && cameraEnabled) {
                int[] format = getCaptureFormat();
                VideoCapturer capturer = cameraCapturer;
                if (capturer != null) {
                    capturer.changeCaptureFormat(format[0], format[1], format[2]);
                }
                applyBitrate();
            }
            publishState("");
        } catch (Exception error) {
            quality = previous;
            publishState("Cannot apply camera quality: " + error.getMessage());
        }
    }

    /**
     * Not streaming, only the flag flips, and the next openConnection() uses it. Streaming at
     * 1080p60, the stream is restarted so the new camera's 60 fps support is checked again.
     * Otherwise the capturer switches in place and reports back through CameraSwitchCallback.
     */
    public final void switchCamera() {
        if (!cameraEnabled) return;
        if (streaming && "1080p60".equals(quality)) {
            frontFacing = !frontFacing;
            restartStream();
        } else if (!streaming) {
            frontFacing = !frontFacing;
        } else {
            CameraVideoCapturer capturer = cameraCapturer;
            if (capturer != null) {
                capturer.switchCamera(new CameraSwitchCallback(this));
            }
        }
    }

    /**
     * The first manual turn locks a physical rotation source. This is the detected rotation when
     * present; otherwise it is derived from the display and sensor angles, for example back camera
     * with sensor 90 and display 0 gives (90 - 0 + 360) % 360 = 90. Each call then adds 90
     * degrees, wrapping 270 to 0, and saves the result.
     */
    public final void rotateDisplay() {
        RotationState state = rotationState;
        int display = displayRotation;
        boolean front = frontFacing;
        int sensor = sensorOrientation;
        synchronized (state) {
            if (!state.hasRotation) {
                // Lock the current physical rotation before the first manual turn.
                Integer seed = state.detectedRotation;
                if (seed == null) {
                    int angle;
                    if (front) {
                        angle = display - sensor;
                    } else {
                        angle = sensor - display;
                    }
                    // Adding 360 before the modulo keeps the result in 0..359 for negative
                    // differences; front camera with display 0 and sensor 270 gives (-270 + 360) %
                    // 360 = 90.
                    seed = (angle + 360) % 360;
                }
                state.rotationSource = seed;
                state.hasRotation = true;
            }
            state.rotation = (state.rotation + 90) % 360;
        }
        saveSettings();
    }

    /**
     * Persists the rotation mode, offset and physical source under the keys the constructor reads,
     * then publishes state. A null source is stored as 0.
     */
    public final void saveSettings() {
        SharedPreferences.Editor editor = context.getSharedPreferences("video", Context.MODE_PRIVATE).edit()
                .putBoolean("automatic", isRotationAutomatic());
        RotationState state = rotationState;
        int offset;
        synchronized (state) {
            offset = state.rotation;
        }
        Integer physical;
        synchronized (state) {
            physical = state.rotationSource;
        }
        editor.putInt("offset", offset)
                .putInt("physical", physical != null ? physical : 0)
                .apply();
        publishState("");
    }

    /**
     * Checks run in order: at least one input is enabled, the permission for each enabled input is
     * granted, a pairing exists, and the permission gate passes. Each failure returns without
     * setting wantStreaming. When paired, the session opens directly; otherwise connect() starts
     * the socket, and the "paired" message opens the session later.
     */
    public final void start() {
        boolean videoOk = cameraEnabled;
        if (!videoOk && !micEnabledFlag) {
            publishState("Enable at least one input.");
            return;
        }
        Context ctx = context;
        if ((videoOk && ctx.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
                (micEnabledFlag && ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            publishState("Tap Start on the phone and grant the enabled inputs\u2019 permissions.");
            return;
        }
        if (pairing == null) {
            statusSink.accept("Scan the PC QR first.");
            return;
        }
        Cancelable gate = permissionCheck;
        if (gate == null || !(Boolean) gate.invoke()) {
            return;
        }
        wantStreaming = true;
        if (paired) {
            if (!streaming) openConnection();
        } else {
            connect();
        }
    }

    /**
     * Unlike stop(), this does not run onStopped. It also drops the pairing flag and closes the
     * socket with code 1000, so a later connect() passes its paired and socket guards. "stopped"
     * is sent before the socket is closed.
     */
    public final void onBackground() {
        try {
            wantStreaming = false;
            releaseResources();
            sendJson(new JSONObject().put("type", "stopped"));
            paired = false;
            WebSocket oldSocket = socket;
            socket = null;
            if (oldSocket != null) oldSocket.close(1000, "App in background");
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Returns {width, height, fps} for the current quality, for example 1080p60 gives {1920, 1080,
     * 60}; unknown keys fall back to 1280x720 at 30.
     */
    public final int[] getCaptureFormat() {
        switch (quality) {
            case "480p15":
                return new int[]{854, 480, 15};
            case "1080p30":
                return new int[]{1920, 1080, 30};
            case "1080p60":
                return new int[]{1920, 1080, 60};
            case "720p30":
            default:
                return new int[]{1280, 720, 30};
        }
    }

    /**
     * Caps every encoding of the video sender at a bitrate that scales with quality and at the
     * capture frame rate, for example 1080p60 gives 6,500,000 bps and 60 fps. BALANCED degradation
     * lets WebRTC trade resolution against frame rate under load. Without a sender, as before any
     * video track exists, nothing happens.
     */
    public final void applyBitrate() {
        RtpSender sender = videoSender;
        if (sender == null) return;
        RtpParameters parameters = sender.getParameters();
        int bitrate;
        switch (quality) {
            case "480p15":
                bitrate = 900_000;
                break;
            case "1080p30":
                bitrate = 4_500_000;
                break;
            case "1080p60":
                bitrate = 6_500_000;
                break;
            case "720p30":
            default:
                bitrate = 2_500_000;
                break;
        }
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            encoding.maxBitrateBps = bitrate;
            encoding.maxFramerate = getCaptureFormat()[2];
        }
        parameters.degradationPreference = RtpParameters.DegradationPreference.BALANCED;
        sender.setParameters(parameters);
    }

    /**
     * Sends the full state to the PC, if a socket exists, and shows a local status. A non-empty
     * message wins locally; otherwise the status reflects streaming, then paired, then waiting.
     * JSONException is rethrown unchecked through sneakyThrow.
     */
    public final void publishState(String message) {
        try {
            RotationState state = rotationState;
            int rotation;
            synchronized (state) {
                rotation = state.rotation;
            }
            JSONObject payload = new JSONObject()
                    .put("type", "state")
                    .put("streaming", streaming)
                    .put("camera", cameraEnabled)
                    .put("microphone", micEnabledFlag)
                    .put("muted", muted)
                    .put("quality", quality)
                    .put("rotation", rotation)
                    .put("rotationAutomatic", isRotationAutomatic())
                    .put("message", message);
            sendJson(payload);
            statusSink.accept(message.length() > 0 ? message :
                    streaming ? "Streaming \u00b7 encrypted \u00b7 " + quality :
                            paired ? "Paired \u00b7 ready to stream" : "Waiting for PC");
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }

    public static void refreshState(StreamController session) {
        session.publishState("");
    }

    /**
     * Runs only when retries are allowed, no stream is live and the session is paired; a failing
     * permission gate stops the session. Each call gets a fresh UUID session id that is handed to
     * the peer, camera and SDP callbacks. Tracks are added before createOffer() so the offer
     * covers them. Any exception goes to stopWithMessage(), whose teardown frees whatever was
     * already created.
     */
    public final void openConnection() {
        if (!retryEnabled || streaming || !paired) return;
        Cancelable gate = permissionCheck;
        if (gate == null || !(Boolean) gate.invoke()) {
            stop();
            return;
        }
        try {
            remoteDescriptionSet = false;
            pendingCandidates.clear();
            sessionId = UUID.randomUUID().toString();
            String id = sessionId;
            // No ICE servers are configured; a single bundled transport and continual gathering
            // are used with Unified Plan semantics.
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(Collections.emptyList());
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            PeerConnection connection = peerConnectionFactory.createPeerConnection(config, new PeerObserver(this, id));
            if (connection == null) throw new IllegalStateException("Cannot create WebRTC connection");
            peerConnection = connection;
            if (cameraEnabled) {
                // The first camera matching the requested facing is chosen, else the first camera
                // listed, else the call fails.
                Camera2Enumerator enumerator = new Camera2Enumerator(context);
                String deviceName = null;
                for (String name : enumerator.getDeviceNames()) {
                    if (frontFacing ? enumerator.isFrontFacing(name) : enumerator.isBackFacing(name)) {
                        deviceName = name;
                        break;
                    }
                }
                if (deviceName == null && enumerator.getDeviceNames().length > 0) {
                    deviceName = enumerator.getDeviceNames()[0];
                }
                if (deviceName == null) throw new IllegalStateException("No camera available");
                if ("1080p60".equals(quality)) {
                    List<CameraEnumerationAndroid.CaptureFormat> formats = enumerator.getSupportedFormats(deviceName);
                    // Fall back to 1080p / 30 fps unless the camera lists a format of at least 1920x1080 at 60 fps.
                    boolean cannot1080p60 = formats == null || formats.isEmpty();
                    if (!cannot1080p60) {
                        cannot1080p60 = true;
                        for (CameraEnumerationAndroid.CaptureFormat f : formats) {
                            // The framerate range is in thousandths of a frame per second, so 60
                            // fps appears as 60_000.
                            if (f.width >= 1920 && f.height >= 1080 && f.framerate.max >= 60_000) {
                                cannot1080p60 = false;
                                break;
                            }
                        }
                    }
                    if (cannot1080p60) {
                        quality = "1080p30";
                        publishState("This camera does not advertise 1080p / 60 fps. Using 1080p / 30 fps target.");
                    }
                }
                // Syncs the flag with the camera actually opened, which may differ after the
                // fallback above, and mirrors the preview to match.
                frontFacing = enumerator.isFrontFacing(deviceName);
                SurfaceViewRenderer currentRenderer = renderer;
                if (currentRenderer != null) {
                    currentRenderer.setMirror(frontFacing);
                }
                CameraVideoCapturer capturer = enumerator.createCapturer(deviceName, new CameraEventsAdapter(this, id));
                if (capturer == null) throw new IllegalStateException("Cannot open camera");
                cameraCapturer = capturer;
                surfaceHelper = SurfaceTextureHelper.create("SyvariaCapture", eglBase.getEglBaseContext());
                videoSource = peerConnectionFactory.createVideoSource(false);
                // Frames pass through RotatingCapturerObserver before reaching the video source;
                // the orientation listener is enabled only when the device can detect orientation.
                capturer.initialize(surfaceHelper, context,
                        new RotatingCapturerObserver(videoSource.getCapturerObserver(), new RotationMapper(1, this)));
                if (orientationListener.canDetectOrientation()) {
                    orientationListener.enable();
                }
                VideoTrack track = peerConnectionFactory.createVideoTrack("camera", videoSource);
                SurfaceViewRenderer sinkRenderer = renderer;
                if (sinkRenderer != null) track.addSink(sinkRenderer);
                videoTrack = track;
                // The sender must exist before applyBitrate(), which does nothing without one.
                videoSender = connection.addTrack(track, Collections.singletonList("phone"));
                int[] format = getCaptureFormat();
                capturer.startCapture(format[0], format[1], format[2]);
                applyBitrate();
            }
            if (micEnabledFlag) {
                audioDeviceModule.setMicrophoneMute(muted);
                audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
                audioTrack = peerConnectionFactory.createAudioTrack("microphone", audioSource);
                connection.addTrack(audioTrack, Collections.singletonList("phone"));
            }
            // streaming is set before the offer is created, so publishState reports the new
            // session and setters treat it as live.
            streaming = true;
            publishState("");
            // This task is tied to the session id and runs after 20 seconds unless
            // releaseResources() removes it first.
            restartTask = new CameraAction(id, this, 0);
            handler.postDelayed(restartTask, 20_000);
            connection.createOffer(new SdpCallback(id, this, connection), new MediaConstraints());
        } catch (Exception error) {
            stopWithMessage("Cannot start capture: " + error.getMessage());
        }
    }

    /**
     * Only acts while the user wants to stream. Media is torn down at once, and the PC is told
     * "stopped"; the follow-up DeferredAction is posted 350 ms later rather than run inline.
     */
    public final void restartStream() {
        try {
            if (!wantStreaming) return;
            releaseResources();
            sendJson(new JSONObject().put("type", "stopped"));
            handler.postDelayed(new DeferredAction(this, 0), 350);
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Dispatches one signalling message by its "type". Missing required fields throw JSONException
     * to the caller, and unknown types or actions are ignored.
     */
    public static void handleMessage(StreamController session, JSONObject message) throws JSONException {
        String type = message.getString("type");
        if (type == null) return;
        switch (type) {
            case "paired":
                String credential = message.getString("credential");
                // The credential must be exactly 64 lowercase hex characters; anything else throws
                // before the pairing changes.
                if (!Pattern.compile("[a-f0-9]{64}").matcher(credential).matches()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                Pairing current = session.pairing;
                // The new pairing keeps host, port, certificate and installation id, with the
                // received credential in the third constructor slot.
                Pairing nextPairing = new Pairing(current.host, current.port, credential, current.cert, current.installationId);
                session.pairing = nextPairing;
                RotationMapper currentListener = session.listener;
                if (currentListener != null) {
                    currentListener.onPaired(nextPairing);
                }
                session.paired = true;
                session.retryCount = 0;
                session.publishState("");
                // If the user already pressed Start before pairing finished, streaming begins now.
                if (session.wantStreaming) session.openConnection();
                break;
            case "control":
                switch (message.getString("action")) {
                    case "start":
                        session.start();
                        break;
                    case "stop":
                        session.stop();
                        break;
                    case "camera":
                        session.setCameraEnabled(message.getBoolean("value"));
                        break;
                    case "microphone":
                        session.setMicEnabled(message.getBoolean("value"));
                        break;
                    case "rotate":
                        session.rotateDisplay();
                        break;
                    case "rotation":
                        int value = message.getInt("value");
                        RotationState rotationState = session.rotationState;
                        List<Integer> validRotations = Arrays.asList(new Integer[]{0, 90, 180, 270});
                        // 0 returns to automatic rotation; 90, 180 or 270 set a manual rotation
                        // with the detected rotation as source; any other value is ignored and
                        // nothing is saved.
                        if (validRotations.contains(value)) {
                            if (value == 0) {
                                synchronized (rotationState) {
                                    rotationState.hasRotation = false;
                                    rotationState.rotation = 0;
                                    rotationState.rotationSource = null;
                                }
                            } else {
                                rotationState.setRotation(value, rotationState.detectedRotation);
                            }
                            session.saveSettings();
                        }
                        break;
                    case "autoRotation":
                        RotationState automaticState = session.rotationState;
                        synchronized (automaticState) {
                            automaticState.hasRotation = false;
                            automaticState.rotation = 0;
                            automaticState.rotationSource = null;
                        }
                        session.saveSettings();
                        break;
                    case "mute":
                        boolean mute = message.getBoolean("value");
                        if (session.muted == mute) break;
                        session.muted = mute;
                        // The mic stays muted while it is disabled, even if mute is turned off.
                        session.audioDeviceModule.setMicrophoneMute(mute || !session.micEnabledFlag);
                        refreshState(session);
                        break;
                    case "quality":
                        session.setQuality(message.getString("value"));
                        break;
                    case "switch":
                        session.switchCamera();
                        break;
                }
                break;
            case "restart":
                if (session.wantStreaming) session.restartStream();
                break;
            case "answer":
                PeerConnection answerPeer = session.peerConnection;
                // An answer is applied only if its sid matches the current session; answers for a
                // closed or replaced session are dropped.
                if (session.sessionId.equals(message.optString("sid")) && answerPeer != null) {
                    answerPeer.setRemoteDescription(
                            new PeerSdpObserver(session, answerPeer),
                            new SessionDescription(SessionDescription.Type.ANSWER, message.getString("sdp")));
                }
                break;
            case "ice":
                if (!session.sessionId.equals(message.optString("sid"))) break;
                IceCandidate candidate = new IceCandidate(message.optString("sdpMid"),
                        message.getInt("sdpMLineIndex"), message.getString("candidate"));
                // Candidates are applied directly once the remote description is set; before that
                // they are buffered, up to the cap, for PeerSdpObserver's path.
                if (session.remoteDescriptionSet) {
                    PeerConnection icePeer = session.peerConnection;
                    if (icePeer != null) icePeer.addIceCandidate(candidate);
                } else if (session.pendingCandidates.size() < MAX_PENDING_ICE_CANDIDATES) {
                    session.pendingCandidates.add(candidate);
                }
                break;
        }
    }

    /**
     * Sends a message only while a socket exists; otherwise it is dropped silently.
     */
    public final void sendJson(JSONObject payload) {
        WebSocket ws = socket;
        if (ws == null) return;
        // The text frame is queued unless it would push the outgoing buffer past 16 MiB; such a
        // frame is not sent, and the socket is closed with 1001 (going away).
        ws.send(payload.toString());
    }

    /**
     * Tears down a capture session in a fixed order: the peer connection is closed and disposed
     * first, then the capturer is stopped, then tracks are disposed before their sources and the
     * texture helper. Every step is null-checked and each field is cleared, so repeated calls are
     * harmless. Clearing the session id and the candidate state means late answers or ICE for this
     * session no longer match.
     */
    public final void releaseResources() {
        orientationListener.disable();
        sessionId = "";
        // Removing the per-session task keeps it from firing against a later session.
        if (restartTask != null) handler.removeCallbacks(restartTask);
        restartTask = null;
        if (peerConnection != null) peerConnection.close();
        if (peerConnection != null) peerConnection.dispose();
        peerConnection = null;
        videoSender = null;
        try {
            if (cameraCapturer != null) cameraCapturer.stopCapture();
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
        if (cameraCapturer != null) cameraCapturer.dispose();
        cameraCapturer = null;
        if (renderer != null && videoTrack != null) videoTrack.removeSink(renderer);
        if (videoTrack != null) videoTrack.dispose();
        videoTrack = null;
        if (audioTrack != null) audioTrack.dispose();
        audioTrack = null;
        if (videoSource != null) videoSource.dispose();
        videoSource = null;
        if (audioSource != null) audioSource.dispose();
        audioSource = null;
        if (surfaceHelper != null) surfaceHelper.dispose();
        surfaceHelper = null;
        // Keep the renderer bound across stop/start; only its last frame is cleared.
        if (renderer != null) renderer.clearImage();
        pendingCandidates.clear();
        remoteDescriptionSet = false;
        streaming = false;
    }

    /**
     * Retries use exponential back-off capped at 16 s: retryCount 0, 1, 2, 3 gives 1, 2, 4, 8 s,
     * and 4 or more gives 16 s. The count is raised before scheduling, so the next failure waits
     * longer. Nothing is scheduled once retries are disabled or the controller is disposed.
     */
    public static void scheduleRetry(StreamController session, String message) {
        if (!session.retryEnabled || session.disposed) return;
        long delay = 1000L << Math.min(session.retryCount, 4);
        session.retryCount++;
        session.statusSink.accept(message + " \u00b7 retrying in " + (delay / 1000) + "s");
        session.handler.postDelayed(new DeferredAction(session, 1), delay);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
