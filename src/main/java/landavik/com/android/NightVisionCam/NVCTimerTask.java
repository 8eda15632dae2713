/*
 * Timer task that takes a picture through NightVisionCam each time it fires.
 */
package landavik.com.android.NightVisionCam;

import java.util.TimerTask;

public class NVCTimerTask extends TimerTask {

    @Override
    public void run() {
        NightVisionCam.takePicture();
    }

}
