/*
 * Runs the projection screen for a shared global client: buttons start, stop, pause, zoom and
 * split the projected image, and an options menu changes rotation, quality, maximum resolution and
 * image codec, saving each choice to SharedPreferences. onCreate loads the saved settings into the
 * client and library globals, then hides controls that the receiver or app name does not support.
 * Every change of rotation, zoom, quality, split or codec goes through
 * startPlayImageInCurrentCondition. That method reconfigures the client on a worker thread and
 * then calls DrawButton, which updates the buttons on the UI thread. When a reminder is needed, a
 * countdown timer is armed in onPause and cancelled in onResume. If the activity stays in the
 * background for the full period, projection stops, a notification is posted and a reminder dialog
 * appears.
 */
package com.telverel.equiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.util.InputUtilJniWrapper;
import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.wps.AudioSender;
import com.telverel.wps.DeviceCapType;
import com.telverel.wps.IBClient.TRI_BOOL;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSClient.STATUS;
import com.telverel.wps.WPSException;

public class Screen extends Activity implements OrientationListener
{
    /**
     * Holds the most recently created Screen, set in onCreate and returned by getContext; it is
     * null until the first onCreate runs.
     */
    private static Context CONTEXT;
    
    /**
     * Split selectors passed to StartPlayImage and kept in m_nCurrentSplitScreen; full screen uses
     * Byte.MIN_VALUE so it can never equal one of the split numbers 1 to 4.
     */
    public static final byte SPLS_FULL_SCREEN = Byte.MIN_VALUE;
    public static final byte SPLS_1 = 1;
    public static final byte SPLS_2 = 2;
    public static final byte SPLS_3 = 3;
    public static final byte SPLS_4 = 4;
    
    /**
     * Menu group ids; onOptionsItemSelected dispatches on the group first because item ids repeat
     * across groups, for example id 0 is 0 degrees, high quality, very high resolution and the
     * fast codec.
     */
    public static final int GROUP_MENU = 0;
    public static final int GROUP_SUBMENU_ROTATE_DEGREE = 1;
    public static final int GROUP_MENU_QUALITY = 2;
    public static final int GROUP_SUBMENU_QUALITY = 3;
    public static final int GROUP_MENU_RESOLUTION = 4;
    public static final int GROUP_SUBMENU_RESOLUTION = 5;
    public static final int GROUP_BENCHMARK = 6;
    public static final int GROUP_MENU_IMAGE_CODEC = 8;
    public static final int GROUP_SUBMENU_IMAGE_CODEC = 9;
    
    
    /**
     * For ids 0 to 3 the id times 90 is the rotation in degrees, so ID_MENU_ITEM_270 (3) gives
     * 270; AUTO is 4, and 4 * 90 = 360 never equals a stored degree.
     */
    public static final int ID_MENU_ITEM_0 = 0;
    public static final int ID_MENU_ITEM_90 = 1;
    public static final int ID_MENU_ITEM_180 = 2;
    public static final int ID_MENU_ITEM_270 = 3;
    public static final int ID_MENU_ITEM_AUTO = 4;
    /**
     * The benchmark item has its own group and is matched by item id only after every other group
     * check fails.
     */
    public static final int ID_MENU_ITEM_BENCHMARK = 7;
    
    /**
     * Values written to the library's global nQuality when the matching quality item is chosen or
     * loaded from preferences.
     */
    public static final int Q_HIGH_VALUE = 100;
    public static final int Q_MEDIUM_VALUE = 85;
    public static final int Q_LOW_VALUE = 65;
    
    /**
     * Maximum resolution values, each passed as both arguments of SetFBMaxResolution and stored in
     * the library's global nResolution.
     */
    public static final int RES_VERYHIGH_VALUE = 960;
    public static final int RES_HIGH_VALUE = 800;
    public static final int RES_MEDIUM_VALUE = 640;
    public static final int RES_LOW_VALUE = 480;

    /**
     * Quality item ids double as the saved "quality" preference and as submenu positions 0 to 2,
     * so getItem(saved value) checks the saved item.
     */
    public static final int ID_MENU_Q_HIGH = 0;
    public static final int ID_MENU_Q_MEDIUM = 1;
    public static final int ID_MENU_Q_LOW = 2;
    
    /**
     * Resolution ids are saved as "maxresolution" and also equal the positions 0 to 3 in the
     * resolution submenu.
     */
    public static final int ID_MENU_RES_VERYHIGH = 0;
    public static final int ID_MENU_RES_HIGH = 1;
    public static final int ID_MENU_RES_MEDIUM = 2;
    public static final int ID_MENU_RES_LOW = 3;
    
    /**
     * Codec ids are saved as "imagecodec" and map to WPSClient.IC_LZO and IC_JPEG.
     */
    public static final int ID_MENU_CODEC_FAST = 0;
    public static final int ID_MENU_CODEC_STANDARD = 1;
    
    /**
     * Current rotation, one of 0, 90, 180 or 270; it is passed to SetScrInfo and
     * SetPlayImageForAndroid on each restart.
     */
    private int m_RotateDegree = 0;
    /**
     * Split currently shown; within this class it changes only after a restart succeeds, and
     * DrawButton disables the button that matches it.
     */
    public byte m_nCurrentSplitScreen = Screen.SPLS_FULL_SCREEN;
    /**
     * True while the client runs in scaled mode (mode 4); onCreate turns it on when the client has
     * a hardware scaler or a changeable framebuffer.
     */
    private boolean m_bZoom = false;
    /**
     * When false the rotation comes from the menu and the four orientation callbacks do nothing.
     */
    private boolean m_bAutoRotate = true;
    /**
     * Set by the restart worker while it reconfigures, so orientation callbacks that arrive during
     * a restart are ignored.
     */
    private boolean m_bRotating = false;
    
    private SharedPreferences m_Settings;
    private ProgressDialog pd = null;
    /**
     * Set through setFinishActivity on the back-key path so that onPause does not arm the reminder
     * timer while the activity closes.
     */
    private boolean finishActivity = false;
    
    // for tablet rotation fix
    private boolean bIsNonHoneyCombTablet = false;
    /**
     * Set in onCreate when the framebuffer is wider than tall on an SDK below Honeycomb; the
     * second flag also needs a model-name match, and the orientation callbacks use both flags to
     * remap degrees.
     */
    private boolean bIsNonHoneyCombFlyerLikeTablet = false;
    
    private ImageButton btnPlay;
    private ImageButton btnStop;
    private ImageButton btnPause;
    private ImageButton btnZoom;
    private ImageButton btnSplit1;
    private ImageButton btnSplit2;
    private ImageButton btnSplit3;
    private ImageButton btnSplit4;
    private TextView tvPause;
    private TextView tvZoom;
    private TextView tvSplit1;
    private TextView tvSplit2;
    private TextView tvSplit3;
    private TextView tvSplit4;
    

    /**
     * Created only when the library global bAudioProjection is set; if StartAudioSender returns a
     * negative value it is set to null, and audio is not restarted again in this instance.
     */
    public AudioSender m_AudioSender = null;

    /**
     * Created by setTimer in onCreate; it is started in onPause and cancelled in onResume and
     * onDestroy, but only while m_bNeedRemind is true.
     */
    private CountDownTimer m_timer;
    private NotificationManager mNotificationManager;
    /**
     * True when the sender is not licensed and the receiver's announce byte 19 is not '1'; it
     * turns on the timer, notification and reminder dialog logic.
     */
    private boolean m_bNeedRemind = false;
    /**
     * The same id is used to post the notification in showNotification and to cancel it in
     * onResume.
     */
    private int APP_NOTIFICATION_ID = 1;    
    
    /**
     * Called before the activity finishes; it stops audio at once and blocks onPause from starting
     * the reminder countdown.
     */
    public void setFinishActivity(boolean finish)
    {
        this.finishActivity = finish;
        if (m_AudioSender != null)
        {
            m_AudioSender.StopAudioSender();
        }
    }
    
    /**
     * 
     * @return Context version of Screen
     */
    public static Context getContext()
    {
        return CONTEXT;
    }
    
    /**
     * Left empty; rotation reacts only to the four edge callbacks below.
     */
    @Override
    public void onOrientationChanged(float azimuth, float pitch, float roll)
    {
        
    }
    /**
     * Each edge callback does nothing while a restart is running or while rotation is manual.
     * Otherwise it stops listening so no further events arrive until the restart worker resumes
     * listening, picks a degree and restarts only when playing. Bottom-up gives 180 on a phone, 90
     * (base minus 90) on a matching tablet and 270 (base plus 90) on the model-matched tablet.
     * When not playing, the degree waits for the next start and listening resumes on the next
     * onResume or restart.
     */
    @Override
    public void onBottomUp()
    {
        if (!m_bRotating && m_bAutoRotate)
        {
            if (OrientationManager.isListening())
                OrientationManager.stopListening(); 
            
            Log.i("AWSENDER", "Screen:: Detect auto rotate degree: 180");

            m_RotateDegree = 180;
            if (bIsNonHoneyCombTablet)
            {
                if (bIsNonHoneyCombFlyerLikeTablet)
                    m_RotateDegree = 270;
                else
                    m_RotateDegree = 90;                           
            }
            if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
                startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
        }
    }
    /**
     * Left-up gives 90 on a phone, 0 (90 - 90) on a matching tablet and 180 (90 + 90) on the
     * model-matched variant.
     */
    @Override
    public void onLeftUp()
    {
        if (!m_bRotating && m_bAutoRotate)
        {
            if (OrientationManager.isListening())
                OrientationManager.stopListening();
            
            Log.i("AWSENDER", "Screen:: Detect auto rotate degree: 90");

            m_RotateDegree = 90;
            // for fix rotation
            if (bIsNonHoneyCombTablet)
            {
                if (bIsNonHoneyCombFlyerLikeTablet)
                    m_RotateDegree = 180;
                else
                    m_RotateDegree = 0;
            }
            if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
                startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
        }
        
    }
    /**
     * Right-up gives 270 on a phone, 180 on a matching tablet and 0 ((270 + 90) mod 360) on the
     * model-matched variant.
     */
    @Override
    public void onRightUp()
    {
        if (!m_bRotating && m_bAutoRotate)
        {
            if (OrientationManager.isListening())
                OrientationManager.stopListening();
            
            Log.i("AWSENDER", "Screen:: Detect auto rotate degree: 270");

            m_RotateDegree = 270;
            // for fix rotation
            if (bIsNonHoneyCombTablet)
            {
                if (bIsNonHoneyCombFlyerLikeTablet)
                    m_RotateDegree = 0;
                else
                    m_RotateDegree = 180;
            }
            if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
                startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
        }
        
    }
    /**
     * Top-up gives 0 on a phone, 270 ((0 - 90) mod 360) on a matching tablet and 90 on the
     * model-matched variant.
     */
    @Override
    public void onTopUp()
    {
        if (!m_bRotating && m_bAutoRotate)
        {
            if (OrientationManager.isListening())
                OrientationManager.stopListening();
            
            Log.i("AWSENDER", "Screen:: Detect auto rotate degree: 0");

            m_RotateDegree = 0;
            // for fix rotation
            if (bIsNonHoneyCombTablet)
            {
                if (bIsNonHoneyCombFlyerLikeTablet)
                    m_RotateDegree = 90;
                else
                    m_RotateDegree = 270;
            }
            if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
                startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
        }
        
    }    
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v("AWSENDER", "Screen:: onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen);
        
        // Published before anything else so that other classes can reach this activity through
        // getContext or Global.m_ScreenContext.
        CONTEXT = this;
        Global.m_ScreenContext = this;
        
        btnPlay     = (ImageButton) findViewById(R.id.ImageButtonPlay);
        btnStop     = (ImageButton) findViewById(R.id.ImageButtonStop);
        btnPause    = (ImageButton) findViewById(R.id.ImageButtonPause);
        btnZoom     = (ImageButton) findViewById(R.id.ImageButtonZoom);
        btnSplit1   = (ImageButton) findViewById(R.id.ImageButtonPlay1);
        btnSplit2   = (ImageButton) findViewById(R.id.ImageButtonPlay2);
        btnSplit3   = (ImageButton) findViewById(R.id.ImageButtonPlay3);
        btnSplit4   = (ImageButton) findViewById(R.id.ImageButtonPlay4);
        tvPause     = (TextView) findViewById(R.id.TextViewPause);
        tvZoom      = (TextView) findViewById(R.id.TextViewZoom);
        tvSplit1    = (TextView) findViewById(R.id.TextViewSplit1);
        tvSplit2    = (TextView) findViewById(R.id.TextViewSplit2);
        tvSplit3    = (TextView) findViewById(R.id.TextViewSplit3);
        tvSplit4    = (TextView) findViewById(R.id.TextViewSplit4);
        
        // Mode 0 is Context.MODE_PRIVATE; the same preference file is read here and written by
        // onOptionsItemSelected.
        m_Settings = getSharedPreferences("SPhone2TV-Pref", 0);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // "rotatedegree" holds a rotation item id: 4 means automatic, and 0 to 3 are multiplied by
        // 90, so a stored 2 gives a fixed 180 degrees.
        if (m_Settings.getInt("rotatedegree", Screen.ID_MENU_ITEM_AUTO) == Screen.ID_MENU_ITEM_AUTO) {
            this.m_bAutoRotate = true;
        } else {
            this.m_bAutoRotate = false;
            this.m_RotateDegree = m_Settings.getInt("rotatedegree", Screen.ID_MENU_ITEM_0) * 90;                 
        }   
        
        // A stored value outside 0 to 2 matches no case and leaves nQuality as it was.
        switch (m_Settings.getInt("quality", Screen.ID_MENU_Q_MEDIUM)) {
            case Screen.ID_MENU_Q_HIGH:
                com.telverel.wps.Global.nQuality = Screen.Q_HIGH_VALUE;
                break;
            case Screen.ID_MENU_Q_MEDIUM:
                com.telverel.wps.Global.nQuality = Screen.Q_MEDIUM_VALUE;
                break;
            case Screen.ID_MENU_Q_LOW:
                com.telverel.wps.Global.nQuality = Screen.Q_LOW_VALUE;
                break;
        }
        
        switch (m_Settings.getInt("maxresolution", Screen.ID_MENU_RES_HIGH)) {
            case Screen.ID_MENU_RES_VERYHIGH:
                com.telverel.wps.Global.nResolution = Screen.RES_VERYHIGH_VALUE;
                break;
            case Screen.ID_MENU_RES_HIGH:
                com.telverel.wps.Global.nResolution = Screen.RES_HIGH_VALUE;
                break;
            case Screen.ID_MENU_RES_MEDIUM:
                com.telverel.wps.Global.nResolution = Screen.RES_MEDIUM_VALUE;
                break;
            case Screen.ID_MENU_RES_LOW:
                com.telverel.wps.Global.nResolution = Screen.RES_LOW_VALUE;
                break;
        }
        
        // When the framebuffer server type is 1, the framebuffer is opened, the saved square limit
        // is applied, and it is closed again, the same bracket the resolution menu uses while
        // stopped.
        if (WPSUtilJniWrapper.GetFBServerType() == 1)
        {
            WPSUtilJniWrapper.InitFB();
            WPSUtilJniWrapper.SetFBMaxResolution(com.telverel.wps.Global.nResolution, com.telverel.wps.Global.nResolution);
            WPSUtilJniWrapper.CleanUpFB();
        }
        
        String appName = getString(R.string.app_name);
        
        // The saved codec is applied only when the lower-cased app name has this prefix and the
        // client exists; otherwise the client keeps its own codec.
        if (appName.toLowerCase().startsWith("internal sender") && Global.wpsClient != null)
        {
            switch (m_Settings.getInt("imagecodec", Screen.ID_MENU_CODEC_STANDARD)) {
                case Screen.ID_MENU_CODEC_FAST:
                    Global.wpsClient.imageCodec = WPSClient.IC_LZO;
                    break;
                case Screen.ID_MENU_CODEC_STANDARD:
                    Global.wpsClient.imageCodec = WPSClient.IC_JPEG;
                    break;
            }
        }

    	// In 5 minutes, stop sender to ask user to buy.
    	setTimer(5 * 60 * 1000, 5 * 60 * 1000);
    	
        // Without a client the activity finishes and none of the setup below runs; the timer
        // created just above still exists.
        if (Global.wpsClient == null)
        {
            Log.e("AWSENDER", "Screen:: A serious problem has occurred. The activity will be closed automatically. (Global.wpsClient == null)");
            this.finish();
        }
        else
        {
        	// Check if it may be a incompatible tablet
        	if (WPSUtilJniWrapper.getFBXRes() > WPSUtilJniWrapper.getFBYRes() && Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
        		// Build.VERSION.SDK is a string, so it is parsed before the comparison; a
        		// landscape framebuffer on a pre-Honeycomb SDK is treated as a tablet for rotation
        		// remapping.
        		bIsNonHoneyCombTablet = true;
        		Log.i("AWSENDER", "Screen:: The device MAY be a tablet. (FB width > FB height) Model Name: " + Build.MODEL);
        		
        		// A model-name match selects the second remapping, which adds 90 degrees instead
        		// of subtracting 90.
        		if (Build.MODEL.toLowerCase().contains("flyer"))
        			bIsNonHoneyCombFlyerLikeTablet = true;
        	}
        	
        	// Setup audio sender
            if (m_AudioSender == null && com.telverel.wps.Global.bAudioProjection)
            {
                // If construction throws, the error is only logged and m_AudioSender stays null,
                // so projection runs without audio.
                try
                {
                    m_AudioSender = new AudioSender();
                } 
                catch (WPSException e)
                {
                    Log.e("AWSENDER", "Screen:: ", e);
                }
            }    
             	
            // Byte 19 of the receiver's announced Model and the licensed type decide the reminder:
            // if either passes, nothing is shown; otherwise the dialog appears now and
            // m_bNeedRemind arms the background countdown.
            if (Global.m_LicensedType != 0x2022 && WPSClientAdapter.DevAnnounce.Model[19] != '1') {
            	Log.w("AWSENDER", "Screen:: Not-Licensed android sender vs non-android-support receiver. Start disturbing mechanism.");

    			new AlertDialog.Builder(this)
    			.setTitle(this.getString(R.string.STR_IDX_REMINDER))
    			.setMessage(this.getString(R.string.STR_IDX_REMINDER_MSG))
    				.setPositiveButton(this.getString(R.string.STR_IDX_BUY_NOW), new DialogInterface.OnClickListener() {
    					// Opens the store page with an ACTION_VIEW intent; the dialog closes on
    					// its own after the click.
    					public void onClick(DialogInterface dialog, int which) {
    						Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://www.vendor.example/store_Android_Sender.html"));
    						startActivity(i);
    					}
    				})
    				.setNegativeButton(this.getString(R.string.STR_IDX_LATER), new DialogInterface.OnClickListener() {
    					// Empty handler, so "later" only dismisses the dialog.
    					public void onClick(DialogInterface dialog, int which) {

    					}
    				})
    				.show();
    			
    			m_bNeedRemind = true;
    		} else {
	    		if (WPSClientAdapter.DevAnnounce.Model[19] == '1') {
	    			Log.i("AWSENDER", "Screen:: This is a not-licensed sender but an android-supported receiver.");
	    		} else {
	    			Log.i("AWSENDER", "Screen:: This is a licensed sender.");
	    		}
    			m_bNeedRemind = false;
    		}
            
            // Lower-cased app-name matches, two by prefix and three by exact value, hide the pause
            // and zoom buttons and their labels; the same list is repeated in the split check
            // below.
            if (appName.toLowerCase().startsWith("equiview") ||     // The app is EquiView
            		appName.toLowerCase().startsWith("internal sender") ||  // The app is Internal Sender
                    appName.toLowerCase().equals("tcl scrproj") ||
                    appName.toLowerCase().equals("tcl?\ufffd\u80fd\u4f20\ufffd?") ||
                    appName.toLowerCase().equals("tcl?\ufffd\u80fd?\ufffd\u5f71"))
            {        
                // Pause
                btnPause.setVisibility(View.GONE);
                
                // Zoom
                btnZoom.setVisibility(View.GONE);
                
                // Pause Text View
                tvPause.setVisibility(View.GONE);
                
                // Zoom Text View
                tvZoom.setVisibility(View.GONE);
            }
            
            // Hide split-image play button if no split-screen supported.
            if (WPSClientAdapter.DevAnnounce.Model[13] != '1' || 
            	appName.toLowerCase().startsWith("equiview") ||     // The app is EquiView
            	appName.toLowerCase().startsWith("internal sender") ||      // The app is Internal Sender
                appName.toLowerCase().equals("tcl scrproj") ||
                appName.toLowerCase().equals("tcl?\ufffd\u80fd\u4f20\ufffd?") ||
                appName.toLowerCase().equals("tcl?\ufffd\u80fd?\ufffd\u5f71")) {
                // Split buttons and labels are hidden when byte 13 of the receiver's announced
                // Model is not '1' or when the app name is in the list above.
                btnSplit1.setVisibility(View.GONE);
                btnSplit2.setVisibility(View.GONE);
                btnSplit3.setVisibility(View.GONE);
                btnSplit4.setVisibility(View.GONE);
                tvSplit1.setVisibility(View.GONE);
                tvSplit2.setVisibility(View.GONE);
                tvSplit3.setVisibility(View.GONE);
                tvSplit4.setVisibility(View.GONE);
            }     
            
            // Filled by GetDeviceCap with the receiver's capabilities; only CUR_DISP_BPP is read
            // here.
            DeviceCapType DeviceCap = new DeviceCapType();

            try
            {
                Global.wpsClient.m_CmdClient.GetDeviceCap(DeviceCap);
                // A colour-depth mismatch that the receiver cannot fix by changing its framebuffer
                // shows an error, but setup continues.
                if (DeviceCap.CUR_DISP_BPP != WPSUtilJniWrapper.getFBBPP() && !Global.wpsClient.m_CmdClient.IsFrameBufferChangeable())
                    Global.MessageBox(this,
                            getString(R.string.STR_IDX_ERROR),
                            getString(R.string.STR_IDX_SCREEN_COL_DEPTH_NOT_MATCH),
                            0, true, false);
                    
                // Initial client setup: mode 4 when a hardware scaler or changeable framebuffer
                // exists, otherwise mode 1, with rotation 0; the saved m_RotateDegree is applied
                // at the first restart.
                Global.wpsClient.SetPlayImageForAndroid(null, false, false, Global.wpsClient.IsHardwareScaler() || Global.wpsClient.m_CmdClient.IsFrameBufferChangeable() ? 4 : 1, 0, TRI_BOOL.TRUE);
            }
            catch (WPSException e)
            {
                Log.e("AWSENDER", "Screen:: ", e);
                Global.wpsClient.ShowErrorMessage(this, e);
            }

            // Matches the mode chosen above, so the zoom icon is already on when setup selects
            // mode 4.
            if (Global.wpsClient.IsHardwareScaler() || Global.wpsClient.m_CmdClient.IsFrameBufferChangeable())
                this.m_bZoom = true;
            DrawButton();

            // Add click handler to buttons
            btnPlay.setOnClickListener(new View.OnClickListener() 
            {
                // Play always requests full screen with a forced play status, so playback starts
                // even from stop; with bGoToHomeScreen set, a thread then launches the home
                // screen, which sends this activity through onPause.
                public void onClick(View v) {
                    Log.v("AWSENDER", "Screen:: Press Play");
                    startPlayImageInCurrentCondition(Screen.SPLS_FULL_SCREEN, true, STATUS.STATUS_PLAY_IMAGE);
                    if (com.telverel.wps.Global.bGoToHomeScreen)
                    {
                        Thread goToHomeThread = new Thread()
                        {
                            @Override
                            public void run()
                            {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_MAIN);
                                i.addCategory(Intent.CATEGORY_HOME);
                                i.setComponent(null);
                                startActivity(i);
                            }
                        };
                        goToHomeThread.start();
                    }
                }
            });
            // Audio stops before the client so nothing keeps sending after the image stops; a
            // WPSException shows an error, and any other exception is only logged.
            btnStop.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) {
                    Log.v("AWSENDER", "Screen:: Press Stop");
                    try 
                    {
                        if (m_AudioSender != null)
                        {
                            m_AudioSender.StopAudioSender();
                        }

                    	Global.wpsClient.StopPlayImage();
                    	DrawButton();

                    } 
                    catch (WPSException e) 
                    {
                        Log.e("AWSENDER", "Screen:: ", e);
                        Global.wpsClient.ShowErrorMessage(Screen.this, e);
                    }
                    catch (Exception e) 
                    {
                    	Log.e("AWSENDER", "Screen:: ", e);
                    	// ignore
                    }
                    
                }
            });
            // Pause works as a toggle: while playing it stops audio and pauses; while paused it
            // resumes the current split and restarts audio only in full screen. On an error it
            // returns early and skips the redraw; in any other status it only redraws.
            btnPause.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) {
                    Log.v("AWSENDER", "Screen:: Press Pause");
                    
                    if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
                    {
	                    try 
	                    {
	                        if (m_AudioSender != null)
	                        {
	                            m_AudioSender.StopAudioSender();
	                        }
	                        
	                    	Global.wpsClient.PausePlayImage();
	                    } 
	                    catch (WPSException e) 
	                    {
	                        Log.e("AWSENDER", "Screen:: ", e);
	                        Global.wpsClient.ShowErrorMessage(Screen.this, e);
	                        return;
	                    }                              
                    }
                    else if (Global.wpsClient.GetStatus() == STATUS.STATUS_PAUSE_IMAGE)
                    {
	                    try 
	                    {
	                    	Global.wpsClient.StartPlayImage(Screen.this.m_nCurrentSplitScreen);
	                    	if (m_AudioSender != null && Screen.this.m_nCurrentSplitScreen == Screen.SPLS_FULL_SCREEN && !m_AudioSender.IsAudioSending())
				            {
				        		// A negative result drops the audio sender for good, so later
				        		// resumes and restarts skip audio.
				        		if (m_AudioSender.StartAudioSender(Global.wpsClient.deviceIP, (short) 1688, 44100, 1, 16, 10800) < 0)
				        		{
				        			m_AudioSender = null;
				        		}
				            }
	                    } 
	                    catch (WPSException e) 
	                    {
	                        Log.e("AWSENDER", "Screen:: ", e);
	                        Global.wpsClient.ShowErrorMessage(Screen.this, e);
	                    	return;
	                    }                    	
                    }
                    
                    DrawButton();
                    
                    
                }
            });
            // Flips zoom and restarts with the current status; the worker clears the flag again if
            // there is no hardware scaler and the framebuffer cannot change.
            btnZoom.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) {
                    Log.v("AWSENDER", "Screen:: Press Zoom");
                    
                    if (Screen.this.m_bZoom)
                        Screen.this.m_bZoom = false;
                    else
                        Screen.this.m_bZoom = true;
                    
                    startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
                    
                }
            });
            
            // Each split button forces the play status with its split number, so it starts from
            // stop as well as switching split while playing.
            btnSplit1.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) {
                    Log.v("AWSENDER", "Screen:: Press Split-1");
                    
                    startPlayImageInCurrentCondition(Screen.SPLS_1, true, STATUS.STATUS_PLAY_IMAGE);
                    
                }
            });
            
            btnSplit2.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) {
                    Log.v("AWSENDER", "Screen:: Press Split-2");
                    
                    startPlayImageInCurrentCondition(Screen.SPLS_2, true, STATUS.STATUS_PLAY_IMAGE);
                    
                }
            });
            
            btnSplit3.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) {
                    Log.v("AWSENDER", "Screen:: Press Split-3");
                    
                    startPlayImageInCurrentCondition(Screen.SPLS_3, true, STATUS.STATUS_PLAY_IMAGE);
                    
                }
            });
            
            btnSplit4.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) {
                    Log.v("AWSENDER", "Screen:: Press Split-4");
                    
                    startPlayImageInCurrentCondition(Screen.SPLS_4, true, STATUS.STATUS_PLAY_IMAGE);
                    
                }
            });
            
        }
    }
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Only the back key is handled; every key, back included, also goes to super.onKeyDown.
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                Log.v("AWSENDER", "Screen:: onKeyDown KEYCODE_BACK");
                
                String appName = getString(R.string.app_name);
                
                // Marks the activity as finishing before stopping, which stops audio and keeps
                // onPause from arming the reminder.
                setFinishActivity(true);
                try
                {
                    // Stop playing
                    Global.wpsClient.StopPlayImage();

                    // For these app-name prefixes, input is also cleaned up and the client logs
                    // out, so leaving this screen ends the session.
                    if (appName.toLowerCase().startsWith("equiview") ||
                    		appName.toLowerCase().startsWith("internal sender"))
                    {
                    	if (Global.wpsClient != null)
                    	{
                    		Global.wpsClient.CleanUpInput();
                    		Global.wpsClient.Logout();
                    	}
                    }
                }
                catch (WPSException e)
                {
                    Log.e("AWSENDER", "Screen:: ", e);
                    if (appName.toLowerCase().startsWith("equiview") ||
                    		appName.toLowerCase().startsWith("internal sender"))
                    {
                        // The error goes to the login context when no device index is selected
                        // (-1) or when Disable_Login_Code is 0; otherwise it goes to the device
                        // scan context.
                        if (Login.m_nSelectDeviceIndex == -1)
                        {
                            Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, e);
                        }
                        else
                        {
                            if (WPSClientAdapter.DevAnnounce.Disable_Login_Code == 0)
                                Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, e);
                            else
                                Global.wpsClient.ShowErrorMessage(Global.m_DeviceScanContext, e);
                        }
                        Log.e("AWSENDER", "Screen:: ", e);
                    }
                }
                
                // Finishes whether or not stopping succeeded.
                this.finish();
                break;
        }

        return super.onKeyDown(keyCode, event); 
    }
    
    @Override
    protected void onResume()
    {
        Log.v("AWSENDER", "Screen:: onResume()");
        super.onResume();

    	// Coming back before the countdown ends cancels it and removes any stop notification, so
    	// projection keeps running.
    	if (m_bNeedRemind)
    	{
    		m_timer.cancel();
    		mNotificationManager.cancel(APP_NOTIFICATION_ID);
    	}
        
        
        // Listening restarts here on every resume; the edge callbacks stop it and the restart
        // worker starts it again.
        if (OrientationManager.isSupported())
        {
            Log.i("AWSENDER", "Screen:: Orientation sensor is supported and start to listen...");
            OrientationManager.startListening(this);
        }
        else
        {
            Log.w("AWSENDER", "Screen:: Orientation sensor is NOT supported. Auto rotation won't be functional!");
            
            Toast.makeText(this,
                    getString(R.string.STR_IDX_SCREEN_ORIEN_SENSOR_NOT_FOUND),
                    Toast.LENGTH_SHORT).show();
        }
        
    }
    
    @Override
    protected void onDestroy()
    {
        Log.v("AWSENDER", "Screen:: onDestroy()");
        super.onDestroy();
        if (OrientationManager.isListening())
        {
            Log.i("AWSENDER", "Screen:: Stop orientation sensor listening.");
            OrientationManager.stopListening();
        }
        	
    	// Cancels a countdown that may still be running so onFinish cannot stop playback after the
    	// activity is gone.
    	if (m_bNeedRemind)
    		m_timer.cancel();
    }
    
    @Override
    protected void onStop()
    {
        Log.v("AWSENDER", "Screen:: onStop()");
        super.onStop();
    }
    
    @Override
    protected void onPause()
    {
    	// Each pause starts the countdown unless the activity is finishing; the matching cancel in
    	// onResume means only a continuous background stay of the full period reaches onFinish.
    	if (!this.finishActivity && m_bNeedRemind)
    	{
    		m_timer.start();
    	}
    	
        super.onPause();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.v("AWSENDER", "Screen:: onCreateOptionsMenu()");
        boolean result = super.onCreateOptionsMenu(menu);
        
        // Submenus are rebuilt from preferences; each group is single-choice, so checking the
        // saved item clears the others.
        SubMenu subMenu = menu.addSubMenu(GROUP_MENU,
                0,
                0,
                getString(R.string.STR_IDX_SCREEN_ROTATE)
        );
        subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE,ID_MENU_ITEM_AUTO, 0, getString(R.string.STR_IDX_SCREEN_AUTO));
        subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE,ID_MENU_ITEM_0, 1, getString(R.string.STR_IDX_SCREEN_0_DEGREE));
        subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE,ID_MENU_ITEM_90, 2, getString(R.string.STR_IDX_SCREEN_90_DEGREE));
        subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE,ID_MENU_ITEM_180, 3, getString(R.string.STR_IDX_SCREEN_180_DEGREE));
        subMenu.add(GROUP_SUBMENU_ROTATE_DEGREE,ID_MENU_ITEM_270, 4, getString(R.string.STR_IDX_SCREEN_270_DEGREE));
        
        subMenu.setGroupCheckable(GROUP_SUBMENU_ROTATE_DEGREE, true, true);
        
        // Automatic is at position 0 and 0 to 270 degrees at positions 1 to 4, so (id + 1) % 5
        // turns the saved id into a position: 4 gives 0 and 2 (180) gives 3.
        subMenu.getItem((m_Settings.getInt("rotatedegree", ID_MENU_ITEM_AUTO) + 1) % 5).setChecked(true);

        SubMenu subMenuQuality = menu.addSubMenu(GROUP_MENU_QUALITY,
                0,
                0,
                getString(R.string.STR_IDX_SCREEN_QUALITY)); 
        subMenuQuality.add(GROUP_SUBMENU_QUALITY,ID_MENU_Q_HIGH, 0, getString(R.string.STR_IDX_SCREEN_HIGH)); 
        subMenuQuality.add(GROUP_SUBMENU_QUALITY,ID_MENU_Q_MEDIUM, 1, getString(R.string.STR_IDX_SCREEN_MEDIUM)); 
        subMenuQuality.add(GROUP_SUBMENU_QUALITY,ID_MENU_Q_LOW, 2, getString(R.string.STR_IDX_SCREEN_LOW)); 
        
        subMenuQuality.setGroupCheckable(GROUP_SUBMENU_QUALITY, true, true);
        
        // Quality ids equal their positions, so the saved value is used as the index directly.
        subMenuQuality.getItem(m_Settings.getInt("quality", ID_MENU_Q_MEDIUM)).setChecked(true);

        // The resolution submenu appears only for framebuffer server type 1, the same condition
        // under which onCreate applies the limit.
        if (WPSUtilJniWrapper.GetFBServerType() == 1) {
            SubMenu subMenuRes = menu.addSubMenu(GROUP_MENU_RESOLUTION,
                    0,
                    0,
                    getString(R.string.STR_IDX_SCREEN_MAX_RES)); 
            subMenuRes.add(GROUP_SUBMENU_RESOLUTION,ID_MENU_RES_VERYHIGH, 0, getString(R.string.STR_IDX_SCREEN_VERY_HIGH)); 
            subMenuRes.add(GROUP_SUBMENU_RESOLUTION,ID_MENU_RES_HIGH, 1, getString(R.string.STR_IDX_SCREEN_HIGH)); 
            subMenuRes.add(GROUP_SUBMENU_RESOLUTION,ID_MENU_RES_MEDIUM, 2, getString(R.string.STR_IDX_SCREEN_MEDIUM)); 
            subMenuRes.add(GROUP_SUBMENU_RESOLUTION,ID_MENU_RES_LOW,3, getString(R.string.STR_IDX_SCREEN_LOW)); 
            
            subMenuRes.setGroupCheckable(GROUP_SUBMENU_RESOLUTION, true, true);
            
            subMenuRes.getItem(m_Settings.getInt("maxresolution", ID_MENU_RES_HIGH)).setChecked(true);        	
        }
        
        menu.add(GROUP_BENCHMARK, ID_MENU_ITEM_BENCHMARK, 0, getString(R.string.STR_IDX_SCREEN_BENCHMARK)); 
                
        String appName = getString(R.string.app_name);
        
        // The codec submenu is offered under the same app-name prefix that onCreate uses to load
        // the saved codec.
        if (appName.toLowerCase().startsWith("internal sender"))
        {
            SubMenu subMenuRes = menu.addSubMenu(GROUP_MENU_IMAGE_CODEC,
                    0,
                    0,
                    getString(R.string.STR_IDX_SCREEN_IMG_CODEC));
            subMenuRes.add(GROUP_SUBMENU_IMAGE_CODEC, ID_MENU_CODEC_FAST, 0, getString(R.string.STR_IDX_SCREEN_FAST)); 
            subMenuRes.add(GROUP_SUBMENU_IMAGE_CODEC, ID_MENU_CODEC_STANDARD, 1, getString(R.string.STR_IDX_SCREEN_STANDARD)); 
            
            subMenuRes.setGroupCheckable(GROUP_SUBMENU_IMAGE_CODEC, true, true);
            
            subMenuRes.getItem(m_Settings.getInt("imagecodec", ID_MENU_CODEC_STANDARD)).setChecked(true);
        }
        
        return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.v("AWSENDER", "Screen:: onOptionsItemSelected()");
        super.onOptionsItemSelected(item);
        
        // One editor collects the change for whichever group was chosen and is committed once at
        // the end, even for the benchmark item, which writes nothing.
        Editor editor = m_Settings.edit();

        if (item.getGroupId() == GROUP_SUBMENU_ROTATE_DEGREE)
        {

            // In manual mode, choosing the current degree does nothing. Choosing AUTO (4 * 90 =
            // 360, never equal) switches to automatic without a restart, and the next edge
            // callback sets the degree. Choosing another degree applies it at once when playing.
            if (!this.m_bAutoRotate)
            {
                if (item.getItemId() * 90 != this.m_RotateDegree)
                {
                    if (item.getItemId() != ID_MENU_ITEM_AUTO)
                    {
                        this.m_bAutoRotate = false;
                        this.m_RotateDegree = item.getItemId() * 90;
                        Log.i("AWSENDER", "Screen:: Set MANUALLY rotate. Degree =" + this.m_RotateDegree);
                        if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
                            startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
                    }
                    else
                    {
                        Log.i("AWSENDER", "Screen:: Set AUTO rotate.");
                        this.m_bAutoRotate = true;
                    }                   
                }
            }
            else
            {
                // In automatic mode any degree item switches to manual; a restart runs only when
                // that degree differs from the last automatic one and the client is playing.
                if (item.getItemId() != ID_MENU_ITEM_AUTO)
                {
                    this.m_bAutoRotate = false;
                    if (item.getItemId() * 90 != this.m_RotateDegree)
                    {
                        this.m_RotateDegree = item.getItemId() * 90;
                        Log.i("AWSENDER", "Screen:: Set MANUALLY rotate. Degree =" + this.m_RotateDegree);
                        if (Global.wpsClient.GetStatus() == STATUS.STATUS_PLAY_IMAGE)
                            startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
                    }
                    else {
                        Log.i("AWSENDER", "Screen:: Set MANUALLY rotate. Degree =" + this.m_RotateDegree);
                    }
                }
                else
                {
                    Log.i("AWSENDER", "Screen:: Set AUTO rotate.");
                    this.m_bAutoRotate = true;
                }   
            }
            
            // Saves the item id, not the degree, in the form onCreate and onCreateOptionsMenu read
            // back.
            editor.putInt("rotatedegree", item.getItemId());
            
            item.setChecked(true);
        }
        else if (item.getGroupId() == GROUP_SUBMENU_QUALITY)
        {
            // A restart runs only when the value changes, and it keeps the current status, so a
            // stopped client applies the quality at its next start.
            switch (item.getItemId())
            {
                case ID_MENU_Q_HIGH:
                    if (com.telverel.wps.Global.nQuality != Screen.Q_HIGH_VALUE)
                    {
                        Log.i("AWSENDER", "Screen:: Set Quality to High(" + Screen.Q_HIGH_VALUE +").");
                        com.telverel.wps.Global.nQuality = Screen.Q_HIGH_VALUE;
                        startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
                    }
                    break;
                    
                case ID_MENU_Q_MEDIUM:
                    if (com.telverel.wps.Global.nQuality != Screen.Q_MEDIUM_VALUE)
                    {
                        Log.i("AWSENDER", "Screen:: Set Quality to Medium(" + Screen.Q_MEDIUM_VALUE +").");
                        com.telverel.wps.Global.nQuality = Screen.Q_MEDIUM_VALUE;
                        startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
                    }
                    break;
                    
                case ID_MENU_Q_LOW:
                    if (com.telverel.wps.Global.nQuality != Screen.Q_LOW_VALUE)
                    {
                        Log.i("AWSENDER", "Screen:: Set Quality to Low(" + Screen.Q_LOW_VALUE +").");
                        com.telverel.wps.Global.nQuality = Screen.Q_LOW_VALUE;
                        startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
                    }
                    break;
            }
            editor.putInt("quality", item.getItemId());
            item.setChecked(true);
        }
        else if (item.getGroupId() == GROUP_SUBMENU_RESOLUTION)
        {
            // The status is read once: while stopped, the framebuffer is opened and closed around
            // the change; while playing, it is paused before the change and restarted with a
            // forced play after it.
            WPSClient.STATUS st = Global.wpsClient.GetStatus();
            if (st == STATUS.STATUS_STOP)
                WPSUtilJniWrapper.InitFB();
            
            switch (item.getItemId())
            {
                case ID_MENU_RES_VERYHIGH:
                    if (com.telverel.wps.Global.nResolution != Screen.RES_VERYHIGH_VALUE)
                    {
                        Log.i("AWSENDER", "Screen:: Set max res to Very High(" + Screen.RES_VERYHIGH_VALUE +").");
                        try
                        {
                            // If pausing throws, the new resolution is not stored, because the
                            // assignment follows the pause inside the same try.
                            if (st == STATUS.STATUS_PLAY_IMAGE)
                                Global.wpsClient.PausePlayImage();
                            com.telverel.wps.Global.nResolution = Screen.RES_VERYHIGH_VALUE;
                            WPSUtilJniWrapper.SetFBMaxResolution(RES_VERYHIGH_VALUE, RES_VERYHIGH_VALUE);
                        }
                        catch (Exception e)
                        {
                            Log.e("AWSENDER", "Screen:: " + e);
                        }
                    }
                    break;
                    
                case ID_MENU_RES_HIGH:
                    if (com.telverel.wps.Global.nResolution != Screen.RES_HIGH_VALUE)
                    {
                        Log.i("AWSENDER", "Screen:: Set max res to High(" + Screen.RES_HIGH_VALUE +").");
                        try
                        {
                            if (st == STATUS.STATUS_PLAY_IMAGE)
                                Global.wpsClient.PausePlayImage();
                            com.telverel.wps.Global.nResolution = Screen.RES_HIGH_VALUE;
                            WPSUtilJniWrapper.SetFBMaxResolution(RES_HIGH_VALUE, RES_HIGH_VALUE);
                        }
                        catch (Exception e)
                        {
                            Log.e("AWSENDER", "Screen:: " + e);
                        }
                    }
                    break;
                    
                case ID_MENU_RES_MEDIUM:
                    if (com.telverel.wps.Global.nResolution != Screen.RES_MEDIUM_VALUE)
                    {
                        Log.i("AWSENDER", "Screen:: Set max res to Medium(" + Screen.RES_MEDIUM_VALUE +").");
                        try
                        {
                            if (st == STATUS.STATUS_PLAY_IMAGE)
                                Global.wpsClient.PausePlayImage();
                            com.telverel.wps.Global.nResolution = Screen.RES_MEDIUM_VALUE;
                            WPSUtilJniWrapper.SetFBMaxResolution(RES_MEDIUM_VALUE, RES_MEDIUM_VALUE);
                        }
                        catch (Exception e)
                        {
                            Log.e("AWSENDER", "Screen:: " + e);
                        }
                    }
                    break;
                    
                case ID_MENU_RES_LOW:
                    if (com.telverel.wps.Global.nResolution != Screen.RES_LOW_VALUE)
                    {
                        Log.i("AWSENDER", "Screen:: Set max res to Low(" + Screen.RES_LOW_VALUE +").");
                        try
                        {
                            if (st == STATUS.STATUS_PLAY_IMAGE)
                                Global.wpsClient.PausePlayImage();
                            com.telverel.wps.Global.nResolution = Screen.RES_LOW_VALUE;
                            WPSUtilJniWrapper.SetFBMaxResolution(RES_LOW_VALUE, RES_LOW_VALUE);
                        }
                        catch (Exception e)
                        {
                            Log.e("AWSENDER", "Screen:: " + e);
                        }
                    }
                    break;
            }
            
            if (st == STATUS.STATUS_STOP)
                WPSUtilJniWrapper.CleanUpFB();
            
            // The forced play status resumes the playback that this handler paused, in the same
            // split.
            if (st == STATUS.STATUS_PLAY_IMAGE)
                startPlayImageInCurrentCondition(m_nCurrentSplitScreen, true, STATUS.STATUS_PLAY_IMAGE);
            
            editor.putInt("maxresolution", item.getItemId());
            
            item.setChecked(true);
        }
        else if (item.getGroupId() == GROUP_SUBMENU_IMAGE_CODEC)
        {

            // Like quality, a codec change restarts only when the value differs and keeps the
            // current status.
            switch (item.getItemId())
            {
                case ID_MENU_CODEC_FAST:
                    if (Global.wpsClient.imageCodec != WPSClient.IC_LZO)
                    {
                        Log.i("AWSENDER", "Screen:: Set Image codec to Fast(LZO).");
                        Global.wpsClient.imageCodec = WPSClient.IC_LZO;
                        startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
                    }
                    break;
                    
                case ID_MENU_CODEC_STANDARD:
                    if (Global.wpsClient.imageCodec != WPSClient.IC_JPEG)
                    {
                        Log.i("AWSENDER", "Screen:: Set Image codec to Standard(JPEG).");
                        Global.wpsClient.imageCodec = WPSClient.IC_JPEG;
                        startPlayImageInCurrentCondition(m_nCurrentSplitScreen, false, STATUS.STATUS_NONE);
                    }
                    break;
            }
            editor.putInt("imagecodec", item.getItemId());
            item.setChecked(true);
        }
        else if (item.getItemId() == ID_MENU_ITEM_BENCHMARK)
        {
            Log.v("AWSENDER", "Screen:: Select Last Session Benchmark");
            getBenchmark();
        }
        
        editor.commit();	// important
        
        return true;
    }

    /**
     * Start to play image in current condition. (After changing condition such as rotation or compression,...)
     */
    protected void startPlayImageInCurrentCondition(final byte split, final boolean bForceSetStatus, final STATUS forceStatus)
    {
        // bForceSetStatus replaces the client's status with forceStatus when deciding what to do
        // after setup. Any status but STOP calls StartPlayImage, and PAUSE then pauses again, so
        // settings are applied without leaving pause. The play buttons pass STATUS_PLAY_IMAGE to
        // start from stop; setting changes pass false to keep the current status.
        Log.v("AWSENDER", "Screen:: startPlayImageInCurrentCondition()");

        // Need a progress dialog
        pd = ProgressDialog.show(this, "", getString(R.string.STR_IDX_PLEASE_WAIT));
        
        // Create new thread for long process to prevent ANR (Application not responding)
        Thread thread = new Thread()
        {
            // Runs off the UI thread; the progress dialog shown above is dismissed on every path,
            // and the buttons are redrawn through the UI thread.
            @Override
            public void run()
            {
                // Audio stops before reconfiguration and is restarted at the end only when the
                // result is full screen.
                if (m_AudioSender != null)
                {
                    m_AudioSender.StopAudioSender();
                }
                
                // m_bRotating blocks the edge callbacks, and listening stops, until the end of
                // this run turns both back on.
                if (m_bAutoRotate) {
                    m_bRotating = true;
                    if (OrientationManager.isListening())
                        OrientationManager.stopListening();
                }
                
                // set rotation
                if (Global.wpsClient.m_bIsInputInitial)
            		InputUtilJniWrapper.SetScrInfo(m_RotateDegree);
                
                // set zoom
                if (m_bZoom)
                {
                    // The status used for the restart decision is taken after rotation is set, and
                    // it is overridden when a status is forced.
                    STATUS nStatus = Global.wpsClient.GetStatus();
                    
                    if (bForceSetStatus)
                        nStatus = forceStatus; 
                    
                    boolean bIsHardwareScaler = Global.wpsClient.IsHardwareScaler();
                    boolean bDoScaler = false;
                    // Without a scaler or a changeable framebuffer, zoom is cleared and nothing is
                    // restarted, so changes that came through this path are not sent to the
                    // client.
                    if (bIsHardwareScaler || Global.wpsClient.m_CmdClient.IsFrameBufferChangeable())
                    {
                    	bDoScaler = true;
                    }
                	else
                	{
                        m_bZoom = false;
                        Log.w("AWSENDER", "Screen:: No hardware scaler or resolution can't be changed.");
                        pd.dismiss();
                        DrawButton();
                	}
                	
                	if (bDoScaler)
                	{
	                    try 
	                    {
	                        // bDoScaler is true only when at least one of the two conditions
	                        // holds, so this expression gives 4 here.
	                        Global.wpsClient.SetPlayImageForAndroid(null, false, false, 
	                        										!bIsHardwareScaler && !Global.wpsClient.m_CmdClient.IsFrameBufferChangeable() ? 2 : 4, 
	                        										m_RotateDegree, TRI_BOOL.TRUE);
	                        
	                        
	                        if (nStatus != STATUS.STATUS_STOP)
	                            Global.wpsClient.StartPlayImage(split);
	                        
	                        if (nStatus == STATUS.STATUS_PAUSE_IMAGE)
	                            Global.wpsClient.PausePlayImage();                      
	                        
	                        // Zoom and split are recorded only after every client call succeeds;
	                        // on a WPSException the previous split stays current.
	                        m_bZoom = true;
	                        m_nCurrentSplitScreen = split;
	                    } 
	                    catch (WPSException e) 
	                    {
	                        pd.dismiss();
	                        Log.e("AWSENDER", "Screen:: ", e);
	                        Global.wpsClient.ShowErrorMessage(Screen.this, e);
	                    }
	                    finally
	                    {
	                        // Runs after success or error so the dialog always closes and the
	                        // buttons show the client's current status.
	                        pd.dismiss();
	                        runOnUiThread(new Runnable() {
	                            public void run() {
	                                DrawButton();

	                            }});
	                    }
                	}
                }
                else 
                {
                    // The unzoomed path mirrors the zoomed one but always uses mode 1.
                    STATUS nStatus = Global.wpsClient.GetStatus();
                    
                    if (bForceSetStatus)
                        nStatus = forceStatus; 
                    
                    try 
                    {
                        Global.wpsClient.SetPlayImageForAndroid(null, false, false, 1, m_RotateDegree, TRI_BOOL.TRUE);
                        
                        if (nStatus != STATUS.STATUS_STOP)
                            Global.wpsClient.StartPlayImage(split);
                        
                        if (nStatus == STATUS.STATUS_PAUSE_IMAGE)
                            Global.wpsClient.PausePlayImage();
                    
                        m_bZoom = false;
                        m_nCurrentSplitScreen = split;
                    } 
                    catch (WPSException e) 
                    {
                        pd.dismiss();
                        Log.e("AWSENDER", "Screen:: ", e);
                        Global.wpsClient.ShowErrorMessage(Screen.this, e);
                    }
                    finally
                    {
                        pd.dismiss();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                DrawButton();

                            }});
                    }              
                }
                
                // Listening resumes only if the sensor is supported; m_bRotating is then cleared
                // so edge callbacks act again.
                if (m_bAutoRotate)
                {
                    pd.dismiss();
                    if (OrientationManager.isSupported())
                        OrientationManager.startListening(Screen.this);
                    
                    m_bRotating = false;
                }
                
                try {
                
	                // Audio restarts only in full screen and only if it is not already sending; a
	                // negative start result drops the sender for good.
	                if (m_AudioSender != null && Screen.this.m_nCurrentSplitScreen == Screen.SPLS_FULL_SCREEN && !m_AudioSender.IsAudioSending())
		            {
		        		if (m_AudioSender.StartAudioSender(Global.wpsClient.deviceIP, (short) 1688, 44100, 1, 16, 10800) < 0)
		        		{
		        			m_AudioSender = null;
		        		}
		            }
                
                }
                catch (WPSException e) 
                {
                	Log.e("AWSENDER", "Screen:: ", e);
                }

            }
        };
        thread.start();
    }
    
    /**
     * Draw UI according to current status.
     */
    protected void DrawButton()
    {
        // Posts to the UI thread, so it can be called from worker threads and timer callbacks; the
        // status is read when the runnable runs, not when it is posted.
        Log.v("AWSENDER", "Screen:: DrawButton()");
        
        runOnUiThread(new Runnable() {
            public void run() {
                // Stop enables every play button; play enables them all and then disables the
                // active one; pause only switches the pause icon; any other status leaves the
                // enabled states as they were.
                switch (Global.wpsClient.GetStatus())
                {
                    case STATUS_STOP:       // Stop
                        btnPlay.setEnabled(true);
                        btnSplit1.setEnabled(true);
                        btnSplit2.setEnabled(true);
                        btnSplit3.setEnabled(true);
                        btnSplit4.setEnabled(true);
                        break;
                    case STATUS_PLAY_IMAGE: // Play image
                        btnPlay.setEnabled(true);
                        btnSplit1.setEnabled(true);
                        btnSplit2.setEnabled(true);
                        btnSplit3.setEnabled(true);
                        btnSplit4.setEnabled(true);
                        switch(m_nCurrentSplitScreen)
                        {
                            // Byte constants let this switch work on the byte field; an unknown
                            // value leaves every play button enabled.
                            case SPLS_FULL_SCREEN:
                                btnPlay.setEnabled(false);
                                break;
                            case SPLS_1:
                                btnSplit1.setEnabled(false);
                                break;
                            case SPLS_2:
                                btnSplit2.setEnabled(false);
                                break;
                            case SPLS_3:
                                btnSplit3.setEnabled(false);
                                break;
                            case SPLS_4:
                                btnSplit4.setEnabled(false);
                                break;
                        }
                        btnPause.setImageResource(R.drawable.btn_pause);
                        btnPause.setEnabled(true);
                        break;
                    case STATUS_PAUSE_IMAGE:    // Pause image
                        btnPause.setImageResource(R.drawable.btn_pause_enable);
                        btnPause.setEnabled(true);
                        break;
                    default:                // STATUS_NONE, init, etc
                        break;
                        
                }
                // The zoom icon always follows m_bZoom, whatever the status, and the button stays
                // enabled.
                if (m_bZoom)
                    btnZoom.setImageResource(R.drawable.btn_zoom_enable);
                else
                    btnZoom.setImageResource(R.drawable.btn_zoom);
                btnZoom.setEnabled(true);
            }
        });
    }
    
    /**
     * Reads the statistics of the last session from the library's shared screenBenchmark and shows
     * them in a dialog whose OK button only closes it.
     */
    protected void getBenchmark()
    {
        Log.v("AWSENDER", "Screen:: getBenchmark()");
        
        // The duration in milliseconds is shown in whole minutes and seconds: 125000 ms shows as
        // "2:5", with seconds not zero-padded.
        long duration = com.telverel.wps.Global.screenBenchmark.getDuration();
        
        // Minutes are not reduced into hours, so 3725000 ms shows as "62:5".
        String mesBody = "Duration = " +
                duration / 60000 + ":" + duration / 1000 % 60 + 
                "\nAverage FPS = " + com.telverel.wps.Global.screenBenchmark.getAvg() +
                "\nMax FPS = " + com.telverel.wps.Global.screenBenchmark.getMax() +
                "\nMin FPS = " + com.telverel.wps.Global.screenBenchmark.getMin();
        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.STR_IDX_SCREEN_BENCHMARK))                                   // Title
        .setMessage(mesBody)                                            // Message
        .setNeutralButton(
                getString(R.string.STR_IDX_OK),
                null)
        .show(); 
    }
    
    /**
     * Builds a notification with the pre-builder API; tapping it opens Screen through a
     * PendingIntent, and it is posted under APP_NOTIFICATION_ID so onResume can remove it.
     */
    private void showNotification()
    {
    	// Same text for the ticker and the expanded notification
    	CharSequence text = getString(R.string.app_name) + " " + getString(R.string.STR_IDX_SCREEN_IS_STOPPED);

    	// Set the icon, scrolling text and timestamp
    	Notification notification = new Notification(R.drawable.notification, text, System.currentTimeMillis());

    	// The PendingIntent to launch our activity if the user selects this notification
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
    	        new Intent(this, Screen.class), 0);

    	// Set the info for the views that show in the notification panel.
    	notification.setLatestEventInfo(this, getString(R.string.app_name) + " " + getString(R.string.STR_IDX_SCREEN_IS_STOPPED),
    	                       getString(R.string.STR_IDX_APP_NOT_LICENSED), contentIntent);

    	// Send the notification. The id is used later to cancel it.
    	mNotificationManager.notify(APP_NOTIFICATION_ID, notification);
    }

	
	/**
	 * Both delay and tick are five minutes when called from onCreate, so onTick has nothing to do;
	 * the countdown only counts when started from onPause, and onResume or onDestroy cancel it.
	 */
	protected void setTimer(int delay, int tick)
	{
        Log.v("AWSENDER", "Screen:: setTimer()");
        
		m_timer = new CountDownTimer(delay, tick) 
	    { 
	
	         public void onTick(long millisUntilFinished) 
	         { 
	        	 
	         }
	
	         // Stops audio and then the image, as the stop button does, before notifying and
	         // reminding; the notification and dialog follow even if stopping failed.
	         public void onFinish() 
	         { 
	              try 
	              {
	                  if (m_AudioSender != null)
	                  {
	                      m_AudioSender.StopAudioSender();
	                  }

	            	  Global.wpsClient.StopPlayImage();
	            	  DrawButton();
	
	              } 
	              catch (WPSException e) 
	              {
	            	  Log.e("AWSENDER", "Screen:: ", e);
	                  Global.wpsClient.ShowErrorMessage(Screen.this, e);
	              }
	              catch (Exception e) 
	              {
	                 	Log.e("AWSENDER", "Screen:: ", e);
	                  // ignore
	              }
	              
	              showNotification();
	              String appName = getString(R.string.app_name);
	              
                  // An app name containing this word gets a fixed message with only an OK button;
                  // every other name gets the same buy-or-later dialog shown in onCreate.
                  if (appName.toLowerCase().contains("equiview")) {

                     new AlertDialog.Builder(Screen.this)
                      .setTitle(Screen.this.getString(R.string.STR_IDX_REMINDER))
                      .setMessage("Vendor EquiView application can support Vendor specific Projector only.")
                      .setPositiveButton(Screen.this.getString(R.string.STR_IDX_OK), null)
                      .show();
                  }
                  else 
                  {
                  
	              new AlertDialog.Builder(Screen.this)
                  .setTitle(Screen.this.getString(R.string.STR_IDX_REMINDER))
    			  .setMessage(Screen.this.getString(R.string.STR_IDX_REMINDER_MSG))
    				  .setPositiveButton(Screen.this.getString(R.string.STR_IDX_BUY_NOW), new DialogInterface.OnClickListener() {
    					  public void onClick(DialogInterface dialog, int which) {
    						  Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://www.vendor.example/store_Android_Sender.html"));
    						  startActivity(i);
    					  }
    				  })
    				  .setNegativeButton(Screen.this.getString(R.string.STR_IDX_LATER), new DialogInterface.OnClickListener() {
    					  public void onClick(DialogInterface dialog, int which) {
    						  
    					  }
    				  })
                      .show();
           
                  }
	         } 
	     };
	}    
    
}
