package org.lanravex;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int add_poi=0x7f020000;
        public static final int add_poi_=0x7f020001;
        public static final int add_poi_b=0x7f020002;
        public static final int adm_tr=0x7f020003;
        public static final int adm_tr_=0x7f020004;
        public static final int button_back=0x7f020005;
        public static final int clean_tr=0x7f020006;
        public static final int clean_tr_=0x7f020007;
        public static final int clean_tr_b=0x7f020008;
        public static final int close_tr=0x7f020009;
        public static final int close_tr_=0x7f02000a;
        public static final int close_tr_b=0x7f02000b;
        public static final int del_poi=0x7f02000c;
        public static final int del_poi_=0x7f02000d;
        public static final int del_poi_b=0x7f02000e;
        public static final int gps=0x7f02000f;
        public static final int ic_menu_offline=0x7f020010;
        public static final int icon=0x7f020011;
        public static final int level_in=0x7f020012;
        public static final int level_in_=0x7f020013;
        public static final int level_in_b=0x7f020014;
        public static final int level_out=0x7f020015;
        public static final int level_out_=0x7f020016;
        public static final int level_out_b=0x7f020017;
        public static final int load_tr=0x7f020018;
        public static final int load_tr_=0x7f020019;
        public static final int load_tr_b=0x7f02001a;
        public static final int pinmap=0x7f02001b;
        public static final int poi=0x7f02001c;
        public static final int rotateox=0x7f02001d;
        public static final int rotateox_=0x7f02001e;
        public static final int rotateox_b=0x7f02001f;
        public static final int rotateoz=0x7f020020;
        public static final int rotateoz_=0x7f020021;
        public static final int rotateoz_b=0x7f020022;
        public static final int separator=0x7f020023;
        public static final int separator_b=0x7f020024;
        public static final int start_tr=0x7f020025;
        public static final int start_tr_=0x7f020026;
        public static final int start_tr_b=0x7f020027;
        public static final int tmp=0x7f020028;
        public static final int tracks_b=0x7f020029;
        public static final int translate=0x7f02002a;
        public static final int translate_=0x7f02002b;
        public static final int translate_b=0x7f02002c;
    }
    public static final class id {
        public static final int addPoiBtn=0x7f050001;
        public static final int add_poi=0x7f050013;
        public static final int cancelBtn=0x7f050002;
        public static final int chkLevel1=0x7f050018;
        public static final int chkLevel2=0x7f050019;
        public static final int chkLevel3=0x7f05001a;
        public static final int clean_tr=0x7f050010;
        public static final int close_tr=0x7f050012;
        public static final int del_poi=0x7f050014;
        public static final int imp_ozi_map=0x7f050003;
        public static final int level_in=0x7f05000c;
        public static final int level_out=0x7f05000b;
        public static final int loadTracksBtn=0x7f05001e;
        public static final int load_tr=0x7f05000f;
        public static final int mapName=0x7f050016;
        public static final int mapview=0x7f050007;
        public static final int poiName=0x7f050000;
        public static final int prBarDw=0x7f050004;
        public static final int rotateox=0x7f050009;
        public static final int rotateoz=0x7f05000a;
        public static final int startDwBtn=0x7f05001b;
        public static final int startImpBtn=0x7f050005;
        public static final int start_tr=0x7f050011;
        public static final int statistics=0x7f050015;
        public static final int stopDwBtn=0x7f05001c;
        public static final int stopImpBtn=0x7f050006;
        public static final int text=0x7f050017;
        public static final int tracks=0x7f05001d;
        public static final int tracks_b=0x7f05000d;
        public static final int tracks_btn=0x7f05000e;
        public static final int translate=0x7f050008;
    }
    public static final class layout {
        public static final int add_poi=0x7f030000;
        public static final int imp_ozi_map=0x7f030001;
        public static final int main=0x7f030002;
        public static final int map_dwl=0x7f030003;
        public static final int tracks=0x7f030004;
    }
    public static final class string {
        public static final int a_name=0x7f04000b;
        public static final int a_poi_name=0x7f040011;
        public static final int about=0x7f040007;
        public static final int about_message=0x7f040008;
        public static final int add_poi=0x7f040012;
        public static final int app_name=0x7f040000;
        public static final int base=0x7f040018;
        public static final int base_nl=0x7f04001f;
        public static final int cancel=0x7f040013;
        public static final int cloudmade_small=0x7f04001c;
        public static final int cloudmade_standard=0x7f04001b;
        public static final int compass=0x7f040009;
        public static final int cyclemap=0x7f040016;
        public static final int dw_map=0x7f04000c;
        public static final int fiets_nl=0x7f04001e;
        public static final int gps_conn=0x7f040003;
        public static final int hills=0x7f04001a;
        public static final int imp_ozi_map=0x7f04000d;
        public static final int load_tracks=0x7f04000e;
        public static final int map_mode=0x7f040002;
        public static final int map_name=0x7f04000a;
        public static final int mapnik=0x7f040015;
        public static final int mapquest_osm=0x7f04001d;
        public static final int my_location=0x7f040004;
        public static final int offline=0x7f040005;
        public static final int osmarender=0x7f040014;
        public static final int poi_name=0x7f040010;
        public static final int public_transport=0x7f040017;
        public static final int roads_nl=0x7f040020;
        public static final int samples=0x7f040006;
        public static final int sel_map=0x7f04000f;
        public static final int topo=0x7f040019;
        public static final int unknown=0x7f040001;
    }
}
