package com.g.gysdk;

@SuppressWarnings("all")
public final class R {
	private R() {}
	public static final class anim {
		private anim() {}
		public static int gy_anim_loading=2130772014;
		public static int umcsdk_anim_loading=2130772025;
	}
	public static final class attr {
		private attr() {}
		public static int gtGif=2130903519;
		public static int gtGifViewStyle=2130903520;
		public static int gtPaused=2130903521;
	}
	public static final class dimen {
		private dimen() {}
		public static int umcsdk_btn_height=2131100322;
		public static int umcsdk_capaids_margin=2131100323;
		public static int umcsdk_dimen_eight=2131100324;
		public static int umcsdk_dimen_fifteen=2131100325;
		public static int umcsdk_dimen_ten=2131100326;
		public static int umcsdk_dimen_twenty=2131100327;
		public static int umcsdk_font_eighteen=2131100328;
		public static int umcsdk_font_eleven=2131100329;
		public static int umcsdk_font_fourteen=2131100330;
		public static int umcsdk_font_seventeen=2131100331;
		public static int umcsdk_font_sixteen=2131100332;
		public static int umcsdk_font_ten=2131100333;
		public static int umcsdk_font_thirteen=2131100334;
		public static int umcsdk_font_twenteen=2131100335;
		public static int umcsdk_loginbtn_left=2131100336;
		public static int umcsdk_loginbtn_margin=2131100337;
		public static int umcsdk_min_width=2131100338;
		public static int umcsdk_mobilelogo_margin=2131100339;
		public static int umcsdk_padding_account=2131100340;
		public static int umcsdk_padding_container=2131100341;
		public static int umcsdk_server_checkbox_size=2131100342;
		public static int umcsdk_server_clause_margin=2131100343;
		public static int umcsdk_smscode_login_margin=2131100344;
		public static int umcsdk_smscode_margin=2131100345;
		public static int umcsdk_title_height=2131100346;
		public static int umcsdk_version_margin=2131100347;
	}
	public static final class drawable {
		private drawable() {}
		public static int dialog_loading=2131165420;
		public static int gy_load_dot_white=2131165435;
		public static int gy_logo=2131165436;
		public static int gy_one_login_bg=2131165437;
		public static int gy_one_login_btn_normal=2131165438;
		public static int gy_one_login_checked=2131165439;
		public static int gy_one_login_ic_chevron_left_black=2131165440;
		public static int gy_one_login_unchecked=2131165441;
		public static int loading=2131165537;
		public static int umcsdk_check_image=2131165637;
		public static int umcsdk_exception_bg=2131165638;
		public static int umcsdk_exception_icon=2131165639;
		public static int umcsdk_get_smscode_btn_bg=2131165640;
		public static int umcsdk_load_complete_w=2131165641;
		public static int umcsdk_load_dot_white=2131165642;
		public static int umcsdk_login_btn_bg=2131165643;
		public static int umcsdk_login_btn_normal=2131165644;
		public static int umcsdk_login_btn_press=2131165645;
		public static int umcsdk_login_btn_unable=2131165646;
		public static int umcsdk_mobile_logo=2131165647;
		public static int umcsdk_return_bg=2131165648;
		public static int umcsdk_shape_input=2131165649;
		public static int umcsdk_sms_normal=2131165650;
		public static int umcsdk_sms_press=2131165651;
		public static int umcsdk_sms_unable=2131165652;
		public static int umcsdk_toast_bg=2131165653;
		public static int umcsdk_uncheck_image=2131165654;
	}
	public static final class id {
		private id() {}
		public static int gy_e_login_animate_surface_view=2131296731;
		public static int gy_e_login_bg_layout=2131296732;
		public static int gy_e_login_brand=2131296733;
		public static int gy_e_login_check=2131296734;
		public static int gy_e_login_fr_nav=2131296735;
		public static int gy_e_login_logo=2131296736;
		public static int gy_e_login_main_layout=2131296737;
		public static int gy_e_login_nav_back=2131296738;
		public static int gy_e_login_nav_layout=2131296739;
		public static int gy_e_login_nav_title=2131296740;
		public static int gy_e_login_number_tv=2131296741;
		public static int gy_e_login_param_tv=2131296742;
		public static int gy_e_login_privacy_ll=2131296743;
		public static int gy_e_login_submit_gif=2131296744;
		public static int gy_e_login_submit_iv=2131296745;
		public static int gy_e_login_submit_layout=2131296746;
		public static int gy_e_login_submit_tv=2131296747;
		public static int gy_e_login_switch_tv=2131296748;
		public static int gy_e_login_web=2131296749;
		public static int gy_e_login_web_bg_layout=2131296750;
	}
	public static final class layout {
		private layout() {}
		public static int gy_activity_e_login=2131492964;
		public static int gy_activity_e_login_web=2131492965;
		public static int gy_e_login_nav=2131492966;
		public static int gy_progress_dialog=2131492967;
	}
	public static final class string {
		private string() {}
		public static int app_name=2131820573;
		public static int umcsdk_account_login=2131821075;
		public static int umcsdk_account_name=2131821076;
		public static int umcsdk_auto_login=2131821077;
		public static int umcsdk_auto_login_ing=2131821078;
		public static int umcsdk_capability=2131821079;
		public static int umcsdk_capaids_text=2131821080;
		public static int umcsdk_cmcc_wap=2131821082;
		public static int umcsdk_cmcc_wifi=2131821083;
		public static int umcsdk_get=2131821084;
		public static int umcsdk_get_sms_code=2131821085;
		public static int umcsdk_getphonenumber_timeout=2131821086;
		public static int umcsdk_getsmscode_failure=2131821087;
		public static int umcsdk_hint_passwd=2131821088;
		public static int umcsdk_hint_username=2131821089;
		public static int umcsdk_local_mobile=2131821090;
		public static int umcsdk_login=2131821091;
		public static int umcsdk_login_account_info_expire=2131821092;
		public static int umcsdk_login_failure=2131821093;
		public static int umcsdk_login_ing=2131821094;
		public static int umcsdk_login_limit=2131821095;
		public static int umcsdk_login_other_number=2131821096;
		public static int umcsdk_login_owner_number=2131821097;
		public static int umcsdk_login_success=2131821098;
		public static int umcsdk_network_error=2131821099;
		public static int umcsdk_oauth_version_name=2131821100;
		public static int umcsdk_openapi_error=2131821101;
		public static int umcsdk_other_wap=2131821102;
		public static int umcsdk_other_wifi=2131821103;
		public static int umcsdk_permission=2131821104;
		public static int umcsdk_permission_no=2131821105;
		public static int umcsdk_permission_ok=2131821106;
		public static int umcsdk_permission_tips=2131821107;
		public static int umcsdk_phonenumber_failure=2131821108;
		public static int umcsdk_pref_about=2131821109;
		public static int umcsdk_pref_item1=2131821110;
		public static int umcsdk_pref_item2=2131821111;
		public static int umcsdk_pref_value1=2131821112;
		public static int umcsdk_pref_value2=2131821113;
		public static int umcsdk_sms_login=2131821114;
		public static int umcsdk_smscode_error=2131821115;
		public static int umcsdk_smscode_wait_time=2131821116;
		public static int umcsdk_smslogin_failure=2131821117;
		public static int umcsdk_sure=2131821118;
		public static int umcsdk_switch_account=2131821119;
		public static int umcsdk_verify_identity=2131821120;
		public static int umcsdk_version_name=2131821121;
	}
	public static final class style {
		private style() {}
		public static int gtWidget_GifView=2131886961;
	}
	public static final class styleable {
		private styleable() {}
		public static int gtCustomTheme_gtGifViewStyle=0;
		public static int gtGifView_gtGif=0;
		public static int gtGifView_gtPaused=1;
		public static int[] gtCustomTheme={
			2130903520
		};
		public static int[] gtGifView={
			2130903519, 2130903521
		};
	}
}
