package com.torvirio.imolview;

public final class R {
    public static final class string {
        /** Application Name
         *         
         */
        public static final int iMolview=0x7f060000;
    }
    public static final class raw {
        public static final int _macros=0x7f040000;
        public static final int _startup=0x7f040001;
        public static final int insulin=0x7f040002;
        public static final int medit=0x7f040003;
        public static final int medit2=0x7f040004;
        public static final int medit3=0x7f040005;
        public static final int moledit=0x7f040006;
        public static final int moleditmin=0x7f040007;
        public static final int pdb1xbb=0x7f040008;
        public static final int pdb3odu=0x7f040009;
        public static final int quickreflite=0x7f04000a;
        public static final int template_3d=0x7f04000b;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class id {
        public static final int GLID=0x7f050000;
        public static final int IMGID=0x7f050001;
        public static final int MENUBUTTONID=0x7f050002;
        public static final int MENUID=0x7f050003;
        public static final int SEARCHBARID=0x7f050004;
        public static final int SEARCHRESID=0x7f050005;
        public static final int TEXTID=0x7f050006;
        public static final int TEXTID2=0x7f050007;
        public static final int TOOLBARID=0x7f050008;
        public static final int id=0x7f050009;
    }
    public static final class drawable {
        public static final int icm72x72=0x7f020000;
        public static final int imolviewlite72x72=0x7f020001;
        public static final int menu=0x7f020002;
        public static final int pm_add=0x7f020003;
        public static final int pm_angle_measure=0x7f020004;
        public static final int pm_angle_measure_cancel=0x7f020005;
        public static final int pm_atomlabel=0x7f020006;
        public static final int pm_atomlabeld=0x7f020007;
        public static final int pm_cancel=0x7f020008;
        public static final int pm_cent=0x7f020009;
        public static final int pm_check=0x7f02000a;
        public static final int pm_cleardisplay=0x7f02000b;
        public static final int pm_cleardisplay2=0x7f02000c;
        public static final int pm_clearsel=0x7f02000d;
        public static final int pm_contour_new=0x7f02000e;
        public static final int pm_contourd_new=0x7f02000f;
        public static final int pm_delete=0x7f020010;
        public static final int pm_displayed=0x7f020011;
        public static final int pm_displayed_sel=0x7f020012;
        public static final int pm_dist_measure=0x7f020013;
        public static final int pm_dist_measure_cancel=0x7f020014;
        public static final int pm_dist_measure_d=0x7f020015;
        public static final int pm_full_screen2=0x7f020016;
        public static final int pm_handle=0x7f020017;
        public static final int pm_hbond=0x7f020018;
        public static final int pm_hbondd=0x7f020019;
        public static final int pm_list=0x7f02001a;
        public static final int pm_map=0x7f02001b;
        public static final int pm_mapd=0x7f02001c;
        public static final int pm_moledit24=0x7f02001d;
        public static final int pm_neighbours=0x7f02001e;
        public static final int pm_r_cpk_new=0x7f02001f;
        public static final int pm_r_cpkd_new=0x7f020020;
        public static final int pm_r_ribbon_new=0x7f020021;
        public static final int pm_r_ribbond_new=0x7f020022;
        public static final int pm_r_stick_new=0x7f020023;
        public static final int pm_r_stickd_new=0x7f020024;
        public static final int pm_r_wire_new=0x7f020025;
        public static final int pm_r_wired_new=0x7f020026;
        public static final int pm_reslabel=0x7f020027;
        public static final int pm_reslabeld=0x7f020028;
        public static final int pm_sel_marker_left=0x7f020029;
        public static final int pm_sel_marker_right=0x7f02002a;
        public static final int pm_selcross=0x7f02002b;
        public static final int pm_select_all=0x7f02002c;
        public static final int pm_sequence=0x7f02002d;
        public static final int pm_sitelabel=0x7f02002e;
        public static final int pm_sitelabeld=0x7f02002f;
        public static final int pm_skin=0x7f020030;
        public static final int pm_skind=0x7f020031;
        public static final int pm_star=0x7f020032;
        public static final int pm_submenuopen=0x7f020033;
        public static final int pm_superimpose=0x7f020034;
        public static final int pm_tors_measure=0x7f020035;
        public static final int pm_tors_measure_cancel=0x7f020036;
        public static final int pm_transp24=0x7f020037;
        public static final int pm_undisplayed=0x7f020038;
        public static final int pm_unfull_screen=0x7f020039;
        /** The splash image icon for application
         *         
         */
        public static final int splash=0x7f02003a;
        public static final int tab_selected2=0x7f02003b;
    }
    public static final class attr {
    }
}
