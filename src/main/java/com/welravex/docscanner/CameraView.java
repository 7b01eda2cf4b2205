/*
 * start opens the first back camera and turns its preview to the camera's mounting angle. It then
 * picks the widest preview size matching the default ratio and continuous focus, applies the kept
 * flash and picture size, and notifies the callbacks; stop releases the camera. The preview runs
 * only once a camera is open and the surface has a nonzero size, so whichever of start or the
 * surface change comes last starts it. A tap maps the touched square into the camera's focus
 * coordinates and runs one autofocus.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.ha.adapter.service.tlog.TLogService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The back camera's preview (android.hardware.Camera), as tall as CropConstants' 4:3 makes it
 * for the view's width. A tap focuses there and shows it on the focus view; flash mode and
 * picture size are kept while the camera is closed; each picture's JPEG goes to the callbacks.
 */
public class CameraView extends FrameLayout implements Camera.PictureCallback {
    /** Indexed by the flash modes of setFlash: 0 off, 1 on, 2 torch, 3 auto. */
    private static final String[] FLASH_MODES = {Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_AUTO};

    /**
     * Notified in registration order when the camera opens, when it closes, and for each picture.
     */
    public interface Callback {
        void onCameraOpened(CameraView cameraView);

        void onCameraClosed(CameraView cameraView);

        void onPictureTaken(CameraView cameraView, byte[] data);
    }

    private final ArrayList<Callback> callbacks = new ArrayList<>();
    private final SurfacePreview preview;
    private Camera camera;
    private int displayOrientation;
    private boolean started;
    /**
     * An index into FLASH_MODES, starting at 3, auto; it must stay within 0 to 3 because
     * applySettings indexes the array with it.
     */
    private int flash = 3;
    /**
     * While null, the camera keeps its own picture size.
     */
    private Resolution pictureSize;
    private FocusView focusView;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new SurfacePreview(context);
        preview.setListener(new PreviewBase.ChangeCallback() {
            @Override
            public void onChanged() {
                startPreview();
            }
        });
        addView(preview.createView());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // portrait: the long side of the ratio is the height
        AspectRatio ratio = CropConstants.DEFAULT_ASPECT_RATIO;
        // The incoming height spec is ignored; for example, 4:3 and a width of 1080 give a height
        // of 1080*4/3 = 1440.
        int height = MeasureSpec.getSize(widthMeasureSpec) * ratio.getX() / ratio.getY();
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void setFocusView(FocusView focusView) {
        this.focusView = focusView;
    }

    /** Opens the back camera and starts its preview; without a camera or its permission it stays closed. */
    public void start() {
        // Set even if no camera opens, so isStarted tells whether start was requested, not whether
        // a camera is open.
        started = true;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first back camera that opens; if opening throws, start returns without
        // notifying callbacks and started stays true.
        for (int i = 0; camera == null && i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    TLogService.loge("docscanner", "CameraView", e);
                    return;
                }
            }
        }
        // No back camera exists.
        if (camera == null) {
            return;
        }
        // the screen stays in portrait
        displayOrientation = info.orientation;
        camera.setDisplayOrientation(displayOrientation);
        Camera.Parameters parameters = camera.getParameters();
        // The camera rotates its JPEGs by the same angle, so pictures come out upright in
        // portrait.
        parameters.setRotation(displayOrientation);
        Camera.Size previewSize = null;
        // Keeps the widest size matching the ratio in either orientation, so 1920x1440 beats
        // 1440x1080; if none match, the current preview size stays.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (CropConstants.DEFAULT_ASPECT_RATIO.matches(size.width, size.height)
                    && (previewSize == null || size.width > previewSize.width)) {
                previewSize = size;
            }
        }
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        // Continuous focus is set only when supported; a tap later switches to auto focus.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // These parameters are set first, because applySettings reads them back and adds flash and
        // picture size on top.
        camera.setParameters(parameters);
        applySettings();
        // Does nothing while the surface has no size; the surface's change callback starts the
        // preview later.
        startPreview();
        for (Callback callback : callbacks) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        started = false;
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.release();
        // Cleared so isCameraOpened, takePicture and tap handling all see a closed camera.
        camera = null;
        for (Callback callback : callbacks) {
            callback.onCameraClosed(this);
        }
    }

    public boolean isCameraOpened() {
        return camera != null;
    }

    public boolean isStarted() {
        return started;
    }

    public void setFlash(int flash) {
        this.flash = flash;
        applySettings();
    }

    public void setPictureSize(int width, int height) {
        pictureSize = new Resolution(width, height);
        // While the camera is closed, applySettings returns at once, and the size is applied at
        // the next start.
        applySettings();
    }

    /** The camera's picture sizes, smallest first; null while it is closed. */
    public SortedSet<Resolution> getSupportPictureSize() {
        if (camera == null) {
            return null;
        }
        // The TreeSet orders sizes by Resolution's own ordering and drops sizes that compare
        // equal.
        SortedSet<Resolution> sizes = new TreeSet<>();
        for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
            sizes.add(new Resolution(size.width, size.height));
        }
        return sizes;
    }

    public void takePicture() {
        if (camera == null) {
            throw new IllegalStateException("the camera is not open");
        }
        // No shutter or raw callbacks are given; the JPEG arrives in onPictureTaken.
        camera.takePicture(null, null, this);
    }

    /** The camera's JPEG; taking it stopped the preview. */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The preview is restarted before the callbacks run.
        startPreview();
        for (Callback callback : callbacks) {
            callback.onPictureTaken(this, data);
        }
    }

    private void applySettings() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Flash is set only when the camera supports the mode; getSupportedFlashModes returns null
        // on a camera without flash.
        if (flashModes != null && flashModes.contains(FLASH_MODES[flash])) {
            parameters.setFlashMode(FLASH_MODES[flash]);
        }
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
        }
        camera.setParameters(parameters);
    }

    private void startPreview() {
        if (camera == null || !preview.isReady()) {
            return;
        }
        try {
            camera.setPreviewDisplay((SurfaceHolder) preview.getExtra());
            camera.startPreview();
        } catch (IOException e) {
            TLogService.loge("docscanner", "CameraView", e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift triggers focus; every event is consumed so that the later events of
        // the gesture keep coming here.
        if (event.getAction() != MotionEvent.ACTION_UP || camera == null || !preview.isReady()) {
            return true;
        }
        // Half the side of the focus square is a tenth of the view's width, so a 1080-wide view
        // gives a 216 px square around the touch.
        int half = getWidth() / 10;
        final Rect region = new Rect((int) event.getX() - half, (int) event.getY() - half,
                (int) event.getX() + half, (int) event.getY() + half);
        // focus areas are in the sensor's field of view, (-1000,-1000) to (1000,1000), before the
        // display's rotation
        Matrix matrix = new Matrix();
        // The matrix maps sensor coordinates to view pixels by rotating, scaling 2000 units to the
        // view size and moving the origin to the centre; its inverse maps the tapped square back
        // to sensor coordinates.
        matrix.postRotate(displayOrientation);
        matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        matrix.invert(matrix);
        RectF area = new RectF(region);
        matrix.mapRect(area);
        Rect focusArea = new Rect();
        area.round(focusArea);
        // Clamps a square near the view's edge to the allowed range.
        focusArea.intersect(-1000, -1000, 1000, 1000);
        Camera.Parameters parameters = camera.getParameters();
        // The area and auto mode are set only when supported; otherwise autofocus still runs with
        // the current settings.
        if (parameters.getMaxNumFocusAreas() > 0
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(focusArea, 1000)));
            camera.setParameters(parameters);
        }
        if (focusView != null) {
            // White marks focus in progress; the callback recolours it green or red by the result.
            focusView.setFocus(Color.WHITE, region);
        }
        // Cancels any focus still running before starting a new one.
        camera.cancelAutoFocus();
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (focusView != null) {
                    focusView.setFocus(success ? Color.GREEN : Color.RED, region);
                }
            }
        });
        return true;
    }

    /** The preview's surface; once it has a size, the preview starts on it. */
    private static class SurfacePreview extends PreviewBase implements SurfaceHolder.Callback {
        private final SurfaceView surfaceView;

        SurfacePreview(Context context) {
            surfaceView = new SurfaceView(context);
            surfaceView.getHolder().addCallback(this);
        }

        @Override
        boolean isReady() {
            // Ready only while the surface has a size; surfaceDestroyed resets it to 0 x 0.
            return getWidth() != 0 && getHeight() != 0;
        }

        @Override
        View createView() {
            return surfaceView;
        }

        @Override
        Object getExtra() {
            return surfaceView.getHolder();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            setSize(width, height);
            // Lets CameraView start the preview on the resized surface.
            notifyChanged();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            setSize(0, 0);
        }
    }
}
