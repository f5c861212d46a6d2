/*
 * Builds one shared helper from the application context; its constructor reads the first
 * back-facing camera's characteristics once, so the angles and camera id are fixed for the
 * process. attachCameraView adds a TextureView whose listener opens that camera when the surface
 * appears. It then starts a capture session and a repeating preview request on that surface. The
 * camera field is shared between the open callbacks and the surface listener, so whichever ends
 * the preview closes the device. The camera permission must already be granted when the surface
 * becomes available; otherwise openCamera returns without a preview and does not retry.
 */
package com.zenmeria.pmpmap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Collections;

/**
 * The back camera for the AR view: whether it exists and may be used, its field of view (from the
 * sensor size and focal length; 60 degrees when unknown), and a live preview attached to a frame.
 * A fragment passed to setCameraCallback is asked for the camera permission (request code 32).
 */
public class ViewAngleHelper {
    public static final int REQUEST_CAMERA_PERMISSION = 32;
    private static final float DEFAULT_ANGLE = 60f;
    private static ViewAngleHelper instance;

    private final Context context;
    private float horizontalAngle = DEFAULT_ANGLE;
    private float verticalAngle = DEFAULT_ANGLE;
    private String cameraId;
    private CameraDevice camera;

    private ViewAngleHelper(Context context) {
        // The application context is kept, so the singleton holds no activity; the context passed
        // to later getInstance calls is ignored.
        this.context = context.getApplicationContext();
        try {
            CameraManager manager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                // Cameras that do not report a facing are skipped along with front and external
                // ones.
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) continue;
                cameraId = id;
                SizeF size = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                float[] focal = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                if (size != null && focal != null && focal.length > 0) {
                    // Pinhole field of view, 2·atan(size / 2f), using the first listed focal
                    // length; e.g. width 4.8 mm and focal 4.0 mm gives 2·atan(0.6) ≈ 61.9 degrees.
                    horizontalAngle = (float) Math.toDegrees(2 * Math.atan(size.getWidth() / (2 * focal[0])));
                    verticalAngle = (float) Math.toDegrees(2 * Math.atan(size.getHeight() / (2 * focal[0])));
                }
                // Only the first back camera is used; if it lacks sensor size or focal lengths,
                // both angles stay at the default rather than trying another camera.
                break;
            }
        } catch (Exception e) {
            // If this fails before a back camera is found, cameraId stays null and openCamera
            // later does nothing.
            Log.e("ViewAngleHelper", "camera characteristics unavailable", e);
        }
    }

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized ViewAngleHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ViewAngleHelper(context);
        }
        return instance;
    }

    public static ViewAngleHelper getCameraHelper(Context context) {
        return getInstance(context);
    }

    public static boolean hasCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** The fragment gets the permission result in onRequestPermissionsResult with code 32. */
    public static void setCameraCallback(Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    public float getAngle() {
        // getAngle gives the vertical angle; the horizontal one has its own getter.
        return verticalAngle;
    }

    public float getHorizontalViewAngle() {
        return horizontalAngle;
    }

    /** Adds a preview of the back camera to the frame; it starts once the view has a surface. */
    public void attachCameraView(Context context, FrameLayout frame) {
        TextureView preview = new TextureView(context);
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // Opening waits for this callback because the capture session needs a surface to
                // target.
                openCamera(new Surface(texture));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the TextureView release its SurfaceTexture; the camera is
                // closed first so the device is not left open without a target.
                if (camera != null) {
                    camera.close();
                    camera = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        frame.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @SuppressLint("MissingPermission")
    private void openCamera(final Surface surface) {
        // Fails quietly: no back camera or no permission means an empty preview, with nothing
        // logged.
        if (cameraId == null || !hasCameraPermission(context)) return;
        try {
            ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(final CameraDevice device) {
                    // Stored so onSurfaceTextureDestroyed can close the device.
                    camera = device;
                    try {
                        device.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                try {
                                    CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    builder.addTarget(surface);
                                    // A null handler runs callbacks on the calling thread's
                                    // looper, here the thread that delivered the surface.
                                    session.setRepeatingRequest(builder.build(), null, null);
                                } catch (CameraAccessException | IllegalStateException e) {
                                    Log.e("ViewAngleHelper", "preview failed", e);
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                Log.e("ViewAngleHelper", "preview session failed");
                            }
                        }, null);
                    } catch (CameraAccessException e) {
                        Log.e("ViewAngleHelper", "preview failed", e);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    // Clearing the field keeps the surface listener from closing the device a
                    // second time.
                    device.close();
                    camera = null;
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    // Any device error ends the preview; it does not reopen.
                    device.close();
                    camera = null;
                }
            }, null);
        } catch (CameraAccessException | SecurityException e) {
            // SecurityException covers the permission being revoked between the check and the
            // open.
            Log.e("ViewAngleHelper", "camera unavailable", e);
        }
    }
}
