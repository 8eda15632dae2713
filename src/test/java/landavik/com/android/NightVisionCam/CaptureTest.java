/*
 * Drives the running app through AppRun to check what a touch on button1 saves: a JPEG snapshot
 * with its click sound and thumbnail, timer pictures, an MJPEG AVI video, and what losing the
 * surface stops and saves. Each test resets NightVisionCam's statics and removes the save folder.
 * It then starts the app with consent accepted and a surface, feeds uniform NV21 frames and
 * touches button1. The mTimerMode set before the touch picks the capture: 1 starts the timer and 2
 * a video. The thumbnail's click is read back as the intent the app starts.
 */
package landavik.com.android.NightVisionCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Snapshot, timer pictures, video, the thumbnail and the end of the surface. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * The folder the app writes into. files() lists only what is in it, so setUp empties it and
     * each test counts only its own files.
     */
    private static final File DIR = new File(NightVisionCam.NVC_DIRECTORY);

    private NightVisionCam app;
    private View button1;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        // Set after reset, which would put back the loaded value, and before start. With no
        // painter thread, a fed frame is handled before AppRun.feed returns, so tests can check
        // right after a feed.
        NightVisionCam.mMultiThreading = false;
        // The folder above NightVisionCam/ is the device's external storage, which is always there.
        DIR.getParentFile().mkdirs();
        // File.delete fails on a folder that still holds files, so its contents go first.
        // listFiles gives null when the folder is absent, and the loop guard covers that.
        File[] old = DIR.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // Removing the folder itself lets the unmakeable-folder test put a plain file at this
        // path.
        DIR.delete();
    }

    private void start() throws Exception {
        app = AppRun.startWithCamera();
        button1 = app.findViewById(R.id.button1);
    }

    /**
     * The resource id that button1's background was created from: button_pic_up when idle, yellow
     * while the timer runs, red while recording.
     */
    private int background() {
        return shadowOf(button1.getBackground()).getCreatedFromResId();
    }

    /**
     * listFiles returns null when DIR is missing or is a plain file, so no matches gives an empty
     * array instead of null.
     */
    private static File[] files(String suffix) {
        File[] found = DIR.listFiles((d, name) -> name.endsWith(suffix));
        return found == null ? new File[0] : found;
    }

    /**
     * Clicks the thumbnail and returns the intent of the activity that click started, or null when
     * it started none.
     */
    private Intent thumbnailClick() {
        AppRun.click(app.findViewById(R.id.imageView1));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aSnapshotWritesTheJpegPlaysTheClickAndShowsItsThumbnail() throws Exception {
        start();
        // A frame must come before the touch; with none there is nothing to save, as the next test
        // shows.
        AppRun.feed(AppRun.frame(100, 128, 128));
        AppRun.touch(button1);
        File[] jpgs = files(".jpg");
        assertEquals(1, jpgs.length);
        assertTrue(jpgs[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(jpgs[0].toPath());
        // FF D8 is the start-of-image marker that every JPEG begins with.
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
        // soundPool is private, so it is read by reflection to ask its shadow whether the click
        // sound was played.
        SoundPool sounds = ReflectionHelpers.getStaticField(NightVisionCam.class, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.click));
        ImageView thumb = app.findViewById(R.id.imageView1);
        // ImageView keeps the URI given to setImageURI in mUri, and it must be the saved file's
        // path.
        assertEquals(Uri.parse(jpgs[0].toString()), ReflectionHelpers.getField(thumb, "mUri"));

        Intent view = thumbnailClick();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertEquals("file://" + jpgs[0], view.getDataString());
    }

    @Test
    public void beforeAnyPictureTheThumbnailOpensNothingAndASnapshotWritesNothing()
            throws Exception {
        start();
        assertNull(thumbnailClick());
        // No frame has been fed, so the touch finds nothing to save.
        AppRun.touch(button1);
        assertEquals(0, files(".jpg").length);
    }

    @Test
    public void theTimerTakesPicturesUntilTouchedAgain() throws Exception {
        start();
        NightVisionCam.mTimerMode = 1;
        AppRun.feed(AppRun.frame(100, 128, 128));
        AppRun.touch(button1);
        assertEquals(R.drawable.button_pic_yellow, background());
        // The timer saves from another thread, so the test waits up to two seconds for the first
        // file and then expects exactly one.
        AppRun.await(() -> files(".jpg").length > 0);
        assertEquals(1, files(".jpg").length);
        // A second touch stops the timer and puts the idle background back.
        AppRun.touch(button1);
        assertEquals(R.drawable.button_pic_up, background());
        assertFalse(NightVisionCam.mTimerRunning);
    }

    @Test
    public void aTimerIntervalOfZeroStartsNothing() throws Exception {
        start();
        NightVisionCam.mTimerMode = 1;
        // With an interval of zero, 300 ms after the touch there is still no picture.
        NightVisionCam.mTimerIntervalSeconds = 0;
        AppRun.feed(AppRun.frame(100, 128, 128));
        AppRun.touch(button1);
        Thread.sleep(300);
        assertEquals(0, files(".jpg").length);
    }

    @Test
    public void aVideoIsAReadableMjpegAvi() throws Exception {
        start();
        NightVisionCam.mTimerMode = 2;
        // This frame comes before recording starts, so the header counts only the three frames fed
        // while the button is red.
        AppRun.feed(AppRun.frame(100, 128, 128));
        AppRun.touch(button1);
        assertEquals(R.drawable.button_pic_red, background());
        AppRun.feed(AppRun.frame(50, 128, 128));
        AppRun.feed(AppRun.frame(150, 128, 128));
        AppRun.feed(AppRun.frame(200, 128, 128));
        AppRun.touch(button1);
        assertEquals(R.drawable.button_pic_up, background());
        // After a video the thumbnail shows the movie icon instead of a picture.
        ImageView thumb = app.findViewById(R.id.imageView1);
        assertEquals(R.drawable.movie_icon, shadowOf(thumb.getDrawable()).getCreatedFromResId());

        File[] avis = files(".avi");
        assertEquals(1, avis.length);
        assertTrue(avis[0].getName().matches("video_\\d{8}_\\d{6}\\.avi"));
        byte[] bytes = Files.readAllBytes(avis[0].toPath());
        // AVI fields are little-endian, and the ISO-8859-1 text keeps each byte at the same index.
        // So fourcc codes are found with indexOf and numbers are read at those offsets.
        ByteBuffer avi = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertEquals("RIFF", text.substring(0, 4));
        // The RIFF size counts everything after its own eight bytes of tag and size.
        assertEquals(bytes.length - 8, avi.getInt(4));
        assertEquals("AVI LIST", text.substring(8, 16));
        assertEquals("hdrl", text.substring(20, 24));
        // A chunk's data starts eight bytes after its fourcc. In the main AVI header, the frame
        // count sits at 16 and width and height at 32 and 36.
        int avih = text.indexOf("avih");
        assertEquals(3, avi.getInt(avih + 8 + 16));
        assertEquals(320, avi.getInt(avih + 8 + 32));
        assertEquals(240, avi.getInt(avih + 8 + 36));
        int strl = text.indexOf("strl");
        assertEquals("strh", text.substring(strl + 4, strl + 8));
        assertEquals("vids", text.substring(strl + 12, strl + 16));
        // In strf's bitmap info, width is at 4, height at 8 and the compression code at 16 from
        // the start of the data.
        int strf = text.indexOf("strf");
        assertEquals(320, avi.getInt(strf + 12));
        assertEquals(240, avi.getInt(strf + 16));
        assertEquals("MJPG", text.substring(strf + 24, strf + 28));

        int movi = text.indexOf("movi");
        // movi is the list type of a LIST, and the size just before it runs from movi up to idx1.
        assertEquals("LIST", text.substring(movi - 8, movi - 4));
        int idx1 = text.indexOf("idx1");
        assertEquals(idx1 - movi, avi.getInt(movi - 4));
        // The index holds one 16-byte entry per frame: the id, flags, the offset from movi and the
        // size.
        assertEquals(3 * 16, avi.getInt(idx1 + 4));
        int chunk = movi + 4;
        for (int frame = 0; frame < 3; frame++) {
            int size = avi.getInt(chunk + 4);
            assertEquals("00db", text.substring(chunk, chunk + 4));
            assertEquals(0xd8ff, avi.getShort(chunk + 8) & 0xffff);
            assertEquals(0xd9ff, avi.getShort(chunk + 8 + size - 2) & 0xffff);
            int entry = idx1 + 8 + frame * 16;
            assertEquals("00db", text.substring(entry, entry + 4));
            assertEquals(chunk - movi, avi.getInt(entry + 8));
            assertEquals(size, avi.getInt(entry + 12));
            // Chunks are padded to an even length: a 1001-byte JPEG moves the walk on by 8 + 1002
            // bytes.
            chunk += 8 + (size + 1) / 2 * 2;
        }
        // After three frames the walk must land exactly on idx1, so nothing lies between or after
        // the chunks.
        assertEquals(idx1, chunk);

        Intent view = thumbnailClick();
        assertEquals("video/x-msvideo", view.getType());
        assertEquals("file://" + avis[0], view.getDataString());
    }

    /** The only .avi written, as text, each byte one char. */
    private static String onlyAvi() throws Exception {
        File[] avis = files(".avi");
        assertEquals(1, avis.length);
        return new String(Files.readAllBytes(avis[0].toPath()), StandardCharsets.ISO_8859_1);
    }

    private static int intAt(String avi, int offset) {
        return ByteBuffer.wrap(avi.getBytes(StandardCharsets.ISO_8859_1))
                .order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
    }

    /**
     * Starts the video before any frame, so the first frame fed lands in it. With a pause, a
     * second frame follows pauseMillis later and sets the time between frames.
     */
    private void record(long pauseMillis) throws Exception {
        start();
        NightVisionCam.mTimerMode = 2;
        AppRun.touch(button1);
        assertEquals(R.drawable.button_pic_red, background());
        AppRun.feed(AppRun.frame(100, 128, 128));
        if (pauseMillis > 0) {
            Thread.sleep(pauseMillis);
            AppRun.feed(AppRun.frame(100, 128, 128));
        }
        AppRun.touch(button1);
    }

    @Test
    public void aVideoStartedBeforeAnyFrameHoldsTheOneFrameThatFollowsWithNoFrameTime()
            throws Exception {
        record(0);
        String avi = onlyAvi();
        int avih = avi.indexOf("avih");
        // With a single frame, microseconds per frame is 0, while the frame count is 1 and the
        // width is still 320.
        assertEquals(0, intAt(avi, avih + 8));
        assertEquals(1, intAt(avi, avih + 8 + 16));
        assertEquals(320, intAt(avi, avih + 8 + 32));
    }

    @Test
    public void aVideoOfFewerThanOneFrameASecondStillHasAFrameRate() throws Exception {
        record(2100);
        String avi = onlyAvi();
        int micros = intAt(avi, avi.indexOf("avih") + 8);
        int strh = avi.indexOf("strh");
        // For 2,100,000 microseconds per frame, rate over scale must come to about 0.476 frames a
        // second, within one percent.
        assertTrue(micros > 1000000);
        // rate / scale frames a second against one frame every micros microseconds
        assertEquals(1000000.0, (double) micros * intAt(avi, strh + 32) / intAt(avi, strh + 28), 10000);
    }

    @Test
    public void aVideoWhoseFolderCannotBeMadeNeitherCrashesNorWritesAnything() throws Exception {
        // A zero-byte file at the folder's path keeps the folder from being made.
        Files.write(DIR.toPath(), new byte[0]);
        record(0);
        // The file stays empty, so the recording wrote nothing there, and reaching this line means
        // nothing threw.
        assertTrue(DIR.isFile());
        assertEquals(0, DIR.length());
    }

    @Test
    public void losingTheSurfaceStopsTimerRecordingPainterAndCameraAndSavesSettings() throws Exception {
        // Set before start so the app starts its painter thread, which losing the surface must
        // stop.
        NightVisionCam.mMultiThreading = true;
        start();
        NVCPainterThread painter = NightVisionCam.mPainterThread;
        AppRun.feed(AppRun.frame(100, 128, 128));
        // The painter draws on its own thread, so the test waits for the first picture before
        // touching.
        AppRun.await(() -> NightVisionCam.mBufferBitmap != null);
        NightVisionCam.mTimerMode = 1;
        AppRun.touch(button1);
        NightVisionCam.mTimerMode = 2;
        // A touch in mode 1 and then one in mode 2 start the timer and a video, so both are
        // running when the surface goes.
        AppRun.touch(button1);
        assertTrue(NightVisionCam.mTimerRunning && NightVisionCam.mIsRecordingVideo);
        // Held here because mCamera is cleared when the surface goes.
        android.hardware.Camera camera = NightVisionCam.mCamera;
        NightVisionCam.mGain = 7;

        AppRun.surface(app, false);
        assertFalse(NightVisionCam.mTimerRunning || NightVisionCam.mIsRecordingVideo);
        assertEquals(R.drawable.button_pic_up, background());
        painter.join(1000);
        assertFalse(painter.isAlive());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(NightVisionCam.mCamera);
        assertEquals(7, app.getSharedPreferences(NightVisionCam.PREFS_NAME, 0).getInt("mGain", 0));
    }
}
