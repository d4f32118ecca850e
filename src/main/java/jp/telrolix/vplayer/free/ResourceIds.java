package jp.telrolix.vplayer.free;

/**
 * Holds the app's Android resource identifiers, grouped by resource type in nested classes. Each
 * value follows the platform layout 0xPPTTEEEE: the top byte is the package, the next byte the
 * type, and the low two bytes the entry. Every resource ID here has top byte 0x7F, the application
 * package, so all of them fall between 0x7F000000 = 2130706432 and 0x7FFFFFFF = 2147483647 and are
 * positive ints. The fields are public static but not final, so javac does not treat them as
 * compile-time constants. They therefore cannot be used as switch case labels or annotation
 * values, and callers read the field at run time rather than a value copied in at compile time.
 * Every field is a plain int, so the compiler cannot stop an ID of one type being passed where
 * another type is expected. The mistake only shows up at run time, as a wrong value or a
 * Resources.NotFoundException.
 */
public final class ResourceIds {
  /**
   * Private so the holder is never instantiated. Like every nested class here, it carries only
   * static fields, and each nested class repeats the same private constructor.
   */
  private ResourceIds() {  }
  /**
   * Animation resources, type byte 0x01. animation_reaction = 2130771980 = 0x7F01000C: package
   * 0x7F, type 0x01, entry 0x000C. Entries are not consecutive, since the next field,
   * enter_from_bottom, is entry 0x001E. No ID may be derived from another by arithmetic.
   */
  public static final class AnimRes {
    public static int animation_reaction /* Inspection: Can be final */= 2130771980;
    public static int enter_from_bottom /* Inspection: Can be final */= 2130771998;
    public static int enter_from_left /* Inspection: Can be final */= 2130771999;
    public static int enter_from_right /* Inspection: Can be final */= 2130772000;
    public static int enter_from_top /* Inspection: Can be final */= 2130772001;
    public static int exit_to_bottom /* Inspection: Can be final */= 2130772002;
    public static int exit_to_left /* Inspection: Can be final */= 2130772003;
    public static int exit_to_right /* Inspection: Can be final */= 2130772004;
    public static int exit_to_top /* Inspection: Can be final */= 2130772005;
    public static int fadein /* Inspection: Can be final */= 2130772006;
    public static int fadeout /* Inspection: Can be final */= 2130772007;
    /**
     * scale = 2130772029 = 0x7F01003D, well past exit_to_top at entry 0x0025. This again shows
     * that entries in one class leave gaps.
     */
    public static int scale /* Inspection: Can be final */= 2130772029;

    private AnimRes() {  }
  }
  /**
   * Attribute resources, type byte 0x03. appWidgetInnerRadius = 2130903106 = 0x7F030042. Several
   * values here are repeated as literals inside StyleableRes arrays. Changing one here without the
   * matching array element leaves the styleable reading a different attribute.
   */
  public static final class AttrRes {
    public static int appWidgetInnerRadius /* Inspection: Can be final */= 2130903106;
    public static int appWidgetPadding /* Inspection: Can be final */= 2130903107;
    public static int appWidgetRadius /* Inspection: Can be final */= 2130903108;
    /**
     * 2130903369 is element 0 of StyleableRes.StaggeredGridView, read through
     * StaggeredGridView_column_count = 0.
     */
    public static int column_count /* Inspection: Can be final */= 2130903369;
    public static int column_count_landscape /* Inspection: Can be final */= 2130903370;
    public static int column_count_portrait /* Inspection: Can be final */= 2130903371;
    public static int grid_paddingBottom /* Inspection: Can be final */= 2130903620;
    public static int grid_paddingLeft /* Inspection: Can be final */= 2130903621;
    public static int grid_paddingRight /* Inspection: Can be final */= 2130903622;
    public static int grid_paddingTop /* Inspection: Can be final */= 2130903623;
    /**
     * Has the same name as IdRes.icon, but is a different resource: this attribute is 2130903656,
     * while that view ID is 2131296797. Always qualify the name with its nested class.
     */
    public static int icon /* Inspection: Can be final */= 2130903656;
    public static int item_margin /* Inspection: Can be final */= 2130903722;
    /**
     * 2130903853 is the only element of StyleableRes.MaterialActivityChooser.
     */
    public static int mac_activityItemSpanCount /* Inspection: Can be final */= 2130903853;
    /**
     * speedText, the only element of StyleableRes.ItemSpeed. Attribute ids are not pinned (see
     * tools/pin-resources.py), so it is taken from R, as in the streaksplayer ResourceIds.
     */
    public static int speedText /* Inspection: Can be final */= R.attr.speedText;

    private AttrRes() {  }
  }
  /**
   * Boolean resources, type byte 0x04. isTablet = 2130968582 = 0x7F040006. The field only names
   * the resource. The boolean itself comes from Resources.getBoolean at run time, so the
   * platform's choice among any per-configuration variants decides it, not this field.
   */
  public static final class BoolRes {
    public static int isTablet /* Inspection: Can be final */= 2130968582;

    private BoolRes() {  }
  }
  /**
   * Color resources, type byte 0x05. accent = 2131034137 = 0x7F050019. These ints are IDs, not
   * ARGB colors. Passing one straight to a method that expects a color value, such as
   * setTextColor(int) or setBackgroundColor(int), paints whatever color those bits happen to
   * encode. Resolve the ID first, for example with ContextCompat.getColor.
   */
  public static final class ColorRes {
    public static int accent /* Inspection: Can be final */= 2131034137;
    public static int background_category /* Inspection: Can be final */= 2131034142;
    public static int background_field /* Inspection: Can be final */= 2131034143;
    /**
     * background_gray (0x7F050022) and background_grey (0x7F050023) are two separate resources
     * despite the near-identical names. Changing one has no effect on the other.
     */
    public static int background_gray /* Inspection: Can be final */= 2131034146;
    public static int background_grey /* Inspection: Can be final */= 2131034147;
    public static int background_red_swipe /* Inspection: Can be final */= 2131034150;
    /**
     * badge here is color 2131034151. DrawableRes.badge is drawable 2131165325. They share a name
     * but are unrelated resources.
     */
    public static int badge /* Inspection: Can be final */= 2131034151;
    public static int bc_gray_program /* Inspection: Can be final */= 2131034163;
    public static int bc_setting_bg /* Inspection: Can be final */= 2131034168;
    public static int bc_setting_header_bg /* Inspection: Can be final */= 2131034169;
    public static int bc_setting_sub_title /* Inspection: Can be final */= 2131034170;
    public static int bc_transparent /* Inspection: Can be final */= 2131034173;
    public static int bg_border_btn_speed /* Inspection: Can be final */= 2131034177;
    public static int bg_btn_speed /* Inspection: Can be final */= 2131034178;
    public static int bg_campaign /* Inspection: Can be final */= 2131034179;
    public static int bg_line_setting /* Inspection: Can be final */= 2131034180;
    public static int bg_paravi_bod_banner /* Inspection: Can be final */= 2131034181;
    public static int bg_stamp_color /* Inspection: Can be final */= 2131034182;
    public static int bg_stamp_txt_color /* Inspection: Can be final */= 2131034183;
    public static int bg_star /* Inspection: Can be final */= 2131034184;
    public static int bg_switch_sub_thumb_disable /* Inspection: Can be final */= 2131034185;
    public static int bg_switch_sub_thumb_on /* Inspection: Can be final */= 2131034186;
    public static int bg_switch_sub_track_off /* Inspection: Can be final */= 2131034187;
    public static int bg_switch_sub_track_on /* Inspection: Can be final */= 2131034188;
    public static int bg_text_limited /* Inspection: Can be final */= 2131034189;
    public static int bg_video /* Inspection: Can be final */= 2131034190;
    public static int black /* Inspection: Can be final */= 2131034191;
    public static int black_gray /* Inspection: Can be final */= 2131034192;
    public static int border /* Inspection: Can be final */= 2131034193;
    public static int border_brown /* Inspection: Can be final */= 2131034194;
    public static int bottom_navigation_clicked /* Inspection: Can be final */= 2131034195;
    public static int check_background_off /* Inspection: Can be final */= 2131034214;
    public static int color_announcement_bg /* Inspection: Can be final */= 2131034224;
    public static int color_announcement_date /* Inspection: Can be final */= 2131034225;
    public static int color_announcement_line /* Inspection: Can be final */= 2131034226;
    public static int color_announcement_pin_comment_txt /* Inspection: Can be final */= 2131034227;
    public static int color_background_action_detail /* Inspection: Can be final */= 2131034228;
    public static int color_bg_article_episode_detail /* Inspection: Can be final */= 2131034229;
    public static int color_bg_articles /* Inspection: Can be final */= 2131034230;
    public static int color_bg_btn_next_onboarding /* Inspection: Can be final */= 2131034231;
    public static int color_bg_circle_genre_gray /* Inspection: Can be final */= 2131034232;
    public static int color_bg_circle_reaction /* Inspection: Can be final */= 2131034233;
    public static int color_bg_notify_popup /* Inspection: Can be final */= 2131034234;
    public static int color_bg_oa_info /* Inspection: Can be final */= 2131034235;
    public static int color_bg_search /* Inspection: Can be final */= 2131034236;
    public static int color_bg_svod /* Inspection: Can be final */= 2131034237;
    public static int color_border_btn_gray_onboarding /* Inspection: Can be final */= 2131034238;
    public static int color_border_gray_light /* Inspection: Can be final */= 2131034239;
    public static int color_btn_send_comment /* Inspection: Can be final */= 2131034240;
    public static int color_checkbox_default /* Inspection: Can be final */= 2131034241;
    public static int color_current_program_guide /* Inspection: Can be final */= 2131034242;
    public static int color_dark_episode_title /* Inspection: Can be final */= 2131034243;
    public static int color_dark_genre_tab /* Inspection: Can be final */= 2131034244;
    public static int color_dark_program_title /* Inspection: Can be final */= 2131034245;
    public static int color_delete_comment_txt /* Inspection: Can be final */= 2131034246;
    public static int color_delete_message_background /* Inspection: Can be final */= 2131034247;
    public static int color_divide_item /* Inspection: Can be final */= 2131034248;
    public static int color_favorite_genre /* Inspection: Can be final */= 2131034249;
    public static int color_gray_35 /* Inspection: Can be final */= 2131034250;
    public static int color_gray_66 /* Inspection: Can be final */= 2131034251;
    public static int color_gray_88 /* Inspection: Can be final */= 2131034252;
    public static int color_gray_99 /* Inspection: Can be final */= 2131034253;
    public static int color_gray_dark /* Inspection: Can be final */= 2131034254;
    public static int color_gray_star /* Inspection: Can be final */= 2131034255;
    public static int color_line_notify_popup /* Inspection: Can be final */= 2131034256;
    public static int color_onboarding_genre_title /* Inspection: Can be final */= 2131034257;
    public static int color_orange /* Inspection: Can be final */= 2131034258;
    public static int color_over_layout_backgound /* Inspection: Can be final */= 2131034259;
    public static int color_overview_line /* Inspection: Can be final */= 2131034260;
    public static int color_overview_text /* Inspection: Can be final */= 2131034261;
    public static int color_program_guide_desc /* Inspection: Can be final */= 2131034262;
    public static int color_program_guide_modal_desc /* Inspection: Can be final */= 2131034263;
    public static int color_program_guide_title /* Inspection: Can be final */= 2131034264;
    public static int color_ranking_first_end /* Inspection: Can be final */= 2131034265;
    public static int color_ranking_first_start /* Inspection: Can be final */= 2131034266;
    public static int color_ranking_other /* Inspection: Can be final */= 2131034267;
    public static int color_ranking_second_end /* Inspection: Can be final */= 2131034268;
    public static int color_ranking_second_start /* Inspection: Can be final */= 2131034269;
    public static int color_ranking_third_end /* Inspection: Can be final */= 2131034270;
    public static int color_ranking_third_start /* Inspection: Can be final */= 2131034271;
    public static int color_restore_button /* Inspection: Can be final */= 2131034272;
    public static int color_setting_disable /* Inspection: Can be final */= 2131034274;
    public static int color_start_date_live /* Inspection: Can be final */= 2131034275;
    public static int color_status_bar_welcome /* Inspection: Can be final */= 2131034276;
    public static int color_streamer_login_background /* Inspection: Can be final */= 2131034277;
    public static int color_streamer_login_desc /* Inspection: Can be final */= 2131034278;
    public static int color_streamer_login_edit_text /* Inspection: Can be final */= 2131034279;
    public static int color_streamer_login_invalid /* Inspection: Can be final */= 2131034280;
    public static int color_streamer_login_txt /* Inspection: Can be final */= 2131034281;
    public static int color_tab_indicator /* Inspection: Can be final */= 2131034282;
    public static int color_text_action_detail /* Inspection: Can be final */= 2131034283;
    public static int color_text_genre_onboarding /* Inspection: Can be final */= 2131034284;
    public static int color_text_genre_un_submit /* Inspection: Can be final */= 2131034285;
    public static int color_text_limited /* Inspection: Can be final */= 2131034286;
    public static int color_text_questionnair_next_un_selected /* Inspection: Can be final */= 2131034287;
    public static int color_white_10 /* Inspection: Can be final */= 2131034290;
    public static int color_white_95 /* Inspection: Can be final */= 2131034291;
    public static int color_yes_no_notify_popup /* Inspection: Can be final */= 2131034292;
    public static int custom_radio_text /* Inspection: Can be final */= 2131034304;
    public static int dark_slate_gray /* Inspection: Can be final */= 2131034305;
    public static int dialog_button_color /* Inspection: Can be final */= 2131034344;
    public static int divider /* Inspection: Can be final */= 2131034349;
    public static int gray /* Inspection: Can be final */= 2131034354;
    public static int gray_1 /* Inspection: Can be final */= 2131034355;
    public static int gray_2 /* Inspection: Can be final */= 2131034356;
    public static int light_gray /* Inspection: Can be final */= 2131034359;
    public static int link_text_color /* Inspection: Can be final */= 2131034360;
    public static int permision_text_bg /* Inspection: Can be final */= 2131035035;
    public static int progress_home_color /* Inspection: Can be final */= 2131035045;
    public static int reaction_bg /* Inspection: Can be final */= 2131035046;
    public static int reaction_count_txt /* Inspection: Can be final */= 2131035047;
    public static int reaction_line /* Inspection: Can be final */= 2131035048;
    public static int reaction_txt /* Inspection: Can be final */= 2131035049;
    public static int red_dark /* Inspection: Can be final */= 2131035050;
    public static int setting_transparent /* Inspection: Can be final */= 2131035057;
    /**
     * Fields named *_selector are still color-type IDs. If the entry is a state list, getColor
     * returns only its default color, while getColorStateList keeps the per-state colors.
     */
    public static int tab_filter_program_list_selector /* Inspection: Can be final */= 2131035085;
    public static int tab_guide_selector /* Inspection: Can be final */= 2131035086;
    public static int tab_selector /* Inspection: Can be final */= 2131035087;
    public static int tab_selector_my_list /* Inspection: Can be final */= 2131035088;
    public static int text_dark /* Inspection: Can be final */= 2131035089;
    public static int text_disabled /* Inspection: Can be final */= 2131035090;
    public static int text_gray /* Inspection: Can be final */= 2131035091;
    public static int text_light /* Inspection: Can be final */= 2131035092;
    public static int text_normal /* Inspection: Can be final */= 2131035093;
    public static int text_order_selector /* Inspection: Can be final */= 2131035094;
    public static int text_station_info /* Inspection: Can be final */= 2131035095;
    public static int transparent_background_50 /* Inspection: Can be final */= 2131035099;
    public static int tv_setting_value_disable /* Inspection: Can be final */= 2131035100;
    public static int tv_speed_color /* Inspection: Can be final */= 2131035101;
    public static int txt_speed_selected /* Inspection: Can be final */= 2131035102;
    public static int white /* Inspection: Can be final */= 2131035103;
    /**
     * Same name as DrawableRes.ws_accept_bg (2131165887). This one is color 2131035104.
     */
    public static int ws_accept_bg /* Inspection: Can be final */= 2131035104;
    public static int ws_bg /* Inspection: Can be final */= 2131035105;
    public static int yellow /* Inspection: Can be final */= 2131035106;

    private ColorRes() {  }
  }
  /**
   * Dimension resources, type byte 0x06. activity_horizontal_margin = 2131100489 = 0x7F060349.
   * These are IDs, not sizes. Resources.getDimension or getDimensionPixelSize converts the stored
   * unit to pixels for the current display. Using the raw int as a size would give a width of
   * about two billion pixels.
   */
  public static final class DimenRes {
    public static int activity_horizontal_margin /* Inspection: Can be final */= 2131100489;
    public static int activity_vertical_margin /* Inspection: Can be final */= 2131100490;
    public static int badge_padding /* Inspection: Can be final */= 2131100492;
    public static int badge_text_size /* Inspection: Can be final */= 2131100493;
    public static int badge_width /* Inspection: Can be final */= 2131100494;
    public static int button_padding /* Inspection: Can be final */= 2131100532;
    public static int button_padding_LR /* Inspection: Can be final */= 2131100533;
    public static int image_size /* Inspection: Can be final */= 2131100609;
    public static int sp_12_5 /* Inspection: Can be final */= 2131101329;
    public static int sp_13 /* Inspection: Can be final */= 2131101330;
    public static int sp_16 /* Inspection: Can be final */= 2131101331;
    public static int text_size_genre_description_portrait /* Inspection: Can be final */= 2131101361;
    public static int text_size_genre_item_small_screen /* Inspection: Can be final */= 2131101362;
    public static int text_size_large /* Inspection: Can be final */= 2131101363;
    public static int text_size_medium /* Inspection: Can be final */= 2131101364;
    public static int text_size_small /* Inspection: Can be final */= 2131101365;

    private DimenRes() {  }
  }
  /**
   * Drawable resources, type byte 0x07. achieve = 2131165303 = 0x7F070077. Several names here also
   * exist in IdRes, StringRes or ColorRes with different values, so the enclosing class decides
   * which resource is meant.
   */
  public static final class DrawableRes {
    public static int achieve /* Inspection: Can be final */= 2131165303;
    public static int app_widget_background /* Inspection: Can be final */= 2131165307;
    public static int app_widget_inner_view_background /* Inspection: Can be final */= 2131165308;
    public static int appstore /* Inspection: Can be final */= 2131165309;
    public static int arrow_banner /* Inspection: Can be final */= 2131165310;
    public static int arrow_down /* Inspection: Can be final */= 2131165311;
    public static int arrow_left /* Inspection: Can be final */= 2131165312;
    public static int arrow_left_1 /* Inspection: Can be final */= 2131165313;
    public static int arrow_right /* Inspection: Can be final */= 2131165314;
    public static int arrow_right_white /* Inspection: Can be final */= 2131165315;
    public static int arrow_up_down /* Inspection: Can be final */= 2131165316;
    public static int arrow_up_white /* Inspection: Can be final */= 2131165317;
    public static int articles_mask /* Inspection: Can be final */= 2131165318;
    public static int background_invalid /* Inspection: Can be final */= 2131165321;
    public static int backward_disable /* Inspection: Can be final */= 2131165322;
    public static int backward_enable /* Inspection: Can be final */= 2131165323;
    public static int backward_selector /* Inspection: Can be final */= 2131165324;
    /**
     * Drawable 2131165325. ColorRes.badge (2131034151) is a different resource with the same name.
     */
    public static int badge /* Inspection: Can be final */= 2131165325;
    public static int bell /* Inspection: Can be final */= 2131165341;
    public static int bg_annotation_paravi_bod_item /* Inspection: Can be final */= 2131165342;
    public static int bg_announcement_items /* Inspection: Can be final */= 2131165343;
    public static int bg_articles /* Inspection: Can be final */= 2131165344;
    public static int bg_border_speed_controller_center /* Inspection: Can be final */= 2131165345;
    public static int bg_border_speed_controller_left /* Inspection: Can be final */= 2131165346;
    public static int bg_border_speed_controller_press_center /* Inspection: Can be final */= 2131165347;
    public static int bg_border_speed_controller_press_left /* Inspection: Can be final */= 2131165348;
    public static int bg_border_speed_controller_press_right /* Inspection: Can be final */= 2131165349;
    public static int bg_border_speed_controller_right /* Inspection: Can be final */= 2131165350;
    public static int bg_broadcast_icon /* Inspection: Can be final */= 2131165351;
    public static int bg_btn_primary /* Inspection: Can be final */= 2131165352;
    public static int bg_btn_secondary /* Inspection: Can be final */= 2131165353;
    public static int bg_chat_number_items /* Inspection: Can be final */= 2131165354;
    public static int bg_circle_genre_gray /* Inspection: Can be final */= 2131165355;
    public static int bg_circle_genre_pink /* Inspection: Can be final */= 2131165356;
    public static int bg_circle_reaction_icon /* Inspection: Can be final */= 2131165357;
    public static int bg_content_tab_layout /* Inspection: Can be final */= 2131165358;
    public static int bg_duration_home_item /* Inspection: Can be final */= 2131165360;
    public static int bg_fade_white /* Inspection: Can be final */= 2131165361;
    public static int bg_filter_program_list /* Inspection: Can be final */= 2131165363;
    public static int bg_genre_program_guide /* Inspection: Can be final */= 2131165364;
    public static int bg_gray_12 /* Inspection: Can be final */= 2131165365;
    public static int bg_item_home_program /* Inspection: Can be final */= 2131165367;
    public static int bg_label_end_soon_episode /* Inspection: Can be final */= 2131165368;
    public static int bg_label_new_episode /* Inspection: Can be final */= 2131165369;
    public static int bg_line /* Inspection: Can be final */= 2131165370;
    public static int bg_notify_permission_popup /* Inspection: Can be final */= 2131165371;
    public static int bg_number_ranking_first /* Inspection: Can be final */= 2131165372;
    public static int bg_number_ranking_other /* Inspection: Can be final */= 2131165373;
    public static int bg_number_ranking_second /* Inspection: Can be final */= 2131165374;
    public static int bg_number_ranking_third /* Inspection: Can be final */= 2131165375;
    public static int bg_onboarding /* Inspection: Can be final */= 2131165376;
    public static int bg_questionaire_checkbox /* Inspection: Can be final */= 2131165377;
    public static int bg_questionaire_checkbox_default /* Inspection: Can be final */= 2131165378;
    public static int bg_questionaire_interes_selected /* Inspection: Can be final */= 2131165379;
    public static int bg_questionaire_interes_un_elected /* Inspection: Can be final */= 2131165380;
    public static int bg_questionnair /* Inspection: Can be final */= 2131165381;
    public static int bg_rating /* Inspection: Can be final */= 2131165382;
    public static int bg_remind_time_watching_item /* Inspection: Can be final */= 2131165383;
    public static int bg_search_box /* Inspection: Can be final */= 2131165384;
    public static int bg_select_menu /* Inspection: Can be final */= 2131165385;
    public static int bg_stamp /* Inspection: Can be final */= 2131165387;
    public static int bg_stamp_txt_8th /* Inspection: Can be final */= 2131165388;
    public static int bg_start_date_live /* Inspection: Can be final */= 2131165389;
    public static int bg_subtitle_episode_detail /* Inspection: Can be final */= 2131165390;
    public static int bg_tab_chip /* Inspection: Can be final */= 2131165391;
    public static int bg_tab_layout /* Inspection: Can be final */= 2131165392;
    public static int bg_text_stamp /* Inspection: Can be final */= 2131165393;
    public static int bg_time_picker /* Inspection: Can be final */= 2131165394;
    public static int bg_watch_now /* Inspection: Can be final */= 2131165396;
    public static int bg_welcome_age_edittext /* Inspection: Can be final */= 2131165397;
    public static int bg_wheel /* Inspection: Can be final */= 2131165398;
    public static int bg_wheel_item /* Inspection: Can be final */= 2131165399;
    public static int border_2dp_50_black /* Inspection: Can be final */= 2131165400;
    public static int border_2dp_red /* Inspection: Can be final */= 2131165401;
    public static int border_chat_box_layout /* Inspection: Can be final */= 2131165402;
    public static int border_chat_layout /* Inspection: Can be final */= 2131165403;
    public static int border_external_box_layout /* Inspection: Can be final */= 2131165404;
    public static int border_favorite_layout /* Inspection: Can be final */= 2131165405;
    public static int border_img_program_guide /* Inspection: Can be final */= 2131165406;
    public static int border_item_popular_performer /* Inspection: Can be final */= 2131165407;
    public static int border_text_streamer_login /* Inspection: Can be final */= 2131165408;
    public static int btn_answer_questionaire_border /* Inspection: Can be final */= 2131165409;
    public static int btn_close_search_box /* Inspection: Can be final */= 2131165415;
    public static int btn_next_onboarding_border_gray /* Inspection: Can be final */= 2131165416;
    public static int btn_next_onboarding_border_gray_12dp /* Inspection: Can be final */= 2131165417;
    public static int btn_next_onboarding_border_gray_7dp /* Inspection: Can be final */= 2131165418;
    public static int btn_next_onboarding_border_pink /* Inspection: Can be final */= 2131165419;
    public static int btn_next_onboarding_border_red_7dp /* Inspection: Can be final */= 2131165420;
    public static int btn_next_onboarding_pink /* Inspection: Can be final */= 2131165421;
    public static int bubble_arrow /* Inspection: Can be final */= 2131165433;
    public static int bubble_background /* Inspection: Can be final */= 2131165434;
    public static int campaign_item_border_bg /* Inspection: Can be final */= 2131165435;
    public static int chevrons_down /* Inspection: Can be final */= 2131165436;
    public static int circle_pause /* Inspection: Can be final */= 2131165438;
    public static int costum_progress_bar /* Inspection: Can be final */= 2131165461;
    public static int cursor_edit_text /* Inspection: Can be final */= 2131165462;
    public static int custom_border_new_live /* Inspection: Can be final */= 2131165463;
    public static int custom_buttonbar_button /* Inspection: Can be final */= 2131165464;
    public static int custom_checkbox /* Inspection: Can be final */= 2131165465;
    public static int custom_progressbar /* Inspection: Can be final */= 2131165466;
    public static int custom_radio_left_background /* Inspection: Can be final */= 2131165467;
    public static int custom_radio_right_background /* Inspection: Can be final */= 2131165468;
    public static int custom_switch_thumb /* Inspection: Can be final */= 2131165469;
    public static int custom_switch_thumb_setting_player /* Inspection: Can be final */= 2131165470;
    public static int custom_switch_track /* Inspection: Can be final */= 2131165471;
    public static int custom_switch_track_setting_player /* Inspection: Can be final */= 2131165472;
    /**
     * Drawable 2131165473. StringRes.delete is string 2131820693. Passing the wrong one to setText
     * or setImageResource compiles, but the lookup then fails or loads the wrong type.
     */
    public static int delete /* Inspection: Can be final */= 2131165473;
    public static int delete_message_backgound /* Inspection: Can be final */= 2131165474;
    public static int dot /* Inspection: Can be final */= 2131165480;
    public static int ecommendation_love /* Inspection: Can be final */= 2131165481;
    public static int episode_border /* Inspection: Can be final */= 2131165485;
    /**
     * Drawable 2131165488. IdRes.external_link (2131296716) is a view ID with the same name.
     */
    public static int external_link /* Inspection: Can be final */= 2131165488;
    public static int fab_left /* Inspection: Can be final */= 2131165489;
    public static int favorite_icon /* Inspection: Can be final */= 2131165491;
    public static int first_article_item_border_bg /* Inspection: Can be final */= 2131165492;
    public static int focus_border_text_streamer_login /* Inspection: Can be final */= 2131165493;
    public static int forward_disable /* Inspection: Can be final */= 2131165494;
    public static int forward_enable /* Inspection: Can be final */= 2131165495;
    public static int forward_selector /* Inspection: Can be final */= 2131165496;
    public static int googleplay /* Inspection: Can be final */= 2131165499;
    public static int gradient_fade_overlay /* Inspection: Can be final */= 2131165500;
    public static int heart_pink /* Inspection: Can be final */= 2131165502;
    public static int heart_plus /* Inspection: Can be final */= 2131165503;
    public static int heart_white /* Inspection: Can be final */= 2131165504;
    public static int hp_icon /* Inspection: Can be final */= 2131165505;
    /**
     * Drawable 2131165506. IdRes.ic_announcement (2131296790) is the view that may show it, not
     * the image itself.
     */
    public static int ic_announcement /* Inspection: Can be final */= 2131165506;
    public static int ic_announcement_black /* Inspection: Can be final */= 2131165507;
    public static int ic_announcement_gray /* Inspection: Can be final */= 2131165508;
    public static int ic_arrow_down_yellow /* Inspection: Can be final */= 2131165511;
    public static int ic_arrow_drop_down_white /* Inspection: Can be final */= 2131165512;
    public static int ic_arrow_drop_up /* Inspection: Can be final */= 2131165513;
    public static int ic_arrow_drop_up_red /* Inspection: Can be final */= 2131165514;
    public static int ic_arrow_right_pink /* Inspection: Can be final */= 2131165515;
    public static int ic_back /* Inspection: Can be final */= 2131165516;
    public static int ic_bell /* Inspection: Can be final */= 2131165517;
    public static int ic_bell_attention /* Inspection: Can be final */= 2131165518;
    public static int ic_boar /* Inspection: Can be final */= 2131165519;
    /**
     * ic_category_1 to ic_category_17 are in name order, not numeric order. ic_category_1 is
     * 2131165526, ic_category_10 is 2131165527 right after it, and ic_category_2 is only
     * 2131165535. The icon for category n therefore cannot be found by adding n to ic_category_1.
     * It needs an explicit table, or a lookup by name.
     */
    public static int ic_category_1 /* Inspection: Can be final */= 2131165526;
    public static int ic_category_10 /* Inspection: Can be final */= 2131165527;
    public static int ic_category_11 /* Inspection: Can be final */= 2131165528;
    public static int ic_category_12 /* Inspection: Can be final */= 2131165529;
    public static int ic_category_13 /* Inspection: Can be final */= 2131165530;
    public static int ic_category_14 /* Inspection: Can be final */= 2131165531;
    public static int ic_category_15 /* Inspection: Can be final */= 2131165532;
    public static int ic_category_16 /* Inspection: Can be final */= 2131165533;
    public static int ic_category_17 /* Inspection: Can be final */= 2131165534;
    public static int ic_category_2 /* Inspection: Can be final */= 2131165535;
    public static int ic_category_3 /* Inspection: Can be final */= 2131165536;
    public static int ic_category_4 /* Inspection: Can be final */= 2131165537;
    public static int ic_category_5 /* Inspection: Can be final */= 2131165538;
    public static int ic_category_6 /* Inspection: Can be final */= 2131165539;
    public static int ic_category_7 /* Inspection: Can be final */= 2131165540;
    public static int ic_category_8 /* Inspection: Can be final */= 2131165541;
    public static int ic_category_9 /* Inspection: Can be final */= 2131165542;
    public static int ic_checked /* Inspection: Can be final */= 2131165543;
    public static int ic_chromecast /* Inspection: Can be final */= 2131165544;
    public static int ic_clock_announcement /* Inspection: Can be final */= 2131165546;
    public static int ic_close /* Inspection: Can be final */= 2131165548;
    public static int ic_close_announcement /* Inspection: Can be final */= 2131165549;
    public static int ic_dog /* Inspection: Can be final */= 2131165552;
    public static int ic_dragon /* Inspection: Can be final */= 2131165553;
    public static int ic_explanation_active /* Inspection: Can be final */= 2131165554;
    public static int ic_explanation_star /* Inspection: Can be final */= 2131165555;
    public static int ic_fav_offs /* Inspection: Can be final */= 2131165556;
    public static int ic_fav_on /* Inspection: Can be final */= 2131165557;
    public static int ic_fav_subcribe /* Inspection: Can be final */= 2131165558;
    public static int ic_goat /* Inspection: Can be final */= 2131165559;
    public static int ic_horse /* Inspection: Can be final */= 2131165560;
    public static int ic_hp_new /* Inspection: Can be final */= 2131165561;
    public static int ic_list_end_single /* Inspection: Can be final */= 2131165563;
    public static int ic_list_new_single /* Inspection: Can be final */= 2131165564;
    public static int ic_live /* Inspection: Can be final */= 2131165565;
    public static int ic_love /* Inspection: Can be final */= 2131165567;
    public static int ic_monkey /* Inspection: Can be final */= 2131165571;
    public static int ic_nanana_sorry /* Inspection: Can be final */= 2131165576;
    public static int ic_nav_close /* Inspection: Can be final */= 2131165577;
    public static int ic_notification /* Inspection: Can be final */= 2131165578;
    public static int ic_ox /* Inspection: Can be final */= 2131165579;
    public static int ic_play /* Inspection: Can be final */= 2131165580;
    public static int ic_post_code /* Inspection: Can be final */= 2131165584;
    public static int ic_post_code_1 /* Inspection: Can be final */= 2131165585;
    public static int ic_post_code_2 /* Inspection: Can be final */= 2131165586;
    public static int ic_rabbit /* Inspection: Can be final */= 2131165587;
    public static int ic_rat /* Inspection: Can be final */= 2131165588;
    public static int ic_rooster /* Inspection: Can be final */= 2131165589;
    public static int ic_sad /* Inspection: Can be final */= 2131165590;
    public static int ic_settings /* Inspection: Can be final */= 2131165592;
    public static int ic_share /* Inspection: Can be final */= 2131165593;
    public static int ic_share_new /* Inspection: Can be final */= 2131165594;
    public static int ic_site /* Inspection: Can be final */= 2131165595;
    public static int ic_smile /* Inspection: Can be final */= 2131165596;
    public static int ic_snake /* Inspection: Can be final */= 2131165597;
    public static int ic_star_home_off /* Inspection: Can be final */= 2131165598;
    public static int ic_star_home_on /* Inspection: Can be final */= 2131165599;
    public static int ic_store /* Inspection: Can be final */= 2131165600;
    public static int ic_subscribe /* Inspection: Can be final */= 2131165601;
    public static int ic_surprised /* Inspection: Can be final */= 2131165602;
    public static int ic_swipe /* Inspection: Can be final */= 2131165603;
    public static int ic_tab_article_selected /* Inspection: Can be final */= 2131165604;
    public static int ic_tab_favorite_unselected /* Inspection: Can be final */= 2131165605;
    public static int ic_tab_home_unselected /* Inspection: Can be final */= 2131165606;
    public static int ic_tab_list_unselected /* Inspection: Can be final */= 2131165607;
    public static int ic_tab_ranking_selected /* Inspection: Can be final */= 2131165608;
    public static int ic_tab_ranking_unselected /* Inspection: Can be final */= 2131165609;
    public static int ic_tiger /* Inspection: Can be final */= 2131165610;
    public static int icon_empty_search /* Inspection: Can be final */= 2131165611;
    public static int icon_enter /* Inspection: Can be final */= 2131165612;
    public static int icon_out_site /* Inspection: Can be final */= 2131165613;
    public static int icon_propose /* Inspection: Can be final */= 2131165614;
    public static int icon_reactions /* Inspection: Can be final */= 2131165615;
    public static int icon_unpin /* Inspection: Can be final */= 2131165616;
    public static int icon_x /* Inspection: Can be final */= 2131165617;
    public static int img_coachmark_1 /* Inspection: Can be final */= 2131165619;
    public static int img_coachmark_2 /* Inspection: Can be final */= 2131165620;
    public static int img_coachmark_3 /* Inspection: Can be final */= 2131165621;
    public static int img_coachmark_play /* Inspection: Can be final */= 2131165622;
    public static int img_favorite_model /* Inspection: Can be final */= 2131165623;
    /**
     * Drawable 2131165624. IdRes.img_no_comment (2131296856) is a view ID with the same name.
     */
    public static int img_no_comment /* Inspection: Can be final */= 2131165624;
    /**
     * Drawable 2131165625. IdRes.img_thumbnail (2131296870) is a view ID with the same name.
     */
    public static int img_thumbnail /* Inspection: Can be final */= 2131165625;
    public static int list_check_on /* Inspection: Can be final */= 2131165628;
    public static int list_ckeck_off /* Inspection: Can be final */= 2131165629;
    public static int live /* Inspection: Can be final */= 2131165630;
    /**
     * Drawable 2131165632. IdRes.logo (2131296987) is a view ID with the same name.
     */
    public static int logo /* Inspection: Can be final */= 2131165632;
    public static int love /* Inspection: Can be final */= 2131165635;
    public static int my_ripple_background /* Inspection: Can be final */= 2131165708;
    public static int my_ripple_background_toolbar /* Inspection: Can be final */= 2131165709;
    public static int nanana /* Inspection: Can be final */= 2131165710;
    public static int nanana_7 /* Inspection: Can be final */= 2131165711;
    public static int nanana_thanks /* Inspection: Can be final */= 2131165712;
    public static int new_icon /* Inspection: Can be final */= 2131165714;
    public static int new_item_border_2dp_bg /* Inspection: Can be final */= 2131165715;
    public static int new_item_border_4dp_bg /* Inspection: Can be final */= 2131165716;
    public static int new_item_border_bg /* Inspection: Can be final */= 2131165717;
    public static int new_unlimited_view_bg /* Inspection: Can be final */= 2131165718;
    public static int on_air_bg /* Inspection: Can be final */= 2131165743;
    public static int onboarding_bg_corner /* Inspection: Can be final */= 2131165744;
    public static int onboarding_bg_select /* Inspection: Can be final */= 2131165745;
    public static int onboarding_bg_un_select /* Inspection: Can be final */= 2131165746;
    public static int onboarding_genre_bg /* Inspection: Can be final */= 2131165747;
    public static int onboarding_genre_bg_select /* Inspection: Can be final */= 2131165748;
    public static int onboarding_notifications_bg /* Inspection: Can be final */= 2131165749;
    public static int onboarding_notifications_icon /* Inspection: Can be final */= 2131165750;
    public static int onboarding_selector /* Inspection: Can be final */= 2131165751;
    public static int other_services_item_border_bg /* Inspection: Can be final */= 2131165752;
    public static int permission_cancel_background /* Inspection: Can be final */= 2131165753;
    public static int pin /* Inspection: Can be final */= 2131165754;
    public static int pin_background /* Inspection: Can be final */= 2131165755;
    public static int pin_circle /* Inspection: Can be final */= 2131165756;
    public static int pin_message_backgound /* Inspection: Can be final */= 2131165757;
    public static int pin_white /* Inspection: Can be final */= 2131165758;
    public static int place_holder /* Inspection: Can be final */= 2131165759;
    public static int player_next_episode_border_bg /* Inspection: Can be final */= 2131165762;
    public static int player_next_episode_overlay_bg /* Inspection: Can be final */= 2131165763;
    /**
     * Drawable 2131165765. StringRes.program_guide (2131821018) is a string with the same name.
     */
    public static int program_guide /* Inspection: Can be final */= 2131165765;
    public static int program_guide_red /* Inspection: Can be final */= 2131165766;
    public static int progress_new_watching_bg /* Inspection: Can be final */= 2131165768;
    public static int progress_stripe /* Inspection: Can be final */= 2131165769;
    public static int progress_stripe_home /* Inspection: Can be final */= 2131165770;
    public static int questionnair_next_selected /* Inspection: Can be final */= 2131165771;
    public static int questionnair_next_un_selected /* Inspection: Can be final */= 2131165772;
    public static int questionnair_skip /* Inspection: Can be final */= 2131165773;
    public static int questionnaire_nanana /* Inspection: Can be final */= 2131165774;
    public static int radio_group_border /* Inspection: Can be final */= 2131165775;
    public static int radio_group_divider /* Inspection: Can be final */= 2131165776;
    public static int rating_background /* Inspection: Can be final */= 2131165777;
    public static int ratingbar /* Inspection: Can be final */= 2131165778;
    public static int ratingbar_empty /* Inspection: Can be final */= 2131165779;
    public static int ratingbar_filled /* Inspection: Can be final */= 2131165780;
    public static int ratingbar_home /* Inspection: Can be final */= 2131165781;
    public static int ratingbar_home_empty /* Inspection: Can be final */= 2131165782;
    public static int ratingbar_home_filled /* Inspection: Can be final */= 2131165783;
    public static int reaction_count_bg /* Inspection: Can be final */= 2131165786;
    public static int reaction_love /* Inspection: Can be final */= 2131165787;
    public static int reaction_sad /* Inspection: Can be final */= 2131165788;
    public static int reaction_surprised /* Inspection: Can be final */= 2131165789;
    public static int reactions /* Inspection: Can be final */= 2131165790;
    public static int recommendation_love /* Inspection: Can be final */= 2131165791;
    public static int search_icon /* Inspection: Can be final */= 2131165795;
    public static int setting_btn_next /* Inspection: Can be final */= 2131165796;
    public static int setting_check_off /* Inspection: Can be final */= 2131165797;
    public static int setting_check_on /* Inspection: Can be final */= 2131165798;
    public static int setting_right_arrow /* Inspection: Can be final */= 2131165799;
    public static int shadow_bottom /* Inspection: Can be final */= 2131165800;
    public static int share_icon /* Inspection: Can be final */= 2131165801;
    public static int site_icon /* Inspection: Can be final */= 2131165802;
    public static int snackbar_background /* Inspection: Can be final */= 2131165803;
    /**
     * The sns_* drawables (2131165804 to 2131165811) share names with the sns_* view IDs in IdRes
     * (2131297367 to 2131297373). For example, sns_fb is 2131165804 here and 2131297367 there.
     */
    public static int sns_fb /* Inspection: Can be final */= 2131165804;
    public static int sns_icon_facebook /* Inspection: Can be final */= 2131165805;
    public static int sns_icon_line /* Inspection: Can be final */= 2131165806;
    public static int sns_icon_twitter /* Inspection: Can be final */= 2131165807;
    public static int sns_instagram /* Inspection: Can be final */= 2131165808;
    public static int sns_line /* Inspection: Can be final */= 2131165809;
    public static int sns_tiktok /* Inspection: Can be final */= 2131165810;
    public static int sns_x /* Inspection: Can be final */= 2131165811;
    /**
     * Drawable 2131165812. RawRes.splash (2131755027) is a raw file with the same name. Opening
     * this value with openRawResource, or that one with getDrawable, fails at run time.
     */
    public static int splash /* Inspection: Can be final */= 2131165812;
    public static int stamp_4th /* Inspection: Can be final */= 2131165813;
    public static int stamp_5th /* Inspection: Can be final */= 2131165814;
    public static int stamp_6th /* Inspection: Can be final */= 2131165815;
    public static int stamp_7th /* Inspection: Can be final */= 2131165816;
    public static int stamp_8th /* Inspection: Can be final */= 2131165817;
    public static int stamp_achieve_ok_bg /* Inspection: Can be final */= 2131165818;
    public static int stamp_gray /* Inspection: Can be final */= 2131165819;
    public static int stamp_intro_ok_bg /* Inspection: Can be final */= 2131165820;
    public static int stamp_think_gray /* Inspection: Can be final */= 2131165821;
    public static int star /* Inspection: Can be final */= 2131165822;
    public static int star_off /* Inspection: Can be final */= 2131165823;
    public static int star_on /* Inspection: Can be final */= 2131165824;
    public static int sub_icon_end /* Inspection: Can be final */= 2131165847;
    public static int sub_icon_live /* Inspection: Can be final */= 2131165848;
    public static int sub_icon_new /* Inspection: Can be final */= 2131165849;
    public static int subscribe_background /* Inspection: Can be final */= 2131165850;
    public static int subscribe_bg /* Inspection: Can be final */= 2131165851;
    public static int summerlike_icon_background /* Inspection: Can be final */= 2131165852;
    public static int time_icon /* Inspection: Can be final */= 2131165854;
    public static int top_icon_end /* Inspection: Can be final */= 2131165857;
    public static int top_icon_new /* Inspection: Can be final */= 2131165858;
    public static int twitter_icon /* Inspection: Can be final */= 2131165859;
    public static int un_favorite_icon /* Inspection: Can be final */= 2131165860;
    public static int un_focus_border_text_streamer_login /* Inspection: Can be final */= 2131165861;
    public static int un_pin_circle /* Inspection: Can be final */= 2131165862;
    public static int un_pin_white /* Inspection: Can be final */= 2131165863;
    public static int upcoming_bg /* Inspection: Can be final */= 2131165864;
    public static int view_icon /* Inspection: Can be final */= 2131165865;
    public static int waching_icon /* Inspection: Can be final */= 2131165866;
    public static int walkthrough /* Inspection: Can be final */= 2131165867;
    public static int walkthrough_home_capture /* Inspection: Can be final */= 2131165868;
    public static int walkthrough_next_arrow /* Inspection: Can be final */= 2131165869;
    public static int walkthrough_setting_icon /* Inspection: Can be final */= 2131165870;
    public static int walktrough_logo /* Inspection: Can be final */= 2131165871;
    public static int welcome_nanana /* Inspection: Can be final */= 2131165885;
    public static int widget_bg /* Inspection: Can be final */= 2131165886;
    /**
     * Drawable 2131165887. ColorRes.ws_accept_bg (2131035104) is a color with the same name.
     */
    public static int ws_accept_bg /* Inspection: Can be final */= 2131165887;
    public static int ws_background /* Inspection: Can be final */= 2131165888;
    public static int ws_group /* Inspection: Can be final */= 2131165889;
    public static int yellow_background /* Inspection: Can be final */= 2131165890;

    private DrawableRes() {  }
  }
  /**
   * Font resources, type byte 0x08. The six weights are 0x7F080000 to 0x7F080005. They are
   * consecutive here, but nothing guarantees that, so refer to each weight by name.
   */
  public static final class FontRes {
    public static int notosansjp_black /* Inspection: Can be final */= 2131230720;
    public static int notosansjp_bold /* Inspection: Can be final */= 2131230721;
    public static int notosansjp_light /* Inspection: Can be final */= 2131230722;
    public static int notosansjp_medium /* Inspection: Can be final */= 2131230723;
    public static int notosansjp_regular /* Inspection: Can be final */= 2131230724;
    public static int notosansjp_thin /* Inspection: Can be final */= 2131230725;

    private FontRes() {  }
  }
  /**
   * View ID resources, type byte 0x09. account_dev = 2131296315 = 0x7F09003B. findViewById and
   * view binding match against these values. Several layouts may declare the same ID, and
   * findViewById returns the first match in the tree it searches, so a parent holding two of them
   * yields only one.
   */
  public static final class IdRes {
    public static int account_dev /* Inspection: Can be final */= 2131296315;
    public static int account_prod /* Inspection: Can be final */= 2131296316;
    public static int action_bar /* Inspection: Can be final */= 2131296321;
    public static int align /* Inspection: Can be final */= 2131296347;
    public static int align_right /* Inspection: Can be final */= 2131296348;
    public static int announcement_arrow_right /* Inspection: Can be final */= 2131296356;
    public static int announcement_date /* Inspection: Can be final */= 2131296357;
    public static int announcement_line /* Inspection: Can be final */= 2131296358;
    /**
     * View ID 2131296359. LayoutRes.announcement_title (2131492906) is a layout file with the same
     * name. inflate() needs that value, and findViewById needs this one.
     */
    public static int announcement_title /* Inspection: Can be final */= 2131296359;
    public static int announcement_txt /* Inspection: Can be final */= 2131296360;
    public static int announcement_type /* Inspection: Can be final */= 2131296361;
    public static int announcement_view /* Inspection: Can be final */= 2131296362;
    public static int appCompatImageView2 /* Inspection: Can be final */= 2131296365;
    public static int appCompatTextView /* Inspection: Can be final */= 2131296366;
    public static int arrow_up_4 /* Inspection: Can be final */= 2131296369;
    public static int arrow_up_5 /* Inspection: Can be final */= 2131296370;
    public static int arrow_up_6 /* Inspection: Can be final */= 2131296371;
    public static int arrow_up_7 /* Inspection: Can be final */= 2131296372;
    public static int arrow_up_8 /* Inspection: Can be final */= 2131296373;
    public static int background_image_campaign /* Inspection: Can be final */= 2131296383;
    public static int banner_layout /* Inspection: Can be final */= 2131296387;
    public static int bc_auto_button_on_port /* Inspection: Can be final */= 2131296397;
    public static int bc_close_button_layout_port /* Inspection: Can be final */= 2131296405;
    public static int bc_container_layout /* Inspection: Can be final */= 2131296406;
    public static int bc_high_button_on_port /* Inspection: Can be final */= 2131296416;
    public static int bc_lang_sub_port /* Inspection: Can be final */= 2131296423;
    public static int bc_low_button_on_port /* Inspection: Can be final */= 2131296427;
    public static int bc_middle_button_on_port /* Inspection: Can be final */= 2131296428;
    public static int bc_quality_layout /* Inspection: Can be final */= 2131296439;
    public static int bc_quality_layout_port /* Inspection: Can be final */= 2131296441;
    public static int bc_quality_title /* Inspection: Can be final */= 2131296442;
    public static int bc_quality_value_port /* Inspection: Can be final */= 2131296443;
    public static int bc_sub_title_control_layout_port /* Inspection: Can be final */= 2131296481;
    public static int bc_sub_title_port /* Inspection: Can be final */= 2131296482;
    public static int bc_title_text_view_port /* Inspection: Can be final */= 2131296488;
    public static int bc_top_layout_port /* Inspection: Can be final */= 2131296490;
    public static int bg_vertical_popup /* Inspection: Can be final */= 2131296499;
    public static int border_view_of_pin_code_1 /* Inspection: Can be final */= 2131296502;
    public static int border_view_of_pin_code_2 /* Inspection: Can be final */= 2131296503;
    public static int border_view_of_pin_code_3 /* Inspection: Can be final */= 2131296504;
    public static int border_view_of_pin_code_4 /* Inspection: Can be final */= 2131296505;
    public static int border_view_of_pin_code_5 /* Inspection: Can be final */= 2131296506;
    public static int border_view_of_user_name /* Inspection: Can be final */= 2131296507;
    public static int bottom_controls /* Inspection: Can be final */= 2131296509;
    public static int bottom_navigation /* Inspection: Can be final */= 2131296510;
    /**
     * View ID 2131296527. StringRes.bs_channel (2131820639) is a string with the same name.
     */
    public static int bs_channel /* Inspection: Can be final */= 2131296527;
    public static int bs_fragment /* Inspection: Can be final */= 2131296528;
    public static int bs_layout /* Inspection: Can be final */= 2131296529;
    public static int bs_line /* Inspection: Can be final */= 2131296530;
    public static int btnPlay /* Inspection: Can be final */= 2131296531;
    public static int btn_answer /* Inspection: Can be final */= 2131296532;
    public static int btn_back /* Inspection: Can be final */= 2131296533;
    public static int btn_cancel /* Inspection: Can be final */= 2131296534;
    public static int btn_close /* Inspection: Can be final */= 2131296535;
    public static int btn_close_player_next_episode /* Inspection: Can be final */= 2131296536;
    public static int btn_delete /* Inspection: Can be final */= 2131296537;
    public static int btn_done /* Inspection: Can be final */= 2131296538;
    public static int btn_fab /* Inspection: Can be final */= 2131296539;
    public static int btn_forward /* Inspection: Can be final */= 2131296540;
    public static int btn_left /* Inspection: Can be final */= 2131296541;
    public static int btn_next /* Inspection: Can be final */= 2131296542;
    public static int btn_ok /* Inspection: Can be final */= 2131296543;
    public static int btn_play /* Inspection: Can be final */= 2131296544;
    public static int btn_popular /* Inspection: Can be final */= 2131296545;
    public static int btn_post_comment /* Inspection: Can be final */= 2131296546;
    public static int btn_prev /* Inspection: Can be final */= 2131296547;
    public static int btn_right /* Inspection: Can be final */= 2131296548;
    public static int btn_share /* Inspection: Can be final */= 2131296549;
    public static int btn_sns_fb /* Inspection: Can be final */= 2131296550;
    public static int btn_sns_line /* Inspection: Can be final */= 2131296551;
    public static int btn_sns_twitter /* Inspection: Can be final */= 2131296552;
    public static int btn_submit /* Inspection: Can be final */= 2131296553;
    public static int bullet_container /* Inspection: Can be final */= 2131296554;
    public static int campaign_banner_layout /* Inspection: Can be final */= 2131296559;
    public static int campaign_layout /* Inspection: Can be final */= 2131296560;
    public static int campaign_title /* Inspection: Can be final */= 2131296561;
    public static int cardView /* Inspection: Can be final */= 2131296564;
    public static int cardView2 /* Inspection: Can be final */= 2131296565;
    public static int cardView_overlay /* Inspection: Can be final */= 2131296566;
    public static int card_inside /* Inspection: Can be final */= 2131296568;
    public static int category_icon /* Inspection: Can be final */= 2131296571;
    public static int category_title /* Inspection: Can be final */= 2131296572;
    public static int close_btn /* Inspection: Can be final */= 2131296592;
    public static int constraintLayout /* Inspection: Can be final */= 2131296601;
    public static int constraintLayout2 /* Inspection: Can be final */= 2131296602;
    public static int constraintLayout3 /* Inspection: Can be final */= 2131296603;
    public static int constraintLayout4 /* Inspection: Can be final */= 2131296604;
    public static int constraintLayout5 /* Inspection: Can be final */= 2131296605;
    public static int constraintLayout6 /* Inspection: Can be final */= 2131296606;
    public static int constraintLayout7 /* Inspection: Can be final */= 2131296607;
    public static int constraintLayout8 /* Inspection: Can be final */= 2131296608;
    public static int constraintLayout9 /* Inspection: Can be final */= 2131296609;
    public static int constraint_layout_1 /* Inspection: Can be final */= 2131296610;
    public static int constraint_layout_2 /* Inspection: Can be final */= 2131296611;
    public static int constraint_popular /* Inspection: Can be final */= 2131296612;
    public static int constraint_thumbnail_view_percent /* Inspection: Can be final */= 2131296613;
    public static int content_container /* Inspection: Can be final */= 2131296617;
    public static int content_layout /* Inspection: Can be final */= 2131296618;
    public static int content_text /* Inspection: Can be final */= 2131296619;
    public static int content_view /* Inspection: Can be final */= 2131296620;
    /**
     * View ID 2131296628. StringRes.cta_button_title (2131820686) holds the text, and this field
     * names the view that shows it.
     */
    public static int cta_button_title /* Inspection: Can be final */= 2131296628;
    public static int delete_layout /* Inspection: Can be final */= 2131296642;
    public static int description /* Inspection: Can be final */= 2131296645;
    public static int divider_change_rotate /* Inspection: Can be final */= 2131296659;
    /**
     * duraion (2131296669) and duration (2131296670) are two separate IDs. A layout that declares
     * one is not found through the other.
     */
    public static int duraion /* Inspection: Can be final */= 2131296669;
    public static int duration /* Inspection: Can be final */= 2131296670;
    public static int edit_text_pin_code_1 /* Inspection: Can be final */= 2131296680;
    public static int edit_text_pin_code_2 /* Inspection: Can be final */= 2131296681;
    public static int edit_text_pin_code_3 /* Inspection: Can be final */= 2131296682;
    public static int edit_text_pin_code_4 /* Inspection: Can be final */= 2131296683;
    public static int edit_text_pin_code_5 /* Inspection: Can be final */= 2131296684;
    public static int edit_text_user_name /* Inspection: Can be final */= 2131296685;
    public static int edt_post_comment /* Inspection: Can be final */= 2131296686;
    public static int edt_postcode /* Inspection: Can be final */= 2131296687;
    public static int empty_view /* Inspection: Can be final */= 2131296692;
    public static int empty_view_bottom /* Inspection: Can be final */= 2131296693;
    public static int episode_title /* Inspection: Can be final */= 2131296700;
    public static int episode_title_1 /* Inspection: Can be final */= 2131296701;
    public static int episode_title_2 /* Inspection: Can be final */= 2131296702;
    public static int episode_title_3 /* Inspection: Can be final */= 2131296703;
    public static int episode_title_4 /* Inspection: Can be final */= 2131296704;
    public static int extend_title /* Inspection: Can be final */= 2131296715;
    public static int external_link /* Inspection: Can be final */= 2131296716;
    public static int favorite_layout /* Inspection: Can be final */= 2131296720;
    public static int favorite_number /* Inspection: Can be final */= 2131296721;
    public static int favorite_view /* Inspection: Can be final */= 2131296722;
    public static int firework_animation /* Inspection: Can be final */= 2131296727;
    public static int firework_layout /* Inspection: Can be final */= 2131296728;
    public static int flipper /* Inspection: Can be final */= 2131296739;
    public static int flow_popular_performer /* Inspection: Can be final */= 2131296741;
    public static int footer_pagination /* Inspection: Can be final */= 2131296742;
    public static int fragment_chat_landscape /* Inspection: Can be final */= 2131296744;
    public static int fragment_chat_portrait /* Inspection: Can be final */= 2131296745;
    public static int frameLayout /* Inspection: Can be final */= 2131296747;
    public static int frameLayout3 /* Inspection: Can be final */= 2131296748;
    public static int frame_companion_ad /* Inspection: Can be final */= 2131296749;
    public static int friday /* Inspection: Can be final */= 2131296750;
    public static int genre /* Inspection: Can be final */= 2131296755;
    public static int genre_layout /* Inspection: Can be final */= 2131296756;
    public static int genre_name /* Inspection: Can be final */= 2131296757;
    public static int genre_name_second /* Inspection: Can be final */= 2131296758;
    public static int genre_tabs /* Inspection: Can be final */= 2131296759;
    public static int genre_title_txt /* Inspection: Can be final */= 2131296760;
    public static int home_freshlayout /* Inspection: Can be final */= 2131296780;
    public static int hp_btn /* Inspection: Can be final */= 2131296784;
    public static int ic_4th /* Inspection: Can be final */= 2131296785;
    public static int ic_5th /* Inspection: Can be final */= 2131296786;
    public static int ic_6th /* Inspection: Can be final */= 2131296787;
    public static int ic_7th /* Inspection: Can be final */= 2131296788;
    public static int ic_8th /* Inspection: Can be final */= 2131296789;
    /**
     * View ID 2131296790. DrawableRes.ic_announcement (2131165506) is the image with the same
     * name.
     */
    public static int ic_announcement /* Inspection: Can be final */= 2131296790;
    public static int ic_bell /* Inspection: Can be final */= 2131296791;
    public static int ic_bg_reaction /* Inspection: Can be final */= 2131296792;
    public static int ic_number_reaction /* Inspection: Can be final */= 2131296793;
    public static int ic_reaction /* Inspection: Can be final */= 2131296795;
    public static int ic_reactions /* Inspection: Can be final */= 2131296796;
    /**
     * View ID 2131296797. AttrRes.icon (2130903656) is an attribute with the same name.
     */
    public static int icon /* Inspection: Can be final */= 2131296797;
    public static int icon_annotation /* Inspection: Can be final */= 2131296801;
    public static int icon_end /* Inspection: Can be final */= 2131296802;
    public static int icon_layout /* Inspection: Can be final */= 2131296805;
    public static int icon_live /* Inspection: Can be final */= 2131296806;
    public static int icon_new /* Inspection: Can be final */= 2131296807;
    public static int icon_new_end /* Inspection: Can be final */= 2131296808;
    public static int icon_service /* Inspection: Can be final */= 2131296810;
    public static int imageView2 /* Inspection: Can be final */= 2131296815;
    public static int imageView3 /* Inspection: Can be final */= 2131296816;
    public static int imageView4 /* Inspection: Can be final */= 2131296817;
    public static int imageView5 /* Inspection: Can be final */= 2131296818;
    public static int image_banner /* Inspection: Can be final */= 2131296819;
    public static int image_banner_card /* Inspection: Can be final */= 2131296820;
    public static int image_campaign_card /* Inspection: Can be final */= 2131296821;
    public static int image_mask /* Inspection: Can be final */= 2131296824;
    public static int imgThumbnail /* Inspection: Can be final */= 2131296827;
    public static int imgThumbnail_1 /* Inspection: Can be final */= 2131296828;
    public static int imgThumbnail_2 /* Inspection: Can be final */= 2131296829;
    public static int imgThumbnail_3 /* Inspection: Can be final */= 2131296830;
    public static int imgThumbnail_4 /* Inspection: Can be final */= 2131296831;
    public static int img_animal /* Inspection: Can be final */= 2131296832;
    public static int img_announcement /* Inspection: Can be final */= 2131296833;
    public static int img_announcement_icon /* Inspection: Can be final */= 2131296834;
    public static int img_arrow /* Inspection: Can be final */= 2131296835;
    public static int img_arrow_right /* Inspection: Can be final */= 2131296836;
    public static int img_back /* Inspection: Can be final */= 2131296838;
    public static int img_check /* Inspection: Can be final */= 2131296839;
    public static int img_clear /* Inspection: Can be final */= 2131296840;
    public static int img_close /* Inspection: Can be final */= 2131296841;
    public static int img_container /* Inspection: Can be final */= 2131296842;
    public static int img_dot /* Inspection: Can be final */= 2131296843;
    public static int img_episode /* Inspection: Can be final */= 2131296845;
    public static int img_favorite /* Inspection: Can be final */= 2131296846;
    public static int img_favorite_action /* Inspection: Can be final */= 2131296847;
    public static int img_favorite_heart /* Inspection: Can be final */= 2131296848;
    public static int img_female_checkbox /* Inspection: Can be final */= 2131296849;
    public static int img_icon_subscribe /* Inspection: Can be final */= 2131296850;
    public static int img_love /* Inspection: Can be final */= 2131296851;
    public static int img_male_checkbox /* Inspection: Can be final */= 2131296852;
    public static int img_mask /* Inspection: Can be final */= 2131296853;
    public static int img_nanana_sorry /* Inspection: Can be final */= 2131296854;
    public static int img_no_comment /* Inspection: Can be final */= 2131296856;
    public static int img_ok /* Inspection: Can be final */= 2131296857;
    public static int img_other_checkbox /* Inspection: Can be final */= 2131296858;
    public static int img_pin /* Inspection: Can be final */= 2131296859;
    public static int img_play /* Inspection: Can be final */= 2131296860;
    public static int img_player_next_episode /* Inspection: Can be final */= 2131296861;
    public static int img_program /* Inspection: Can be final */= 2131296862;
    public static int img_questionnair /* Inspection: Can be final */= 2131296863;
    public static int img_recommendation /* Inspection: Can be final */= 2131296864;
    public static int img_sad /* Inspection: Can be final */= 2131296865;
    public static int img_site /* Inspection: Can be final */= 2131296866;
    public static int img_speed_selected /* Inspection: Can be final */= 2131296867;
    public static int img_star /* Inspection: Can be final */= 2131296868;
    public static int img_surprised /* Inspection: Can be final */= 2131296869;
    public static int img_thumbnail /* Inspection: Can be final */= 2131296870;
    public static int img_thumbnail_preview /* Inspection: Can be final */= 2131296871;
    public static int img_unlock_stamp /* Inspection: Can be final */= 2131296872;
    public static int img_up_down /* Inspection: Can be final */= 2131296873;
    public static int img_view /* Inspection: Can be final */= 2131296874;
    public static int img_ws_arrow_up /* Inspection: Can be final */= 2131296875;
    public static int inform_vertical_layout /* Inspection: Can be final */= 2131296880;
    public static int item_containt_layout /* Inspection: Can be final */= 2131296887;
    public static int item_divider /* Inspection: Can be final */= 2131296888;
    public static int item_interest /* Inspection: Can be final */= 2131296889;
    public static int item_name /* Inspection: Can be final */= 2131296890;
    public static int item_root_1 /* Inspection: Can be final */= 2131296891;
    public static int item_root_2 /* Inspection: Can be final */= 2131296892;
    public static int item_root_3 /* Inspection: Can be final */= 2131296893;
    public static int item_root_4 /* Inspection: Can be final */= 2131296894;
    public static int iv_banner /* Inspection: Can be final */= 2131296896;
    public static int keyword_name /* Inspection: Can be final */= 2131296900;
    /**
     * View ID 2131296903 = 0x7F090287. LayoutRes.layout_article_episode is 2131493049 =
     * 0x7F0C00B9. Both are plain ints, so passing one where the other belongs compiles, and only
     * fails when it runs.
     */
    public static int layout_article_episode /* Inspection: Can be final */= 2131296903;
    public static int layout_chat /* Inspection: Can be final */= 2131296904;
    public static int layout_chat_box /* Inspection: Can be final */= 2131296905;
    public static int layout_choose_date /* Inspection: Can be final */= 2131296906;
    public static int layout_choose_gender /* Inspection: Can be final */= 2131296907;
    public static int layout_close /* Inspection: Can be final */= 2131296908;
    /**
     * View ID 2131296909. LayoutRes.layout_companion (2131493052) is the layout file with the same
     * name.
     */
    public static int layout_companion /* Inspection: Can be final */= 2131296909;
    public static int layout_container /* Inspection: Can be final */= 2131296910;
    public static int layout_date /* Inspection: Can be final */= 2131296911;
    public static int layout_edit /* Inspection: Can be final */= 2131296912;
    public static int layout_episode /* Inspection: Can be final */= 2131296913;
    public static int layout_genre /* Inspection: Can be final */= 2131296914;
    public static int layout_genres_one /* Inspection: Can be final */= 2131296915;
    public static int layout_genres_three /* Inspection: Can be final */= 2131296916;
    public static int layout_genres_two /* Inspection: Can be final */= 2131296917;
    public static int layout_invalid /* Inspection: Can be final */= 2131296918;
    public static int layout_item_1 /* Inspection: Can be final */= 2131296919;
    public static int layout_item_2 /* Inspection: Can be final */= 2131296920;
    public static int layout_item_3 /* Inspection: Can be final */= 2131296921;
    public static int layout_item_4 /* Inspection: Can be final */= 2131296922;
    public static int layout_items_landscape /* Inspection: Can be final */= 2131296923;
    public static int layout_items_portrait /* Inspection: Can be final */= 2131296924;
    public static int layout_left /* Inspection: Can be final */= 2131296925;
    public static int layout_main /* Inspection: Can be final */= 2131296926;
    public static int layout_message_error /* Inspection: Can be final */= 2131296927;
    public static int layout_multiple_episode /* Inspection: Can be final */= 2131296928;
    public static int layout_navigation /* Inspection: Can be final */= 2131296929;
    public static int layout_picker /* Inspection: Can be final */= 2131296930;
    public static int layout_pin /* Inspection: Can be final */= 2131296931;
    public static int layout_play_history_item /* Inspection: Can be final */= 2131296932;
    public static int layout_postcode /* Inspection: Can be final */= 2131296933;
    public static int layout_postcode_hint /* Inspection: Can be final */= 2131296934;
    public static int layout_program_detail_page /* Inspection: Can be final */= 2131296935;
    public static int layout_questionaire_female /* Inspection: Can be final */= 2131296936;
    public static int layout_questionaire_male /* Inspection: Can be final */= 2131296937;
    public static int layout_questionaire_other /* Inspection: Can be final */= 2131296938;
    public static int layout_reaction_1 /* Inspection: Can be final */= 2131296939;
    public static int layout_reaction_2 /* Inspection: Can be final */= 2131296940;
    public static int layout_reaction_3 /* Inspection: Can be final */= 2131296941;
    public static int layout_reaction_4 /* Inspection: Can be final */= 2131296942;
    public static int layout_reaction_count /* Inspection: Can be final */= 2131296943;
    public static int layout_share /* Inspection: Can be final */= 2131296944;
    /**
     * Seven view IDs, 2131296945 to 2131296951, in the same order as the speed strings in
     * StringRes. The strings include an extra default entry, so pair the two sets by name, not by
     * position or offset.
     */
    public static int layout_speed_025 /* Inspection: Can be final */= 2131296945;
    public static int layout_speed_05 /* Inspection: Can be final */= 2131296946;
    public static int layout_speed_075 /* Inspection: Can be final */= 2131296947;
    public static int layout_speed_10 /* Inspection: Can be final */= 2131296948;
    public static int layout_speed_125 /* Inspection: Can be final */= 2131296949;
    public static int layout_speed_15 /* Inspection: Can be final */= 2131296950;
    public static int layout_speed_20 /* Inspection: Can be final */= 2131296951;
    public static int layout_subscribe /* Inspection: Can be final */= 2131296952;
    public static int layout_subscribe_view /* Inspection: Can be final */= 2131296953;
    public static int layout_tab_home /* Inspection: Can be final */= 2131296954;
    public static int layout_thumbnail /* Inspection: Can be final */= 2131296955;
    public static int layout_top_article_episode /* Inspection: Can be final */= 2131296957;
    public static int left_layout /* Inspection: Can be final */= 2131296960;
    public static int line /* Inspection: Can be final */= 2131296963;
    public static int line_view /* Inspection: Can be final */= 2131296966;
    public static int linearLayout /* Inspection: Can be final */= 2131296968;
    public static int live_dev /* Inspection: Can be final */= 2131296972;
    public static int live_prod /* Inspection: Can be final */= 2131296973;
    public static int ll_banner_root /* Inspection: Can be final */= 2131296974;
    public static int ll_content /* Inspection: Can be final */= 2131296975;
    public static int ll_date /* Inspection: Can be final */= 2131296976;
    public static int ll_episode_root /* Inspection: Can be final */= 2131296977;
    public static int ll_lives_root /* Inspection: Can be final */= 2131296978;
    public static int ll_main /* Inspection: Can be final */= 2131296979;
    public static int ll_main_item /* Inspection: Can be final */= 2131296980;
    public static int ll_program_root /* Inspection: Can be final */= 2131296981;
    public static int ll_progress /* Inspection: Can be final */= 2131296982;
    public static int load_more_progressBar /* Inspection: Can be final */= 2131296984;
    /**
     * View ID 2131296987. DrawableRes.logo (2131165632) is the image with the same name.
     */
    public static int logo /* Inspection: Can be final */= 2131296987;
    public static int logo_service /* Inspection: Can be final */= 2131296988;
    public static int mac_bottom_sheet /* Inspection: Can be final */= 2131296992;
    public static int mac_content_view /* Inspection: Can be final */= 2131296993;
    public static int mac_empty_view /* Inspection: Can be final */= 2131296994;
    public static int mac_empty_view_button /* Inspection: Can be final */= 2131296995;
    public static int mac_empty_view_custom_view_stub /* Inspection: Can be final */= 2131296996;
    public static int mac_empty_view_title /* Inspection: Can be final */= 2131296997;
    public static int mac_recycler_view /* Inspection: Can be final */= 2131297000;
    public static int mac_title /* Inspection: Can be final */= 2131297001;
    public static int main_content /* Inspection: Can be final */= 2131297002;
    public static int main_fragment /* Inspection: Can be final */= 2131297003;
    public static int mask_overview /* Inspection: Can be final */= 2131297005;
    public static int mask_overview_onair /* Inspection: Can be final */= 2131297006;
    public static int mediaRouteBtn /* Inspection: Can be final */= 2131297063;
    public static int monday /* Inspection: Can be final */= 2131297073;
    public static int month_wheelview /* Inspection: Can be final */= 2131297080;
    public static int multiple_episode_recycler_view /* Inspection: Can be final */= 2131297105;
    public static int name_channel /* Inspection: Can be final */= 2131297107;
    public static int name_layout /* Inspection: Can be final */= 2131297108;
    public static int new_onboarding_fragment /* Inspection: Can be final */= 2131297119;
    public static int no_data_layout /* Inspection: Can be final */= 2131297124;
    public static int no_data_layout_content /* Inspection: Can be final */= 2131297125;
    public static int no_progress /* Inspection: Can be final */= 2131297126;
    public static int oa_start_date /* Inspection: Can be final */= 2131297133;
    public static int ok_btn /* Inspection: Can be final */= 2131297138;
    public static int on_of_favorite_genre /* Inspection: Can be final */= 2131297143;
    public static int onair_layout /* Inspection: Can be final */= 2131297144;
    public static int onairview_layout /* Inspection: Can be final */= 2131297145;
    public static int onboarding_genre_layout /* Inspection: Can be final */= 2131297146;
    public static int onboarding_video /* Inspection: Can be final */= 2131297147;
    public static int order_genre /* Inspection: Can be final */= 2131297162;
    /**
     * other_episodes here (2131297163) and other_genre below (2131297164) are view IDs. StringRes
     * has strings with both names, 2131820992 and 2131820993.
     */
    public static int other_episodes /* Inspection: Can be final */= 2131297163;
    public static int other_genre /* Inspection: Can be final */= 2131297164;
    public static int overlay /* Inspection: Can be final */= 2131297167;
    public static int overlay_view /* Inspection: Can be final */= 2131297168;
    public static int overview /* Inspection: Can be final */= 2131297170;
    public static int overview_layout /* Inspection: Can be final */= 2131297171;
    public static int overview_speed_layout /* Inspection: Can be final */= 2131297172;
    public static int pager /* Inspection: Can be final */= 2131297174;
    public static int pin_code_layout /* Inspection: Can be final */= 2131297186;
    public static int pin_comment_layout /* Inspection: Can be final */= 2131297187;
    public static int pin_layout /* Inspection: Can be final */= 2131297188;
    public static int pin_message_text /* Inspection: Can be final */= 2131297189;
    public static int pin_time_text /* Inspection: Can be final */= 2131297190;
    public static int pin_txt /* Inspection: Can be final */= 2131297191;
    public static int pin_view /* Inspection: Can be final */= 2131297192;
    public static int placeSnackBar /* Inspection: Can be final */= 2131297193;
    public static int play_button /* Inspection: Can be final */= 2131297194;
    public static int player_container /* Inspection: Can be final */= 2131297195;
    /**
     * View ID 2131297198. LayoutRes.player_next_episode_list_layout (2131493181) is the layout
     * file with the same name.
     */
    public static int player_next_episode_list_layout /* Inspection: Can be final */= 2131297198;
    public static int popular_layout /* Inspection: Can be final */= 2131297200;
    public static int postcode_layout /* Inspection: Can be final */= 2131297203;
    public static int postcode_overview /* Inspection: Can be final */= 2131297204;
    public static int postcode_view /* Inspection: Can be final */= 2131297205;
    public static int programTitle /* Inspection: Can be final */= 2131297213;
    public static int program_guide_close /* Inspection: Can be final */= 2131297214;
    public static int program_guide_desc /* Inspection: Can be final */= 2131297215;
    public static int program_guide_header /* Inspection: Can be final */= 2131297216;
    public static int program_guide_thumbnail /* Inspection: Can be final */= 2131297217;
    public static int program_guide_title /* Inspection: Can be final */= 2131297218;
    public static int program_rating /* Inspection: Can be final */= 2131297219;
    public static int program_title /* Inspection: Can be final */= 2131297220;
    public static int program_title_1 /* Inspection: Can be final */= 2131297221;
    public static int program_title_2 /* Inspection: Can be final */= 2131297222;
    public static int program_title_3 /* Inspection: Can be final */= 2131297223;
    public static int program_title_4 /* Inspection: Can be final */= 2131297224;
    public static int program_title_player_next_episode_list /* Inspection: Can be final */= 2131297225;
    /**
     * progress (2131297226), progressBar (2131297227), progress_bar (2131297228) and progressbar
     * (2131297233) are four distinct IDs. A view declared with one spelling is not found through
     * another.
     */
    public static int progress /* Inspection: Can be final */= 2131297226;
    public static int progressBar /* Inspection: Can be final */= 2131297227;
    public static int progress_bar /* Inspection: Can be final */= 2131297228;
    public static int progressbar /* Inspection: Can be final */= 2131297233;
    /**
     * View ID 2131297234. StringRes.question_recommendation (2131821037) is the string with the
     * same name.
     */
    public static int question_recommendation /* Inspection: Can be final */= 2131297234;
    public static int questionnair_fragment /* Inspection: Can be final */= 2131297235;
    public static int questionnaireLayout /* Inspection: Can be final */= 2131297236;
    public static int rating_bar /* Inspection: Can be final */= 2131297238;
    public static int rating_bar_result /* Inspection: Can be final */= 2131297239;
    public static int rating_button_layout /* Inspection: Can be final */= 2131297240;
    public static int rating_icon /* Inspection: Can be final */= 2131297241;
    public static int rating_layout_under /* Inspection: Can be final */= 2131297242;
    public static int rating_popup /* Inspection: Can be final */= 2131297243;
    public static int rating_program_title /* Inspection: Can be final */= 2131297244;
    public static int rating_result_layout /* Inspection: Can be final */= 2131297245;
    /**
     * View ID 2131297246. StringRes.rating_title (2131821055) is the string with the same name.
     */
    public static int rating_title /* Inspection: Can be final */= 2131297246;
    public static int rating_view /* Inspection: Can be final */= 2131297247;
    public static int rc_channel /* Inspection: Can be final */= 2131297249;
    public static int rc_favorite /* Inspection: Can be final */= 2131297250;
    public static int rc_program_channel /* Inspection: Can be final */= 2131297251;
    public static int rc_program_list /* Inspection: Can be final */= 2131297252;
    public static int rc_timer /* Inspection: Can be final */= 2131297253;
    public static int rcv_announcement /* Inspection: Can be final */= 2131297254;
    public static int rcv_articles /* Inspection: Can be final */= 2131297255;
    public static int rcv_campaign_detail /* Inspection: Can be final */= 2131297256;
    public static int rcv_episode /* Inspection: Can be final */= 2131297257;
    public static int rcv_favorite_list /* Inspection: Can be final */= 2131297258;
    public static int rcv_guide /* Inspection: Can be final */= 2131297259;
    public static int rcv_month /* Inspection: Can be final */= 2131297260;
    public static int rcv_player_next_episode /* Inspection: Can be final */= 2131297261;
    public static int rcv_program /* Inspection: Can be final */= 2131297262;
    public static int rcv_program1 /* Inspection: Can be final */= 2131297263;
    public static int rcv_search /* Inspection: Can be final */= 2131297264;
    public static int rcv_sections /* Inspection: Can be final */= 2131297265;
    public static int rcv_viewing_list /* Inspection: Can be final */= 2131297266;
    public static int rcv_year /* Inspection: Can be final */= 2131297267;
    /**
     * View ID 2131297268. StringRes.reaction_count (2131821062) is the string with the same name.
     */
    public static int reaction_count /* Inspection: Can be final */= 2131297268;
    public static int reaction_icon /* Inspection: Can be final */= 2131297269;
    public static int reaction_inline_layout /* Inspection: Can be final */= 2131297270;
    public static int reaction_layout /* Inspection: Can be final */= 2131297271;
    public static int reaction_view /* Inspection: Can be final */= 2131297272;
    public static int recommendationLayout /* Inspection: Can be final */= 2131297273;
    public static int recycle_program_episodes /* Inspection: Can be final */= 2131297275;
    public static int recycle_program_episodes_landscape /* Inspection: Can be final */= 2131297276;
    public static int recyclerViewCategories /* Inspection: Can be final */= 2131297277;
    public static int relativeLayout /* Inspection: Can be final */= 2131297279;
    public static int relativeLayout2 /* Inspection: Can be final */= 2131297280;
    public static int remind_time /* Inspection: Can be final */= 2131297281;
    public static int remind_time_episode_layout /* Inspection: Can be final */= 2131297282;
    public static int right_layout /* Inspection: Can be final */= 2131297291;
    public static int ripple /* Inspection: Can be final */= 2131297293;
    public static int rl_account_switch /* Inspection: Can be final */= 2131297294;
    public static int rl_live_url /* Inspection: Can be final */= 2131297295;
    public static int rl_timeline_url /* Inspection: Can be final */= 2131297296;
    public static int rll_main_thumbnail /* Inspection: Can be final */= 2131297297;
    public static int rotation_wrapper /* Inspection: Can be final */= 2131297299;
    public static int rv_chat /* Inspection: Can be final */= 2131297304;
    public static int saturday /* Inspection: Can be final */= 2131297305;
    public static int scrollView /* Inspection: Can be final */= 2131297314;
    public static int search_box_layout /* Inspection: Can be final */= 2131297318;
    public static int section_banner_title_txt /* Inspection: Can be final */= 2131297329;
    public static int select_all /* Inspection: Can be final */= 2131297334;
    public static int service_description /* Inspection: Can be final */= 2131297338;
    public static int setting_player_layout /* Inspection: Can be final */= 2131297340;
    public static int shadow /* Inspection: Can be final */= 2131297342;
    public static int show_hide_overview /* Inspection: Can be final */= 2131297349;
    public static int show_hide_overview_onair /* Inspection: Can be final */= 2131297350;
    public static int site_layout /* Inspection: Can be final */= 2131297356;
    public static int skeleton_container /* Inspection: Can be final */= 2131297358;
    public static int skip_btn /* Inspection: Can be final */= 2131297360;
    /**
     * sns_fb to sns_x here are view IDs, 2131297367 to 2131297373. The same names in DrawableRes
     * are images, 2131165804 to 2131165811.
     */
    public static int sns_fb /* Inspection: Can be final */= 2131297367;
    public static int sns_instagram /* Inspection: Can be final */= 2131297368;
    public static int sns_line /* Inspection: Can be final */= 2131297369;
    public static int sns_media_layout /* Inspection: Can be final */= 2131297370;
    public static int sns_tiktok /* Inspection: Can be final */= 2131297371;
    public static int sns_title /* Inspection: Can be final */= 2131297372;
    public static int sns_x /* Inspection: Can be final */= 2131297373;
    public static int splashVideo /* Inspection: Can be final */= 2131297380;
    public static int stamp_collect_view /* Inspection: Can be final */= 2131297390;
    public static int stamp_overlay_layout /* Inspection: Can be final */= 2131297391;
    public static int star1 /* Inspection: Can be final */= 2131297393;
    public static int star2 /* Inspection: Can be final */= 2131297394;
    public static int star3 /* Inspection: Can be final */= 2131297395;
    public static int star4 /* Inspection: Can be final */= 2131297396;
    public static int star5 /* Inspection: Can be final */= 2131297397;
    public static int star_icon /* Inspection: Can be final */= 2131297398;
    public static int streak_lable /* Inspection: Can be final */= 2131297409;
    public static int streaming_end_date /* Inspection: Can be final */= 2131297410;
    public static int sub_title /* Inspection: Can be final */= 2131297412;
    /**
     * View ID 2131297415. LayoutRes.subscribe_layout (2131493232) is the layout file with the same
     * name.
     */
    public static int subscribe_layout /* Inspection: Can be final */= 2131297415;
    public static int sunday /* Inspection: Can be final */= 2131297417;
    public static int switch_sub_title_port /* Inspection: Can be final */= 2131297421;
    public static int tabTitle /* Inspection: Can be final */= 2131297423;
    public static int tab_timer /* Inspection: Can be final */= 2131297424;
    public static int tabs_home /* Inspection: Can be final */= 2131297425;
    public static int tabs_program_guide /* Inspection: Can be final */= 2131297426;
    public static int tabs_watching_favorite /* Inspection: Can be final */= 2131297427;
    public static int textView /* Inspection: Can be final */= 2131297448;
    public static int textView1 /* Inspection: Can be final */= 2131297449;
    public static int textView10 /* Inspection: Can be final */= 2131297450;
    public static int textView11 /* Inspection: Can be final */= 2131297451;
    public static int textView12 /* Inspection: Can be final */= 2131297452;
    public static int textView14 /* Inspection: Can be final */= 2131297453;
    public static int textView2 /* Inspection: Can be final */= 2131297454;
    public static int textView3 /* Inspection: Can be final */= 2131297455;
    public static int textView4 /* Inspection: Can be final */= 2131297456;
    public static int textView5 /* Inspection: Can be final */= 2131297457;
    public static int textView6 /* Inspection: Can be final */= 2131297458;
    public static int textView7 /* Inspection: Can be final */= 2131297459;
    public static int textView8 /* Inspection: Can be final */= 2131297460;
    public static int textView9 /* Inspection: Can be final */= 2131297461;
    public static int text_under_maintenance /* Inspection: Can be final */= 2131297466;
    public static int thumbnail /* Inspection: Can be final */= 2131297474;
    public static int thursday /* Inspection: Can be final */= 2131297478;
    public static int timeline_dev /* Inspection: Can be final */= 2131297480;
    public static int timeline_prod /* Inspection: Can be final */= 2131297481;
    public static int timer /* Inspection: Can be final */= 2131297482;
    public static int title /* Inspection: Can be final */= 2131297483;
    public static int title_day_section /* Inspection: Can be final */= 2131297485;
    public static int title_genre /* Inspection: Can be final */= 2131297486;
    public static int title_model /* Inspection: Can be final */= 2131297487;
    public static int title_past /* Inspection: Can be final */= 2131297488;
    public static int title_postcode /* Inspection: Can be final */= 2131297489;
    public static int title_section_view /* Inspection: Can be final */= 2131297490;
    public static int title_station_info /* Inspection: Can be final */= 2131297491;
    public static int title_txt /* Inspection: Can be final */= 2131297493;
    public static int title_view /* Inspection: Can be final */= 2131297494;
    public static int title_widget /* Inspection: Can be final */= 2131297495;
    /**
     * View ID 2131297497. StringRes.tokyo_channel (2131821189) is the string with the same name.
     */
    public static int tokyo_channel /* Inspection: Can be final */= 2131297497;
    public static int tokyo_fragment /* Inspection: Can be final */= 2131297498;
    public static int tokyo_layout /* Inspection: Can be final */= 2131297499;
    public static int tokyo_line /* Inspection: Can be final */= 2131297500;
    public static int toolbar /* Inspection: Can be final */= 2131297501;
    public static int tuesday /* Inspection: Can be final */= 2131297521;
    public static int tvArticleTitle /* Inspection: Can be final */= 2131297522;
    public static int tvDate /* Inspection: Can be final */= 2131297523;
    public static int tvEpisodeTitle /* Inspection: Can be final */= 2131297524;
    public static int tvGenre /* Inspection: Can be final */= 2131297525;
    public static int tvLabel /* Inspection: Can be final */= 2131297526;
    public static int tvProgramTitle /* Inspection: Can be final */= 2131297527;
    public static int tvTitle /* Inspection: Can be final */= 2131297528;
    public static int tv_annotation /* Inspection: Can be final */= 2131297530;
    public static int tv_announcement /* Inspection: Can be final */= 2131297531;
    public static int tv_announcement_number /* Inspection: Can be final */= 2131297532;
    public static int tv_article_title /* Inspection: Can be final */= 2131297533;
    public static int tv_btn_primary /* Inspection: Can be final */= 2131297534;
    public static int tv_btn_secondary /* Inspection: Can be final */= 2131297535;
    public static int tv_bullet_item /* Inspection: Can be final */= 2131297536;
    public static int tv_cancel /* Inspection: Can be final */= 2131297537;
    public static int tv_chat /* Inspection: Can be final */= 2131297538;
    public static int tv_close /* Inspection: Can be final */= 2131297539;
    public static int tv_configuration /* Inspection: Can be final */= 2131297540;
    public static int tv_confirm /* Inspection: Can be final */= 2131297541;
    public static int tv_content /* Inspection: Can be final */= 2131297542;
    public static int tv_count_episode /* Inspection: Can be final */= 2131297543;
    public static int tv_date /* Inspection: Can be final */= 2131297544;
    public static int tv_description /* Inspection: Can be final */= 2131297545;
    public static int tv_duration /* Inspection: Can be final */= 2131297546;
    public static int tv_end_date /* Inspection: Can be final */= 2131297547;
    public static int tv_episode_date /* Inspection: Can be final */= 2131297548;
    public static int tv_episode_live /* Inspection: Can be final */= 2131297549;
    public static int tv_episode_title /* Inspection: Can be final */= 2131297550;
    public static int tv_favorite /* Inspection: Can be final */= 2131297551;
    public static int tv_favorite_genre_name /* Inspection: Can be final */= 2131297552;
    public static int tv_female_checkbox /* Inspection: Can be final */= 2131297553;
    public static int tv_genre_1 /* Inspection: Can be final */= 2131297554;
    public static int tv_genre_2 /* Inspection: Can be final */= 2131297555;
    public static int tv_genre_3 /* Inspection: Can be final */= 2131297556;
    public static int tv_genre_4 /* Inspection: Can be final */= 2131297557;
    public static int tv_genre_5 /* Inspection: Can be final */= 2131297558;
    public static int tv_genre_name /* Inspection: Can be final */= 2131297559;
    public static int tv_header /* Inspection: Can be final */= 2131297560;
    public static int tv_header_program_detail_page /* Inspection: Can be final */= 2131297561;
    public static int tv_heading_1 /* Inspection: Can be final */= 2131297562;
    public static int tv_heading_2 /* Inspection: Can be final */= 2131297563;
    public static int tv_heading_3 /* Inspection: Can be final */= 2131297564;
    public static int tv_heading_6 /* Inspection: Can be final */= 2131297565;
    public static int tv_hint /* Inspection: Can be final */= 2131297566;
    public static int tv_inform_notify /* Inspection: Can be final */= 2131297568;
    public static int tv_invalid /* Inspection: Can be final */= 2131297569;
    public static int tv_limitted /* Inspection: Can be final */= 2131297571;
    public static int tv_live /* Inspection: Can be final */= 2131297572;
    public static int tv_male_checkbox /* Inspection: Can be final */= 2131297573;
    public static int tv_name /* Inspection: Can be final */= 2131297574;
    public static int tv_no_news /* Inspection: Can be final */= 2131297575;
    public static int tv_nodata_found /* Inspection: Can be final */= 2131297576;
    public static int tv_notify_subscribe /* Inspection: Can be final */= 2131297577;
    public static int tv_onair_info /* Inspection: Can be final */= 2131297578;
    public static int tv_onair_info_title /* Inspection: Can be final */= 2131297579;
    public static int tv_open_setting /* Inspection: Can be final */= 2131297580;
    public static int tv_opt_out_page /* Inspection: Can be final */= 2131297581;
    public static int tv_other_checkbox /* Inspection: Can be final */= 2131297582;
    public static int tv_page_indicator /* Inspection: Can be final */= 2131297583;
    public static int tv_paragraph /* Inspection: Can be final */= 2131297584;
    public static int tv_paragraph_bold /* Inspection: Can be final */= 2131297585;
    public static int tv_program_detail_title /* Inspection: Can be final */= 2131297586;
    public static int tv_program_name /* Inspection: Can be final */= 2131297587;
    public static int tv_program_title /* Inspection: Can be final */= 2131297588;
    public static int tv_question /* Inspection: Can be final */= 2131297589;
    public static int tv_questionaire_data /* Inspection: Can be final */= 2131297590;
    public static int tv_rating_result /* Inspection: Can be final */= 2131297591;
    public static int tv_section_name /* Inspection: Can be final */= 2131297597;
    public static int tv_service_name /* Inspection: Can be final */= 2131297598;
    public static int tv_service_title /* Inspection: Can be final */= 2131297599;
    public static int tv_speed /* Inspection: Can be final */= 2131297601;
    public static int tv_station_info /* Inspection: Can be final */= 2131297602;
    public static int tv_subtitle /* Inspection: Can be final */= 2131297603;
    public static int tv_thanks /* Inspection: Can be final */= 2131297605;
    public static int tv_time /* Inspection: Can be final */= 2131297606;
    public static int tv_title /* Inspection: Can be final */= 2131297609;
    public static int tv_total_rating /* Inspection: Can be final */= 2131297611;
    public static int tv_type /* Inspection: Can be final */= 2131297612;
    public static int tv_unique_number /* Inspection: Can be final */= 2131297613;
    public static int tv_upcoming /* Inspection: Can be final */= 2131297614;
    public static int tv_update /* Inspection: Can be final */= 2131297615;
    public static int tv_watch_related_video /* Inspection: Can be final */= 2131297616;
    public static int txt_4 /* Inspection: Can be final */= 2131297617;
    public static int txt_5 /* Inspection: Can be final */= 2131297618;
    public static int txt_6 /* Inspection: Can be final */= 2131297619;
    public static int txt_7 /* Inspection: Can be final */= 2131297620;
    public static int txt_8 /* Inspection: Can be final */= 2131297621;
    public static int txt_cancel /* Inspection: Can be final */= 2131297622;
    public static int txt_delete_all /* Inspection: Can be final */= 2131297623;
    public static int txt_display_name /* Inspection: Can be final */= 2131297624;
    public static int txt_hint_search /* Inspection: Can be final */= 2131297625;
    public static int txt_item_sub_title /* Inspection: Can be final */= 2131297626;
    public static int txt_item_title /* Inspection: Can be final */= 2131297627;
    public static int txt_login /* Inspection: Can be final */= 2131297628;
    public static int txt_love_count /* Inspection: Can be final */= 2131297629;
    public static int txt_move_on /* Inspection: Can be final */= 2131297630;
    public static int txt_order /* Inspection: Can be final */= 2131297631;
    public static int txt_pin_code /* Inspection: Can be final */= 2131297632;
    public static int txt_playing /* Inspection: Can be final */= 2131297633;
    public static int txt_ranking_number /* Inspection: Can be final */= 2131297634;
    public static int txt_ranking_number_1 /* Inspection: Can be final */= 2131297635;
    public static int txt_ranking_number_2 /* Inspection: Can be final */= 2131297636;
    public static int txt_ranking_number_3 /* Inspection: Can be final */= 2131297637;
    public static int txt_ranking_number_4 /* Inspection: Can be final */= 2131297638;
    public static int txt_sad_count /* Inspection: Can be final */= 2131297639;
    public static int txt_surprised_count /* Inspection: Can be final */= 2131297640;
    public static int vertical_title /* Inspection: Can be final */= 2131297648;
    public static int video_unlock_stamp /* Inspection: Can be final */= 2131297651;
    public static int view /* Inspection: Can be final */= 2131297652;
    public static int view2 /* Inspection: Can be final */= 2131297653;
    public static int view4 /* Inspection: Can be final */= 2131297654;
    public static int view5 /* Inspection: Can be final */= 2131297655;
    public static int view6 /* Inspection: Can be final */= 2131297656;
    public static int view7 /* Inspection: Can be final */= 2131297657;
    public static int view8 /* Inspection: Can be final */= 2131297658;
    /**
     * view_all (2131297659) and view_count (2131297661) are view IDs. StringRes uses the same
     * names for strings, 2131821245 and 2131821246.
     */
    public static int view_all /* Inspection: Can be final */= 2131297659;
    public static int view_all_layout /* Inspection: Can be final */= 2131297660;
    public static int view_count /* Inspection: Can be final */= 2131297661;
    public static int view_devide_bottom /* Inspection: Can be final */= 2131297662;
    public static int view_devide_top /* Inspection: Can be final */= 2131297663;
    public static int view_div /* Inspection: Can be final */= 2131297664;
    public static int view_live /* Inspection: Can be final */= 2131297665;
    public static int view_play_count /* Inspection: Can be final */= 2131297667;
    public static int view_tap /* Inspection: Can be final */= 2131297668;
    public static int view_top /* Inspection: Can be final */= 2131297669;
    public static int viewpager_main /* Inspection: Can be final */= 2131297676;
    public static int viewpager_program_guide /* Inspection: Can be final */= 2131297677;
    public static int watch_now_btn /* Inspection: Can be final */= 2131297680;
    public static int webView /* Inspection: Can be final */= 2131297681;
    public static int web_banner /* Inspection: Can be final */= 2131297682;
    public static int wednesday /* Inspection: Can be final */= 2131297683;
    public static int wheelview_layout /* Inspection: Can be final */= 2131297685;
    public static int wsAccept /* Inspection: Can be final */= 2131297695;
    public static int ws_layout /* Inspection: Can be final */= 2131297696;
    /**
     * View ID 2131297697. StringRes.ws_title (2131821255) is the string with the same name.
     */
    public static int ws_title /* Inspection: Can be final */= 2131297697;
    public static int wv_body /* Inspection: Can be final */= 2131297699;
    public static int wv_content /* Inspection: Can be final */= 2131297700;
    public static int year_wheelview /* Inspection: Can be final */= 2131297703;

    private IdRes() {  }
  }
  /**
   * Integer resources, type byte 0x0A. end_interval = 2131361800 = 0x7F0A0008. The number that
   * matters comes from Resources.getInteger, and arithmetic on the field itself would use the ID
   * instead.
   */
  public static final class IntegerRes {
    public static int end_interval /* Inspection: Can be final */= 2131361800;
    public static int mac_span_count /* Inspection: Can be final */= 2131361832;
    public static int new_interval /* Inspection: Can be final */= 2131361861;

    private IntegerRes() {  }
  }
  /**
   * Layout resources, type byte 0x0C. action_bar_annoucement = 2131492892 = 0x7F0C001C. These
   * values go to setContentView or LayoutInflater.inflate. A view ID from IdRes passed there
   * compiles, but throws Resources.NotFoundException, because no layout has that ID.
   */
  public static final class LayoutRes {
    public static int action_bar_annoucement /* Inspection: Can be final */= 2131492892;
    public static int action_bar_episode /* Inspection: Can be final */= 2131492893;
    public static int action_bar_home /* Inspection: Can be final */= 2131492894;
    public static int action_bar_program_detail /* Inspection: Can be final */= 2131492895;
    public static int activity_browser /* Inspection: Can be final */= 2131492896;
    public static int activity_episode_detail /* Inspection: Can be final */= 2131492897;
    public static int activity_main /* Inspection: Can be final */= 2131492898;
    public static int activity_material_activity_chooser /* Inspection: Can be final */= 2131492899;
    public static int activity_new_onboarding /* Inspection: Can be final */= 2131492900;
    public static int activity_program_detail /* Inspection: Can be final */= 2131492901;
    public static int activity_setting_hidden /* Inspection: Can be final */= 2131492902;
    public static int activity_splash /* Inspection: Can be final */= 2131492903;
    public static int announcement_item /* Inspection: Can be final */= 2131492905;
    /**
     * Layout 2131492906. IdRes.announcement_title (2131296359) names a view with the same name.
     */
    public static int announcement_title /* Inspection: Can be final */= 2131492906;
    public static int banana_preference_layout /* Inspection: Can be final */= 2131492907;
    public static int banner_search /* Inspection: Can be final */= 2131492909;
    public static int bc_setting_controller /* Inspection: Can be final */= 2131492916;
    public static int bottom_interest /* Inspection: Can be final */= 2131492920;
    public static int bottom_widget /* Inspection: Can be final */= 2131492923;
    public static int campaign_banner_item /* Inspection: Can be final */= 2131492926;
    public static int campaign_episode_item /* Inspection: Can be final */= 2131492927;
    public static int campaign_episode_single /* Inspection: Can be final */= 2131492928;
    public static int campaign_genre_item /* Inspection: Can be final */= 2131492929;
    public static int campaign_item /* Inspection: Can be final */= 2131492930;
    public static int campaign_program_item /* Inspection: Can be final */= 2131492931;
    public static int campaign_thumbnail_preview /* Inspection: Can be final */= 2131492932;
    public static int cta_layout_bod_paravi_banner /* Inspection: Can be final */= 2131492936;
    public static int delete_comment_layout /* Inspection: Can be final */= 2131492938;
    public static int divider_preference /* Inspection: Can be final */= 2131492954;
    public static int favorite_item /* Inspection: Can be final */= 2131492956;
    public static int filter_layout /* Inspection: Can be final */= 2131492957;
    public static int fragment_announcement_detail /* Inspection: Can be final */= 2131492958;
    public static int fragment_announcement_list /* Inspection: Can be final */= 2131492959;
    public static int fragment_article /* Inspection: Can be final */= 2131492960;
    public static int fragment_campaign_detail /* Inspection: Can be final */= 2131492961;
    public static int fragment_chat /* Inspection: Can be final */= 2131492962;
    public static int fragment_coming_soon /* Inspection: Can be final */= 2131492963;
    public static int fragment_detail_article /* Inspection: Can be final */= 2131492964;
    public static int fragment_favorite_list /* Inspection: Can be final */= 2131492965;
    public static int fragment_genre_home /* Inspection: Can be final */= 2131492966;
    public static int fragment_home /* Inspection: Can be final */= 2131492967;
    public static int fragment_interest /* Inspection: Can be final */= 2131492968;
    public static int fragment_later /* Inspection: Can be final */= 2131492969;
    public static int fragment_notification_detail /* Inspection: Can be final */= 2131492970;
    public static int fragment_play_history /* Inspection: Can be final */= 2131492971;
    public static int fragment_program_chanel /* Inspection: Can be final */= 2131492972;
    public static int fragment_program_guide /* Inspection: Can be final */= 2131492973;
    public static int fragment_program_guide_tablet /* Inspection: Can be final */= 2131492974;
    public static int fragment_programs /* Inspection: Can be final */= 2131492975;
    public static int fragment_questionaire /* Inspection: Can be final */= 2131492976;
    public static int fragment_questionaire_birth_date /* Inspection: Can be final */= 2131492977;
    public static int fragment_questionaire_gender /* Inspection: Can be final */= 2131492978;
    public static int fragment_questionaire_new /* Inspection: Can be final */= 2131492979;
    public static int fragment_questionaire_post_code /* Inspection: Can be final */= 2131492980;
    public static int fragment_questionaire_thanks /* Inspection: Can be final */= 2131492981;
    public static int fragment_search /* Inspection: Can be final */= 2131492982;
    public static int fragment_setting_favorite /* Inspection: Can be final */= 2131492983;
    public static int fragment_streamer_login_input_code /* Inspection: Can be final */= 2131492985;
    public static int fragment_streamer_login_input_user_name /* Inspection: Can be final */= 2131492986;
    public static int fragment_watching_favorite /* Inspection: Can be final */= 2131492987;
    public static int intro_fragment_questionaire /* Inspection: Can be final */= 2131492992;
    public static int item_articles /* Inspection: Can be final */= 2131492994;
    public static int item_articles_first /* Inspection: Can be final */= 2131492995;
    public static int item_banner_search /* Inspection: Can be final */= 2131492996;
    public static int item_campaign_bullet /* Inspection: Can be final */= 2131492997;
    public static int item_campaign_bullet_item /* Inspection: Can be final */= 2131492998;
    public static int item_campaign_button_primary /* Inspection: Can be final */= 2131492999;
    public static int item_campaign_button_second /* Inspection: Can be final */= 2131493000;
    public static int item_campaign_heading_1 /* Inspection: Can be final */= 2131493001;
    public static int item_campaign_heading_2 /* Inspection: Can be final */= 2131493002;
    public static int item_campaign_heading_3 /* Inspection: Can be final */= 2131493003;
    public static int item_campaign_heading_6 /* Inspection: Can be final */= 2131493004;
    public static int item_campaign_image /* Inspection: Can be final */= 2131493005;
    public static int item_campaign_paragraph /* Inspection: Can be final */= 2131493006;
    public static int item_campaign_paragraph_bold /* Inspection: Can be final */= 2131493007;
    public static int item_cast_program_guide /* Inspection: Can be final */= 2131493008;
    public static int item_chat /* Inspection: Can be final */= 2131493009;
    public static int item_coming_program /* Inspection: Can be final */= 2131493010;
    public static int item_day_title /* Inspection: Can be final */= 2131493011;
    public static int item_empty_search /* Inspection: Can be final */= 2131493012;
    public static int item_favorite_empty /* Inspection: Can be final */= 2131493013;
    public static int item_genre_onboarding /* Inspection: Can be final */= 2131493014;
    public static int item_home_announcement /* Inspection: Can be final */= 2131493015;
    public static int item_home_banner /* Inspection: Can be final */= 2131493016;
    public static int item_home_campaign /* Inspection: Can be final */= 2131493017;
    public static int item_home_opt_out_page /* Inspection: Can be final */= 2131493018;
    public static int item_home_program /* Inspection: Can be final */= 2131493019;
    public static int item_home_rating /* Inspection: Can be final */= 2131493020;
    public static int item_home_stamp /* Inspection: Can be final */= 2131493021;
    public static int item_interest /* Inspection: Can be final */= 2131493022;
    public static int item_keyword /* Inspection: Can be final */= 2131493023;
    public static int item_lives_new_layout /* Inspection: Can be final */= 2131493024;
    public static int item_name_channel /* Inspection: Can be final */= 2131493025;
    public static int item_new_home_recommend /* Inspection: Can be final */= 2131493026;
    public static int item_new_home_watching /* Inspection: Can be final */= 2131493027;
    public static int item_play_history_empty /* Inspection: Can be final */= 2131493028;
    public static int item_player_next_episode /* Inspection: Can be final */= 2131493029;
    public static int item_program_guide_15 /* Inspection: Can be final */= 2131493030;
    public static int item_program_guide_30 /* Inspection: Can be final */= 2131493031;
    public static int item_program_guide_45 /* Inspection: Can be final */= 2131493032;
    public static int item_program_related /* Inspection: Can be final */= 2131493033;
    public static int item_search /* Inspection: Can be final */= 2131493034;
    public static int item_section_new_home /* Inspection: Can be final */= 2131493035;
    public static int item_see_more_search /* Inspection: Can be final */= 2131493036;
    public static int item_select_dropdown /* Inspection: Can be final */= 2131493037;
    public static int item_title_history /* Inspection: Can be final */= 2131493038;
    public static int item_title_search /* Inspection: Can be final */= 2131493039;
    public static int item_view_all /* Inspection: Can be final */= 2131493040;
    public static int item_watch_later_empty /* Inspection: Can be final */= 2131493041;
    public static int latest_item_widget_preview /* Inspection: Can be final */= 2131493042;
    public static int latest_widget /* Inspection: Can be final */= 2131493043;
    public static int latest_widget_item_1 /* Inspection: Can be final */= 2131493044;
    public static int latest_widget_item_2 /* Inspection: Can be final */= 2131493045;
    public static int latest_widget_item_3 /* Inspection: Can be final */= 2131493046;
    public static int latest_widget_item_4 /* Inspection: Can be final */= 2131493047;
    public static int latest_widget_preview /* Inspection: Can be final */= 2131493048;
    public static int layout_article_episode /* Inspection: Can be final */= 2131493049;
    public static int layout_article_model /* Inspection: Can be final */= 2131493050;
    public static int layout_broadcast_day /* Inspection: Can be final */= 2131493051;
    /**
     * Layout 2131493052. IdRes.layout_companion (2131296909) names a view with the same name.
     */
    public static int layout_companion /* Inspection: Can be final */= 2131493052;
    public static int layout_endingsoon_model /* Inspection: Can be final */= 2131493053;
    public static int layout_episode_detail_content /* Inspection: Can be final */= 2131493054;
    public static int layout_external_services_item /* Inspection: Can be final */= 2131493055;
    public static int layout_external_services_item_portrail_tablet /* Inspection: Can be final */= 2131493056;
    public static int layout_favorite_model /* Inspection: Can be final */= 2131493057;
    public static int layout_favorite_model_1 /* Inspection: Can be final */= 2131493058;
    public static int layout_item_speed /* Inspection: Can be final */= 2131493059;
    public static int layout_new_episode_detail_content /* Inspection: Can be final */= 2131493060;
    public static int layout_new_multiple_episode_rating /* Inspection: Can be final */= 2131493061;
    public static int layout_notify_permission /* Inspection: Can be final */= 2131493062;
    public static int layout_permission_model /* Inspection: Can be final */= 2131493063;
    public static int layout_propose_model /* Inspection: Can be final */= 2131493064;
    public static int layout_rating_model /* Inspection: Can be final */= 2131493065;
    public static int layout_reaction_comment /* Inspection: Can be final */= 2131493066;
    public static int layout_reaction_comment_first /* Inspection: Can be final */= 2131493067;
    public static int layout_speed_setting_model /* Inspection: Can be final */= 2131493068;
    public static int layout_spinner_custom /* Inspection: Can be final */= 2131493069;
    public static int layout_stamp_achieve /* Inspection: Can be final */= 2131493070;
    public static int layout_stamp_intro /* Inspection: Can be final */= 2131493071;
    public static int load_more_footer /* Inspection: Can be final */= 2131493078;
    public static int multiple_item_episode /* Inspection: Can be final */= 2131493157;
    public static int multiple_new_item_episode_rating /* Inspection: Can be final */= 2131493158;
    public static int new_episode_layout /* Inspection: Can be final */= 2131493159;
    public static int new_episode_layout_portrail_tablet /* Inspection: Can be final */= 2131493160;
    public static int next_with_text /* Inspection: Can be final */= 2131493161;
    public static int next_with_text_badge /* Inspection: Can be final */= 2131493162;
    public static int onboarding_genre /* Inspection: Can be final */= 2131493179;
    /**
     * Layout 2131493181. IdRes.player_next_episode_list_layout (2131297198) names a view with the
     * same name.
     */
    public static int player_next_episode_list_layout /* Inspection: Can be final */= 2131493181;
    public static int popular_item_layout /* Inspection: Can be final */= 2131493182;
    public static int popular_performer_layout /* Inspection: Can be final */= 2131493183;
    public static int preference_category /* Inspection: Can be final */= 2131493185;
    public static int preference_icon /* Inspection: Can be final */= 2131493190;
    public static int program_guide_modal /* Inspection: Can be final */= 2131493201;
    public static int program_item /* Inspection: Can be final */= 2131493202;
    public static int program_list_new /* Inspection: Can be final */= 2131493203;
    public static int program_list_new_fire_tablet /* Inspection: Can be final */= 2131493204;
    public static int ranking_item_widget_preview /* Inspection: Can be final */= 2131493205;
    public static int ranking_widget /* Inspection: Can be final */= 2131493206;
    public static int ranking_widget_preview /* Inspection: Can be final */= 2131493207;
    public static int reaction_inline_controller /* Inspection: Can be final */= 2131493209;
    public static int recommendation_item_search /* Inspection: Can be final */= 2131493210;
    public static int recommendation_popup /* Inspection: Can be final */= 2131493211;
    public static int settings_next /* Inspection: Can be final */= 2131493216;
    public static int social_media_layout /* Inspection: Can be final */= 2131493217;
    public static int star_rating_layout /* Inspection: Can be final */= 2131493220;
    /**
     * Layout 2131493232. IdRes.subscribe_layout (2131297415) names a view with the same name.
     */
    public static int subscribe_layout /* Inspection: Can be final */= 2131493232;
    public static int tab_genre_layout /* Inspection: Can be final */= 2131493234;
    public static int tab_guide_layout /* Inspection: Can be final */= 2131493235;
    public static int tab_my_list_layout /* Inspection: Can be final */= 2131493236;
    public static int thumbnail_bod_paravi_banner_episode /* Inspection: Can be final */= 2131493237;
    public static int thumbnail_bod_paravi_banner_episode_old /* Inspection: Can be final */= 2131493238;
    public static int thumbnail_play_history /* Inspection: Can be final */= 2131493239;
    public static int thumbnail_simple /* Inspection: Can be final */= 2131493240;
    public static int time_tab_program_guide /* Inspection: Can be final */= 2131493241;
    public static int title_interest /* Inspection: Can be final */= 2131493242;
    public static int title_list_episode_detail /* Inspection: Can be final */= 2131493243;
    public static int title_section /* Inspection: Can be final */= 2131493244;
    public static int token_text /* Inspection: Can be final */= 2131493245;
    public static int version_text /* Inspection: Can be final */= 2131493246;
    public static int view_bubble_label /* Inspection: Can be final */= 2131493247;
    public static int wellcome_screen /* Inspection: Can be final */= 2131493248;
    public static int wheel_item_layout /* Inspection: Can be final */= 2131493249;
    public static int widget_item_1 /* Inspection: Can be final */= 2131493250;
    public static int widget_item_2 /* Inspection: Can be final */= 2131493251;
    public static int widget_item_3 /* Inspection: Can be final */= 2131493252;
    public static int widget_item_4 /* Inspection: Can be final */= 2131493253;
    public static int widget_item_skeleton /* Inspection: Can be final */= 2131493254;

    private LayoutRes() {  }
  }
  /**
   * Mipmap resources, type byte 0x0F. copy_paste = 2131623936 = 0x7F0F0000, entry zero. An entry
   * of zero is still a valid ID, because only a full value of 0 means "no resource".
   */
  public static final class MipmapRes {
    public static int copy_paste /* Inspection: Can be final */= 2131623936;
    public static int ic_launcher /* Inspection: Can be final */= 2131623937;
    public static int summerlike_icon /* Inspection: Can be final */= 2131623938;
    public static int summerlike_icon_foreground /* Inspection: Can be final */= 2131623939;
    public static int summerlike_icon_round /* Inspection: Can be final */= 2131623940;

    private MipmapRes() {  }
  }
  /**
   * Raw resources, type byte 0x11. anime = 2131755008 = 0x7F110000. These are read as byte streams
   * with Resources.openRawResource, and the caller owns the returned stream and has to close it.
   */
  public static final class RawRes {
    public static int anime /* Inspection: Can be final */= 2131755008;
    public static int boar /* Inspection: Can be final */= 2131755009;
    public static int default_coin /* Inspection: Can be final */= 2131755010;
    public static int dog /* Inspection: Can be final */= 2131755011;
    public static int dragon /* Inspection: Can be final */= 2131755012;
    public static int drama /* Inspection: Can be final */= 2131755013;
    public static int fireworks /* Inspection: Can be final */= 2131755015;
    public static int goat /* Inspection: Can be final */= 2131755016;
    public static int horse /* Inspection: Can be final */= 2131755017;
    public static int jump /* Inspection: Can be final */= 2131755018;
    public static int monkey /* Inspection: Can be final */= 2131755020;
    public static int news /* Inspection: Can be final */= 2131755021;
    public static int ox /* Inspection: Can be final */= 2131755022;
    public static int rabbit /* Inspection: Can be final */= 2131755023;
    public static int rat /* Inspection: Can be final */= 2131755024;
    public static int rooster /* Inspection: Can be final */= 2131755025;
    public static int snake /* Inspection: Can be final */= 2131755026;
    /**
     * Raw 2131755027. DrawableRes.splash (2131165812) is a drawable with the same name.
     */
    public static int splash /* Inspection: Can be final */= 2131755027;
    public static int sports /* Inspection: Can be final */= 2131755028;
    public static int tiger /* Inspection: Can be final */= 2131755029;
    public static int unlock_stam_animation_4 /* Inspection: Can be final */= 2131755030;
    public static int unlock_stam_animation_5 /* Inspection: Can be final */= 2131755031;
    public static int unlock_stam_animation_6 /* Inspection: Can be final */= 2131755032;
    public static int unlock_stam_animation_7 /* Inspection: Can be final */= 2131755033;
    public static int unlock_stam_animation_8 /* Inspection: Can be final */= 2131755034;
    public static int variety /* Inspection: Can be final */= 2131755035;

    private RawRes() {  }
  }
  /**
   * String resources, type byte 0x13. about_this_app = 2131820571 = 0x7F13001B. Many names here
   * end in _url, _enable, _id or _key. Even so, each field is only the ID, and the text comes from
   * getString at run time. TextView.setText(int) treats its argument as a string ID, while
   * String.valueOf on the field yields just the digits.
   */
  public static final class StringRes {
    public static int about_this_app /* Inspection: Can be final */= 2131820571;
    public static int ad_expression_title /* Inspection: Can be final */= 2131820575;
    public static int ad_info_site_name /* Inspection: Can be final */= 2131820576;
    public static int ad_info_site_url /* Inspection: Can be final */= 2131820577;
    public static int ad_progress_bar_enable /* Inspection: Can be final */= 2131820578;
    public static int add_favorite /* Inspection: Can be final */= 2131820580;
    public static int add_favorite_fail /* Inspection: Can be final */= 2131820581;
    public static int add_later /* Inspection: Can be final */= 2131820582;
    public static int alert_popup_OS_version /* Inspection: Can be final */= 2131820583;
    public static int alternate_icon_end_date /* Inspection: Can be final */= 2131820584;
    public static int alternate_icon_start_date /* Inspection: Can be final */= 2131820585;
    public static int alternate_sticky_external_service /* Inspection: Can be final */= 2131820586;
    public static int alternative_indicator_enable /* Inspection: Can be final */= 2131820587;
    public static int analytics_url /* Inspection: Can be final */= 2131820588;
    public static int app_name /* Inspection: Can be final */= 2131820590;
    public static int article /* Inspection: Can be final */= 2131820592;
    public static int article_detail_list /* Inspection: Can be final */= 2131820593;
    public static int article_list /* Inspection: Can be final */= 2131820594;
    public static int article_list_title /* Inspection: Can be final */= 2131820595;
    public static int article_new_date_config /* Inspection: Can be final */= 2131820596;
    public static int articles_btn_ok /* Inspection: Can be final */= 2131820597;
    public static int articles_desc /* Inspection: Can be final */= 2131820598;
    public static int articles_title /* Inspection: Can be final */= 2131820599;
    public static int audience_one_enable /* Inspection: Can be final */= 2131820600;
    public static int audience_one_url /* Inspection: Can be final */= 2131820601;
    public static int banner_sub_title_txt /* Inspection: Can be final */= 2131820603;
    public static int bc_dialog_ok_button /* Inspection: Can be final */= 2131820607;
    public static int bc_quality_auto_text /* Inspection: Can be final */= 2131820612;
    public static int bc_quality_high_text /* Inspection: Can be final */= 2131820613;
    public static int bc_quality_low_text /* Inspection: Can be final */= 2131820614;
    public static int bc_quality_middle_text /* Inspection: Can be final */= 2131820615;
    public static int bod_banner_title_txt /* Inspection: Can be final */= 2131820627;
    public static int bod_paravi_ad_url /* Inspection: Can be final */= 2131820628;
    public static int broadcast_day_title_txt /* Inspection: Can be final */= 2131820635;
    public static int bs4k_guide_url /* Inspection: Can be final */= 2131820636;
    public static int bs4k_guide_url_default /* Inspection: Can be final */= 2131820637;
    public static int bs_4k_channel /* Inspection: Can be final */= 2131820638;
    /**
     * String 2131820639. IdRes.bs_channel (2131296527) is a view with the same name.
     */
    public static int bs_channel /* Inspection: Can be final */= 2131820639;
    public static int bs_guide_url /* Inspection: Can be final */= 2131820640;
    public static int bs_guide_url_default /* Inspection: Can be final */= 2131820641;
    public static int campaign_url /* Inspection: Can be final */= 2131820649;
    public static int cancel /* Inspection: Can be final */= 2131820650;
    public static int check_rating /* Inspection: Can be final */= 2131820655;
    public static int cloud_server_key /* Inspection: Can be final */= 2131820657;
    public static int com_google_firebase_crashlytics_mapping_file_id /* Inspection: Can be final */= 2131820658;
    public static int coming_soon_program /* Inspection: Can be final */= 2131820659;
    public static int confirm /* Inspection: Can be final */= 2131820678;
    public static int confirm_message /* Inspection: Can be final */= 2131820679;
    public static int confirm_message_delete_favorite /* Inspection: Can be final */= 2131820680;
    public static int confirm_message_later /* Inspection: Can be final */= 2131820681;
    public static int contact_form_url /* Inspection: Can be final */= 2131820682;
    public static int contact_us /* Inspection: Can be final */= 2131820683;
    /**
     * String 2131820686. IdRes.cta_button_title (2131296628) is the view that displays text with
     * this name.
     */
    public static int cta_button_title /* Inspection: Can be final */= 2131820686;
    public static int default_audience_one_url /* Inspection: Can be final */= 2131820687;
    public static int default_dev_live_stream_url /* Inspection: Can be final */= 2131820688;
    public static int default_dev_timeline_url /* Inspection: Can be final */= 2131820689;
    public static int default_live_stream_url /* Inspection: Can be final */= 2131820690;
    public static int default_timeline_url /* Inspection: Can be final */= 2131820691;
    public static int default_web_client_id /* Inspection: Can be final */= 2131820692;
    /**
     * String 2131820693. DrawableRes.delete (2131165473) is an image with the same name.
     */
    public static int delete /* Inspection: Can be final */= 2131820693;
    public static int delete_message_txt /* Inspection: Can be final */= 2131820694;
    public static int deleted_from_favorite /* Inspection: Can be final */= 2131820695;
    public static int deleted_from_later /* Inspection: Can be final */= 2131820696;
    public static int deleted_from_viewing /* Inspection: Can be final */= 2131820697;
    public static int demographics_count /* Inspection: Can be final */= 2131820698;
    public static int dev_button /* Inspection: Can be final */= 2131820699;
    public static int dev_current_month /* Inspection: Can be final */= 2131820700;
    public static int dev_live_stream_url /* Inspection: Can be final */= 2131820701;
    public static int dev_streak_ad_config_id /* Inspection: Can be final */= 2131820702;
    public static int dev_streak_vc_channel_id /* Inspection: Can be final */= 2131820703;
    public static int dev_streak_vc_policy_key /* Inspection: Can be final */= 2131820704;
    public static int dev_streaks_ad_template_id /* Inspection: Can be final */= 2131820705;
    public static int dev_timeline_url /* Inspection: Can be final */= 2131820706;
    public static int edit /* Inspection: Can be final */= 2131820710;
    public static int editor_choice /* Inspection: Can be final */= 2131820711;
    public static int empty /* Inspection: Can be final */= 2131820712;
    public static int empty_title_txt /* Inspection: Can be final */= 2131820713;
    public static int enable_continuous_playing /* Inspection: Can be final */= 2131820714;
    public static int enable_sticky_external_service /* Inspection: Can be final */= 2131820715;
    public static int enable_vod_chat /* Inspection: Can be final */= 2131820716;
    public static int episode_thumbnail_index /* Inspection: Can be final */= 2131820717;
    public static int episode_title_txt /* Inspection: Can be final */= 2131820718;
    public static int episodes /* Inspection: Can be final */= 2131820719;
    public static int experiment_name /* Inspection: Can be final */= 2131820725;
    public static int experiment_variant /* Inspection: Can be final */= 2131820726;
    public static int failed_to_restore_process /* Inspection: Can be final */= 2131820730;
    public static int fan_program /* Inspection: Can be final */= 2131820735;
    public static int fan_program_url /* Inspection: Can be final */= 2131820736;
    public static int faq /* Inspection: Can be final */= 2131820737;
    public static int fav_tab /* Inspection: Can be final */= 2131820738;
    public static int favorite_button /* Inspection: Can be final */= 2131820739;
    public static int favorite_button_description /* Inspection: Can be final */= 2131820740;
    public static int favorite_desc /* Inspection: Can be final */= 2131820741;
    public static int favorite_genre /* Inspection: Can be final */= 2131820742;
    public static int favorite_genre_title /* Inspection: Can be final */= 2131820743;
    public static int favorite_list /* Inspection: Can be final */= 2131820744;
    public static int favorite_rating_section /* Inspection: Can be final */= 2131820745;
    public static int favorite_title /* Inspection: Can be final */= 2131820746;
    public static int female /* Inspection: Can be final */= 2131820748;
    public static int ff_active_live /* Inspection: Can be final */= 2131820749;
    public static int ff_cast_receiver_id /* Inspection: Can be final */= 2131820750;
    public static int ff_companion_banner_enable /* Inspection: Can be final */= 2131820751;
    public static int ff_disable_in_app_messaging /* Inspection: Can be final */= 2131820752;
    public static int ff_first_preroll_enable /* Inspection: Can be final */= 2131820753;
    public static int ff_googlecast_enable /* Inspection: Can be final */= 2131820754;
    public static int ff_reaction_home_enable /* Inspection: Can be final */= 2131820755;
    public static int ff_reaction_landscape_enable /* Inspection: Can be final */= 2131820756;
    public static int ff_reaction_portrait_enable /* Inspection: Can be final */= 2131820757;
    public static int ff_ssai_enable /* Inspection: Can be final */= 2131820758;
    public static int ff_video_preview_enable /* Inspection: Can be final */= 2131820759;
    public static int firebase_database_url /* Inspection: Can be final */= 2131820760;
    public static int force_remote_config_url /* Inspection: Can be final */= 2131820761;
    public static int forced_update_version /* Inspection: Can be final */= 2131820762;
    public static int ga_api_request /* Inspection: Can be final */= 2131820763;
    public static int ga_category_app_event /* Inspection: Can be final */= 2131820764;
    public static int ga_category_exception /* Inspection: Can be final */= 2131820765;
    public static int ga_category_screen /* Inspection: Can be final */= 2131820766;
    public static int ga_category_user_event /* Inspection: Can be final */= 2131820767;
    public static int ga_click /* Inspection: Can be final */= 2131820768;
    public static int ga_episodes_detail /* Inspection: Can be final */= 2131820769;
    public static int ga_history /* Inspection: Can be final */= 2131820770;
    public static int ga_home /* Inspection: Can be final */= 2131820771;
    public static int ga_news_detail /* Inspection: Can be final */= 2131820772;
    public static int ga_news_list /* Inspection: Can be final */= 2131820773;
    public static int ga_program_detail /* Inspection: Can be final */= 2131820774;
    public static int ga_program_list /* Inspection: Can be final */= 2131820775;
    public static int ga_quality_config /* Inspection: Can be final */= 2131820776;
    public static int ga_screen_start /* Inspection: Can be final */= 2131820777;
    public static int ga_screen_stop /* Inspection: Can be final */= 2131820778;
    public static int ga_settings /* Inspection: Can be final */= 2131820779;
    public static int ga_splash /* Inspection: Can be final */= 2131820780;
    public static int ga_website /* Inspection: Can be final */= 2131820781;
    public static int ga_welCome /* Inspection: Can be final */= 2131820782;
    public static int gcm_defaultSenderId /* Inspection: Can be final */= 2131820783;
    public static int general_max_bitrate /* Inspection: Can be final */= 2131820784;
    public static int genres_order /* Inspection: Can be final */= 2131820785;
    public static int google_api_key /* Inspection: Can be final */= 2131820786;
    public static int google_app_id /* Inspection: Can be final */= 2131820787;
    public static int google_crash_reporting_api_key /* Inspection: Can be final */= 2131820788;
    public static int google_storage_bucket /* Inspection: Can be final */= 2131820789;
    public static int graphcms_base_url /* Inspection: Can be final */= 2131820790;
    public static int hidden_setting_title /* Inspection: Can be final */= 2131820791;
    public static int hint_recommendation /* Inspection: Can be final */= 2131820793;
    public static int history_title_txt /* Inspection: Can be final */= 2131820794;
    public static int home_index_url /* Inspection: Can be final */= 2131820795;
    public static int home_new_layout /* Inspection: Can be final */= 2131820796;
    public static int home_section_index /* Inspection: Can be final */= 2131820797;
    public static int https_banana /* Inspection: Can be final */= 2131820798;
    public static int https_onelink /* Inspection: Can be final */= 2131820799;
    public static int in_form_notify_subscribe /* Inspection: Can be final */= 2131820801;
    public static int incident_url /* Inspection: Can be final */= 2131820802;
    public static int information_app_instances_url /* Inspection: Can be final */= 2131820803;
    public static int json_error_format /* Inspection: Can be final */= 2131820805;
    public static int keyword_title_txt /* Inspection: Can be final */= 2131820806;
    public static int keyword_url /* Inspection: Can be final */= 2131820807;
    public static int latest_widget_description /* Inspection: Can be final */= 2131820808;
    public static int latest_widget_text /* Inspection: Can be final */= 2131820809;
    public static int learn_more /* Inspection: Can be final */= 2131820810;
    public static int line_url /* Inspection: Can be final */= 2131820811;
    public static int live_program_label /* Inspection: Can be final */= 2131820812;
    public static int live_stream_url /* Inspection: Can be final */= 2131820813;
    public static int live_title /* Inspection: Can be final */= 2131820814;
    public static int mac_default_empty_view_button_message /* Inspection: Can be final */= 2131820831;
    public static int mac_default_no_activities_found_message /* Inspection: Can be final */= 2131820832;
    public static int mac_default_title /* Inspection: Can be final */= 2131820833;
    public static int male /* Inspection: Can be final */= 2131820834;
    public static int max_low_bitrate /* Inspection: Can be final */= 2131820857;
    public static int message_announcment /* Inspection: Can be final */= 2131820866;
    public static int my_list /* Inspection: Can be final */= 2131820931;
    public static int new_txt /* Inspection: Can be final */= 2131820936;
    public static int next /* Inspection: Can be final */= 2131820937;
    public static int no_connect /* Inspection: Can be final */= 2131820938;
    public static int no_data_favorite_title /* Inspection: Can be final */= 2131820939;
    public static int no_data_watch_later_title /* Inspection: Can be final */= 2131820940;
    public static int no_data_watching_title /* Inspection: Can be final */= 2131820941;
    public static int no_favorite_episode_1 /* Inspection: Can be final */= 2131820942;
    public static int no_favorite_episode_2 /* Inspection: Can be final */= 2131820943;
    public static int no_favorite_episode_3 /* Inspection: Can be final */= 2131820944;
    public static int no_favorite_episode_content /* Inspection: Can be final */= 2131820945;
    public static int no_favorite_episode_title /* Inspection: Can be final */= 2131820946;
    public static int no_network /* Inspection: Can be final */= 2131820947;
    public static int no_network_explain /* Inspection: Can be final */= 2131820948;
    public static int no_news_now /* Inspection: Can be final */= 2131820949;
    public static int no_search_found /* Inspection: Can be final */= 2131820950;
    public static int no_watch_later_episode_1 /* Inspection: Can be final */= 2131820951;
    public static int no_watch_later_episode_2 /* Inspection: Can be final */= 2131820952;
    public static int no_watch_later_episode_3 /* Inspection: Can be final */= 2131820953;
    public static int no_watching_episode /* Inspection: Can be final */= 2131820954;
    public static int notice /* Inspection: Can be final */= 2131820957;
    public static int notification /* Inspection: Can be final */= 2131820958;
    public static int notification_url /* Inspection: Can be final */= 2131820966;
    public static int notify_subscribe /* Inspection: Can be final */= 2131820970;
    public static int official_site /* Inspection: Can be final */= 2131820971;
    public static int official_site_text /* Inspection: Can be final */= 2131820972;
    public static int on_off_continuous /* Inspection: Can be final */= 2131820981;
    public static int opt_out_page_description /* Inspection: Can be final */= 2131820982;
    public static int opt_out_page_description_txt /* Inspection: Can be final */= 2131820983;
    public static int opt_out_page_enable /* Inspection: Can be final */= 2131820984;
    public static int opt_out_page_link /* Inspection: Can be final */= 2131820985;
    public static int opt_out_page_link_txt /* Inspection: Can be final */= 2131820986;
    public static int opt_out_page_name /* Inspection: Can be final */= 2131820987;
    public static int opt_out_page_name_txt /* Inspection: Can be final */= 2131820988;
    public static int opt_out_page_title /* Inspection: Can be final */= 2131820989;
    public static int opt_out_page_title_txt /* Inspection: Can be final */= 2131820990;
    public static int other /* Inspection: Can be final */= 2131820991;
    /**
     * other_episodes (2131820992) and other_genre (2131820993) are strings. IdRes uses the same
     * names for views, 2131297163 and 2131297164.
     */
    public static int other_episodes /* Inspection: Can be final */= 2131820992;
    public static int other_genre /* Inspection: Can be final */= 2131820993;
    public static int other_services /* Inspection: Can be final */= 2131820994;
    public static int paravi_banner_title_txt /* Inspection: Can be final */= 2131820995;
    public static int perf_disable /* Inspection: Can be final */= 2131821001;
    public static int permission_title /* Inspection: Can be final */= 2131821002;
    public static int personal_policy /* Inspection: Can be final */= 2131821003;
    public static int pin_message /* Inspection: Can be final */= 2131821004;
    public static int pin_message_txt /* Inspection: Can be final */= 2131821005;
    public static int play_history /* Inspection: Can be final */= 2131821006;
    public static int playcount_display_enable /* Inspection: Can be final */= 2131821010;
    public static int playcount_url /* Inspection: Can be final */= 2131821011;
    public static int player_next_episode_title /* Inspection: Can be final */= 2131821012;
    public static int player_recommendation_enable /* Inspection: Can be final */= 2131821013;
    public static int popular_performers_url /* Inspection: Can be final */= 2131821014;
    public static int prod_button /* Inspection: Can be final */= 2131821016;
    public static int program_detail /* Inspection: Can be final */= 2131821017;
    /**
     * String 2131821018. DrawableRes.program_guide (2131165765) is an image with the same name.
     */
    public static int program_guide /* Inspection: Can be final */= 2131821018;
    public static int program_guide_bs_4k_url /* Inspection: Can be final */= 2131821019;
    public static int program_guide_bs_url /* Inspection: Can be final */= 2131821020;
    public static int program_guide_tokyo_url /* Inspection: Can be final */= 2131821021;
    public static int program_list /* Inspection: Can be final */= 2131821022;
    public static int program_title_txt /* Inspection: Can be final */= 2131821023;
    public static int program_url /* Inspection: Can be final */= 2131821024;
    public static int project_id /* Inspection: Can be final */= 2131821025;
    public static int push_timing_rate /* Inspection: Can be final */= 2131821026;
    public static int quality_auto /* Inspection: Can be final */= 2131821027;
    public static int quality_auto_explain /* Inspection: Can be final */= 2131821028;
    public static int quality_high /* Inspection: Can be final */= 2131821029;
    public static int quality_high_explain /* Inspection: Can be final */= 2131821030;
    public static int quality_low /* Inspection: Can be final */= 2131821031;
    public static int quality_low_explain /* Inspection: Can be final */= 2131821032;
    public static int quality_middle /* Inspection: Can be final */= 2131821033;
    public static int quality_middle_explain /* Inspection: Can be final */= 2131821034;
    public static int quality_settings /* Inspection: Can be final */= 2131821035;
    public static int quality_settings_explain /* Inspection: Can be final */= 2131821036;
    /**
     * String 2131821037. IdRes.question_recommendation (2131297234) is a view with the same name.
     */
    public static int question_recommendation /* Inspection: Can be final */= 2131821037;
    public static int questionnaire_mandatory_enable /* Inspection: Can be final */= 2131821038;
    public static int questionnaire_screen_subtitle /* Inspection: Can be final */= 2131821039;
    public static int questionnaire_screen_title /* Inspection: Can be final */= 2131821040;
    public static int questionnaire_url /* Inspection: Can be final */= 2131821041;
    public static int questions_explain /* Inspection: Can be final */= 2131821042;
    public static int ranking_url /* Inspection: Can be final */= 2131821043;
    public static int ranking_widget_description /* Inspection: Can be final */= 2131821044;
    public static int ranking_widget_text /* Inspection: Can be final */= 2131821045;
    public static int rating /* Inspection: Can be final */= 2131821046;
    public static int rating_confirm /* Inspection: Can be final */= 2131821047;
    public static int rating_description /* Inspection: Can be final */= 2131821048;
    public static int rating_description_fire_tablet /* Inspection: Can be final */= 2131821049;
    public static int rating_do_not_evaluate /* Inspection: Can be final */= 2131821050;
    public static int rating_evaluate /* Inspection: Can be final */= 2131821051;
    public static int rating_period_seconds /* Inspection: Can be final */= 2131821052;
    public static int rating_question /* Inspection: Can be final */= 2131821053;
    public static int rating_thanks /* Inspection: Can be final */= 2131821054;
    /**
     * String 2131821055. IdRes.rating_title (2131297246) is a view with the same name.
     */
    public static int rating_title /* Inspection: Can be final */= 2131821055;
    public static int rating_to_do_after /* Inspection: Can be final */= 2131821056;
    public static int rating_url /* Inspection: Can be final */= 2131821057;
    public static int reaction_1 /* Inspection: Can be final */= 2131821058;
    public static int reaction_2 /* Inspection: Can be final */= 2131821059;
    public static int reaction_3 /* Inspection: Can be final */= 2131821060;
    public static int reaction_4 /* Inspection: Can be final */= 2131821061;
    /**
     * String 2131821062. IdRes.reaction_count (2131297268) is a view with the same name.
     */
    public static int reaction_count /* Inspection: Can be final */= 2131821062;
    public static int reaction_title /* Inspection: Can be final */= 2131821063;
    public static int read_more /* Inspection: Can be final */= 2131821064;
    public static int realm_connection_timing /* Inspection: Can be final */= 2131821065;
    public static int related_url /* Inspection: Can be final */= 2131821066;
    public static int remote_config /* Inspection: Can be final */= 2131821067;
    public static int remove_favorite /* Inspection: Can be final */= 2131821068;
    public static int remove_favorite_fail /* Inspection: Can be final */= 2131821069;
    public static int restore /* Inspection: Can be final */= 2131821070;
    public static int retry /* Inspection: Can be final */= 2131821071;
    public static int review_count /* Inspection: Can be final */= 2131821072;
    public static int search_hint_txt /* Inspection: Can be final */= 2131821080;
    public static int season_url /* Inspection: Can be final */= 2131821085;
    public static int see_website /* Inspection: Can be final */= 2131821086;
    public static int send /* Inspection: Can be final */= 2131821087;
    public static int setting_banner_enable /* Inspection: Can be final */= 2131821088;
    public static int settings /* Inspection: Can be final */= 2131821089;
    public static int share /* Inspection: Can be final */= 2131821090;
    public static int skip_preroll_url /* Inspection: Can be final */= 2131821093;
    public static int social_url /* Inspection: Can be final */= 2131821094;
    public static int sponsor_tab_url /* Inspection: Can be final */= 2131821095;
    public static int stamp_achieve_desc /* Inspection: Can be final */= 2131821096;
    public static int stamp_achieve_title /* Inspection: Can be final */= 2131821097;
    public static int stamp_btn_ok /* Inspection: Can be final */= 2131821098;
    public static int stamp_desc /* Inspection: Can be final */= 2131821099;
    public static int stamp_enable /* Inspection: Can be final */= 2131821100;
    public static int stamp_title /* Inspection: Can be final */= 2131821101;
    public static int str_ageGenderProperty /* Inspection: Can be final */= 2131821103;
    public static int str_analytics /* Inspection: Can be final */= 2131821104;
    public static int str_announcement /* Inspection: Can be final */= 2131821105;
    public static int str_article /* Inspection: Can be final */= 2131821106;
    public static int str_editor_choice /* Inspection: Can be final */= 2131821126;
    public static int str_genre /* Inspection: Can be final */= 2131821127;
    public static int str_home_section /* Inspection: Can be final */= 2131821128;
    public static int str_incident /* Inspection: Can be final */= 2131821129;
    public static int str_live /* Inspection: Can be final */= 2131821131;
    public static int str_notification /* Inspection: Can be final */= 2131821132;
    public static int str_playcount /* Inspection: Can be final */= 2131821134;
    public static int str_program /* Inspection: Can be final */= 2131821135;
    public static int str_programGuide /* Inspection: Can be final */= 2131821136;
    public static int str_ranking /* Inspection: Can be final */= 2131821137;
    public static int str_rating /* Inspection: Can be final */= 2131821138;
    public static int str_svod /* Inspection: Can be final */= 2131821139;
    public static int str_tab /* Inspection: Can be final */= 2131821140;
    public static int str_timeline /* Inspection: Can be final */= 2131821141;
    public static int streak_ad_config_id /* Inspection: Can be final */= 2131821162;
    public static int streak_vc_channel_id /* Inspection: Can be final */= 2131821164;
    public static int streak_vc_policy_key /* Inspection: Can be final */= 2131821165;
    public static int streaks_ad_template_id /* Inspection: Can be final */= 2131821166;
    public static int streamer_login /* Inspection: Can be final */= 2131821167;
    public static int streamer_login_display_name /* Inspection: Can be final */= 2131821168;
    public static int streamer_login_hint /* Inspection: Can be final */= 2131821169;
    public static int streamer_login_invalid /* Inspection: Can be final */= 2131821170;
    public static int streamer_login_pin_code /* Inspection: Can be final */= 2131821171;
    public static int subscribe_btn_description /* Inspection: Can be final */= 2131821172;
    public static int subscribe_btn_title /* Inspection: Can be final */= 2131821173;
    public static int subtitle_lable /* Inspection: Can be final */= 2131821174;
    public static int td_api_key /* Inspection: Can be final */= 2131821179;
    public static int td_db_name /* Inspection: Can be final */= 2131821180;
    public static int test_remote_config_url /* Inspection: Can be final */= 2131821181;
    public static int test_thumbnail_episodes /* Inspection: Can be final */= 2131821182;
    public static int text_close_time_out /* Inspection: Can be final */= 2131821183;
    public static int timeline_url /* Inspection: Can be final */= 2131821184;
    public static int title_live_active /* Inspection: Can be final */= 2131821185;
    public static int title_other_series /* Inspection: Can be final */= 2131821186;
    public static int title_popular_section /* Inspection: Can be final */= 2131821187;
    public static int title_related_episode /* Inspection: Can be final */= 2131821188;
    /**
     * String 2131821189. IdRes.tokyo_channel (2131297497) is a view with the same name.
     */
    public static int tokyo_channel /* Inspection: Can be final */= 2131821189;
    public static int tokyo_guide_url /* Inspection: Can be final */= 2131821190;
    public static int tokyo_guide_url_default /* Inspection: Can be final */= 2131821191;
    public static int tx_more /* Inspection: Can be final */= 2131821193;
    public static int txt_auto /* Inspection: Can be final */= 2131821194;
    public static int txt_close /* Inspection: Can be final */= 2131821195;
    public static int txt_coming_soon_program_title /* Inspection: Can be final */= 2131821196;
    public static int txt_confirm /* Inspection: Can be final */= 2131821197;
    public static int txt_description_vertical_popup /* Inspection: Can be final */= 2131821198;
    public static int txt_end_date_episode /* Inspection: Can be final */= 2131821199;
    public static int txt_high /* Inspection: Can be final */= 2131821200;
    public static int txt_language /* Inspection: Can be final */= 2131821201;
    public static int txt_low /* Inspection: Can be final */= 2131821202;
    public static int txt_middle /* Inspection: Can be final */= 2131821203;
    public static int txt_onboarding_sub_title /* Inspection: Can be final */= 2131821204;
    public static int txt_onboarding_thanks_1 /* Inspection: Can be final */= 2131821205;
    public static int txt_onboarding_thanks_2 /* Inspection: Can be final */= 2131821206;
    public static int txt_onboarding_title /* Inspection: Can be final */= 2131821207;
    public static int txt_pin /* Inspection: Can be final */= 2131821208;
    public static int txt_quality /* Inspection: Can be final */= 2131821209;
    public static int txt_recommendation /* Inspection: Can be final */= 2131821210;
    public static int txt_select_all /* Inspection: Can be final */= 2131821211;
    /**
     * The seven speed strings are not evenly spaced against the view IDs IdRes.layout_speed_025 to
     * layout_speed_20. txt_speed_1_0_default (2131821216) sits between txt_speed_1_0 and
     * txt_speed_1_25. The offset from layout_speed_025 (2131296945) to this field is 524267, but
     * from layout_speed_125 (2131296949) to txt_speed_1_25 (2131821217) it is 524268. Mapping one
     * set to the other by adding a fixed number breaks from 1.25 onward.
     */
    public static int txt_speed_0_25 /* Inspection: Can be final */= 2131821212;
    public static int txt_speed_0_5 /* Inspection: Can be final */= 2131821213;
    public static int txt_speed_0_75 /* Inspection: Can be final */= 2131821214;
    public static int txt_speed_1_0 /* Inspection: Can be final */= 2131821215;
    /**
     * The only speed string outside the plain 0_25 to 2_0 series. Its value, 2131821216, comes
     * between txt_speed_1_0 and txt_speed_1_25, so the series is not evenly spaced.
     */
    public static int txt_speed_1_0_default /* Inspection: Can be final */= 2131821216;
    public static int txt_speed_1_25 /* Inspection: Can be final */= 2131821217;
    public static int txt_speed_1_5 /* Inspection: Can be final */= 2131821218;
    public static int txt_speed_2_0 /* Inspection: Can be final */= 2131821219;
    public static int txt_stamp_collect_all_items /* Inspection: Can be final */= 2131821220;
    public static int txt_stamp_collect_empty /* Inspection: Can be final */= 2131821221;
    public static int txt_stamp_collect_items /* Inspection: Can be final */= 2131821222;
    public static int txt_stamp_collect_next_month /* Inspection: Can be final */= 2131821223;
    public static int txt_subtitle /* Inspection: Can be final */= 2131821224;
    public static int txt_thank_confirm /* Inspection: Can be final */= 2131821225;
    public static int txt_title_vertical_popup /* Inspection: Can be final */= 2131821226;
    public static int txt_un_select_all /* Inspection: Can be final */= 2131821227;
    public static int txt_watch_now /* Inspection: Can be final */= 2131821228;
    public static int un_favorite_button /* Inspection: Can be final */= 2131821229;
    public static int un_favorite_button_description /* Inspection: Can be final */= 2131821230;
    public static int un_in_form_notify_subscribe /* Inspection: Can be final */= 2131821231;
    public static int un_notify_subscribe /* Inspection: Can be final */= 2131821232;
    public static int un_pin_message_txt /* Inspection: Can be final */= 2131821233;
    public static int unsubscribe_btn_description /* Inspection: Can be final */= 2131821234;
    public static int unsubscribe_btn_title /* Inspection: Can be final */= 2131821235;
    public static int update_button /* Inspection: Can be final */= 2131821236;
    public static int update_text /* Inspection: Can be final */= 2131821237;
    public static int update_url /* Inspection: Can be final */= 2131821238;
    public static int use_guide /* Inspection: Can be final */= 2131821239;
    public static int use_policy /* Inspection: Can be final */= 2131821240;
    public static int video_preview_thumbnail_number /* Inspection: Can be final */= 2131821243;
    public static int video_timing_rate /* Inspection: Can be final */= 2131821244;
    /**
     * view_all (2131821245) and view_count (2131821246) are strings. IdRes uses the same names for
     * views, 2131297659 and 2131297661.
     */
    public static int view_all /* Inspection: Can be final */= 2131821245;
    public static int view_count /* Inspection: Can be final */= 2131821246;
    public static int vod_chat_url /* Inspection: Can be final */= 2131821247;
    public static int vp_app_info_url /* Inspection: Can be final */= 2131821248;
    public static int watch_later_latest_section /* Inspection: Can be final */= 2131821249;
    public static int watching_ranking_section /* Inspection: Can be final */= 2131821250;
    public static int work_space /* Inspection: Can be final */= 2131821252;
    public static int ws_btn /* Inspection: Can be final */= 2131821253;
    public static int ws_desc /* Inspection: Can be final */= 2131821254;
    /**
     * String 2131821255. IdRes.ws_title (2131297697) is a view with the same name.
     */
    public static int ws_title /* Inspection: Can be final */= 2131821255;

    private StringRes() {  }
  }
  /**
   * Style resources, type byte 0x14. For example, AppTheme = 2131886091 = 0x7F14000B. Fields are
   * declared in name order, not value order. Custom_ActionBar (2131886382) is listed after
   * CustomAlertDialogTheme (2131886398) even though its value is lower, because '_' sorts after
   * 'A'. Code that walks these fields must not assume the values ascend.
   */
  public static final class StyleRes {
    public static int AppTheme /* Inspection: Can be final */= 2131886091;
    public static int AppTheme_AppWidgetContainer /* Inspection: Can be final */= 2131886092;
    public static int AppTheme_AppWidgetContainerParent /* Inspection: Can be final */= 2131886093;
    public static int AppTheme_NoActionBar /* Inspection: Can be final */= 2131886094;
    public static int CustomAlertDialogTheme /* Inspection: Can be final */= 2131886398;
    public static int CustomRatingBar /* Inspection: Can be final */= 2131886399;
    public static int CustomRatingBarHome /* Inspection: Can be final */= 2131886400;
    /**
     * Custom_ActionBar through Custom_TextAppearance_SmallBold run from 2131886382 to 2131886397.
     * CustomAlertDialogTheme, CustomRatingBar and CustomRatingBarHome take 2131886398 to
     * 2131886400, the values right after them, even though they appear earlier in the listing.
     */
    public static int Custom_ActionBar /* Inspection: Can be final */= 2131886382;
    public static int Custom_ButtonBar /* Inspection: Can be final */= 2131886383;
    public static int Custom_ButtonBarButton /* Inspection: Can be final */= 2131886384;
    public static int Custom_ButtonBarButton_Compound /* Inspection: Can be final */= 2131886385;
    public static int Custom_CheckBox /* Inspection: Can be final */= 2131886386;
    public static int Custom_EditText /* Inspection: Can be final */= 2131886387;
    public static int Custom_GridView /* Inspection: Can be final */= 2131886388;
    public static int Custom_ListView /* Inspection: Can be final */= 2131886389;
    public static int Custom_PreferenceFragmentList /* Inspection: Can be final */= 2131886390;
    public static int Custom_PreferenceTheme /* Inspection: Can be final */= 2131886391;
    public static int Custom_RadioButton /* Inspection: Can be final */= 2131886392;
    public static int Custom_Switch /* Inspection: Can be final */= 2131886393;
    public static int Custom_TextAppearance_Large /* Inspection: Can be final */= 2131886394;
    public static int Custom_TextAppearance_Medium /* Inspection: Can be final */= 2131886395;
    public static int Custom_TextAppearance_Small /* Inspection: Can be final */= 2131886396;
    public static int Custom_TextAppearance_SmallBold /* Inspection: Can be final */= 2131886397;
    public static int Divider /* Inspection: Can be final */= 2131886401;
    public static int Widget_Txcomvodandroid_AppWidget_Container /* Inspection: Can be final */= 2131887332;
    public static int Widget_Txcomvodandroid_AppWidget_InnerView /* Inspection: Can be final */= 2131887333;

    private StyleRes() {  }
  }
  /**
   * Styleable data comes in two kinds: the int[] fields hold attribute IDs, and the plain int
   * fields hold positions within those arrays. Several index values are 0. As a resource ID, 0
   * means "no resource" on the platform, so none of these indexes may ever be passed to Resources
   * as an ID.
   */
  public static final class StyleableRes {
    /**
     * These ints are not resource IDs. They are indexes into the int[] arrays below, and into the
     * TypedArray that obtainStyledAttributes returns for that same array.
     * AppWidgetAttrs_appWidgetInnerRadius = 0 selects element 0 of AppWidgetAttrs, which is
     * 2130903106, the value of AttrRes.appWidgetInnerRadius. The index and the array position must
     * change together. If the array is reordered and this value is not renumbered, the read
     * quietly returns another attribute's value, with no error.
     */
    public static int AppWidgetAttrs_appWidgetInnerRadius /* Inspection: Can be final */= 0;
    public static int AppWidgetAttrs_appWidgetPadding /* Inspection: Can be final */= 1;
    public static int AppWidgetAttrs_appWidgetRadius /* Inspection: Can be final */= 2;
    /**
     * Index 0 of IconPreferenceScreen, whose only element is 2130903656, the same value as
     * AttrRes.icon. It has nothing to do with IdRes.icon, which is a view ID.
     */
    public static int IconPreferenceScreen_icon /* Inspection: Can be final */= 0;
    /**
     * Index 0 of ItemSpeed, whose only element is R.attr.speedText, the same value as AttrRes.speedText.
     */
    public static int ItemSpeed_speedText /* Inspection: Can be final */= 0;
    /**
     * Index 0 of MaterialActivityChooser, whose only element is 2130903853, the same value as
     * AttrRes.mac_activityItemSpanCount.
     */
    public static int MaterialActivityChooser_mac_activityItemSpanCount /* Inspection: Can be final */= 0;
    public static int StaggeredGridView_column_count /* Inspection: Can be final */= 0;
    public static int StaggeredGridView_column_count_landscape /* Inspection: Can be final */= 1;
    public static int StaggeredGridView_column_count_portrait /* Inspection: Can be final */= 2;
    public static int StaggeredGridView_grid_paddingBottom /* Inspection: Can be final */= 3;
    public static int StaggeredGridView_grid_paddingLeft /* Inspection: Can be final */= 4;
    public static int StaggeredGridView_grid_paddingRight /* Inspection: Can be final */= 5;
    public static int StaggeredGridView_grid_paddingTop /* Inspection: Can be final */= 6;
    /**
     * Index 7 is the last slot of the eight-element StaggeredGridView array. Valid TypedArray
     * indexes for it are 0 to 7, and 8 is out of range.
     */
    public static int StaggeredGridView_item_margin /* Inspection: Can be final */= 7;
    /**
     * Each styleable array lists attribute IDs taken from AttrRes, and the index constants above
     * name positions in it. In AppWidgetAttrs, 2130903106, 2130903107 and 2130903108 sit at
     * indexes 0, 1 and 2, matching AppWidgetAttrs_appWidgetInnerRadius, _appWidgetPadding and
     * _appWidgetRadius. Adding an attribute in the middle shifts every later position by one, so
     * every later index constant has to move with it.
     */
    public static int[] AppWidgetAttrs /* Inspection: Can be final */= new int[] {2130903106, 2130903107, 2130903108};
    public static int[] IconPreferenceScreen /* Inspection: Can be final */= new int[] {2130903656};
    public static int[] ItemSpeed /* Inspection: Can be final */= new int[] {R.attr.speedText};
    public static int[] MaterialActivityChooser /* Inspection: Can be final */= new int[] {2130903853};
    /**
     * The eight elements line up with StaggeredGridView_column_count = 0 through
     * StaggeredGridView_item_margin = 7. In order they are 0 column_count 2130903369, 1
     * column_count_landscape 2130903370, 2 column_count_portrait 2130903371, 3 grid_paddingBottom
     * 2130903620, 4 grid_paddingLeft 2130903621, 5 grid_paddingRight 2130903622, 6 grid_paddingTop
     * 2130903623 and 7 item_margin 2130903722. The order is ascending by ID, not grouped by
     * meaning, which is why the bottom padding comes before the top padding.
     */
    public static int[] StaggeredGridView /* Inspection: Can be final */= new int[] {2130903369, 2130903370, 2130903371,
            2130903620, 2130903621, 2130903622, 2130903623, 2130903722};

    private StyleableRes() {  }
  }
  /**
   * XML resources, type byte 0x17. ga_tracker_config = 2132017154 = 0x7F170002. Resources.getXml
   * returns an XmlResourceParser over the compiled file, and the caller closes it when done.
   */
  public static final class XmlRes {
    public static int ga_tracker_config /* Inspection: Can be final */= 2132017154;
    public static int latest_widget_info /* Inspection: Can be final */= 2132017157;
    public static int network_security_config /* Inspection: Can be final */= 2132017158;
    public static int preferences_main /* Inspection: Can be final */= 2132017159;
    public static int preferences_quality /* Inspection: Can be final */= 2132017160;
    public static int ranking_widget_info /* Inspection: Can be final */= 2132017161;
    public static int remote_config_defaults /* Inspection: Can be final */= 2132017162;

    private XmlRes() {  }
  }
}
