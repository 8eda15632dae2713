/*
 * Background loop that turns the pixel buffer filled by the preview callback into a bitmap and
 * passes it to the surface view. While recording it also encodes each bitmap as a JPEG video
 * frame. It polls mIsReadyToPaint every 10 ms and clears mIsPainting as soon as the bitmap exists,
 * which lets the preview callback accept frames again.
 */
package landavik.com.android.NightVisionCam;

import static landavik.com.android.NightVisionCam.NightVisionCam.*;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class NVCPainterThread extends Thread {

    private volatile boolean mStopped = false;

    @Override
    public void run() {
        while (!mStopped) {
            while (!mIsReadyToPaint && !mStopped) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mStopped) {
                break;
            }
            mIsReadyToPaint = false;
            try {
                mBufferBitmap = Bitmap.createBitmap(mIntBuffer, mWidth, mHeight,
                        Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // Running out of memory sets the chosen index to -1 and saves the config;
                // mBufferBitmap then keeps whatever it held before.
                mPreviewsSupportedChoosenIndex = -1;
                saveConfig();
            }
            mIsPainting = false;

            if (mBufferBitmap != null) {
                updateSurfaceView02();

                if (mIsRecordingVideo) {
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    mBufferBitmap.compress(Bitmap.CompressFormat.JPEG, mVideoQuality,
                            bao);
                    mVideoCreator.pushJpeg(bao.toByteArray());
                }
            }
        }
    }

    /**
     * The flag is volatile and checked in both loops, so the thread ends after at most one sleep
     * or the frame it is currently handling.
     */
    public void requestStopAndQuit() {
        mStopped = true;
    }

}
