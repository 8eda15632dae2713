/*
 * Checks the controls around the picture on a started app with consent accepted and a surface.
 * Buttons 2 to 5 share one seek bar, whose label, range and target value follow the button
 * pressed. Button6 opens the options menu, whose items are chosen here by id. The options screen
 * hands its settings back through an activity result. The back key leaves VR mode before it exits.
 * Settings saved when the surface goes are read again at the next launch.
 */
package landavik.com.android.NightVisionCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Seek bars, the menu, the options screen, the back key and the saved settings. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private NightVisionCam app;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        app = AppRun.startWithCamera();
    }

    private void click(int id) {
        AppRun.click(app.findViewById(id));
    }

    /**
     * The menu ids used here, as the label tests show: 1 Exit, 2 Change Color, 3 multi-threading,
     * 4 picture mode, 5 Options, 6 About, 7 auto gain, 8 VR mode.
     */
    private void choose(int menuItem) {
        shadowOf(app).clickMenuItem(menuItem);
        AppRun.idle();
    }

    /** Opens the menu with button6 and gives its labels. */
    private String menu() {
        // Closed first, so button6's click opens the menu again and the labels are read after the
        // latest toggles.
        app.closeOptionsMenu();
        click(R.id.button6);
        Menu menu = shadowOf(app).getOptionsMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(menu.getItem(i).getTitle()).append('|');
        }
        return titles.toString();
    }

    @Test
    public void eachButtonShowsItsSeekBarAndMovingItSetsTheValue() {
        // One seek bar serves every button, so the same object is kept across the whole test.
        SeekBar bar = NightVisionCam.mSeekBar;
        click(R.id.button3);
        assertTrue(NightVisionCam.mSeekBarLayout.isShown());
        assertEquals("GAIN", app.mTextSeekBar.getText().toString());
        // Gain is the bar's position plus one: progress 6 gives gain 7.
        bar.setProgress(6);
        assertEquals(7, NightVisionCam.mGain);
        // Auto gain moves the gain bar it is shown with.
        AppRun.feed(AppRun.frame(5, 128, 128));
        // A frame of luma 5 is dark, so auto gain raises 7 to 8 and the bar follows to position 7.
        assertEquals(8, NightVisionCam.mGain);
        assertEquals(7, bar.getProgress());

        click(R.id.button2);
        assertEquals("SHUTTERTIME", app.mTextSeekBar.getText().toString());
        // The bar moves to the shutter time's position and leaves the gain as it was.
        assertEquals(0, bar.getProgress());
        assertEquals(8, NightVisionCam.mGain);
        bar.setProgress(4);
        // Shutter time is also the position plus one, while brightness below takes the position as
        // it is.
        assertEquals(5, NightVisionCam.mShutterTime);

        click(R.id.button4);
        assertEquals("BRIGHTNESS", app.mTextSeekBar.getText().toString());
        bar.setProgress(30);
        assertEquals(30, NightVisionCam.mBrightness);
        // The same button hides the bar, and a hidden bar changes nothing.
        click(R.id.button4);
        assertFalse(NightVisionCam.mSeekBarLayout.isShown());
        bar.setProgress(50);
        assertEquals(30, NightVisionCam.mBrightness);
        assertEquals(5, NightVisionCam.mShutterTime);
    }

    @Test
    public void theZoomBarZoomsACameraThatSupportsZoom() {
        // The shadow camera's parameters are changed in place. The surface then goes and comes
        // back, so the app sets the camera up again with zoom supported.
        Camera.Parameters params = NightVisionCam.mCamera.getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", 10);
        AppRun.surface(app, false);
        AppRun.surface(app, true);
        click(R.id.button5);
        assertEquals("ZOOM", app.mTextSeekBar.getText().toString());
        // The bar's range is the camera's maximum zoom, and its position is the zoom itself.
        assertEquals(10, NightVisionCam.mSeekBar.getMax());
        NightVisionCam.mSeekBar.setProgress(3);
        assertEquals(3, NightVisionCam.mZoom);
        assertEquals(3, NightVisionCam.mCamera.getParameters().getZoom());
    }

    @Test
    public void theMenuLabelsFollowTheToggles() throws Exception {
        assertEquals("Enable VR Mode|Disable AutoGain|Disable Multi-Threading|Manual Picture Mode|"
                + "Change Color|Options|About|Exit|", menu());
        // Held because turning multi-threading off stops the thread and clears the static.
        NVCPainterThread painter = NightVisionCam.mPainterThread;
        // 7 turns auto gain off, 3 turns multi-threading off and 4 moves the picture mode on. The
        // labels then offer the opposite action or name the new mode.
        choose(7);
        choose(3);
        choose(4);
        assertFalse(NightVisionCam.mAutoGain);
        painter.join(1000);
        assertFalse(painter.isAlive());
        assertNull(NightVisionCam.mPainterThread);
        assertEquals("Enable VR Mode|Enable AutoGain|Enable Multi-Threading|Timer Picture Mode|"
                + "Change Color|Options|About|Exit|", menu());
        // The picture mode cycles from Manual to Timer, then Video, then back to Manual.
        choose(4);
        assertTrue(menu().contains("|Video Mode|"));
        choose(4);
        assertTrue(menu().contains("|Manual Picture Mode|"));
        choose(3);
        // Turning multi-threading back on starts a new painter thread.
        assertTrue(NightVisionCam.mPainterThread.isAlive());
        choose(1);
        assertTrue(app.isFinishing());
    }

    @Test
    public void vrModeHidesTheSideAndTheBannerAndBackLeavesItThenExits() {
        // The banner lives in the window's decor view, so it is looked up there.
        View banner = app.getWindow().getDecorView().findViewById(R.id.ad);
        choose(8);
        assertTrue(menu().startsWith("Disable VR Mode|"));
        assertEquals(View.GONE, NightVisionCam.mLayout3.getVisibility());
        assertEquals(View.GONE, app.mNVText.getVisibility());
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // Each eye shows a crop of the picture with the shape of its half of linearLayout2.
        float eye = NightVisionCam.mLayout2.getLayoutParams().width / 2f
                / NightVisionCam.mLayout2.getHeight();
        // mBmpwidthchange and mBmpheightchange are cut from each side of the 320x240 picture.
        float crop = (320f - 2 * NightVisionCam.mBmpwidthchange)
                / (240f - 2 * NightVisionCam.mBmpheightchange);
        assertEquals(eye, crop, 0.01f);

        // The first back only leaves VR mode and brings back the banner and the side; the second
        // back finishes.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(NightVisionCam.mVRMode);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, NightVisionCam.mLayout3.getVisibility());
        assertFalse(app.isFinishing());
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(app.isFinishing());
    }

    @Test
    public void changeColorCyclesTheTintOfTextAndLabel() {
        // Entry i is the text and label colour after the i-th choice, which moves the index to 1,
        // 2, 3 and back to 0.
        int[] text = {0xff0000ff, 0xffff0000, Color.WHITE, 0xff00ff00};
        int[] label = {0xff00ff00, 0xff00ff00, Color.WHITE, 0xffff0000};
        for (int i = 0; i < 4; i++) {
            choose(2);
            assertEquals((i + 1) % 4, NightVisionCam.mChoosenColorIndex);
            assertEquals(text[i], app.mNVText.getCurrentTextColor());
            assertEquals(label[i], app.mTextSeekBar.getCurrentTextColor());
        }
        // From index 0, three more choices reach index 3, where the label gets a black background;
        // a fourth returns to 0 and removes it.
        choose(2);
        choose(2);
        choose(2);
        assertEquals(Color.BLACK, ((ColorDrawable) app.mTextSeekBar.getBackground()).getColor());
        choose(2);
        assertNull(app.mTextSeekBar.getBackground());
    }

    @Test
    public void aboutShowsTheTextAndBuyAdfreeOpensTheMarket() {
        choose(6);
        // About shows a dialog whose negative button opens a market search.
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("About", shadowOf(about).getTitle().toString());
        assertTrue(shadowOf(about).getMessage().toString().startsWith("NightVisionCam"));
        AppRun.click(about.getButton(AlertDialog.BUTTON_NEGATIVE));
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pname:landavik.com.android.NightVisionCamPro",
                market.getDataString());
    }

    /** Chooses Options, and starts the screen from the intent the app asked Android for. */
    private NVCOptions openOptions() {
        choose(5);
        // peek leaves the request queued, so handBack can take it and its intent again.
        ShadowActivity.IntentForResult started = shadowOf(app).peekNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        return Robolectric.buildActivity(NVCOptions.class, started.intent).setup().get();
    }

    private void handBack(Activity options) {
        // Idling lets the options' button handler finish the screen before its result is read.
        AppRun.idle();
        assertTrue(options.isFinishing());
        // The result goes back with the intent the app started, so it answers the same request.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent,
                shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
    }

    @Test
    public void optionsShowTheSettingsAndApplyHandsThemBack() {
        // Set before opening, so the options screen shows this interval.
        NightVisionCam.mTimerIntervalSeconds = 5;
        NVCOptions options = openOptions();
        CheckBox showText = options.findViewById(R.id.checkBox1);
        assertTrue(showText.isChecked());
        assertTrue(((CheckBox) options.findViewById(R.id.checkBox2)).isChecked());
        EditText interval = options.findViewById(R.id.editText1);
        assertEquals("5", interval.getText().toString());
        TextView resolution = options.findViewById(R.id.textView4);
        // The shadow camera offers 320x240 and 640x480, so the size bar runs from 0 to 1.
        assertEquals("320x240", resolution.getText().toString());
        SeekBar sizes = options.findViewById(R.id.seekBar1);
        assertEquals(1, sizes.getMax());
        sizes.setProgress(1);
        assertEquals("640x480", resolution.getText().toString());

        AppRun.click(showText);
        // Not a number, so after Apply the interval reads 1, not the 5 it had.
        interval.setText("five");
        // Button03 is Apply: it hands the values back and finishes the screen.
        AppRun.click(options.findViewById(R.id.Button03));
        handBack(options);
        assertFalse(NightVisionCam.mShowNightVisionText);
        assertEquals(View.GONE, app.mNVText.getVisibility());
        assertEquals(1, NightVisionCam.mTimerIntervalSeconds);
        assertEquals(640, NightVisionCam.mPreviewSizeChoosenWidth);
        // The chosen size index is saved under mPreviewsSupportedChoosenIndex.
        assertEquals(1, app.getSharedPreferences(NightVisionCam.PREFS_NAME, 0)
                .getInt("mPreviewsSupportedChoosenIndex", -1));
    }

    @Test
    public void cancelOnOptionsChangesNothing() {
        NVCOptions options = openOptions();
        AppRun.click(options.findViewById(R.id.checkBox1));
        ((SeekBar) options.findViewById(R.id.seekBar1)).setProgress(1);
        // Button04 is Cancel: the ticked box and the moved bar go back unapplied.
        AppRun.click(options.findViewById(R.id.Button04));
        handBack(options);
        assertTrue(NightVisionCam.mShowNightVisionText);
        assertEquals(0, NightVisionCam.mPreviewsSupportedChoosenIndex);
        assertEquals(320, NightVisionCam.mPreviewSizeChoosenWidth);
    }

    @Test
    @Config(shadows = StartTest.BusyCamera.class)
    public void applyOnOptionsWorksWhenTheCameraFailedToOpen() {
        NVCOptions options = openOptions();
        AppRun.click(options.findViewById(R.id.checkBox1));
        AppRun.click(options.findViewById(R.id.Button03));
        handBack(options);
        assertFalse(NightVisionCam.mShowNightVisionText);
        assertEquals(View.GONE, app.mNVText.getVisibility());
    }

    @Test
    public void settingsSavedWhenTheSurfaceGoesAreReadAtTheNextLaunch() throws Exception {
        // Sets shutter position 4 and brightness 30, then colour index 1, timer mode 1,
        // multi-threading off and auto gain off.
        click(R.id.button2);
        NightVisionCam.mSeekBar.setProgress(4);
        click(R.id.button4);
        NightVisionCam.mSeekBar.setProgress(30);
        choose(2);
        choose(4);
        choose(3);
        choose(7);
        // Losing the surface saves the settings, and finishing closes this activity before the
        // next launch.
        AppRun.surface(app, false);
        app.finish();

        // Reset puts back the loaded statics, so the values below can only come from the saved
        // preferences.
        AppRun.reset();
        AppRun.startWithCamera();
        assertEquals(5, NightVisionCam.mShutterTime);
        assertEquals(30, NightVisionCam.mBrightness);
        assertEquals(1, NightVisionCam.mChoosenColorIndex);
        assertEquals(1, NightVisionCam.mTimerMode);
        assertFalse(NightVisionCam.mMultiThreading);
        // Auto gain is not among the saved settings.
        assertTrue(NightVisionCam.mAutoGain);
    }
}
