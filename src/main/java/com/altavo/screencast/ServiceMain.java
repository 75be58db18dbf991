/*
 * Runs the screen-mirroring control as a foreground Android service: it keeps a custom
 * notification with a play/stop button and turns presses and remote commands into streaming jobs.
 * onStartCommand reads a TaskType extra. TaskType 0 stores device info and screen metrics and, for
 * encoder type 0, builds a MediaProjection virtual display whose frames reach ScreenData through
 * an ImageReader; TaskType 1 only refreshes the button; TaskType 2 asks for exit. Button
 * broadcasts go to ActionBroadcastReceiver, which issues jobs through CommandManagerAndroid;
 * results return via OnJobEvent and OnCommand. Each path sets isStreaming, isEnable, isVisible and
 * m_bConfCtrl, then calls updateNotification to redraw from them.
 */
package com.altavo.screencast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.altavo.activitycontrol.ApplicationMain;
import com.altavo.core.CommandListener;
import com.altavo.core.CommandManagerAndroid;
import com.altavo.core.JobEventListener;
import com.altavo.core.PMPlayerAndroid;
import com.altavo.core.PMSyncEvent;
import com.altavo.core.PbcCommandListener;

import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import nss.model.AppSetting;

/**
 * Acts as listener in three roles: JobEventListener receives results of the jobs it issues with
 * itself as callback, CommandListener receives the five command names registered in onCreate, and
 * PbcCommandListener's handler is empty.
 */
public class ServiceMain extends Service implements JobEventListener,PbcCommandListener,CommandListener  {

    /**
     * Broadcast actions carried by the notification's PendingIntents and matched by the receiver's
     * filter; the start action also serves as stop, because the receiver toggles on isStreaming.
     */
    public static final String ACTION_START_RECORDING = "altavo_start_record";
    public static final String ACTION_STOP_RECORDING="altavo_stop_record";
    public static final String ACTION_EXIT = "altavo_exit";
    public static final String ACTION_NOTIFICATION_DELETE = "Altavo_Notification_Delete";
    /**
     * One channel ID shared by initChannels, the foreground notification and the control
     * notification, so all of them land on the same channel.
     */
    public static final String NOTIFICATION_ChannelID = "Control";
    public int mWidthPixels_Origin;
    public int mHeightPixels_Origin;
    /**
     * Capped capture size from transformateResolution. It is static, so ScreenData,
     * ScreenShotCapturer, the ImageReader and the virtual display all read the same values. It
     * stays 0 until transformateResolution first runs.
     */
    public static int mWidthPixels_Modified;
    public static int mHeightPixels_Modified;

    MyTimerTask myTask=null;
    Timer myTimer=null;

    private NotificationCompat.Builder notificationBuilder;
    private Notification notification;
    /**
     * Flipped on each MyTimerTask run to alternate the argument passed to addNotification_test.
     */
    private boolean changing=false;
    /**
     * Current notification layout. addNotification rebuilds it and updateNotification edits it;
     * while it is null, updateNotification posts nothing.
     */
    private RemoteViews rvView;
    private String TAG="ServiceMain";

    private ScreenData screenData;
    private ScreenShotCapturer screenShotCapturer;
    private ActionBroadcastReceiver mActionReceiver=null;

    private VirtualDisplay mVirtualDisplay=null;
    private Surface mSurface=null;
    private MediaCodec mMediaCodec=null;
    private Thread HardwareEncoderThread;
    /**
     * Whether a stream is believed active. It chooses the play or stop icon and decides whether a
     * start broadcast starts or stops.
     */
    private boolean isStreaming=false;
    private boolean stopflag=false;
    private String DeviceName;
    private String DeviceIP;
    /**
     * Whether the button is clickable. A press sets it false until a job result or command sets it
     * back to true.
     */
    private boolean isEnable;
    private boolean m_bAdminExist=false;
    /**
     * Conference-control mode. In this mode the button is hidden unless a stream is running, and
     * StartPlaying and StopByAdmin change state only here.
     */
    private boolean m_bConfCtrl=false;
    private boolean isVisible=true;
    private ImageReader mImageReader;
    private Handler mDataHandler;
    private HandlerThread mDataHandleThread;
    /**
     * Set when the exit or delete broadcast is handled, just before the process is ended.
     */
    private boolean notificationFlag=false;
    private ApplicationMain mApp;
    /**
     * Feature type Desktop Flag.
     */
    private static final int kFeatureTypeDesktopFlag = 1;

    /**
     * Enters the foreground before any other setup. It then registers the notification-action
     * receiver and the command handlers that feed OnCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        forceForeground();

        // The cast requires the application class to be ApplicationMain; it supplies the
        // projection, screen size, density and display metrics used later.
        mApp=(ApplicationMain) getApplication();

        mActionReceiver = new ActionBroadcastReceiver();
        IntentFilter filter = new IntentFilter();

        // Only these three actions reach the receiver.
        filter.addAction(ACTION_START_RECORDING);
        filter.addAction(ACTION_EXIT);
        filter.addAction(ACTION_NOTIFICATION_DELETE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only broadcasts sent by this app are delivered.
            registerReceiver(mActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only senders holding the app's signature permission (the manifest's) are delivered.
            registerReceiver(mActionReceiver, filter, getPackageName() + ".permission.ACTION", null);
        }

        // Each name registered here routes to OnCommand with this service as handler; OnCommand
        // compares the name string to choose its branch.
        CommandManagerAndroid.getCommandManager().addCommandHandler("StartPlaying",this);
        CommandManagerAndroid.getCommandManager().addCommandHandler("StopFromRC",this);
        CommandManagerAndroid.getCommandManager().addCommandHandler("ChangeToConfCtrl",this);
        CommandManagerAndroid.getCommandManager().addCommandHandler("ChangeToNormal",this);
        CommandManagerAndroid.getCommandManager().addCommandHandler("StopByAdmin",this);

    }
    /**
     * On Android O and later, posts a bare notification on the channel under ID 100 via
     * startForeground. addNotification later posts to the same ID, so the control notification
     * replaces it. Below O it does nothing.
     */
    public void forceForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initChannels(getApplicationContext());
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), NOTIFICATION_ChannelID);
            Notification notification = builder.build();
            startForeground(100, notification);
        }
    }
    /**
     * Looks up a resource ID by name at run time. getIdentifier returns 0 when no resource
     * matches, and that 0 is passed on unchecked.
     */
    public int getResId(String pVariableName, String pResourcename, String pPackageName) {
        return getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
    }
    /**
     * Alternates on each run: when changing is true it calls addNotification_test(false) and
     * clears the flag, otherwise it calls it with true and sets the flag.
     */
    class MyTimerTask extends TimerTask{
        @Override
        public void run() {
            if(changing)
            {
                addNotification_test(false);
                changing=false;
            }
            else
            {
                addNotification_test(true);
                changing=true;
            }
            System.out.println("qoo");
        }
    }
    /**
     * Builds a fresh layout with device name and IP, wires the start and exit buttons and the
     * swipe-away delete intent, then lets updateNotification set the button state and post. It
     * shares the instance lock with updateNotification, so a rebuild and a redraw cannot
     * interleave.
     */
    private synchronized void addNotification() {

        if(rvView!=null) {
            rvView.removeAllViews(getResId("view_notification", "layout", getPackageName()));
        }

        rvView=new RemoteViews(getPackageName(),getResId("view_notification", "layout", getPackageName()));
        rvView.setTextViewText(getResId("device_name", "id", getPackageName()),DeviceName);
        rvView.setTextViewText(getResId("device_ip", "id", getPackageName()),DeviceIP);

        Intent intentStart = new Intent();
        intentStart.setAction(ACTION_START_RECORDING);
        // Start and exit both use request code 0. Their actions differ, and PendingIntent matching
        // compares actions, so each button keeps its own intent.
        PendingIntent intentStartRecording = PendingIntent.getBroadcast(this, 0, intentStart, PendingIntent.FLAG_UPDATE_CURRENT);
        rvView.setOnClickPendingIntent(getResId("button_start_record","id",getPackageName()), intentStartRecording);

        Intent intentExit=new Intent();
        intentExit.setAction(ACTION_EXIT);
        PendingIntent intentExitService=PendingIntent.getBroadcast(this,0,intentExit,PendingIntent.FLAG_UPDATE_CURRENT);
        rvView.setOnClickPendingIntent(getResId("button_exit","id",getPackageName()), intentExitService);

        Intent intent2 = new Intent();
        intent2.setAction(ACTION_NOTIFICATION_DELETE);
        // The delete intent fires the same exit path as the exit button when the user swipes the
        // notification away.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 100, intent2, 0);

        notificationBuilder = new NotificationCompat.Builder(this,NOTIFICATION_ChannelID);
        notificationBuilder.setSmallIcon(getResId("ic_launcher", "drawable", getPackageName()))
                .setDeleteIntent(pendingIntent);

        updateNotification();
    }
    /**
     * Creates or updates the channel. Calling it again with the same ID updates the existing
     * channel instead of adding a second one.
     */
    public void initChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_ChannelID, "Mirror Control", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Mirror Control");
            notificationManager.createNotificationChannel(channel);
        }
    }
    /**
     * Applies the four state fields to the start button. In conference mode while streaming, the
     * enabled flag is applied, and an enabled button gets the stop icon and is made visible; when
     * idle the button is hidden. In normal mode the icon is one of four: stop, stop-disabled, play
     * or play-disabled, picked by isStreaming and isEnable, and visibility follows isVisible.
     * Example: a press in normal mode gives isStreaming=true and isEnable=false, which yields
     * ic_stop_disable, visible. The result is posted under ID 100.
     */
    private synchronized void updateNotification() {
        if(rvView!=null) {
            if (m_bConfCtrl)
            {
                if(isStreaming)
                {
                    rvView.setBoolean(getResId("button_start_record","id",getPackageName()),"setEnabled",isEnable);

                    if(isEnable)
                    {
                        rvView.setImageViewResource(getResId("button_start_record", "id", getPackageName()), getResId("ic_stop", "drawable", getPackageName()));
                        rvView.setInt(getResId("button_start_record","id",getPackageName()), "setVisibility", View.VISIBLE);
                    }

                    // Sets the static ScreenCaptureActivity flag only in conference mode: false
                    // while streaming, true when idle.
                    ScreenCaptureActivity.showStop = false;

                }
                else
                {
                    rvView.setInt(getResId("button_start_record","id",getPackageName()), "setVisibility", View.INVISIBLE);
                    ScreenCaptureActivity.showStop = true;
                }
            }
            else
            {
                if (isStreaming) {

                    rvView.setBoolean(getResId("button_start_record","id",getPackageName()),"setEnabled",isEnable);

                    if(isEnable)
                    {
                        rvView.setImageViewResource(getResId("button_start_record", "id", getPackageName()), getResId("ic_stop", "drawable", getPackageName()));
                    }
                    else
                    {
                        rvView.setImageViewResource(getResId("button_start_record", "id", getPackageName()), getResId("ic_stop_disable", "drawable", getPackageName()));
                    }

                } else {


                    rvView.setBoolean(getResId("button_start_record","id",getPackageName()),"setEnabled",isEnable);

                    if(isEnable)
                    {
                        rvView.setImageViewResource(getResId("button_start_record", "id", getPackageName()), getResId("play_btn", "drawable", getPackageName()));
                    }
                    else
                    {
                        rvView.setImageViewResource(getResId("button_start_record", "id", getPackageName()), getResId("ic_play_disable", "drawable", getPackageName()));
                    }
                }
                if (isVisible)
                {
                    rvView.setInt(getResId("button_start_record", "id", getPackageName()), "setVisibility", View.VISIBLE);
                }
                else {
                    rvView.setInt(getResId("button_start_record", "id", getPackageName()), "setVisibility", View.INVISIBLE);
                }
            }

            // notificationBuilder is set by addNotification in the same call that first sets
            // rvView.
            notificationBuilder.setContent(rvView);

            NotificationManager nmManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Posting under ID 100 replaces the foreground notification from forceForeground
            // instead of adding a second one.
            nmManager.notify(100,notificationBuilder.build());
        }
    }
    /**
     * Handles button and swipe broadcasts. The start action toggles. When idle it disables the
     * button, marks streaming and issues the transfer job. When streaming it disables the button,
     * marks idle, hides the button in conference mode and issues the stop job. In both cases the
     * redraw comes before the job, so the disabled button shows at once. The button is enabled
     * again later from OnJobEvent.
     */
    public class ActionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if(action.equals(ACTION_START_RECORDING)) {
                if (!isStreaming) {
                    isEnable=false;
                    isVisible=true;
                    isStreaming = true;
                    updateNotification();
                    startPlay();
                } else {
                    if(m_bConfCtrl)
                    {
                        isEnable = false;
                        isVisible=false;
                        isStreaming = false;
                        updateNotification();
                    }
                    else {
                        isEnable = false;
                        isVisible=true;
                        isStreaming = false;
                        updateNotification();
                    }
                    stopPlay();

                }
            }
            else if(action.equals(ACTION_EXIT) || action.equals(ACTION_NOTIFICATION_DELETE)) {
                notificationFlag=true;
                if (isStreaming) {

                    stopPlay();
                }
                StopMedia();

                unregisterReceiver(mActionReceiver);
                // Cleared so that the check in onDestroy does not unregister the same receiver a
                // second time, which would throw.
                mActionReceiver = null;

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(100);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                } else {
                    stopSelf();
                }
                // Ends the whole process, so nothing after this line runs.
                System.exit(0);
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system passes when it restarts a sticky service after its
        // process died; that case is handled in the else branch.
        if(intent!=null) {
            Bundle bundle = intent.getExtras();
            // Extras must be present, or getExtras returns null and the next call throws. A
            // missing TaskType key reads as 0, which means full setup.
            int TaskType = bundle.getInt("TaskType");

            if (TaskType == 0) {

                DeviceName = bundle.getString("DeviceName");
                DeviceIP = bundle.getString("DeviceIP");

                m_bAdminExist = bundle.getBoolean("AdminExist");
                m_bConfCtrl = bundle.getBoolean("ConfCtrl");
                screenData = new ScreenData();

                mWidthPixels_Origin=mApp.mWidthPixels;
                mHeightPixels_Origin=mApp.mHeightPixels;

                // store to ScreenData class.
                ScreenData.mHeightPixels_Origin=mApp.mHeightPixels;
                ScreenData.mWidthPixels_Origin=mApp.mWidthPixels;
                ScreenData.mDensity_Origin=mApp.mScreenDensity;
                ScreenData.mMediaProjection=mApp.mMediaProjection;

                // Only encoder type 0 caps the size and builds the virtual display. Other types
                // leave the static Modified sizes unchanged, so the values passed to
                // ScreenShotCapturer below are the earlier ones, 0 on a first run.
                int EncoderType=AppSetting.GetDefaultSetting().EncoderType();

                if(EncoderType==0)
                {
                    transformateResolution();

                    ScreenData.setVideoHeight(mHeightPixels_Modified);
                    ScreenData.setVideoWidth(mWidthPixels_Modified);

                    createVirtualDisplay();
                }

                ScreenShotCapturer.mDensity=mApp.mScreenDensity;
                ScreenShotCapturer.mMediaProjection=mApp.mMediaProjection;
                ScreenShotCapturer.mDisplayMetrics=mApp.mDisplayMetrics;

                ScreenShotCapturer.screenActualWidth=mWidthPixels_Modified;
                ScreenShotCapturer.screenActualHeight=mHeightPixels_Modified;

            } else if (TaskType == 1) {
                isStreaming = bundle.getBoolean("isStreaming");
                isVisible = bundle.getBoolean("isVisible");
                updateNotification();

                return super.onStartCommand(intent, flags, startId);
            } else if (TaskType == 2) {
                // The exit broadcast is delivered later, so this call still falls through to
                // rebuild the notification first.
                Intent exitIntent = new Intent(ACTION_EXIT);
                sendBroadcast(exitIntent);
            }

            // TaskType 0, 2 and any other value reach here: the button is enabled and the
            // notification is rebuilt from scratch.
            isEnable = true;
            addNotification();
            if (TaskType == 0) {
                boolean auto_play = AppSetting.GetDefaultSetting().AutoPlay();
                if (auto_play) {
                    // Auto-play sends the same broadcast as a button press, so it passes through
                    // the toggle in the receiver.
                    Intent autoPlayIntent = new Intent(ACTION_START_RECORDING);
                    sendBroadcast(autoPlayIntent);
                }
            }
        }
        else
        {
            stopSelf();
            System.exit(0);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets up frame capture for encoder type 0. The projection mirrors the screen onto an
     * ImageReader surface at the capped size, and both the display callbacks and the image
     * listener run on one background HandlerThread, so frames are processed one at a time, off the
     * main thread.
     */
    public void createVirtualDisplay()
    {
        int EncoderType=AppSetting.GetDefaultSetting().EncoderType();

        if(EncoderType==0)
        {
           // use ImageReader to handle the screen bitmap each frame
            mImageReader=ImageReader.newInstance(mWidthPixels_Modified,mHeightPixels_Modified,PixelFormat.RGBA_8888,5);
            mSurface=mImageReader.getSurface();

            mDataHandleThread=new HandlerThread("dataHandleThread");
            mDataHandleThread.start();
            mDataHandler=new Handler(mDataHandleThread.getLooper());

           // create virtual display of mediaprojection

            mVirtualDisplay=mApp.mMediaProjection.createVirtualDisplay("ScreenCapture",mWidthPixels_Modified,mHeightPixels_Modified,mApp.mScreenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,mSurface,null,mDataHandler);

            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {

                    Image img=null;

                    try{
                        // Takes only the newest frame and closes any older queued ones; it returns
                        // null when no frame is ready.
                        img=reader.acquireLatestImage();

                        if(img!=null)
                        {
                            Image.Plane[] planes=img.getPlanes();
                            if(planes[0].getBuffer()==null)
                            {
                                // Returning here still runs the finally block, so the image is
                                // closed.
                                return;
                            }

                            // Rows may be padded past the width; the NV21 conversion reads only the width.
                            Bitmap bitmap=Bitmap.createBitmap(mApp.mDisplayMetrics,planes[0].getRowStride()/planes[0].getPixelStride(),mHeightPixels_Modified,Bitmap.Config.ARGB_8888);
                            ByteBuffer buffer = planes[0].getBuffer();


                            bitmap.copyPixelsFromBuffer(buffer);

                            // The bitmap is recycled right after setByteData, so ScreenData must
                            // not use it after that call returns.
                            if(!stopflag) {

                                ScreenData.setData(bitmap);
                                ScreenData.setByteData();
                                bitmap.recycle();
                            }
                        }

                    }
                    catch(Exception e){}
                    finally{
                        // Closing returns the slot to the reader. Without it, all five slots would
                        // fill and later frames could not be acquired.
                        if(img!=null)
                        {
                            img.close();
                        }
                    }

                }
            },mDataHandler);
        }
    }

    /**
     * Tears down capture in order: stops the shared projection, releases the virtual display,
     * quits the frame thread, closes the reader, then unregisters the receiver if the exit path
     * did not already do so.
     */
    @Override
    public void onDestroy() {
        if(mApp.mMediaProjection!=null)
        {
            mApp.mMediaProjection.stop();
            // The projection lives on the application object and is cleared there so no other code
            // reuses a stopped projection.
            mApp.mMediaProjection=null;
        }

        if(mVirtualDisplay!=null)
        {
            mVirtualDisplay.release();
            mVirtualDisplay=null;
        }

        if(mMediaCodec!=null)
        {
            mMediaCodec=null;
        }

        if(mDataHandleThread!=null)
        {
            mDataHandleThread.quit();
            mDataHandleThread=null;
        }

        if(mDataHandler!=null)
        {
            mDataHandler=null;
        }

        if(mImageReader!=null)
        {
            mImageReader.close();
            mImageReader=null;
        }
        if(mActionReceiver!=null)
        {
            unregisterReceiver(mActionReceiver);
        }
        if(screenShotCapturer!=null)
        {
            screenShotCapturer=null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and runs only through start commands.
        return null;
    }

    /**
     * Returns a configured H.264 encoder, or null after releasing it if creation or configure
     * throws.
     */
    private MediaCodec createH264Encoder(){
        transformateResolution();
        // The format uses the application's original width and height, not the capped static sizes
        // that transformateResolution writes. Bitrate is 4096*1024 = 4,194,304 bit/s at 30 fps,
        // with an I-frame every 5 seconds and surface input.
        MediaFormat mediaFormat=MediaFormat.createVideoFormat("video/avc",mApp.mWidthPixels,mApp.mHeightPixels);
        // Set input format.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Set bitrate.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 4096*1024);
        // Set frame rate.
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // Set I Frame interval.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        MediaCodec mediaCodec=null;

        try {
            String mime = "video/avc";
            mediaCodec = MediaCodec.createEncoderByType(mime);

            if (mediaCodec != null) {
                mediaCodec.configure(mediaFormat, null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);

            }
        }
        catch (Exception e)
        {
            Log.i(TAG,"createH264Encoder-Exception: "+e.toString());
            e.printStackTrace();
            if(mediaCodec!=null)
            {
                mediaCodec.release();
                mediaCodec=null;
            }
        }

        return mediaCodec;

    }

    /**
     * Masks the low four bits of byte 4, the NAL header position after a four-byte H.264 start
     * code, and returns false only for values 1 and 7. Example: 0x65 gives 5, so true; 0x41 gives
     * 1 and 0x67 gives 7, so false. The array needs at least five bytes, or indexing throws.
     */
    static boolean isKeyFrame(byte[] data) {
        int type = data[4] & 0x0F;
        return type != 0x01 && type != 0x07;
    }

    /**
     * The names are checked one after another, not as else-if, but each name matches at most one
     * branch. StartPlaying and StopByAdmin change state only in conference mode. The two Change
     * commands switch mode and reset the button. StopFromRC issues the stop job for encoder types
     * 0 and 1 and then sets the button idle, hiding it in conference mode.
     */
    @Override
    public void OnCommand(String CommandName, Hashtable<String, Object> InData, Hashtable<String, Object> OutData, PMSyncEvent eFinishEvent) {
        if(CommandName.compareTo("StartPlaying")==0) {
            Log.i(TAG,"[Android Tx] Receive startplaying, update UI");
            if(m_bConfCtrl) {
                isEnable = true;
                isVisible = true;
                isStreaming = true;
                updateNotification();
            }
        }
        if(CommandName.compareTo("StopByAdmin")==0) {
            Log.i(TAG,"[Android Tx] Receive stopbyadmin, update UI");
            if(m_bConfCtrl) {
                isEnable = true;
                isVisible = true;
                isStreaming = false;
                updateNotification();
            }
        }
        if(CommandName.compareTo("ChangeToConfCtrl")==0) {
            Log.i(TAG,"[Android Tx] Receive ChangeToConfCtrl, update UI");
            m_bConfCtrl= true;
            isEnable = true;
            isVisible = false;
            isStreaming = false;
            updateNotification();
        }
        if(CommandName.compareTo("ChangeToNormal")==0) {
            Log.i(TAG,"[Android Tx] Receive ChangeToNormal, update UI");
            m_bConfCtrl= false;
            isEnable = true;
            isVisible = true;
            isStreaming = false;
            updateNotification();
        }
        if(CommandName.compareTo("StopFromRC")==0) {
            Log.i(TAG,"[Android Tx] Receive StopFromRC, update UI");

            int EncoderType=AppSetting.GetDefaultSetting().EncoderType();

            if(EncoderType==0)
            {
                stopPlay();
            }
            else if(EncoderType==1)
            {
                stopPlay();
            }
            if(!m_bConfCtrl) {
                isEnable = true;
                isVisible = true;
                isStreaming = false;
                updateNotification();
            }
            else
            {
                isEnable = true;
                isVisible = false;
                isStreaming = false;
                updateNotification();
            }
        }

        // Signalled for every command name, matched or not.
        eFinishEvent.doNotify();
    }
    @Override
    public void OnPbcCommand(String CommandName, Hashtable<String, Object> InData, Hashtable<String, Object> OutData) {

    }
    /**
     * Handles job results. ErrorCode must be an Integer in InData; a missing value throws when
     * unboxed. A negative code shows a toast, mapping -1 to -8 to fixed texts and any other value
     * to "Error". Otherwise a successful transfer marks the stream active, a successful stop marks
     * it idle, and the redraw is posted 2000 ms later.
     */
    @Override
    public void OnJobEvent(String JobName, Hashtable<String, Object> InData, Hashtable<String, Object> OutData) {
        Log.i(TAG,"[Android Tx] OnJobEvent");
        int errorCode = (Integer) InData.get("ErrorCode");

        if (errorCode < 0) {
            String sErrorMsg = "Error";
            switch (errorCode) {
                case -1:
                    sErrorMsg = "Generic Error";
                    break;
                case -2:
                    sErrorMsg = "Arg error";
                    break;
                case -3:
                    sErrorMsg = "Joiner is not exist";
                    break;
                case -4:
                    sErrorMsg = "Presenter is not exist";
                    break;
                case -5:
                    sErrorMsg = "Feature is not supported";
                    break;
                case -6:
                    sErrorMsg = "Feature exist";
                    break;
                case -7:
                    sErrorMsg = "Other task is in progress";
                    break;
                case -8:
                    sErrorMsg = "Already has a presenter";
                    break;
            }
            // Applies the configured font if the toast's view is a LinearLayout whose first child
            // is a TextView. Any failure is swallowed, including a null font setting or a null
            // view from getView, which text toasts return on newer Android. The toast then shows
            // in the default font.
            Toast toast = Toast.makeText(this,sErrorMsg,Toast.LENGTH_SHORT);
            try {
                String fontFile = AppSetting.GetDefaultSetting().DefaultFontFile();
                if (fontFile == null) throw new RuntimeException("no font file");
                Typeface tf = Typeface.createFromAsset (getApplicationContext ().getAssets (), fontFile);
                if (tf == null) throw new RuntimeException("no type face");

                LinearLayout group = (LinearLayout) toast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);
                overrideFonts (getApplicationContext(),messageTextView, fontFile);
            } catch (Exception e) {}

            toast.show();
        } else {
            if (JobName.equals("NS_CMD_Transfer")) {
                isEnable = true;
                isVisible = true;
                isStreaming = true;


                // new Handler() binds to the calling thread's Looper, so OnJobEvent must run on a
                // thread that has one, or the constructor throws.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateNotification();
                    }
                }, 2000);

            }

            if (JobName.equals("NSS_CMD_StopFeature")) {

                // Same idle state either way, but the button stays hidden in conference mode.
                if(!m_bConfCtrl) {
                    isEnable = true;
                    isVisible = true;
                    isStreaming = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateNotification();
                        }
                    }, 2000);

                }
                else
                {
                    isEnable = true;
                    isVisible = false;
                    isStreaming = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateNotification();
                        }
                    }, 2000);
                }


            }
        }
    }
    /**
     * Issues the transfer job with Force set and this service as listener, so the result arrives
     * in OnJobEvent; it then shows a toast.
     */
    private void startPlay()
    {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.clear();
        data.put("JobName","NS_CMD_Transfer");
        data.put("NextName", PMPlayerAndroid.getDeviceRepresentName());
        data.put("FeatureID", kFeatureTypeDesktopFlag);
        data.put("Force",true);
        CommandManagerAndroid.getCommandManager().IssueJob("NS_CMD_Transfer", data, this);

        Toast toast = Toast.makeText(this,"Start streaming",Toast.LENGTH_SHORT);
        try {
            String fontFile = AppSetting.GetDefaultSetting().DefaultFontFile();
            if (fontFile == null) throw new RuntimeException("no font file");
            Typeface tf = Typeface.createFromAsset (getAssets(), fontFile);
            if (tf == null) throw new RuntimeException("no type face");

            LinearLayout group = (LinearLayout) toast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);
            overrideFonts (getApplicationContext(),messageTextView, fontFile);
        } catch (Exception e) {}
        toast.show();
    }
    /**
     * Issues the stop job, naming this device as both requester and joiner; the result also
     * arrives in OnJobEvent.
     */
    private void stopPlay()
    {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.clear();
        data.put("JobName","NSS_CMD_StopFeature");
        data.put("Requester", PMPlayerAndroid.getDeviceRepresentName());
        data.put("JoinerID", PMPlayerAndroid.getDeviceRepresentName());
        data.put("FeatureID", kFeatureTypeDesktopFlag);
        CommandManagerAndroid.getCommandManager().IssueJob("NSS_CMD_StopFeature", data, this);

        Toast toast = Toast.makeText(this,"Stop streaming",Toast.LENGTH_SHORT);
        try {
            String fontFile = AppSetting.GetDefaultSetting().DefaultFontFile();
            if (fontFile == null) throw new RuntimeException("no font file");
            Typeface tf = Typeface.createFromAsset (getApplicationContext ().getAssets (), fontFile);
            if (tf == null) throw new RuntimeException("no type face");

            LinearLayout group = (LinearLayout) toast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);
            overrideFonts (getApplicationContext(),messageTextView, fontFile);
        } catch (Exception e) {}
        toast.show();

    }
    private void StopMedia()
    {
        PMPlayerAndroid.getPMPlayer().StopMedia();
    }

    /**
     * Scans codecs in list order and returns the first encoder that lists the MIME type, compared
     * ignoring case; it returns null when none matches.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {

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
     * Clamps width to 1920 and height to 1080 separately, the same as taking the minimum of each,
     * without keeping the aspect ratio. Examples: 2560x1600 becomes 1920x1080, 2400x1080 becomes
     * 1920x1080, and a portrait 1080x2400 becomes 1080x1080.
     */
    private void transformateResolution() {
        // manual to change the resolution here.
        int width_upper=1920;
        int height_upper=1080;
        int width_origin=mApp.mWidthPixels;
        int height_origin=mApp.mHeightPixels;


        if(width_origin>width_upper&&height_origin>height_upper)
        {

            mWidthPixels_Modified=width_upper;
            mHeightPixels_Modified=height_upper;

        }
        else if(width_origin>width_upper)
        {

            mWidthPixels_Modified=width_upper;
            mHeightPixels_Modified=height_origin;

        }
        else if(height_origin>height_upper)
        {

            mWidthPixels_Modified=width_origin;
            mHeightPixels_Modified=height_upper;

        }
        else
        {
            mWidthPixels_Modified=width_origin;
            mHeightPixels_Modified=height_origin;

        }
    }
    // Picks the multiple of 16 above n or the next one, whichever is nearer, if it does not exceed limit.
    private int nearestMultipleOf16(int n,int limit)
    {
        int factor;
        int multiple,next_multiple;

        // Non-positive input returns -1 without using limit.
        if(n<=0)
        {
            return -1;
        }
        else
        {
            factor=0;
            // The loop stops at the first factor with factor*16 > n, so multiple is the smallest
            // multiple of 16 strictly above n. Examples: n=1080 gives 1088, and n=16 gives 32.
            do
            {
                factor++;
            }while(factor*16<=n);

            multiple=factor*16;
            next_multiple=(factor+1)*16;

            // Since multiple > n, n-multiple is negative and this test is false for every n. The
            // result is multiple when it fits within limit, otherwise limit. Example: n=1080 with
            // limit 1080 gives 1088 > 1080, so 1080 is returned.
            if((n-multiple)>(next_multiple-n))
            {
                if(next_multiple<=limit)
                {
                    return next_multiple;
                }
            }
            else if(multiple<=limit)
            {
                return multiple;
            }
            return limit;
        }
    }

    /**
     * Interrupts the encoder thread, resets the codec and drops the surface and display
     * references. It requires HardwareEncoderThread and mMediaCodec to be non-null, or it throws.
     */
    private void stopMediaCodec() {

        HardwareEncoderThread.interrupt();
        HardwareEncoderThread=null;

        mMediaCodec.reset();
        mSurface=null;
        mVirtualDisplay=null;

    }
    /**
     * Builds the whole notification in one pass with the framework builder, setting the button
     * state inline, with play shown by ic_play. The parameter shadows the changing field, so this
     * method never touches the field.
     */
    private void addNotification_test(Boolean changing)
    {
        if(rvView!=null){rvView.removeAllViews(getResId("view_notification","layout",getPackageName()));}

        rvView=new RemoteViews(getPackageName(),getResId("view_notification","layout",getPackageName()));
        rvView.setTextViewText(getResId("device_name", "id", getPackageName()),DeviceName);
        rvView.setTextViewText(getResId("device_ip", "id", getPackageName()),DeviceIP);

       if(isStreaming)
        {
            rvView.setBoolean(getResId("button_start_record","id",getPackageName()),"setEnabled",isEnable);
            rvView.setImageViewResource(getResId("button_start_record", "id", getPackageName()), getResId("ic_stop", "drawable", getPackageName()));
        }
        else
        {
            rvView.setBoolean(getResId("button_start_record","id",getPackageName()),"setEnabled",isEnable);
            rvView.setImageViewResource(getResId("button_start_record", "id", getPackageName()), getResId("ic_play", "drawable", getPackageName()));

        }

        if (isVisible) {
            rvView.setInt(getResId("button_start_record", "id", getPackageName()), "setVisibility", View.VISIBLE);
        } else {
            rvView.setInt(getResId("button_start_record", "id", getPackageName()), "setVisibility", View.INVISIBLE);
        }

        Intent intentStart = new Intent();
        intentStart.setAction(ACTION_START_RECORDING);
        PendingIntent intentStartRecording = PendingIntent.getBroadcast(this, 0, intentStart, PendingIntent.FLAG_UPDATE_CURRENT);
        rvView.setOnClickPendingIntent(getResId("button_start_record","id",getPackageName()), intentStartRecording);

        Intent intentExit=new Intent();
        intentExit.setAction(ACTION_EXIT);
        PendingIntent intentExitService=PendingIntent.getBroadcast(this,0,intentExit,PendingIntent.FLAG_UPDATE_CURRENT);
        rvView.setOnClickPendingIntent(getResId("button_exit","id",getPackageName()), intentExitService);

        Intent intent2 = new Intent();
        intent2.setAction(ACTION_NOTIFICATION_DELETE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 100, intent2, 0);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(getResId("ic_launcher", "drawable", getPackageName()))
                .setContent(rvView)
                .setDeleteIntent(pendingIntent)
                .build();

        NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(100,notification);
    }

    /**
     * Walks the view tree depth-first and sets the asset font on every TextView it finds.
     * ViewGroup is tested first, so the children of a group are visited. Each TextView loads the
     * font afresh, and an exception stops the walk, leaving views after it unchanged.
     */
    private void overrideFonts (final Context context, final View v, String fontFile) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child, fontFile);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), fontFile));
            }
        } catch (Exception e) {
        }
    }

}
