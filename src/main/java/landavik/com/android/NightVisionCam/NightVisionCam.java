/*
 * Runs a live camera viewer that draws recolored preview frames, takes JPEG snapshots, shoots
 * timed series or records AVI video, and shows ads behind a consent dialog. The camera lives with
 * the first surface: surfaceCreated opens it in initCam, which registers an NVCPreviewGetter as
 * the preview callback and sizes the shared pixel buffers, and surfaceDestroyed closes it in
 * stopCam. doPainting turns mIntBuffer into mBufferBitmap, either itself or by flagging an
 * NVCPainterThread, and updateSurfaceView02 draws that bitmap onto the second surface, cropped to
 * the view's aspect ratio. Most state is static so the helper classes and the static capture
 * methods can share it, and user settings round-trip through SharedPreferences in readConfig and
 * saveConfig. onCreate must run first, since it builds the views, the handler and the sound pool
 * that later calls use.
 */
package landavik.com.android.NightVisionCam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own surface callback for the camera surface, touch listener for the snapshot
 * button, seek bar listener and click listener for the other buttons and the thumbnail.
 */
@SuppressLint("NewApi")
public class NightVisionCam extends Activity implements SurfaceHolder.Callback,	View.OnTouchListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	/**
	 * Created in onCreate on the UI thread and kept static so the static takePicture and
	 * stopVideoRecording can ask the UI thread, by message, to refresh the thumbnail instead of
	 * touching the view themselves.
	 */
	public static Handler mHandler;
	private static SoundPool soundPool;
	/**
	 * Sound IDs returned by SoundPool.load in onCreate and passed to play; they are valid only for
	 * the pool they came from.
	 */
	public static int SOUND_CLICK;
	public static int SOUND_BEEPA;
	public static int SOUND_BEEPB;
	/**
	 * Null whenever no camera is open: stopCam clears it after release, and changeZoom relies on
	 * catching the resulting failure.
	 */
	static Camera mCamera;
	static SurfaceHolder mSurface01Holder;
	static SurfaceHolder mSurface02Holder;
	SurfaceView mSurface01;
	SurfaceView mSurface02;
	AlertDialog mCookiesAlertDialog;
	Button mButtonSnapShot;
	Button mButtonShutterTime;
	Button mButtonGain;
	Button mButtonBrightness;
	Button mButtonZoom;
	Button mButtonMenu;
	TextView mNVText;
	static LinearLayout mSeekBarLayout;
	static SeekBar mSeekBar;
	TextView mTextSeekBar;
	static Paint mBrush01;
	static ImageView mThumbImageView;
	Timer mTimer1;
	public static final String PREFS_NAME = "NightVisionCamPrefs";
	private static SharedPreferences mConfig = null;
	static NVCVideoCreator mVideoCreator;
	static NVCPainterThread mPainterThread;
	/**
	 * Computed once when the class loads; every snapshot and video is written directly into this
	 * directory.
	 */
	public static final String NVC_DIRECTORY = Environment.getExternalStorageDirectory().toString() + "/NightVisionCam/"; 
	static LinearLayout mLayout1;
	static LinearLayout mLayout2;
	static LinearLayout mLayout3;
	static LinearLayout mLayoutMain;
	/**
	 * Set anew for each draw in updateSurfaceView02: the source is the cropped frame, the
	 * destination a whole or half canvas.
	 */
	static Rect mSurfaceView02DestRect;
	static Rect mSurfaceView02SrcRect;
	/**
	 * Slider-backed values. Shutter time and gain are stored as progress + 1, so with the maxima
	 * below they range 1..21 and 1..51; brightness is 0..100 and zoom 0..mMaxZoom.
	 */
	public static int mShutterTime = 1;
	public static int mMaxShutterTime = 20;
	public static int mGain = 1;
	public static int mMaxGain = 50;
	public static int mBrightness = 0;
	public static int mMaxBrightness = 100;
	public static int mZoom = 0;
	/**
	 * Replaced in initCam by the camera's own maximum, or 0 when none can be read.
	 */
	public static int mMaxZoom = 10;	
	/**
	 * Divisor for the preview width in initCam; at 1 the full preview width becomes mWidth.
	 */
	public static int mHorizontalQuality = 1;
	/**
	 * Latest frame, mWidth by mHeight; stays null until the first frame is painted, a case
	 * takePicture handles.
	 */
	public static Bitmap mBufferBitmap;
	static int mBufferCounter;
	/**
	 * All four arrays are allocated in initCam with mBitsize entries, one per pixel of the frame.
	 */
	static int[] mRedIntBuffer;
	static int[] mBlueIntBuffer;
	static int[] mGreenIntBuffer;
	static int[] mIntBuffer;
	static Uri mThumbImageUri;
	/**
	 * Used only when no preview size has been stored: initCam picks the first supported size at
	 * most this wide.
	 */
	static final int mDefaultPreviewSizeWidth = 640;
	static List<Camera.Size> mPreviewsSupported;
	static String mRecordFileNamePath;
	static boolean mIsRecordingVideo;
	static int mSelectedSeekBar = 0;
	/**
	 * In multi-threading mode doPainting raises both flags as the signal for the painter thread;
	 * in single-thread mode they are cleared once the frame is drawn.
	 */
	static boolean mIsPainting = false;
	static boolean mIsReadyToPaint = false;
	static boolean mMultiThreading = true;
	/**
	 * 0 green, 1 blue, 2 red, 3 white, as calcColor maps them; the color menu cycles 0 to 3 and
	 * back to 0.
	 */
	static int mChoosenColorIndex = 0;
	static boolean mTimerRunning = false;
	static int mTimerIntervalSeconds = 1;
	static boolean mTakePictureSound = true;
	static boolean mShowNightVisionText = true;
	/**
	 * -1 means no size chosen yet; initCam then picks one, and doPainting resets it to -1 after
	 * running out of memory.
	 */
	static int mPreviewsSupportedChoosenIndex = -1;
	static int mPreviewSizeChoosenWidth = 640;
	static int mPreviewSizeChoosenHeight = 480;
	static int mWidth;
	static int mHeight;
	static int mBitsize;
	static int mPreviewSize;
	static int mPreviewSizeWidth;
	static int mPreviewSizeHeight;
	/**
	 * 0 single picture per press, 1 repeating timer pictures, 2 video recording; the timer menu
	 * item cycles through them.
	 */
	static int mTimerMode = 0;
	/**
	 * JPEG quality, 0 to 100, for each video frame compressed in doPainting.
	 */
	static int mVideoQuality = 75;
	/**
	 * Only toggled from the menu and not written by saveConfig, unlike the settings read in
	 * readConfig.
	 */
	static boolean mAutoGain = true;
	static boolean mVRMode = false;
	private static final int MENU_EXIT = 1;
	private static final int MENU_COLOR = 2;
	private static final int MENU_THREAD = 3;
	private static final int MENU_TIMER = 4;
	private static final int MENU_OPTIONS = 5;
	private static final int MENU_ABOUT = 6;
	private static final int MENU_AUTOGAIN = 7;
	private static final int MENU_VR = 8;
	/**
	 * Crop margins in frame pixels from calcAndSetAspectRatio, removed from each side of the
	 * source rect when drawing.
	 */
	static int mBmpwidthchange = 0;
	static int mBmpheightchange = 0;
	private AdView mAdView;
	private View mAdXml;
	/**
	 * Minimum gap in seconds between two interstitial shows, checked in displayInterstitial.
	 */
	private final static int interstitialtimeout = 30;
	private static InterstitialAd interstitial;
	/**
	 * Counts interstitial requests in this session: requestNewInterstitial loads only while it is
	 * at most 4, displayInterstitial shows only while it is below 5, doLoadAds starts the chain
	 * only at 0, and doExit resets it.
	 */
	private static int interstitialsessioncounter = 0;
	private static long interstitiallasttimedisplayed = 0;
	/**
	 * Static so that after onStop has dismissed the dialogs, onStart can tell which ones to bring
	 * back.
	 */
	private static boolean mSetShowLoadingScreenDialog =false;
	private static Dialog mLoadingScreenDialog;
	private static boolean mSetShowCookiesDialog =true;
	/**
	 * Action to run once an interstitial is closed or skipped: 0 dismisses the loading screen, 1
	 * opens the options screen, 2 advances the color.
	 */
	private static int interstitialstartpoint=0;
	
	/**
	 * Called from onStop; the catch covers a dialog whose window is already gone, so stopping
	 * never throws here.
	 */
	private void dismissCookiesDialog(){
		if ((mCookiesAlertDialog != null) && mCookiesAlertDialog.isShowing()) {
			try {
				mCookiesAlertDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// ignore: the dialog may no longer be attached to the window manager
			}
		}
	}
	
	/**
	 * Consent is kept in its own preferences file, apart from the camera settings. Until it is
	 * accepted the loading screen sits behind the dialog; Exit or cancelling finishes the
	 * activity, and Accept stores the flag and starts the ads.
	 */
	private void showCookiesDialog(){
		final SharedPreferences settings = getSharedPreferences("localPreferences", 0);
		if (!settings.getBoolean("areCookiesAccepted", false)) {
			mSetShowLoadingScreenDialog = true;
			showLoadingScreen();
			// Use this for responding to the dialog controls on the UI thread:
			DialogInterface.OnClickListener tExitClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mSetShowLoadingScreenDialog =false;
					dismissLoadingScreen();
					doExit();
				}
			};
			DialogInterface.OnClickListener tAcceptClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// commit writes synchronously, so the acceptance is on disk before the ads are
					// requested.
					settings.edit().putBoolean("areCookiesAccepted", true).commit(); 
					mSetShowCookiesDialog =false;
					doLoadAds();
				}
			};
			DialogInterface.OnCancelListener tOnCancel = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mSetShowLoadingScreenDialog =false;
					dismissLoadingScreen();
					doExit();
				}
			};
			mCookiesAlertDialog = new AlertDialog.Builder(this).create();
			mCookiesAlertDialog.setTitle("Cookies and Device IDs");
			mCookiesAlertDialog.setMessage(Html.fromHtml("This app is using Google Admob as part of the Google Play Services for serving ads. "+
                    "Google Admob may use device IDs and cookies to personalize ads and content and to offer a better user experience. "+
					"<a href=\"http://www.google.com/policies/privacy/partners/\">Show Details</a>"));
			mCookiesAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Exit", tExitClick);
			mCookiesAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Accept", tAcceptClick);
			mCookiesAlertDialog.setOnCancelListener(tOnCancel);
			// Set before showing so that if the activity stops with the dialog up, onStart calls
			// this method again and it rechecks the stored flag.
			mSetShowCookiesDialog = true;
			mCookiesAlertDialog.show();
			((TextView)mCookiesAlertDialog.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
		}else{
			doLoadAds();
		}
	}
	
	/**
	 * The banner is requested on every start, but the interstitial chain only when the session
	 * counter is 0, that is on the first start or after doExit.
	 */
	private void doLoadAds(){
		doLoadBannerAd();
		if(interstitialsessioncounter==0){
			interstitialstartpoint=0;
			loadInterstitial();
		}
	}
	
	/**
	 * Back first leaves VR mode, restoring the ad and the layout widths and consuming the key;
	 * outside VR it finishes through doExit and still passes the key to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Handle the back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mVRMode){
				mVRMode = false;
				mAdView.setVisibility(View.VISIBLE);
				initVRMode();
				calcAndSetAspectRatio();
				return true;
			}else{
				doExit();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// The banner and the sound pool are released here; onCreate makes a new pool on the next
		// creation.
		super.onDestroy();
		if (mAdView != null) mAdView.destroy();
		// onCreate makes a new pool, so this one is done with
		if (soundPool != null) soundPool.release();
	}
	
	/**
	 * Shows the loaded interstitial only when fewer than 5 requests have been made and more than
	 * 30000 ms have passed since the last one; the pending action then runs from onAdClosed.
	 * Otherwise it runs at once. Example: last shown at 100000 ms, now 125000 ms, 125000 > 130000
	 * is false, so the action runs without an ad.
	 */
	private void displayInterstitial(int aStartingPoint) {
		interstitialstartpoint=aStartingPoint;
		if ((interstitial != null)&&(interstitialsessioncounter<5)
				&&(interstitial.isLoaded())&&(System.currentTimeMillis()>(interstitiallasttimedisplayed+(interstitialtimeout*1000)))){
			interstitial.show();
			interstitiallasttimedisplayed=System.currentTimeMillis();
		}else{
			resumeOperationAfterInterstitial();
		}
	}
	
	/**
	 * Start point 2 advances the color index; index 3 makes calcColor and calcOppositeColor both
	 * white, so the seek label gets a black background to stay readable.
	 */
	private void resumeOperationAfterInterstitial(){
		if(interstitialstartpoint==0){
			mSetShowLoadingScreenDialog =false;
			dismissLoadingScreen();
		}else if(interstitialstartpoint==1){
			Intent intento = new Intent();
			// The result of this screen comes back to onActivityResult under request code 1.
			intento.setClassName("landavik.com.android.NightVisionCam","landavik.com.android.NightVisionCam.NVCOptions");
			startActivityForResult(intento, 1);
		}else if(interstitialstartpoint==2){
			mChoosenColorIndex++;
			if (mChoosenColorIndex > 3)
				mChoosenColorIndex = 0;
			mNVText.setTextColor(calcColor(255));
			mTextSeekBar.setTextColor(calcOppositeColor(255));
			if (mChoosenColorIndex == 3) {
				mTextSeekBar.setBackgroundColor(Color.BLACK);
			} else {
				mTextSeekBar.setBackgroundDrawable(null);
			}
		}
	}
	
	/**
	 * The counter rises before the check, so the first request runs with 1 and at most four
	 * requests are made, with counters 1 to 4. Only the first one drives the loading screen: it
	 * shows it with a timeout, displays the ad when loaded, or drops the screen on failure. Later
	 * ads just wait loaded until displayInterstitial, and each close runs the pending action and
	 * requests the next ad. Example: after the ad of request 4 is closed the counter becomes 5,
	 * nothing more is loaded, and displayInterstitial no longer shows ads.
	 */
	private void requestNewInterstitial(){
		interstitialsessioncounter++;
		if((interstitialsessioncounter<=4)&&(interstitial!=null)){
			AdRequest adRequest01 = new AdRequest.Builder().build();
			// The listener is replaced on every request, so its counter checks see the value set
			// for the current request.
			interstitial.setAdListener(new AdListener() {
			    @Override
			    public void onAdClosed() {
			    	resumeOperationAfterInterstitial();
			        if(interstitialsessioncounter<5){
			        	requestNewInterstitial();
			        }
			    }
			    @Override
			    public void onAdLoaded() {
			    	//show interstitial
			    	if(interstitialsessioncounter==1){
			    		displayInterstitial(0);
			    	}
			    }
			    @Override
			    public void onAdFailedToLoad(int errorCode) {
			    	// Handle the error
			    	if(interstitialsessioncounter==1){
			    		mSetShowLoadingScreenDialog =false;
			    		dismissLoadingScreen();
			    	}
			    }
			});
			if(interstitialsessioncounter==1){
				mSetShowLoadingScreenDialog =true;
				showLoadingScreen();
				startLoadingScreenTimeOut();
			}
			interstitial.loadAd(adRequest01);
		}
	}
	
	/**
	 * Also locks the orientation to landscape each time, whether or not a dialog was showing.
	 */
	private void dismissLoadingScreen(){
		if ((mLoadingScreenDialog != null) && mLoadingScreenDialog.isShowing()) {
			try {
				mLoadingScreenDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// ignore: the dialog may no longer be attached to the window manager
			}
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * Builds a full-screen dialog with the loading image only if none is showing, so repeated
	 * calls don't stack dialogs. Cancelling it with back finishes the activity.
	 */
	private void showLoadingScreen(){
		if ((mLoadingScreenDialog == null) || !mLoadingScreenDialog.isShowing()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			mLoadingScreenDialog = new Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			ImageView loadingimage = new ImageView(this);
			loadingimage.setImageResource(R.drawable.loadingscreen);
			RelativeLayout ls = new RelativeLayout(this);
			ls.setGravity(Gravity.CENTER);
			ls.addView(loadingimage);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mLoadingScreenDialog.setContentView(ls, params);
			// Use this for responding to the dialog controls on the UI thread:
			DialogInterface.OnCancelListener oclistener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mSetShowLoadingScreenDialog =false;
					dismissLoadingScreen();
					doExit();
				}
			};
			mLoadingScreenDialog.setOnCancelListener(oclistener);
			mLoadingScreenDialog.show();
		}
	}
	
	// After 10000 ms, if the loading screen is still up, this raises the counter so the first ad's
	// onAdLoaded no longer displays it, then drops the screen. The Timer thread hands this to the
	// UI thread, where the ad callbacks read and raise the same counter.
	private void startLoadingScreenTimeOut(){
		TimerTask timeoutask;
		timeoutask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// If a load result already dismissed the screen, the timeout does nothing
						// and leaves the counter alone.
						if((mLoadingScreenDialog!=null)&&(mLoadingScreenDialog.isShowing())){
							interstitialsessioncounter++;
							mSetShowLoadingScreenDialog =false;
							dismissLoadingScreen();
						}
					}
				});
			}
		};
		// One-shot delay of 10000 ms on a new timer per call.
		new Timer().schedule(timeoutask, 10000);
	}
	
	/**
	 * The ad view comes from the layout inflated in onCreate, so onCreate must have run before;
	 * onStart is the only caller path.
	 */
	private void doLoadBannerAd(){
		mAdView = mAdXml.findViewById(R.id.ad);
		AdRequest adRequest00 = new AdRequest.Builder().build();
		mAdView.setBackgroundColor(Color.TRANSPARENT);
		mAdView.loadAd(adRequest00);
	}
	
	/**
	 * A new interstitial object is made each time the session chain starts, and its first request
	 * is made right away.
	 */
	private void loadInterstitial(){
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		requestNewInterstitial();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(mSetShowLoadingScreenDialog){
			showLoadingScreen();
		}
		if(mSetShowCookiesDialog){
			showCookiesDialog();
		}else{
			doLoadAds();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		dismissCookiesDialog();
		dismissLoadingScreen();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);

		mConfig = getSharedPreferences(PREFS_NAME, 0);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// One full-size parameter set is reused for all three overlays added with addContentView.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAdXml = inflater.inflate(R.layout.adview, null);

		mLayout1 = this.findViewById(R.id.linearLayout1);
		mLayout2 = this.findViewById(R.id.linearLayout2);
		mLayout3 = this.findViewById(R.id.linearLayout3);
		mLayoutMain = this.findViewById(R.id.linearLayoutMain);

		readConfig();

		mNVText = new TextView(this);
		mNVText.setText("NIGHTVISION");
		mNVText.setTextColor(NightVisionCam.calcColor(255));
		RelativeLayout rela = new RelativeLayout(this);
		rela.addView(mNVText);
		rela.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		getWindow().addContentView(rela, params);

		View seekview = inflater.inflate(R.layout.seekbar, null);
		mSeekBarLayout = seekview.findViewById(R.id.linearLayout1);
		mSeekBar = seekview.findViewById(R.id.seekBar1);
		mSeekBar.setOnSeekBarChangeListener(this);
		mTextSeekBar = seekview.findViewById(R.id.textView1);
		mTextSeekBar.setTextColor(NightVisionCam.calcOppositeColor(255));
		if (mChoosenColorIndex == 3) {
			mTextSeekBar.setBackgroundColor(Color.BLACK);
		} else {
			mTextSeekBar.setBackgroundDrawable(null);
		}
		mTextSeekBar.setText("SEEK");
		getWindow().addContentView(seekview, params);
		// The panel starts hidden; the slider buttons in onClick show it.
		mSeekBarLayout.setVisibility(View.GONE);
		
		getWindow().addContentView(mAdXml, params);

		mButtonSnapShot = this.findViewById(R.id.button1);
		mButtonSnapShot.setOnTouchListener(this);
		mButtonShutterTime = this.findViewById(R.id.button2);
		mButtonShutterTime.setOnClickListener(this);
		mButtonGain = this.findViewById(R.id.button3);
		mButtonGain.setOnClickListener(this);
		mButtonBrightness = this.findViewById(R.id.button4);
		mButtonBrightness.setOnClickListener(this);
		mButtonZoom = this.findViewById(R.id.button5);
		mButtonZoom.setOnClickListener(this);
		mButtonMenu = this.findViewById(R.id.button6);
		mButtonMenu.setOnClickListener(this);

		mSurface01 = this.findViewById(R.id.surfaceView1);
		mSurface01Holder = mSurface01.getHolder();
		// Push buffers are what the camera preview needs on older Android versions; newer ones set
		// this type themselves.
		mSurface01Holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registering here ties the camera's life to this surface: surfaceCreated opens it and
		// surfaceDestroyed closes it.
		mSurface01Holder.addCallback(this);

		mSurface02 = this.findViewById(R.id.surfaceView2);
		mSurface02Holder = mSurface02.getHolder();
		mBrush01 = new Paint();
		mSurfaceView02DestRect = new Rect();
		mSurfaceView02SrcRect = new Rect();

		mThumbImageView = this.findViewById(R.id.imageView1);
		mThumbImageView.setOnClickListener(this);

		// Up to 4 sounds at once on the music stream. Loading is asynchronous, so a sound played
		// before its load finishes is not heard.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		SOUND_CLICK = soundPool.load(this, R.raw.click, 5);
		SOUND_BEEPA = soundPool.load(this, R.raw.beep_a, 5);
		SOUND_BEEPB = soundPool.load(this, R.raw.beep_b, 5);

		// Returns true only for the thumbnail update; any other message is reported unhandled.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				boolean bSuccess = false;
				switch (msg.what) {
				case R.integer.UpdateThumbImageView:
					UpdateThumbImageView();
					bSuccess = true;
					break;
				default:
					break;
				}
				return bSuccess;
			}
		});
	}

	/**
	 * The current static values serve as defaults, so a key never saved leaves its field
	 * unchanged.
	 */
	private void readConfig() {
		mShutterTime = mConfig.getInt("mShutterTime", mShutterTime);
		mGain = mConfig.getInt("mGain", mGain);
		mBrightness = mConfig.getInt("mBrightness", mBrightness);
		mZoom = mConfig.getInt("mZoom", mZoom);
		mChoosenColorIndex = mConfig.getInt("mChoosenColorIndex", mChoosenColorIndex);
		mTimerIntervalSeconds = mConfig.getInt("mTimerIntervalSeconds", mTimerIntervalSeconds);
		mTakePictureSound = mConfig.getBoolean("mTakePictureSound", mTakePictureSound);
		mShowNightVisionText = mConfig.getBoolean("mShowNightVisionText", mShowNightVisionText);
		mMultiThreading = mConfig.getBoolean("mMultiThreading", mMultiThreading);
		mPreviewsSupportedChoosenIndex = mConfig.getInt("mPreviewsSupportedChoosenIndex", mPreviewsSupportedChoosenIndex);
		mTimerMode = mConfig.getInt("mTimerMode", mTimerMode);
	}
	
	/**
	 * Static so other classes can call it; it needs mConfig from onCreate. Called when the camera
	 * stops, after the options result and when a frame runs out of memory.
	 */
	static void saveConfig() {
		SharedPreferences.Editor configEditor = mConfig.edit();
		configEditor.putInt("mShutterTime", mShutterTime);
		configEditor.putInt("mGain", mGain);
		configEditor.putInt("mBrightness", mBrightness);
		configEditor.putInt("mZoom", mZoom);
		configEditor.putInt("mChoosenColorIndex", mChoosenColorIndex);
		configEditor.putInt("mTimerIntervalSeconds", mTimerIntervalSeconds);
		configEditor.putBoolean("mTakePictureSound", mTakePictureSound);
		configEditor.putBoolean("mShowNightVisionText", mShowNightVisionText);
		configEditor.putBoolean("mMultiThreading", mMultiThreading);
		configEditor.putInt("mPreviewsSupportedChoosenIndex", mPreviewsSupportedChoosenIndex);
		configEditor.putInt("mTimerMode", mTimerMode);
		// Commit the edits!
		configEditor.commit();
	}

	private void UpdateThumbImageView() {
		// A null URI marks a video, or no capture yet, so the generic movie icon is shown.
		if (mThumbImageUri == null) {
			mThumbImageView.setImageResource(R.drawable.movie_icon);
		} else {
			mThumbImageView.setImageURI(mThumbImageUri);
		}
	}

	/**
	 * In multi-threading mode it only raises the flags for the painter thread. Otherwise it builds
	 * a new ARGB_8888 bitmap from mIntBuffer, draws it and, while recording, pushes it as a JPEG
	 * frame. Example: a 640 by 480 frame is 307200 ints, a bitmap of about 1.2 MB per call.
	 */
	static void doPainting() {
		if (mMultiThreading) {
			mIsPainting = true;
			mIsReadyToPaint = true;
		} else {
			try {
				mBufferBitmap = Bitmap.createBitmap(mIntBuffer, mWidth, mHeight, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError oom) {
				oom.printStackTrace();
				// reset the chosen preview size
				mPreviewsSupportedChoosenIndex = -1;
				saveConfig();
			}
			if (mBufferBitmap != null) {
				updateSurfaceView02();
				if (mIsRecordingVideo) {
					ByteArrayOutputStream bao = new ByteArrayOutputStream();
					mBufferBitmap.compress(Bitmap.CompressFormat.JPEG, mVideoQuality, bao);
					mVideoCreator.pushJpeg(bao.toByteArray());
				}
			}
			mIsPainting = false;
			mIsReadyToPaint = false;
		}
	}

	/**
	 * Opens the default camera, picks a preview size, starts the preview, then sizes the frame and
	 * buffers from what the camera reports, falling back to 320 by 240 when no camera could be
	 * read. Example: sizes 1280x720, 800x480, 640x480, 320x240 with no stored choice give index 2,
	 * since 640 is the first width not above 640. A RuntimeException from opening or setting up
	 * the camera shows the error dialog, and the method still continues with default sizes.
	 */
	private void initCam() {
		NVCPreviewGetter getter = new NVCPreviewGetter();

		try {
			// open default camera
			mCamera = Camera.open();
			Camera.Parameters oParams = null;
			// init previews size lists
			try {
				oParams = mCamera.getParameters();
				mPreviewsSupported = oParams.getSupportedPreviewSizes();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// without a stored choice, take the first preview size not wider than the default width,
			// or the first size of all when every size is wider
			if ((mPreviewsSupported != null) && (mPreviewsSupported.size() > 1) && (oParams != null)) {
				if (mPreviewsSupportedChoosenIndex < 0) {
					for (int i = 0; i < mPreviewsSupported.size(); i++) {
						if (mPreviewsSupported.get(i).width <= mDefaultPreviewSizeWidth) {
							mPreviewsSupportedChoosenIndex = i;
							break;
						}
					}
					if (mPreviewsSupportedChoosenIndex < 0) mPreviewsSupportedChoosenIndex = 0;
				}
				mPreviewSizeChoosenWidth = mPreviewsSupported.get(mPreviewsSupportedChoosenIndex).width;
				mPreviewSizeChoosenHeight = mPreviewsSupported.get(mPreviewsSupportedChoosenIndex).height;
				oParams.setPreviewSize(mPreviewSizeChoosenWidth, mPreviewSizeChoosenHeight);
				mCamera.setParameters(oParams);
			}
			// order: setPreviewDisplay, setPreviewCallback, startPreview
			mCamera.setPreviewDisplay(mSurface01Holder);
			mCamera.setPreviewCallback(getter);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
			showDialog(1);
		}
		try {
			// width and height: set width for green, blue and red, height is same for all
			mWidth = mCamera.getParameters().getPreviewSize().width / mHorizontalQuality;
			mHeight = mCamera.getParameters().getPreviewSize().height;
		} catch (NullPointerException e) {
			e.printStackTrace();
			// choose default value
			mWidth = 320;
			mHeight = 240;
		}
		try {
			// maxZoom
			mMaxZoom = mCamera.getParameters().getMaxZoom();
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			// zoom not supported
			mMaxZoom = 0;
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			// zoom not supported
			mMaxZoom = 0;
		}
		// Init values and re-init them as static, save
		// these values in case they will be changed somewhere else
		mPreviewSizeWidth = mWidth;
		mPreviewSizeHeight = mHeight;
		mPreviewSize = mWidth * mHeight;
		// From here the chosen size reflects the effective frame size, including the horizontal
		// divisor.
		mPreviewSizeChoosenWidth = mPreviewSizeWidth;
		mPreviewSizeChoosenHeight = mPreviewSizeHeight;
		// bitsize, buffer for INT
		mBitsize = mWidth * mHeight;
		mIntBuffer = new int[mBitsize];
		// buffer for three colors
		mRedIntBuffer = new int[mBitsize];
		mGreenIntBuffer = new int[mBitsize];
		mBlueIntBuffer = new int[mBitsize];

		// Set some values
		setConfig();
	}
	
	/**
	 * Any running painter is stopped before a new one is started, so at most one painter thread is
	 * created here at a time; with multi-threading off none runs.
	 */
	private void setAndActivateMultiThreadingSetting() {
		if (mPainterThread != null) {
			mPainterThread.requestStopAndQuit();
			mPainterThread = null;
		}
		if (mMultiThreading) {
			mPainterThread = new NVCPainterThread();
			mPainterThread.start();
		}
	}
	
	/**
	 * Computes crop margins so the drawn part of the frame matches the preview layout's shape. It
	 * reads the width param that initVRMode sets, so that must run first. Example: frame 640x480
	 * (1.33) in a 1000x500 view (2.0) gives a height margin of (480 - 640 / 2) / 2 = 80, drawing
	 * 640x320. In VR mode each half is 500x500: width margin (640 - 480 * 0.5 * 2.0) / 2 = 80,
	 * drawing 480x480 per eye.
	 */
	private void calcAndSetAspectRatio(){
		ViewGroup.LayoutParams params = mLayout2.getLayoutParams();
		float ratioout = (params.width * 1.0f) / mLayout2.getHeight();
		float ratioin = (mWidth * 1.0f) / mHeight;
		mBmpwidthchange = 0;
		mBmpheightchange = 0;
		if (mVRMode) {
			// compare with half of the ratio
			if (ratioout >= (0.5f * ratioin)) {
				// reduce bitmap width.
				// (mWidth - newratiowidth) / 2;
				mBmpwidthchange = (int) ((mWidth - (mHeight * 0.5f * ratioout)) / 2);				
			} else {
				// reduce in height, to keep ratio use half of mWidth for the calculation
				// (mHeight - newratioheight) / 2
				mBmpheightchange = (int) ((mHeight - ((mWidth * 2.0f) / ratioout)) / 2);
			}
		} else {
			if (ratioout >= ratioin) {
				// bitmap to wide, calc new height
				mBmpheightchange = (int) ((mHeight - (mWidth / ratioout)) / 2);
			} else {
				// calc ratio for preview
				// (mbmpwidth - newwidth) / 2
				mBmpwidthchange = (int) ((mWidth - (mHeight * ratioout)) / 2);
			}
		}
	}

	/**
	 * lockCanvas gives null while the surface isn't ready, in which case the frame is skipped. In
	 * VR mode the same cropped frame is drawn into the left and right halves, e.g. 0..500 and
	 * 500..1000 on a 1000 pixel canvas. The canvas is unlocked only if it was locked.
	 */
	public static void updateSurfaceView02() {
		Canvas c = null;
		try {
			c = mSurface02Holder.lockCanvas();
			if (c != null) {
				int cgetWidth = c.getWidth();
				int cgetHeight = c.getHeight();
				if (mVRMode) {
					// don't draw at the edges
					mSurfaceView02SrcRect.set(mBmpwidthchange, mBmpheightchange, mWidth - mBmpwidthchange, mHeight - mBmpheightchange);
					mSurfaceView02DestRect.set(0, 0, (cgetWidth / 2), cgetHeight);
					c.drawBitmap(mBufferBitmap, mSurfaceView02SrcRect, mSurfaceView02DestRect, mBrush01);
					// don't draw at the edges
					mSurfaceView02SrcRect.set(mBmpwidthchange, mBmpheightchange, mWidth - mBmpwidthchange, mHeight - mBmpheightchange);
					mSurfaceView02DestRect.set((cgetWidth / 2), 0, cgetWidth, cgetHeight);
					c.drawBitmap(mBufferBitmap, mSurfaceView02SrcRect, mSurfaceView02DestRect, mBrush01);
				} else {
					// don't draw at the edges
					mSurfaceView02SrcRect.set(mBmpwidthchange, mBmpheightchange, mWidth - mBmpwidthchange, mHeight - mBmpheightchange);
					mSurfaceView02DestRect.set(0, 0, cgetWidth, cgetHeight);
					c.drawBitmap(mBufferBitmap, mSurfaceView02SrcRect, mSurfaceView02DestRect, mBrush01);
				}
			}
		} finally {
			if (c != null) {
				try {
					mSurface02Holder.unlockCanvasAndPost(c);
				} catch (IllegalArgumentException e){
					// the surface may already have been released
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shuts things down in order: timer, recording, painter, then the camera. The preview is
	 * stopped and the callback cleared before release so no frame arrives for a released camera.
	 * The settings are saved last.
	 */
	private void stopCam() {
		if (mTimerRunning) {
			stopTimer();
			mTimerRunning = false;
			//change background
			mButtonSnapShot.setBackgroundResource(R.drawable.button_pic_up);			
		}
		if (mIsRecordingVideo) {
			stopVideoRecording();
			mIsRecordingVideo = false;
			//change background
			mButtonSnapShot.setBackgroundResource(R.drawable.button_pic_up);			
		}
		if (mPainterThread != null) {
			// release the multithreading painter.
			mPainterThread.requestStopAndQuit();
		}
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			// set to null, because it is used for branching
			mCamera = null;
		}
		saveConfig();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		initCam();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopCam();
	}

	@Override
	public void onResume() {
		super.onResume();
        if (mAdView != null) mAdView.resume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
        if (mAdView != null) mAdView.pause();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean bSuccess = false;
		if (v.getId() == R.id.button1) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (mTimerMode == 0){
					takePicture();
				} else if (mTimerMode == 1) {
					if (mTimerRunning) {
						stopTimer();
						mTimerRunning = false;
						//change background
						mButtonSnapShot.setBackgroundResource(R.drawable.button_pic_up);
						if (mTakePictureSound) soundPool.play(SOUND_BEEPB, 1, 1, 5, 0, 1f);
					} else {
						startTimer();
						mTimerRunning = true;
						//change background
						mButtonSnapShot.setBackgroundResource(R.drawable.button_pic_yellow);
						if (mTakePictureSound) soundPool.play(SOUND_BEEPA, 1, 1, 5, 0, 1f);
					}
				} else if (mTimerMode == 2) {
					if (mIsRecordingVideo) {
						stopVideoRecording();
						mIsRecordingVideo = false;
						//change background
						mButtonSnapShot.setBackgroundResource(R.drawable.button_pic_up);
						if (mTakePictureSound) soundPool.play(SOUND_BEEPB, 1, 1, 5, 0, 1f);						
					} else {
						startVideoRecording();
						mIsRecordingVideo = true;
						//change background
						mButtonSnapShot.setBackgroundResource(R.drawable.button_pic_red);
						if (mTakePictureSound) soundPool.play(SOUND_BEEPA, 1, 1, 5, 0, 1f);						
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				//do nothing
			}
			bSuccess = true;			
		}		
		return bSuccess;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Values change only while the panel is visible. onClick hides it before calling setMax
		// and setProgress, so progress events fired by reconfiguring the bar can't write into the
		// previously selected setting.
		if ((mSelectedSeekBar == 0) && mSeekBarLayout.isShown()) {
			mShutterTime = progress + 1;
		} else if ((mSelectedSeekBar == 1) && mSeekBarLayout.isShown()) {
			mGain = progress + 1;
		} else if ((mSelectedSeekBar == 2) && mSeekBarLayout.isShown()) {
			mBrightness = progress;
		} else if ((mSelectedSeekBar == 3) && mSeekBarLayout.isShown()) {
			mZoom = progress;
			// Zoom is applied to the camera at once; the other values are only stored here.
			changeZoom(mZoom);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// do nothing
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// do nothing
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button2) {
			if ((mSelectedSeekBar == 0) && mSeekBarLayout.isShown()) {
				mSeekBarLayout.setVisibility(View.GONE);
			} else {
				mSeekBarLayout.setVisibility(View.GONE);
				mSeekBar.setMax(mMaxShutterTime);
				mTextSeekBar.setText("SHUTTERTIME");
				// Stored values are 1-based while progress starts at 0; onProgressChanged adds the
				// 1 back.
				mSeekBar.setProgress(mShutterTime - 1);
				mSelectedSeekBar = 0;
				mSeekBarLayout.setVisibility(View.VISIBLE);
			}
		} else if (v.getId() == R.id.button3) {
			if ((mSelectedSeekBar == 1) && mSeekBarLayout.isShown()) {
				mSeekBarLayout.setVisibility(View.GONE);
			} else {
				mSeekBarLayout.setVisibility(View.GONE);
				mSeekBar.setMax(mMaxGain);
				mTextSeekBar.setText("GAIN");
				mSeekBar.setProgress(mGain - 1);
				mSelectedSeekBar = 1;
				mSeekBarLayout.setVisibility(View.VISIBLE);
			}
		} else if (v.getId() == R.id.button4) {
			if ((mSelectedSeekBar == 2) && mSeekBarLayout.isShown()) {
				mSeekBarLayout.setVisibility(View.GONE);
			} else {
				mSeekBarLayout.setVisibility(View.GONE);
				mSeekBar.setMax(mMaxBrightness);
				mTextSeekBar.setText("BRIGHTNESS");
				mSeekBar.setProgress(mBrightness);
				mSelectedSeekBar = 2;
				mSeekBarLayout.setVisibility(View.VISIBLE);
			}
		} else if (v.getId() == R.id.button5) {
			if ((mSelectedSeekBar == 3) && mSeekBarLayout.isShown()) {
				mSeekBarLayout.setVisibility(View.GONE);
			} else {
				mSeekBarLayout.setVisibility(View.GONE);
				mSeekBar.setMax(mMaxZoom);
				mTextSeekBar.setText("ZOOM");
				mSeekBar.setProgress(mZoom);
				mSelectedSeekBar = 3;
				mSeekBarLayout.setVisibility(View.VISIBLE);
			}
		} else if (v.getId() == R.id.button6) {
			openOptionsMenu();
		} else if (v.getId() == R.id.imageView1) {
			showGallery();
		}
	}
	
	/**
	 * The file name comes from the current time, e.g. video_YYYYMMDD_HHMMSS.avi in NVC_DIRECTORY.
	 */
	public static void startVideoRecording() {
		Time time = new Time();
		time.setToNow();
		mRecordFileNamePath = NVC_DIRECTORY;
		mRecordFileNamePath += "video_";
		mRecordFileNamePath += time.format("%Y%m%d_%H%M%S");
		mRecordFileNamePath += ".avi";
		File standardDirectory = new File(NVC_DIRECTORY);
		if (!standardDirectory.isDirectory()) {
			standardDirectory.mkdir();
		}
		// The frame size is the one every bitmap is built with, so recording may start before the
		// first frame is painted. mkdir creates only the last directory level.
		mVideoCreator = new NVCVideoCreator(mRecordFileNamePath, mWidth, mHeight);
		mVideoCreator.start();
		mIsRecordingVideo = true;
	}
	
	/**
	 * Clearing the thumbnail URI makes the thumbnail show the movie icon, while
	 * mRecordFileNamePath still names the video for showGallery.
	 */
	public static void stopVideoRecording() {
		mVideoCreator.stop();
		mIsRecordingVideo = false;
		mThumbImageUri = null;
		mHandler.sendEmptyMessage(R.integer.UpdateThumbImageView);
	}
	
	/**
	 * Saves the latest frame as a full-quality JPEG named after the current time in NVC_DIRECTORY,
	 * then asks the UI thread to show it as the thumbnail.
	 */
	public static void takePicture() {
		if (mTakePictureSound)
			soundPool.play(SOUND_CLICK, 1, 1, 5, 0, 1f);
		// build the file name from the current time
		Time time = new Time();
		time.setToNow();
		mRecordFileNamePath = NVC_DIRECTORY;
		mRecordFileNamePath += time.format("%Y%m%d_%H%M%S");
		mRecordFileNamePath += ".jpg";
		File standardDirectory = new File(NVC_DIRECTORY);
		if (!standardDirectory.isDirectory()) {
			standardDirectory.mkdir();
		}
		File outFile = new File(mRecordFileNamePath);
		FileOutputStream outfilestream = null;
		try {
			outfilestream = new FileOutputStream(outFile);
			mBufferBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outfilestream);
			outfilestream.close();
			// The URI is set only after a complete write, so the thumbnail never points at a
			// failed file.
			mThumbImageUri = Uri.parse(outFile.toString());
			mHandler.sendEmptyMessage(R.integer.UpdateThumbImageView);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			// no buffer bitmap available yet: close and drop the empty file that was opened for it
			e.printStackTrace();
			try {
				outfilestream.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			outFile.delete();
		}
	}

	/**
	 * Opens the last saved file in another app, choosing the MIME type by extension: names ending
	 * in avi open as video, all others as JPEG. Does nothing before the first capture, and only
	 * prints the error if no app can handle it.
	 */
	private void showGallery() {
		if ((mRecordFileNamePath != null) && (mRecordFileNamePath.length() > 0)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse("file://" + mRecordFileNamePath);
			if (mRecordFileNamePath.endsWith("avi")) {
				intent.setDataAndType(data, "video/x-msvideo");
			} else {
				intent.setDataAndType(data, "image/jpeg");
			}
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException afne) {
				afne.printStackTrace();
			}
		}
	}

	/**
	 * Prefers a direct zoom setting and falls back to smooth zoom when only that is supported. Any
	 * runtime failure, including no open camera, is printed and ignored.
	 */
	private void changeZoom(int aZoom) {
		try {
			Camera.Parameters oParams = mCamera.getParameters();
			if (oParams.isZoomSupported() == true) {
				oParams.setZoom(aZoom);
				mCamera.setParameters(oParams);
			} else if (oParams.isSmoothZoomSupported() == true) {
				mCamera.startSmoothZoom(aZoom);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns an intensity into an opaque color in the chosen channel, white for index 3. Example:
	 * green with 255 gives 255 << 8 | 0xff000000 = 0xff00ff00. Inputs above 255 spill into the
	 * next channel.
	 */
	public static int calcColor(int aColor) {
		int returncolor = Color.WHITE;
		switch (mChoosenColorIndex) {
		case 0:
			// green
			returncolor = aColor << 8 | 0xff000000;
			break;
		case 1:
			// blue
			returncolor = aColor | 0xff000000;
			break;
		case 2:
			// red
			returncolor = aColor << 16 | 0xff000000;
			break;
		default:
			returncolor = Color.WHITE;
			break;
		}
		return returncolor;
	}

	/**
	 * Gives a contrasting channel for the seek label: red for green, green for blue and red, white
	 * for index 3.
	 */
	public static int calcOppositeColor(int aColor) {
		int returncolor = Color.WHITE;
		switch (mChoosenColorIndex) {
		case 0:
			// red
			returncolor = aColor << 16 | 0xff000000;
			break;
		case 1:
			// green
			returncolor = aColor << 8 | 0xff000000;
			break;
		case 2:
			// green
			returncolor = aColor << 8 | 0xff000000;
			break;
		default:
			returncolor = Color.WHITE;
			break;
		}
		return returncolor;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each opening so the toggle labels match the current settings.
		menu.clear();
		onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if(mVRMode){
			menu.add(0, MENU_VR, 0, "Disable VR Mode").setIcon(R.drawable.icon);
		}else{
			menu.add(0, MENU_VR, 0, "Enable VR Mode").setIcon(R.drawable.icon);	
		}
		
		if(mAutoGain){
			menu.add(0, MENU_AUTOGAIN, 0, "Disable AutoGain").setIcon(R.drawable.button_gain_24);
		}else{
			menu.add(0, MENU_AUTOGAIN, 0, "Enable AutoGain").setIcon(R.drawable.button_gain_24);	
		}

		if (mMultiThreading) {
			menu.add(0, MENU_THREAD, 0, "Disable Multi-Threading").setIcon(R.drawable.mi_cpu_two);
		} else {
			menu.add(0, MENU_THREAD, 0, "Enable Multi-Threading").setIcon(R.drawable.mi_cpu_one);
		}

		// The label shows the current capture mode; choosing it switches to the next one.
		if (mTimerMode == 0) {
			MenuItem mimode = menu.add(0, MENU_TIMER, 0, "Manual Picture Mode");
			mimode.setIcon(R.drawable.mimode);
		} else if (mTimerMode == 1) {
			MenuItem mimode = menu.add(0, MENU_TIMER, 0, "Timer Picture Mode");
			mimode.setIcon(R.drawable.mimode);
		} else if (mTimerMode == 2) {
			MenuItem mimode = menu.add(0, MENU_TIMER, 0, "Video Mode");
			mimode.setIcon(R.drawable.mimode);
		}
		menu.add(0, MENU_COLOR, 0, "Change Color").setIcon(R.drawable.micolor);
		menu.add(0, MENU_OPTIONS, 0, "Options").setIcon(R.drawable.mioptions);
		menu.add(0, MENU_ABOUT, 0, "About").setIcon(R.drawable.miabout);
		menu.add(0, MENU_EXIT, 0, "Exit").setIcon(R.drawable.miexit);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_EXIT:
			doExit();
			break;
		case MENU_COLOR:
			displayInterstitial(2);
			break;
		case MENU_THREAD:
			if (mMultiThreading) {
				mMultiThreading = false;
			} else {
				mMultiThreading = true;
			}
			// The painter thread is stopped or started at once to match the new flag.
			setAndActivateMultiThreadingSetting();
			break;
		case MENU_TIMER:
			// cycle through modes
			if (mTimerMode < 2) {
				mTimerMode += 1;
			} else {
				mTimerMode = 0;
			}
			break;
		case MENU_OPTIONS:
			displayInterstitial(1);
			break;
		case MENU_ABOUT:
			showDialog(0);
			break;
		case MENU_AUTOGAIN:
			if(mAutoGain){
				mAutoGain = false;
			}else{
				mAutoGain = true;	
			}
			break;
		case MENU_VR:
			if(mVRMode){
				mVRMode = false;
				mAdView.setVisibility(View.VISIBLE);
			}else{
				mVRMode = true;
				mShowNightVisionText = false;
				mAdView.setVisibility(View.INVISIBLE);
			}
			setAndActivateNightVisionTextSetting();
			initVRMode();
			calcAndSetAspectRatio();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	/**
	 * Resetting the counters lets a later start in the same process begin the interstitial chain
	 * again and show the first ad without the 30 second wait.
	 */
	private void doExit(){
		interstitialsessioncounter=0;
		interstitiallasttimedisplayed=0;
		finish();
	} 

	/**
	 * Applied after each camera start; initVRMode must precede calcAndSetAspectRatio, which reads
	 * the width it sets.
	 */
	private void setConfig() {
		setAndActivateMultiThreadingSetting();
		setAndActivateNightVisionTextSetting();
		changeZoom(mZoom);
		initVRMode();
		calcAndSetAspectRatio();
	}
	
	private void initVRMode(){
		// hide the right-hand controls in VR mode and give their width to the preview layout
		if (mVRMode) {
			mLayout3.setVisibility(View.GONE);
		} else {
			mLayout3.setVisibility(View.VISIBLE);
		}
		mLayoutMain.getHeight();
		// The widths are from the last layout pass. Example: main 1280, left 100, right 180 gives
		// 1000; in VR mode the right width is added back, giving 1180.
		int dwidth = mLayoutMain.getWidth();
		// sum of width
		int newwidth = dwidth - (mLayout1.getWidth() + mLayout3.getWidth());
		if (mVRMode) {
			newwidth += mLayout3.getWidth();
		}
		ViewGroup.LayoutParams newwidthparams = mLayout2.getLayoutParams();
		newwidthparams.width = newwidth;
		mLayout2.setLayoutParams(newwidthparams);
	}
	
	private void setAndActivateNightVisionTextSetting() {
		if (mShowNightVisionText) {
			mNVText.setVisibility(View.VISIBLE);
		} else {
			mNVText.setVisibility(View.GONE);
		}
	}

	/**
	 * Fixed-rate schedule with the first run right away and then every interval, e.g. 5 seconds
	 * gives 5000 ms; an interval of 0 or less schedules nothing.
	 */
	private void startTimer() {
		if (mTimerIntervalSeconds > 0) {
			mTimer1 = new Timer();
			mTimer1.scheduleAtFixedRate(new NVCTimerTask(), 0, (mTimerIntervalSeconds * 1000));
		}
	}

	/**
	 * cancel stops future runs and purge drops the cancelled task; nulling the field makes a
	 * second call do nothing.
	 */
	private void stopTimer() {
		if (mTimer1 != null) {
			mTimer1.cancel();
			mTimer1.purge();
			mTimer1 = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = getAboutDialog();
			break;
		case 1:
			dialog = getErrorDialog01();
			break;
		default:
			// do nothing
			dialog = null;
			break;
		}
		return dialog;
	}
	
	/**
	 * The about text is taken from a styled string resource and converted to HTML and back so its
	 * styling survives in the message. The second button opens a store search for another package.
	 */
	public AlertDialog getAboutDialog() {
		DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// do nothing
			}
		};
		DialogInterface.OnClickListener buyButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:landavik.com.android.NightVisionCamPro"));
				startActivity(i);
			}
		};		
		CharSequence resultsText = Html.toHtml((Spanned) getResources().getText(R.string.about));
		CharSequence styledResults = Html.fromHtml((String) resultsText);
		AlertDialog infoDialog = new AlertDialog.Builder(this).create();
		infoDialog.setTitle("About");
		infoDialog.setMessage(styledResults);
		infoDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Buy adfree", buyButtonListener);
		infoDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Close", okButtonListener);
		return infoDialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request 1 is the options screen opened from resumeOperationAfterInterstitial.
			// Missing extras keep the current values. A new preview index takes effect at the next
			// initCam. Without a size list or a chosen index (no camera opened yet, or a single
			// size), the shown width and height stay as they are.
			case 1:
				if (resultCode != RESULT_CANCELED) {
					mShowNightVisionText = data.getBooleanExtra("mShowNightVisionText", mShowNightVisionText);
					mTakePictureSound = data.getBooleanExtra("mTakePictureSound", mTakePictureSound);
					mTimerIntervalSeconds = data.getIntExtra("mTimerIntervalSeconds", mTimerIntervalSeconds);
					mPreviewsSupportedChoosenIndex = data.getIntExtra("mPreviewsSupportedChoosenIndex", mPreviewsSupportedChoosenIndex);
					if ((mPreviewsSupported != null) && (mPreviewsSupportedChoosenIndex >= 0)) {
						mPreviewSizeChoosenWidth = mPreviewsSupported.get(mPreviewsSupportedChoosenIndex).width;
						mPreviewSizeChoosenHeight = mPreviewsSupported.get(mPreviewsSupportedChoosenIndex).height;
					}
					// Only the caption visibility is applied here; the timer interval is used at
					// the next startTimer.
					setAndActivateNightVisionTextSetting();
					saveConfig();
				}
				break;
		}
	}

	/**
	 * Shown by initCam when the camera can't be opened or set up.
	 */
	public AlertDialog getErrorDialog01() {
		DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// do nothing
			}
		};
		AlertDialog infoDialog = new AlertDialog.Builder(this).create();
		infoDialog.setTitle("Error");
		String errortext = "Camera device failed.\n";
		errortext += "Perhaps your phone does not support it, is crashed or an app is using it already.\n";
		errortext += "Please exit and try again.";
		infoDialog.setMessage(errortext);
		infoDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", okButtonListener);
		return infoDialog;
	}
	
    @Override 
    public void openOptionsMenu() {
         
        super.openOptionsMenu();
        Configuration config = getResources().getConfiguration();
           
        // on screens larger than "large", open the menu as if the screen were "large"
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
            Configuration.SCREENLAYOUT_SIZE_LARGE) {
               
         int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;

        } else {
            super.openOptionsMenu();
        }
    }
	
}
