/*
 * Opens a camera, shows its preview on a surface and passes NV21 frames to a barcode detector on a
 * worker thread. start picks the camera and its preview size and frame rate, applies the stored
 * flash, focus and zoom, gives the camera three callback buffers, then starts the worker.
 * onPreviewFrame keeps only the newest frame in pendingFrame and returns the older one's buffer to
 * the camera. detectFrames takes frames from that slot and returns each buffer after detection.
 * stop wakes the worker, joins it, and only then releases the camera, so no buffer is returned to
 * a released camera.
 */
package ca.dalvenia.teleporte;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import ca.dalvenia.teleporte.service.utils.Logger;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Shows the camera preview on a surface and feeds its frames to a barcode detector on a worker
 * thread. Only the newest frame waits for the detector; older ones are dropped.
 *
 * Flash, focus and zoom may be set before start and are applied when the camera opens. Modes the
 * camera does not support are kept (and reported back) but not applied.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    /** Told whether a one-shot focus succeeded. */
    public interface AutoFocusCallback {
        /**
         * Called with false at once when no camera is open or the focus request throws; otherwise
         * the camera calls it later.
         */
        void onAutoFocus(boolean success);
    }

    /**
     * The buffers are shared by the camera, the pendingFrame slot and the worker, so one can be in
     * detection while another waits and a third is being filled.
     */
    private static final int BUFFER_COUNT = 3;

    private final Context context;
    private final Detector<Barcode> detector;
    private final float requestedFps;
    private final int facing;
    private final int requestedWidth;
    private final int requestedHeight;
    /**
     * The wanted focus, flash and zoom are kept here even when the camera can't use them;
     * applyModes applies them at start and again on every setter.
     */
    private String focusMode;
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    private float zoom = 0;

    /**
     * Non-null only between a successful start and stop; start treats a non-null value as already
     * started.
     */
    private Camera camera;
    private Thread worker;
    /**
     * The preview size in effect, read back from the camera. It is written before the worker
     * starts, so the worker sees it.
     */
    private int frameWidth;
    private int frameHeight;

    /** Guards pendingFrame and running, shared by the preview callback and the worker. */
    private final Object frameLock = new Object();
    private byte[] pendingFrame;
    /**
     * Both the worker loop and the preview callback check this; stop clears it to end them.
     */
    private boolean running;

    private CameraSource(Builder b) {
        context = b.context;
        detector = b.detector;
        requestedFps = b.fps;
        facing = b.facing;
        requestedWidth = b.width;
        requestedHeight = b.height;
        focusMode = b.focusMode;
    }

    /**
     * Opens the camera, shows its preview on the holder's surface and starts detecting. Does
     * nothing when already started.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        // A second start while open would otherwise open the camera twice.
        if (camera != null) return;

        // Falls back to camera 0 when no camera has the requested facing.
        int id = findCamera();
        try {
            // Camera.open reports failure with a RuntimeException, which is turned into the
            // IOException that start declares.
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + id, e);
        }

        try {
            Camera.Parameters params = camera.getParameters();
            // All choices go into one Parameters object that is set once. The size is then read
            // back, because the buffers and each Frame must match the size actually in effect.
            choosePreviewSize(params);
            chooseFpsRange(params);
            params.setPreviewFormat(ImageFormat.NV21);
            applyModes(params);
            camera.setParameters(params);

            Camera.Size size = camera.getParameters().getPreviewSize();
            frameWidth = size.width;
            frameHeight = size.height;
            camera.setDisplayOrientation(displayOrientation(id));
            camera.setPreviewDisplay(holder);

            // NV21 uses 12 bits per pixel, so for example 1024x768 needs 1024*768*12/8 = 1,179,648
            // bytes per buffer.
            int bufferSize = frameWidth * frameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < BUFFER_COUNT; i++) camera.addCallbackBuffer(new byte[bufferSize]);
            // With buffered callbacks the camera fills only the arrays given through
            // addCallbackBuffer, so every buffer must keep going back to it.
            camera.setPreviewCallbackWithBuffer(this::onPreviewFrame);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Any failure after open releases the camera and clears the field so that a later
            // start can try again. An IOException such as one from setPreviewDisplay is rethrown
            // as it is.
            camera.release();
            camera = null;
            throw e instanceof IOException ? (IOException) e : new IOException("Could not start camera preview", e);
        }

        synchronized (frameLock) {
            running = true;
            pendingFrame = null;
        }
        // The worker gets this camera as a local, so it does not depend on the field, which stop
        // clears only after the worker has ended.
        final Camera cam = camera;
        worker = new Thread(() -> detectFrames(cam), "CameraSource");
        worker.start();
        Logger.debug(this, "Camera %d started, preview %dx%d", id, frameWidth, frameHeight);
    }

    /** Stops the preview and detection and closes the camera. It can be started again. */
    public synchronized void stop() {
        // notifyAll wakes a worker waiting for a frame so that it sees running is false and
        // returns.
        synchronized (frameLock) {
            running = false;
            pendingFrame = null;
            frameLock.notifyAll();
        }
        try {
            // If the join is interrupted, the flag is restored and the camera is still released
            // below.
            if (worker != null) worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        worker = null;
        if (camera != null) {
            // The callback is removed before the preview stops, so no frame arrives while the
            // camera is being released.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            Logger.debug(this, "Camera stopped");
        }
    }

    /** Same as stop; the detector belongs to the caller and is left alone. */
    public void release() {
        stop();
    }

    public synchronized String getFlashMode() {
        return flashMode;
    }

    /** For example "torch" or "off". */
    public synchronized void setFlashMode(String mode) {
        flashMode = mode;
        updateParameters();
    }

    public synchronized String getFocusMode() {
        return focusMode;
    }

    /** For example "auto" or "continuous-picture". */
    public synchronized void setFocusMode(String mode) {
        focusMode = mode;
        updateParameters();
    }

    /** Zoom step, from 0 (none) up to the camera's maximum, which larger values are held to. */
    public synchronized void doZoom(float level) {
        // The level is kept as a float; applyModes truncates it and holds it between 0 and the
        // camera's maximum.
        zoom = level;
        updateParameters();
    }

    /** Runs a one-shot focus; the callback gets false at once when the camera cannot focus. */
    public synchronized void autoFocus(final AutoFocusCallback callback) {
        if (camera == null) {
            callback.onAutoFocus(false);
            return;
        }
        try {
            // The camera passed to the callback is not used; only the success flag is forwarded.
            camera.autoFocus((success, cam) -> callback.onAutoFocus(success));
        } catch (RuntimeException e) {
            Logger.warn(this, "Auto focus failed: %s", e.getMessage());
            callback.onAutoFocus(false);
        }
    }

    private void onPreviewFrame(byte[] data, Camera cam) {
        synchronized (frameLock) {
            // Frames that arrive while not running are ignored.
            if (!running) return;
            // The frame still waiting is dropped and its buffer goes back to the camera.
            if (pendingFrame != null) cam.addCallbackBuffer(pendingFrame);
            pendingFrame = data;
            frameLock.notifyAll();
        }
    }

    private void detectFrames(Camera cam) {
        while (true) {
            byte[] data;
            synchronized (frameLock) {
                // Waiting in a loop covers spurious wakeups; it ends when a frame is waiting or
                // detection has stopped.
                while (running && pendingFrame == null) {
                    try {
                        frameLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker in the same way stop does.
                        return;
                    }
                }
                if (!running) return;
                // The frame is taken and the slot cleared under the lock, so detection runs
                // outside it and the callback can fill the slot meanwhile.
                data = pendingFrame;
                pendingFrame = null;
            }
            try {
                // ByteBuffer.wrap shares the array, so the buffer goes back to the camera only
                // after receiveFrame has finished with it.
                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), frameWidth, frameHeight, ImageFormat.NV21)
                        .build();
                detector.receiveFrame(frame);
            } catch (RuntimeException e) {
                // A failed detection is logged and the loop goes on; the buffer is still returned
                // below.
                Logger.error(this, "Barcode detection failed: %s", e.getMessage());
            }
            // stop() joins this thread before releasing the camera, so the camera is still open.
            cam.addCallbackBuffer(data);
        }
    }

    private int findCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera with the wanted facing wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        // None with that facing: the default camera.
        return 0;
    }

    private int displayOrientation(int id) {
        // An id that is not a present camera gets orientation 0.
        if (id >= Camera.getNumberOfCameras()) return 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm == null ? Surface.ROTATION_0 : wm.getDefaultDisplay().getRotation();
        int degrees = rotation * 90; // Surface.ROTATION_0..ROTATION_270 are 0..3
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front camera the result is mirrored. For example, sensor orientation 270 with
            // rotation 0 gives (360 - 270 % 360) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360; // mirrored
        }
        // For example, a back camera at 90 on a display rotated to ROTATION_90 gives (90 - 90 +
        // 360) % 360 = 0.
        return (info.orientation - degrees + 360) % 360;
    }

    /** The supported size nearest the requested one. */
    private void choosePreviewSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes == null) return;
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            // The distance is the sum of the width and height gaps, and strict < keeps the earlier
            // size on a tie. For 1024x768, 960x720 (distance 64+48=112) beats 1280x720 (distance
            // 256+48=304).
            if (best == null || distance(s.width, s.height, requestedWidth, requestedHeight)
                    < distance(best.width, best.height, requestedWidth, requestedHeight)) best = s;
        }
        if (best != null) params.setPreviewSize(best.width, best.height);
    }

    /** The supported range nearest the requested rate (ranges are in frames per 1000 s). */
    private void chooseFpsRange(Camera.Parameters params) {
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges == null) return;
        // For example, 30 fps becomes 30000.
        int target = (int) (requestedFps * 1000);
        int[] best = null;
        for (int[] r : ranges) {
            // Both ends are measured against the target. For 30000, the range [30000,30000]
            // (distance 0) beats [15000,30000] (distance 15000).
            if (best == null || distance(r[0], r[1], target, target) < distance(best[0], best[1], target, target)) best = r;
        }
        if (best != null) params.setPreviewFpsRange(best[0], best[1]);
    }

    private static int distance(int a, int b, int targetA, int targetB) {
        return Math.abs(a - targetA) + Math.abs(b - targetB);
    }

    private void applyModes(Camera.Parameters params) {
        if (supports(params.getSupportedFocusModes(), focusMode)) params.setFocusMode(focusMode);
        if (supports(params.getSupportedFlashModes(), flashMode)) params.setFlashMode(flashMode);
        // The zoom is truncated and then clamped. For example, with a maximum of 30, 45.7 becomes
        // 30 and -2 becomes 0.
        if (params.isZoomSupported()) params.setZoom(Math.max(0, Math.min((int) zoom, params.getMaxZoom())));
    }

    private void updateParameters() {
        // Before start the values are only stored; start applies them through applyModes.
        if (camera == null) return;
        try {
            Camera.Parameters params = camera.getParameters();
            applyModes(params);
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Logger.warn(this, "Could not change camera parameters: %s", e.getMessage());
        }
    }

    private static boolean supports(List<String> modes, String mode) {
        // A null mode or a camera with no list of modes counts as unsupported, so nothing is
        // applied.
        return mode != null && modes != null && modes.contains(mode);
    }

    public static class Builder {
        private final Context context;
        private final Detector<Barcode> detector;
        /**
         * Defaults: 30 fps, back camera, 1024x768 and continuous-picture focus.
         */
        private float fps = 30.0f;
        private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        private int width = 1024;
        private int height = 768;
        private String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;

        public Builder(Context context, Detector<Barcode> detector) {
            this.context = context;
            this.detector = detector;
        }

        public Builder setRequestedFps(float fps) {
            this.fps = fps;
            return this;
        }

        /** Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1). */
        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            this.focusMode = focusMode;
            return this;
        }

        public CameraSource build() {
            // No value is checked here; start picks the nearest supported size and rate.
            return new CameraSource(this);
        }
    }
}
