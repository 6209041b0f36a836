package com.velrator.g1duart;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int button_send=0x7f070002;
        public static final int deviceAddress=0x7f070009;
        public static final int deviceName=0x7f070005;
        public static final int deviceRssi=0x7f07000a;
        public static final int edit_text_out=0x7f070001;
        public static final int in=0x7f070000;
        public static final int labelForAddress=0x7f070008;
        public static final int labelForName=0x7f070004;
        public static final int labelForRSSI=0x7f070006;
        public static final int menu_item_clear=0x7f07000e;
        public static final int menu_item_device=0x7f07000c;
        public static final int menu_item_disconnect=0x7f07000d;
        public static final int message_text=0x7f07000b;
        public static final int tableRow1=0x7f070003;
        public static final int tableRow2=0x7f070007;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int device_item=0x7f030001;
        public static final int message=0x7f030002;
    }
    public static final class menu {
        public static final int main_menu=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int device_item_address=0x7f04000b;
        public static final int device_item_name=0x7f040009;
        public static final int device_item_rssi=0x7f04000a;
        public static final int log_connected=0x7f040004;
        public static final int log_disconnected=0x7f040005;
        public static final int select_clear=0x7f040008;
        public static final int select_device=0x7f040006;
        public static final int select_disconnect=0x7f040007;
        public static final int send=0x7f040001;
        public static final int title_connected_to=0x7f040002;
        public static final int title_not_connected=0x7f040003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
