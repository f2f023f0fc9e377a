package ru.minolia.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int lim_background = 2130837508;

        public static int lim_launcher_background = 2130837509;

    }

    public static final class drawable {
        private drawable() {}

        public static int ic_activity = 2130968576;

        public static int ic_devices = 2130968583;

        public static int ic_disconnect = 2130968584;

        public static int ic_home = 2130968585;

        public static int ic_launcher_foreground = 2130968586;

        public static int ic_launcher_monochrome = 2130968587;

        public static int ic_routes = 2130968588;

        public static int ic_settings = 2130968589;

        public static int ic_vpn_shield = 2130968590;

    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_round = 2131230721;

    }

    public static final class string {
        private string() {}

        public static int advanced_description = 2131296256;

        public static int advanced_hide = 2131296257;

        public static int advanced_show = 2131296258;

        public static int advanced_title = 2131296259;

        public static int apk_version_format = 2131296263;

        public static int app_name = 2131296264;

        public static int app_tagline = 2131296265;

        public static int connect = 2131296275;

        public static int connection_code_clipboard_empty = 2131296276;

        public static int connection_code_description = 2131296277;

        public static int connection_code_import = 2131296278;

        public static int connection_code_label = 2131296279;

        public static int connection_code_paste = 2131296280;

        public static int connection_code_placeholder = 2131296281;

        public static int connection_code_privacy_hint = 2131296282;

        public static int connection_code_replace = 2131296283;

        public static int connection_code_replace_cancel = 2131296284;

        public static int connection_code_step = 2131296285;

        public static int connection_code_title = 2131296286;

        public static int connection_security_note = 2131296287;

        public static int device_token_id_label = 2131296290;

        public static int device_token_id_placeholder = 2131296291;

        public static int device_token_memory_hint = 2131296292;

        public static int device_token_secret_label = 2131296293;

        public static int disconnect = 2131296294;

        public static int error_configuration_missing = 2131296296;

        public static int error_connection_code_configuration = 2131296297;

        public static int error_connection_code_invalid = 2131296298;

        public static int error_connection_code_prefix = 2131296299;

        public static int error_connection_code_required = 2131296300;

        public static int error_connection_code_too_long = 2131296301;

        public static int error_connection_code_version = 2131296302;

        public static int error_device_authentication_failed = 2131296303;

        public static int error_dns_resolution_failed = 2131296304;

        public static int error_dns_resolution_timeout = 2131296305;

        public static int error_native_configuration_failed = 2131296306;

        public static int error_native_create_failed = 2131296307;

        public static int error_native_runtime_stopped = 2131296308;

        public static int error_native_start_failed = 2131296309;

        public static int error_native_unavailable = 2131296310;

        public static int error_netstack_runtime_stopped = 2131296311;

        public static int error_netstack_start_failed = 2131296312;

        public static int error_network_unavailable = 2131296313;

        public static int error_server_address_invalid = 2131296314;

        public static int error_server_address_not_public = 2131296315;

        public static int error_server_address_required = 2131296316;

        public static int error_server_name_invalid = 2131296317;

        public static int error_server_name_required = 2131296318;

        public static int error_server_unreachable = 2131296319;

        public static int error_service_start_failed = 2131296320;

        public static int error_socket_protection_failed = 2131296321;

        public static int error_stop_failed = 2131296322;

        public static int error_tcp_flow_engine_stopped = 2131296323;

        public static int error_tls_handshake_failed = 2131296324;

        public static int error_token_id_invalid = 2131296325;

        public static int error_token_id_required = 2131296326;

        public static int error_token_invalid = 2131296327;

        public static int error_token_required = 2131296328;

        public static int error_transport_session_closed = 2131296329;

        public static int error_tun_failed = 2131296330;

        public static int error_udp_flow_engine_stopped = 2131296331;

        public static int error_vpn_permission_denied = 2131296332;

        public static int failure_diagnostic_code = 2131296333;

        public static int failure_diagnostic_copied = 2131296334;

        public static int failure_diagnostic_copy = 2131296335;

        public static int failure_diagnostic_copy_failed = 2131296336;

        public static int failure_diagnostic_hint = 2131296337;

        public static int history_badge_completed = 2131296338;

        public static int history_badge_failure = 2131296339;

        public static int history_cleanup_failed = 2131296340;

        public static int history_empty = 2131296341;

        public static int history_last_channel = 2131296342;

        public static int history_latency = 2131296343;

        public static int history_no_telemetry = 2131296344;

        public static int history_reason_permission_revoked = 2131296345;

        public static int history_reason_service_destroyed = 2131296346;

        public static int history_reason_transport_closed = 2131296347;

        public static int history_reason_user = 2131296348;

        public static int history_session_format = 2131296349;

        public static int history_structure = 2131296350;

        public static int history_structure_format = 2131296351;

        public static int history_time_format = 2131296352;

        public static int history_title = 2131296353;

        public static int history_unknown_value = 2131296354;

        public static int home_add_profile = 2131296355;

        public static int home_cancel = 2131296356;

        public static int home_connected_label = 2131296357;

        public static int home_connecting_label = 2131296358;

        public static int home_connection = 2131296359;

        public static int home_details = 2131296360;

        public static int home_disconnected_label = 2131296361;

        public static int home_download_rate = 2131296362;

        public static int home_error_label = 2131296363;

        public static int home_hint_no_key = 2131296364;

        public static int home_hint_ready = 2131296365;

        public static int home_mode_auto = 2131296366;

        public static int home_mode_auto_hint = 2131296367;

        public static int home_mode_locked = 2131296368;

        public static int home_mode_strict = 2131296369;

        public static int home_mode_strict_hint = 2131296370;

        public static int home_mode_title = 2131296371;

        public static int home_stopping = 2131296372;

        public static int home_subtitle = 2131296373;

        public static int home_subtitle_connected = 2131296374;

        public static int home_subtitle_reconnecting = 2131296375;

        public static int home_title = 2131296376;

        public static int home_title_connected = 2131296377;

        public static int home_title_reconnecting = 2131296378;

        public static int home_transport = 2131296379;

        public static int home_upload_rate = 2131296380;

        public static int nav_home = 2131296449;

        public static int nav_owner = 2131296450;

        public static int nav_routes = 2131296451;

        public static int nav_settings = 2131296452;

        public static int nav_status = 2131296453;

        public static int notification_channel_description = 2131296456;

        public static int notification_channel_name = 2131296457;

        public static int notification_connected = 2131296458;

        public static int notification_connecting = 2131296459;

        public static int notification_reconnecting = 2131296460;

        public static int notification_resolving = 2131296461;

        public static int ota_available_text = 2131296462;

        public static int ota_available_text_vpn = 2131296463;

        public static int ota_available_title = 2131296464;

        public static int profile_access = 2131296465;

        public static int profile_access_internet_and_lan = 2131296466;

        public static int profile_access_internet_only = 2131296467;

        public static int profile_device = 2131296468;

        public static int profile_error_forget = 2131296469;

        public static int profile_error_load = 2131296470;

        public static int profile_error_save = 2131296471;

        public static int profile_forget = 2131296472;

        public static int profile_forget_confirm_body = 2131296473;

        public static int profile_forget_confirm_title = 2131296474;

        public static int profile_in_use = 2131296475;

        public static int profile_loading = 2131296476;

        public static int profile_ready = 2131296477;

        public static int profile_saving = 2131296478;

        public static int profile_server = 2131296479;

        public static int profile_server_enforcement_hint = 2131296480;

        public static int profile_verified_locally = 2131296481;

        public static int quick_settings_tile_connected = 2131296482;

        public static int quick_settings_tile_connecting = 2131296483;

        public static int quick_settings_tile_disconnected = 2131296484;

        public static int quick_settings_tile_error = 2131296485;

        public static int quick_settings_tile_label = 2131296486;

        public static int quick_settings_tile_reconnecting = 2131296487;

        public static int quick_settings_tile_stopping = 2131296488;

        public static int reason_dns = 2131296491;

        public static int reason_network_unavailable = 2131296492;

        public static int reason_other = 2131296493;

        public static int reason_server_unreachable = 2131296494;

        public static int reason_transport_closed = 2131296495;

        public static int routing_action_auto = 2131296496;

        public static int routing_action_block = 2131296497;

        public static int routing_action_direct = 2131296498;

        public static int routing_action_vpn = 2131296499;

        public static int routing_app_not_installed = 2131296500;

        public static int routing_apps_choose = 2131296501;

        public static int routing_apps_empty = 2131296502;

        public static int routing_apps_hide = 2131296503;

        public static int routing_apps_load_failed = 2131296504;

        public static int routing_apps_loading = 2131296505;

        public static int routing_apps_lockdown_warning = 2131296506;

        public static int routing_apps_refine_search = 2131296507;

        public static int routing_apps_search = 2131296508;

        public static int routing_apps_summary = 2131296509;

        public static int routing_apps_title = 2131296510;

        public static int routing_description = 2131296511;

        public static int routing_domain_add = 2131296512;

        public static int routing_domain_direct_limit = 2131296513;

        public static int routing_domain_invalid = 2131296514;

        public static int routing_domain_name = 2131296515;

        public static int routing_domain_subdomains = 2131296516;

        public static int routing_domain_subdomains_description = 2131296517;

        public static int routing_domains_hide = 2131296518;

        public static int routing_domains_manage = 2131296519;

        public static int routing_domains_notice = 2131296520;

        public static int routing_domains_summary = 2131296521;

        public static int routing_domains_title = 2131296522;

        public static int routing_ip_family_notice = 2131296523;

        public static int routing_ip_family_title = 2131296524;

        public static int routing_mode_auto = 2131296525;

        public static int routing_mode_auto_description = 2131296526;

        public static int routing_mode_auto_limit = 2131296527;

        public static int routing_mode_strict = 2131296528;

        public static int routing_mode_strict_description = 2131296529;

        public static int routing_reconnect_required = 2131296530;

        public static int routing_rule_action = 2131296531;

        public static int routing_rule_add = 2131296532;

        public static int routing_rule_details = 2131296533;

        public static int routing_rule_direct_limit = 2131296534;

        public static int routing_rule_invalid = 2131296535;

        public static int routing_rule_network = 2131296536;

        public static int routing_rule_port_end = 2131296537;

        public static int routing_rule_port_start = 2131296538;

        public static int routing_rule_protocol = 2131296539;

        public static int routing_rule_remove = 2131296540;

        public static int routing_rules_hide = 2131296541;

        public static int routing_rules_manage = 2131296542;

        public static int routing_rules_priority_notice = 2131296543;

        public static int routing_rules_summary = 2131296544;

        public static int routing_rules_title = 2131296545;

        public static int routing_save_failed = 2131296546;

        public static int routing_title = 2131296547;

        public static int save_manually = 2131296548;

        public static int server_address_label = 2131296550;

        public static int server_address_placeholder = 2131296551;

        public static int server_name_label = 2131296552;

        public static int server_name_placeholder = 2131296553;

        public static int status_connect_attempt = 2131296559;

        public static int status_connected = 2131296560;

        public static int status_connecting = 2131296561;

        public static int status_disconnected = 2131296562;

        public static int status_error = 2131296563;

        public static int status_label = 2131296564;

        public static int status_reconnecting = 2131296565;

        public static int status_reconnecting_attempt = 2131296566;

        public static int status_stopping = 2131296567;

        public static int telemetry_active_total_hint = 2131296570;

        public static int telemetry_device_android = 2131296571;

        public static int telemetry_group_udp_format = 2131296572;

        public static int telemetry_jitter = 2131296573;

        public static int telemetry_live = 2131296574;

        public static int telemetry_logical_session = 2131296575;

        public static int telemetry_millis_format = 2131296576;

        public static int telemetry_native_legacy_framed = 2131296577;

        public static int telemetry_native_quic_datagram = 2131296578;

        public static int telemetry_native_quic_streams = 2131296579;

        public static int telemetry_native_streams_opened_format = 2131296580;

        public static int telemetry_native_unavailable = 2131296581;

        public static int telemetry_no_physical_path = 2131296582;

        public static int telemetry_observed_goodput = 2131296583;

        public static int telemetry_packets = 2131296584;

        public static int telemetry_path_age = 2131296585;

        public static int telemetry_path_error = 2131296586;

        public static int telemetry_path_reconnects_format = 2131296587;

        public static int telemetry_probe_loss = 2131296588;

        public static int telemetry_quality_samples_format = 2131296589;

        public static int telemetry_quality_unavailable = 2131296590;

        public static int telemetry_queue_pressure = 2131296591;

        public static int telemetry_rate_format = 2131296592;

        public static int telemetry_reconnects_format = 2131296593;

        public static int telemetry_role_active = 2131296594;

        public static int telemetry_role_hot_standby = 2131296595;

        public static int telemetry_role_primary = 2131296596;

        public static int telemetry_rtt_format = 2131296597;

        public static int telemetry_rtt_waiting = 2131296598;

        public static int telemetry_session_format = 2131296599;

        public static int telemetry_single_path_notice = 2131296600;

        public static int telemetry_speed = 2131296601;

        public static int telemetry_state_active = 2131296602;

        public static int telemetry_state_closed = 2131296603;

        public static int telemetry_state_connecting = 2131296604;

        public static int telemetry_state_degraded = 2131296605;

        public static int telemetry_state_resuming = 2131296606;

        public static int telemetry_structure_format = 2131296607;

        public static int telemetry_tcp_data_path = 2131296608;

        public static int telemetry_title = 2131296609;

        public static int telemetry_traffic = 2131296610;

        public static int telemetry_transfer_pair = 2131296611;

        public static int telemetry_transport_quic = 2131296612;

        public static int telemetry_transport_reality = 2131296613;

        public static int telemetry_transport_tls_tcp = 2131296614;

        public static int telemetry_udp_data_path = 2131296615;

        public static int telemetry_udp_diagnostics = 2131296616;

        public static int telemetry_udp_expired_format = 2131296617;

        public static int telemetry_udp_gap_loss = 2131296618;

        public static int telemetry_udp_migrations = 2131296619;

        public static int telemetry_udp_queue_drops = 2131296620;

        public static int telemetry_udp_reorder_duplicate = 2131296621;

        public static int telemetry_value_waiting = 2131296622;

        public static int telemetry_waiting = 2131296623;

        public static int tv_back_to_phone_entry = 2131296627;

        public static int tv_manual_entry = 2131296628;

        public static int update_allow_install = 2131296629;

        public static int update_available = 2131296630;

        public static int update_check_again = 2131296631;

        public static int update_checking = 2131296632;

        public static int update_current = 2131296633;

        public static int update_current_version = 2131296634;

        public static int update_download = 2131296635;

        public static int update_download_consent = 2131296636;

        public static int update_downloading = 2131296637;

        public static int update_error_cancelled = 2131296638;

        public static int update_error_configuration = 2131296639;

        public static int update_error_file = 2131296640;

        public static int update_error_installer = 2131296641;

        public static int update_error_manifest = 2131296642;

        public static int update_error_network = 2131296643;

        public static int update_error_package = 2131296644;

        public static int update_error_permission = 2131296645;

        public static int update_error_signature = 2131296646;

        public static int update_install = 2131296647;

        public static int update_install_notice = 2131296648;

        public static int update_installed = 2131296649;

        public static int update_ota_badge = 2131296650;

        public static int update_permission_required = 2131296651;

        public static int update_preparing_installer = 2131296652;

        public static int update_retry = 2131296653;

        public static int update_title = 2131296654;

        public static int update_verified = 2131296655;

        public static int update_verifying = 2131296656;

        public static int update_waiting_for_android = 2131296657;

    }

    public static final class style {
        private style() {}

        public static int Theme_MinoLia = 2131361801;

    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131492864;

        public static int network_security_config = 2131492865;

    }
}
