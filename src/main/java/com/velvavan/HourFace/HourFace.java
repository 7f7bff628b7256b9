/*
 * Shows a face drawn by DemoGLSurfaceView and the native "hourface" library, and lets the user age
 * it with a slider or by tilting the phone. It also turns a camera shot or gallery photo into a
 * new saved face, and a voice recording into a new voice. Each of those two jobs runs on a worker
 * thread. The thread posts a multipart upload, polls the job every two seconds, downloads the
 * result zip and unpacks it. It posts UI changes back through aHandler. Most state is static and
 * shared by the listeners and both workers: the working directories, thumbArray and VOICE_LIST,
 * the current face and voice indexes, and the audioFile/envPath pair. init must run before any
 * listener or worker touches them. The volatile isCanceled flag lets the dialogs' cancel buttons
 * stop a worker.
 */
package com.velvavan.HourFace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class HourFace extends Activity {
	/**
	 * True while the main controls are shown; the player's completion listener re-enables the
	 * buttons only when this is set.
	 */
	static boolean isShowingUI;
	/**
	 * Set by the progress dialogs' cancel buttons and by onPause on the UI thread, and polled by
	 * the upload workers. The workers clear it again when they notice it.
	 */
	volatile boolean isCanceled;
	/**
	 * The most recently created progress dialog. onCreateDialog reassigns it for each progress id,
	 * so the workers' posted setMessage calls reach whichever one was built last.
	 */
	ProgressDialog progressDialog;

	SensorManager manager = null;
	HourGlassListener listenerHG = null;

	RelativeLayout relativeLayout = null;

	private RelativeLayout relativeLayoutCameraPreview = null;
	private RelativeLayout relativeLayoutFaceGrid     = null;
	private RelativeLayout relativeLayoutInfoView   = null;
	private RelativeLayout relativeLayoutListView   = null;

	/**
	 * Accelerometer history for HourGlassListener: the previous X reading, the previous Y reading,
	 * and the Y reading before that.
	 */
	float pAxelX  = 0.0f;
	float pAxelY  = 0.0f;
	float ppAxelY = 0.0f;

	Bitmap bmp = null;
	boolean hgEnable = false;

	/**
	 * Has an empty handleMessage; the posted UI work goes through aHandler instead.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Static, so these views and the layout params below outlive one activity instance and are
	 * built only while relativeLayout is still null.
	 */
	static RelativeLayout topLayout = null;
	static RelativeLayout bottomLayout = null;

	static RelativeLayout rotateLayout = null;
	static View rotateView = null;
	static RelativeLayout rightLayout = null;

	static ImageView botView, titleView, infoView, bgInfo;

	static WebView mWebView;

	View voiceRenameLayout;

	private static final String TAG = "SoundRecording";

	/**
	 * Shorthands for the two layout size constants used in every LayoutParams built here.
	 */
	private final static int FP = ViewGroup.LayoutParams.FILL_PARENT;
	private final static int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; the progress ids are also the
	 * ones the workers remove.
	 */
	static final int PROGRESS_DIALOG = 0;
	static final int PROGRESS_DIALOG_GENENV = 1;
	static final int PROGRESS_DIALOG_LOADFACE = 2;
	static final int PROGRESS_DIALOG_DL = 3;
	static final int REQUEST_PICTURE = 1;

	final static int ALERT_DIALOG_REC = 10;

	/**
	 * Alert dialog ids; onCreateDialog builds each of them as an AlertDialog.
	 */
	final static int ALERT_FACE_NOT_FOUND = 101;
	final static int ALERT_UNKNOWN_HOST= 100;
	final static int ALERT_REQUEST_ERROR = 102;
	final static int ALERT_WRITE_ERROR = 103;
	final static int ALERT_UNKNOWN_ERROR = 109;

	final static int ALERT_CANNOT_REMOVE_FACE = 111;
	final static int ALERT_REMOVE_FACE = 110;
	final static int ALERT_CANNOT_REMOVE_VOICE = 113;
	final static int ALERT_REMOVE_VOICE = 114;
	final static int ALERT_EDIT_REMOVE_VOICE = 112;

	final static int ALERT_RESET_VOICE = 120;
	final static int ALERT_NO_CONNECTION = 121;

	final static int ALERT_RENAME_VOICE = 122;
	final static int ALERT_CAMERA_OR_GALLERY = 200;

	/**
	 * Message of the exception that processRequest throws on cancel. Its catch compares the
	 * message against this same constant object with ==, and that only matches because every such
	 * exception is built with it.
	 */
	final static String CANCELED = "CANCELED";
	/**
	 * 0/1 flags for a pending camera, gallery or shutter flow. onResume keeps drawing off while
	 * open_gallery or picture_taken is 1.
	 */
	static int open_camera = 0;
	static int open_gallery = 0;
	static int picture_taken = 0;
	/**
	 * Reused for reading the one-character settings files in init.
	 */
	static FileReader fr = null;

	/**
	 * External storage root; it holds the copied default voice audio and the "picture" folder for
	 * camera shots.
	 */
	private static File sdcardDir  = Environment.getExternalStorageDirectory();

	/**
	 * Private files directory plus "/", set in init; every face, voice and settings path is built
	 * from it.
	 */
	private static String  workDir = null;
	private static File faceDirFile = null;
	private static File tmDirFile   = null;
	private static String  voiceDir = null;

	/**
	 * External-storage copy of the latest generated voice, which processRequestGenEnv makes the
	 * active audio; resetVoice deletes it.
	 */
	static String   defaultAudioFilePath = null;

	/**
	 * MPFace.data in workDir, the file of the currently loaded face; it is replaced whenever
	 * another face is chosen or created.
	 */
	private static File mpface  = null;

	private static String  saveDir = null;

	static MediaRecorder   recorder   = null;
	static MediaPlayer     player     = null;
	static MediaPlayer     sekiPlayer = null;

	static boolean     recStatus = false;

	/**
	 * 8 KB chunk buffer shared by both upload loops.
	 */
	static byte[]      writeBuf = new byte[8192];

	private static File   hDir = null;
	private static File   gDir = null;

	private static File   tmpDir = null;
	/**
	 * Local path of the photo to upload (gallery or camera) and of the recording to upload, set
	 * just before each worker starts.
	 */
	private static String infile = null;
	private static String infile_3gp = null;
	static File     tmpAudioFile   = null;

	/**
	 * The selected voice: the audio file played by ClickListenerPlay and the .env path handed to
	 * nativeSpeak. The two are always changed together.
	 */
	static File     audioFile   = null;

	static String   envPath     = null;

	static int  elapsedSec = 0;
	private static boolean isRepeat = true;
	private static final int REPEAT_INTERVAL = 1000; /* msec */
	private static Thread loopThread;
	static Runnable looper = null;
	static Handler aHandler;

	/**
	 * Static and measured only once; the screen size feeds paddings, grid cell width and the
	 * rotation pivot.
	 */
	static DisplayMetrics dm = null;
	static float screenWidth;
	static float screenHeight;
	static float centerX;
	static float centerY;

	static AlphaAnimation alpha01;
	static AlphaAnimation alpha10;
	static AlphaAnimation alpha10_0sec;
	static RotateAnimation rotFor;
	static RotateAnimation rotRev;

	static RelativeLayout.LayoutParams params;
	static RelativeLayout.LayoutParams params0;
	static RelativeLayout.LayoutParams params1;
	static RelativeLayout.LayoutParams params2;
	static RelativeLayout.LayoutParams params3;
	static RelativeLayout.LayoutParams params4;
	static RelativeLayout.LayoutParams params5;
	static RelativeLayout.LayoutParams params_bar;
	static RelativeLayout.LayoutParams params_bot;
	static RelativeLayout.LayoutParams params_r;
	static RelativeLayout.LayoutParams params_rot;

	static ImageButton camBtn   = null;
	static ImageButton infoBtn  = null;
	static ImageButton flBtn    = null;
	static ImageButton shareBtn = null;

	static ImageButton shutterBtn = null;
	static ImageButton cancelBtn  = null;
	static ImageButton cancelBtnFaceGrid  = null;

	boolean     isShowingPreview = false;

	boolean isValid;

	private static Preview mPreview = null;
	static GridView gridview = null;
	static ImageView bg = null;

	static ListView listview   = null;
	static ImageView bg_list = null;

	static JpegFilter jpegFilter = null;
	static EnvFilter  envFilter = null;

	/**
	 * Top of the age range; the slider and the tilt accumulator both clamp to 0..ageMax, and 500
	 * is the reset midpoint.
	 */
	private static final int ageMax = 1000;
	static SeekBar ageBar = null;

	/**
	 * Names of the .env files in voiceDir without their extension, followed by the default voice
	 * as the last entry; list positions index it directly.
	 */
	static String[] VOICE_LIST;

	/**
	 * Thumbnail file names from SavedFace with "MPFace.jpg" appended last for the built-in face.
	 * Grid positions and curFaceIndex index this list, and the last position always means the
	 * default face.
	 */
	static ArrayList<String> thumbArray = null;

	/**
	 * Item chosen by a long click in the face grid or the voice list, read later by the confirm
	 * dialogs; -1 until one is picked.
	 */
	static int gridposition = -1;
	static int listposition = -1;
	static int curFaceIndex = 0;
	static int curVoiceIndex = 0;

	static ImageAdapter imageAdapter;
	static ListAdapter  listAdapter;

	/**
	 * Return codes of the two request methods; 0 means success and processRequest also returns -1
	 * on cancel or write failure.
	 */
	final static int ERROR_NO_INTERNET_CONNECTION = 200;
	final static int ERROR_OTHER = 201;
	final static int ERROR_REQUEST = 202;

	static final int ERROR_UNKNOWN = 209;

	DemoGLSurfaceView mGLView;
	/**
	 * Kept as a float so the small per-event tilt increments accumulate before rounding into the
	 * renderer's integer age.
	 */
	private static float tmAge = 500.0f;
	static {
		// Loads the native library once per class load, before any native method below can be
		// called.
		System.loadLibrary("hourface");
	}

	static int sensorUpdateCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("HourFace", "onCreate");
		super.onCreate(savedInstanceState);

		init();

	}

	/**
	 * Builds everything the activity needs, in order. It sets up paths and shared helpers, unpacks
	 * the bundled assets on first run, and restores the saved face and voice indexes. Then it
	 * builds the static view tree once and registers the accelerometer. When landscape is
	 * requested, it opens the camera.
	 */
	private void init() {
		Context c = getApplication();

		isValid = true;

		isShowingUI = true;
		isShowingPreview = false;
		isCanceled       = false;

		// Only the first init in the process measures the display; later instances reuse the
		// static values.
		if (dm == null) {
			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth  = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}

		workDir = getFilesDir() + "/";
		if (faceDirFile == null) {
			faceDirFile = new File(workDir + "SavedFace/");
		}
		if (tmDirFile == null) {
			tmDirFile = new File(workDir + "TimeMachine/");
		}
		if (voiceDir == null) {
			voiceDir = workDir + "voices/";
		}
		if (mpface == null) {
			mpface = new File(workDir + "MPFace.data");
		}
		if (thumbArray == null) {
			thumbArray = new ArrayList<String>();
		}
		if (jpegFilter == null) {
			jpegFilter = new JpegFilter();
		}
		if (envFilter == null) {
			envFilter = new EnvFilter();
		}

		// Created once per process. On completion it re-enables the controls that playback
		// disabled, and reset() returns the player to idle so the next setDataSource call is
		// accepted.
		if (player == null) {
			player = new MediaPlayer();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if (isShowingUI) {
						camBtn.setEnabled(true);
						flBtn.setEnabled(true);
						infoBtn.setEnabled(true);
						ageBar.setEnabled(true);
						
						camBtn.setAlpha(255);
						flBtn.setAlpha(255);
						infoBtn.setAlpha(255);
					}
					mp.reset();
				}
			});
		}
		// Must come before any setContentView call in this instance, which happens further down or
		// in openCamera.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A missing MPFace.data is taken as a first run. The top-level entries of workDir are
		// deleted, which removes files and empty folders only. Then every bundled asset is written
		// back. raw2file skips existing files, so the wipe is what makes the copies happen.
		if (!mpface.exists()) {
			try {
				File[] objFiles = (new File(workDir)).listFiles();
				if (objFiles != null) {
					for (int i = 0; i < objFiles.length; i++) {
						objFiles[i].delete();
					}
				}
				raw2file(c, R.raw.mpface_data,             "MPFace.data");
				raw2file(c, R.raw.mpface_jpg,              "MPFace.jpg");
				raw2file(c, R.raw.timemachine_zip,         "MPFace.zip");
				// Unpacks the bundled zip into workDir with no password.
				nativeUnzip(workDir + "MPFace.zip", null, workDir);

				raw2file(c, R.raw.eye_base_tga,            "eye_base.tga");
				raw2file(c, R.raw.eye_reflect_tga,         "eye_reflect.tga");
				raw2file(c, R.raw.iris_tga,                "iris.tga");
				raw2file(c, R.raw.lower_teeth_tga,         "lower_teeth.tga");
				raw2file(c, R.raw.pupil_tga,               "pupil.tga");
				raw2file(c, R.raw.shadow_eyelash_tga,      "shadow_eyelash.tga");
				raw2file(c, R.raw.upper_teeth_tga,         "upper_teeth.tga");
				raw2file(c, R.raw.seki_sound_wav,          "seki_sound.wav");
				raw2file(c, R.raw.wink_ani2,               "wink.ani2");

				// Default voice: the bundled wav with the hourface.env path.
				audioFile = new File(workDir + "seki_sound.wav");
				envPath   = workDir + "hourface.env";

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The index is stored as one character whose code is the number, written by onPause with
		// FileWriter.write(int). For example, index 3 is the character with code 3. An empty file
		// reads back as -1.
		try {
			if (new File(workDir + "settings.txt").exists()) {
				fr = new FileReader(workDir + "settings.txt");
				curFaceIndex = fr.read();
				fr.close();
			}
		}
		catch(Exception e) {
		}

		if (defaultAudioFilePath == null) {
			defaultAudioFilePath = sdcardDir + "/MPFace.3gp";
		}

		// Restores the voice index the same way. The last VOICE_LIST entry means the default
		// voice; any other entry points audioFile and envPath at that voice's .3gp/.env pair in
		// voiceDir. An index outside the list throws, and the exception is swallowed, so the
		// previous selection stays.
		try {
			if (new File(workDir + "settings-voice.txt").exists()) {
				fr = new FileReader(workDir + "settings-voice.txt");
				curVoiceIndex = fr.read();
				fr.close();
				updateVoiceList();
				String voicename = VOICE_LIST[curVoiceIndex];
				if (VOICE_LIST.length - 1 == curVoiceIndex) {
					resetVoice();
				}
				else {
					audioFile = null;
					audioFile = new File(voiceDir + voicename + ".3gp");
					envPath   = voiceDir + voicename + ".env";
				}
			}
		}
		catch(Exception e) {
		}

		// GLSurfaceView
		if (relativeLayout == null) {

			// The ids set here are anchors for addRule below. The GL view has id 1, so the top and
			// bottom bars align to it. titleView is 40, and the info button's right edge lines up
			// with it. botView is 41, with flBtn at its left edge and camBtn at its right.
			// bottomLayout is 50, and rotateLayout sits above it.
			relativeLayout = new RelativeLayout(c);
			relativeLayout.setId(0);

			mGLView = new DemoGLSurfaceView(this);
			mGLView.setDraw(true);
			mGLView.setId(1);

			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(FP, FP);
			relativeLayout.addView(mGLView, p);

			topLayout = new RelativeLayout(c);
			topLayout.setId(51);
			titleView = new ImageView(c);
			titleView.setScaleType(ImageView.ScaleType.CENTER);
			Resources r = getResources();
			Bitmap bmp = 
				BitmapFactory.decodeResource(r, R.drawable.title);
			titleView.setImageBitmap(bmp);
			titleView.setId(40);
			RelativeLayout.LayoutParams params_tmp0 = new RelativeLayout.LayoutParams(WC, WC);
			topLayout.addView(titleView, params_tmp0);

			infoBtn = new ImageButton(c);
			ClickListenerInfo listenerInfoBtn= new ClickListenerInfo();
			infoBtn.setOnClickListener(listenerInfoBtn);
			infoBtn.setImageResource(R.drawable.info_btn);
			infoBtn.setBackgroundColor(0);

			//TitleBar setting
			RelativeLayout.LayoutParams pInfo = new RelativeLayout.LayoutParams(WC, WC);
			pInfo.addRule(RelativeLayout.CENTER_VERTICAL);
			pInfo.addRule(RelativeLayout.ALIGN_RIGHT,40);
			topLayout.addView(infoBtn, pInfo);

			params0 = new RelativeLayout.LayoutParams(WC,WC);
			params0.addRule(RelativeLayout.ALIGN_TOP, 1);
			params0.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);

			relativeLayout.addView(topLayout, params0);

			// Bottom Layout
			bottomLayout = new RelativeLayout(c);
			bottomLayout.setId(50);

			botView = new ImageView(c);
			botView.setScaleType(ImageView.ScaleType.CENTER);
			Bitmap bmpBot = BitmapFactory.decodeResource(r, R.drawable.bg_bottom);
			botView.setImageBitmap(bmpBot);
			botView.setId(41);
			RelativeLayout.LayoutParams params_tmp = new RelativeLayout.LayoutParams(WC, WC);
			bottomLayout.addView(botView, params_tmp);

			flBtn = new ImageButton(c);
			ClickListenerFL listenerFLBtn = new ClickListenerFL();

			flBtn.setOnClickListener(listenerFLBtn);
			flBtn.setImageResource(R.drawable.fl_btn);
			flBtn.setBackgroundColor(0);
			flBtn.setId(13);
			// Side padding of 2.5% of the screen width, e.g. 18 px on a 720 px wide screen; the
			// same rule is used for the other buttons.
			flBtn.setPadding((int)(screenWidth * 0.025), 0, (int)(screenWidth * 0.025), 0);
			params3 = new RelativeLayout.LayoutParams(WC, WC);
			params3.addRule(RelativeLayout.ALIGN_LEFT, 41);
			params3.addRule(RelativeLayout.CENTER_VERTICAL);
			bottomLayout.addView(flBtn, params3);

			camBtn = new ImageButton(c);
			ClickListener listener = new ClickListener();

			camBtn.setOnClickListener(listener);
			camBtn.setImageResource(R.drawable.cam_btn);
			camBtn.setBackgroundColor(0);
			camBtn.setId(10);
			camBtn.setPadding((int)(screenWidth * 0.025), 0, (int)(screenWidth * 0.025), 0);
			params = new RelativeLayout.LayoutParams(WC, WC);
			params.addRule(RelativeLayout.ALIGN_RIGHT, 41);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			bottomLayout.addView(camBtn, params);

			params_bot = new RelativeLayout.LayoutParams(WC, WC);
			params_bot.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
			params_bot.addRule(RelativeLayout.CENTER_HORIZONTAL);
			relativeLayout.addView(bottomLayout, params_bot);

			// Center Layout
			rotateLayout = new RelativeLayout(c);
			rotateLayout.setId(53);

			rightLayout = new RelativeLayout(c);
			rightLayout.setId(52);

			ageBar = new SeekBar(c);
			ageBar.setMax(ageMax);	// 0~1000
			ageBar.setProgress(ageMax / 2);
			// The renderer starts with tilt control off; HourGlassListener returns at once while
			// hgEnable is false.
			mGLView.mRenderer.hgEnable = false;

			AgeChangeListener listenerAgeBar = new AgeChangeListener();
			ageBar.setOnSeekBarChangeListener(listenerAgeBar);
			ageBar.setBackgroundColor(0);
			ageBar.setId(15);
			ageBar.setPadding((int)(screenWidth * 0.025), 0, (int)(screenWidth * 0.025), 0);
			ageBar.setThumb(getResources().getDrawable(R.drawable.icon));
			ageBar.setProgressDrawable(getResources().getDrawable(R.drawable.prog));
			params_bar = new RelativeLayout.LayoutParams(FP, WC);
			params_bar.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params_bar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			rotateView = new View(c);
			rotateView.setId(54);

			params_rot = new RelativeLayout.LayoutParams(FP, FP);
			params_rot.addRule(RelativeLayout.ABOVE, 50);
			params_rot.addRule(RelativeLayout.CENTER_HORIZONTAL);

			relativeLayout.addView(rotateLayout, params_rot);
			params_r = new RelativeLayout.LayoutParams(FP,FP);
			params_r.addRule(RelativeLayout.CENTER_VERTICAL);
			params_r.addRule(RelativeLayout.CENTER_HORIZONTAL);

			// The age slider lives in rotateLayout, so the fade animations started on rotateLayout
			// also hide and show the slider.
			rotateLayout.addView(ageBar, params_bar);

			relativeLayout.addView(rotateView, params_r);

			isShowingUI = true;
			titleView.setAlpha(255);
			botView.setAlpha(255);
			camBtn.setAlpha(255);
			flBtn.setAlpha(255);
			infoBtn.setAlpha(255);

			camBtn.setEnabled(true);
			flBtn.setEnabled(true);
			infoBtn.setEnabled(true);
			ageBar.setEnabled(true);

			aHandler = new Handler();

			// Animation ***************************************************
			alpha01 = new AlphaAnimation(0, 1);
			alpha01.setDuration(300);
			alpha01.setFillAfter(true);
			alpha10 = new AlphaAnimation(1, 0);
			alpha10.setDuration(300);
			alpha10.setFillAfter(true);
			centerX = screenWidth / 2;
			centerY = screenHeight / 2;
			// Both rotations pivot on the screen centre, e.g. (540, 960) on a 1080x1920 screen,
			// and last one second; setFillAfter keeps the end angle.
			rotFor = new RotateAnimation(0, -180, (int)centerX, (int)centerY);
			rotFor.setDuration(1000);
			rotFor.setFillAfter(true);
			rotRev = new RotateAnimation(-180, 0, (int)centerX, (int)centerY);
			rotRev.setDuration(1000);
			rotRev.setFillAfter(true);
			// A zero-length fade that hides a layout at once; used when an overlay covers the
			// face.
			alpha10_0sec = new AlphaAnimation(1, 0);
			alpha10_0sec.setDuration(0);
			alpha10_0sec.setFillAfter(true);

			setContentView(relativeLayout);
		}


		// Registers the first accelerometer at game rate; get(0) throws if the device reports
		// none.
		if (manager == null) {
			manager = (SensorManager)getSystemService(SENSOR_SERVICE);
			listenerHG = new HourGlassListener();
			List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			manager.registerListener(listenerHG, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
		}


		if (recorder == null) {
			recorder = new MediaRecorder();
		}

		// Choosing the camera only requests landscape orientation, so the preview is opened when
		// init runs with landscape already requested; otherwise the camera flag is cleared.
		if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			openCamera();
		} else {
			open_camera = 0;
		}

		// Logs the heap limits in kilobytes.
		final long maxmem  = (Runtime.getRuntime().maxMemory() / 1024);
		final long free    = (Runtime.getRuntime().freeMemory() / 1024);
		final long total   = (Runtime.getRuntime().totalMemory() / 1024);
		System.out.printf("max mem = %d, free mem = %d, total mem = %d\n", maxmem, free, total);
	}

	/**
	 * Deletes the face at gridposition, keeps the current face valid, and rebuilds the grid. The
	 * data name comes from the thumbnail name by swapping the extension: "face1.jpg" becomes
	 * "face1.data". The long-click handler never selects the last (default) entry, so gridposition
	 * + 1 always exists.
	 */
	void removeFace()
	{
		if ( gridposition >= 0 ){

			String thumbFn = thumbArray.get(gridposition);
			int x = thumbFn.lastIndexOf('.');
			String fn = thumbFn.substring( 0, x+1) + "data";

			String faceDir  = workDir + "SavedFace/";
			File selectedFace = new File( faceDir + fn );
			File selectedFaceThumb = new File( faceDir + thumbFn );
			selectedFace.delete();
			selectedFaceThumb.delete();

			// When the removed face is the loaded one, the next entry's data is copied into
			// MPFace.data. If that next entry is the last one, the bundled default data is written
			// instead. isValid is cleared so that leaving the grid reloads the face.
			if ( gridposition == curFaceIndex ) {
				mpface.delete();
				String thumbFn1 = thumbArray.get(gridposition+1);
				x = thumbFn1.lastIndexOf('.');
				fn = thumbFn1.substring( 0, x+1) + "data";
				try {
					// The last item is the default face, whose data is in the raw resources.
					if (gridposition + 1 == thumbArray.size() - 1)
						raw2file(getApplication(), R.raw.mpface_data, "MPFace.data");
					else
						copyFile(new File(faceDir + fn), mpface);
				} catch(Exception e) {}
				isValid = false;
			}else if( gridposition < curFaceIndex ) {
				curFaceIndex--;
			}

			// Rebuilds the list from disk with the default entry appended last again, then resets
			// the adapter so the grid redraws.
			thumbArray.clear();

			String[] thumbStrings = new File(faceDir).list(jpegFilter);

			for(int i=0; i < thumbStrings.length; i++ )
				thumbArray.add(thumbStrings[i]);

			thumbArray.add("MPFace.jpg");

			gridview.setAdapter(imageAdapter);
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.removed_face), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Stops drawing and asks any image picker for a picture; the answer comes back in
	 * onActivityResult under REQUEST_PICTURE.
	 */
	void openPhotoGallery(){

		mGLView.setDraw(false);

		open_gallery = 1;

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		startActivityForResult(i, REQUEST_PICTURE);
	}

	/**
	 * Shows the camera preview full screen. The preview layout is built only once and reused on
	 * later calls. The control bar is pinned to the preview's right edge (id 100), and the cancel
	 * button sits at the bottom of the bar image (id 22).
	 */
	void openCamera(){

		open_camera = 1;
		isShowingPreview = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (relativeLayoutCameraPreview == null) {
			Context c = getApplication();

			mPreview = new Preview(c);
			mPreview.setId(100);

			relativeLayoutCameraPreview = new RelativeLayout(c);
			relativeLayoutCameraPreview.addView(mPreview, new RelativeLayout.LayoutParams(FP, FP));

			RelativeLayout ctrlLayout = new RelativeLayout(c);
			ctrlLayout.setId(24);
			ImageView botViewPreview = new ImageView(c);
			botViewPreview.setScaleType(ImageView.ScaleType.CENTER);
			Bitmap bmp = 
				BitmapFactory.decodeResource(getResources(), R.drawable.bg_bottom90);
			botViewPreview.setImageBitmap(bmp);
			botViewPreview.setId(22);
			botViewPreview.setAlpha(200);
			RelativeLayout.LayoutParams params_tmp = new RelativeLayout.LayoutParams(WC, WC);
			params_tmp.addRule(RelativeLayout.CENTER_VERTICAL);

			ctrlLayout.addView(botViewPreview, params_tmp);

			shutterBtn = new ImageButton(c);
			ClickListenerShutter listener = new ClickListenerShutter();
			shutterBtn.setOnClickListener(listener);
			shutterBtn.setImageResource(R.drawable.cam_btn90);
			shutterBtn.setBackgroundColor(0);
			shutterBtn.setPadding(0, 0, 0, 0);
			shutterBtn.setId(20);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WC, WC);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			ctrlLayout.addView(shutterBtn, params);

			cancelBtn = new ImageButton(c);
			ClickListenerCancel listenerCancel= new ClickListenerCancel();
			cancelBtn.setOnClickListener(listenerCancel);
			cancelBtn.setImageResource(R.drawable.back_btn90);
			cancelBtn.setBackgroundColor(0);
			cancelBtn.setPadding(0, 0, 0, (int)(screenWidth * 0.025));
			cancelBtn.setId(21);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(WC, WC);
			params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params2.addRule(RelativeLayout.ALIGN_BOTTOM, 22);
			ctrlLayout.addView(cancelBtn, params2);

			RelativeLayout.LayoutParams cParam = new RelativeLayout.LayoutParams(WC, WC);
			cParam.addRule(RelativeLayout.ALIGN_RIGHT, 100);
			cParam.addRule(RelativeLayout.CENTER_VERTICAL);
			relativeLayoutCameraPreview.addView(ctrlLayout, cParam);
		}

		setContentView(relativeLayoutCameraPreview);

	}
	/**
	 * Checks the network types 0 and 1 (mobile and Wi-Fi in ConnectivityManager) and returns true
	 * if either is connected.
	 */
	boolean isConnected() {
		ConnectivityManager con; 
		con = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		return con.getNetworkInfo(0).isConnected() || con.getNetworkInfo(1).isConnected(); 
	}

	/**
	 * Stops and releases the recorder, registers the file with the media store, and starts the
	 * voice analysis. showDialog has to run before getButton, because the dialog's cancel button
	 * exists only once the dialog has been created and shown.
	 */
	void stopRec() {
		recStatus = false;
		recorder.stop();
		recorder.release();

		processaudiofile();

		showDialog(PROGRESS_DIALOG_GENENV);
		progressDialog.getButton(DialogInterface.BUTTON2).setLines(1);

		infile_3gp = tmpAudioFile.getAbsolutePath();
		processRequestGenEnvThread();
	}

	/**
	 * Disables and dims the controls, then records AMR-NB audio in a 3GPP file named after the
	 * current date and time in voiceDir. A new MediaRecorder is made each time because stopRec
	 * releases the previous one. The .env file produced later takes the same name stem.
	 */
	void startRec() {
		camBtn.setEnabled(false);
		flBtn.setEnabled(false);
		infoBtn.setEnabled(false);
		camBtn.setAlpha(128);
		flBtn.setAlpha(128);
		infoBtn.setAlpha(128);

		recStatus = true;
		recorder = new MediaRecorder();
		
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH-mm-ss");
		String dateString = sdf.format(date);

		try {
			File voiceDirFile = new File(voiceDir);
			if (!voiceDirFile.exists())
				voiceDirFile.mkdir();
			tmpAudioFile = new File(voiceDir + dateString + ".3gp");
			tmpAudioFile.createNewFile();
			recorder.setOutputFile(tmpAudioFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.recording), Toast.LENGTH_LONG).show();
		}
		catch(IOException e)
		{
			// On an I/O failure the recording state and the controls are put back as they were
			// before the tap, and drawing resumes.
			System.out.println("sdcard access error");
			showDialog(ALERT_WRITE_ERROR);
			recStatus = false;
			camBtn.setEnabled(true);
			flBtn.setEnabled(true);
			infoBtn.setEnabled(true);
			camBtn.setAlpha(255);
			flBtn.setAlpha(255);
			infoBtn.setAlpha(255);
			mGLView.setDraw(true);
		}
	}

	/**
	 * Rebuilds VOICE_LIST from the .env files in voiceDir, so a voice appears only once its .env
	 * file exists. The default voice is appended last. If voiceDir can't be listed (list returns
	 * null), the list holds just the default entry. The list view gets a new adapter if it already
	 * exists.
	 */
	void updateVoiceList()
	{
		Context c = getApplication();
		ArrayList<String> vArray = new ArrayList<String>();
		String[] vlist = (new File(voiceDir)).list(envFilter);
		String defaultVoice = "Welcome to HourFace!";

		if (vlist != null) {
			for (int i = 0; i < vlist.length; i++) {
				int x = vlist[i].lastIndexOf('.');
				vArray.add(vlist[i].substring(0, x));
			}

			vArray.add(defaultVoice);
			vlist = null;

			VOICE_LIST = new String[vArray.size()];
			for( int i = 0; i < VOICE_LIST.length; i++ )
				VOICE_LIST[i] = vArray.get(i);
		}
		else {
			VOICE_LIST = new String[1];
			VOICE_LIST[0] = defaultVoice; 
		}

		if( listview != null )
			listview.setAdapter(new ArrayAdapter<String>(c, R.layout.list_item, VOICE_LIST));
	}

	/**
	 * Falls back to the bundled voice and deletes the external copy made by processRequestGenEnv,
	 * if that copy is there.
	 */
	void resetVoice() {
		File defaultVoiceFile = new File(defaultAudioFilePath);
		if (defaultVoiceFile.exists())
			defaultVoiceFile.delete();
		audioFile = null;
		audioFile = new File(workDir + "seki_sound.wav");
		envPath   = workDir + "hourface.env";
	}

	/**
	 * Deletes the .3gp/.env pair at listposition and relists. If the removed voice was selected,
	 * curVoiceIndex now names the entry that moved into its place. For example, removing index 1
	 * from [a, b, default] leaves [a, default]; index 1 is now the last entry, so the default
	 * voice is restored.
	 */
	void removeVoice()
	{
		if ( listposition >= 0 ){
			String fn = VOICE_LIST[listposition];
			File selectedVoice = new File( voiceDir + fn + ".3gp");
			File selectedEnv = new File( voiceDir + fn + ".env");
			selectedVoice.delete();
			selectedEnv.delete();

			updateVoiceList();
			if (listposition == curVoiceIndex) {
				if (VOICE_LIST.length - 1 == curVoiceIndex) {
					resetVoice();
				}
				else {
					audioFile = null;
					audioFile = new File( voiceDir + VOICE_LIST[curVoiceIndex] + ".3gp");
					envPath   = voiceDir + VOICE_LIST[curVoiceIndex] + ".env";
				}
			}
			else if (listposition < curVoiceIndex) {
				curVoiceIndex--;
			}
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.removed_voice) + fn, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Renames both files of the voice at listposition. A name already used by a .3gp is refused.
	 * The .env is renamed only after the .3gp rename succeeds. When the renamed voice is the
	 * selected one, audioFile and envPath are re-pointed at the entry at curVoiceIndex after
	 * relisting.
	 */
	void renameVoice(String newName) {
		if ( listposition >= 0 ){
			File newPathVoice = new File(voiceDir + newName + ".3gp");
			File newPathEnv = new File(voiceDir + newName + ".env");
			if (newPathVoice.exists()) {//Does not permit to create double names
				Toast.makeText(getApplicationContext(), getResources().getText(R.string.name_exists) , Toast.LENGTH_LONG).show();
			}
			else {
				String fn = VOICE_LIST[listposition];
				File selectedVoice = new File( voiceDir + fn + ".3gp");
				File selectedEnv = new File( voiceDir + fn + ".env");
				boolean b = selectedVoice.renameTo(newPathVoice);
				if (b)
					b = selectedEnv.renameTo(newPathEnv);
				if (!b) { //Failed to rename 
					Log.e("HourFace", "failed to rename");
					Toast.makeText(getApplicationContext(), getResources().getText(R.string.rename_failed) , Toast.LENGTH_LONG).show();
				}
				else {
					updateVoiceList();
					
					if (listposition == curVoiceIndex) {
						audioFile = null;
						audioFile = new File( voiceDir + VOICE_LIST[curVoiceIndex] + ".3gp");
						envPath   = voiceDir + VOICE_LIST[curVoiceIndex] + ".env";
					}

					Toast.makeText(getApplicationContext(), getResources().getText(R.string.renamed_voice) + newName, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Adds the recording to the external audio table with its path, MIME type and the time in
	 * seconds, then broadcasts a scan request for the new row.
	 */
	protected void processaudiofile(){
		ContentValues values = new ContentValues(3);
		long   current       = System.currentTimeMillis();
		values.put(MediaStore.Audio.Media.TITLE, "voice" + tmpAudioFile.getName());
		values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/3gpp");
		values.put(MediaStore.Audio.Media.DATA, tmpAudioFile.getAbsolutePath());

		ContentResolver contentResolver = getContentResolver();
		Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri newUri = contentResolver.insert(base, values);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
	}

	/**
	 * Handles the gallery pick. The returned content Uri is resolved to a file path through the
	 * DATA column before the upload starts. idx stays -1 when there is no cursor, no row or no
	 * such column. A cancelled result clears the gallery flag whatever the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		if (requestCode == REQUEST_PICTURE) {
			if (resultCode == RESULT_OK && imageReturnedIntent != null) {
				Uri photoUri = imageReturnedIntent.getData();

				if (photoUri != null) {
					Cursor cursor = getContentResolver().query( photoUri, null, null, null, null);
					int idx = (cursor != null && cursor.moveToFirst()) ? cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA) : -1;
					if (idx >= 0) {
						infile = cursor.getString(idx);

						showDialog(PROGRESS_DIALOG);
						processRequestThread();
					} else {
						// no file behind the picked photo: as if the pick was cancelled
						open_gallery = 0;
					}
					if (cursor != null)
						cursor.close();

				}
			}
		}

		if( (resultCode == RESULT_CANCELED) ) {
			open_gallery = 0;
		}

	}

	/**
	 * Runs processRequest off the UI thread, and posts the dialog changes and the result handling
	 * back through aHandler. A result of -1 means cancelled or a write error (that alert is
	 * already posted), so only drawing resumes. On 0 the orientation is requested as landscape
	 * then portrait, the main view comes back and the age resets to 500.
	 */
	private void processRequestThread() {
		Thread t1 = new Thread(new Runnable() {
			public void run() {
				aHandler.post(new Runnable() {
					public void run() { showDialog(PROGRESS_DIALOG); }
				});
				final int ret = processRequest(infile);
				aHandler.post(new Runnable() {
					public void run() {
						removeDialog(PROGRESS_DIALOG);
						removeDialog(PROGRESS_DIALOG_DL);
						if (ret == -1)
						{
							mGLView.setDraw(true);
							picture_taken = 0;
							open_gallery = 0;
							open_camera = 0;
						}
						else
						{
							picture_taken = 0;
							open_gallery = 0;
							open_camera = 0;
							if ( ret == ERROR_UNKNOWN ) {
								showDialog(ALERT_UNKNOWN_ERROR);
							}
							else if ( ret == ERROR_OTHER ) {
								showDialog(ALERT_FACE_NOT_FOUND);
							}
							else if ( ret == ERROR_REQUEST )
								showDialog(ALERT_REQUEST_ERROR);
							else {
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

								setContentView(relativeLayout);
								tmAge = 500.0f;
								mGLView.mRenderer.age = (int)tmAge;
								ageBar.setProgress((int)tmAge);
							}

						}
					}
				});
			}
		});
		t1.start();
	}

	/**
	 * Runs the voice analysis off the UI thread. An alert is shown for an unknown or request
	 * error, and in every case the progress dialog goes away and drawing and the controls come
	 * back.
	 */
	private void processRequestGenEnvThread() {
		Thread t1 = new Thread(new Runnable() {
			public void run() {
				final int ret = processRequestGenEnv(infile_3gp);
				aHandler.post(new Runnable() {
					public void run() {
						if ( ret == ERROR_UNKNOWN ) {
							showDialog(ALERT_UNKNOWN_ERROR);
						}
						else if ( ret == ERROR_REQUEST )
							showDialog(ALERT_REQUEST_ERROR);
						removeDialog(PROGRESS_DIALOG_GENENV);
						mGLView.setDraw(true);

						camBtn.setEnabled(true);
						flBtn.setEnabled(true);
						infoBtn.setEnabled(true);
						camBtn.setAlpha(255);
						flBtn.setAlpha(255);
						infoBtn.setAlpha(255);
					}
				});
			}
		});
		t1.start();
	}


	/**
	 * Uploads the photo and waits for the remote job, then stores the returned face. It returns 0
	 * when the face is stored and -1 on cancel or write failure. It returns ERROR_REQUEST or
	 * ERROR_OTHER when the server rejects the request or reports no face, and ERROR_UNKNOWN for
	 * any other exception. Each step checks isCanceled, so a cancel takes effect after the current
	 * chunk or poll.
	 */
	private int processRequest(String infile) {
		try {
			aHandler.post(new Runnable() {
				public void run() { progressDialog.setMessage(getResources().getText(R.string.uploading)); }
			});
			String serverUrl = null;
			String boundary = generateBoundary();
			boolean DEBUG = false;
			if (DEBUG) {
				serverUrl = "http://debug-api.example/mp_api";
			}
			else {
				// With DEBUG false the host depends on the locale: Japan's locale uses one host
				// and every other locale the other. The name is resolved first and the URL is
				// built with the numeric address.
				Locale locale = getResources().getConfiguration().locale;
				String ip;
				if (locale.equals(Locale.JAPAN)) {
					ip = InetAddress.getByName("api-jp.example").getHostAddress();
					serverUrl = "http://" + ip + "/mp_api";
				} else {
					ip = InetAddress.getByName("api-us.example").getHostAddress();
					serverUrl = "http://" + ip + "/mp_api";
				}
			}
			URLConnection conn = (new URL(serverUrl + "/req.php")).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream o = conn.getOutputStream();
			DataOutputStream out = new DataOutputStream(o);
			Hashtable params = new Hashtable();
			if (DEBUG) {
				params.put("id", "YOUR_DEBUG_APP_ID");
				params.put("key", "YOUR_DEBUG_API_KEY");
			} else {
				params.put("id", "YOUR_APP_ID");
				params.put("key", "YOUR_API_KEY");
			}
			params.put("mode", "iphone_hourface");
			params.put("bgkeep", "yourself");
			params.put("size", "8");
			params.put("proportion", "-1");
			params.put("y_position", "-1");
			params.put("eyekeep", "1");
			params.put("format", "jpg");
			// Writes each text field as its own multipart part: a boundary line, the field name, a
			// plain-text content type, a blank line and then the value.
			for (Enumeration k = params.keys(), e = params.elements(); k.hasMoreElements();){
				out.writeBytes("--" + boundary + "\r\n");
				out.writeBytes("Content-Disposition: form-data; name=");
				String key = (String)k.nextElement();
				out.writeBytes(key);
				out.writeBytes("\r\n");
				out.writeBytes("Content-Type: text/plain; charset=Shift_JIS\r\n\r\n");
				out.writeBytes((String)e.nextElement());
				out.writeBytes("\r\n");
			}

			Hashtable files = new Hashtable();
			files.put("img", infile);
			// Streams the file part in 8 KB chunks through writeBuf, checking for cancel after
			// each chunk.
			for (Enumeration k = files.keys(), e = files.elements(); k.hasMoreElements();){
				String key = (String)k.nextElement();
				String value = (String)e.nextElement();
				File file = new File(value);
				out.writeBytes("--" + boundary + "\r\n");
				out.writeBytes("Content-Disposition: form-data; name=\"");
				out.writeBytes(key);
				out.writeBytes("\"; filename=\"");
				out.writeBytes(file.getName());
				out.writeBytes("\"\r\n");
				out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
				while (true) {
					int buff = in.read(writeBuf, 0, writeBuf.length);
					if (buff <= 0)
						break;
					out.write(writeBuf, 0, buff);
					if (isCanceled) {
						in.close();
						throw new Exception(CANCELED);
					}
				}
				out.writeBytes("\r\n");
				in.close();
			}

			out.writeBytes("--" + boundary + "--");
			out.flush();
			out.close();
			if (isCanceled) {
				Exception ex = new Exception(CANCELED);
				Log.d("HourFace", "Process request canceled!");
				throw ex;
			}
			InputStream stream = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String responseData = "";
			String res = "";
			while ((responseData = reader.readLine()) != null) {
				System.out.println(responseData);
				res += responseData;
			}
			stream.close();
			// String.matches must match the whole response, so anything starting with "Job ID : "
			// passes. The job id is the rest of the text after that prefix.
			if (!res.matches("^Job ID : .*")) {
				System.out.println(res);
				System.out.println("\nexit");
				return ERROR_REQUEST;
			}

			aHandler.post(new Runnable() {
				public void run() { progressDialog.setMessage(getResources().getText(R.string.processing)); }
			});

			String status = null;
			URL url = new URL(serverUrl + "/ping.php");
			// The job id is added to params, so every later poll and the delivery request send the
			// same fields plus jobid.
			String jobid = res.substring(("Job ID : ").length());
			params.put("jobid", jobid);
			while (true) {
				if (isCanceled) {
					Exception ex = new Exception(CANCELED);
					Log.d("HourFace", "Process request canceled!");
					throw ex;
				}
				conn = url.openConnection();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				DataOutputStream out1 = new DataOutputStream(conn.getOutputStream());
				for (Enumeration k = params.keys(), e = params.elements(); k.hasMoreElements();){
					out1.writeBytes("--" + boundary + "\r\n");
					out1.writeBytes("Content-Disposition: form-data; name=");
					String key = (String)k.nextElement();
					out1.writeBytes(key);
					out1.writeBytes("\r\n");
					out1.writeBytes("Content-Type: text/plain; charset=Shift_JIS\r\n\r\n");
					out1.writeBytes((String)e.nextElement());
					out1.writeBytes("\r\n");
				}
				status = null;
				stream = conn.getInputStream();
				reader = new BufferedReader(new InputStreamReader(stream));
				// Only the last line of each poll response is kept as the status. A response
				// containing "Job is" keeps the loop polling every 2 s until the status is exactly
				// "Job is Done", since matches() needs a full match. Any other status is treated
				// as no face found. If the response has no lines, status stays null and the call
				// throws into the ERROR_UNKNOWN path.
				while ((responseData = reader.readLine()) != null) {
					status = responseData;
					System.out.println(responseData);
				}
				stream.close();
				if (status.contains("Job is")) {
					if (status.matches("^Job is Done")) {
						if (isCanceled) {
							throw new Exception(CANCELED);
						}
						break;
					}
				} else {
					System.out.println("error");
					return ERROR_OTHER;
				}

				try {
					Thread.sleep(2000);
				} catch (InterruptedException er) {
					System.out.println(er);
				}
			}
			conn = (new URL(serverUrl + "/delivery.php")).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out2 = new DataOutputStream(conn.getOutputStream());
			for (Enumeration k = params.keys(), e = params.elements(); k.hasMoreElements();){
				out2.writeBytes("--" + boundary + "\r\n");
				out2.writeBytes("Content-Disposition: form-data; name=");
				String key = (String)k.nextElement();
				out2.writeBytes(key);
				out2.writeBytes("\r\n");
				out2.writeBytes("Content-Type: text/plain; charset=Shift_JIS\r\n\r\n");
				out2.writeBytes((String)e.nextElement());
				out2.writeBytes("\r\n");
			}

			// Switches from the processing dialog to the download dialog. The new dialog becomes
			// progressDialog, so the message is set on it.
			aHandler.post(new Runnable() {
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					showDialog(PROGRESS_DIALOG_DL);
					progressDialog.setMessage(getResources().getText(R.string.downloading));
				}
			});

			stream = conn.getInputStream();

			// Read bytes to the Buffer until there is nothing more to read(-1).
			byte[] buf = new byte[65536];
			// The body is collected into a 4,000,000-byte array that grows to twice the needed
			// size on overflow. For example, pos 3,990,000 plus a 65,536-byte read needs 4,055,536
			// bytes, so the array becomes 8,111,072 bytes. Only the first pos bytes are decoded.
			byte[] resByte = new byte[4000000];
			DataInputStream bs = new DataInputStream(stream);
			int pos = 0;
			while (true) {
				int len = bs.read(buf, 0, buf.length);
				if (len <= 0) {
					break;
				} else {
					if (pos + len > resByte.length)
						resByte = Arrays.copyOf(resByte, (pos + len) * 2);
					System.arraycopy(buf, 0, resByte, pos, len);
					pos += len;
				}
				if (isCanceled) {
					stream.close();
					buf = null;
					Exception ex = new Exception(CANCELED);
					throw ex;
				}
			}

			stream.close();

			if (isCanceled) {
				buf = null;
				throw new Exception(CANCELED);
			}

			byte[] resDecoded = nativeDecodeBase64(resByte, pos);

			buf = null;

			if (isCanceled) {
				throw new Exception(CANCELED);
			}

			String zippath = "";

			String faceDir = workDir + "SavedFace/";
			faceDirFile.mkdir();
			// Stops the server-given job id from placing the zip outside SavedFace before the file
			// is written.
			requireInDir(faceDir, jobid + ".zip");

			try {
				zippath = faceDir + jobid +".zip";
				FileOutputStream fos = new FileOutputStream( zippath );
				fos.write(resDecoded);
				fos.close();
			}catch(Exception e) {
				e.printStackTrace();
				aHandler.post(new Runnable() {
					public void run() { showDialog(ALERT_WRITE_ERROR); }
				});
				return -1;
			}
			resDecoded = null;
			if (isCanceled) {
				throw new Exception(CANCELED);
			}

			// The unpacked zip yields MPFace.data and MPFace.jpg in workDir; on cancel these, and
			// MPFace.zip, are deleted so they are not picked up later.
			nativeUnzip(zippath, null, workDir);

			if (isCanceled) {
				String srcPath = workDir + "MPFace.data";
				new File(srcPath).delete();
				srcPath = workDir + "MPFace.jpg";
				new File(srcPath).delete();
				srcPath = workDir + "MPFace.zip";
				new File(srcPath).delete();

				Exception ex = new Exception(CANCELED);
				throw ex;
			}

			// The new face's data, thumbnail and zip are renamed to one timestamp stem inside
			// SavedFace. The data is then copied over MPFace.data to make it the loaded face, and
			// curFaceIndex is set to 0.
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMdd_HHmmss");
			String dateString = sdf.format(date);
			System.out.println( dateString );

			// Rename and copy files
			String srcPath = workDir + "MPFace.data";
			String dstPath = faceDir + dateString + ".data";
			File srcFile = new File( srcPath );
			File dstFile = new File( dstPath );
			srcFile.renameTo(dstFile);

			srcPath = workDir + "MPFace.jpg";
			dstPath = faceDir + dateString + ".jpg";
			File srcFileThumb = new File( srcPath );
			File dstFileThumb = new File( dstPath );
			srcFileThumb.renameTo(dstFileThumb);

			dstPath = faceDir + dateString + ".zip";
			File srcFileZip = new File(zippath);
			File dstFileZip = new File(dstPath);
			srcFileZip.renameTo(dstFileZip);

			mpface.delete();
			copyFile(dstFile, mpface);

			curFaceIndex = 0;

		} catch (Exception e) {
			e.printStackTrace();
			removeDialog(PROGRESS_DIALOG);
			removeDialog(PROGRESS_DIALOG_DL);
			// A cancel clears isCanceled and maps to -1, so the caller only resumes drawing; every
			// other exception becomes ERROR_UNKNOWN.
			if (e.getMessage() == CANCELED) {
				isCanceled = false;
				return -1;
			}
			return ERROR_UNKNOWN;
		}
		return 0;
	}

	/**
	 * Uploads the recording and waits for the remote job, then stores the returned .env next to
	 * the recording and makes the pair the active voice. It follows the same request, poll and
	 * delivery steps as processRequest, with a different host choice and fields. A cancel deletes
	 * the recording and returns 0, so the caller shows no alert.
	 */
	private int processRequestGenEnv(String infile) {
		try {
			String boundary = generateBoundary();

			String serverUrl = null;
			Locale locale = getResources().getConfiguration().locale;
			InetAddress host;
			String ip;
			if (locale.equals(Locale.JAPAN)) {
				String hostname = "api2-jp.example";
				host = InetAddress.getByName(hostname);
				ip = host.getHostAddress();
				serverUrl = "http://" + ip + "/mp_api2";
			} else {
				ip = InetAddress.getByName("api-us.example").getHostAddress();
				serverUrl = "http://" + ip + "/mp_api";
			}

			URLConnection conn = (new URL(serverUrl + "/req.php")).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream o = conn.getOutputStream();
			DataOutputStream out = new DataOutputStream(o);

			Hashtable params = new Hashtable();
			params.put("id", "YOUR_VOICE_APP_ID");
			params.put("key", "YOUR_API_KEY");
			params.put("mode", "gen_env");
			params.put("env_only", "1");
			params.put("format", "zip");
			for (Enumeration k = params.keys(), e = params.elements(); k.hasMoreElements();){
				out.writeBytes("--" + boundary + "\r\n");
				out.writeBytes("Content-Disposition: form-data; name=");
				String key = (String)k.nextElement();
				out.writeBytes(key);
				out.writeBytes("\r\n");
				out.writeBytes("Content-Type: text/plain; charset=Shift_JIS\r\n\r\n");
				out.writeBytes((String)e.nextElement());
				out.writeBytes("\r\n");
			}

			Hashtable files = new Hashtable();
			files.put("sound", infile);
			for (Enumeration k = files.keys(), e = files.elements(); k.hasMoreElements();){
				String key = (String)k.nextElement();
				String value = (String)e.nextElement();
				File file = new File(value);
				out.writeBytes("--" + boundary + "\r\n");
				out.writeBytes("Content-Disposition: form-data; name=\"");
				out.writeBytes(key);
				out.writeBytes("\"; filename=\"");
				out.writeBytes(file.getName());
				out.writeBytes("\"\r\n");
				out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
				while (true) {
					int buff = in.read(writeBuf, 0, writeBuf.length);
					if (buff <= 0)
						break;
					out.write(writeBuf, 0, buff);
				}
				out.writeBytes("\r\n");
				in.close();
			}

			// isCanceled is checked only after the whole file is sent; the loop above has no
			// per-chunk check.
			out.writeBytes("--" + boundary + "--");
			out.flush();
			out.close();
			if (isCanceled) {
				Log.d("HourFace", "Process request canceled!");
				isCanceled = false;
				tmpAudioFile.delete();
				return 0;
			}
			InputStream stream = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String responseData = "";
			String res = "";
			while ((responseData = reader.readLine()) != null) {
				System.out.println(responseData);
				res += responseData;
			}
			stream.close();
			if (!res.matches("^Job ID : .*")) {
				System.out.println(res);
				System.out.println("\nexit");
				return ERROR_REQUEST;
			}

			URL url = new URL(serverUrl + "/ping.php");

			String jobid = res.substring(("Job ID : ").length());
			params.put("jobid", jobid);
			String status = null;
			while (true) {
				if (isCanceled) {
					Log.d("HourFace", "Process request canceled!");
					isCanceled = false;
					tmpAudioFile.delete();
					return 0;
				}
				conn = url.openConnection();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				DataOutputStream out1 = new DataOutputStream(conn.getOutputStream());
				for (Enumeration k = params.keys(), e = params.elements(); k.hasMoreElements();){
					out1.writeBytes("--" + boundary + "\r\n");
					out1.writeBytes("Content-Disposition: form-data; name=");
					String key = (String)k.nextElement();
					out1.writeBytes(key);
					out1.writeBytes("\r\n");
					out1.writeBytes("Content-Type: text/plain; charset=Shift_JIS\r\n\r\n");
					out1.writeBytes((String)e.nextElement());
					out1.writeBytes("\r\n");
				}
				status = null;
				stream = conn.getInputStream();
				reader = new BufferedReader(new InputStreamReader(stream));
				while ((responseData = reader.readLine()) != null) {
					status = responseData;
					System.out.println(responseData);
				}
				stream.close();
				// Any status without "Job is" maps to ERROR_REQUEST here, whereas the face path
				// maps it to ERROR_OTHER.
				if (status.contains("Job is")) {
					if (status.matches("^Job is Done")) {
						if (isCanceled) {
							Log.d("HourFace", "Process request canceled!");
							isCanceled = false;
							tmpAudioFile.delete();
							return 0;
						}
						break;
					}
				} else {
					System.out.println(responseData);
					return ERROR_REQUEST;
				}

				try {
					Thread.sleep(2000);
				} catch (InterruptedException er) {
					System.out.println(er);
				}
			}
			conn = (new URL(serverUrl + "/delivery.php")).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out2 = new DataOutputStream(conn.getOutputStream());
			for (Enumeration k = params.keys(), e = params.elements(); k.hasMoreElements();){
				out2.writeBytes("--" + boundary + "\r\n");
				out2.writeBytes("Content-Disposition: form-data; name=");
				String key = (String)k.nextElement();
				out2.writeBytes(key);
				out2.writeBytes("\r\n");
				out2.writeBytes("Content-Type: text/plain; charset=Shift_JIS\r\n\r\n");
				out2.writeBytes((String)e.nextElement());
				out2.writeBytes("\r\n");
			}
			// The delivery body is read as text lines joined without line breaks, then
			// base64-decoded with the Base64 class rather than the native decoder.
			stream = conn.getInputStream();
			reader = new BufferedReader(new InputStreamReader(stream));
			res = "";
			while ((responseData = reader.readLine()) != null) {
				res += responseData;
			}
			stream.close();
			byte[] resDecoded = Base64.decode(res);
			String zippath = "";
			// Both names built from the job id are checked to stay inside voiceDir before the zip
			// is written and unpacked there.
			requireInDir(voiceDir, jobid + ".zip");
			requireInDir(voiceDir, jobid + ".env");

			try {
				zippath = voiceDir + jobid +".zip";
				FileOutputStream fos = new FileOutputStream( zippath );
				fos.write(resDecoded);
				fos.close();
			}catch(Exception e) {
				e.printStackTrace();
				aHandler.post(new Runnable() {
					public void run() { showDialog(ALERT_WRITE_ERROR); }
				});
				return ERROR_OTHER;
			}

			nativeUnzip(zippath, null, voiceDir);

			new File(zippath).delete();

			// Rename and copy files
			String voicepath = tmpAudioFile.getAbsolutePath();
			int x = voicepath.lastIndexOf('.');
			String prefix = voicepath.substring( 0, x );
			String srcPath = voiceDir + jobid + ".env";

			String dstPath = prefix + ".env";

			File srcFile = new File( srcPath );
			File dstFile = new File( dstPath );

			if (srcFile.renameTo(dstFile)) { //.env file is successfully generated
				File defaultEnvFile = new File(workDir + "MPFace.env");
				if (defaultEnvFile.exists())
					defaultEnvFile.delete();
				copyFile(dstFile, defaultEnvFile);

				envPath = defaultEnvFile.getAbsolutePath();

				audioFile = new File(defaultAudioFilePath);
				if (audioFile.exists())
					audioFile.delete();
				copyFile(tmpAudioFile, audioFile);
			}

			curVoiceIndex = 0;

		} catch (Exception e) {
			e.printStackTrace();
			removeDialog(PROGRESS_DIALOG_GENENV);
			return ERROR_UNKNOWN;
		}
		return 0;
	}

	/**
	 * Builds a 40-character multipart boundary from a 64-character alphabet of digits, letters,
	 * '-' and '_'.
	 */
	private static String generateBoundary() {
		String chars = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
		Random rand = new Random();
		String boundary = "";
		for (int i = 0; i < 40; i++) {
			int r = rand.nextInt(chars.length());
			boundary += chars.substring(r, r+1);
		}
		return boundary;
	}

	/**
	 * Resolves both paths canonically, with "..", "." and symlinks resolved, and rejects a name
	 * that does not end up strictly inside dir. For example, name "../x.zip" resolves beside dir
	 * and throws, while "x.zip" passes.
	 */
	private static void requireInDir(String dir, String name) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
	}
	/** Called when the activity is getting paused. */
	@Override
	protected void onPause() {
		// Stops drawing and any playback or recording, since the recorder is released here too.
		Log.d("HourFace", "onPause");
		super.onPause();
		mGLView.setDraw(false);
		mGLView.onPause();
		if (player.isPlaying()) {
			player.stop();
			player.reset();
		}
		if (recStatus) {
			recStatus = false;
			recorder.stop();
			recorder.release();
		}

		// Leaving while the camera preview is up in landscape cancels any upload, goes back to
		// portrait and the main view, and finishes the activity.
		if (isShowingPreview && (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
			isCanceled = true;
			if (progressDialog != null) {
				removeDialog(PROGRESS_DIALOG);
				removeDialog(PROGRESS_DIALOG_DL);
			}

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(relativeLayout);
			finish();
		}
		else if (open_gallery == 1 && progressDialog != null && progressDialog.isShowing()){
			removeDialog(PROGRESS_DIALOG);
			removeDialog(PROGRESS_DIALOG_GENENV);
			removeDialog(PROGRESS_DIALOG_DL);
			isCanceled = true;

		}
		camBtn.setAlpha(255);
		flBtn.setAlpha(255);
		infoBtn.setAlpha(255);

		camBtn.setEnabled(true);
		flBtn.setEnabled(true);
		infoBtn.setEnabled(true);

		// Saves both indexes as single characters, the format init reads back.
		relativeLayout.removeView(relativeLayoutFaceGrid);
		try {
			FileWriter fw = new FileWriter(workDir + "settings.txt");
			fw.write(curFaceIndex);
			fw.close();
			fw = new FileWriter(workDir + "settings-voice.txt");
			fw.write(curVoiceIndex);
			fw.close();
		}
		catch(Exception e) {
		}
	}

	/** Called when the activity is resumed. */
	@Override
	protected void onResume() {
		// Drawing stays off while a gallery pick or a shutter upload is pending. The age always
		// resets to the midpoint.
		Log.d("HourFace", "onResume");
		super.onResume();
		mGLView.onResume();
		if (open_gallery == 1 || picture_taken == 1)
			mGLView.setDraw(false);
		else
			mGLView.setDraw(true);

		tmAge = 500.0f;
		mGLView.mRenderer.age = (int)tmAge;
		ageBar.setProgress((int)tmAge);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("HourFace", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Waits 750 ms before unregistering the sensor and calling closeMP.
		try{ Thread.sleep(750); }catch(Exception e){}
		manager.unregisterListener(listenerHG);
		mGLView.closeMP();
		Log.d("HourFace", "onDestroy");
		super.onDestroy();

	}

	/**
	 * Writes a raw resource to a private file of that name, unless a file with that name already
	 * exists; existing files are never overwritten.
	 */
	private void raw2file(Context context, int resID, String fileName)
		throws Exception
	{
		String path;
		path = context.getFilesDir().getAbsolutePath() + "/" + fileName;
		if( !(new File(path)).exists() )
		{
			InputStream in = context.getResources().openRawResource(resID);
			in2file( context, in, fileName );
		}
	}

	/**
	 * Copies the stream in 1 KB chunks into a private file. On failure both streams are closed and
	 * the original exception is rethrown.
	 */
	private void in2file(Context context, InputStream in, String fileName)
		throws Exception
	{
		byte[] w = new byte[1024];

		OutputStream out = null;

		try{
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			while(true){

				int size = in.read(w);

				if( size <= 0 )
					break;

				out.write(w,0,size);
			}

			out.close();
			in.close();
		}
		catch ( Exception e ) {
			try {
				if( in != null ) in.close();
				if( out != null ) out.close();
			}catch ( Exception ee ) {

			}
			throw e;
		}
	}

	/**
	 * Copies the whole file through FileChannel.transferTo; both channels are closed in finally
	 * whether or not the copy throws.
	 */
	public static void copyFile(File in, File out) throws IOException { 
		FileChannel inChannel = new FileInputStream(in).getChannel();
		FileChannel outChannel = new FileOutputStream(out).getChannel();
		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			throw e;
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		} 
	}

	/**
	 * The platform calls this once per id and caches the result until removeDialog. That is why
	 * the workers remove a progress dialog before showing it again. Unknown ids return null.
	 */
	@Override
		protected Dialog onCreateDialog(int id) {
			Log.d("HourFace", "onCreateDialog: " + id);
			Dialog dialog = null;
			AlertDialog alert = null;

			Resources r = getResources();

			switch (id) {
				case PROGRESS_DIALOG_LOADFACE:
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage("Loading face...");
					progressDialog.setCancelable(false);
					dialog = progressDialog;
					break;
				case PROGRESS_DIALOG_GENENV:
					// Built anew after each removeDialog. onSearchRequested returning false keeps
					// the search key from acting while the dialog is up. The cancel button only
					// raises isCanceled; the worker reacts on its next check.
					progressDialog = null;
					progressDialog = new ProgressDialog(this)
					{
						public boolean onSearchRequested() {
							return false;
						}
					};
					progressDialog.setCancelable(false);
					progressDialog.setButton(DialogInterface.BUTTON2, r.getText(R.string.cancel), new DialogInterface.OnClickListener() {
						public boolean onSearchRequested() {
							return false;
						}
						public void onClick(DialogInterface dialog, int id) {
							isCanceled = true;
						}

					});
					progressDialog.setMessage(r.getText(R.string.analyzing));
					dialog = progressDialog;
					break;
				case PROGRESS_DIALOG:
					progressDialog = null;
					progressDialog = new ProgressDialog(this)
					{
						public boolean onSearchRequested() {
							return false;
						}
					};
					progressDialog.setCancelable(false);
					// Besides raising the cancel flag, this clears the gallery and shutter flags
					// so a later onResume draws again.
					progressDialog.setButton(DialogInterface.BUTTON2, r.getText(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							isCanceled = true;
							open_gallery = 0;
							picture_taken = 0;
						}

					});

					dialog = progressDialog;
					break;
				// The download dialog has no cancel button, so a download can only be stopped by
				// onPause.
				case PROGRESS_DIALOG_DL:
					progressDialog = null;
					progressDialog = new ProgressDialog(this)
					{
						public boolean onSearchRequested() {
							return false;
						}
					};
					progressDialog.setCancelable(false);
					dialog = progressDialog;
					break;
				case ALERT_WRITE_ERROR:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						builder.setMessage(r.getText(R.string.wrt_error))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
									});
						alert = builder.create();
						break;
					}
				case ALERT_REQUEST_ERROR:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						builder.setMessage(r.getText(R.string.req_error))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
									});
						alert = builder.create();
						break;
					}
				case ALERT_UNKNOWN_HOST:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						builder.setMessage(r.getText(R.string.no_host))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
									});
						alert = builder.create();
						break;
					}
				case ALERT_UNKNOWN_ERROR:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						builder.setMessage(r.getText(R.string.unknown_error))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
									});
						alert = builder.create();
						break;
					}
				case ALERT_FACE_NOT_FOUND:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(r.getText(R.string.no_face))
							.setMessage(r.getText(R.string.no_face_message))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									// Dismissing the no-face alert resumes drawing, which
									// processRequestThread left off for this case.
									public void onClick(DialogInterface dialog, int id) {
									mGLView.setDraw(true);
									}
									});
						alert = builder.create();
						break;
					}
				case ALERT_DIALOG_REC:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(r.getText(R.string.start_rec))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									// OK starts recording; Cancel resumes the drawing that
									// ClickListenerRec stopped.
									public void onClick(DialogInterface dialog, int id) {
									startRec();
									}
									})
							.setNegativeButton(r.getText(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									mGLView.setDraw(true);
									}
									});
						alert = builder.create();
						break;
					}
				case ALERT_RESET_VOICE:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(r.getText(R.string.reset_voice))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										resetVoice();
									}
									})
							.setNegativeButton(r.getText(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									}
									});
						alert = builder.create();
						break;
					}

				case ALERT_CANNOT_REMOVE_VOICE:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						builder.setTitle(r.getText(R.string.rmv_default_voice))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
									});
						alert = builder.create();
						break;
					}

				case ALERT_REMOVE_VOICE:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(r.getText(R.string.rmv_voice))
							.setCancelable(false)
							.setPositiveButton(r.getText(R.string.remove), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										removeVoice();
									}
									})
							.setNegativeButton(r.getText(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
									});
						alert = builder.create();
						break;
					}

				case ALERT_EDIT_REMOVE_VOICE:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(r.getText(R.string.edit_rmv_voice));
						CharSequence[] items_editvoice = { r.getText(R.string.edit_name), r.getText(R.string.remove), r.getText(R.string.cancel)};
						// Item 0 opens the rename dialog and item 1 the remove confirmation;
						// listposition was set by the long click.
						builder.setItems(items_editvoice, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								if( which == 0 ) {
								showDialog(ALERT_RENAME_VOICE);
								}
								else if( which == 1 ) {
								showDialog(ALERT_REMOVE_VOICE);
								}else{
								dialog.cancel();
								}
								}
								});

						alert = builder.create();
						break;
					}

				case ALERT_RENAME_VOICE:
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
						// The layout is inflated when this dialog is first created, and the cached
						// dialog keeps using it. The OK handler reads its text field, renames only
						// for non-empty text, and clears the field for the next use.
						voiceRenameLayout = inflater.inflate(R.layout.custom_dialog, (ViewGroup)findViewById(R.id.layout_root));
						EditText editVoice = voiceRenameLayout.findViewById(R.id.edittext);
						editVoice.setText("");

						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setView(voiceRenameLayout);
						builder.setTitle(r.getText(R.string.edit_name))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									EditText edit = voiceRenameLayout.findViewById(R.id.edittext);
									String newName = edit.getText().toString();
									if( newName!=null && newName.length() >0)
									renameVoice(newName);
									edit.setText("");
									}
									})
							.setNegativeButton(r.getText(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									}
									});
						alert = builder.create();
						break;
					}
				case ALERT_REMOVE_FACE:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(r.getText(R.string.rmv_face))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										removeFace();
									}
									})
							.setNegativeButton(r.getText(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									}
									});
						alert = builder.create();
						break;
					}
				case ALERT_CANNOT_REMOVE_FACE:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						builder.setTitle(r.getText(R.string.rmv_default_face))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
									});
						alert = builder.create();
						break;
					}
				case ALERT_CAMERA_OR_GALLERY:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(r.getText(R.string.select_src))
							.setCancelable(false);
						CharSequence[] items = { r.getText(R.string.camera), r.getText(R.string.photo_gallery), r.getText(R.string.cancel)};
						// Item 0 only requests landscape; the preview opens when init runs under
						// that orientation. Item 1 opens the gallery, and item 2 resumes drawing.
						builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								if( which == 0 ) {
								// Camera
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								}
								else if( which == 1 ) {
								// PhotoGallery
								openPhotoGallery();
								}else{
								dialog.cancel();
								mGLView.setDraw(true);
								}
								}
								});

						alert = builder.create();
						break;
					}
				case ALERT_NO_CONNECTION:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						builder.setMessage(r.getText(R.string.anavoice_alert))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
									});
						alert = builder.create();
						break;
					}
			}

			// An alert built by one of the cases replaces the null dialog.
			if (alert != null) {
				dialog = alert;
			}

			return dialog;
		}


	public static native int nativeGetSF();
	public static native int nativeGetSM();
	private static native void nativeSpeak(String path);
	private static native void nativeLoadFace(String filename);
	/**
	 * Unpacks a zip into destDir; every call here passes a null password.
	 */
	static private native void nativeUnzip(String zipfile, String password, String destDir);
	/**
	 * Decodes the first src_size bytes of src.
	 */
	private static native byte[] nativeDecodeBase64(byte[] src, int src_size);

	private static native void nativeWink();
	private static native void nativeSeki();

	static native byte[] nativeToggleItem();

	public native byte[] nativeGetPixels(int w, int h);

	/**
	 * Camera preview surface: the camera opens when the surface is created and is released when it
	 * is destroyed, so it is held only while the preview is on screen.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		SurfaceHolder mHolder;
		Camera mCamera;

		Preview(Context context) {
			super(context);

			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			mHolder = getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			// If binding the preview to the surface fails, the camera is released and mCamera
			// stays null.
			mCamera = Camera.open();
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException exception) {
				mCamera.release();
				mCamera = null;
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Surface will be destroyed when we return, so stop the preview
			// and release the camera.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			// Now that the size is known, set up the camera parameters and begin
			// the preview.
			// The camera takes only a size that it supports: the one nearest the surface's area.
			Camera.Parameters parameters = mCamera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			Camera.Size size = sizes.get(0);
			for (Camera.Size s : sizes)
				if (Math.abs(s.width * s.height - w * h) < Math.abs(size.width * size.height - w * h))
					size = s;
			parameters.setPreviewSize(size.width, size.height);
			mCamera.setParameters(parameters);
			mCamera.startPreview();
		}
		/**
		 * Consumes every touch on the preview.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}
	}

	/**
	 * Camera button: stops drawing and asks for the picture source.
	 */
	class ClickListener implements View.OnClickListener {
		public void onClick(View v){
			mGLView.setDraw(false);
			showDialog(ALERT_CAMERA_OR_GALLERY);
		} 
	}

	/**
	 * Toggles playback of the selected voice. Starting it disables and dims the controls and
	 * passes envPath to nativeSpeak. Stopping it restores the controls and passes an empty path.
	 * The stream may be closed right after setDataSource, because the player keeps its own
	 * reference to the file descriptor.
	 */
	class ClickListenerPlay implements View.OnClickListener {
		public void onClick(View v){
			try {
				if (player.isPlaying()) {
					player.stop();
					player.reset();
					camBtn.setEnabled(true);
					flBtn.setEnabled(true);
					infoBtn.setEnabled(true);
					camBtn.setAlpha(255);
					flBtn.setAlpha(255);
					infoBtn.setAlpha(255);

					nativeSpeak("");
				}else{
					camBtn.setEnabled(false);
					flBtn.setEnabled(false);
					infoBtn.setEnabled(false);
					camBtn.setAlpha(128);
					flBtn.setAlpha(128);
					infoBtn.setAlpha(128);
					Log.d("HourFace",audioFile.getAbsolutePath());
					FileInputStream fis = new FileInputStream(audioFile);
					FileDescriptor fd = fis.getFD();
					player.setDataSource( fd );
					fis.close();
					player.prepare();
					player.start();
					nativeSpeak(envPath);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				player.stop();
				player.reset();
				camBtn.setEnabled(true);
				flBtn.setEnabled(true);
				infoBtn.setEnabled(true);
				camBtn.setAlpha(255);
				flBtn.setAlpha(255);
				infoBtn.setAlpha(255);
			}
		}
	}

	/**
	 * Recording needs a connection because the result must be analysed remotely. When recording is
	 * already running, the same button stops it.
	 */
	class ClickListenerRec implements View.OnClickListener {
		public void onClick(View v){
			if(recStatus == false) {
				if(!isConnected())
					showDialog(ALERT_NO_CONNECTION);
				else{
					mGLView.setDraw(false);
					showDialog(ALERT_DIALOG_REC);
				}
			}
			else {
				stopRec();
			}
		}
	}

	class ClickListenerShare implements View.OnClickListener {
		public void onClick(View v){
			Log.i("HourFace", "Captured");
			// Only raises the renderer's capJava flag; the renderer acts on it.
			mGLView.mRenderer.capJava = true;
		}
	}

	/**
	 * Covers the face with the instructions overlay, built once and added again on each tap. The
	 * slider layout fades out and the bars hide at once. ClickListenerBackInfo undoes all of this.
	 */
	class ClickListenerInfo implements View.OnClickListener {
		public void onClick(View v){
			mGLView.setDraw(false);
			infoBtn.setEnabled(false);
			camBtn.setEnabled(false);
			ageBar.setEnabled(false);
			rotateLayout.startAnimation(alpha10);
			if (relativeLayoutInfoView == null) {
				Context c = getApplication();

				relativeLayoutInfoView = new RelativeLayout(c);
				bgInfo= new ImageView(c);
				bgInfo.setScaleType(ImageView.ScaleType.FIT_XY);
				bgInfo.setImageBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.blue_gradation2));
				bgInfo.setAlpha(255);
				bgInfo.setId(60);
				RelativeLayout.LayoutParams params_bgi = new RelativeLayout.LayoutParams(FP,FP);

				RelativeLayout ivBox = new RelativeLayout(c);
				RelativeLayout.LayoutParams params_ivb = new RelativeLayout.LayoutParams(FP,FP);
				ivBox.setId(64);

				infoView= new ImageView(c);
				infoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				Bitmap bmp = 
					BitmapFactory.decodeResource(getResources(), R.drawable.instructions);
				infoView.setImageBitmap(bmp);
				infoView.setId(61);
				RelativeLayout.LayoutParams params_info = new RelativeLayout.LayoutParams(WC, WC);

				ImageButton backBtnInfo= new ImageButton(c);
				ClickListenerBackInfo listenerBackInfo= new ClickListenerBackInfo();
				backBtnInfo.setOnClickListener(listenerBackInfo);
				backBtnInfo.setImageResource(R.drawable.back_btn);
				backBtnInfo.setBackgroundColor(0);
				backBtnInfo.setId(62);
				backBtnInfo.setPadding((int)(screenWidth * 0.025), 0, 0, 0);
				RelativeLayout.LayoutParams pBackBtn = new RelativeLayout.LayoutParams(WC,WC);
				pBackBtn.addRule(RelativeLayout.CENTER_VERTICAL);


				ImageView bbar = new ImageView(c);
				bbar.setScaleType(ImageView.ScaleType.CENTER);
				bbar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bg_bottom));
				RelativeLayout.LayoutParams params_tmp = new RelativeLayout.LayoutParams(WC,WC);

				RelativeLayout bLayout = new RelativeLayout(c);
				RelativeLayout.LayoutParams bParams = new RelativeLayout.LayoutParams(WC,WC);
				bParams.addRule(RelativeLayout.ALIGN_BOTTOM,60);
				bLayout.addView(bbar,params_tmp);
				bLayout.addView(backBtnInfo, pBackBtn);
				bLayout.setId(63);

				// The image box sits above the bottom bar (id 63), and the bottom bar aligns to
				// the bottom of the background (id 60).
				params_ivb.addRule(RelativeLayout.ABOVE,63);
				params_info.addRule(RelativeLayout.ALIGN_TOP, 64);
				ivBox.addView(infoView, params_info);

				relativeLayoutInfoView.addView(bgInfo, params_bgi);
				relativeLayoutInfoView.addView(ivBox, params_ivb);
				relativeLayoutInfoView.addView(bLayout, bParams);
			}
			relativeLayout.addView(relativeLayoutInfoView, new RelativeLayout.LayoutParams(FP, FP));

			topLayout.startAnimation(alpha10_0sec);
			bottomLayout.startAnimation(alpha10_0sec);

		}
	}

	class ClickListenerBackInfo implements View.OnClickListener {
		public void onClick(View v){
			mGLView.setDraw(true);
			infoBtn.setEnabled(true);
			camBtn.setEnabled(true);
			ageBar.setEnabled(true);
			rotateLayout.startAnimation(alpha01);
			topLayout.startAnimation(alpha01);
			bottomLayout.startAnimation(alpha01);
			relativeLayout.removeView(relativeLayoutInfoView);
		}
	}

	/**
	 * Shutter button: both preview buttons are disabled so the capture can't be triggered twice.
	 */
	class ClickListenerShutter implements View.OnClickListener {
		public void onClick(View v){
			// User touch
			shutterBtn.setEnabled(false);
			cancelBtn.setEnabled(false);
			relativeLayout.removeView(relativeLayoutCameraPreview);
			takePicture();
		}

		/**
		 * Focuses, then shoots whatever the focus result. The callback resets the age, returns to
		 * portrait and the main view, and keeps drawing off. It saves the JPEG under the "picture"
		 * folder on external storage, registers it with the media store and starts the upload.
		 */
		public void takePicture() {
			mPreview.mCamera.autoFocus(new Camera.AutoFocusCallback() {
					public void onAutoFocus(boolean success, Camera camera) {
					mPreview.mCamera.takePicture(null, null, new Camera.PictureCallback() {
							public void onPictureTaken(byte[] data, Camera camera) {
							try {
							picture_taken = 1;

							tmAge = 500.0f;
							mGLView.mRenderer.age = (int)tmAge;
							ageBar.setProgress((int)tmAge);

							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							setContentView(relativeLayout);

							mGLView.setDraw(false);

							File picdir = new File(sdcardDir + "/picture");
							picdir.mkdir();

							Date date = new Date();
							SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd_HH-mm-ss");
							String dateString = sdf.format(date);
							String imgpath = picdir + "/ps" +  dateString + ".jpg";

							data2sd(mPreview.getContext(), data, imgpath);

							ContentValues values = new ContentValues(3);
							long   current       = System.currentTimeMillis();
							values.put(MediaStore.Images.Media.TITLE, "ps" +  dateString + ".jpg");
							values.put(MediaStore.Images.Media.DATE_ADDED, (int) (current / 1000));
							values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

							ContentResolver contentResolver = getContentResolver();
							Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

							Uri newUri = contentResolver.insert(base, values);
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
							boolean bOK = true;

							if( bOK )
							{
								infile = imgpath;
								processRequestThread();
							}
							else
								removeDialog(PROGRESS_DIALOG);
							}
							catch(Exception e) {
								// Any failure while saving shows the write-error alert and
								// restores the portrait main view with drawing on.
								Log.e("", "" + e.toString());
								removeDialog(PROGRESS_DIALOG);
								showDialog(ALERT_WRITE_ERROR);

								// Update UI
								mGLView.setDraw(true);
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								setContentView(relativeLayout);
							}
							}
					});
					}
			});
		}

		/**
		 * Writes the bytes to the path, closing the stream before rethrowing on failure.
		 */
		private void data2sd(Context context, byte[] w, String filepath)
			throws Exception
		{
			FileOutputStream fos = null;
			try{
				fos = new FileOutputStream(filepath);
				fos.write(w);
				fos.close();
			}
			catch( Exception e )
			{
				if( fos != null ) fos.close();
				throw e;
			}
		}

	}

	/**
	 * Leaves the preview without a picture and returns to the portrait main view.
	 */
	class ClickListenerCancel implements View.OnClickListener {
		public void onClick(View v){
			cancelBtn.setEnabled(false);
			shutterBtn.setEnabled(false);

			relativeLayout.removeView(relativeLayoutCameraPreview);
			isShowingPreview = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(relativeLayout);
		}
	}

	/**
	 * Closes the face grid. If the loaded face was removed while the grid was open (isValid
	 * false), it requests landscape then portrait, the same sequence used after choosing a face.
	 */
	class ClickListenerCancelFL implements View.OnClickListener {
		public void onClick(View v){
			relativeLayout.removeView(relativeLayoutFaceGrid);
			topLayout.startAnimation(alpha01);
			bottomLayout.startAnimation(alpha01);
			rotateLayout.startAnimation(alpha01);
			ageBar.setEnabled(true);
			if (!isValid) {
				isValid = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			mGLView.setDraw(true);
		}
	}

	/**
	 * Opens the face grid. The thumbnail list is rebuilt from SavedFace on every open, with the
	 * default entry last, while the grid views and listeners are built only once.
	 */
	class ClickListenerFL implements View.OnClickListener {
		public void onClick(View v){
			mGLView.setDraw(false);

			rotateLayout.startAnimation(alpha10);
			ageBar.setEnabled(false);

			thumbArray.clear();

			String[] thumbStrings = faceDirFile.list(jpegFilter);

			if( thumbStrings != null ) {
				for(int i=0; i < thumbStrings.length; i++ )
					thumbArray.add(thumbStrings[i]);
			}

			thumbArray.add("MPFace.jpg");


			Context c = getApplication();
			if (relativeLayoutFaceGrid == null) {

				gridview = new GridView(c);
				imageAdapter = new ImageAdapter(c);
				gridview.setAdapter(imageAdapter);
				gridview.setNumColumns(4);
				gridview.setId(30);


				cancelBtnFaceGrid= new ImageButton(c);
				ClickListenerCancelFL listenerCancel= new ClickListenerCancelFL();
				cancelBtnFaceGrid.setOnClickListener(listenerCancel);
				cancelBtnFaceGrid.setImageResource(R.drawable.back_btn);
				cancelBtnFaceGrid.setBackgroundColor(0);
				cancelBtnFaceGrid.setId(31);
				cancelBtnFaceGrid.setPadding((int)(screenWidth * 0.025), 0, 0, 0);
				params4 = new RelativeLayout.LayoutParams(WC, WC);
				params4.addRule(RelativeLayout.CENTER_VERTICAL);


				bg = new ImageView(c);
				bg.setScaleType(ImageView.ScaleType.FIT_XY);
				bg.setImageBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.blue_gradation));
				bg.setAlpha(255);

				ImageView bbar = new ImageView(c);
				bbar.setScaleType(ImageView.ScaleType.CENTER);
				bbar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bg_bottom));
				bbar.setAlpha(128);
				RelativeLayout.LayoutParams params_tmp = new RelativeLayout.LayoutParams(WC,WC);

				RelativeLayout bLayout = new RelativeLayout(c);
				RelativeLayout.LayoutParams bParams = new RelativeLayout.LayoutParams(WC,WC);
				bParams.addRule(RelativeLayout.ALIGN_BOTTOM,30);
				bLayout.addView(bbar,params_tmp);
				bLayout.addView(cancelBtnFaceGrid, params4);

				relativeLayoutFaceGrid = new RelativeLayout(c);
				relativeLayoutFaceGrid.addView(bg, new RelativeLayout.LayoutParams(FP, FP));
				gridview.setPadding(0, 0, 0, 100);
				relativeLayoutFaceGrid.addView(gridview, new RelativeLayout.LayoutParams(FP, FP));
				relativeLayoutFaceGrid.addView(bLayout,bParams);

				gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// Tapping the loaded face just closes the grid. Tapping the last entry
						// rewrites the bundled default data; the bundled zip is only rewritten if
						// missing, then unpacked into workDir. Any other entry unpacks its saved
						// zip (the thumbnail name with a .zip extension) into workDir.
						if( curFaceIndex == position ) {
							relativeLayout.removeView(relativeLayoutFaceGrid);
							topLayout.startAnimation(alpha01);
							bottomLayout.startAnimation(alpha01);
							mGLView.setDraw(true);
							rotateLayout.startAnimation(alpha01);
							ageBar.setEnabled(true);
						}else{
							if(position == (thumbArray.size()-1) ) {
								try {
									if( mpface.exists() )
										mpface.delete();
									Context c = getApplication();
									raw2file(c, R.raw.mpface_data,             "MPFace.data");
									raw2file(c, R.raw.timemachine_zip,         "MPFace.zip");
									nativeUnzip(workDir + "MPFace.zip", null, workDir);
								} catch (Exception e) {
								}
							} else {
								String thumbFn = thumbArray.get(position);

								int x = thumbFn.lastIndexOf('.');

								String faceDir  = workDir + "SavedFace/";

								try {
									if( mpface.exists() )
										mpface.delete();
									nativeUnzip(faceDir + thumbFn.substring( 0, x+1) + "zip", null, workDir);
								} catch (Exception e) {
								}
							}
							// The new face becomes current, the grid closes, the orientation is
							// requested as landscape then portrait, and the age resets to the
							// midpoint.
							curFaceIndex = position;
							relativeLayout.removeView(relativeLayoutFaceGrid);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							tmAge = 500.0f;
							mGLView.mRenderer.age = (int)tmAge;
							ageBar.setProgress((int)tmAge);
							rotateLayout.startAnimation(alpha01);
							ageBar.setEnabled(true);
						}
						}
				});

				gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
						// The last entry is the built-in face and can't be removed; any other
						// position is remembered for the remove dialog.
						if( position == (thumbArray.size()-1) ) {
						showDialog(ALERT_CANNOT_REMOVE_FACE);
						}else{
						gridposition = position;
						showDialog(ALERT_REMOVE_FACE);
						}
						return true;
						}
						});

			}
			relativeLayout.addView(relativeLayoutFaceGrid, new RelativeLayout.LayoutParams(FP, FP));
			topLayout.startAnimation(alpha10_0sec);
			bottomLayout.startAnimation(alpha10_0sec);
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.message_facelist), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the voice list overlay, built once. updateVoiceList refreshes its adapter each time it
	 * opens.
	 */
	class ClickListenerVL implements View.OnClickListener {
		public void onClick(View v){
			mGLView.setDraw(false);

			Context c = getApplication();

			if (relativeLayoutListView == null) {


				listview = new ListView(c);
				listview.setTextFilterEnabled(true);
				listview.setId(70);

				ImageView c_btn= new ImageButton(c);
				ClickListenerCancelVL listenerCancel= new ClickListenerCancelVL();
				c_btn.setOnClickListener(listenerCancel);
				c_btn.setImageResource(R.drawable.back_btn);
				c_btn.setBackgroundColor(0);
				c_btn.setId(71);
				c_btn.setPadding((int)(screenWidth * 0.025), 0, 0, 0);
				RelativeLayout.LayoutParams cPrm = new RelativeLayout.LayoutParams(WC, WC);
				cPrm.addRule(RelativeLayout.CENTER_VERTICAL);

				bg_list = new ImageView(c);
				bg_list.setScaleType(ImageView.ScaleType.FIT_XY);
				bg_list.setImageBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.blue_gradation));
				bg_list.setAlpha(255);

				ImageView bbar = new ImageView(c);
				bbar.setScaleType(ImageView.ScaleType.CENTER);
				bbar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bg_bottom));
				bbar.setAlpha(128);
				RelativeLayout.LayoutParams params_tmp = new RelativeLayout.LayoutParams(WC,WC);

				RelativeLayout bLayout = new RelativeLayout(c);
				RelativeLayout.LayoutParams bParams = new RelativeLayout.LayoutParams(WC,WC);
				bParams.addRule(RelativeLayout.ALIGN_BOTTOM,70);
				bLayout.addView(bbar,params_tmp);
				bLayout.addView(c_btn, cPrm);

				relativeLayoutListView = new RelativeLayout(c);
				relativeLayoutListView.addView(bg_list, new RelativeLayout.LayoutParams(FP, FP));
				listview.setPadding(0, 0, 0, 100);
				relativeLayoutListView.addView(listview, new RelativeLayout.LayoutParams(FP, FP));
				relativeLayoutListView.addView(bLayout,bParams);

				listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
						// Selecting an entry makes it the current voice; the last entry is the
						// default. The same tap then toggles a preview: it stops playback if
						// running, else plays the selected file. Playback errors are ignored.
						String voicename = VOICE_LIST[position];
						curVoiceIndex = position;
						if (VOICE_LIST.length - 1 == position) {
							resetVoice();
						}
						else {
							audioFile = null;
							audioFile = new File( voiceDir + voicename + ".3gp");          
							envPath = voiceDir + voicename + ".env"; 
						}
						Toast.makeText(getApplicationContext(), getResources().getText(R.string.voice_selected) + voicename,  Toast.LENGTH_SHORT).show();
						try {
							if (player.isPlaying())
							{ 
								player.stop();
								player.reset();          
							}          
							else
							{          
								FileInputStream fis = new FileInputStream(audioFile);
								FileDescriptor fd = fis.getFD();
								player.setDataSource( fd );
								fis.close();
								player.prepare();
								player.start();          
							}          

						} catch (Exception e)
						{
						}          
						}
						});


				listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						// A long click stops any preview first. The default (last) entry can't be
						// edited; any other opens the edit/remove menu.
						if (player.isPlaying()) {
							player.stop();
							player.reset();          
						}

						if( position == (VOICE_LIST.length - 1) ) {
						showDialog(ALERT_CANNOT_REMOVE_VOICE);
						}else{
						listposition = position;
						showDialog(ALERT_EDIT_REMOVE_VOICE);

						}
						return true;
						}
						});

			}
			topLayout.startAnimation(alpha10_0sec);
			bottomLayout.startAnimation(alpha10_0sec);
			updateVoiceList();
			relativeLayout.addView(relativeLayoutListView, new RelativeLayout.LayoutParams(FP, FP));
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.message_voicelist), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stops any preview, resumes drawing, shows the bars and removes the list overlay.
	 */
	class ClickListenerCancelVL implements View.OnClickListener {
		public void onClick(View v){
			if (player.isPlaying()) {
				player.stop();
				player.reset();          
			}   
			mGLView.setDraw(true);
			topLayout.startAnimation(alpha01);
			bottomLayout.startAnimation(alpha01);
			relativeLayout.removeView(relativeLayoutListView);
		}
	}

	/**
	 * Accepts names whose text after the last dot is "jpg" in any case, e.g. "a.JPG". A name with
	 * no dot is compared whole.
	 */
	class JpegFilter implements FilenameFilter{
		public boolean accept(File path, String name){
			int x = name.lastIndexOf('.');
			return name.substring(x+1).toLowerCase().equals("jpg");
		}
	}

	/**
	 * Same rule as JpegFilter, for the "env" extension.
	 */
	class EnvFilter implements FilenameFilter{
		public boolean accept(File path, String name){
			int x = name.lastIndexOf('.');
			return name.substring(x+1).toLowerCase().equals("env");
		}
	}

	class AgeChangeListener implements SeekBar.OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user change the age. setProgress calls from the tilt listener and
			// the resets don't overwrite the fractional tmAge.
			if (fromUser) {
				tmAge = progress;
				mGLView.mRenderer.age = progress;
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * Turns accelerometer readings into age changes and gestures, and works only while the
	 * renderer draws with hgEnable set.
	 */
	class HourGlassListener implements SensorEventListener{

		public void onSensorChanged(SensorEvent event){
			if (mGLView.mRenderer.bDraw == false || mGLView.mRenderer.hgEnable == false)
				return;

			float deltaAgeVal = 0.0f;
			// Y readings within ±2.5 are a dead zone. Beyond it the age moves by the excess
			// divided by 1.2 per event: Y = 8.5 adds 5, Y = -4.9 subtracts 2. The result is
			// clamped to 0..1000.
			float valY = event.values[1];
			if(valY > 2.5){
				deltaAgeVal = (float)((valY - 2.5) / 1.2);
			}else if(valY < -2.5){
				deltaAgeVal = (float)((valY + 2.5) / 1.2);
			}
			tmAge = tmAge + deltaAgeVal;
			if(tmAge >= ageMax){
				tmAge = ageMax;
			}else if(tmAge <= 0.0f){
				tmAge = 0.0f;
			}
			mGLView.mRenderer.age = Math.round(tmAge);
			ageBar.setProgress(Math.round(tmAge));

			// A flip starts only when none is running and Y is steady, meaning within 0.3 of the
			// mean of the previous two readings. Near +9.8, i.e. in (7.5, 10], it sets revFlip;
			// near -9.8, in [-10, -7.5), it sets forFlip.
			if( !mGLView.mRenderer.revFlip && !mGLView.mRenderer.forFlip){
				if(Math.abs((event.values[1]) - ((pAxelY + ppAxelY)/2)) < 0.3){
					if((event.values[1] >7.5) && (event.values[1] <= 10.0f)){
						mGLView.mRenderer.revFlip = true;
					}
					else if( (event.values[1] < -7.5) && (event.values[1] >= -10.0f)){
						mGLView.mRenderer.forFlip = true;
					}
				}
			}

			// A jump of more than 7 in X between events counts as a shake. The exact comparisons
			// work because the clamp above sets tmAge to exactly ageMax or 0. At the maximum age
			// the shake calls nativeSeki and raises the sound flag; at the minimum it calls
			// nativeWink.
			if(Math.abs((event.values[0])-pAxelX) > 7.0f && !mGLView.mRenderer.sekiMode){
				if (tmAge == ageMax) { //Max
					nativeSeki();
					mGLView.mRenderer.playSound = true;
				}
				else if (tmAge == 0.0f) { // Min
					Log.i("HourFace", "wink");
					nativeWink();
				}
			}

			// The history is updated last, so the checks above compare against the earlier
			// readings.
			ppAxelY=pAxelY;
			pAxelX = event.values[0];
			pAxelY = event.values[1];					
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy){
		}
	}

	/**
	 * Feeds thumbArray to the face grid. Each cell is a square a quarter of the screen wide minus
	 * the 4 px padding, e.g. 720 / 4 - 4 = 176 px on a 720 px screen.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return (thumbArray == null) ? 0 : thumbArray.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;

			if (convertView == null) {  // if it's not recycled, initialize some attributes
				imageView = new ImageView(mContext);

				int pad = 4;
				int cWidth = ((int)screenWidth / 4) - pad;
				gridview.setColumnWidth(cWidth);
				int gridLen = cWidth;
				imageView.setLayoutParams(new AbsListView.LayoutParams(gridLen, gridLen));

				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		                imageView.setPadding(pad, pad, pad, pad);
			} else {
				imageView = (ImageView) convertView;
			}

			// The last position shows the bundled default thumbnail from the raw resource; the
			// others are decoded from SavedFace by file name.
			if (position == (thumbArray.size() -1)) {
                                imageView.setImageDrawable(getResources().getDrawable(R.raw.mpface_jpg));
			} else {
				String faceDir  = workDir + "SavedFace/";
                                imageView.setImageDrawable(Drawable.createFromPath(faceDir + thumbArray.get(position)));
			}

			return imageView;
		}
	}

}
