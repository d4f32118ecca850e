/*
 * Holds the integer resource identifiers of the player library, split by resource kind into ten
 * nested holder classes: bool, color, drawable, font, view, layout, plurals, raw, string and
 * style. There is no logic, only public static int fields that callers read by their qualified
 * name, such as ColorIds.bc_white. The group must be part of that name, because several names
 * repeat across groups with different numbers. Each holder is its own class, so its fields are set
 * up the first time that holder is touched, independent of the others.
 */
package jp.co.zenneno.videoplayerlib;

/**
 * Generated resource identifiers of this library, grouped by resource type.
 */
public final class ResourceIds {
    /**
     * The private constructor keeps the outer class from being instantiated, so it serves only as
     * a namespace for the nested holders; every nested holder below repeats the same pattern with
     * its own private constructor.
     */
    private ResourceIds() { }

    /**
     * Holds the single boolean resource id. Like every field in this class it is public, static
     * and not final, so it is not a constant expression. It cannot appear as a case label in a
     * switch, callers read its value at run time instead of having it inlined, and any assignment
     * to it is seen by every later reader.
     */
    public static final class BoolIds {
        /**
         * Only the id is stored here; the true or false value that the resource carries is not
         * part of this class and has to be looked up through the id.
         */
        public static int isTablet = 2130968582;

        private BoolIds() { }
    }

    /**
     * Color ids, listed alphabetically with their numbers rising in the same order. The numbers
     * are not contiguous: bc_progress at 2131034164 follows bc_end_screen_overlay_gradient_start
     * at 2131034162, a step of two rather than one. No id should therefore be computed by adding
     * an offset to a neighbour.
     */
    public static final class ColorIds {
        /**
         * bc_ad_progress also names a drawable, with 2131034152 here against 2131165326 in
         * DrawableIds, so the color id and the drawable id of the same name cannot be swapped for
         * each other.
         */
        public static int bc_ad_progress = 2131034152;
        public static int bc_black = 2131034153;
        public static int bc_circular_progress_back = 2131034154;
        public static int bc_circular_progress_fill = 2131034155;
        public static int bc_circular_progress_front = 2131034156;
        public static int bc_clear = 2131034157;
        public static int bc_controller_background = 2131034158;
        public static int bc_controller_bar = 2131034159;
        public static int bc_end_screen_overlay = 2131034160;
        public static int bc_end_screen_overlay_gradient_end = 2131034161;
        public static int bc_end_screen_overlay_gradient_start = 2131034162;
        /**
         * bc_progress and bc_thumb below each share a name with a DrawableIds entry, just as
         * bc_ad_progress does, and in each case the two numbers differ.
         */
        public static int bc_progress = 2131034164;
        public static int bc_progress_background = 2131034165;
        public static int bc_reaction_title = 2131034166;
        public static int bc_seekmark = 2131034167;
        public static int bc_thumb = 2131034171;
        public static int bc_tool_bar = 2131034172;
        public static int bc_up_next_background = 2131034174;
        public static int bc_white = 2131034175;
        public static int bc_ws_bg = 2131034176;
        public static int bg_star = 2131034184;
        public static int color_gray_star = 2131034255;
        public static int color_overview_text = 2131034261;
        public static int color_scale = 2131034273;
        public static int color_tooltip_setting = 2131034288;
        public static int color_tooltip_setting_normal = 2131034289;
        /**
         * white and yellow come last in both alphabetical and numeric order. Their numbers,
         * 2131035103 and 2131035106, sit far above color_tooltip_setting_normal at 2131034289,
         * another case where neighbouring names do not have neighbouring numbers.
         */
        public static int white = 2131035103;
        public static int yellow = 2131035106;

        private ColorIds() { }
    }

    /**
     * Drawable ids, the largest group in the class. Several images come as families under one
     * prefix. Each member of a family, such as a plain and an _on variant, has its own id rather
     * than sharing one id with a state flag, so code that switches between states must switch
     * between fields.
     */
    public static final class DrawableIds {
        public static int bc_ad_progress = 2131165326;
        public static int bc_back_btn = 2131165327;
        public static int bc_circular_progress = 2131165328;
        public static int bc_close_btn = 2131165329;
        public static int bc_endscreen_cancel_btn = 2131165330;
        public static int bc_fwd_btn = 2131165331;
        public static int bc_progress = 2131165332;
        public static int bc_recommend_btn = 2131165333;
        public static int bc_rwd_btn = 2131165334;
        public static int bc_screen_large_btn = 2131165335;
        public static int bc_screen_small_btn = 2131165336;
        public static int bc_thumb = 2131165337;
        public static int bc_thumbnail_border = 2131165338;
        public static int bc_thumbnail_overlay = 2131165339;
        public static int bc_thumbnail_overlay_gradient = 2131165340;
        public static int bg_border_speed_controller_center = 2131165345;
        public static int bg_border_speed_controller_left = 2131165346;
        public static int bg_border_speed_controller_press_center = 2131165347;
        public static int bg_border_speed_controller_press_left = 2131165348;
        public static int bg_border_speed_controller_press_right = 2131165349;
        public static int bg_border_speed_controller_right = 2131165350;
        public static int bg_cta_black = 2131165359;
        public static int bg_favorite = 2131165362;
        public static int bg_inform_vertical = 2131165366;
        public static int bg_rating = 2131165382;
        public static int bg_setting_speed = 2131165386;
        public static int bg_tooltip_setting = 2131165395;
        /**
         * The btn_qulity_* and yoko_btn_qulity_* entries come in pairs with and without an _on
         * suffix, six ids per prefix across auto, low and save. The watching_btn_qulity_* set
         * further down has only three, with no _on variants.
         */
        public static int btn_qulity_auto = 2131165422;
        public static int btn_qulity_auto_on = 2131165423;
        public static int btn_qulity_low = 2131165424;
        public static int btn_qulity_low_on = 2131165425;
        public static int btn_qulity_save = 2131165426;
        public static int btn_qulity_save_on = 2131165427;
        public static int btn_setting = 2131165432;
        public static int circle_help = 2131165437;
        public static int circle_pause = 2131165438;
        public static int circle_play = 2131165439;
        public static int circle_play_has_bg = 2131165440;
        public static int emojis_collapsed = 2131165482;
        public static int endscreen_btn_cancel = 2131165483;
        public static int endscreen_close = 2131165484;
        public static int episode_item_border_bg = 2131165486;
        public static int fast_forward = 2131165490;
        public static int ic_announcement_gray = 2131165508;
        public static int ic_arrow_drop_down_white = 2131165512;
        public static int ic_arrow_drop_up = 2131165513;
        public static int ic_close_dark = 2131165550;
        public static int ic_close_inform_popup = 2131165551;
        public static int ic_live_off = 2131165566;
        public static int ic_play_fast_forward_play = 2131165581;
        public static int ic_play_triangle = 2131165582;
        public static int ic_play_triangle_bg = 2131165583;
        public static int ic_settings = 2131165592;
        public static int ic_share = 2131165593;
        public static int icon_reactions = 2131165615;
        /**
         * loading here is a drawable. RawIds holds another loading with a different number,
         * 2131755019 against 2131165631, so the group qualifier decides which resource a reader
         * gets.
         */
        public static int loading = 2131165631;
        public static int place_holder = 2131165759;
        public static int play_btn_close = 2131165761;
        public static int progress_icon = 2131165767;
        public static int reaction_background = 2131165784;
        public static int reaction_collapse_btn = 2131165785;
        public static int reaction_love = 2131165787;
        public static int reaction_sad = 2131165788;
        public static int reaction_surprised = 2131165789;
        public static int scale_border = 2131165793;
        public static int scale_default_border = 2131165794;
        public static int star = 2131165822;
        public static int watching_btn_back = 2131165872;
        public static int watching_btn_blank = 2131165873;
        public static int watching_btn_close = 2131165874;
        /**
         * watching_btn_next_10 and watching_btn_pre_10 are consecutive numbers, 2131165875 and
         * 2131165876, but like every neighbouring pair here they are separate ids, not one id plus
         * an offset.
         */
        public static int watching_btn_next_10 = 2131165875;
        public static int watching_btn_pre_10 = 2131165876;
        public static int watching_btn_qulity_auto = 2131165877;
        public static int watching_btn_qulity_low = 2131165878;
        public static int watching_btn_qulity_save = 2131165879;
        public static int watching_icon_largeview = 2131165880;
        public static int watching_icon_recommand = 2131165881;
        public static int watching_icon_share = 2131165882;
        public static int watching_icon_smallview = 2131165883;
        public static int watching_timeline_pointer = 2131165884;
        public static int yoko_btn_qulity_auto = 2131165891;
        public static int yoko_btn_qulity_auto_on = 2131165892;
        public static int yoko_btn_qulity_low = 2131165893;
        public static int yoko_btn_qulity_low_on = 2131165894;
        public static int yoko_btn_qulity_save = 2131165895;
        public static int yoko_btn_qulity_save_on = 2131165896;

        private DrawableIds() { }
    }

    /**
     * Font ids for six weights of one family, numbered consecutively from 2131230720 to
     * 2131230725. They run in the order black, bold, light, medium, regular, thin, which is
     * alphabetical rather than ordered by weight, so a numeric range over these ids does not step
     * through the weights from light to heavy.
     */
    public static final class FontIds {
        public static int notosansjp_black = 2131230720;
        public static int notosansjp_bold = 2131230721;
        public static int notosansjp_light = 2131230722;
        public static int notosansjp_medium = 2131230723;
        public static int notosansjp_regular = 2131230724;
        public static int notosansjp_thin = 2131230725;

        private FontIds() { }
    }

    /**
     * View ids, each naming one element inside a layout. Many controls appear as sets of variants
     * whose names differ only by an _on or _off state and a _land or _port suffix. Each variant is
     * a separate id, so code that shows or hides one variant must address it by its own field.
     */
    public static final class ViewIds {
        public static int ad_frame = 2131296340;
        public static int ad_layout = 2131296341;
        public static int appCompatTextView = 2131296366;
        public static int aspect_layout = 2131296375;
        /**
         * bc_ad_controller also exists in LayoutIds, with 2131492910 instead of 2131296392 here.
         * The view id names an element and the layout id names a whole layout resource; they are
         * different kinds with different numbers, so one cannot stand in for the other.
         */
        public static int bc_ad_controller = 2131296392;
        public static int bc_ad_text = 2131296393;
        public static int bc_ads_tap_layout = 2131296394;
        public static int bc_auto_button_off_land = 2131296395;
        public static int bc_auto_button_on_land = 2131296396;
        public static int bc_auto_button_on_port = 2131296397;
        public static int bc_back_button = 2131296398;
        public static int bc_back_button_layout = 2131296399;
        public static int bc_bottom_layout = 2131296400;
        public static int bc_cancel_button_layout = 2131296401;
        public static int bc_close_button = 2131296402;
        public static int bc_close_button_layout = 2131296403;
        public static int bc_close_button_layout_land = 2131296404;
        public static int bc_close_button_layout_port = 2131296405;
        public static int bc_container_layout = 2131296406;
        public static int bc_controller_layout = 2131296407;
        public static int bc_countdown_text_view = 2131296408;
        public static int bc_duration_text = 2131296409;
        public static int bc_eco_button_off_land = 2131296410;
        public static int bc_eco_button_on_land = 2131296411;
        public static int bc_end_screen_controller = 2131296412;
        public static int bc_episode_title_text_view = 2131296413;
        public static int bc_episode_title_text_view_land = 2131296414;
        public static int bc_fastforward_button = 2131296415;
        public static int bc_hint_text_view = 2131296417;
        public static int bc_inline_setting_button = 2131296418;
        public static int bc_inline_speed_button = 2131296419;
        public static int bc_inline_speed_text = 2131296420;
        public static int bc_label_text_view_land = 2131296421;
        public static int bc_label_text_view_port = 2131296422;
        public static int bc_loading_view = 2131296424;
        public static int bc_low_button_off_land = 2131296425;
        public static int bc_low_button_on_land = 2131296426;
        public static int bc_low_button_on_port = 2131296427;
        public static int bc_middle_button_on_port = 2131296428;
        public static int bc_normal_button = 2131296429;
        public static int bc_pause_button = 2131296430;
        public static int bc_playback_button = 2131296431;
        public static int bc_playback_layout = 2131296432;
        public static int bc_program_title_text_view = 2131296433;
        public static int bc_program_title_text_view_land = 2131296434;
        public static int bc_progress_bar = 2131296435;
        public static int bc_progress_bar_animation = 2131296436;
        public static int bc_progress_text = 2131296437;
        public static int bc_quality_controller = 2131296438;
        public static int bc_quality_layout = 2131296439;
        public static int bc_quality_layout_land = 2131296440;
        public static int bc_quality_layout_port = 2131296441;
        public static int bc_reaction_controller = 2131296444;
        public static int bc_recommend_button = 2131296445;
        public static int bc_recommend_button_layout = 2131296446;
        public static int bc_recommendation_container_layout = 2131296447;
        public static int bc_recommendation_layout1 = 2131296448;
        public static int bc_recommendation_layout2 = 2131296449;
        public static int bc_recommendation_layout3 = 2131296450;
        public static int bc_resume_button = 2131296451;
        public static int bc_rewind_button = 2131296452;
        public static int bc_screen_large_button = 2131296453;
        public static int bc_screen_large_button_layout = 2131296454;
        public static int bc_screen_layout = 2131296455;
        public static int bc_screen_small_button = 2131296456;
        public static int bc_screen_small_button_layout = 2131296457;
        public static int bc_seal_layout = 2131296458;
        public static int bc_seek_bar = 2131296459;
        public static int bc_setting_button = 2131296460;
        public static int bc_share_button = 2131296461;
        public static int bc_share_button_layout = 2131296462;
        /**
         * The speed buttons come in three sets, 10, 13 and 17. Each set has four ids, off or on
         * crossed with _land or _port, for twelve in all, and they run consecutively from
         * 2131296463 to 2131296474.
         */
        public static int bc_speed10_button_off_land = 2131296463;
        public static int bc_speed10_button_off_port = 2131296464;
        public static int bc_speed10_button_on_land = 2131296465;
        public static int bc_speed10_button_on_port = 2131296466;
        public static int bc_speed13_button_off_land = 2131296467;
        public static int bc_speed13_button_off_port = 2131296468;
        public static int bc_speed13_button_on_land = 2131296469;
        public static int bc_speed13_button_on_port = 2131296470;
        public static int bc_speed17_button_off_land = 2131296471;
        public static int bc_speed17_button_off_port = 2131296472;
        public static int bc_speed17_button_on_land = 2131296473;
        public static int bc_speed17_button_on_port = 2131296474;
        public static int bc_speed_button = 2131296475;
        public static int bc_speed_controller = 2131296476;
        public static int bc_speed_layout = 2131296477;
        public static int bc_speed_layout_land = 2131296478;
        public static int bc_speed_layout_port = 2131296479;
        public static int bc_speed_text = 2131296480;
        public static int bc_thumbnail_image_view = 2131296483;
        public static int bc_thumbnail_image_view_land = 2131296484;
        public static int bc_thumbnail_image_view_port = 2131296485;
        public static int bc_thumbnail_overlay = 2131296486;
        public static int bc_title_text_view = 2131296487;
        public static int bc_title_text_view_port = 2131296488;
        public static int bc_top_layout = 2131296489;
        public static int bc_up_next_controller = 2131296491;
        public static int bc_up_next_layout_land = 2131296492;
        public static int bc_up_next_layout_port = 2131296493;
        public static int bc_video_controller = 2131296494;
        /**
         * From here the bc_-prefixed entries give way to unprefixed ones, and the numbers keep
         * rising with the alphabetical order. For example circleClipTapView at 2131296584 sits
         * well above bc_video_controller at 2131296494.
         */
        public static int circleClipTapView = 2131296584;
        public static int close_reaction_btn = 2131296594;
        public static int current_episode_title = 2131296630;
        public static int emojis_count = 2131296690;
        public static int emojis_layout = 2131296691;
        public static int episode_list_title = 2131296699;
        public static int ic_play = 2131296794;
        public static int icon_1 = 2131296798;
        public static int icon_2 = 2131296799;
        public static int icon_3 = 2131296800;
        public static int image_card_next_episode = 2131296822;
        public static int img_arrow = 2131296835;
        public static int img_arrow_up = 2131296837;
        public static int img_emojis = 2131296844;
        public static int img_love = 2131296851;
        public static int img_next_episode = 2131296855;
        public static int img_sad = 2131296865;
        public static int img_surprised = 2131296869;
        public static int inline_setting_button_layout = 2131296881;
        public static int inline_setting_controller_layout = 2131296882;
        public static int inline_speed_button_layout = 2131296883;
        public static int layout_tooltip_setting = 2131296956;
        public static int player_next_episode_layout = 2131297196;
        public static int player_next_episode_left_layout = 2131297197;
        public static int player_next_episode_right_layout = 2131297199;
        public static int rating_bar = 2131297238;
        public static int rating_popup = 2131297243;
        public static int rating_title = 2131297246;
        public static int rating_view = 2131297247;
        public static int root_constraint_layout = 2131297298;
        public static int seconds_view = 2131297328;
        public static int setting_button_layout = 2131297339;
        public static int speed_button_layout = 2131297378;
        /**
         * star1 to star5 are five consecutive ids, 2131297393 through 2131297397, in the same
         * order as their numeric suffixes.
         */
        public static int star1 = 2131297393;
        public static int star2 = 2131297394;
        public static int star3 = 2131297395;
        public static int star4 = 2131297396;
        public static int star5 = 2131297397;
        public static int subtitle_view = 2131297416;
        public static int surface_view = 2131297419;
        public static int textView = 2131297448;
        public static int thumbnail_seek = 2131297475;
        public static int thumbnail_video = 2131297476;
        public static int thumbnail_video_layout = 2131297477;
        public static int triangle_container = 2131297520;
        public static int tv_ad_id = 2131297529;
        public static int tv_episode_title = 2131297550;
        public static int tv_indicate_ad = 2131297567;
        public static int tv_learn_more = 2131297570;
        public static int tv_program_title = 2131297588;
        public static int tv_scale = 2131297592;
        public static int tv_scale_default = 2131297593;
        public static int tv_scale_setting = 2131297594;
        public static int tv_scale_setting_inline = 2131297595;
        public static int tv_seconds = 2131297596;
        public static int tv_thanks = 2131297605;
        public static int tv_timer = 2131297607;
        public static int tv_timer_seek = 2131297608;
        public static int tv_tooltip_setting = 2131297610;
        public static int txt_love_count = 2131297629;
        public static int txt_sad_count = 2131297639;
        public static int txt_surprised_count = 2131297640;
        public static int video_layout = 2131297650;

        private ViewIds() { }
    }

    /**
     * Layout ids. Several names here, such as bc_video_controller, bc_loading_view and
     * seconds_view, also appear in ViewIds with different numbers. For example, seconds_view is
     * 2131493212 here and 2131297328 in ViewIds, so the group decides whether a reader gets the
     * layout or the element.
     */
    public static final class LayoutIds {
        /**
         * The nine bc_-prefixed layouts occupy 2131492910 to 2131492919 with one number skipped,
         * 2131492916, between bc_resume_controller and bc_speed_controller.
         */
        public static int bc_ad_controller = 2131492910;
        public static int bc_end_screen_controller = 2131492911;
        public static int bc_loading_view = 2131492912;
        public static int bc_quality_controller = 2131492913;
        public static int bc_recommendation_layout = 2131492914;
        public static int bc_resume_controller = 2131492915;
        public static int bc_speed_controller = 2131492917;
        public static int bc_up_next_controller = 2131492918;
        public static int bc_video_controller = 2131492919;
        public static int overlay = 2131493180;
        public static int reaction_controller = 2131493208;
        public static int seconds_view = 2131493212;
        public static int star_rating_layout = 2131493220;
        public static int streaks_bc_video_player_fragment = 2131493231;

        private LayoutIds() { }
    }

    /**
     * Plurals ids, kept apart from strings. Only the id is stored here; the wording and the choice
     * of form by count belong to the resource itself, not to this class.
     */
    public static final class PluralsIds {
        /**
         * The two plurals ids are consecutive, 2131689473 and 2131689474.
         * ssai_message_ad_break_duration_countdown differs in name and number from
         * tools_ssai_message_ad_break_duration_countdown in StringIds, 2131821192, so the two are
         * separate resources.
         */
        public static int quick_seek_x_second = 2131689473;
        public static int ssai_message_ad_break_duration_countdown = 2131689474;

        private PluralsIds() { }
    }

    /**
     * Raw ids; the one entry below shares its name with DrawableIds.loading but not its number.
     */
    public static final class RawIds {
        public static int loading = 2131755019;

        private RawIds() { }
    }

    /**
     * String ids, alphabetical with rising numbers. The bc_speed_10_text, bc_speed_13_text and
     * bc_speed_17_text entries run consecutively from 2131820619 to 2131820621 and match the three
     * speed sets in ViewIds by name. Matching by name does not tie them together in code; each
     * must be read from its own field.
     */
    public static final class StringIds {
        public static int app_name = 2131820590;
        public static int bc_ad_text = 2131820604;
        public static int bc_content_description = 2131820605;
        public static int bc_countdown_sample_text = 2131820606;
        public static int bc_dialog_ok_button = 2131820607;
        public static int bc_end_screen_next_episode_title_text = 2131820608;
        public static int bc_end_screen_title_text = 2131820609;
        public static int bc_normal_play_text = 2131820610;
        public static int bc_player_next_episode_title = 2131820611;
        public static int bc_quality_auto_text = 2131820612;
        public static int bc_quality_high_text = 2131820613;
        public static int bc_quality_low_text = 2131820614;
        public static int bc_quality_middle_text = 2131820615;
        public static int bc_quality_title_text = 2131820616;
        public static int bc_resume_play_text = 2131820617;
        public static int bc_settings = 2131820618;
        public static int bc_speed_10_text = 2131820619;
        public static int bc_speed_13_text = 2131820620;
        public static int bc_speed_17_text = 2131820621;
        public static int bc_speed_title_text = 2131820622;
        public static int bc_time_sample_text = 2131820623;
        public static int bc_title_sample_text = 2131820624;
        public static int bc_up_next_next_episode_title_text = 2131820625;
        public static int bc_up_next_title_text = 2131820626;
        public static int not_japan = 2131820955;
        public static int rating_confirm = 2131821047;
        public static int rating_thanks = 2131821054;
        public static int streak_ssai_message_learn_more = 2131821163;
        public static int tools_ssai_message_ad_break_duration_countdown = 2131821192;
        /**
         * The txt_speed_* ids rise in the same order as their names but skip one number between
         * txt_speed_1_0 at 2131821215 and txt_speed_1_25 at 2131821217. Their positions therefore
         * cannot be derived from txt_speed_0_25 plus an index.
         */
        public static int txt_speed_0_25 = 2131821212;
        public static int txt_speed_0_5 = 2131821213;
        public static int txt_speed_0_75 = 2131821214;
        public static int txt_speed_1_0 = 2131821215;
        public static int txt_speed_1_25 = 2131821217;
        public static int txt_speed_1_5 = 2131821218;
        public static int txt_speed_2_0 = 2131821219;

        private StringIds() { }
    }

    /**
     * Style ids for four seek bar styles. In this alphabetical list the two BCBase entries sit
     * between BCAdSeekBar and BCSeekBar, and the four numbers run consecutively from 2131886095 to
     * 2131886098.
     */
    public static final class StyleIds {
        /**
         * Like every group above, the style numbers lie above those of the groups before them.
         * Across this class the ranges climb from BoolIds at 2130968582 to StyleIds at 2131886098
         * without overlapping.
         */
        public static int BCAdSeekBar = 2131886095;
        public static int BCBaseAdSeekBar = 2131886096;
        public static int BCBaseSeekBar = 2131886097;
        public static int BCSeekBar = 2131886098;

        private StyleIds() { }
    }

}
