package com.elvania.miracastreceiver;

public final class R {
  private R() {}

  public static final class anim {
    public static int panel_in = 2130771993;

    public static int panel_out = 2130771994;

    private anim() {}
  }

  public static final class color {
    public static int accent = 2131099673;

    public static int background_card = 2131099678;

    public static int background_dark = 2131099679;

    public static int error = 2131099698;

    public static int ic_launcher_background = 2131099712;

    public static int outline = 2131099728;

    public static int primary = 2131099729;

    public static int primary_dark = 2131099730;

    public static int success = 2131099745;

    public static int text_primary = 2131099752;

    public static int text_secondary = 2131099753;

    public static int text_tertiary = 2131099754;

    public static int warning = 2131099757;

    private color() {}
  }

  public static final class drawable {
    public static int bg_art_dama_armino = 2131230799;

    public static int bg_art_escuela_atenas = 2131230800;

    public static int bg_art_gran_ola = 2131230801;

    public static int bg_art_noche_estrellada = 2131230802;

    public static int bg_button = 2131230803;

    public static int bg_button_primary = 2131230804;

    public static int bg_card = 2131230805;

    public static int bg_dot = 2131230806;

    public static int bg_panel = 2131230807;

    public static int bg_pill = 2131230808;

    public static int bg_plain = 2131230809;

    public static int bg_player_control_scrim = 2131230810;

    public static int bg_row = 2131230811;

    public static int bg_scrim = 2131230812;

    public static int bg_stream_info = 2131230813;

    public static int bg_toast_card = 2131230814;

    public static int bg_warning = 2131230815;

    public static int ic_chevron_right = 2131230911;

    public static int ic_chevron_up = 2131230912;

    public static int ic_close = 2131230913;

    public static int ic_edushare = 2131230914;

    public static int ic_edushare_aviso = 2131230915;

    public static int ic_enlarge = 2131230916;

    public static int ic_grid = 2131230917;

    public static int ic_launcher_foreground = 2131230918;

    public static int ic_layout_auto = 2131230919;

    public static int ic_layout_cameras = 2131230920;

    public static int ic_layout_column = 2131230921;

    public static int ic_layout_full = 2131230922;

    public static int ic_layout_row = 2131230923;

    public static int ic_menu = 2131230924;

    public static int ic_net_cable = 2131230925;

    public static int ic_net_none = 2131230926;

    public static int ic_net_wifi = 2131230927;

    public static int ic_qr = 2131230928;

    public static int ic_settings = 2131230929;

    public static int ic_volume_off = 2131230930;

    public static int ic_volume_on = 2131230931;

    private drawable() {}
  }

  public static final class id {
    public static int airplay_mirror_surface = 2131361852;

    public static int artwork_spacer = 2131361856;

    public static int bg_back = 2131361859;

    public static int bg_front = 2131361860;

    public static int btn_accept = 2131361863;

    public static int btn_cancel = 2131361864;

    public static int btn_credits = 2131361865;

    public static int btn_cut = 2131361866;

    public static int btn_disconnect = 2131361867;

    public static int btn_equipos_all_off = 2131361868;

    public static int btn_equipos_close = 2131361869;

    public static int btn_howto = 2131361870;

    public static int btn_language = 2131361871;

    public static int btn_menu = 2131361872;

    public static int btn_miracast_howto = 2131361873;

    public static int btn_more = 2131361874;

    public static int btn_settings = 2131361875;

    public static int btn_update = 2131361876;

    public static int buffering_indicator = 2131361877;

    public static int equipos_connect = 2131361898;

    public static int equipos_layouts = 2131361899;

    public static int equipos_rows = 2131361900;

    public static int exo_duration = 2131361913;

    public static int exo_ffwd = 2131361917;

    public static int exo_next = 2131361925;

    public static int exo_play_pause = 2131361931;

    public static int exo_position = 2131361933;

    public static int exo_prev = 2131361934;

    public static int exo_progress = 2131361935;

    public static int exo_rew = 2131361938;

    public static int how_android = 2131361963;

    public static int image_view = 2131361968;

    public static int iv_howto_qr = 2131361973;

    public static int iv_network = 2131361974;

    public static int player_view = 2131361994;

    public static int poem_columns = 2131361995;

    public static int progress_bar = 2131361997;

    public static int row_name = 2131362004;

    public static int row_screens = 2131362005;

    public static int row_session = 2131362006;

    public static int row_stop = 2131362007;

    public static int row_update = 2131362008;

    public static int slide_info = 2131362028;

    public static int status_bar = 2131362036;

    public static int status_dot = 2131362038;

    public static int switch_auto_start = 2131362042;

    public static int switch_backgrounds = 2131362043;

    public static int switch_confirm = 2131362044;

    public static int switch_miracast = 2131362045;

    public static int tv_device_name = 2131362071;

    public static int tv_equipos_count = 2131362072;

    public static int tv_equipos_layout = 2131362073;

    public static int tv_error = 2131362074;

    public static int tv_howto_emisor = 2131362075;

    public static int tv_howto_emisor_title = 2131362076;

    public static int tv_howto_name = 2131362077;

    public static int tv_howto_pc = 2131362078;

    public static int tv_miracast_state = 2131362079;

    public static int tv_name_value = 2131362080;

    public static int tv_network = 2131362081;

    public static int tv_request = 2131362082;

    public static int tv_screens_value = 2131362083;

    public static int tv_session = 2131362084;

    public static int tv_session_how = 2131362085;

    public static int tv_session_who = 2131362086;

    public static int tv_slide_credit = 2131362087;

    public static int tv_slide_kind = 2131362088;

    public static int tv_slide_subtitle = 2131362089;

    public static int tv_slide_title = 2131362090;

    public static int tv_status = 2131362091;

    public static int tv_stream_info = 2131362092;

    public static int tv_title = 2131362093;

    public static int tv_update = 2131362094;

    public static int tv_version = 2131362095;

    public static int tv_warning = 2131362096;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131558428;

    public static int activity_player = 2131558429;

    public static int custom_player_control = 2131558431;

    public static int overlay_approval = 2131558459;

    public static int overlay_view_badge = 2131558460;

    public static int panel_equipos = 2131558461;

    public static int panel_howto = 2131558462;

    public static int panel_settings = 2131558463;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    private mipmap() {}
  }

  public static final class string {
    public static int accept = 2131755035;

    public static int app_name = 2131755037;

    public static int approval_control = 2131755038;

    public static int approval_request = 2131755039;

    public static int cancel = 2131755047;

    public static int cancel_countdown = 2131755048;

    public static int channel_description = 2131755049;

    public static int channel_name = 2131755050;

    public static int connect_instruction = 2131755051;

    public static int connect_to_label = 2131755052;

    public static int connected = 2131755053;

    public static int connection_code = 2131755054;

    public static int credits_close = 2131755055;

    public static int credits_link = 2131755056;

    public static int credits_text = 2131755057;

    public static int credits_title = 2131755058;

    public static int device_info = 2131755059;

    public static int device_name = 2131755060;

    public static int device_name_setting = 2131755061;

    public static int device_request = 2131755062;

    public static int disconnect = 2131755063;

    public static int disconnected_toast = 2131755064;

    public static int dlna_title = 2131755065;

    public static int dlna_title_n = 2131755066;

    public static int enable_miracast_open = 2131755067;

    public static int enable_miracast_reveal = 2131755068;

    public static int enable_miracast_steps = 2131755069;

    public static int enable_miracast_title = 2131755070;

    public static int enable_pin = 2131755071;

    public static int equipos_all = 2131755072;

    public static int equipos_connect = 2131755073;

    public static int equipos_connect_hint = 2131755074;

    public static int equipos_connected = 2131755075;

    public static int equipos_count = 2131755076;

    public static int equipos_disconnect = 2131755077;

    public static int equipos_disconnect_all = 2131755078;

    public static int equipos_full = 2131755079;

    public static int equipos_heard_now = 2131755080;

    public static int equipos_hidden = 2131755081;

    public static int equipos_no_room = 2131755082;

    public static int equipos_off = 2131755083;

    public static int equipos_on = 2131755084;

    public static int equipos_show = 2131755085;

    public static int equipos_side = 2131755086;

    public static int equipos_title = 2131755087;

    public static int equipos_waiting = 2131755088;

    public static int error_connection_failed = 2131755089;

    public static int error_network = 2131755090;

    public static int error_playback = 2131755091;

    public static int error_unknown = 2131755092;

    public static int export_logs = 2131755145;

    public static int how_android_steps = 2131755146;

    public static int how_android_title = 2131755147;

    public static int how_apple_steps = 2131755148;

    public static int how_apple_title = 2131755149;

    public static int how_emisor_qr = 2131755150;

    public static int how_emisor_steps = 2131755151;

    public static int how_emisor_title = 2131755152;

    public static int how_pc_steps = 2131755153;

    public static int how_pc_title = 2131755154;

    public static int how_to_connect = 2131755155;

    public static int how_windows_steps = 2131755156;

    public static int howto_search_name = 2131755157;

    public static int image_error = 2131755158;

    public static int image_error_detail = 2131755159;

    public static int info_bitrate = 2131755160;

    public static int info_codec = 2131755161;

    public static int info_fps = 2131755162;

    public static int info_net_speed = 2131755163;

    public static int info_shown_res = 2131755164;

    public static int info_source_res = 2131755165;

    public static int language_auto = 2131755166;

    public static int language_title = 2131755167;

    public static int later = 2131755168;

    public static int layout_auto = 2131755169;

    public static int layout_cameras = 2131755170;

    public static int layout_column = 2131755171;

    public static int layout_full = 2131755172;

    public static int layout_row = 2131755173;

    public static int learn_more = 2131755174;

    public static int max_framerate = 2131755175;

    public static int max_resolution = 2131755176;

    public static int menu = 2131755177;

    public static int menu_close = 2131755178;

    public static int menu_nobody = 2131755179;

    public static int menu_stop = 2131755180;

    public static int miracast_busy = 2131755181;

    public static int miracast_howto = 2131755182;

    public static int miracast_missing = 2131755183;

    public static int miracast_off = 2131755184;

    public static int miracast_on = 2131755185;

    public static int miracast_starting = 2131755186;

    public static int more_info_hide = 2131755187;

    public static int more_info_show = 2131755188;

    public static int more_orientation = 2131755189;

    public static int more_quality = 2131755190;

    public static int more_speed = 2131755191;

    public static int more_subtitles = 2131755192;

    public static int more_title = 2131755193;

    public static int mosaic_grid = 2131755194;

    public static int net_24ghz = 2131755195;

    public static int net_5ghz = 2131755196;

    public static int net_6ghz = 2131755197;

    public static int net_ethernet = 2131755198;

    public static int net_none = 2131755199;

    public static int net_wifi = 2131755200;

    public static int network_diagnostics = 2131755201;

    public static int no_browser = 2131755202;

    public static int notification_waiting = 2131755203;

    public static int overlay_go = 2131755204;

    public static int overlay_message = 2131755205;

    public static int overlay_missing = 2131755206;

    public static int overlay_title = 2131755207;

    public static int pause = 2131755208;

    public static int phone_screen_off = 2131755209;

    public static int player_ended = 2131755210;

    public static int player_error_detail = 2131755211;

    public static int player_loading = 2131755212;

    public static int player_paused = 2131755213;

    public static int player_speed = 2131755214;

    public static int playing = 2131755215;

    public static int quality_auto = 2131755216;

    public static int quality_original = 2131755217;

    public static int quality_smooth = 2131755218;

    public static int quality_status = 2131755219;

    public static int quality_status_auto = 2131755220;

    public static int quality_title = 2131755221;

    public static int receiving_airplay = 2131755222;

    public static int receiving_miracast = 2131755223;

    public static int rename_hint = 2131755224;

    public static int rename_message = 2131755225;

    public static int rename_title = 2131755226;

    public static int require_confirmation = 2131755227;

    public static int resume = 2131755228;

    public static int row_autostart = 2131755229;

    public static int row_autostart_hint = 2131755230;

    public static int row_backgrounds = 2131755231;

    public static int row_backgrounds_hint = 2131755232;

    public static int row_confirm = 2131755233;

    public static int row_confirm_hint = 2131755234;

    public static int row_layout = 2131755235;

    public static int row_miracast = 2131755236;

    public static int row_miracast_hint = 2131755237;

    public static int row_name = 2131755238;

    public static int row_name_hint = 2131755239;

    public static int row_screens = 2131755240;

    public static int row_screens_hint = 2131755241;

    public static int save = 2131755242;

    public static int screens_one = 2131755243;

    public static int session_how = 2131755245;

    public static int session_line = 2131755246;

    public static int session_started = 2131755247;

    public static int session_unknown_sender = 2131755248;

    public static int settings = 2131755249;

    public static int showing_image = 2131755250;

    public static int slide_kind_art = 2131755251;

    public static int slideshow_paused = 2131755252;

    public static int speed_title = 2131755253;

    public static int status_authorize = 2131755254;

    public static int status_ready_all = 2131755256;

    public static int status_ready_no_miracast = 2131755257;

    public static int status_starting = 2131755258;

    public static int stop_action = 2131755259;

    public static int stop_confirm = 2131755260;

    public static int stop_confirm_session = 2131755261;

    public static int stop_short = 2131755262;

    public static int subtitles_auto = 2131755263;

    public static int title_airplay = 2131755264;

    public static int title_miracast = 2131755265;

    public static int update_allow = 2131755266;

    public static int update_available = 2131755267;

    public static int update_busy = 2131755268;

    public static int update_check = 2131755269;

    public static int update_checking = 2131755270;

    public static int update_current = 2131755271;

    public static int update_downloading = 2131755272;

    public static int update_failed = 2131755273;

    public static int update_manual = 2131755274;

    public static int update_pill = 2131755275;

    public static int update_ready = 2131755276;

    public static int update_unreachable = 2131755277;

    public static int version_label = 2131755278;

    public static int view_badge = 2131755279;

    public static int view_channel = 2131755280;

    public static int view_notice = 2131755281;

    public static int waiting_airplay = 2131755282;

    public static int waiting_connection = 2131755283;

    public static int waiting_miracast = 2131755284;

    public static int warn_24ghz = 2131755285;

    public static int warn_direct_stuck = 2131755286;

    public static int warn_no_network = 2131755287;

    public static int warn_wifi_off = 2131755288;

    private string() {}
  }

  public static final class style {
    public static int EduShare_BottomPanel = 2131820705;

    public static int EduShare_BottomPanel_Animation = 2131820706;

    public static int EduShare_Button = 2131820707;

    public static int EduShare_Button_Primary = 2131820708;

    public static int EduShare_Card = 2131820709;

    public static int EduShare_CardRow = 2131820710;

    public static int EduShare_Dialog = 2131820711;

    public static int EduShare_HowCard = 2131820712;

    public static int EduShare_HowSteps = 2131820713;

    public static int EduShare_HowTitle = 2131820714;

    public static int EduShare_OverArt = 2131820715;

    public static int EduShare_PanelTitle = 2131820716;

    public static int EduShare_RowHint = 2131820717;

    public static int EduShare_RowTitle = 2131820718;

    public static int EduShare_SectionTitle = 2131820719;

    public static int EduShare_TextLink = 2131820720;

    public static int Theme_Leanback = 2131820863;

    public static int Theme_Leanback_Fullscreen = 2131820864;

    private style() {}
  }

  public static final class xml {
    public static int _generated_res_locale_config = 2131951616;

    public static int file_paths = 2131951617;

    private xml() {}
  }
}
