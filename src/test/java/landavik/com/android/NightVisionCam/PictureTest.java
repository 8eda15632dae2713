/*
 * Checks the picture painted from fed NV21 frames into mBufferBitmap: the colour tint with gain
 * and brightness, shutter time summing frames, auto gain bounds, the full-colour mode and the
 * painter thread. Multi-threading and auto gain are off unless a test turns them on. So each frame
 * is painted before feed returns, and the gain stays as set.
 */
package landavik.com.android.NightVisionCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The night-vision picture built from the camera's preview frames. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        NightVisionCam.mMultiThreading = false;
        NightVisionCam.mAutoGain = false;
    }

    /**
     * Feeds a uniform frame with neutral chroma and returns the top-left pixel.
     */
    private static int paint(int y) {
        AppRun.feed(AppRun.frame(y, 128, 128));
        return NightVisionCam.mBufferBitmap.getPixel(0, 0);
    }

    @Test
    public void lumaBecomesTheTintedChannelWithGainAndBrightnessClamped() throws Exception {
        AppRun.startWithCamera();
        NightVisionCam.mGain = 2;
        NightVisionCam.mBrightness = 10;
        // Y 100 times gain 2, plus brightness 10, is 210 (0xd2) in the green channel. Y 200 gives
        // 410, which is clamped to 255.
        assertEquals(0xff00d200, paint(100));
        assertEquals(0xff00ff00, paint(200));
        NightVisionCam.mChoosenColorIndex = 1;
        // Colour index 1 puts the value in blue, and index 2 puts it in red.
        assertEquals(0xff0000d2, paint(100));
        NightVisionCam.mChoosenColorIndex = 2;
        assertEquals(0xffd20000, paint(100));
        assertEquals(320, NightVisionCam.mBufferBitmap.getWidth());
    }

    @Test
    public void aShutterTimeOfNSumsNPlusOneFramesIntoOnePicture() throws Exception {
        AppRun.startWithCamera();
        NightVisionCam.mShutterTime = 3;
        for (int i = 0; i < 3; i++) {
            AppRun.feed(AppRun.frame(20, 128, 128));
            // There is no picture yet while the exposure gathers frames.
            assertNull(NightVisionCam.mBufferBitmap);
        }
        // Four frames of 20 sum to 80, which is 0x50.
        assertEquals(0xff005000, paint(20));
        // The next exposure starts afresh.
        for (int i = 0; i < 3; i++) {
            AppRun.feed(AppRun.frame(100, 128, 128));
        }
        assertEquals(0xff00ff00, paint(100));
    }

    @Test
    public void autoGainFollowsThePictureWithinItsBounds() throws Exception {
        AppRun.startWithCamera();
        NightVisionCam.mAutoGain = true;
        // A dark frame raises the gain to 2, and a frame of 60 keeps it. Frames of 250 lower it to
        // 1 and no further.
        paint(10);
        assertEquals(2, NightVisionCam.mGain);
        paint(60);
        assertEquals(2, NightVisionCam.mGain);
        paint(250);
        assertEquals(1, NightVisionCam.mGain);
        paint(250);
        assertEquals(1, NightVisionCam.mGain);
        NightVisionCam.mGain = NightVisionCam.mMaxGain;
        NightVisionCam.mShutterTime = 2;
        // With shutter time 2, these three dark frames make one picture, yet the gain stays at
        // mMaxGain.
        paint(0);
        paint(0);
        paint(0);
        assertEquals(NightVisionCam.mMaxGain, NightVisionCam.mGain);
    }

    @Test
    public void colourIndexThreeConvertsYuvSingleAndSummed() throws Exception {
        AppRun.startWithCamera();
        NightVisionCam.mChoosenColorIndex = 3;
        // Grey: Y 116 is 100 above black, which is 100 * 1192 / 1024 = 116 on each channel.
        assertEquals(0xff747474, paint(116));
        // V above 128 pushes red up and green down.
        AppRun.feed(AppRun.frame(116, 178, 128));
        assertEquals(0xffc44b74, NightVisionCam.mBufferBitmap.getPixel(0, 0));
        NightVisionCam.mAutoGain = true;
        // Auto gain works in this mode too: a dark frame raises the gain to 2.
        paint(20);
        assertEquals(2, NightVisionCam.mGain);

        NightVisionCam.mAutoGain = false;
        NightVisionCam.mGain = 1;
        NightVisionCam.mShutterTime = 2;
        AppRun.feed(AppRun.frame(46, 128, 128));
        AppRun.feed(AppRun.frame(46, 128, 128));
        // Three frames of 30 above black: 3 * 30 * 1192 / 1024 = 104.
        assertEquals(0xff686868, paint(46));
    }

    @Test
    public void thePainterThreadBuildsThePictureWhenMultiThreading() throws Exception {
        NightVisionCam.mMultiThreading = true;
        AppRun.startWithCamera();
        // Setting multi-threading before start makes the app start its painter thread.
        assertTrue(NightVisionCam.mPainterThread.isAlive());
        AppRun.feed(AppRun.frame(100, 128, 128));
        // The picture appears on the painter thread, so the test waits for it. Y 100 then gives
        // 0x64 in green.
        AppRun.await(() -> NightVisionCam.mBufferBitmap != null);
        assertNotNull(NightVisionCam.mBufferBitmap);
        assertEquals(0xff006400, NightVisionCam.mBufferBitmap.getPixel(0, 0));
    }
}
