package com.lantazo.androidorbit;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher_foreground=0x7f040007;
        public static int ic_launcher_monochrome=0x7f040008;
        public static int ic_orbit_notification=0x7f040009;
        public static int bg_card=0x7f040000;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f080000;
        public static int ic_launcher_round=0x7f080001;
        private mipmap() {}
    }
    public static final class layout {
        public static int activity_main=0x7f070001;
        public static int activity_calibration=0x7f070000;
        public static int activity_preview=0x7f070002;
        public static int view_orbit_settings=0x7f07000c;
        private layout() {}
    }
    public static final class string {
        public static int accessibility_service_label=0x7f090001;
        public static int accessibility_service_description=0x7f090000;
        public static int app_name=0x7f090003;
        public static int app_subtitle=0x7f090004;
        public static int status_granted=0x7f090054;
        public static int status_denied=0x7f090053;
        public static int usage_title=0x7f09006f;
        public static int usage_desc=0x7f09006e;
        public static int overlay_title=0x7f09003d;
        public static int overlay_desc=0x7f090034;
        public static int overlay_help_title=0x7f09003b;
        public static int overlay_help_body=0x7f090039;
        public static int overlay_help_howto=0x7f09003a;
        public static int overlay_help_adb=0x7f090035;
        public static int overlay_help_advanced=0x7f090037;
        public static int overlay_help_app_info=0x7f090038;
        public static int overlay_help_adb_copied=0x7f090036;
        public static int open_settings=0x7f09002f;
        public static int service_start=0x7f090046;
        public static int service_stop=0x7f090047;
        public static int service_running=0x7f090045;
        public static int service_stopped=0x7f090048;
        public static int service_needs_accessibility=0x7f090043;
        public static int service_needs_overlay=0x7f090044;
        public static int summary_loading=0x7f090056;
        public static int summary_top=0x7f090058;
        public static int summary_apps=0x7f090055;
        public static int folders_title=0x7f090024;
        public static int folders_empty=0x7f09001f;
        public static int folders_new=0x7f090021;
        public static int folders_name_hint=0x7f090020;
        public static int folders_pick_apps=0x7f090022;
        public static int folders_saved=0x7f090023;
        public static int folders_delete=0x7f09001d;
        public static int folders_deleted=0x7f09001e;
        public static int toast_no_apps=0x7f09005a;
        public static int toast_launch_failed=0x7f090059;
        public static int summary_no_usage=0x7f090057;
        public static int update_checking=0x7f090062;
        public static int update_available_manual=0x7f090060;
        public static int update_available_downloading=0x7f09005f;
        public static int update_ready=0x7f09006a;
        public static int update_install_now=0x7f090064;
        public static int update_progress=0x7f090069;
        public static int update_up_to_date=0x7f09006c;
        public static int update_error=0x7f090063;
        public static int update_version=0x7f09006d;
        public static int update_title=0x7f09006b;
        public static int update_button=0x7f090061;
        public static int update_note=0x7f090068;
        public static int update_install_permission_title=0x7f090067;
        public static int update_install_permission_body=0x7f090065;
        public static int update_install_permission_open=0x7f090066;
        public static int notifications_title=0x7f09002e;
        public static int notifications_desc=0x7f09002d;
        public static int notification_channel=0x7f090029;
        public static int notification_title=0x7f09002c;
        public static int notification_text=0x7f09002b;
        public static int notification_stop=0x7f09002a;
        public static int preview=0x7f09003e;
        public static int overlay_still_denied=0x7f09003c;
        public static int mode_overlay=0x7f090028;
        public static int mode_accessibility=0x7f090027;
        public static int trigger_overlay=0x7f09005d;
        public static int trigger_overlay_desc=0x7f09005e;
        public static int trigger_accessibility=0x7f09005b;
        public static int trigger_accessibility_desc=0x7f09005c;
        public static int calibration=0x7f090005;
        public static int orbit_loading=0x7f090030;
        public static int orbit_settings_title=0x7f090033;
        public static int setting_sensitivity=0x7f090051;
        public static int setting_ring_gap=0x7f090050;
        public static int setting_icon_size=0x7f09004c;
        public static int orbit_settings_hint=0x7f090031;
        public static int orbit_settings_reset=0x7f090032;
        public static int calibration_title=0x7f090013;
        public static int calibration_progress=0x7f090009;
        public static int calibration_status_off=0x7f09000e;
        public static int calibration_status_on=0x7f09000f;
        public static int calibration_step_middle=0x7f090011;
        public static int calibration_step_outer=0x7f090012;
        public static int calibration_step_hub=0x7f090010;
        public static int calibration_next=0x7f090008;
        public static int calibration_skip=0x7f09000d;
        public static int calibration_save=0x7f09000c;
        public static int calibration_need_more=0x7f090007;
        public static int calibration_done=0x7f090006;
        public static int calibration_reset=0x7f09000a;
        public static int calibration_reset_done=0x7f09000b;
        public static int gesture_hint=0x7f090025;
        public static int preview_hint=0x7f09003f;
        public static int close=0x7f09001b;
        public static int grant=0x7f090026;
        public static int section_trigger=0x7f090042;
        public static int section_access=0x7f090040;
        public static int section_settings=0x7f090041;
        public static int setting_folders=0x7f090049;
        public static int setting_folders_desc=0x7f09004a;
        public static int folder_back=0x7f09001c;
        public static int setting_handle=0x7f09004b;
        public static int setting_outer_all=0x7f09004d;
        public static int setting_reset_stats=0x7f09004f;
        public static int setting_reset_done=0x7f09004e;
        private string() {}
    }
    public static final class color {
        public static int ic_launcher_background=0x7f020004;
        public static int orbit_accent=0x7f020007;
        public static int orbit_bg=0x7f020008;
        public static int orbit_good=0x7f020009;
        public static int orbit_muted=0x7f02000a;
        public static int orbit_outline=0x7f02000b;
        public static int orbit_surface=0x7f02000c;
        public static int orbit_surface_alt=0x7f02000d;
        public static int orbit_text=0x7f02000e;
        public static int orbit_warn=0x7f02000f;
        private color() {}
    }
    public static final class style {
        public static int Theme_Orbit=0x7f0a000b;
        public static int Theme_Orbit_Preview=0x7f0a000c;
        public static int OrbitTitle=0x7f0a0005;
        public static int OrbitRowTitle=0x7f0a0003;
        public static int OrbitRowDesc=0x7f0a0002;
        public static int OrbitSectionTitle=0x7f0a0004;
        public static int OrbitButton=0x7f0a0000;
        public static int OrbitButtonAccent=0x7f0a0001;
        private style() {}
    }
    public static final class xml {
        public static int orbit_accessibility_service=0x7f0c0001;
        public static int file_paths=0x7f0c0000;
        private xml() {}
    }
    public static final class id {
        public static int tvIconSize=0x7f050072;
        public static int seekSensitivity=0x7f050056;
        public static int rowAccessibility=0x7f050053;
        public static int seekSettingsRingGap=0x7f050058;
        public static int btnPreview=0x7f050034;
        public static int calibrationOrbit=0x7f05003b;
        public static int seekIconSize=0x7f050054;
        public static int btnSettingsReset=0x7f050038;
        public static int tvSettingsIconSize=0x7f050079;
        public static int swOuterAll=0x7f05005a;
        public static int tvUsageStatus=0x7f05007f;
        public static int swHandle=0x7f050059;
        public static int tvUpdateVersion=0x7f05007e;
        public static int btnCheckUpdate=0x7f05002e;
        public static int btnCalibration=0x7f05002b;
        public static int tvServiceStatus=0x7f050077;
        public static int btnAppInfo=0x7f05002a;
        public static int btnCalibrationSkip=0x7f05002d;
        public static int orbitView=0x7f05004c;
        public static int tvCalibrationProgress=0x7f05006d;
        public static int tvSettingsRingGap=0x7f05007a;
        public static int btnResetCalibration=0x7f050035;
        public static int tvSensitivity=0x7f050076;
        public static int tvCalibrationTitle=0x7f050070;
        public static int tvCalibrationStep=0x7f05006f;
        public static int btnResetStats=0x7f050036;
        public static int tvNotifyStatus=0x7f050073;
        public static int btnNotifications=0x7f050032;
        public static int btnOverlayPermission=0x7f050033;
        public static int tvAccessibilityStatus=0x7f05006c;
        public static int orbitSettingsPanel=0x7f05004b;
        public static int tvDiagnostics=0x7f050071;
        public static int overlayHelp=0x7f05004d;
        public static int seekSettingsIconSize=0x7f050057;
        public static int tvCalibrationStatus=0x7f05006e;
        public static int btnClosePreview=0x7f05002f;
        public static int tvUpdateStatus=0x7f05007d;
        public static int rgMode=0x7f050050;
        public static int btnCalibrationNext=0x7f05002c;
        public static int btnCopyAdb=0x7f050030;
        public static int tvTop=0x7f05007c;
        public static int tvRingGap=0x7f050075;
        public static int btnAccessibilitySettings=0x7f050028;
        public static int rbOverlay=0x7f05004f;
        public static int tvSummary=0x7f05007b;
        public static int btnUsagePermission=0x7f05003a;
        public static int btnToggleService=0x7f050039;
        public static int rbAccessibility=0x7f05004e;
        public static int btnFolders=0x7f050031;
        public static int btnSettingsClose=0x7f050037;
        public static int btnAdvancedProtection=0x7f050029;
        public static int tvOverlayStatus=0x7f050074;
        public static int seekRingGap=0x7f050055;
        public static int tvSettingsHint=0x7f050078;
        private id() {}
    }
}
