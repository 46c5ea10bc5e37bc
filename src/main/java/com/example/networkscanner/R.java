package com.example.networkscanner;

public final class R {
    private R() {}

    public static final class anim {
        public static int blink = 0x7f01000c;
        private anim() {}
    }

    public static final class array {
        public static int network_scan_modes = 0x7f030000;
        private array() {}
    }

    public static final class color {
        public static int background_color_dialog = 0x7f06001d;
        public static int black = 0x7f060022;
        public static int colorPrimary = 0x7f060031;
        public static int darkred = 0x7f060032;
        public static int green = 0x7f060061;
        public static int griser = 0x7f060062;
        public static int ic_launcher_background = 0x7f060065;
        public static int my_custom_blue = 0x7f0602d6;
        public static int red = 0x7f0602e1;
        public static int warning = 0x7f0602f0;
        public static int white = 0x7f0602f1;
        public static int yellow = 0x7f0602f2;
        private color() {}
    }

    public static final class drawable {
        public static int affich_background = 0x7f080078;
        public static int baseline_settings = 0x7f08007b;
        public static int ic_back = 0x7f08008a;
        public static int ic_content_copy = 0x7f080093;
        public static int ic_delete_black_24 = 0x7f080094;
        public static int ic_dot_indicator = 0x7f080095;
        public static int ic_edit_black_24 = 0x7f080096;
        public static int ic_launcher_background = 0x7f080098;
        public static int ic_launcher_foreground = 0x7f080099;
        public static int ic_more_vert = 0x7f08009d;
        public static int ic_simulate_black_24 = 0x7f0800a3;
        public static int ic_stat_bluetooth_error = 0x7f0800a4;
        public static int ic_stat_bluetooth_found = 0x7f0800a5;
        public static int ic_stat_bluetooth_search = 0x7f0800a6;
        public static int ic_storage_black_24 = 0x7f0800a7;
        public static int ic_visibility_black_24 = 0x7f0800a8;
        public static int level_background = 0x7f0800a9;
        public static int outline_api = 0x7f0800f3;
        public static int rounded_background = 0x7f0800f4;
        private drawable() {}
    }

    public static final class id {
        public static int addTagButton = 0x7f090047;
        public static int adresseipEditText = 0x7f090048;
        public static int adresseiplayout = 0x7f090049;
        public static int adresseiptext = 0x7f09004a;
        public static int backButton = 0x7f09005b;
        public static int back_button = 0x7f09005c;
        public static int bluetoothDurationLayout = 0x7f090063;
        public static int bluetooth_devices_list = 0x7f090064;
        public static int bluetoothscandirectCheckBox = 0x7f090065;
        public static int close_button = 0x7f090080;
        public static int copyErrorButton = 0x7f09008c;
        public static int copyTagButton = 0x7f09008d;
        public static int deviceCountTextView = 0x7f0900a1;
        public static int deviceInfoLayout = 0x7f0900a2;
        public static int deviceIp = 0x7f0900a3;
        public static int deviceIpTextView = 0x7f0900a4;
        public static int deviceMac = 0x7f0900a5;
        public static int deviceMacTextView = 0x7f0900a6;
        public static int deviceName = 0x7f0900a7;
        public static int deviceNameTextView = 0x7f0900a8;
        public static int deviceRecyclerView = 0x7f0900a9;
        public static int dotIndicator = 0x7f0900b2;
        public static int editTagButton = 0x7f0900c1;
        public static int errorLayout = 0x7f0900ca;
        public static int errorTextView = 0x7f0900cb;
        public static int finalStatutextView = 0x7f0900d4;
        public static int find_bluetooth_button = 0x7f0900d5;
        public static int levelContainer = 0x7f090106;
        public static int levelIndicator = 0x7f090107;
        public static int lockButton = 0x7f09010d;
        public static int manageView = 0x7f09010f;
        public static int manualTagNameInput = 0x7f090110;
        public static int manualTagUidInput = 0x7f090111;
        public static int mdnsDurationLayout = 0x7f09012b;
        public static int mdnsScanDurationEditText = 0x7f09012c;
        public static int moreOptionsButton = 0x7f090136;
        public static int networkScanModeSpinner = 0x7f090157;
        public static int nfcButton = 0x7f09015b;
        public static int nfcErrorTextView = 0x7f09015c;
        public static int nfcStatusTextView = 0x7f09015d;
        public static int nfcTabLayout = 0x7f09015e;
        public static int nfcTagInfoTextView = 0x7f09015f;
        public static int offMonitorButton = 0x7f090169;
        public static int onMonitorButton = 0x7f09016c;
        public static int readView = 0x7f090191;
        public static int ringButton = 0x7f090199;
        public static int rssiTextView = 0x7f09019c;
        public static int saveTagButton = 0x7f09019d;
        public static int savedTagName = 0x7f0901a0;
        public static int savedTagUid = 0x7f0901a1;
        public static int savedTagsRecyclerView = 0x7f0901a2;
        public static int scanButton = 0x7f0901a5;
        public static int scanDurationEditText = 0x7f0901a6;
        public static int scanParamsLayout = 0x7f0901a7;
        public static int scanner_status_text = 0x7f0901a8;
        public static int scrollView = 0x7f0901ad;
        public static int settingsButton = 0x7f0901bc;
        public static int settings_title = 0x7f0901bd;
        public static int simulateButton = 0x7f0901c4;
        public static int simulateNameInput = 0x7f0901c5;
        public static int simulateTagButton = 0x7f0901c6;
        public static int simulateUidInput = 0x7f0901c7;
        public static int simulateView = 0x7f0901c8;
        public static int sleepButton = 0x7f0901cc;
        public static int ssdpDurationLayout = 0x7f0901de;
        public static int ssdpScanDurationEditText = 0x7f0901df;
        public static int startScanButton = 0x7f0901e3;
        public static int start_scan_button = 0x7f0901e6;
        public static int stopButton = 0x7f0901ea;
        public static int stopScanButton = 0x7f0901eb;
        public static int swuitchindicator = 0x7f0901f0;
        public static int tabLayout = 0x7f0901f1;
        public static int tagNameInput = 0x7f0901f3;
        public static int targetInfoLayout = 0x7f090203;
        public static int targetMacTextView = 0x7f090204;
        public static int targetNameTextView = 0x7f090205;
        public static int targetTypeSpinner = 0x7f090206;
        public static int targetValueEditText = 0x7f090207;
        public static int textError = 0x7f09020b;
        public static int textView = 0x7f090210;
        public static int textView3 = 0x7f090211;
        public static int textView_version = 0x7f090212;
        public static int timeoutMinutesEditText = 0x7f09021d;
        public static int titleTextView = 0x7f090220;
        public static int totalDevicesFoundTextView = 0x7f090225;
        public static int wakeOnLanButton = 0x7f09023e;
        private id() {}
    }

    public static final class layout {
        public static int activity_bluetooth_scanner = 0x7f0c001c;
        public static int activity_control = 0x7f0c001d;
        public static int activity_main = 0x7f0c001e;
        public static int activity_nfc = 0x7f0c001f;
        public static int activity_tracer = 0x7f0c0020;
        public static int dialog_manual_add_tag = 0x7f0c0031;
        public static int dialog_save_tag = 0x7f0c0032;
        public static int dialog_settings = 0x7f0c0033;
        public static int item_device = 0x7f0c0036;
        public static int item_saved_tag = 0x7f0c0037;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int bluetooth_tuto_text = 0x7f10001e;
        public static int bluetooth_warning_text = 0x7f10001f;
        public static int scan_time_initial_text = 0x7f1000a2;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_NetworkScanner = 0x7f110078;
        public static int Theme_NetworkScanner = 0x7f110272;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130002;
        public static int nfc_tech_filter = 0x7f130003;
        private xml() {}
    }
}
