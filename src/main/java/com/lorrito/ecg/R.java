package com.lorrito.ecg;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bike32=0x7f020000;
        public static final int bike64=0x7f020001;
        public static final int camera32=0x7f020002;
        public static final int camera64=0x7f020003;
        public static final int clear32=0x7f020004;
        public static final int close32=0x7f020005;
        public static final int close64=0x7f020006;
        public static final int close84=0x7f020007;
        public static final int compass=0x7f020008;
        public static final int ecg120x120=0x7f020009;
        public static final int ecg58x58=0x7f02000a;
        public static final int ecg640x1136=0x7f02000b;
        public static final int ecg640x960=0x7f02000c;
        public static final int ecg80x80=0x7f02000d;
        public static final int ecg_logo=0x7f02000e;
        public static final int ecglogo=0x7f02000f;
        public static final int end_point=0x7f020010;
        public static final int end_point2=0x7f020011;
        public static final int go32=0x7f020012;
        public static final int gps=0x7f020013;
        public static final int gps24=0x7f020014;
        public static final int gps36=0x7f020015;
        public static final int gps48=0x7f020016;
        public static final int gps64=0x7f020017;
        public static final int ic_launcher=0x7f020018;
        public static final int info32=0x7f020019;
        public static final int info64=0x7f02001a;
        public static final int menu28x20=0x7f02001b;
        public static final int menu56x40=0x7f02001c;
        public static final int minus64=0x7f02001d;
        public static final int plus64=0x7f02001e;
        public static final int refresh32=0x7f02001f;
        public static final int refresh64=0x7f020020;
        public static final int round_button=0x7f020021;
        public static final int save64=0x7f020022;
        public static final int user32=0x7f020023;
        public static final int user32bk=0x7f020024;
        public static final int user64=0x7f020025;
        public static final int windrose=0x7f020026;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class id {
        public static final int action_adduser=0x7f080022;
        public static final int action_bike=0x7f080021;
        public static final int action_camera=0x7f08001d;
        public static final int action_gps=0x7f08001f;
        public static final int action_info=0x7f080023;
        public static final int action_minus=0x7f080020;
        public static final int action_plus=0x7f08001e;
        public static final int action_settings=0x7f08001c;
        public static final int btn_close=0x7f08001b;
        public static final int btn_instruction=0x7f080019;
        public static final int btn_sponsor=0x7f08001a;
        public static final int btn_welcome=0x7f080018;
        public static final int check=0x7f080015;
        public static final int editText1=0x7f080006;
        public static final int imagePreview=0x7f080004;
        public static final int imageSave=0x7f080005;
        public static final int imageView1=0x7f080007;
        public static final int imageView2=0x7f080009;
        public static final int imageViewClear=0x7f08000f;
        public static final int imageViewGo=0x7f08000c;
        public static final int label=0x7f080016;
        public static final int label2=0x7f080014;
        public static final int logo=0x7f080017;
        public static final int map=0x7f080001;
        public static final int progressBar1=0x7f080003;
        public static final int tableRow1=0x7f080010;
        public static final int tableRow2=0x7f080011;
        public static final int tableRow3=0x7f080012;
        public static final int tableRow4=0x7f080013;
        public static final int textView3=0x7f08000a;
        public static final int textViewClear=0x7f08000d;
        public static final int textViewFrom=0x7f080008;
        public static final int textViewGo=0x7f08000e;
        public static final int textViewTo=0x7f08000b;
        public static final int tvBottom=0x7f080002;
        public static final int webView1=0x7f080000;
    }
    public static final class layout {
        public static final int activity_feature=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int activity_photo=0x7f030002;
        public static final int activity_routing=0x7f030003;
        public static final int activity_setting=0x7f030004;
        public static final int activity_user=0x7f030005;
        public static final int list_header=0x7f030006;
        public static final int list_row=0x7f030007;
        public static final int welcome=0x7f030008;
    }
    public static final class menu {
        public static final int feature=0x7f070000;
        public static final int main=0x7f070001;
        public static final int main_activity_actions=0x7f070002;
        public static final int photo=0x7f070003;
        public static final int routing=0x7f070004;
        public static final int setting=0x7f070005;
        public static final int user=0x7f070006;
    }
    public static final class string {
        public static final int action_adduser=0x7f060000;
        public static final int action_bike=0x7f060001;
        public static final int action_camera=0x7f060002;
        public static final int action_gps=0x7f060003;
        public static final int action_info=0x7f060004;
        public static final int action_minus=0x7f060005;
        public static final int action_plus=0x7f060006;
        public static final int action_refresh=0x7f060007;
        public static final int action_settings=0x7f060008;
        public static final int add_photo_comment=0x7f060009;
        public static final int app_name=0x7f06000a;
        public static final int calculate=0x7f06000b;
        public static final int clear=0x7f06000c;
        public static final int close=0x7f06000d;
        public static final int from=0x7f06000e;
        public static final int hello_world=0x7f06000f;
        public static final int instruction=0x7f060010;
        public static final int loading=0x7f060011;
        public static final int msgDefault=0x7f060012;
        public static final int msgFromClick=0x7f060013;
        public static final int msgFromToSame=0x7f060014;
        public static final int msgNoRouting=0x7f060015;
        public static final int msgToClick=0x7f060016;
        public static final int my_location=0x7f060017;
        public static final int no=0x7f060018;
        public static final int ok=0x7f060019;
        public static final int sponsor=0x7f06001a;
        public static final int title_activity_feature=0x7f06001b;
        public static final int title_activity_photo=0x7f06001c;
        public static final int title_activity_routing=0x7f06001d;
        public static final int title_activity_setting=0x7f06001e;
        public static final int title_activity_user=0x7f06001f;
        public static final int title_settring=0x7f060020;
        public static final int to=0x7f060021;
        public static final int welcome=0x7f060022;
        public static final int yes=0x7f060023;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
        public static final int MyActionBar=0x7f050002;
    }
}
