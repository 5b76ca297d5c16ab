package com.priritix.agent;

public final class R {

    public static final class color {
        public static int colorPrimary = 0x7f060032;
        public static int colorPrimaryDark = 0x7f060033;
        public static int iconBackground = 0x7f060051;
        public static int splashscreen_background = 0x7f06006f;

        private color() {}
    }

    public static final class drawable {
        public static int assets_brandmarkcircle = 0x7f08004f;
        public static int ic_launcher_background = 0x7f0800c8;
        public static int priritix_phosphor_arrow_clockwise = 0x7f0800cc;
        public static int priritix_phosphor_arrow_right = 0x7f0800cd;
        public static int priritix_phosphor_bookmark_simple = 0x7f0800ce;
        public static int priritix_phosphor_browsers = 0x7f0800cf;
        public static int priritix_phosphor_caret_down = 0x7f0800d0;
        public static int priritix_phosphor_caret_left = 0x7f0800d1;
        public static int priritix_phosphor_caret_right = 0x7f0800d2;
        public static int priritix_phosphor_caret_up = 0x7f0800d3;
        public static int priritix_phosphor_chat_circle_text = 0x7f0800d4;
        public static int priritix_phosphor_check = 0x7f0800d5;
        public static int priritix_phosphor_clock_counter_clockwise = 0x7f0800d6;
        public static int priritix_phosphor_dots_three = 0x7f0800d7;
        public static int priritix_phosphor_download_simple = 0x7f0800d8;
        public static int priritix_phosphor_list_checks = 0x7f0800d9;
        public static int priritix_phosphor_magnifying_glass = 0x7f0800da;
        public static int priritix_phosphor_share_network = 0x7f0800db;
        public static int priritix_phosphor_shield = 0x7f0800dc;
        public static int priritix_phosphor_stop_fill = 0x7f0800dd;
        public static int priritix_phosphor_warning_circle = 0x7f0800de;
        public static int priritix_phosphor_x = 0x7f0800df;
        public static int rn_edit_text_material = 0x7f0800f1;
        public static int splashscreen_logo = 0x7f0800f2;

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0b0007;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_service_description = 0x7f12001b;
        public static int accessibility_service_label = 0x7f12001c;
        public static int accessibility_setup_agree = 0x7f12001d;
        public static int accessibility_setup_disclosure = 0x7f12001e;
        public static int accessibility_setup_title = 0x7f12001f;
        public static int app_name = 0x7f120022;
        public static int browser_add_bookmark = 0x7f120023;
        public static int browser_add_page_to_draft = 0x7f120024;
        public static int browser_address = 0x7f120025;
        public static int browser_allow = 0x7f120026;
        public static int browser_back = 0x7f120027;
        public static int browser_bookmarks = 0x7f120028;
        public static int browser_busy = 0x7f120029;
        public static int browser_cancel = 0x7f12002a;
        public static int browser_capture_confirm = 0x7f12002b;
        public static int browser_close_tab = 0x7f12002c;
        public static int browser_desktop_site = 0x7f12002d;
        public static int browser_dismiss_progress = 0x7f12002e;
        public static int browser_done = 0x7f12002f;
        public static int browser_downloads = 0x7f120030;
        public static int browser_empty_body = 0x7f120031;
        public static int browser_empty_title = 0x7f120032;
        public static int browser_end_session = 0x7f120033;
        public static int browser_external = 0x7f120034;
        public static int browser_external_failed = 0x7f120035;
        public static int browser_find_close = 0x7f120036;
        public static int browser_find_count = 0x7f120037;
        public static int browser_find_next = 0x7f120038;
        public static int browser_find_page = 0x7f120039;
        public static int browser_find_previous = 0x7f12003a;
        public static int browser_find_searching = 0x7f12003b;
        public static int browser_forward = 0x7f12003c;
        public static int browser_go = 0x7f12003d;
        public static int browser_hide_steps = 0x7f12003e;
        public static int browser_history = 0x7f12003f;
        public static int browser_http_error = 0x7f120040;
        public static int browser_leaves_app = 0x7f120041;
        public static int browser_load_error = 0x7f120042;
        public static int browser_more = 0x7f120043;
        public static int browser_new_tab = 0x7f120044;
        public static int browser_open_app = 0x7f120045;
        public static int browser_privacy = 0x7f120046;
        public static int browser_profiles = 0x7f120047;
        public static int browser_reload = 0x7f120048;
        public static int browser_retry = 0x7f120049;
        public static int browser_return = 0x7f12004a;
        public static int browser_share = 0x7f12004b;
        public static int browser_share_failed = 0x7f12004c;
        public static int browser_show_steps = 0x7f12004d;
        public static int browser_stop = 0x7f12004e;
        public static int browser_stop_task = 0x7f12004f;
        public static int browser_tabs = 0x7f120050;
        public static int browser_takeover_instruction = 0x7f120051;
        public static int browser_title = 0x7f120052;
        public static int browser_tls_error = 0x7f120053;
        public static int browser_upload_instruction = 0x7f120054;
        public static int browser_web_only = 0x7f120055;
        public static int device_activation_help = 0x7f120095;
        public static int device_activation_help_hide = 0x7f120096;
        public static int device_activation_help_show = 0x7f120097;
        public static int device_activation_limits = 0x7f120098;
        public static int device_activation_other = 0x7f120099;
        public static int device_activation_pairing = 0x7f12009a;
        public static int device_activation_settings = 0x7f12009b;
        public static int device_activation_status = 0x7f12009c;
        public static int device_activation_summary = 0x7f12009d;
        public static int device_activation_title = 0x7f12009e;
        public static int device_connect_authorization = 0x7f12009f;
        public static int device_connect_discovery_failed = 0x7f1200a0;
        public static int device_connect_port = 0x7f1200a1;
        public static int device_connect_port_help = 0x7f1200a2;
        public static int device_connect_progress = 0x7f1200a3;
        public static int device_connect_refused = 0x7f1200a4;
        public static int device_diagnostics_hide = 0x7f1200a5;
        public static int device_diagnostics_show = 0x7f1200a6;
        public static int device_enable_developer_coloros = 0x7f1200a7;
        public static int device_enable_developer_options = 0x7f1200a8;
        public static int device_enable_developer_samsung = 0x7f1200a9;
        public static int device_enable_developer_xiaomi = 0x7f1200aa;
        public static int device_existing_authorization = 0x7f1200ab;
        public static int device_manage_wireless = 0x7f1200ac;
        public static int device_open_about_phone = 0x7f1200ad;
        public static int device_pair_cancel = 0x7f1200ae;
        public static int device_pair_cancelled = 0x7f1200af;
        public static int device_pair_channel = 0x7f1200b0;
        public static int device_pair_closed = 0x7f1200b1;
        public static int device_pair_code = 0x7f1200b2;
        public static int device_pair_discovery_failed = 0x7f1200b3;
        public static int device_pair_enter_notification = 0x7f1200b4;
        public static int device_pair_expired = 0x7f1200b5;
        public static int device_pair_guided = 0x7f1200b6;
        public static int device_pair_invalid = 0x7f1200b7;
        public static int device_pair_manual = 0x7f1200b8;
        public static int device_pair_port = 0x7f1200b9;
        public static int device_pair_progress = 0x7f1200ba;
        public static int device_pair_retry = 0x7f1200bb;
        public static int device_pair_searching = 0x7f1200bc;
        public static int device_pair_start = 0x7f1200bd;
        public static int device_pair_wifi_needed = 0x7f1200be;
        public static int device_pair_wireless_off = 0x7f1200bf;
        public static int device_pair_wrong_code = 0x7f1200c0;
        public static int device_progress_overlay = 0x7f1200c1;
        public static int device_reconnect = 0x7f1200c2;
        public static int device_refresh_runtime = 0x7f1200c3;
        public static int device_root_start = 0x7f1200c4;
        public static int device_runtime_busy = 0x7f1200c5;
        public static int device_runtime_check_failed = 0x7f1200c6;
        public static int device_runtime_connected = 0x7f1200c7;
        public static int device_runtime_expired = 0x7f1200c8;
        public static int device_runtime_failed = 0x7f1200c9;
        public static int device_runtime_inactive = 0x7f1200ca;
        public static int device_runtime_ready = 0x7f1200cb;
        public static int device_runtime_reconnect_required = 0x7f1200cc;
        public static int device_runtime_stopped = 0x7f1200cd;
        public static int device_runtime_timeout = 0x7f1200ce;
        public static int device_runtime_usb_pending = 0x7f1200cf;
        public static int device_runtime_working = 0x7f1200d0;
        public static int device_stop_runtime = 0x7f1200d1;
        public static int device_stop_usb_help = 0x7f1200d2;
        public static int device_usb_hide_steps = 0x7f1200d3;
        public static int device_usb_run_help = 0x7f1200d4;
        public static int device_usb_settings = 0x7f1200d5;
        public static int device_usb_show_steps = 0x7f1200d6;
        public static int device_usb_steps = 0x7f1200d7;
        public static int device_usb_summary = 0x7f1200d8;
        public static int device_usb_title = 0x7f1200d9;
        public static int device_verify_progress = 0x7f1200da;
        public static int device_wireless_boot_help = 0x7f1200db;
        public static int device_wireless_cleanup_incomplete = 0x7f1200dc;
        public static int device_wireless_consent_message = 0x7f1200dd;
        public static int device_wireless_consent_title = 0x7f1200de;
        public static int device_wireless_summary = 0x7f1200df;
        public static int expo_splash_screen_resize_mode = 0x7f12011e;
        public static int expo_splash_screen_status_bar_translucent = 0x7f12011f;
        public static int expo_system_ui_user_interface_style = 0x7f120120;
        public static int hybrid_completed = 0x7f120130;
        public static int hybrid_failed = 0x7f120131;
        public static int hybrid_guidance_body = 0x7f120132;
        public static int hybrid_guidance_huawei = 0x7f120133;
        public static int hybrid_guidance_oppo = 0x7f120134;
        public static int hybrid_guidance_title = 0x7f120135;
        public static int hybrid_guidance_vivo = 0x7f120136;
        public static int hybrid_guidance_xiaomi = 0x7f120137;
        public static int hybrid_waiting = 0x7f120138;
        public static int phone_task_body = 0x7f120149;
        public static int phone_task_channel = 0x7f12014a;
        public static int phone_task_completed_steps = 0x7f12014b;
        public static int phone_task_stop = 0x7f12014c;
        public static int phone_task_title = 0x7f12014d;
        public static int protocol_timeout = 0x7f12014e;
        public static int unsupported = 0x7f12014f;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f130007;
        public static int ResetEditText = 0x7f1300d6;
        public static int Theme_App_SplashScreen = 0x7f130128;

        private style() {}
    }

    public static final class xml {
        public static int priritix_accessibility_service_config = 0x7f150007;
        public static int priritix_backup_rules = 0x7f150008;
        public static int priritix_data_extraction_rules = 0x7f150009;

        private xml() {}
    }

    private R() {}
}
