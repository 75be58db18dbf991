/*
 * Runs the screen that finds receivers on the local network and starts sharing this device's
 * screen with one of them. On creation it loads settings and animation frames, sizes the window,
 * logs into the LAN domain through the player singleton and registers itself for notifications,
 * commands and operations. Each scan report fills the device list. Tapping a row logs in, either
 * at once or through a password dialog, picks an encoding resolution, starts the conference
 * playback and waits for the admin check. Status changes pass through a FlowStatusChangeListener:
 * moving from 0 to 1 asks for screen capture permission, a granted result starts ServiceMain and
 * closes the activity, and 0 stops media and rescans, while later feature and playback states are
 * sent to ServiceMain as TaskType intents.
 */
package com.altavo.screencast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.altavo.activitycontrol.ApplicationMain;
import com.altavo.activitycontrol.LoginActivity;
import com.altavo.core.BelongingsRecord;
import com.altavo.core.CommandListener;
import com.altavo.core.CommandManagerAndroid;
import com.altavo.core.NotificationListener;
import com.altavo.core.NotificationManagerAndroid;
import com.altavo.core.Operation;
import com.altavo.core.OperationExecutor;
import com.altavo.core.OperationManager;
import com.altavo.core.PMPlayerAndroid;
import com.altavo.core.PMSyncEvent;
import com.altavo.core.PbcGuiListener;
import com.altavo.core.PlaybackController;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nss.model.AppSetting;

/**
 * Serves as notification listener, operation executor, command handler, playback GUI delegate and
 * flow status listener. onCreate registers the first three and the flow listener, and PlayMedia
 * registers the playback delegate once a controller exists.
 */
public class ScreenCaptureActivity extends Activity implements NotificationListener, OperationExecutor, CommandListener, PbcGuiListener, FlowStatusChangeListener.listener {
    /**
     * Assigned in setResolution, which onCreate calls before any other use; it carries the fixed
     * capture size, the density, the metrics and the granted media projection.
     */
    private ApplicationMain mApp;
    private Context mContext;
    /**
     * Assigned only in launchScreenService, so a REQUEST_MEDIA_PROJECTION result can only be
     * handled after that method has run.
     */
    MediaProjectionManager mProjectionManager;
    /**
     * Request code for the system capture-permission intent; it differs from the settings code
     * 103, so onActivityResult can tell the two results apart.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    private Button btSettings;
    private int requestCodeforSettings = 103;
    /**
     * Loaded in onCreate and saved both by the encoder dialog's OK button and in onDestroy;
     * setupButtonListener forces encoder type 0 when hardware encoding is not supported.
     */
    private AppSetting m_Setting = null;
    /**
     * Toggled at once by the audio switch in the title-bar dialog and read by switchAudio when a
     * login starts.
     */
    private boolean audioOn = false;
    private View loginView;
    /**
     * Account name and password passed to LoginDomain for the LAN domain in
     * registerListenersAndLogin.
     */
    final String ID_LANDomainUsername = "lan-user@mail.example";
    final String ID_LANDomainPassword = "PASSWORD_PLACEHOLDER";
    MyTimerTask myTask = null;
    Timer myTimer = null;
    /**
     * Flipped on every MyTimerTask run, and each run passes its opposite to addNotification_test.
     */
    private boolean changing;
    /**
     * Feature flags written to a record's m_WantedFeature: addBelongingsRecord picks desktop or
     * camera, and processLogin then overwrites the choice with the conference-info flag 0x80.
     */
    private static final int kFeatureTypeDesktopFlag = 0x01;
    private static final int kFeatureTypeCamFlag = 0x02;
    private static final int kFeatureTypeConferenceInfoFlag = 0x80;

    /**
     * Numeric states reported by the player in OnFeatureStatusChanged and OnPBCStatusChanged; they
     * are compared through getValue, so each number must equal the player's integer for that
     * state.
     */
    enum PMState {
        kState_Uninit(1000),
        kState_Init(1001),
        kState_Running(1002),
        kState_Stopping(1003),
        kState_Stopped(1004),
        kState_Paused(1005),
        kState_Exception(1006),
        kState_Exit(1007),
        kState_InSession(1008),
        kState_OutSession(1009);

        private int value;
        PMState(int value){
            this.value=value;
        }
        public int getValue(){
            return value;
        }
    };
    /**
     * Result codes returned by the player's PlayMedia, turned into constants by forValue and into
     * text by GetPMSErrorMessage.
     */
    enum PMPlayerError
    {
        kPMSError_NoError(0),
        kPMSError_FeatureNotSupport(1),
        kPMSError_PeerUnreachable(2),
        kPMSError_PeerNotAccept(3),
        kPMSError_AuthenticationFailed(4),
        kPMSError_Command_HandlerNotFound(5),
        kPMSError_Command_ParseError(6),
        kPMSError_OtherError(7),
        kPMSError_PeerNotAccept_MaxClient(8),
        kPMSError_PeerNotAccept_FeatureExist(9),
        kPMSError_Channel_Block(10),
        kPMSError_PeerNotAccept_JoinerExist(11),
        kPMSError_PeerNotAccept_NotCompatible(12),
        kPMSError_SystemBusy(13),
        kPMSError_FeatureLimitation(14),
        kPMSError_PeerNotAccept_NotAllow(15);
        /**
         * Filled once from values() by the static block below, so each code maps to exactly one
         * constant.
         */
        private static final HashMap<Integer, PMPlayerError> typesByValue = new HashMap<Integer, PMPlayerError>();

        //Initialize map
        static {
            for (PMPlayerError type : PMPlayerError.values()) {
                typesByValue.put(type.value, type);
            }
        }
        private int value;
        private PMPlayerError(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Returns null for a code with no constant, for example 16; processLogin then treats it as
         * an error and GetPMSErrorMessage shows the default text.
         */
        public static PMPlayerError forValue(int value) {
            return typesByValue.get(value);
        }
    }

    /**
     * Kept in step with mPmpListData: both are appended only in addBelongingsRecord and cleared
     * together, so a list row's position is also its index here, and onClickLogin depends on that.
     */
    ArrayList<BelongingsRecord> mServers = new ArrayList<BelongingsRecord>();
    /**
     * Set by onClickLogin and read by processLogin, CheckAdminExist, onActivityResult and
     * addNotification_test; status 0 clears it.
     */
    private BelongingsRecord selectedRecord;
    private String sKey = "";
    private boolean m_bLoginSuccess = false;
    /**
     * Ends the nested loop in waitfortrigger; OnCommand sets it on a CheckLoginCode or
     * CheckAdminExist reply, and a message with no target also sets it.
     */
    private boolean mQuitModal = false;
    /**
     * Filled from the CheckAdminExist reply; processLogin uses it to choose conference control,
     * and onActivityResult sends it to ServiceMain as AdminExist.
     */
    private boolean m_bAdminExist = false;
    private boolean m_bConfCtrl = false;
    private boolean m_bBasicMode = false;
    /**
     * The first playback controller after a successful PlayMedia, with this activity set as its
     * GUI delegate.
     */
    PlaybackController mPbc = null;
    int mPbcHandle = -1;
    /**
     * Bit positions inside m_FeatureOptions that PlayMedia uses to pack the display mode and
     * display view.
     */
    final int PMPFEATURE_CONFIG_SHIFT_DisplayMode  = 16;
    final int PMPFEATURE_CONFIG_SHIFT_DisplayView  = 20;
    /**
     * Playback controller name passed to the player's PlayMedia for each login.
     */
    final String PM_PLAYBACKCONTROL_CONFERENCESERVICE = "PBC_ConferenceService";
    /**
     * Read from the launching intent's extras; when false, the encoder type is forced to 0 and the
     * hardware option in the dialog is greyed out.
     */
    private boolean supportHardwareEncoder = false;
    private  int[] animationResIds = null;
    private Drawable[] animationFrames = new Drawable[4];
    private ImageSwitcher signalAnimation;
    /**
     * Frame counter: setupImageSwitcher shows frame 0 and leaves it at 1, and each animation tick
     * shows frame count % 4 and then adds one.
     */
    private int count = 0;
    /**
     * True stops signalAnimationRunnable from posting itself again; startSignalAnimation clears
     * it, and onActivityResult and onDestroy set it.
     */
    private boolean animationStopFlag = true;
    private ImageView titleSetting;
    private TextView versionTextView;
    private String version = "1.0.0.1";
    /**
     * Size in pixels to which each animation frame is scaled in ReSizeDrawable.
     */
    int image_width = 600;
    int image_height = 600;
    private String TAG = ScreenCaptureActivity.class.getSimpleName();
    /**
     * Notification button state: enabled, visible, and stop icon versus play icon;
     * sendDataToService sends all three with TaskType 1, and addNotification_test reads them.
     */
    private boolean isEnable = true;
    private boolean isVisible = true;
    private boolean isStreaming = false;

    /**
     * Initial flow status handed to FlowStatusChangeListener; 0 is the idle, scanning state that
     * onStatusChanged returns to.
     */
    private int m_Status = 0;
    private Dialog dialog_warning;

    private ListView mDeviceListView;
    private ListAdapter mPmpListAdapter;
    /**
     * Cleared in onPause and set in onResume, so the no-device toast appears only while the
     * activity is in the foreground.
     */
    private boolean showNoDeviceMessage = true;

    /**
     * Registers the three notification names before starting the player and logging in. The last
     * LoginDomain argument names the domain status notification registered just above, and
     * OnNotified starts scanning when that notification reports state 1.
     */
    private void registerListenersAndLogin() {
        NotificationManagerAndroid.addListener("Notification_CheckPoints", this);
        NotificationManagerAndroid.addListener("PM_Notification_Belongings_Scan_Status", this);
        NotificationManagerAndroid.addListener("PM_Notification_Domain_Status_Changed", this);
        PMPlayerAndroid.getPMPlayer().Init();
        PMPlayerAndroid.getPMPlayer().LoginDomain("LiveDomain_Lan", ID_LANDomainUsername, ID_LANDomainPassword, "PM_Notification_Domain_Status_Changed");
        OperationManager.RegisterExecutor("GUIThreadExecutor", this);
    }
    /**
     * Posts the value 1 under the LAN domain advanced-protocol config name.
     */
    private void postLanDomainConfig() {
        Hashtable<String, Object> lanDomainConfigData = new Hashtable<String, Object>();
        lanDomainConfigData.put("VALUE", 1);
        NotificationManagerAndroid.postNotification("PM_LanDomain_Config_AdvProtocol", lanDomainConfigData);
    }
    /**
     * Registers four command names. OnCommand acts on ChangeToConfCtrl and ChangeToNormal; for
     * StartPlaying and StopFromRC it only signals the finish event.
     */
    private void addCommandHandlers() {
        CommandManagerAndroid.getCommandManager().addCommandHandler("StartPlaying", this);
        CommandManagerAndroid.getCommandManager().addCommandHandler("StopFromRC", this);
        CommandManagerAndroid.getCommandManager().addCommandHandler("ChangeToConfCtrl", this);
        CommandManagerAndroid.getCommandManager().addCommandHandler("ChangeToNormal", this);
    }

    /**
     * Encoder type 1 posts the dummy video encoder name and an empty reader name, and type 0 or
     * any other value posts neither. Every call posts the desktop preview service name.
     */
    private void setEncoderMode() {
        int EncoderType = m_Setting.EncoderType();
        if (EncoderType != 0) {
            if (EncoderType == 1) {
                Hashtable<String, Object> desktopVideoEncoderConfigData = new Hashtable<String, Object>();
                desktopVideoEncoderConfigData.put("VALUE", "Android_VS_Encoder_Video_Dummy");
                NotificationManagerAndroid.postNotification("PM_VSP_VSVideoEncoder_Name", desktopVideoEncoderConfigData);

                Hashtable<String, Object> desktopVideoReaderConfigData = new Hashtable<String, Object>();
                desktopVideoReaderConfigData.put("VALUE", "");
                NotificationManagerAndroid.postNotification("PM_VSP_VSVideoReader_Name", desktopVideoReaderConfigData);
            }
        }
        Hashtable<String, Object> desktopPreviewServiceConfigData = new Hashtable<String, Object>();
        desktopPreviewServiceConfigData.put("VALUE", "Android_Desktop_Preview_Service");
        NotificationManagerAndroid.postNotification("PM_DesktopPreviewService_Name", desktopPreviewServiceConfigData);
    }

    /**
     * Posts the audio source name "Default" when audioOn is set and an empty value otherwise, so
     * the last dialog choice takes effect for the next login.
     */
    private void switchAudio() {
        if(audioOn == true){
            Hashtable<String, Object> desktopAudioConfigData = new Hashtable<String, Object>();
            desktopAudioConfigData.put("VALUE", "Default");
            NotificationManagerAndroid.postNotification("PM_VSP_VSAudio_Name", desktopAudioConfigData);
        } else {
            Hashtable<String, Object> desktopAudioConfigData = new Hashtable<String, Object>();
            desktopAudioConfigData.put("VALUE", "");
            NotificationManagerAndroid.postNotification("PM_VSP_VSAudio_Name", desktopAudioConfigData);
        }
    }

    /**
     * Sets up the window and views, logs into the LAN domain, sizes the capture and starts the
     * idle animation. The order matters: setResolution assigns mApp before ScreenShotCapturer
     * reads it, and the image switcher must exist before startSignalAnimation posts to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resource ids are looked up by name through getResId, which gives 0 for a name that is
        // not found.
        if (animationResIds == null) {
            animationResIds = new int[4];
            animationResIds[0] = getResId("device_tx_animation_1","drawable",getPackageName());
            animationResIds[1] = getResId("device_tx_animation_2","drawable",getPackageName());
            animationResIds[2] = getResId("device_tx_animation_3","drawable",getPackageName());
            animationResIds[3] = getResId("device_tx_animation_4","drawable",getPackageName());
        }

        if (m_Setting == null){
            m_Setting = AppSetting.GetDefaultSetting();
        }

        // setStatusBarColor applies only when the window draws system bar backgrounds and the
        // status bar is not translucent, so both flags are set first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        getWindow().setStatusBarColor(getResources().getColor(getResId("colorPrimaryDark","color",getPackageName())));

        // A custom title must be requested before setContentView, and its layout can only be set
        // with setFeatureInt after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(getResId("activity_screencapture","layout",getPackageName()));
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, getResId("window_title","layout",getPackageName()));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The launching intent must carry extras; both the hardware-encoder flag and the version
        // text come from them.
        Bundle bundle = this.getIntent().getExtras();
        supportHardwareEncoder = bundle.getBoolean("supportHardwareEncoder");
        version = bundle.getString("version");

        setVersionNumber();

        mContext = getApplicationContext();
        setupAppBarButtonListener();
        setupButtonListener();
        setupDeviceListView();

        // Listeners, the domain config and the command handlers are registered after the views
        // exist, because scan reports write into the list adapter.
        registerListenersAndLogin();
        postLanDomainConfig();
        addCommandHandlers();

        // Fixes the capture size at 1280x720 in mApp, and ScreenShotCapturer copies it straight
        // after.
        setResolution();
        ScreenShotCapturer.setWidth(mApp.mWidthPixels);
        ScreenShotCapturer.setHeight(mApp.mHeightPixels);
        setupImageSwitcher();
        startSignalAnimation();

        // Starts in status 0 with this activity as the callback, so StatusChanged calls made later
        // reach onStatusChanged.
        FSCListener = new FlowStatusChangeListener(m_Status);
        FSCListener.setChangeListener(this);

        /** Set font definition */
        try {
            // Any failure here, such as a missing font setting or asset, is swallowed and the
            // views keep their default fonts.
            String fontFile = AppSetting.GetDefaultSetting().DefaultFontFile();
            if (fontFile == null){
                throw new RuntimeException("no font file");
            }

            Typeface typeFace = Typeface.createFromAsset(getAssets(), fontFile);
            if (typeFace == null) {
                throw new RuntimeException("no type face");
            }

            // The first child of android.R.id.content is the root of the inflated activity layout,
            // so the whole view tree gets the font.
            ViewGroup mRoot = (ViewGroup) findViewById(android.R.id.content);
            ViewGroup viewGroup = (ViewGroup) mRoot.getChildAt(0);
            overrideFonts(this, viewGroup, fontFile);

        } catch (Exception e) { }
    }

    private FlowStatusChangeListener FSCListener;

    // Set font definition
    private void overrideFonts(final android.content.Context context, final View v, final String fontFile) {
        // Walks the view tree depth first and gives every TextView, including Buttons and
        // Switches, a typeface loaded from the asset; a failure stops the walk for that branch
        // with no error.
        try {
            if ( v instanceof ViewGroup ) {
                ViewGroup vg = (ViewGroup) v;
                for ( int i = 0; i < vg.getChildCount(); i++ ) {
                    View child = vg.getChildAt( i );
                    overrideFonts( context, child, fontFile );
                }
            } else if ( v instanceof TextView ) {
                ((TextView) v).setTypeface( Typeface.createFromAsset( context.getAssets(), fontFile ));
            }
        } catch ( Exception e ) {
        }
    }

    /**
     * Looks resources up by name so that layouts, strings and ids are not bound at compile time;
     * an unknown name returns 0.
     */
    public int getResId(String name, String defType, String defPackage){
        return getResources().getIdentifier(name, defType, defPackage);
    }

    /**
     * Ends the whole process instead of only finishing the activity.
     */
    @Override
    public void onBackPressed() {
        /** Leave the application directly */
        System.exit(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles two request codes. Settings results are ignored. A capture-permission result either
     * returns to status 0 or starts ServiceMain and closes this activity.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == requestCodeforSettings && resultCode == Activity.RESULT_OK ) {
            /** Currently there is no settings that needs to process */
        }

        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode != Activity.RESULT_OK) {
                // A refused permission shows a short toast and moves the status to 0, which stops
                // media and restarts the scan in onStatusChanged.
                Toast toast = Toast.makeText(this, getResources().getString(getResId("User_denied_screen_sharing_permission", "string", getPackageName())), Toast.LENGTH_SHORT);

                try {
                    String fontFile = AppSetting.GetDefaultSetting().DefaultFontFile();
                    if (fontFile == null){
                        throw new RuntimeException("no font file");
                    }

                    Typeface typeFace = Typeface.createFromAsset(getAssets(), fontFile);
                    if (typeFace == null) {
                        throw new RuntimeException("no type face");
                    }

                    LinearLayout layout = (LinearLayout) toast.getView();
                    TextView toastTV = (TextView) layout.getChildAt(0);
                    overrideFonts(getApplicationContext(), toastTV, fontFile);

                } catch (Exception e) { }

                toast.show();
                FSCListener.StatusChanged(0);
            } else {
                // TaskType 0 passes the chosen device's name, address and admin flags to
                // ServiceMain; selectedRecord must still be set from onClickLogin.
                Bundle bundle = new Bundle();
                Intent StartServiceIntent = new Intent(this, ServiceMain.class);
                bundle.putInt("TaskType", 0);
                bundle.putString("DeviceName", selectedRecord.name().toString());
                bundle.putString("DeviceIP", selectedRecord.address().toString());
                bundle.putBoolean("AdminExist", m_bAdminExist);
                bundle.putBoolean("ConfCtrl", m_bConfCtrl);
                StartServiceIntent.putExtras(bundle);

                // The projection token is shared through mApp and ScreenShotCapturer's static
                // fields, and waitProjectFlag tells the capturer that one has arrived.
                mApp.mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                ScreenShotCapturer.mMediaProjection = mApp.mMediaProjection;
                ScreenShotCapturer.waitProjectFlag = true;
                Log.i(TAG, "onActivityResult is called - os version = " + Build.VERSION.SDK_INT);

                // Android 8.0 and later limit starting services from the background, so
                // startForegroundService is used there and plain startService on older releases.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startForegroundService(StartServiceIntent);
                }else{
                    startService(StartServiceIntent);
                }

                // Stops the animation from posting itself again, reports status 2 and closes the
                // screen, leaving capture to the service.
                animationStopFlag = true;
                FSCListener.StatusChanged(2);
                finish();
            }
        }
    }

    private View vSelectedItem;

    private void setupAppBarButtonListener() {
        titleSetting = (ImageView)findViewById(getResId("title_setting","id",getPackageName()));

        titleSetting.setOnClickListener(new View.OnClickListener(){  // AppBar Setting button
            @Override
            public void onClick(View arg0) {
                ClickTitleBarButtonSetting();
            }
        });
    }

    /**
     * ReSizeDrawable needs animationResIds, which onCreate fills first. The factory must be set
     * before setImageDrawable, and the count++ shows frame 0 and leaves count at 1 for the first
     * tick.
     */
    private void setupImageSwitcher() {
        signalAnimation = (ImageSwitcher)findViewById(getResId("signal_animation","id",getPackageName()));
        ReSizeDrawable();

        signalAnimation.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                ImageView imageView = new ImageView(ScreenCaptureActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setLayoutParams(new ImageSwitcher.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return imageView;
            }
        });

        signalAnimation.setImageDrawable( animationFrames[count++] );
        signalAnimation.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        signalAnimation.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
    }

    /**
     * Besides wiring the settings button, forces software encoding (type 0) when the device
     * reports no hardware encoder.
     */
    private void setupButtonListener() {
        btSettings = (Button)findViewById(getResId("btnSettings","id",getPackageName()));
        btSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchSettings();
            }
        });
        if (!supportHardwareEncoder) {
            m_Setting.setEncoderType(0);
        }
    }

    /**
     * Opens SettingsActivity with the hardware-encoder flag; its result arrives in
     * onActivityResult under code 103.
     */
    private void launchSettings() {
        Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("supportHardwareEncoder",supportHardwareEncoder);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCodeforSettings);
    }

    /**
     * Only the scan and domain notifications are registered in registerListenersAndLogin. The
     * Jingle branch only logs when called.
     */
    @Override
    public void OnNotified(String NotifyName, Hashtable<String, Object> data) {
        if (NotifyName.compareTo("PM_Notification_Belongings_Scan_Status") == 0) {
            Log.i(TAG, String.format("OnNotified() BELONGINGS_SCAN_STATUS"));

            OnBelongingsScanReport(data);
        }else if( NotifyName.compareTo("PM_Notification_JingleDomain_Status_Changed") == 0 ){
            Log.i(TAG, String.format("OnNotified() INGLEDOMAIN_STATUS_CHANGE"));
        }
        else if (NotifyName.compareTo("PM_Notification_Domain_Status_Changed") == 0) {
            Log.i(TAG, String.format("OnNotified() DOMAIN_STATUS_CHANGE"));

            // STATE must hold an Integer; values other than 0, 1 and 3 only log the change.
            int state = (Integer) data.get("STATE");

            switch (state) {
                case 0: // kPMSLiveDomain_Out
                    Log.i(TAG, String.format("OnNotified() LanDomainStatusChange kPMSLiveDomain_Out (Stop service)"));
                    break;
                case 1: // kPMSLiveDomain_In
                    Log.i(TAG, String.format("OnNotified() LanDomainStatusChange kPMSLiveDomain_In"));
                    // Scanning starts only once the domain reports that it is in, and each result
                    // comes back as a Belongings_Scan_Status notification.
                    PMPlayerAndroid.getPMPlayer().StartScanBelongings();
                    break;
                case 3: // kPMSLiveDomain_LogoutProgress
                    Log.i(TAG, String.format("OnNotified() LanDomainStatusChange kPMSLiveDomain_LogoutProgress"));
                    PMPlayerAndroid.getPMPlayer().StopScanBelongings();
                    break;
            }
        }
    }

    // Sub-class to handle operation request
    class MyOperationAsyncTask extends AsyncTask<Operation, Void, Void> {
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected Void doInBackground(Operation... params) {
            // Only the first operation passed to execute is run, on the AsyncTask background
            // thread.
            Operation oOperation = params[0];
            oOperation.ExecOperation();
            return null;
        }

        protected void onPostExecute(Long result) {}
    }

    /**
     * With bWait set, get() blocks the calling thread until the operation finishes. Otherwise get
     * waits at most one microsecond, the TimeoutException is caught and printed, and the call
     * returns while the task keeps running.
     */
    @Override
    public void ExecOperation(Operation oOperation, boolean bWait) {
        if(bWait){
            try {
                new MyOperationAsyncTask().execute(oOperation).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }else{
            try {
                new MyOperationAsyncTask().execute(oOperation).get(1, TimeUnit.MICROSECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "[Andoird RX] oOperation is called...");
    }

    /**
     * The name checks are separate ifs, not an else chain, and eFinishEvent is signalled at the
     * end for every name, including ones no branch handles, so the issuer is always released.
     */
    @Override
    public void OnCommand(String CommandName, Hashtable<String, Object> InData, Hashtable<String, Object> OutData, PMSyncEvent eFinishEvent) {
        // An ErrorCode key counts as failure even when Login is also present; only a Login key
        // without ErrorCode counts as success.
        if (CommandName.compareTo("CheckLoginCode") == 0) {
            if(InData.containsKey("ErrorCode"))
            {
                Log.i(TAG, "[Android Tx] Fail to login");
                m_bLoginSuccess = false;
            }else if (InData.containsKey("Login")){
                Log.i(TAG, "[Android Tx] Success to login");
                m_bLoginSuccess = true;
            }else{
                Log.i(TAG, "[Android Tx] Fail to login");
                m_bLoginSuccess = false;
            }
            // Ends any nested loop in waitfortrigger that is waiting for this reply.
            mQuitModal = true;
        }
        if (CommandName.compareTo("CheckAdminExist") == 0) {
            Log.i(TAG, "[Android Tx] Receive CheckAdminExist, update UI");
            // When an admin exists, the notification button stays enabled but hidden; the flags
            // change here but are not sent to the service until a later sendDataToService call.
            if(InData.containsKey("AdminExist"))
            {
                m_bAdminExist = (boolean)InData.get("AdminExist");

                if(m_bAdminExist) { // only button start_record
                    isEnable = true;
                    isVisible = false;
                    isStreaming = false;
                }
            }
            mQuitModal = true;
        }
        // Conference control keeps the button enabled but hidden, and ChangeToNormal below makes
        // it visible again; both set the streaming flag to false.
        if (CommandName.compareTo("ChangeToConfCtrl") == 0) {
            Log.i(TAG, "[Android Tx] Receive ChangeToConfCtrl, update UI");

            m_bConfCtrl = true;

            isEnable = true;
            isVisible = false;
            isStreaming = false;
        }
        if (CommandName.compareTo("ChangeToNormal") == 0) {
            Log.i(TAG, "[Android Tx] Receive ChangeToNormal, update UI");

            m_bConfCtrl = false;

            isEnable = true;
            isVisible = true;
            isStreaming = false;
        }
        if (CommandName.compareTo("StopByAdmin") == 0) {
            Log.i(TAG, "[Android Tx] Receive StopByAdmin, update UI");
        }
        eFinishEvent.doNotify();
    }

    /**
     * Every feature is allowed to start.
     */
    @Override
    public boolean CanFeatureStart(String FeatureName) {
        return true;
    }

    /**
     * Static switch that, in conference control mode, chooses whether a running desktop feature
     * shows an enabled stop button or a hidden one.
     */
    public static boolean showStop = true;

    /**
     * Only the desktop feature is handled. Each branch sets the three button flags and sends them
     * with TaskType 1, and Stopping does nothing. For example, State 1004 (Stopped) outside
     * conference control sets enabled false, visible true and streaming false.
     */
    @Override
    public void OnFeatureStatusChanged(String FeatureName, long FeatureHandle, int State, Hashtable<String, Object> InfoData) {
        String PM_FEATURE_DESKTOP         = "PM_Feature_Desktop";

        /** Call the API to notify the service */
        if(FeatureName.equals(PM_FEATURE_DESKTOP)) {
            // Running, like the final else for states other than Stopping, Stopped and Exit, sends
            // an update only in conference control mode.
            if (State == PMState.kState_Running.getValue()) {
                if (m_bConfCtrl) {
                    if (showStop) {
                        isEnable = true;
                        isVisible = true;
                        isStreaming = true;
                        sendDataToService(1);
                    } else {
                        isEnable = true;
                        isVisible = false;
                        isStreaming = false;
                        sendDataToService(1);
                    }
                }
            } else if (State == PMState.kState_Stopping.getValue()) {
            } else if (State == PMState.kState_Stopped.getValue()) {
                // A stopped feature always disables the button; it stays visible only outside
                // conference control.
                if (m_bConfCtrl) {
                    if (showStop) {
                        isEnable = false;
                        isVisible = false;
                        isStreaming = false;
                        sendDataToService(1);
                    } else {
                        isEnable = false;
                        isVisible = false;
                        isStreaming = false;
                        sendDataToService(1);
                    }
                } else {
                    isEnable = false;
                    isVisible = true;
                    isStreaming = false;
                    sendDataToService(1);
                }
            } else if (State == PMState.kState_Exit.getValue()) {
                // On exit the button is enabled again and is visible only outside conference
                // control.
                if (m_bConfCtrl) {
                    if (showStop) {
                        isEnable = true;
                        isVisible = false;
                        isStreaming = false;
                        sendDataToService(1);
                    } else {
                        isEnable = true;
                        isVisible = false;
                        isStreaming = false;
                        sendDataToService(1);
                    }
                } else {
                    isEnable = true;
                    isVisible = true;
                    isStreaming = false;
                    sendDataToService(1);
                }
            } else {
                if (m_bConfCtrl) {
                    if (showStop) {
                        isEnable = true;
                        isVisible = true;
                        isStreaming = true;
                        sendDataToService(1);
                    } else {
                        isEnable = true;
                        isVisible = false;
                        isStreaming = false;
                        sendDataToService(1);
                    }
                }
            }
        }
    }

    /**
     * Sends TaskType 2 only when ServiceMain is already running, because startService would
     * otherwise create the service just to deliver the stop.
     */
    @Override
    public void OnPBCStatusChanged(long PBCHandle, int State, Hashtable<String, Object> InfoData) {
        if (State == PMState.kState_Stopped.getValue())
        {
            /** Tell the running service that the playback has stopped */
            if(isServiceRunning()){
                Bundle bundle = new Bundle();
                Intent StartServiceIntent = new Intent(this, ServiceMain.class);
                bundle.putInt("TaskType", 2);
                StartServiceIntent.putExtras(bundle);
                startService(StartServiceIntent);
            }
        }
    }

    /**
     * discoveringState is compared with the ordinal of the local BelongingsState, so BS_Discovered
     * must stay at position 1 to match the player's value.
     */
    public void OnBelongingsScanReport(Hashtable<String, Object> data) {
        BelongingsRecord rec = BelongingsRecord.newBelongingsRecord(data);

        if (rec.discoveringState() == BelongingsState.BS_Discovered.ordinal()) {
            addBelongingsRecord(rec);
        }
    }

    private void addBelongingsRecord(final BelongingsRecord Record){
        // A record is kept only if supportFeatures is above 0 and it was either added by hand, or
        // is a new name with supportFeatures exactly 7. For example, a LAN record with features 7
        // and a new name is added with the desktop flag, a LAN record with features 3 is dropped,
        // and a manual record with 3 is added with the camera flag even if its name is already
        // listed.
        if( ((Record.commWay() == DiscoveryWay.DC_MANUAL.ordinal()) || ( checkServerExist(Record) == false && (Record.supportFeatures() == 7))) && (Record.supportFeatures() > 0)) {
            // Feature values 2 and 3 choose the camera, and everything else the desktop.
            // processLogin later replaces this with the conference-info flag.
            if (Record.supportFeatures() == 2 || Record.supportFeatures() == 3) {
                Record.setField("m_WantedFeature", kFeatureTypeCamFlag);
            }else {
                Record.setField("m_WantedFeature", kFeatureTypeDesktopFlag);
            }

            // Both lists are appended in the same order, so the row index and the mServers index
            // stay equal.
            mServers.add(Record);
            Hashtable<String, String> data = new Hashtable<String, String>();
            data.put("name", Record.name());
            data.put("ip", Record.address());
            mPmpListData.add(data);
            mPmpListAdapter.notifyDataSetChanged();
        }
    }


    private ArrayList<Hashtable<String, String>> mPmpListData = new ArrayList<>();
    /**
     * Each row binds the name and ip map keys to the tv_name and tv_ip views of the row layout.
     */
    private void setupDeviceListView() {
        mPmpListAdapter = new ListAdapter(ScreenCaptureActivity.this, mPmpListData, getResId("server_list_item","layout",getPackageName()),new String[]{"name", "ip"}, new int[]{getResId("tv_name","id",getPackageName()), getResId("tv_ip","id",getPackageName())});

        mDeviceListView = (ListView)findViewById(getResId("lv_pmp_list","id",getPackageName()));
        mDeviceListView.setAdapter(mPmpListAdapter);
    }

    /**
     * Compares names only, so two receivers that share a name but have different addresses count
     * as one.
     */
    private boolean checkServerExist(BelongingsRecord Record){
        boolean bFound = false;
        for (int i = 0; i < mServers.size(); i++) {
            if (mServers.get(i).name().equals(Record.name())) {
                bFound = true;
                break;
            }
        }
        return bFound;
    }

    /**
     * v must be the row itself, a direct child of the ListView, so that getPositionForView finds
     * the index in mServers. A receiver whose attributes include the empty-password bit is logged
     * into at once with an empty code; others get the password dialog.
     */
    public void onClickLogin(final View v) {
        vSelectedItem = v;
        ListView lv = (ListView)vSelectedItem.getParent();
        int pos = lv.getPositionForView(vSelectedItem);

        selectedRecord = mServers.get(pos);

        if( (selectedRecord.attr()&PMPlayerAndroid.BMServerAttribute.kPMS_SA_EmptyPassword.getValue()) != 0) {
            processLogin("");
        }else{
            LaunchLoginActivity(v);
        }
    }

    /**
     * LoginActivity is used as a dialog here: OK stores the typed key in sKey and starts the
     * login, and cancel only dismisses it.
     */
    private void LaunchLoginActivity(final View v){
        final LoginActivity authDialog = new LoginActivity(this, v);

        authDialog.setPositiveButton(getString(getResId("ok", "string", getPackageName())),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sKey = authDialog.getKey();
                authDialog.dismiss();
                processLogin(sKey);
            }
        });

        authDialog.setNegativeButton(getString(getResId("cancel", "string", getPackageName())),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authDialog.dismiss();
            }
        });
        authDialog.show();
    }

    /**
     * Posts the encoder and audio settings and works out the resolution before PlayMedia runs. The
     * same width and height then go to the player, to ServiceMain and to ScreenData, so that all
     * three agree.
     */
    private void processLogin(String stLoginCode){
        setEncoderMode();
        switchAudio();

        transformateResolution();
        PMPlayerAndroid.getPMPlayer().setScreenResolution(mWidthPixels_Modified, mHeightPixels_Modified);

        ServiceMain.mHeightPixels_Modified = mHeightPixels_Modified;
        ServiceMain.mWidthPixels_Modified = mWidthPixels_Modified;

        ScreenData.setVideoHeight(mHeightPixels_Modified);
        ScreenData.setVideoWidth(mWidthPixels_Modified);
        ScreenData.mHeightPixels_Modified = mHeightPixels_Modified;
        ScreenData.mWidthPixels_Modified = mWidthPixels_Modified;

        // Fills the record through named fields: the password, this device's name as owner, a
        // fixed port of 6618, and the conference-info feature in place of the flag chosen during
        // the scan.
        selectedRecord.setField("m_Password", stLoginCode);
        selectedRecord.setField("m_OwnerID", PMPlayerAndroid.getDeviceRepresentName());
        selectedRecord.setField("m_bValid", Boolean.valueOf(true));
        selectedRecord.setField("m_Port", Integer.valueOf(6618));
        selectedRecord.setField("m_WantedFeature", Integer.valueOf(kFeatureTypeConferenceInfoFlag));

        final PMPlayerError errCode = PlayMedia(selectedRecord, PM_PLAYBACKCONTROL_CONFERENCESERVICE);

        // CheckAdminExist blocks in a nested message loop until the reply sets m_bAdminExist, so
        // the check below sees the admin flag from that reply.
        if (PMPlayerError.kPMSError_NoError == errCode) {
            CheckAdminExist();

            if (m_bAdminExist) {
                m_bBasicMode = true;
                m_bConfCtrl = true;
            } else {
                m_bBasicMode = false;
                m_bConfCtrl = false;
            }
            // With the old status 0, this makes onStatusChanged stop scanning, clear the list and
            // ask for capture permission.
            FSCListener.StatusChanged(1);
        } else {
            // On failure the error code picks the message for a translucent warning dialog, and
            // the status stays unchanged.
            View view_warning = LayoutInflater.from(ScreenCaptureActivity.this).inflate(getResources().getLayout(getResId("warning", "layout", getPackageName())), null);
            TextView warning_title = (TextView) view_warning.findViewById(getResId("warning_title", "id", getPackageName()));
            TextView warning_message = (TextView) view_warning.findViewById(getResId("warning_message", "id", getPackageName()));
            warning_title.setText(getResources().getString(getResId("warning", "string", getPackageName())));
            warning_message.setText(GetPMSErrorMessage(errCode));

            Button warning_ok = (Button) view_warning.findViewById(getResId("warning_ok", "id", getPackageName()));
            // The listener reads the dialog_warning field only when clicked, and by then the field
            // is assigned below.
            warning_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_warning.cancel();
                }
            });

            dialog_warning = new Dialog(ScreenCaptureActivity.this, getResId("CustomDialog", "style", getPackageName()));
            dialog_warning.setContentView(view_warning);
            WindowManager.LayoutParams params = dialog_warning.getWindow().getAttributes();
            params.alpha = 0.9f;
            dialog_warning.getWindow().setAttributes(params);
            dialog_warning.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog_warning.show();
        }
    }

    public String GetPMSErrorMessage(PMPlayerError result){
        String ErrMsg;

        // A code with no mapping (null) takes the default message.
        switch (result == null ? PMPlayerError.kPMSError_NoError : result)
        {
            // Codes with no case, such as FeatureExist, Channel_Block, SystemBusy and
            // FeatureLimitation, get the default text; for example forValue(13) gives SystemBusy
            // and so the default warning.
            case kPMSError_PeerUnreachable:
                ErrMsg = getResources().getString(getResId("kpmserrormessage_peerunreachable_warning", "string", getPackageName()));
                break;
            case kPMSError_PeerNotAccept:
                ErrMsg = getResources().getString(getResId("kpmserrormessage_peernotaccept_warning", "string", getPackageName()));
                break;
            case kPMSError_PeerNotAccept_MaxClient:
                ErrMsg = getResources().getString(getResId("kpmserrormessage_peernotaccept_maxclient_warning", "string", getPackageName()));
                break;
            case kPMSError_PeerNotAccept_JoinerExist:
                ErrMsg = getResources().getString(getResId("kpmserrormessage_peernotaccept_joinerexist_warning", "string", getPackageName()));
                break;
            case kPMSError_PeerNotAccept_NotCompatible:
                ErrMsg = getResources().getString(getResId("kpmserrormessage_peernotaccept_notcompatible_warning", "string", getPackageName()));
                break;
            case kPMSError_PeerNotAccept_NotAllow:
                ErrMsg = getResources().getString(getResId("kpmserrormessage_peernotaccept_notallow_warning", "string", getPackageName()));
                break;
            case kPMSError_AuthenticationFailed:
                ErrMsg = getResources().getString(getResId("kpmserrormessage_authenticationfailed_warning", "string", getPackageName()));
                break;
            case kPMSError_Command_HandlerNotFound:
                ErrMsg = getResources().getString(getResId("kpmserrormessage_command_handlernotfound_warning", "string", getPackageName()));
                break;
            case kPMSError_Command_ParseError:
                ErrMsg = getResources().getString(getResId("kpmserrormessage_command_parseerror_warning", "string", getPackageName()));
                break;
            case kPMSError_FeatureNotSupport:
                ErrMsg = getResources().getString(getResId("kpmserrormessage_featurenotsupport_warning", "string", getPackageName()));
                break;
            case kPMSError_OtherError:
                ErrMsg = getResources().getString(getResId("kpmserrormessage_other_error_warning", "string", getPackageName()));
                break;
            default:
                ErrMsg = getResources().getString(getResId("kpmserrormessage_default_warning", "string", getPackageName()));
                break;
        }

        return ErrMsg;
    }

    /**
     * Runs a nested message loop on the current thread's Looper: it pulls each message through
     * MessageQueue's private next method by reflection and dispatches it to its target Handler, so
     * UI events and command replies are still processed while the caller waits. The loop ends when
     * mQuitModal becomes true.
     */
    private void waitfortrigger() {
        // Reset first so that a flag left over from an earlier reply does not end this wait
        // straight away.
        mQuitModal = false;

        // Looper.myQueue needs a thread with a Looper, so this must be called on the UI thread or
        // another looper thread.
        MessageQueue queue = Looper.myQueue();
        Class clsMsgQueue = queue.getClass();
        Method nextMethod = null;

        try {
            nextMethod = clsMsgQueue.getDeclaredMethod("next");
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        nextMethod.setAccessible(true);

        while (mQuitModal == false) {
            Message msg = null;

            try {
                msg = (Message) nextMethod.invoke(queue);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            if (msg != null) {
                Class clsMsg = msg.getClass();
                Field targetField = null;

                try {
                    targetField = clsMsg.getDeclaredField("target");
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }

                targetField.setAccessible(true);
                Handler target = null;

                try {
                    target = (Handler) targetField.get(msg);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                // A message with no target Handler also ends the loop.
                if (target == null)
                    mQuitModal = true;

                target.dispatchMessage(msg);
            }
        }
    }

    /**
     * Sends the command to the selected receiver with this activity as listener, then waits until
     * OnCommand handles the CheckAdminExist reply and sets mQuitModal.
     */
    private void CheckAdminExist() {
        String strCommand = "CheckAdminExist";
        Hashtable<String, Object> InData = new Hashtable<String , Object>();

        CommandManagerAndroid.getCommandManager().IssueAuthorizedCommand(selectedRecord, strCommand, InData, this);

        waitfortrigger();
    }

    /**
     * Returns the player's result as a constant, which may be null for an unknown code. Only on
     * success does it keep the first playback controller and make this activity its GUI delegate,
     * so that feature and playback state callbacks arrive here.
     */
    private PMPlayerError PlayMedia(BelongingsRecord belongings, String pbcName) {
        PMPlayerError errCode = PMPlayerError.kPMSError_NoError;

        // DisplayView 0 and DisplayMode 1, so the result is 0x10000.
        int featureOption = (0 << PMPFEATURE_CONFIG_SHIFT_DisplayView) | (1 << PMPFEATURE_CONFIG_SHIFT_DisplayMode);

        // The new bits are ORed into the existing options, so other bits already set on the record
        // are kept.
        belongings.setField("m_FeatureOptions", Integer.valueOf(belongings.featureOptions() | featureOption));
        errCode = PMPlayerError.forValue(PMPlayerAndroid.getPMPlayer().PlayMedia(belongings, pbcName));

        if (PMPlayerError.kPMSError_NoError == errCode) {
            mPbc = (PlaybackController) PMPlayerAndroid.getPMPlayer().GetPlaybackControllers().get(0);
            mPbc.SetGUIDelegate(this);
            mPbcHandle = mPbc.GetHandle();
        }

        return errCode;
    }

    /**
     * Hands the density and metrics to the capturer, then opens the system permission screen; its
     * answer returns to onActivityResult under REQUEST_MEDIA_PROJECTION. If no activity can handle
     * the intent, the error is printed and the status stays unchanged.
     */
    private void launchScreenService(){
        ScreenShotCapturer.mDensity = mApp.mScreenDensity;
        ScreenShotCapturer.mDisplayMetrics = mApp.mDisplayMetrics;
        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        try {
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        } catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    private int m_Width, m_Height;

    // Set resolution and density
    void setResolution() {
        // Type 1 reads the real display metrics, which include areas covered by system bars. The
        // density and metrics come from the device, but the capture size is fixed at 1280x720.
        mApp = (ApplicationMain) getApplication();
        int type = 1; //type: 0 = getMetrics, 1=getRealMetrics

        DisplayMetrics dm = new DisplayMetrics();
        getDisplayMetrics(dm,type);
        setDisplayResolution(dm);

        // Width > Height, even when orientation is portrait
        mApp.mWidthPixels = 1280;
        mApp.mHeightPixels = 720;

        mApp.mScreenDensity = dm.densityDpi;
        mApp.mDisplayMetrics = dm;
    }

    private void setDisplayResolution(DisplayMetrics metrics) {
        // Stores the long side as width and the short side as height; for example 1080x2340 in
        // portrait gives m_Width 2340 and m_Height 1080.
        m_Width = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        m_Height = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;
    }

    private void getDisplayMetrics(DisplayMetrics metrics, int type) {
        // Any type other than 0 or 1 leaves metrics unchanged.
        if (type == 0)
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        else if (type == 1)
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
    }

    /**
     * Clears both device lists together on the UI thread so that their indexes stay matched.
     */
    private void checkWiFiChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mServers.clear();
                mPmpListData.clear();
                mPmpListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Applies the configured asset font to each row every time getView returns it, including
     * recycled rows.
     */
    private class ListAdapter extends SimpleAdapter {
        private Context m_Context;

        public ListAdapter(Context context, List<? extends Map<String, ?>> data, @LayoutRes int resource, String[] from, @IdRes int[] to) {
            super(context, data, resource, from, to);
            m_Context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            try{
                String fontFile = AppSetting.GetDefaultSetting().DefaultFontFile();
                if(fontFile!=null){
                    // The typeface is created once here as a check, then overrideFonts loads it
                    // again for each TextView in the row.
                    Typeface typeFace = Typeface.createFromAsset(m_Context.getAssets(), fontFile);
                    if(typeFace != null){
                        overrideFonts(m_Context, view, fontFile);
                    }else{
                        throw new RuntimeException("no type face");
                    }
                }else{
                    throw new RuntimeException("no font file");
                }

            }catch(Exception e){
            }

            return view;
        }
    }

    /**
     * Opens a modal dialog for choosing the encoder and audio. It cannot be cancelled, so only OK
     * closes it, and only the encoder type is saved there; the audio switch changes audioOn at
     * once.
     */
    private void ClickTitleBarButtonSetting() {
        final Dialog dialog = new Dialog(ScreenCaptureActivity.this, getResId("CustomDialog", "style", getPackageName()));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(getResId("view_dialog_encoder","layout",getPackageName()));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        /** Get device size */
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int x = size.x;
        // The dialog is about 77% of the screen width; for example 1080 / 1.3 = 830.77, which is
        // cut to 830.
        params.width = (int) (x/1.3);
        params.alpha = 0.8f;
        dialog.getWindow().setAttributes(params);

        final RadioButton hw_encoder = (RadioButton)dialog.findViewById(getResId("hw_encoder","id",getPackageName()));
        final RadioButton sw_encoder = (RadioButton)dialog.findViewById(getResId("sw_encoder","id",getPackageName()));
        final TextView hw_encoder_txt = (TextView) dialog.findViewById(getResId("txt_hardware","id",getPackageName()));
        final Switch audioSwitch = (Switch)dialog.findViewById(getResId("audioSwitch","id",getPackageName()));
        final Button btn_encoder_ok = (Button)dialog.findViewById(getResId("btn_encoder_ok","id",getPackageName()));

        // Encoder type values other than 0 and 1 leave both radio buttons unchecked.
        int EncoderType = m_Setting.EncoderType();
        if (EncoderType == 0) {
            sw_encoder.setChecked(true);
        } else if (EncoderType == 1) {
            hw_encoder.setChecked(true);
        }

        if (!supportHardwareEncoder) {
            hw_encoder.setEnabled(false);
            hw_encoder_txt.setTextColor(Color.GRAY);
        }

        if (audioOn) {
            audioSwitch.setChecked(true);
        }else {
            audioSwitch.setChecked(false);
        }

        // Each radio listener sets the other button to the opposite state, so exactly one stays
        // checked. setChecked does nothing when the state already matches, so the echoed call
        // stops after one round.
        hw_encoder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    sw_encoder.setChecked(false);
                }else{
                    sw_encoder.setChecked(true);
                }
            }
        });

        sw_encoder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    hw_encoder.setChecked(false);
                }else{
                    hw_encoder.setChecked(true);
                }
            }
        });

        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    audioOn = true;
                } else {
                    audioOn = false;
                }
            }
        });

        // A checked hardware button saves type 1 and anything else saves 0; the settings are saved
        // at once.
        btn_encoder_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int EncoderType = 0;
                if (hw_encoder.isChecked()) {
                    EncoderType = 1;
                }
                m_Setting.setEncoderType(EncoderType);
                AppSetting.SaveSetting(m_Setting);
                dialog.dismiss();
            }
        });
        /** Set font definition */
        try {
            String fontFile = AppSetting.GetDefaultSetting().DefaultFontFile();
            if (fontFile == null){
                throw new RuntimeException("no font file");
            }

            Typeface typeFace = Typeface.createFromAsset(getAssets(), fontFile);
            if (typeFace == null) {
                throw new RuntimeException("no type face");
            }

            // In a dialog, android.R.id.content's first child is the view set by setContentView,
            // so the font reaches every control in it.
            ViewGroup mRoot = (ViewGroup) dialog.findViewById(android.R.id.content);
            ViewGroup viewGroup = (ViewGroup) mRoot.getChildAt(0);
            overrideFonts(this, viewGroup, fontFile);

        } catch (Exception e) { }

        dialog.show();
    }

    ///ImageSwitcher
    public Drawable resizeImage(Context ctx, int resId, int iconWidth, int iconHeight) {
        // Scales each axis on its own to the requested size, so the aspect ratio is not kept; for
        // example a 300x300 source scaled to 600x600 gets a factor of 2.0 on both axes.
        Bitmap BitmapOrg = BitmapFactory.decodeResource(ctx.getResources(), resId);
        int width = BitmapOrg.getWidth();
        int height = BitmapOrg.getHeight();
        float scaleWidth = ((float) iconWidth) / width;
        float scaleHeight = ((float) iconHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);
        return new BitmapDrawable(resizedBitmap);
    }

    /**
     * Builds the four 600x600 animation frames from animationResIds, which must be filled first.
     */
    private void ReSizeDrawable() {
        for (int i = 0; i < 4; ++i) {
            animationFrames[i] = resizeImage(ScreenCaptureActivity.this, animationResIds[i], image_width, image_height);
        }
    }

    /**
     * Shows the next frame once a second while animationStopFlag is false. After the tick that
     * brings count to a multiple of 4, which is every fourth second, it shows a no-device toast if
     * the list is empty and the activity is in the foreground.
     */
    Runnable signalAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            signalAnimation.setImageDrawable( animationFrames[count % animationFrames.length] );
            count++;
            if (animationStopFlag == false) {
                signalAnimation.postDelayed(signalAnimationRunnable, 1000);

                // count was already incremented above, so with count starting at 1 the first check
                // comes on the third tick and then every fourth tick after.
                if (showNoDeviceMessage && count % 4 == 0){
                    if (mDeviceListView != null && mDeviceListView.getCount() <= 0) {
                        int res_id = ApplicationMain.getResId("no_device_warning", "string");

                        if (res_id != -1) {
                            String message = getResources().getString(res_id);
                            Toast toast = Toast.makeText(ApplicationMain.GetApplication().getApplicationContext(), message, Toast.LENGTH_SHORT);

                            try {
                                String fontFile = AppSetting.GetDefaultSetting().DefaultFontFile();
                                if (fontFile == null){
                                    throw new RuntimeException("no font file");
                                }

                                Typeface typeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fontFile);
                                if (typeFace == null) {
                                    throw new RuntimeException("no type face");
                                }

                                LinearLayout layout = (LinearLayout) toast.getView();
                                TextView toastTV = (TextView) layout.getChildAt(0);
                                overrideFonts(getApplicationContext(), toastTV, fontFile);

                            } catch (Exception e) { }

                            toast.show();
                        }
                    }
                }
            }
        }
    };

    /**
     * The first frame change comes one second after this call, not at once.
     */
    private void startSignalAnimation() {
        animationStopFlag = false;
        signalAnimation.postDelayed(signalAnimationRunnable, 1000);
    }

    /**
     * Setting animationStopFlag stops the runnable from posting itself again after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppSetting.SaveSetting(m_Setting);
        animationStopFlag = true;
        FSCListener = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        showNoDeviceMessage = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        showNoDeviceMessage = true;
    }

    private void setVersionNumber() {
        versionTextView = (TextView)findViewById(getResId("version_number","id",getPackageName()));
        versionTextView.setText(version);
    }

    /**
     * Finds ServiceMain by its class name among the running services reported by ActivityManager.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if("com.altavo.screencast.ServiceMain".equals(service.service.getClassName())){
                return true;
            }
        }
        return false;
    }

    /**
     * Each call delivers a new intent to ServiceMain through startService and creates the service
     * if it is not running; only TaskType 1 carries the three button flags.
     */
    private void sendDataToService(int TaskType){
        Bundle bundle = new Bundle();
        Intent StartServiceIntent = new Intent(this, ServiceMain.class);
        bundle.putInt("TaskType", TaskType);
        if(TaskType == 1){
            bundle.putBoolean("isStreaming", isStreaming);
            bundle.putBoolean("isVisible", isVisible);
            bundle.putBoolean("isEnable", isEnable);
        }
        StartServiceIntent.putExtras(bundle);
        startService(StartServiceIntent);
    }

    private void StopMedia() {
        PMPlayerAndroid.getPMPlayer().StopMedia();
    }

    /**
     * Same clearing as checkWiFiChanged; posting to the UI thread lets it be called from any
     * thread.
     */
    private void clearBelongingsRecord(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mServers.clear();
                mPmpListData.clear();
                mPmpListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Going to 0 from any status stops media, clears all login state and restarts the scan. Only
     * the change from 0 to 1 stops scanning, clears the list and asks for capture permission;
     * other changes, such as 1 to 2, do nothing here.
     */
    @Override
    public void onStatusChanged(int oldStatus, int newStatus) {
        if(newStatus == 0){
            StopMedia();
            vSelectedItem = null;
            selectedRecord = null;
            m_bLoginSuccess = false;
            m_bAdminExist = false;
            m_bConfCtrl = false;
            m_bBasicMode = false;
            sKey = "";
            PMPlayerAndroid.getPMPlayer().StartScanBelongings();

        }else if(oldStatus == 0 && newStatus == 1){
            PMPlayerAndroid.getPMPlayer().StopScanBelongings();
            clearBelongingsRecord();
            launchScreenService();
        }
    }

    private RemoteViews rvView;
    /**
     * Rebuilds the custom notification from selectedRecord and the three button flags and posts it
     * under id 100, replacing the previous one; selectedRecord must be set.
     */
    private void addNotification_test(Boolean changing){

        if(rvView!=null)
            rvView.removeAllViews(getResId("view_notification","layout",getPackageName()));

        rvView = new RemoteViews(getPackageName(), getResId("view_notification","layout",getPackageName()));

        rvView.setTextViewText(getResId("device_name","id",getPackageName()), selectedRecord.name().toString());
        rvView.setTextViewText(getResId("device_ip","id",getPackageName()), selectedRecord.address().toString());

        if (isStreaming){
            rvView.setBoolean(getResId("button_start_record","id",getPackageName()),"setEnabled",isEnable);
            rvView.setImageViewResource(getResId("button_start_record","id",getPackageName()),getResId("ic_stop","drawable",getPackageName()));
        }else {
            rvView.setBoolean(getResId("button_start_record","id",getPackageName()),"setEnabled",isEnable);
            rvView.setImageViewResource(getResId("button_start_record","id",getPackageName()),getResId("ic_play","drawable",getPackageName()));
        }

        if (isVisible){
            rvView.setInt(getResId("button_start_record","id",getPackageName()), "setVisibility", View.VISIBLE);
        }else {
            rvView.setInt(getResId("button_start_record","id",getPackageName()), "setVisibility", View.INVISIBLE);
        }

        // Both broadcasts use request code 0, and their different actions keep the two
        // PendingIntents separate.
        Intent intentStart = new Intent();
        intentStart.setAction("altavo_start_record");
        PendingIntent intentStartRecording = PendingIntent.getBroadcast(this, 0, intentStart, PendingIntent.FLAG_UPDATE_CURRENT);
        rvView.setOnClickPendingIntent(getResId("button_start_record","id",getPackageName()), intentStartRecording);

        Intent intentExit = new Intent();
        intentExit.setAction("altavo_exit");
        PendingIntent intentExitService = PendingIntent.getBroadcast(this, 0, intentExit, PendingIntent.FLAG_UPDATE_CURRENT);
        rvView.setOnClickPendingIntent(getResId("button_exit","id",getPackageName()), intentExitService);

        Intent intent2 = new Intent();
        intent2.setAction("Altavo_Notification_Delete");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 100, intent2, 0);

        Notification notification = new Notification.Builder(this).setSmallIcon(getResId("ic_launcher","drawable",getPackageName())).setContent(rvView).setDeleteIntent(pendingIntent).build();
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(100, notification);
    }

    /**
     * Written by transformateResolution and read by processLogin straight after; they stay
     * unchanged when the encoder type is neither 0 nor 1.
     */
    public static int mWidthPixels_Modified;
    public static int mHeightPixels_Modified;

    /**
     * Works out the size to encode from the capture size in mApp and the saved encoder type.
     * Software encoding limits each side on its own to 1920x1080, so the 1280x720 set by
     * setResolution stays 1280x720.
     */
    private void transformateResolution() {
        int width_upper = 1920;
        int height_upper = 1080;
        int width_origin = mApp.mWidthPixels;
        int height_origin = mApp.mHeightPixels;

        int EncoderType = AppSetting.GetDefaultSetting().EncoderType();

        if(EncoderType == 0){ // 0 is mean software encoding
            if(width_origin > width_upper && height_origin > height_upper){
                mWidthPixels_Modified = width_upper;
                mHeightPixels_Modified = height_upper;
            }else if(width_origin > width_upper){
                mWidthPixels_Modified = width_upper;
                mHeightPixels_Modified = height_origin;
            }else if(height_origin > height_upper){
                mWidthPixels_Modified = width_origin;
                mHeightPixels_Modified = height_upper;
            }else{
                mWidthPixels_Modified = width_origin;
                mHeightPixels_Modified = height_origin;
            }

        }else if (EncoderType == 1) { // 1 is mean hardware encoding
            // Hardware encoding uses the first AVC encoder's supported width and height, capped at
            // 1920 and 1080, and scales both sides by one ratio when either side is over the
            // limit.
            String    mimeType = "video/avc";
            MediaCodecInfo mci = selectCodec(mimeType);

            Range<Integer> supportWidthRange = mci.getCapabilitiesForType(mimeType).getVideoCapabilities().getSupportedWidths();
            Range<Integer> supportHeightRange = mci.getCapabilitiesForType(mimeType).getVideoCapabilities().getSupportedHeights();

            int width_upper_MediaCodec = supportWidthRange.getUpper();
            int height_upper_MediaCodec = supportHeightRange.getUpper();

            if (width_upper_MediaCodec >= width_upper) {
                width_upper_MediaCodec = width_upper;
            }
            if (height_upper_MediaCodec >= height_upper) {
                height_upper_MediaCodec = height_upper;
            }


            // For example, with 2560x1440 and a codec that allows more than 1920x1080, both sides
            // are over, the aspect ratios match, and the ratio is 1920/2560 = 0.75, giving
            // 1920x1080. Rounding then turns the height into 1072.
            double ratio = 1;
            if (width_origin > width_upper_MediaCodec && height_origin <= height_upper_MediaCodec) {
                ratio = (double) width_upper/width_origin;
            } else if (width_origin <= width_upper_MediaCodec && height_origin > height_upper_MediaCodec){
                ratio = (double) height_upper/height_origin;
            } else if (width_origin > width_upper_MediaCodec && height_origin > height_upper_MediaCodec) {
                // When the aspect ratios match, either side gives the same scale.
                if ((double)(width_origin)/height_origin == (double)width_upper/height_upper_MediaCodec){
                    // Uses the codec's width limit, so the scaled width lands on that limit.
                    ratio = (double) width_upper_MediaCodec/width_origin;
                } else if ((double)(width_origin)/height_origin < (double)(width_upper_MediaCodec)/height_upper_MediaCodec ) {
                    ratio = (double) height_upper/height_origin;
                } else if ((double)(width_origin)/height_origin > ((float)width_upper_MediaCodec)/height_upper_MediaCodec ){
                    ratio = (double) width_upper_MediaCodec/width_origin;
                }
            }else {
                // When both sides already fit, the original size is used with no rounding to a
                // multiple of 16.
                mWidthPixels_Modified = width_origin;
                mHeightPixels_Modified = height_origin;

                Log.d(TAG, "step-3");
                Log.d(TAG, "modified width, height");
                Log.d(TAG, "modified width = "+ mWidthPixels_Modified);
                Log.d(TAG, "modified height = "+ mHeightPixels_Modified);

                return;
            }

            int width_modified = (int)(width_origin * ratio);
            int height_modified = (int)(height_origin * ratio);

            // Both sides are rounded down to multiples of 16 after scaling, so the result can be
            // slightly smaller than the limit.
            width_modified = roundDownToMultipleOf16(width_modified);
            height_modified = roundDownToMultipleOf16(height_modified);

            mWidthPixels_Modified = width_modified;
            mHeightPixels_Modified = height_modified;

            Log.d(TAG, "step-3");
            Log.d(TAG, "modified width, height");
            Log.d(TAG, "modified width = "+ mWidthPixels_Modified);
            Log.d(TAG, "modified height = "+ mHeightPixels_Modified);
        }
    }

    // Round down to a multiple of 16
    private int roundDownToMultipleOf16(int n){
        // Counts up in steps of 16 until the product passes n. For example, 1080 stops at i = 68
        // because 1088 > 1080, giving 67 * 16 = 1072, while 1920 gives 1920 itself; n of 0 or less
        // returns -1.
        int k = -1;
        if (n <= 0) {
            return -1;
        }
        int i = 0;
        while (true) {
            i++;
            if (i * 16 > n) {
                k = (i - 1) * 16;
                break;
            }
        }
        return k;
    }

    /**
     * Returns the first encoder, in MediaCodecList order, that lists the MIME type (case is
     * ignored), or null if none does.
     */
    private MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each run posts the notification again and flips changing, passing the opposite of the
     * current value; it runs on the Timer's thread.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            if (changing) {
                addNotification_test(false);
                changing = false;
            } else {
                addNotification_test(true);
                changing = true;
            }
            System.out.println("qoo");
        }
    }

    /**
     * Ordinals are compared with a record's commWay, so DC_MANUAL must stay first (0) to match the
     * player's numbering.
     */
    enum DiscoveryWay {
        DC_MANUAL,
        DC_Lan,
        DC_Jingle
    }

    /**
     * Ordinals are compared with discoveringState in OnBelongingsScanReport, so the order of these
     * constants must match the player's values.
     */
    enum BelongingsState {
        BS_NotExist,
        BS_Discovered,
        BS_Self
    }
}
