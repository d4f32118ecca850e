/*
 * Re-exports the resource identifiers from the generated R class through one holder class, split
 * into nested classes by resource kind: animations, attributes, booleans, colors, dimensions,
 * drawables, view ids, layouts, strings, styleables and styles. Each nested class copies its R
 * constants into its own static fields when that nested class is first initialized. After that, a
 * read such as ResourceIds.Colors.str_loading_color gives the same int as
 * R.color.str_loading_color. None of the fields is final, so any code can assign a new value, and
 * later readers see the new value. Styleables pairs attribute-id arrays with index fields whose
 * numbers must match positions in those arrays.
 */
package jp.melrovio.streaksplayer;

/**
 * The class is final and its only constructor is private, so it cannot be subclassed or
 * instantiated. Its only use is as a namespace for the static fields of its nested classes.
 */
public final class ResourceIds {
	/**
	 * This private constructor blocks instantiation from outside the class. Every nested class
	 * repeats the same pattern.
	 */
	private ResourceIds() {
	}

	/**
	 * Holds the ids of four slide animations, one per direction and phase. Each field is set from
	 * R.anim once, when this nested class is first initialized.
	 */
	public static final class Animations {
		private Animations() {
		}

		/**
		 * This value is an animation resource id, not an Animation object. A caller resolves it,
		 * for example through AnimationUtils.loadAnimation with a Context.
		 */
		public static int slide_in_left = R.anim.slide_in_left;
		public static int slide_in_right = R.anim.slide_in_right;
		public static int slide_out_left = R.anim.slide_out_left;
		public static int slide_out_right = R.anim.slide_out_right;
	}

	/**
	 * Holds the ids of the custom view attributes. The same R.attr ids appear, in the same order,
	 * inside Styleables.STRPlayerView. Changing one list without the other breaks attribute lookup
	 * by index.
	 */
	public static final class Attributes {
		private Attributes() {
		}

		/**
		 * This is only the attribute's id. The value a layout sets for it is read from a
		 * TypedArray, through the index fields in Styleables.
		 */
		public static int enable_setting = R.attr.enable_setting;
		public static int fastforward_millis = R.attr.fastforward_millis;
		public static int has_next = R.attr.has_next;
		public static int has_prev = R.attr.has_prev;
		public static int poster_drawable = R.attr.poster_drawable;
		public static int resize_mode = R.attr.resize_mode;
		public static int rewind_millis = R.attr.rewind_millis;
		public static int show_buffered_bar = R.attr.show_buffered_bar;
		public static int show_controller_time_out_millis = R.attr.show_controller_time_out_millis;
		public static int show_fullscreen_icon = R.attr.show_fullscreen_icon;
		public static int show_loading_bar = R.attr.show_loading_bar;
		public static int show_poster = R.attr.show_poster;
		/**
		 * This is the last of the thirteen attribute ids here. It matches the thirteenth array
		 * entry, index 12, in Styleables.STRPlayerView.
		 */
		public static int use_parts = R.attr.use_parts;
	}

	/**
	 * Holds a single boolean resource id. The field stores the id, not the boolean, so the real
	 * true or false has to be read with Resources.getBoolean. That value can differ by device
	 * configuration.
	 */
	public static final class Bools {
		private Bools() {
		}

		/**
		 * Reading this field alone does not tell whether the device is a tablet; it is only the
		 * key passed to Resources.getBoolean.
		 */
		public static int is_tablet = R.bool.is_tablet;
	}

	/**
	 * Holds color resource ids. These are not ARGB values, so passing one where a color int is
	 * expected gives a wrong color rather than an error. Resolve each with Resources.getColor or
	 * ContextCompat.getColor first.
	 */
	public static final class Colors {
		private Colors() {
		}

		/**
		 * This and the other fields below are ids under R.color, copied unchanged.
		 */
		public static int str_ad_skip_focus_color = R.color.str_ad_skip_focus_color;
		public static int str_ad_view_background_color = R.color.str_ad_view_background_color;
		public static int str_ad_view_text_color = R.color.str_ad_view_text_color;
		public static int str_ctr_button_focus = R.color.str_ctr_button_focus;
		public static int str_ctr_progress_txt = R.color.str_ctr_progress_txt;
		public static int str_ctr_unable_icon_tint = R.color.str_ctr_unable_icon_tint;
		public static int str_loading_color = R.color.str_loading_color;
		public static int str_player_background = R.color.str_player_background;
		public static int str_player_message_color = R.color.str_player_message_color;
		public static int str_player_shutter = R.color.str_player_shutter;
		public static int str_seek_bar_background = R.color.str_seek_bar_background;
		public static int str_seek_bar_progress = R.color.str_seek_bar_progress;
		public static int str_seek_bar_secondary_progress = R.color.str_seek_bar_secondary_progress;
		public static int str_seek_bar_thumb = R.color.str_seek_bar_thumb;
		public static int str_seek_bar_thumb_selected = R.color.str_seek_bar_thumb_selected;
		public static int str_setting_background = R.color.str_setting_background;
		public static int str_setting_button_focus = R.color.str_setting_button_focus;
	}

	/**
	 * Holds dimension resource ids. Resources.getDimensionPixelSize or getDimension turns each
	 * into pixels for the current screen density. Using the raw id as a size in pixels gives
	 * meaningless layout numbers.
	 */
	public static final class Dimensions {
		private Dimensions() {
		}

		/**
		 * Like every field in this class, this holds an id and has no unit; any unit belongs to
		 * the resource value it points to.
		 */
		public static int str_ad_click_through_max_height = R.dimen.str_ad_click_through_max_height;
		public static int str_ad_side_padding = R.dimen.str_ad_side_padding;
		public static int str_ad_skip_focus_width = R.dimen.str_ad_skip_focus_width;
		public static int str_ad_top_padding = R.dimen.str_ad_top_padding;
		public static int str_ctr_player_icon_padding = R.dimen.str_ctr_player_icon_padding;
		public static int str_ctr_player_icon_size = R.dimen.str_ctr_player_icon_size;
		public static int str_ctr_player_setting_item_height = R.dimen.str_ctr_player_setting_item_height;
		public static int str_ctr_player_setting_item_margin = R.dimen.str_ctr_player_setting_item_margin;
		public static int str_ctr_player_setting_item_text_size = R.dimen.str_ctr_player_setting_item_text_size;
		public static int str_ctr_player_setting_list_padding = R.dimen.str_ctr_player_setting_list_padding;
		public static int str_ctr_player_setting_phone_icon_padding = R.dimen.str_ctr_player_setting_phone_icon_padding;
		public static int str_ctr_player_setting_phone_icon_size = R.dimen.str_ctr_player_setting_phone_icon_size;
		public static int str_ctr_player_setting_phone_title_height = R.dimen.str_ctr_player_setting_phone_title_height;
		public static int str_ctr_player_setting_phone_title_text_size = R.dimen.str_ctr_player_setting_phone_title_text_size;
		public static int str_ctr_player_setting_title_tv_bottom_padding = R.dimen.str_ctr_player_setting_title_tv_bottom_padding;
		public static int str_ctr_player_setting_tv_title_height = R.dimen.str_ctr_player_setting_tv_title_height;
		public static int str_ctr_player_setting_tv_title_text_size = R.dimen.str_ctr_player_setting_tv_title_text_size;
		public static int str_ctr_progress_padding = R.dimen.str_ctr_progress_padding;
		public static int str_ctr_tool_icon_padding = R.dimen.str_ctr_tool_icon_padding;
		public static int str_ctr_tool_icon_size = R.dimen.str_ctr_tool_icon_size;
		public static int str_seek_bar_progress_bottom_padding = R.dimen.str_seek_bar_progress_bottom_padding;
		public static int str_seek_bar_progress_height = R.dimen.str_seek_bar_progress_height;
		public static int str_seek_bar_progress_top_padding = R.dimen.str_seek_bar_progress_top_padding;
		public static int str_seek_bar_thumb_size = R.dimen.str_seek_bar_thumb_size;
		public static int streaks_text_subtitle_offset = R.dimen.streaks_text_subtitle_offset;
	}

	/**
	 * Holds drawable resource ids. These include notification icons, player control icons, seek
	 * bar parts and button backgrounds. Each has to be resolved to a Drawable, for example with
	 * ContextCompat.getDrawable, or passed straight to an API that takes a resource id.
	 */
	public static final class Drawables {
		private Drawables() {
		}

		/**
		 * Notification builders take a drawable id like this one directly, so it can be used
		 * without resolving it first.
		 */
		public static int notification_fast_forward = R.drawable.notification_fast_forward;
		public static int notification_next = R.drawable.notification_next;
		public static int notification_pause = R.drawable.notification_pause;
		public static int notification_play = R.drawable.notification_play;
		public static int notification_previous = R.drawable.notification_previous;
		public static int notification_rewind = R.drawable.notification_rewind;
		public static int notification_small_icon = R.drawable.notification_small_icon;
		public static int notification_stop = R.drawable.notification_stop;
		public static int str_ad_click_through_default_image = R.drawable.str_ad_click_through_default_image;
		public static int str_ctr_button_background = R.drawable.str_ctr_button_background;
		public static int str_ctr_close_icon = R.drawable.str_ctr_close_icon;
		public static int str_ctr_default_to_full_screen = R.drawable.str_ctr_default_to_full_screen;
		public static int str_ctr_fast_forward_icon = R.drawable.str_ctr_fast_forward_icon;
		public static int str_ctr_full_screen_to_default = R.drawable.str_ctr_full_screen_to_default;
		public static int str_ctr_next_icon = R.drawable.str_ctr_next_icon;
		public static int str_ctr_pause_icon = R.drawable.str_ctr_pause_icon;
		public static int str_ctr_play_icon = R.drawable.str_ctr_play_icon;
		public static int str_ctr_prev_icon = R.drawable.str_ctr_prev_icon;
		public static int str_ctr_reload_icon = R.drawable.str_ctr_reload_icon;
		public static int str_ctr_rewind_icon = R.drawable.str_ctr_rewind_icon;
		public static int str_ctr_settings_icon = R.drawable.str_ctr_settings_icon;
		public static int str_player_setting_arrow = R.drawable.str_player_setting_arrow;
		public static int str_player_setting_arrow_icon = R.drawable.str_player_setting_arrow_icon;
		public static int str_player_setting_close = R.drawable.str_player_setting_close;
		public static int str_player_setting_close_icon = R.drawable.str_player_setting_close_icon;
		public static int str_seekbar = R.drawable.str_seekbar;
		public static int str_seekbar_thumb = R.drawable.str_seekbar_thumb;
		public static int str_seekbar_thumb_default = R.drawable.str_seekbar_thumb_default;
		public static int str_seekbar_thumb_focused = R.drawable.str_seekbar_thumb_focused;
		public static int str_setting_button_background = R.drawable.str_setting_button_background;
	}

	/**
	 * Holds ids from R.id. View lookups such as findViewById use them, and so does any other code
	 * that keys on an R.id value. A lookup returns null when the inflated layout has no view with
	 * that id.
	 */
	public static final class Ids {
		private Ids() {
		}

		public static int ad_layout = R.id.ad_layout;
		public static int ad_overlay = R.id.ad_overlay;
		public static int arrow = R.id.arrow;
		public static int close = R.id.close;
		public static int close_button = R.id.close_button;
		public static int controller_view = R.id.controller_view;
		public static int default_to_full_screen = R.id.default_to_full_screen;
		public static int duration_view = R.id.duration_view;
		/**
		 * Each field is a plain copy of the R.id constant with the same name, so the two can be
		 * compared with == at runtime.
		 */
		public static int exo_track_selection_view = R.id.exo_track_selection_view;
		public static int fastforward_button = R.id.fastforward_button;
		public static int fill = R.id.fill;
		public static int fit = R.id.fit;
		public static int fixed_height = R.id.fixed_height;
		public static int fixed_width = R.id.fixed_width;
		public static int full_screen_button = R.id.full_screen_button;
		public static int full_screen_to_default = R.id.full_screen_to_default;
		public static int icon_layout = R.id.icon_layout;
		public static int list_layout = R.id.list_layout;
		public static int loading_bar = R.id.loading_bar;
		public static int message_view = R.id.message_view;
		public static int never = R.id.never;
		public static int next_button = R.id.next_button;
		public static int next_page_area = R.id.next_page_area;
		public static int play_button = R.id.play_button;
		public static int poster_view = R.id.poster_view;
		public static int previous_button = R.id.previous_button;
		public static int progress_view = R.id.progress_view;
		public static int rewind_button = R.id.rewind_button;
		public static int seekBar = R.id.seekBar;
		public static int settings_button = R.id.settings_button;
		public static int shutter_view = R.id.shutter_view;
		public static int start_player_created = R.id.start_player_created;
		public static int start_player_setup_finished = R.id.start_player_setup_finished;
		public static int subtitle_view = R.id.subtitle_view;
		public static int surface_view = R.id.surface_view;
		public static int through_touch_view = R.id.through_touch_view;
		public static int title_view = R.id.title_view;
		public static int track_selection_dialog_cancel_button = R.id.track_selection_dialog_cancel_button;
		public static int track_selection_dialog_ok_button = R.id.track_selection_dialog_ok_button;
		public static int track_selection_dialog_tab_layout = R.id.track_selection_dialog_tab_layout;
		public static int track_selection_dialog_view_pager = R.id.track_selection_dialog_view_pager;
		public static int tv_setting_root_view = R.id.tv_setting_root_view;
		public static int video_frame = R.id.video_frame;
		public static int zoom = R.id.zoom;
	}

	/**
	 * Holds layout resource ids. These are meant for LayoutInflater.inflate or a
	 * setContentView-style call, which builds the view tree that the ids in Ids are looked up in.
	 */
	public static final class Layouts {
		private Layouts() {
		}

		/**
		 * Inflating this layout produces only the views it declares, so any lookups that follow
		 * must use ids that this layout defines.
		 */
		public static int str_ad_layout = R.layout.str_ad_layout;
		public static int str_controller_view = R.layout.str_controller_view;
		public static int str_list_divider = R.layout.str_list_divider;
		public static int str_player_view = R.layout.str_player_view;
		public static int str_sample_player_setting_dialog = R.layout.str_sample_player_setting_dialog;
		public static int str_sample_player_setting_phone_detail = R.layout.str_sample_player_setting_phone_detail;
		public static int str_sample_player_setting_tv_detail = R.layout.str_sample_player_setting_tv_detail;
		public static int str_sample_player_tv_setting_fragment = R.layout.str_sample_player_tv_setting_fragment;
		public static int str_track_selection_dialog = R.layout.str_track_selection_dialog;
		public static int str_track_selection_dialog_view = R.layout.str_track_selection_dialog_view;
	}

	/**
	 * Holds string resource ids. Context.getString or Resources.getString turns each one into
	 * localized text. For strings that take arguments, the overload with format arguments is
	 * needed.
	 */
	public static final class Strings {
		private Strings() {
		}

		/**
		 * Passing this id to a method that expects a CharSequence does not work; the method needs
		 * a resource-id overload, or the string has to be resolved first.
		 */
		public static int ad_click_through = R.string.ad_click_through;
		public static int ad_current_pos_1 = R.string.ad_current_pos_1;
		public static int ad_current_pos_2 = R.string.ad_current_pos_2;
		public static int ad_skip_ad = R.string.ad_skip_ad;
		public static int app_name = R.string.app_name;
		public static int download_percentage = R.string.download_percentage;
		public static int download_percentage_complete = R.string.download_percentage_complete;
		public static int download_percentage_prepare = R.string.download_percentage_prepare;
		public static int notification_title_fast_forward = R.string.notification_title_fast_forward;
		public static int notification_title_pause = R.string.notification_title_pause;
		public static int notification_title_play = R.string.notification_title_play;
		public static int notification_title_rewind = R.string.notification_title_rewind;
		public static int notification_title_skip_next = R.string.notification_title_skip_next;
		public static int notification_title_skip_previous = R.string.notification_title_skip_previous;
		public static int notification_title_stop = R.string.notification_title_stop;
		public static int playback_channel_description = R.string.playback_channel_description;
		public static int playback_channel_id = R.string.playback_channel_id;
		public static int playback_channel_name = R.string.playback_channel_name;
		public static int str_cancel = R.string.str_cancel;
		public static int str_ctr_close_button_cd = R.string.str_ctr_close_button_cd;
		public static int str_ctr_ff_button_cd = R.string.str_ctr_ff_button_cd;
		public static int str_ctr_full_screen_button_cd = R.string.str_ctr_full_screen_button_cd;
		public static int str_ctr_next_button_cd = R.string.str_ctr_next_button_cd;
		public static int str_ctr_pause_button_cd = R.string.str_ctr_pause_button_cd;
		public static int str_ctr_play_button_cd = R.string.str_ctr_play_button_cd;
		public static int str_ctr_player_settings = R.string.str_ctr_player_settings;
		public static int str_ctr_player_settings_pitch = R.string.str_ctr_player_settings_pitch;
		public static int str_ctr_player_settings_speed = R.string.str_ctr_player_settings_speed;
		public static int str_ctr_player_settings_track = R.string.str_ctr_player_settings_track;
		public static int str_ctr_player_settings_track_audio_renderer = R.string.str_ctr_player_settings_track_audio_renderer;
		public static int str_ctr_player_settings_track_disable = R.string.str_ctr_player_settings_track_disable;
		public static int str_ctr_player_settings_track_text_renderer = R.string.str_ctr_player_settings_track_text_renderer;
		public static int str_ctr_player_settings_track_video_renderer = R.string.str_ctr_player_settings_track_video_renderer;
		public static int str_ctr_prev_button_cd = R.string.str_ctr_prev_button_cd;
		public static int str_ctr_reload_button_cd = R.string.str_ctr_reload_button_cd;
		public static int str_ctr_rew_button_cd = R.string.str_ctr_rew_button_cd;
		public static int str_ctr_settings_button_cd = R.string.str_ctr_settings_button_cd;
		public static int str_item_list = R.string.str_item_list;
		public static int str_ok = R.string.str_ok;
		public static int str_track_bitrate = R.string.str_track_bitrate;
		public static int str_track_mono = R.string.str_track_mono;
		public static int str_track_resolution = R.string.str_track_resolution;
		public static int str_track_role_alternate = R.string.str_track_role_alternate;
		public static int str_track_role_closed_captions = R.string.str_track_role_closed_captions;
		public static int str_track_role_commentary = R.string.str_track_role_commentary;
		public static int str_track_role_supplementary = R.string.str_track_role_supplementary;
		public static int str_track_selection_auto = R.string.str_track_selection_auto;
		public static int str_track_selection_none = R.string.str_track_selection_none;
		public static int str_track_selection_title = R.string.str_track_selection_title;
		public static int str_track_selection_title_audio = R.string.str_track_selection_title_audio;
		public static int str_track_selection_title_text = R.string.str_track_selection_title_text;
		public static int str_track_selection_title_video = R.string.str_track_selection_title_video;
		public static int str_track_stereo = R.string.str_track_stereo;
		public static int str_track_surround = R.string.str_track_surround;
		public static int str_track_surround_5_point_1 = R.string.str_track_surround_5_point_1;
		public static int str_track_surround_7_point_1 = R.string.str_track_surround_7_point_1;
		public static int str_track_text_closed_captions = R.string.str_track_text_closed_captions;
		public static int str_track_text_except_closed_captions = R.string.str_track_text_except_closed_captions;
		public static int str_track_unknown = R.string.str_track_unknown;
	}

	/**
	 * Holds styleable data for reading custom attributes. Each int array is passed to
	 * obtainStyledAttributes. Each index field is the position of one attribute in that array, and
	 * so also its slot in the TypedArray that comes back.
	 */
	public static final class Styleables {
		private Styleables() {
		}

		/**
		 * Thirteen attribute ids, in the same order as the Attributes class. The returned
		 * TypedArray keeps this order, so element k answers the attribute at position k. This
		 * array is public and can be changed, and reordering or editing it breaks the index fields
		 * below.
		 */
		public static int[] STRPlayerView = {R.attr.enable_setting, R.attr.fastforward_millis, R.attr.has_next, R.attr.has_prev, R.attr.poster_drawable, R.attr.resize_mode, R.attr.rewind_millis, R.attr.show_buffered_bar, R.attr.show_controller_time_out_millis, R.attr.show_fullscreen_icon, R.attr.show_loading_bar, R.attr.show_poster, R.attr.use_parts};
		/**
		 * The index fields number the array positions from 0 to 12. For example,
		 * STRPlayerView_enable_setting is 0 because R.attr.enable_setting is the first element.
		 */
		public static int STRPlayerView_enable_setting = 0;
		public static int STRPlayerView_fastforward_millis = 1;
		public static int STRPlayerView_has_next = 2;
		public static int STRPlayerView_has_prev = 3;
		public static int STRPlayerView_poster_drawable = 4;
		/**
		 * Worked example: resize_mode is the sixth element of STRPlayerView, so its index is 5.
		 * After obtainStyledAttributes with STRPlayerView, the resize mode is read at slot 5 of
		 * the TypedArray.
		 */
		public static int STRPlayerView_resize_mode = 5;
		public static int STRPlayerView_rewind_millis = 6;
		public static int STRPlayerView_show_buffered_bar = 7;
		public static int STRPlayerView_show_controller_time_out_millis = 8;
		public static int STRPlayerView_show_fullscreen_icon = 9;
		public static int STRPlayerView_show_loading_bar = 10;
		public static int STRPlayerView_show_poster = 11;
		/**
		 * This is the last index, 12, which matches the thirteenth and final array element. A new
		 * attribute would need both a new array element and an index field with the next number.
		 */
		public static int STRPlayerView_use_parts = 12;
		/**
		 * A one-element array holding the same resize_mode attribute id that STRPlayerView holds
		 * at position 5. Reading through this array puts the value at slot 0 instead, so each
		 * array must be used with its own index field.
		 */
		public static int[] StreaksAspectRatioFrameLayout = {R.attr.resize_mode};
		/**
		 * Index 0 is valid only for a TypedArray obtained with StreaksAspectRatioFrameLayout; with
		 * the STRPlayerView array, slot 0 holds enable_setting.
		 */
		public static int StreaksAspectRatioFrameLayout_resize_mode = 0;
	}

	/**
	 * Holds style resource ids for the settings dialog, its parts and menus, and a theme overlay
	 * for track selection. Callers pass these to dialog constructors, ContextThemeWrapper, or view
	 * constructors that accept a style resource.
	 */
	public static final class Styles {
		private Styles() {
		}

		/**
		 * This is a plain copy of R.style.STRPlayerSettingDialog and is not a Theme object; it has
		 * to be applied through an API that takes a style resource id.
		 */
		public static int STRPlayerSettingDialog = R.style.STRPlayerSettingDialog;
		public static int STRPlayerSettingDialogArrow = R.style.STRPlayerSettingDialogArrow;
		public static int STRPlayerSettingDialogClose = R.style.STRPlayerSettingDialogClose;
		public static int STRPlayerSettingDialogTitle = R.style.STRPlayerSettingDialogTitle;
		public static int STRPlayerSettingItem = R.style.STRPlayerSettingItem;
		public static int STRPlayerSettingSelectItem = R.style.STRPlayerSettingSelectItem;
		public static int STRPlayerSettingTVMenu = R.style.STRPlayerSettingTVMenu;
		public static int STRPlayerSettingTVMenuTitle = R.style.STRPlayerSettingTVMenuTitle;
		/**
		 * As a theme overlay id, this is typically wrapped around an existing Context, for example
		 * with ContextThemeWrapper, and does not replace the whole theme.
		 */
		public static int STRTrackSelectionDialogThemeOverlay = R.style.STRTrackSelectionDialogThemeOverlay;
	}
}
