/*
 * Builds the map surface in onCreate. From onStart until onStop, a frame task runs on this
 * fragment's own HandlerThread every 100 ms. Each frame asks the shared MapRenderer to draw and
 * calls onMapLoaded on the GL thread whenever drawFrame returns true, so this can happen more than
 * once. Surface callbacks come from the SurfaceHolder. The thread starts in the constructor and
 * quits in onDestroy.
 */
package com.zenmeria.pmpmap;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.zenmeria.pmpmap.renderer.MapRenderer;

/**
 * Hosts the map renderer's view. containerLayout holds the renderer's surface, and subclasses add
 * their own views to it from onCreate on. Renderer commands run on this fragment's own GL thread,
 * which also draws the frames; the listener hears when the map is loaded, when the fragment is ready
 * and about the surface.
 */
public class CocosFragment extends Fragment {

    public interface Listener {
        void onMapLoaded();

        void onFragmentReady(CocosFragment fragment);

        void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

        void surfaceCreated(SurfaceHolder holder);

        void surfaceDestroyed(SurfaceHolder holder);
    }

    private static final long FRAME_INTERVAL_MS = 100;

    /**
     * Set in onStart and cleared in onStop, so it points at the fragment that was started most
     * recently.
     */
    private static CocosFragment cocosActivity;

    protected FrameLayout containerLayout;
    private SurfaceView surfaceView;
    /**
     * Started in the constructor so that glHandler, a final field, can be built from its looper.
     * Each fragment instance gets its own thread.
     */
    private final HandlerThread glThread = new HandlerThread("GLThread");
    private final Handler glHandler;
    private Listener listener;
    private boolean drawing;

    /**
     * Reposts itself only while drawing is true. onStop also removes the pending post, so the loop
     * ends even if a frame is mid-run.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (MapRenderer.getShared().drawFrame() && listener != null) {
                listener.onMapLoaded();
            }
            if (drawing) {
                glHandler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    public CocosFragment() {
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
    }

    /**
     * The fragment whose map is on screen, or null when there is none.
     */
    public static CocosFragment getCocosActivity() {
        return cocosActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        containerLayout = new FrameLayout(requireContext());
        surfaceView = MapRenderer.getShared().createView(requireContext());
        containerLayout.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (listener != null) {
                    listener.surfaceCreated(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (listener != null) {
                    listener.surfaceChanged(holder, format, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (listener != null) {
                    listener.surfaceDestroyed(holder);
                }
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same containerLayout is reused each time the view is recreated, and a View can have
        // only one parent, so it is detached from the old one first.
        if (containerLayout.getParent() != null) {
            ((ViewGroup) containerLayout.getParent()).removeView(containerLayout);
        }
        return containerLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        cocosActivity = this;
        drawing = true;
        glHandler.post(frame);
        if (listener != null) {
            listener.onFragmentReady(this);
        }
    }

    @Override
    public void onStop() {
        drawing = false;
        glHandler.removeCallbacks(frame);
        // A newer fragment may already have started; checking identity keeps this older one's stop
        // from clearing the newer reference.
        if (cocosActivity == this) {
            cocosActivity = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Messages already due are still run, while later posts, including runOnGLThread tasks,
        // are dropped.
        glThread.quitSafely();
        super.onDestroy();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Runs the task on the GL thread, never on the caller's own looper.
     */
    public void runOnGLThread(Runnable runnable) {
        // Queued behind any pending frame even when called from the GL thread itself.
        glHandler.post(runnable);
    }

    /**
     * This getter, getSurfaceView and getMapView all return the same surface.
     */
    public View getGLView() {
        return surfaceView;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public View getMapView() {
        return surfaceView;
    }

    public View getContentView() {
        return containerLayout;
    }
}
