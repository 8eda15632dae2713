/*
 * Checks the launch: the consent dialog and its two answers, that an accepted consent is
 * remembered, and that the camera opens and previews only once the surface is created. Two camera
 * shadows change what the device offers: BusyCamera fails to open, and WideCamera offers only wide
 * preview sizes. Each test resets NightVisionCam's statics and starts the app itself.
 */
package landavik.com.android.NightVisionCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
    }

    @Test
    public void launchAsksConsentThenOpensTheCameraWhenTheSurfaceComes() throws Exception {
        NightVisionCam a = (NightVisionCam) AppRun.start().get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        assertEquals("Cookies and Device IDs", shadowOf(consent).getTitle().toString());

        // Accepting stores areCookiesAccepted in localPreferences.
        AppRun.click(consent.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences("localPreferences", Context.MODE_PRIVATE)
                .getBoolean("areCookiesAccepted", false));
        // No ad comes, so the loading screen goes away.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The camera opens only when the surface comes. The 320x240 size at index 0 is chosen, and
        // mIntBuffer holds one int per pixel.
        AppRun.surface(a, true);
        assertNotNull(NightVisionCam.mCamera);
        assertTrue(shadowOf(NightVisionCam.mCamera).isPreviewing());
        assertEquals(320, NightVisionCam.mWidth);
        assertEquals(240, NightVisionCam.mHeight);
        assertEquals(320 * 240, NightVisionCam.mIntBuffer.length);
        assertEquals(0, NightVisionCam.mPreviewsSupportedChoosenIndex);
        assertFalse(a.isFinishing());
    }

    @Test
    public void exitOnTheConsentDialogFinishes() throws Exception {
        Activity a = AppRun.start().get();
        // Exit, the negative button, finishes the activity.
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(a.isFinishing());
    }

    @Test
    public void acceptedConsentIsNotAskedAgainAtTheNextStart() throws Exception {
        // Accepts consent and finishes, then keeps the dialog shown to compare after the next
        // start.
        AppRun.startWithCamera().finish();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.reset();
        AppRun.start();
        // If the same dialog is still the latest, the new start showed none.
        assertSame(consent, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A camera that another app holds: Camera.open() throws, as on a device. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraThatFailsToOpenShowsTheErrorDialog() throws Exception {
        // The surface is still created, but the open fails, so an Error dialog shows and mCamera
        // stays null.
        AppRun.startWithCamera();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("Error", shadowOf(error).getTitle().toString());
        assertNull(NightVisionCam.mCamera);
    }

    /** A camera whose every preview size is wider than the 640 that the app looks for first. */
    @Implements(Camera.class)
    public static class WideCamera extends ShadowCamera {
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            // initSupportedPreviewSizes empties the list, so only the two sizes added below are
            // offered.
            shadowOf(p).initSupportedPreviewSizes();
            shadowOf(p).addSupportedPreviewSize(1280, 720);
            shadowOf(p).addSupportedPreviewSize(1920, 1080);
            return p;
        }
    }

    @Test
    @Config(shadows = WideCamera.class)
    public void withNoPreviewSizeUpTo640TheFirstSizeIsTakenAndThePreviewRuns() throws Exception {
        // With no size up to 640, the first listed size, 1280x720, is used.
        AppRun.startWithCamera();
        assertTrue(shadowOf(NightVisionCam.mCamera).isPreviewing());
        assertEquals(1280, NightVisionCam.mWidth);
        assertEquals(720, NightVisionCam.mHeight);
    }
}
