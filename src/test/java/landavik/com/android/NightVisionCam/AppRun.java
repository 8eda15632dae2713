package landavik.com.android.NightVisionCam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as Android would: the launcher's intent, the window's surface, the camera's frames
 * and a finger on the views. The app keeps its state in static fields, which outlive a test here.
 */
final class AppRun {

    private static final Map<Field, Object> INITIAL = new HashMap<>();

    private AppRun() {
    }

    /** Stops what an earlier test left running and puts NightVisionCam's statics back as loaded. */
    static void reset() throws Exception {
        if (NightVisionCam.mPainterThread != null) {
            NightVisionCam.mPainterThread.requestStopAndQuit();
            NightVisionCam.mPainterThread.join(1000);
        }
        boolean first = INITIAL.isEmpty();
        for (Field f : NightVisionCam.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                f.setAccessible(true);
                if (first) {
                    INITIAL.put(f, f.get(null));
                }
                f.set(null, INITIAL.get(f));
            }
        }
    }

    /** Starts the activity that the manifest names MAIN/LAUNCHER, as a tap on the icon does. */
    static ActivityController<? extends Activity> start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup();
        idle();
        return c;
    }

    /** Starts the app, accepts the consent dialog if it shows, and creates the window's surface. */
    static NightVisionCam startWithCamera() throws Exception {
        NightVisionCam a = (NightVisionCam) start().get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        if (consent != null && consent.isShowing()) {
            click(consent.getButton(AlertDialog.BUTTON_POSITIVE));
        }
        surface(a, true);
        return a;
    }

    /** The host's part: tells the callbacks on surfaceView1's holder that the surface came or went. */
    static void surface(Activity a, boolean created) {
        SurfaceView view = a.findViewById(R.id.surfaceView1);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                cb.surfaceCreated(holder);
            } else {
                cb.surfaceDestroyed(holder);
            }
        }
        idle();
    }

    /** An NV21 frame of the open camera's size, every luma byte y, chroma v and u. */
    static byte[] frame(int y, int v, int u) {
        int size = NightVisionCam.mWidth * NightVisionCam.mHeight;
        byte[] data = new byte[size * 3 / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i < size ? y : ((i - size) % 2 == 0 ? v : u));
        }
        return data;
    }

    static void feed(byte[] frame) {
        shadowOf(NightVisionCam.mCamera).invokePreviewCallback(frame);
        idle();
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Waits up to two seconds for what another thread (painter, timer) does. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
