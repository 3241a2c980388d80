package com.solmetix.android.driveAndSpeak;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int icon_notif=0x7f020001;
    }
    public static final class id {
        public static final int app_icon=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int cancelButton=0x7f05000d;
        public static final int checkAppChooser=0x7f050005;
        public static final int checkAutoCloseBt=0x7f050004;
        public static final int checkAutoSpeaker=0x7f050008;
        public static final int checkManualBtStarter=0x7f050009;
        public static final int checkManualStarter=0x7f050007;
        public static final int checkStartStop=0x7f050003;
        public static final int negativeButton=0x7f05000f;
        public static final int okButton=0x7f05000c;
        public static final int positiveButton=0x7f05000e;
        public static final int smsText=0x7f05000a;
        public static final int startingApplication=0x7f050006;
        public static final int status=0x7f050002;
        public static final int title=0x7f05000b;
    }
    public static final class layout {
        public static final int applist=0x7f030000;
        public static final int appview=0x7f030001;
        public static final int main=0x7f030002;
        public static final int sms_reply=0x7f030003;
        public static final int yes_no_dialog=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int app_to_start_txt=0x7f040004;
        public static final int auto_speaker=0x7f04000a;
        public static final int close_bt_automaticly=0x7f04000b;
        public static final int enable_bluetooth=0x7f040009;
        public static final int hold_screen=0x7f040008;
        public static final int manual_settings=0x7f040006;
        public static final int name_title=0x7f040005;
        public static final int no=0x7f040002;
        public static final int settings=0x7f040007;
        public static final int start_stop_service_txt=0x7f040003;
        public static final int yes=0x7f040001;
    }
}
