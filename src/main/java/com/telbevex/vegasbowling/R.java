package com.telbevex.vegasbowling;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class raw {
        public static final int alley11=0x7f030000;
        public static final int ambient_alley_loop=0x7f030001;
        public static final int ap=0x7f030002;
        public static final int ap2=0x7f030003;
        public static final int ap2_g=0x7f030004;
        public static final int ap_g=0x7f030005;
        public static final int ball_256=0x7f030006;
        public static final int ball_hit_pin_wall=0x7f030007;
        public static final int ball_hit_pins=0x7f030008;
        public static final int ball_roll=0x7f030009;
        public static final int building_1024=0x7f03000a;
        public static final int click=0x7f03000b;
        public static final int gameover_music=0x7f03000c;
        public static final int girla1_0001=0x7f03000d;
        public static final int girla1_0002=0x7f03000e;
        public static final int girla1_0003=0x7f03000f;
        public static final int girla1_0004=0x7f030010;
        public static final int girla1_0005=0x7f030011;
        public static final int girla2_0001=0x7f030012;
        public static final int girla2_0002=0x7f030013;
        public static final int girla2_0003=0x7f030014;
        public static final int girla2_0004=0x7f030015;
        public static final int girla2_0005=0x7f030016;
        public static final int girlb1_0001=0x7f030017;
        public static final int girlb1_0002=0x7f030018;
        public static final int girlb1_0003=0x7f030019;
        public static final int girlb1_0004=0x7f03001a;
        public static final int girlb1_0005=0x7f03001b;
        public static final int girlb2_0001=0x7f03001c;
        public static final int girlb2_0002=0x7f03001d;
        public static final int girlb2_0003=0x7f03001e;
        public static final int girlb2_0004=0x7f03001f;
        public static final int girlb2_0005=0x7f030020;
        public static final int hardwood_512=0x7f030021;
        public static final int help=0x7f030022;
        public static final int mana1_0001=0x7f030023;
        public static final int mana1_0002=0x7f030024;
        public static final int mana1_0003=0x7f030025;
        public static final int mana1_0004=0x7f030026;
        public static final int mana1_0005=0x7f030027;
        public static final int mana2_0001=0x7f030028;
        public static final int mana2_0002=0x7f030029;
        public static final int mana2_0003=0x7f03002a;
        public static final int mana2_0004=0x7f03002b;
        public static final int mana2_0005=0x7f03002c;
        public static final int manb1_0001=0x7f03002d;
        public static final int manb1_0002=0x7f03002e;
        public static final int manb1_0003=0x7f03002f;
        public static final int manb1_0004=0x7f030030;
        public static final int manb1_0005=0x7f030031;
        public static final int manb2_0001=0x7f030032;
        public static final int manb2_0002=0x7f030033;
        public static final int manb2_0003=0x7f030034;
        public static final int manb2_0004=0x7f030035;
        public static final int manb2_0005=0x7f030036;
        public static final int pin9=0x7f030037;
        public static final int pin_256=0x7f030038;
        public static final int roll=0x7f030039;
        public static final int shot_strike=0x7f03003a;
        public static final int title=0x7f03003b;
        public static final int title_music=0x7f03003c;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
