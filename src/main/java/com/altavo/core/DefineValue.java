/*
 * Shared constants for the core package: string keys that name commands, their argument entries,
 * configuration entries and notifications; integer result codes in three separate families;
 * bit-flag values; and enums for feature types, display layouts and several state machines. Every
 * field is a static final compile-time constant, and the only methods live in the enums and
 * compute from each constant's own fixed value, so there is no mutable state and no call order to
 * respect. A command name constant is paired with the argument-key constants declared right after
 * it. Many keys in different groups share the same text, so two constants can be interchangeable
 * even though their names differ.
 */
package com.altavo.core;

import java.util.ArrayList;
import java.util.List;

public class DefineValue {
    public final static String PROJECT_NAME = "Altavo_Android_Rx";
    public final static String PROJECT_KEY = "Altavo_Android_Key";
    public final static String PROJECT_ADMIN_PWD = "Altavo_Android_Admin_PWD";
    /**
     * The kPMSError family runs from 0 to 7 with 0 meaning no error, while the PM_ and NSS_
     * families use 0 for success and negative numbers for failures. A test such as code < 0
     * therefore catches every PM_ or NSS_ failure but no kPMSError one, so callers must know which
     * family a code belongs to.
     */
    public final static int kPMSError_NoError = 0;
    public final static int kPMSError_FeatureNotSupport = 1;
    public final static int kPMSError_PeerUnreachable = 2;
    public final static int kPMSError_PeerNotAccept = 3;
    public final static int kPMSError_AuthenticationFailed = 4;
    public final static int kPMSError_Command_HandlerNotFound = 5;
    public final static int kPMSError_Command_ParseError = 6;
    public final static int kPMSError_OtherError = 7;
    /**
     * The key text "ErrorCode" is also used by NSS_CMD_Transfer_RetCode, so both constants read
     * and write the same entry.
     */
    public final static String PM_ReturnCode = "ErrorCode";
    public final static int PM_ErrorCode_Success = 0;
    public final static int PM_ErrorCode_GenericError = -1;
    public final static int PM_ErrorCode_ArgError = -2;
    /**
     * NSS codes count down one by one from 0 to -8.
     */
    public final static int NSS_ErrorCode_Success = 0;
    public final static int NSS_ErrorCode_GenericError = -1;
    public final static int NSS_ErrorCode_ArgError = -2;
    public final static int NSS_ErrorCode_JoinerNotExist = -3;
    public final static int NSS_ErrorCode_PresenterNotExist = -4;
    public final static int NSS_ErrorCode_FeatureNotSupport = -5;
    public final static int NSS_ErrorCode_FeatureExist = -6;
    public final static int NSS_ErrorCode_OtherTaskInprogress = -7;
    public final static int NSS_ErrorCode_Last = -8;
    /**
     * This is defined as NSS_ErrorCode_Last, so both equal -8. Comparisons cannot tell them apart,
     * and a switch cannot hold separate case labels for both, because duplicate constant labels
     * fail to compile.
     */
    public final static int NSS_ErrorCode_PresenterExist = NSS_ErrorCode_Last;

    /**
     * Each command name is followed by the keys its arguments are stored under. Here the old and
     * new password travel under the two keys declared next.
     */
    public final static String PM_PBC_CMD_SetAdminPasswd = "PM_PBC_CMD_SetAdminPasswd";
    public final static String CMD_SetAdminPasswd_Arg_OldPassword = "OldPassword";
    public final static String CMD_SetAdminPasswd_Arg_NewPassword = "NewPassword";

    public final static String PM_PBC_CMD_ResetAdminPasswd = "PM_PBC_CMD_ResetAdminPasswd";

    public final static String PM_PBC_CMD_STARTFEATURE = "PM_PBC_CMD_StartFeature";
    /**
     * "FeatureID", "FeatureName" and "JoinerID" are reused with identical text by the stop,
     * suspend and resume commands. An argument entry looks the same whichever command's constant
     * produced it.
     */
    public final static String PM_PBC_CMD_STARTFEATURE_ARG_FEATUREID = "FeatureID";
    public final static String PM_PBC_CMD_STARTFEATURE_ARG_FEATURENAME = "FeatureName";
    public final static String PM_PBC_CMD_STARTFEATURE_ARG_JOINERID = "JoinerID";
    public final static String PM_PBC_CMD_STARTFEATURE_ARG_DISPLAYID = "DisplayID";
    public final static String PM_PBC_CMD_STARTFEATURE_ARG_DISPLAYMODE = "DisplayMode";
    public final static String PM_PBC_CMD_STARTFEATURE_ARG_LEFT = "Left";
    public final static String PM_PBC_CMD_STARTFEATURE_ARG_TOP = "Top";
    public final static String PM_PBC_CMD_STARTFEATURE_ARG_WIDTH = "Width";
    public final static String PM_PBC_CMD_STARTFEATURE_ARG_HEIGHT = "Height";
    public final static String PM_PBC_CMD_STARTFEATURE_ARG_USEHOSTRESOLUTION = "UseHostResolution";

    public final static String PM_PBC_CMD_STOPFEATURE = "PM_PBC_CMD_StopFeature";
    public final static String PM_PBC_CMD_STOPFEATURE_ARG_FEATUREID = "FeatureID";
    public final static String PM_PBC_CMD_STOPFEATURE_ARG_FEATURENAME = "FeatureName";
    public final static String PM_PBC_CMD_STOPFEATURE_ARG_JOINERID = "JoinerID";

    /**
     * Unlike PM_PBC_CMD_STOPFEATURE, this variant declares only feature id and name keys, with no
     * joiner key.
     */
    public final static String PM_PBC_CMD_STOPFEATURE_CurrentPresenters = "PM_PBC_CMD_StopFeature_CurrentPresenters";
    public final static String PM_PBC_CMD_STOPFEATURE_CurrentPresenters_ARG_FEATUREID = "FeatureID";
    public final static String PM_PBC_CMD_STOPFEATURE_CurrentPresenters_ARG_FEATURENAME = "FeatureName";

    public final static String PM_PBC_CMD_SUSPENDFEATURE = "PM_PBC_CMD_SuspendFeature";
    public final static String PM_PBC_CMD_SUSPENDFEATURE_ARG_FEATUREID = "FeatureID";
    public final static String PM_PBC_CMD_SUSPENDFEATURE_ARG_FEATURENAME = "FeatureName";
    public final static String PM_PBC_CMD_SUSPENDFEATURE_ARG_JOINERID = "JoinerID";

    public final static String PM_PBC_CMD_RESUMEFEATURE = "PM_PBC_CMD_ResumeFeature";
    public final static String PM_PBC_CMD_RESUMEFEATURE_ARG_FEATUREID = "FeatureID";
    public final static String PM_PBC_CMD_RESUMEFEATURE_ARG_FEATURENAME = "FeatureName";
    public final static String PM_PBC_CMD_RESUMEFEATURE_ARG_JOINERID = "JoinerID";

    public final static String PM_PBC_CMD_SET_HOST_ROLEINFO = "PM_PBC_CMD_Set_Host_RoleInfo";
    /**
     * These argument keys carry the full command prefix in their text, unlike the short keys such
     * as "FeatureID" used by the feature commands.
     */
    public final static String PM_PBC_CMD_SET_HOST_ROLEINFO_ARG_ROLETYPE = "PM_PBC_CMD_Set_Host_RoleType";
    public final static String PM_PBC_CMD_SET_HOST_ROLEINFO_ARG_PASSWORD = "PM_PBC_CMD_Set_Host_Password";
    public final static String PM_PBC_CMD_SET_HOST_ROLEINFO_ARG_FIRSTAUTH = "PM_PBC_CMD_Set_Host_FirstAuth";
    public final static String PM_DESKTOP_STATE_CHANGE = "PM_Desktop_State_Change";
    /**
     * Only the deactivate state, value 0, is declared for PM_DESKTOP_STATE_CHANGE.
     */
    public final static int PM_DESKTOP_STATE_DEACTIVATE = 0;
    public final static String PM_DESKTOP_CONFIG_ENABLE = "PM_Desktop_Enable";
    public final static String PM_DESKTOP_CONFIG_USERNAME = "PM_Desktop_UserName";
    public final static String PM_DESKTOP_CONFIG_PASSWORD = "PM_Desktop_Password";
    public final static String PM_DESKTOP_CONFIG_CURSOR_BLENDING = "PM_Desktop_Config_Cursor_Blending";
    public final static String PM_VSC_CONFIG_VSVIDEODECODER_NAME = "PM_VSC_VSVideoDecoder_Name";
    public final static String PM_VSC_CONFIG_VSAUDIODECODER_NAME = "PM_VSC_VSAudioDecoder_Name";
    public final static String PM_VSC_CONFIG_VSAUDIORECEIVER_NAME = "PM_VSC_VSAudioReceiver_Name";
    public final static String PM_VSC_CONFIG_VSVIDEORENDER_NAME = "PM_VSC_VSVideoRender_Name";
    public final static String PM_VSC_CONFIG_VSAUDIORENDER_NAME = "PM_VSC_VSAudioRender_Name";
    public final static String VSCONFIG_DEFAULT = "Default";


    public final static String PM_VSP_CONFIG_VSEXTRANSMITTER_NAME1 = "PM_VSP_VSExtransmitter_Name1";
    public final static String PM_VS_CONFIG_SCALE_DOWN_HIDPI = "PM_VS_Scale_Down_HiDPI";
    public final static String PM_VS_CONFIG_AUDIO_MODE = "PM_VS_Audio_Mode";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_FLAGS = "PM_VS_VideoEncoder_Option_Flags";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_PROFILE = "PM_VS_VideoEncoder_Option_Profile";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_TUNE = "PM_VS_VideoEncoder_Option_Tune";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_SPEED = "PM_VS_VideoEncoder_Option_Speed";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_RATECONTROL = "PM_VS_VideoEncoder_Option_RateControl";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_IPFACTOR = "PM_VS_VideoEncoder_Option_ip_factor";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_PBFACTOR = "PM_VS_VideoEncoder_Option_pb_factor";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_RFCONSTANT = "PM_VS_VideoEncoder_Option_rf_constant";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_QP = "PM_VS_VideoEncoder_Option_QP";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_BITRATE = "PM_VS_VideoEncoder_Option_BitRate";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_VBVMAXBITRATE = "PM_VS_VideoEncoder_Option_vbv_max_bitrate";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_VBVBUFFERSIZE = "PM_VS_VideoEncoder_Option_vbv_buffer_size";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_INTRAREFRESH = "PM_VS_VideoEncoder_Option_intra_refresh";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_DEBLOCKING = "PM_VS_VideoEncoder_Option_deblocking";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_USING_SLICETHREAD = "PM_VS_VideoEncoder_Option_bSliceThread";
    public final static String PM_VS_CONFIG_VIDEOENCODER_OPTION_THREAD = "PM_VS_VideoEncoder_Option_nThread";
    public final static String PM_VS_CONFIG_CAL_STATISTICS = "PM_VS_Config_Cal_Statistics";
    public final static String PM_VS_CONFIG_DECODE_MODE = "PM_VS_Config_Decode_Mode";
    public final static String PM_VS_CONFIG_AV_USING_SINGLE = "PM_VS_AV_Using_Single";
    /**
     * Same text as the PM stop-feature joiner key, "JoinerID", so either constant addresses the
     * same entry.
     */
    public final static String NSS_CMD_StopFeature_ARG_TargetJoiner = "JoinerID";

    public final static String PM_EventName = "EventName";
    public final static String PM_FEATURE_REQUIREMENT = "PM_Feature_Requirement";
    public final static String PM_FEATURE_DESKTOP = "PM_Feature_Desktop";
    public final static String PM_FEATURE_PUSHDESKTOP = "PM_Feature_PushDesktop";
    /**
     * Each feature constant holds a single distinct bit, from 0x0001 up to 0x0400, and
     * kFeatureTypeNoneFlag is 0. Masks combine with |: Desktop plus PushDesktop gives 0x0001 |
     * 0x0004 = 0x0005. Membership is tested with (mask & f.getValue()) != 0. A combined mask is a
     * plain int, not a FeatureType.
     */
    public enum FeatureType {
        kFeatureTypeNoneFlag(0x0000),
        kFeatureTypeDesktopFlag(0x0001),
        kFeatureTypeCamFlag(0x0002),
        kFeatureTypePushDesktopFlag(0x0004),
        kFeatureTypePushCamFlag(0x0008),
        kFeatureTypeDTVFlag(0x0010),
        kFeatureTypeGrabberFlag(0x0020),
        kFeatureTypeImageCastFlag(0x0040),
        kFeatureTypeConferenceInfoFlag(0x0080),
        kFeatureTypeFileTransporterFlag(0x0100),
        kFeatureTypeOnlyRXFlag(0x0200),
        kFeatureTypePhotoSessionFlag(0x0400);
        private final int value;

        FeatureType(int value) {
            this.value = value;
        }

        /**
         * Returns the single bit, for OR-ing into or testing against an int mask.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * The values 0 to 4 number the layouts and happen to equal the ordinals. The number of tiles a
     * layout shows comes from getViewCount, not from the value.
     */
    public enum DisplayMode {
        kModeNone(0),
        kOneView(1),
        kDualView(2),
        kFourView(3),
        k16View(4);
        private final int value;

        DisplayMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }       //value only for matching layout number

        /**
         * Maps layout number to tile count: 0→0, 1→1, 2→2, 3→4, 4→16. Because result starts at 0,
         * any value without a case would yield 0, but every declared constant has one.
         */
        public int getViewCount() {
            int result = 0;
            switch (value) {
                case 0:
                    result = 0;
                    break;
                case 1:
                    result = 1;
                    break;
                case 2:
                    result = 2;
                    break;
                case 3:
                    result = 4;
                    break;
                case 4:
                    result = 16;
                    break;
            }
            return result;
        }

        /**
         * Builds one label per view, numbered from 0 or from 1. For kFourView, false gives
         * ["1","2","3","4"] and true gives ["0","1","2","3"]; kModeNone gives an empty list. Each
         * call returns a new list, so the caller may change it without affecting later calls.
         */
        public List<String> getViewStringArray(boolean isFromZero) {
            int iOffset = 1;
            if (isFromZero) {
                iOffset = 0;
            }
            List<String> result = new ArrayList<>();
            result.clear();
            // getViewCount is re-evaluated on every pass, but it is fixed for a given constant, so
            // the loop runs exactly that many times.
            for (int i = 0; i < getViewCount(); i++) {
                result.add(String.valueOf(i + iOffset));
            }
            return result;
        }

        /**
         * Returns null when no constant has the given value, for example 5 or -1, so callers must
         * check before using the result. For 0 to 4 it returns the same constant as values()[ord],
         * since values and ordinals coincide.
         */
        public static DisplayMode byOrdinal(int ord) {
            // looks up by value, not by ordinal
            DisplayMode[] array = DisplayMode.values();
            for (DisplayMode item : array) {
                if (item.value == ord) return item;
            }
            return null;
        }
    }

    /**
     * These state enums carry no explicit values. Their ordinals follow declaration order, so
     * inserting a constant shifts the ordinals of every constant after it wherever ordinals are
     * stored or compared.
     */
    public enum PresenterState {
        kNone,
        kPlaying,
        kWaitForPlay,
        kWaitForStop,
        kExchange;
    }
    public static enum PlayerState {
        kPlayerState_Init,
        kPlayerState_Paused,
        kPlayerState_Running,
        kPlayerState_Stopped;
    }
    public enum CoreState {
        kCoreState_Init,
        kCoreState_Playing,
        kCoreState_Stopping,
        kCoreState_Stopped;
    }

    /**
     * Four network kinds, identified only by constant and ordinal.
     */
    public enum  NetwordState {
        kNS_WIFI,
        kNS_LAN,
        kNS_STATION,
        kNS_NSS;
    }
    /**
     * Command names for switching control mode, followed by admin UI update commands whose
     * "Presenter" and "FeatureName" keys are shared between the play and stop variants.
     */
    public final static String NSS_CMDHandler_ControlMode_Change2ConfCtrl = "ChangeToConfCtrl";
    public final static String NSS_CMDHandler_ControlMode_Change2ConfNormal = "ChangeToNormal";
    public final static String NSS_CMDHandler_Adm_UpdateAdmUIPlay = "UpdateAdmUIPlay";
    public final static String NSS_CMDHandler_Adm_UpdateAdmUIPlay_ARG_Presenter = "Presenter";
    public final static String NSS_CMDHandler_Adm_UpdateAdmUIPlay_ARG_FeatureName = "FeatureName";
    public final static String NSS_CMDHandler_Adm_UpdateAdmUIStop = "UpdateAdmUIStop";
    public final static String NSS_CMDHandler_Adm_UpdateAdmUIStop_ARG_Presenter = "Presenter";
    public final static String NSS_CMDHandler_Adm_UpdateAdmUIStop_ARG_FeatureName = "FeatureName";
    public final static String NSS_CMDHandler_Adm_AddJoiner = "AddJoiner";
    public final static String NSS_CMDHandler_Adm_RemoveJoiner = "RemoveJoiner";
    /**
     * Transfer command keys. "EventName" matches PM_EventName and "ErrorCode" matches
     * PM_ReturnCode, so these entries coincide with the PM ones.
     */
    public final static String NSS_CMD_Transfer = "NS_CMD_Transfer";
    public final static String NSS_CMD_Transfer_Event_Name = "EventName";
    public final static String NSS_CMD_Transfer_Event_Done = "EventDone";
    public final static String NSS_CMD_Transfer_RetCode = "ErrorCode";
    public final static String NSS_CMD_Transfer_ARG_NextName = "NextName";
    public final static String NSS_CMD_ARG_JobName = "JobName";
    //PAUSE = SUSPEND
    public final static String NSS_CMD_SuspendFeature = "NSS_CMD_SuspendFeature";
    public final static String NSS_CMD_SuspendFeatureID = "FeatureID";
    public final static String NSS_CMD_SuspendFeature_ARG_Requester = "Requester";
    public final static String NSS_CMD_ResumeFeature = "NSS_CMD_ResumeFeature";
    public final static String NSS_CMD_ResumeFeatureID = "FeatureID";
    public final static String NSS_CMD_ResumeFeature_ARG_Requester = "Requester";
    //STOP = CLOSE
    public final static String NSS_CMD_StopFeature = "NSS_CMD_StopFeature";
    /**
     * NSS_CMD_StopFeatureID and NSS_CMD_StopFeature_ARG_FeatureID both hold "FeatureID", and
     * either may be used.
     */
    public final static String NSS_CMD_StopFeatureID = "FeatureID";
    public final static String NSS_CMD_StopFeature_ARG_FeatureID = "FeatureID";
    public final static String NSS_CMD_StopFeature_ARG_Requester = "Requester";
    /**
     * Start-feature arguments: the feature id under "FeatureID" and its options under
     * "FeatureOptions".
     */
    public final static String NSS_CMD_StartFeatureID = "FeatureID";
    public final static String NSS_CMD_StartFeatureOptions = "FeatureOptions";
    public final static String PM_NONE = "";
    public final static String PM_NOTIFICATION_DOMAIN_STATUS_CHANGE = "PM_Notification_Domain_Status_Changed";
    public final static String PM_NOTIFICATION_BELONGINGS_SCAN_STATUS = "PM_Notification_Belongings_Scan_Status";
    public final static String PM_NOTIFICATION_JINGLEDOMAIN_STATUS_CHANGE = "PM_Notification_JingleDomain_Status_Changed";
    public final static String VS_DECODER_AAC = "Decoder_Aac";
    public final static String PM_VS_CONFIG_MODE_PUSH = "PM_VS_Mode_Push";
    public final static String VS_AUDIO_RECEIVER_ACTIVE = "VS_Audio_Receiver_Active";
    public final static String PM_AUDIO_DECODE_ACTIVE = "PM_Audio_Decode_Active";
    public final static String VS_VIDEO_PACKETRENDER = "VS_Video_PacketRender";
    /**
     * Notification names for rate updates and feature requests, matched by exact string.
     */
    public final static String PM_NOTIFICATION_BPS_UPDATE = "Notification_BPS_Update";
    public final static String PM_NOTIFICATION_FPS_UPDATE = "Notification_FPS_Update";
    public final static String PM_NOTIFICATION_FEATURE_REQUEST_PLAY = "Notification_Feature_Request_Play";
    public final static String PM_NOTIFICATION_FEATURE_REQUEST_INIT = "Notification_Feature_Request_Init";
    /**
     * This enum has no public modifier, so it can be seen only inside com.altavo.core.
     */
    enum CheckPointType {
        /**
         * Checkpoint kinds, identified by ordinal. The comma after the last constant is legal and
         * adds nothing.
         */
        kCP_PMS_Inited,
        kCP_PMS_ServiceStarted,
        kCP_PMS_ServiceStopped,
        kCP_First_iFrame_Start,
        kCP_First_iFrame_Received,
        kCP_First_Feature_Stopped,
        kCP_First_Feature_Wait,
        kCP_Config_Audio,
        kCP_Config_Audio_Stream_Present,
        kCP_Config_Audio_Stream_NotPresent,
    }

    public final static String PM_NOTIFICATION_CHECKPOINTS = "Notification_CheckPoints";
    public final static String LIVEDOMAIN_LAN = "LiveDomain_Lan";
    public final static String LIVEDOMAIN_JINGLE = "LiveDomain_Jingle";
    /**
     * Live domain status codes: 0 out, 1 in, and 2 and 3 for login and logout still in progress.
     */
    public static final int kPMSLiveDomain_Out = 0;
    public static final int kPMSLiveDomain_In = 1;
    public static final int kPMSLiveDomain_LoginProgress = 2;
    public static final int kPMSLiveDomain_LogoutProgress = 3;
    /**
     * Message codes 0 to 4 are distinct, so they can serve as separate cases of one switch.
     */
    public static final int MSG_SEND_CAMERA_PARAMS0 = 0;
    public static final int MSG_SEND_CAMERA_PARAMS1 = 1;
    public static final int MSG_SEND_RECT_SIZE = 2;
    public static final int MSG_SEND_ZOOM_AREA = 3;
    public static final int MSG_SEND_ROTATE_DEG = 4;
    // video encoder config bit flags
    public final static int kVEConfigNone = 0;    /*"Null"*/
    public final static int kVEConfigRateControlMode = 1;    /*"RateControlMode"*/
    /**
     * Each encoder flag is derived by shifting the one above it, so changing any shift moves every
     * later flag. The ip_factor step shifts by 2, giving 1, 2, 8, 16, …, which leaves the value 4
     * unused by these flags.
     */
    public final static int kVEConfig_bitrate = (kVEConfigRateControlMode << 1);
    public final static int kVEConfig_ip_factor = (kVEConfig_bitrate << 2);
    public final static int kVEConfig_pb_factor = (kVEConfig_ip_factor << 1);
    public final static int kVEConfig_rf_constant = (kVEConfig_pb_factor << 1);
    public final static int kVEConfig_vbv_buffer_size = (kVEConfig_rf_constant << 1);
    public final static int kVEConfig_vbv_max_bitrate = (kVEConfig_vbv_buffer_size << 1);
    public final static int kVEConfig_intra_refresh = (kVEConfig_vbv_max_bitrate << 1);
    public final static int kVEConfig_deblocking = (kVEConfig_intra_refresh << 1);
    public final static int kVEConfig_bSliceThread = (kVEConfig_deblocking << 1);
    public final static int kVEConfig_nThread = (kVEConfig_bSliceThread << 1);
    public final static int kVEConfig_TuneType = (kVEConfig_nThread << 1);
    public final static int kVEConfig_SpeedType = (kVEConfig_TuneType << 1);
    /**
     * The highest flag, 16384 (bit 14). All flags together OR to 0x7FFB. A mask of bitrate and
     * vbv_max_bitrate is 2 | 128 = 130.
     */
    public final static int kVEConfig_ProfileType = (kVEConfig_SpeedType << 1);

}
