package com.zalbebex.life;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int bullet_bottom_dialog_enter = 2130771992;
        public static int bullet_bottom_dialog_exit = 2130771993;
        public static int cj_pay_activity_add_in_animation = 2130771994;
        public static int cj_pay_activity_fade_in_animation = 2130771995;
        public static int cj_pay_activity_fade_out_animation = 2130771996;
        public static int cj_pay_activity_remove_out_animation = 2130771997;
        public static int cj_pay_expo_easeout_interpolator = 2130771998;
        public static int cj_pay_fragment_down_out_animation = 2130771999;
        public static int cj_pay_fragment_up_in_animation = 2130772000;
        public static int cj_pay_quadratic_easein_interpolator = 2130772001;
        public static int cj_pay_slide_in_from_bottom_with_bezier = 2130772002;
        public static int cj_pay_slide_out_to_bottom_with_bezier = 2130772003;
        public static int cj_pay_slide_right_in = 2130772004;
        public static int ec_alpha_in = 2130772019;
        public static int ec_alpha_out = 2130772020;
        public static int ec_base_enter = 2130772021;
        public static int ec_base_exit = 2130772022;
        public static int ec_bottom_in = 2130772023;
        public static int ec_bottom_out = 2130772024;
        public static int ec_commerce_activity_in = 2130772025;
        public static int ec_commerce_activity_out = 2130772026;
        public static int ec_commerce_pre_out = 2130772027;
        public static int ec_pop_bottom_in = 2130772028;
        public static int ec_pop_bottom_out = 2130772029;
        public static int ec_pop_slide_in = 2130772030;
        public static int ec_pop_slide_out = 2130772031;
        public static int ec_slide_in = 2130772032;
        public static int ec_slide_out = 2130772033;
        public static int ec_zoom_in = 2130772034;
        public static int ec_zoom_out = 2130772035;
        public static int shopping_popup_fade_in = 2130772040;
        public static int shopping_popup_fade_out = 2130772041;
        public static int slide_right_in = 2130772044;
        public static int slide_up = 2130772045;
        public static int tt_text_animation_x_in = 2130772046;
        public static int tt_text_animation_y_in = 2130772047;
        public static int tt_text_animation_y_out = 2130772048;

        private anim() {
        }
    }

    public static final class attr {
        public static int behavior_fitToContents = 2130837568;
        public static int behavior_hideable = 2130837569;
        public static int behavior_peekHeight = 2130837570;
        public static int behavior_skipCollapsed = 2130837571;

        private attr() {
        }
    }

    public static final class color {
        public static int ec_store_window_background = 2130968622;
        public static int tt_adx_logo_des_bg = 2130968689;
        public static int tt_adx_logo_desc = 2130968690;
        public static int tt_app_detail_line_bg = 2130968691;
        public static int tt_app_detail_privacy_text_bg = 2130968692;
        public static int tt_app_detail_stroke_bg = 2130968693;
        public static int tt_app_tag_background = 2130968694;
        public static int tt_app_tag_text_color = 2130968695;
        public static int tt_appdownloader_notification_material_background_color = 2130968696;
        public static int tt_appdownloader_notification_title_color = 2130968697;
        public static int tt_appdownloader_s1 = 2130968698;
        public static int tt_appdownloader_s13 = 2130968699;
        public static int tt_appdownloader_s18 = 2130968700;
        public static int tt_appdownloader_s4 = 2130968701;
        public static int tt_appdownloader_s8 = 2130968702;
        public static int tt_cancle_bg = 2130968703;
        public static int tt_dislike_dialog_background = 2130968704;
        public static int tt_dislike_transparent = 2130968705;
        public static int tt_divider = 2130968706;
        public static int tt_download_app_name = 2130968707;
        public static int tt_download_bar_background = 2130968708;
        public static int tt_download_bar_background_new = 2130968709;
        public static int tt_download_text_background = 2130968710;
        public static int tt_draw_btn_back = 2130968711;
        public static int tt_full_background = 2130968712;
        public static int tt_full_interaction_bar_background = 2130968713;
        public static int tt_full_interaction_dialog_background = 2130968714;
        public static int tt_full_screen_skip_bg = 2130968715;
        public static int tt_full_status_bar_color = 2130968716;
        public static int tt_header_font = 2130968717;
        public static int tt_heise3 = 2130968718;
        public static int tt_listview = 2130968719;
        public static int tt_listview_press = 2130968720;
        public static int tt_rating_comment = 2130968721;
        public static int tt_rating_comment_vertical = 2130968722;
        public static int tt_rating_star = 2130968723;
        public static int tt_reward_live_dialog_bg = 2130968724;
        public static int tt_reward_slide_up_bg = 2130968725;
        public static int tt_skip_red = 2130968726;
        public static int tt_splash_click_bar_text_shadow = 2130968727;
        public static int tt_ssxinbaise4 = 2130968728;
        public static int tt_ssxinbaise4_press = 2130968729;
        public static int tt_ssxinheihui3 = 2130968730;
        public static int tt_ssxinhongse1 = 2130968731;
        public static int tt_ssxinmian1 = 2130968732;
        public static int tt_ssxinmian11 = 2130968733;
        public static int tt_ssxinmian15 = 2130968734;
        public static int tt_ssxinmian6 = 2130968735;
        public static int tt_ssxinmian7 = 2130968736;
        public static int tt_ssxinmian8 = 2130968737;
        public static int tt_ssxinxian11 = 2130968738;
        public static int tt_ssxinxian11_selected = 2130968739;
        public static int tt_ssxinxian3 = 2130968740;
        public static int tt_ssxinxian3_press = 2130968741;
        public static int tt_ssxinzi12 = 2130968742;
        public static int tt_ssxinzi15 = 2130968743;
        public static int tt_ssxinzi4 = 2130968744;
        public static int tt_ssxinzi9 = 2130968745;
        public static int tt_text_font = 2130968746;
        public static int tt_titlebar_background_dark = 2130968747;
        public static int tt_titlebar_background_ffffff = 2130968748;
        public static int tt_titlebar_background_light = 2130968749;
        public static int tt_trans_black = 2130968750;
        public static int tt_trans_half_black = 2130968751;
        public static int tt_transparent = 2130968752;
        public static int tt_video_player_text = 2130968753;
        public static int tt_video_player_text_withoutnight = 2130968754;
        public static int tt_video_shadow_color = 2130968755;
        public static int tt_video_shaoow_color_fullscreen = 2130968756;
        public static int tt_video_time_color = 2130968757;
        public static int tt_video_traffic_tip_background_color = 2130968758;
        public static int tt_video_transparent = 2130968759;
        public static int tt_white = 2130968760;
        public static int ttdownloader_transparent = 2130968761;

        private color() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131034204;
        public static int fastscroll_margin = 2131034205;
        public static int fastscroll_minimum_range = 2131034206;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131034217;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131034218;
        public static int item_touch_helper_swipe_escape_velocity = 2131034219;
        public static int tt_download_dialog_marginHorizontal = 2131034246;
        public static int tt_video_container_maxheight = 2131034247;
        public static int tt_video_container_minheight = 2131034248;
        public static int tt_video_cover_padding_horizon = 2131034249;
        public static int tt_video_cover_padding_vertical = 2131034250;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_round_blue = 2131099737;
        public static int bg_round_white = 2131099738;
        public static int gdt_ic_express_pause = 2131099840;
        public static int gdt_ic_express_play = 2131099841;
        public static int icon = 2131099842;
        public static int live_loading_anim = 2131099850;
        public static int live_loading_background = 2131099851;
        public static int push = 2131099867;
        public static int splash = 2131099906;
        public static int tt_ad_download_progress_bar_horizontal = 2131099910;
        public static int tt_ad_logo = 2131099911;
        public static int tt_ad_logo_backup = 2131099912;
        public static int tt_ad_logo_new = 2131099913;
        public static int tt_ad_logo_small = 2131099914;
        public static int tt_ad_skip_btn_bg = 2131099915;
        public static int tt_adapter_baidu_logo = 2131099916;
        public static int tt_adapter_gdt_logo = 2131099917;
        public static int tt_adapter_ks_logo = 2131099918;
        public static int tt_adl_action_bg = 2131099919;
        public static int tt_adl_action_new_bg = 2131099920;
        public static int tt_adl_download_progress_bar_horizontal = 2131099921;
        public static int tt_adl_download_progress_bar_horizontal_new = 2131099922;
        public static int tt_adl_install_action_bg = 2131099923;
        public static int tt_app_detail_back_btn = 2131099924;
        public static int tt_app_detail_black = 2131099925;
        public static int tt_app_detail_info = 2131099926;
        public static int tt_appdownloader_action_bg = 2131099927;
        public static int tt_appdownloader_action_new_bg = 2131099928;
        public static int tt_appdownloader_ad_detail_download_progress = 2131099929;
        public static int tt_appdownloader_detail_download_success_bg = 2131099930;
        public static int tt_appdownloader_download_progress_bar_horizontal = 2131099931;
        public static int tt_appdownloader_download_progress_bar_horizontal_new = 2131099932;
        public static int tt_appdownloader_download_progress_bar_horizontal_night = 2131099933;
        public static int tt_arrow_down = 2131099934;
        public static int tt_arrow_left = 2131099935;
        public static int tt_arrow_right = 2131099936;
        public static int tt_arrow_up = 2131099937;
        public static int tt_back_video = 2131099938;
        public static int tt_blue_hand = 2131099939;
        public static int tt_browser_progress_style = 2131099940;
        public static int tt_close_btn = 2131099941;
        public static int tt_close_move_details_normal = 2131099942;
        public static int tt_copy_privacy_url_btn = 2131099943;
        public static int tt_coupon_bg = 2131099944;
        public static int tt_dislike_icon = 2131099945;
        public static int tt_dislike_icon2 = 2131099946;
        public static int tt_dislike_icon_inter_night = 2131099947;
        public static int tt_dislike_icon_night = 2131099948;
        public static int tt_download_btn_bg = 2131099949;
        public static int tt_download_dialog_btn_bg = 2131099950;
        public static int tt_ecomm_page_backup_img = 2131099951;
        public static int tt_ecomm_page_btn_bg = 2131099952;
        public static int tt_ecomm_page_line = 2131099953;
        public static int tt_enlarge_video = 2131099954;
        public static int tt_forward_video = 2131099955;
        public static int tt_ic_back_light = 2131099956;
        public static int tt_ic_top_again_bg = 2131099957;
        public static int tt_ic_top_arrow_right = 2131099958;
        public static int tt_icon_live_video = 2131099959;
        public static int tt_im_fs_handle = 2131099960;
        public static int tt_im_fs_tip = 2131099961;
        public static int tt_live_ad_loading_btn_status = 2131099962;
        public static int tt_live_ad_status_icon = 2131099963;
        public static int tt_live_avatar_bg = 2131099964;
        public static int tt_live_feed_status_icon = 2131099965;
        public static int tt_live_icon_red = 2131099966;
        public static int tt_live_loading = 2131099967;
        public static int tt_live_video_loading_progress = 2131099968;
        public static int tt_lu_backup_img = 2131099969;
        public static int tt_mute = 2131099970;
        public static int tt_new_pause_video = 2131099971;
        public static int tt_new_play_video = 2131099972;
        public static int tt_normalscreen_loading = 2131099973;
        public static int tt_open_app_detail_download_btn_bg = 2131099974;
        public static int tt_open_app_detail_list_item = 2131099975;
        public static int tt_play_movebar_textpage = 2131099976;
        public static int tt_playable_btn_bk = 2131099977;
        public static int tt_playable_game_icon = 2131099978;
        public static int tt_ratingbar_empty_star2 = 2131099979;
        public static int tt_ratingbar_full_star2 = 2131099980;
        public static int tt_refreshing_video_textpage = 2131099981;
        public static int tt_refreshing_video_textpage_normal = 2131099982;
        public static int tt_refreshing_video_textpage_pressed = 2131099983;
        public static int tt_retain_gift = 2131099984;
        public static int tt_reward_again_gift = 2131099985;
        public static int tt_reward_auth_gold_icon = 2131099986;
        public static int tt_reward_box_time_bg = 2131099987;
        public static int tt_reward_browse_multi_icon = 2131099988;
        public static int tt_reward_chest_box = 2131099989;
        public static int tt_reward_chest_btn_bg = 2131099990;
        public static int tt_reward_chest_gift2 = 2131099991;
        public static int tt_reward_chest_gift_open2 = 2131099992;
        public static int tt_reward_chest_tip = 2131099993;
        public static int tt_reward_coin = 2131099994;
        public static int tt_reward_dislike_icon = 2131099995;
        public static int tt_reward_full_feedback = 2131099996;
        public static int tt_reward_full_mute = 2131099997;
        public static int tt_reward_full_unmute = 2131099998;
        public static int tt_right_arrow = 2131099999;
        public static int tt_saas_close = 2131100000;
        public static int tt_shadow_fullscreen_top = 2131100001;
        public static int tt_shop_page_red_bag = 2131100002;
        public static int tt_shop_page_return = 2131100003;
        public static int tt_shrink_fullscreen = 2131100004;
        public static int tt_shrink_video = 2131100005;
        public static int tt_skip_btn = 2131100006;
        public static int tt_splash_ad_backup_bg = 2131100007;
        public static int tt_splash_ad_backup_btn_bg = 2131100008;
        public static int tt_splash_arrow = 2131100009;
        public static int tt_splash_card_btn_bg = 2131100010;
        public static int tt_splash_card_close = 2131100011;
        public static int tt_splash_card_feedback_bg = 2131100012;
        public static int tt_splash_card_shake = 2131100013;
        public static int tt_splash_click_bar_go = 2131100014;
        public static int tt_splash_hand = 2131100015;
        public static int tt_splash_hand2 = 2131100016;
        public static int tt_splash_hand3 = 2131100017;
        public static int tt_splash_mute = 2131100018;
        public static int tt_splash_rock = 2131100019;
        public static int tt_splash_shake_hand = 2131100020;
        public static int tt_splash_slide_right_bg = 2131100021;
        public static int tt_splash_slide_right_circle = 2131100022;
        public static int tt_splash_slide_up_10 = 2131100023;
        public static int tt_splash_slide_up_arrow = 2131100024;
        public static int tt_splash_slide_up_bg = 2131100025;
        public static int tt_splash_slide_up_circle = 2131100026;
        public static int tt_splash_slide_up_finger = 2131100027;
        public static int tt_splash_twist = 2131100028;
        public static int tt_splash_unlock_btn_bg = 2131100029;
        public static int tt_splash_unlock_icon_empty = 2131100030;
        public static int tt_splash_unlock_image_arrow = 2131100031;
        public static int tt_splash_unlock_image_go = 2131100032;
        public static int tt_splash_unmute = 2131100033;
        public static int tt_star = 2131100034;
        public static int tt_star_empty_bg = 2131100035;
        public static int tt_star_full_bg = 2131100036;
        public static int tt_star_thick = 2131100037;
        public static int tt_stop_movebar_textpage = 2131100038;
        public static int tt_suggestion_logo = 2131100039;
        public static int tt_tooltip_people = 2131100040;
        public static int tt_ugen_back = 2131100041;
        public static int tt_ugen_close = 2131100042;
        public static int tt_ugen_logo = 2131100043;
        public static int tt_ugen_muted = 2131100044;
        public static int tt_ugen_rating_star = 2131100045;
        public static int tt_ugen_unmuted = 2131100046;
        public static int tt_unmute = 2131100047;
        public static int tt_user = 2131100048;
        public static int tt_video_close_drawable = 2131100049;
        public static int tt_video_loading_progress_bar = 2131100050;
        public static int tt_white_hand = 2131100051;
        public static int tt_white_righterbackicon_titlebar = 2131100052;
        public static int tt_white_slide_up = 2131100053;
        public static int tt_wriggle_union = 2131100054;
        public static int tt_wriggle_union_white = 2131100055;
        public static int ttdownloader_bg_appinfo_btn = 2131100056;
        public static int ttdownloader_bg_appinfo_dialog = 2131100057;
        public static int ttdownloader_bg_button_blue_corner = 2131100058;
        public static int ttdownloader_bg_kllk_btn1 = 2131100059;
        public static int ttdownloader_bg_kllk_btn2 = 2131100060;
        public static int ttdownloader_bg_transparent = 2131100061;
        public static int ttdownloader_bg_white_corner = 2131100062;
        public static int ttdownloader_dash_line = 2131100063;
        public static int ttdownloader_icon_back_arrow = 2131100064;
        public static int ttdownloader_icon_download = 2131100065;
        public static int ttdownloader_icon_yes = 2131100066;

        private drawable() {
        }
    }

    public static final class id {
        public static int auto = 2131165259;
        public static int cancel_tv = 2131165281;
        public static int confirm_tv = 2131165299;
        public static int dash_line = 2131165311;
        public static int delete_tv = 2131165355;
        public static int item_touch_helper_previous_elevation = 2131165457;
        public static int iv_app_icon = 2131165458;
        public static int iv_detail_back = 2131165459;
        public static int iv_privacy_back = 2131165460;
        public static int line = 2131165464;
        public static int live_progress_cancel = 2131165469;
        public static int ll_download = 2131165473;
        public static int message_tv = 2131165482;
        public static int permission_list = 2131165500;
        public static int privacy_webview = 2131165505;
        public static int progress_bar = 2131165507;
        public static int ra_btn_cancel = 2131165524;
        public static int ra_btn_ok = 2131165525;
        public static int ra_pic = 2131165526;
        public static int ra_title = 2131165527;
        public static int title_bar = 2131165687;
        public static int tt_appdownloader_action = 2131165691;
        public static int tt_appdownloader_desc = 2131165692;
        public static int tt_appdownloader_download_progress = 2131165693;
        public static int tt_appdownloader_download_progress_new = 2131165694;
        public static int tt_appdownloader_download_size = 2131165695;
        public static int tt_appdownloader_download_status = 2131165696;
        public static int tt_appdownloader_download_success = 2131165697;
        public static int tt_appdownloader_download_success_size = 2131165698;
        public static int tt_appdownloader_download_success_status = 2131165699;
        public static int tt_appdownloader_download_text = 2131165700;
        public static int tt_appdownloader_icon = 2131165701;
        public static int tt_appdownloader_root = 2131165702;
        public static int tt_id_render_tag = 2131165703;
        public static int tt_id_root_web_view = 2131165704;
        public static int tt_install_button = 2131165705;
        public static int tt_install_desc = 2131165706;
        public static int tt_install_icon = 2131165707;
        public static int tt_install_root = 2131165708;
        public static int tt_install_subtitle = 2131165709;
        public static int tt_shake_tag_key = 2131165710;
        public static int tv_app_detail = 2131165712;
        public static int tv_app_developer = 2131165713;
        public static int tv_app_name = 2131165714;
        public static int tv_app_privacy = 2131165715;
        public static int tv_app_version = 2131165716;
        public static int tv_empty = 2131165721;
        public static int tv_give_up = 2131165722;
        public static int tv_permission_description = 2131165724;
        public static int tv_permission_title = 2131165725;

        private id() {
        }
    }

    public static final class layout {
        public static int live_init_progress_dialog = 2131361875;
        public static int reward_again_dialog = 2131361885;
        public static int tt_adl_notification_layout = 2131361907;
        public static int tt_appdownloader_notification_layout = 2131361908;
        public static int tt_install_notification_layout = 2131361909;
        public static int ttdownloader_activity_app_detail_info = 2131361910;
        public static int ttdownloader_activity_app_privacy_policy = 2131361911;
        public static int ttdownloader_dialog_appinfo = 2131361912;
        public static int ttdownloader_dialog_select_operation = 2131361913;
        public static int ttdownloader_item_permission = 2131361914;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int live_loading = 2131492877;
        public static int live_loading_cancel = 2131492878;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int zeus_keep_res_live = 2131558402;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131623963;
        public static int dcloud_privacy_prompt_accept_button_text = 2131624199;
        public static int dcloud_privacy_prompt_message = 2131624201;
        public static int dcloud_privacy_prompt_refuse_button_text = 2131624202;
        public static int dcloud_privacy_prompt_title = 2131624203;
        public static int dcloud_second_privacy_prompt_accept_button_text = 2131624210;
        public static int dcloud_second_privacy_prompt_message = 2131624211;
        public static int dcloud_second_privacy_prompt_refuse_button_text = 2131624212;
        public static int dcloud_second_privacy_prompt_title = 2131624213;
        public static int live_in_loading = 2131624301;
        public static int live_in_loading_failed = 2131624302;
        public static int tt_00_00 = 2131624317;
        public static int tt_ad = 2131624318;
        public static int tt_ad_logo_txt = 2131624319;
        public static int tt_agg_page_close = 2131624320;
        public static int tt_app_name = 2131624321;
        public static int tt_app_privacy_dialog_title = 2131624322;
        public static int tt_appdownloader_button_cancel_download = 2131624323;
        public static int tt_appdownloader_button_queue_for_wifi = 2131624324;
        public static int tt_appdownloader_button_start_now = 2131624325;
        public static int tt_appdownloader_download_percent = 2131624326;
        public static int tt_appdownloader_download_remaining = 2131624327;
        public static int tt_appdownloader_download_unknown_title = 2131624328;
        public static int tt_appdownloader_duration_hours = 2131624329;
        public static int tt_appdownloader_duration_minutes = 2131624330;
        public static int tt_appdownloader_duration_seconds = 2131624331;
        public static int tt_appdownloader_jump_unknown_source = 2131624332;
        public static int tt_appdownloader_label_cancel = 2131624333;
        public static int tt_appdownloader_label_cancel_directly = 2131624334;
        public static int tt_appdownloader_label_ok = 2131624335;
        public static int tt_appdownloader_label_reserve_wifi = 2131624336;
        public static int tt_appdownloader_notification_download = 2131624337;
        public static int tt_appdownloader_notification_download_complete_open = 2131624338;
        public static int tt_appdownloader_notification_download_complete_with_install = 2131624339;
        public static int tt_appdownloader_notification_download_complete_without_install = 2131624340;
        public static int tt_appdownloader_notification_download_continue = 2131624341;
        public static int tt_appdownloader_notification_download_delete = 2131624342;
        public static int tt_appdownloader_notification_download_failed = 2131624343;
        public static int tt_appdownloader_notification_download_install = 2131624344;
        public static int tt_appdownloader_notification_download_open = 2131624345;
        public static int tt_appdownloader_notification_download_pause = 2131624346;
        public static int tt_appdownloader_notification_download_restart = 2131624347;
        public static int tt_appdownloader_notification_download_resume = 2131624348;
        public static int tt_appdownloader_notification_download_space_failed = 2131624349;
        public static int tt_appdownloader_notification_download_waiting_net = 2131624350;
        public static int tt_appdownloader_notification_download_waiting_wifi = 2131624351;
        public static int tt_appdownloader_notification_downloading = 2131624352;
        public static int tt_appdownloader_notification_install_finished_open = 2131624353;
        public static int tt_appdownloader_notification_insufficient_space_error = 2131624354;
        public static int tt_appdownloader_notification_need_wifi_for_size = 2131624355;
        public static int tt_appdownloader_notification_no_internet_error = 2131624356;
        public static int tt_appdownloader_notification_no_wifi_and_in_net = 2131624357;
        public static int tt_appdownloader_notification_paused_in_background = 2131624358;
        public static int tt_appdownloader_notification_pausing = 2131624359;
        public static int tt_appdownloader_notification_prepare = 2131624360;
        public static int tt_appdownloader_notification_request_btn_no = 2131624361;
        public static int tt_appdownloader_notification_request_btn_yes = 2131624362;
        public static int tt_appdownloader_notification_request_message = 2131624363;
        public static int tt_appdownloader_notification_request_title = 2131624364;
        public static int tt_appdownloader_notification_waiting_download_complete_handler = 2131624365;
        public static int tt_appdownloader_resume_in_wifi = 2131624366;
        public static int tt_appdownloader_tip = 2131624367;
        public static int tt_appdownloader_wifi_recommended_body = 2131624368;
        public static int tt_appdownloader_wifi_recommended_title = 2131624369;
        public static int tt_appdownloader_wifi_required_body = 2131624370;
        public static int tt_appdownloader_wifi_required_title = 2131624371;
        public static int tt_application_detail = 2131624372;
        public static int tt_auto_play_cancel_text = 2131624373;
        public static int tt_cancel = 2131624374;
        public static int tt_change_other = 2131624375;
        public static int tt_click_replay = 2131624376;
        public static int tt_comment_num = 2131624377;
        public static int tt_comment_num_backup = 2131624378;
        public static int tt_comment_score = 2131624379;
        public static int tt_common_download_app_detail = 2131624380;
        public static int tt_common_download_app_privacy = 2131624381;
        public static int tt_common_download_cancel = 2131624382;
        public static int tt_confirm_download = 2131624383;
        public static int tt_confirm_download_have_app_name = 2131624384;
        public static int tt_dislike_comment_hint = 2131624385;
        public static int tt_dislike_feedback_repeat = 2131624386;
        public static int tt_dislike_feedback_success = 2131624387;
        public static int tt_dislike_header_tv_back = 2131624388;
        public static int tt_dislike_header_tv_title = 2131624389;
        public static int tt_dislike_other_suggest = 2131624390;
        public static int tt_dislike_other_suggest_out = 2131624391;
        public static int tt_dislike_submit = 2131624392;
        public static int tt_download = 2131624393;
        public static int tt_download_finish = 2131624394;
        public static int tt_ecomm_page_reward_acquire = 2131624395;
        public static int tt_ecomm_page_reward_slide_tip = 2131624396;
        public static int tt_ecomm_page_reward_tip = 2131624397;
        public static int tt_ensure_exit = 2131624398;
        public static int tt_feedback = 2131624399;
        public static int tt_full_screen_skip_tx = 2131624400;
        public static int tt_image_download_apk = 2131624401;
        public static int tt_install = 2131624402;
        public static int tt_label_cancel = 2131624403;
        public static int tt_label_ok = 2131624404;
        public static int tt_live_back_btn = 2131624405;
        public static int tt_live_fans_text = 2131624406;
        public static int tt_live_feed_btn = 2131624407;
        public static int tt_live_feed_logo = 2131624408;
        public static int tt_live_finish = 2131624409;
        public static int tt_live_full_reward_btn = 2131624410;
        public static int tt_live_loading_btn = 2131624411;
        public static int tt_live_loading_text = 2131624412;
        public static int tt_live_watch_text = 2131624413;
        public static int tt_logo_cn = 2131624414;
        public static int tt_logo_en = 2131624415;
        public static int tt_no_network = 2131624416;
        public static int tt_open_app_detail_developer = 2131624417;
        public static int tt_open_app_detail_privacy = 2131624418;
        public static int tt_open_app_detail_privacy_list = 2131624419;
        public static int tt_open_app_name = 2131624420;
        public static int tt_open_app_version = 2131624421;
        public static int tt_open_landing_page_app_name = 2131624422;
        public static int tt_permission_denied = 2131624423;
        public static int tt_permission_list = 2131624424;
        public static int tt_privacy_back = 2131624425;
        public static int tt_privacy_policy = 2131624426;
        public static int tt_privacy_start_download = 2131624427;
        public static int tt_quit = 2131624428;
        public static int tt_request_permission_descript_external_storage = 2131624429;
        public static int tt_request_permission_descript_location = 2131624430;
        public static int tt_request_permission_descript_read_phone_state = 2131624431;
        public static int tt_retain_tips_message = 2131624432;
        public static int tt_reward_auto_jump_live = 2131624433;
        public static int tt_reward_empty = 2131624434;
        public static int tt_reward_feedback = 2131624435;
        public static int tt_reward_full_skip_count_down = 2131624436;
        public static int tt_reward_live_dialog_btn_text = 2131624437;
        public static int tt_reward_live_dialog_cancel_count_down_text = 2131624438;
        public static int tt_reward_live_dialog_cancel_text = 2131624439;
        public static int tt_reward_live_grant = 2131624440;
        public static int tt_reward_screen_skip_tx = 2131624441;
        public static int tt_reward_slip_up_lp_tip = 2131624442;
        public static int tt_reward_slip_up_tip = 2131624443;
        public static int tt_reward_slip_up_tip2 = 2131624444;
        public static int tt_slide_up_3d = 2131624445;
        public static int tt_splash_backup_ad_btn = 2131624446;
        public static int tt_splash_backup_ad_title = 2131624447;
        public static int tt_splash_brush_mask_hint = 2131624448;
        public static int tt_splash_brush_mask_title = 2131624449;
        public static int tt_splash_click_bar_text = 2131624450;
        public static int tt_splash_default_click_shake = 2131624451;
        public static int tt_splash_rock_desc = 2131624452;
        public static int tt_splash_rock_text = 2131624453;
        public static int tt_splash_rock_top = 2131624454;
        public static int tt_splash_rock_top_text = 2131624455;
        public static int tt_splash_skip_tv_text = 2131624456;
        public static int tt_splash_wriggle_text = 2131624457;
        public static int tt_splash_wriggle_top_text = 2131624458;
        public static int tt_splash_wriggle_top_text_style_17 = 2131624459;
        public static int tt_text_privacy_app_version = 2131624460;
        public static int tt_text_privacy_development = 2131624461;
        public static int tt_tip = 2131624462;
        public static int tt_unlike = 2131624463;
        public static int tt_video_bytesize = 2131624464;
        public static int tt_video_bytesize_M = 2131624465;
        public static int tt_video_bytesize_MB = 2131624466;
        public static int tt_video_continue_play = 2131624467;
        public static int tt_video_dial_phone = 2131624468;
        public static int tt_video_dial_replay = 2131624469;
        public static int tt_video_download_apk = 2131624470;
        public static int tt_video_mobile_go_detail = 2131624471;
        public static int tt_video_retry_des_txt = 2131624472;
        public static int tt_video_without_wifi_tips = 2131624473;
        public static int tt_web_title_default = 2131624474;
        public static int tt_will_play = 2131624475;

        private string() {
        }
    }

    public static final class style {
        public static int AlphaAnimation = 2131689476;
        public static int BottomAnimation = 2131689637;
        public static int Bullet_Bottom_Dialog_Animation = 2131689638;
        public static int DCloudActivityTheme = 2131689639;
        public static int Dialog_BottomSheet_Transparent = 2131689644;
        public static int ECBaseDialogFragmentAnimation = 2131689646;
        public static int ECBottomInWindowAnimation = 2131689647;
        public static int ECBottomOutWindowAnimation = 2131689648;
        public static int ECHalfScreenAnchorV4Anime = 2131689649;
        public static int ECSlideInWindowAnimation = 2131689650;
        public static int ECSlideOutWindowAnimation = 2131689651;
        public static int EC_Widget_Design_BottomSheet_Modal = 2131689645;
        public static int EditTextStyle = 2131689652;
        public static int ExpandAnimation = 2131689653;
        public static int LivePromotionNoAnimationStyle = 2131689658;
        public static int PopupWindowFadeAnimationStyle = 2131689674;
        public static int SKUPanelDialogAnimation = 2131689693;
        public static int SlideAnimation = 2131689694;
        public static int StoreAppBottomSheetStyle = 2131689695;
        public static int Theme_Dialog_TTDownload = 2131689773;
        public static int Theme_Dialog_TTDownloadOld = 2131689774;
        public static int bottom_sheet_anime = 2131689861;
        public static int commerce_dialog_dim_non_enter_animation = 2131689862;
        public static int ec_sku_prerender_dialog_anim = 2131689866;
        public static int quick_option_dialog = 2131689868;
        public static int tt_Widget_ProgressBar_Horizontal = 2131689879;
        public static int tt_adl_style_notification_text = 2131689880;
        public static int tt_adl_style_notification_title = 2131689881;
        public static int tt_animation = 2131689882;
        public static int tt_appdownloader_style_detail_download_progress_bar = 2131689883;
        public static int tt_appdownloader_style_notification_text = 2131689884;
        public static int tt_appdownloader_style_notification_title = 2131689885;
        public static int tt_appdownloader_style_progress_bar = 2131689886;
        public static int tt_appdownloader_style_progress_bar_new = 2131689887;
        public static int tt_back_view = 2131689888;
        public static int tt_custom_dialog = 2131689889;
        public static int tt_dialog_full = 2131689890;
        public static int tt_full_screen = 2131689891;
        public static int tt_full_screen_interaction = 2131689892;
        public static int tt_full_screen_no_animation = 2131689893;
        public static int tt_landing_page = 2131689894;
        public static int tt_ss_popup_toast_anim = 2131689895;
        public static int tt_wg_insert_dialog = 2131689896;
        public static int tt_widget_gifView = 2131689897;
        public static int ttdownloader_translucent_dialog = 2131689898;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] BottomSheetBehavior_Layout = {2130837568, 2130837569, 2130837570, 2130837571};
        public static int BottomSheetBehavior_Layout_behavior_fitToContents = 0;
        public static int BottomSheetBehavior_Layout_behavior_hideable = 1;
        public static int BottomSheetBehavior_Layout_behavior_peekHeight = 2;
        public static int BottomSheetBehavior_Layout_behavior_skipCollapsed = 3;

        private styleable() {
        }
    }

    public static final class xml {
        public static int gdt_file_path = 2131820546;

        private xml() {
        }
    }
}
