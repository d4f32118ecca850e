/*
 * Builds one page of a player settings panel: either a menu listing speed, pitch and track
 * entries, or a selectable list for one of those. The Builder gathers a page type and its data,
 * newInstance packs them into the argument Bundle, and onCreateView unpacks them into a Settings
 * object before inflating a phone or TV layout and filling it through initView. Tapping a menu row
 * reports the chosen type through Callback.onFinishSelectMenu. The visible header icon calls
 * onSubmitClicked with getResult, which reads the checked buttons' tags back into that same
 * Settings object. The callback is looked up in onAttach and cleared in onDetach, and nameProvider
 * exists only on track pages.
 */
package jp.melrovio.streaksplayer.widget.sample_player_setting;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.melrovio.streaksplayer.ResourceIds;
import jp.melrovio.streaksplayer.model.STRSelectionOverride;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;
import jp.melrovio.streaksplayer.model.STRTrackGroup;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.widget.STRDefaultTrackNameProvider;

/**
 * The host is expected to swap instances of this fragment as the user moves from the menu page to
 * a detail page, using the type reported by the menu rows.
 */
public class STRSamplePlayerSettingDetailFragment extends Fragment {
	/**
	 * Implemented by the parent fragment or, failing that, the host activity; onSubmitClicked
	 * receives the fragment's own Settings instance, so later reads see any changes getResult made
	 * to it.
	 */
	public interface Callback {
		void onFinishSelectMenu(@DetailType int type);

		void onSubmitClicked(Settings settings);
	}

	/**
	 * Marker annotation with no members; it labels an int as one of the TYPE_ constants but
	 * enforces no range.
	 */
	@interface DetailType {}

	public final static String TAG = "STRSamplePlayerSettingDetailFragment";

	/**
	 * Page state: speedSelectIndex and pitchSelectIndex start at -1, meaning nothing chosen yet,
	 * and getResult overwrites them with the user's pick.
	 */
	static class Settings {
		public int type = TYPE_MENU;

		public String[] speedArray;
		public int speedSelectIndex = -1;
		public String[] pitchArray;
		public int pitchSelectIndex = -1;

		public STRSwitchableTrackGroup[] trackGroupArray;
	}

	/**
	 * Page kinds stored under the "type" argument; an unknown value is drawn as the menu page and
	 * titled with the settings label.
	 */
	static final int TYPE_MENU = 0;
	static final int TYPE_TRACK = 1;
	static final int TYPE_SPEED = 2;
	static final int TYPE_PITCH = 3;

	/**
	 * Each of pitch, speed and trackGroups overwrites type, so the last one called wins;
	 * speed(...) followed by trackGroups(...) gives a track page while the speed array is still
	 * packed into the arguments. Calling type(int) afterwards overrides all of them.
	 */
	public static class Builder {
		private int type = TYPE_MENU;
		private String[] speedArray;
		private STRSwitchableTrackGroup[] trackGroupArray;
		private boolean forTV = false;
		private int speedSelectIndex = -1;
		private int pitchSelectIndex = -1;
		private String[] pitchArray;

		/**
		 * Unset arrays are passed on as null and unset indices as -1.
		 */
		public STRSamplePlayerSettingDetailFragment build() {
			return STRSamplePlayerSettingDetailFragment.newInstance(type, trackGroupArray, speedArray, speedSelectIndex, pitchArray, pitchSelectIndex, forTV);
		}

		public Builder forTV(boolean forTV) {
			this.forTV = forTV;
			return this;
		}

		public Builder pitch(String[] pitchArray, int pitchSelectIndex) {
			this.type = TYPE_PITCH;
			this.pitchArray = pitchArray;
			this.pitchSelectIndex = pitchSelectIndex;
			return this;
		}

		public Builder speed(String[] speedArray, int speedSelectIndex) {
			this.type = TYPE_SPEED;
			this.speedArray = speedArray;
			this.speedSelectIndex = speedSelectIndex;
			return this;
		}

		public Builder trackGroups(STRSwitchableTrackGroup[] trackGroupArray) {
			this.type = TYPE_TRACK;
			this.trackGroupArray = trackGroupArray;
			return this;
		}

		public Builder type(int type) {
			this.type = type;
			return this;
		}
	}

	/**
	 * Created lazily by getSettings and handed to the callback on submit, so it outlives
	 * individual reads.
	 */
	private Settings settings;

	private Callback callback;

	private STRDefaultTrackNameProvider nameProvider;

	/**
	 * Kept so getResult can walk the built views; while it is null, getResult returns the settings
	 * unchanged.
	 */
	private View rootView;

	/**
	 * Pixel sizes read in onCreate; they stay 0 if no context was available then.
	 */
	private int listItemHeight;
	private int listItemMargin;

	private String disableTrackStr;
	private String videoTrackLabel;
	private String audioTrackLabel;
	private String textTrackLabel;
	private String settingLabel;
	private String trackLabel;
	private String speedLabel;
	private String pitchLabel;

	private boolean forTV;

	/**
	 * The parent fragment takes priority over the activity; if neither implements Callback,
	 * callback stays null and every click handler in this class does nothing.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		Object fragment = getParentFragment();
		if (!(fragment instanceof Callback)) {
			Object activity = getActivity();
			if (!(activity instanceof Callback)) {
				return;
			}

			fragment = getActivity();
		}

		callback = (Callback) fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getContext();
		// Returning early leaves all labels null, so titles and menu rows would show no text.
		if (context == null || context.getResources() == null) {
			return;
		}

		Resources res = context.getResources();

		listItemHeight = res.getDimensionPixelOffset(ResourceIds.Dimensions.str_ctr_player_setting_item_height);
		listItemMargin = res.getDimensionPixelOffset(ResourceIds.Dimensions.str_ctr_player_setting_item_margin);
		disableTrackStr = res.getString(ResourceIds.Strings.str_ctr_player_settings_track_disable);
		videoTrackLabel = res.getString(ResourceIds.Strings.str_ctr_player_settings_track_video_renderer);
		audioTrackLabel = res.getString(ResourceIds.Strings.str_ctr_player_settings_track_audio_renderer);
		textTrackLabel = res.getString(ResourceIds.Strings.str_ctr_player_settings_track_text_renderer);
		settingLabel = res.getString(ResourceIds.Strings.str_ctr_player_settings);
		trackLabel = res.getString(ResourceIds.Strings.str_ctr_player_settings_track);
		speedLabel = res.getString(ResourceIds.Strings.str_ctr_player_settings_speed);
		pitchLabel = res.getString(ResourceIds.Strings.str_ctr_player_settings_pitch);

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Expects the arguments written by newInstance; a fragment created without them fails at
		// the first getInt.
		Bundle args = getArguments();

		Settings settings = getSettings();
		settings.type = args.getInt("type");
		settings.speedArray = args.getStringArray("speed");
		settings.speedSelectIndex = args.getInt("speedSelectIndex");
		settings.pitchArray = args.getStringArray("pitch");
		settings.pitchSelectIndex = args.getInt("pitchSelectIndex");
		Parcelable[] trackGroups = args.getParcelableArray("trackGroups");
		// A Bundle hands back a Parcelable[] whose runtime type is not STRSwitchableTrackGroup[],
		// so a plain cast would throw ClassCastException; Arrays.copyOf builds an array of the
		// right class and throws ArrayStoreException if any element is of another type.
		settings.trackGroupArray = trackGroups == null ? null : Arrays.copyOf(trackGroups, trackGroups.length, STRSwitchableTrackGroup[].class);

		// initTrackView calls nameProvider for every track, so it must be created before initView
		// runs on a track page.
		if (settings.type == TYPE_TRACK) {
			nameProvider = new STRDefaultTrackNameProvider(getResources());
		}

		forTV = args.getBoolean("forTV");

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = LayoutInflater.from(getActivity()).inflate(forTV ? ResourceIds.Layouts.str_sample_player_setting_tv_detail : ResourceIds.Layouts.str_sample_player_setting_phone_detail, container, false);
		initView(rootView);

		this.rootView = rootView;

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.callback = null;
	}

	private Settings getSettings() {
		if (settings == null) {
			settings = new Settings();
		}

		return settings;
	}

	private void initView(View rootView) {
		if (rootView == null) {
			return;
		}

		TextView titleView = rootView.findViewById(ResourceIds.Ids.title_view);
		titleView.setText(getTitle(getSettings().type));

		// The menu page shows the close icon and detail pages show the arrow; an unknown type
		// falls through default into the menu case.
		switch (getSettings().type) {
			default:
			case TYPE_MENU:
				initArrow(rootView, true);
				initMenuView(rootView);
				break;

			case TYPE_TRACK:
				initArrow(rootView, false);
				initTrackView(rootView, settings.trackGroupArray);
				break;

			case TYPE_SPEED:
				initArrow(rootView, false);
				initSelectArrayView(rootView, settings.speedArray, settings.speedSelectIndex);
				break;

			case TYPE_PITCH:
				initArrow(rootView, false);
				initSelectArrayView(rootView, settings.pitchArray, settings.pitchSelectIndex);
				break;
		}
	}

	private String getTitle(int type) {
		switch (type) {
			case TYPE_TRACK:
				return trackLabel;

			case TYPE_SPEED:
				return speedLabel;

			case TYPE_PITCH:
				return pitchLabel;

			default:
				return settingLabel;
		}
	}

	/**
	 * If the layout has no icon_layout, neither icon gets a click listener and the page has no
	 * submit control; when icon_layout is present, both the arrow and close views must exist.
	 */
	private void initArrow(View rootView, boolean closeVisible) {
		if (rootView == null) {
			return;
		}

		FrameLayout iconLayout = rootView.findViewById(ResourceIds.Ids.icon_layout);
		if (iconLayout == null) {
			return;
		}
		iconLayout.setVisibility(View.VISIBLE);
		ImageView arrow = rootView.findViewById(ResourceIds.Ids.arrow);
		ImageView close = rootView.findViewById(ResourceIds.Ids.close);
		// Either the close icon or the arrow icon is shown; the shown one submits the result
		ImageView visibleIcon = closeVisible ? close : arrow;
		ImageView hiddenIcon = closeVisible ? arrow : close;
		visibleIcon.setVisibility(View.VISIBLE);

		// getResult runs at click time, so it reads whatever is checked at that moment.
		visibleIcon.setOnClickListener(v -> {
			if (callback != null) {
				callback.onSubmitClicked(getResult());
			}
		});
		hiddenIcon.setVisibility(View.GONE);
	}

	private void initMenuView(View rootView) {
		if (rootView == null) {
			return;
		}

		Context context = rootView.getContext();
		LinearLayout listLayout = rootView.findViewById(ResourceIds.Ids.list_layout);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			listItemHeight);

		// The three rows share one params object. The first row takes focus so that key
		// navigation, as on TV, starts on it.
		addLabelView(context, listLayout, params, speedLabel, v -> {
			if (callback != null) {
				callback.onFinishSelectMenu(TYPE_SPEED);
			}
		}).requestFocus();

		addLabelView(context, listLayout, params, pitchLabel, v -> {
			if (callback != null) {
				callback.onFinishSelectMenu(TYPE_PITCH);
			}
		});

		addLabelView(context, listLayout, params, trackLabel, v -> {
			if (callback != null) {
				callback.onFinishSelectMenu(TYPE_TRACK);
			}
		});
	}

	/**
	 * Builds one RadioGroup of options whose tags are their positions as strings, which getResult
	 * parses back with Integer.valueOf.
	 */
	private void initSelectArrayView(View rootView, String[] array, int selectIndex) {
		if (rootView == null || array == null || array.length <= 0) {
			return;
		}

		// A -1 index (nothing chosen) is clamped to 0, so the first option starts checked; an
		// index at or beyond array.length leaves no option checked.
		selectIndex = Math.max(0, selectIndex);

		Context context = rootView.getContext();
		LinearLayout listLayout = rootView.findViewById(ResourceIds.Ids.list_layout);

		RadioGroup group = new RadioGroup(context);
		group.setOrientation(RadioGroup.VERTICAL);
		listLayout.addView(group);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			listItemHeight);
		params.leftMargin = listItemMargin;

		for (int i = 0; i < array.length; i++) {
			String label = array[i];
			boolean checked = i == selectIndex;

			RadioButton button = addRadioButton(context, group, params, label, String.valueOf(i), checked, null, -1);

			if (checked) {
				button.requestFocus();
			}
		}
	}

	/**
	 * Each switchable group gets a vertical section holding a header label, a RadioGroup and, for
	 * adaptive groups, CheckBoxes placed next to the RadioGroup rather than inside it. Radio
	 * buttons allow one track per section, while check boxes allow several.
	 */
	private void initTrackView(View rootView, STRSwitchableTrackGroup[] trackGroupArray) {
		Context context = getContext();
		if (context == null || !isAdded() || trackGroupArray == null || trackGroupArray.length <= 0) {
			return;
		}

		LinearLayout listLayout = rootView.findViewById(ResourceIds.Ids.list_layout);

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			listItemHeight);

		for (STRSwitchableTrackGroup switchableTrackGroup : trackGroupArray) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			listLayout.addView(layout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

			// rendererType 1 is titled video, 2 audio, and any other value falls back to the text
			// label.
			String label = switchableTrackGroup.rendererType == 1 ? videoTrackLabel
				: switchableTrackGroup.rendererType == 2 ? audioTrackLabel
				: textTrackLabel;
			addLabelView(context, layout, params, label, null);

			STRTrackGroupArray trackGroups = switchableTrackGroup.trackGroupArray;

			final LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				listItemHeight);

			trackParams.leftMargin = listItemMargin;

			RadioGroup group = new RadioGroup(context);
			group.setOrientation(RadioGroup.VERTICAL);
			layout.addView(group);

			boolean hasAnyTrack = false;

			STRTrackGroupArray.Group[] tracks = trackGroups.trackGroups;
			for (int groupIndex = 0; groupIndex < tracks.length; groupIndex++) {
				STRTrackGroupArray.Group trackGroup = tracks[groupIndex];
				STRTrackGroup group0 = trackGroup.trackGroup;

				int trackLength = group0.length;
				for (int trackIndex = 0; trackIndex < trackLength; trackIndex++) {
					// A disabled renderer shows none of its tracks as checked, whatever
					// trackSelected holds.
					boolean checked = !switchableTrackGroup.disable && trackGroup.trackSelected[trackIndex];
					String trackLabel = nameProvider.getTrackName(group0.getFormat(trackIndex));
					// Tag format: rendererType/groupIndex/trackIndex
					String tag = switchableTrackGroup.rendererType + "/" + groupIndex + "/" + trackIndex;
					// Adaptive groups use check boxes in the section layout so several tracks can
					// be ticked; the others share the section's single RadioGroup.
					if (!trackGroup.enableAdaptiveSelections) {
						addRadioButton(context, group, trackParams, trackLabel, tag, checked, null, -1);
					} else {
						addTrackCheckBox(context, layout, trackParams, trackLabel, tag, checked);
					}
					hasAnyTrack = true;
				}
			}

			// The disable option is only offered when the section has at least one track. It is
			// inserted at index 0 so it is listed first, uses group and track -1 in its tag, and
			// starts checked when the renderer is disabled.
			if (hasAnyTrack) {
				addRadioButton(context, group, trackParams, disableTrackStr, switchableTrackGroup.rendererType + "/-1/-1", switchableTrackGroup.disable, v -> {
					RadioGroup parentGroup = (RadioGroup) v.getParent();
					// Only acts when this button is the group's checked one, then unticks every
					// check box in the same section; check boxes do the reverse by clearing the
					// section's radio groups.
					if (parentGroup.getCheckedRadioButtonId() != v.getId()) {
						return;
					}

					ViewParent parent = parentGroup.getParent();
					if (parent instanceof ViewGroup) {
						resetAllCheckButton((ViewGroup) parent);
					}
				}, 0);
			}
		}
	}

	/**
	 * A null listener gives a non-clickable header, as used for the renderer titles on track
	 * pages.
	 */
	private TextView addLabelView(Context context, ViewGroup container, LinearLayout.LayoutParams params, String label, View.OnClickListener listener) {
		android.view.ContextThemeWrapper ctw = new ContextThemeWrapper(context, ResourceIds.Styles.STRPlayerSettingItem);
		TextView textView = new TextView(ctw);
		textView.setText(label);
		textView.setOnClickListener(listener);
		container.addView(textView, params);

		return textView;
	}

	/**
	 * index -1 appends the button, while 0 puts it first. Checking happens after the button is
	 * added so the RadioGroup sees the change and unchecks any sibling checked earlier.
	 */
	private RadioButton addRadioButton(Context context, RadioGroup container, LinearLayout.LayoutParams params, String label, String tag, boolean checked, View.OnClickListener listener, int index) {
		android.view.ContextThemeWrapper ctw = new ContextThemeWrapper(context, ResourceIds.Styles.STRPlayerSettingSelectItem);
		RadioButton button = new RadioButton(ctw);
		button.setText(label);
		button.setTag(tag);
		button.setOnClickListener(listener);
		button.setBackgroundResource(ResourceIds.Drawables.str_setting_button_background);
		if (index < 0) {
			container.addView(button, params);
		} else {
			container.addView(button, index, params);
		}
		button.setChecked(checked);

		return button;
	}

	/**
	 * The initial checked state is set before the listener is attached, so building the view never
	 * clears the section's radio buttons.
	 */
	private void addTrackCheckBox(Context context, ViewGroup container, LinearLayout.LayoutParams params, String label, String tag, boolean checked) {
		android.view.ContextThemeWrapper ctw = new ContextThemeWrapper(context, ResourceIds.Styles.STRPlayerSettingSelectItem);
		CheckBox checkBox = new CheckBox(ctw);
		checkBox.setText(label);
		checkBox.setChecked(checked);
		checkBox.setTag(tag);
		checkBox.setBackgroundResource(ResourceIds.Drawables.str_setting_button_background);

		checkBox.setOnCheckedChangeListener((button, isChecked) -> {
			// Only ticking reacts; unticking a box leaves the radio buttons as they are.
			if (!isChecked || !(checkBox.getParent() instanceof ViewGroup)) {
				return;
			}

			resetAllRadioButton((ViewGroup) button.getParent());
		});

		container.addView(checkBox, params);
	}

	/**
	 * Looks only at direct children, so it clears the RadioGroup of the section holding the check
	 * box, including its disable option.
	 */
	private void resetAllRadioButton(ViewGroup container) {
		if (container == null) {
			return;
		}

		int childCount = container.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = container.getChildAt(i);
			if (!(child instanceof RadioGroup)) {
				continue;
			}

			RadioGroup group = (RadioGroup) child;
			group.clearCheck();
		}
	}

	/**
	 * Only direct CheckBox children of the given container are unticked; radio groups are left
	 * alone.
	 */
	private void resetAllCheckButton(ViewGroup container) {
		if (container == null) {
			return;
		}
		int childCount = container.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = container.getChildAt(i);
			if (!(child instanceof CheckBox)) {
				continue;
			}

			((CheckBox) child).setChecked(false);
		}
	}

	/**
	 * The keys written here must match those read in onCreateView.
	 */
	private static STRSamplePlayerSettingDetailFragment newInstance(int type,
																	STRSwitchableTrackGroup[] trackGroupArray,
																	String[] speedArray,
																	int speedIndex,
																	String[] pitchArray,
																	int pitchSelectIndex,
																	boolean forTV) {
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putParcelableArray("trackGroups", trackGroupArray);
		args.putStringArray("speed", speedArray);
		args.putInt("speedSelectIndex", speedIndex);
		args.putStringArray("pitch", pitchArray);
		args.putInt("pitchSelectIndex", pitchSelectIndex);
		args.putBoolean("forTV", forTV);

		STRSamplePlayerSettingDetailFragment fragment = new STRSamplePlayerSettingDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Updates and returns the shared Settings object. A menu page, or a page whose views were
	 * never built, returns it as it is.
	 */
	public Settings getResult() {
		Settings settings = getSettings();

		if (rootView == null) {
			return settings;
		}

		switch (settings.type) {
			case TYPE_SPEED:
			case TYPE_PITCH: {
				List<String> list = new ArrayList<String>();
				getSelectedItems(rootView, list);
				// With no option checked, the previous index is kept.
				if (!list.isEmpty()) {
					if (settings.type == TYPE_SPEED) {
						settings.speedSelectIndex = Integer.valueOf(list.get(0));
					} else {
						settings.pitchSelectIndex = Integer.valueOf(list.get(0));
					}
				}
			}
			break;

			// Tags come in view-tree order. For each renderer, the first matching tag fixes the
			// group, and later tags from other groups are skipped. With tags "1/0/0", "1/0/2" and
			// "2/1/1", renderer 1 gets group 0 with tracks [0, 2] and renderer 2 gets group 1 with
			// track [1]. If "2/-1/-1" comes first, group -1 blocks later renderer 2 tags and the
			// renderer is marked disabled. settings.trackGroupArray must be non-null here, as it
			// is on pages built from trackGroups().
			case TYPE_TRACK: {
				List<String> list = new ArrayList<String>();
				getSelectedItems(rootView, list);

				for (STRSwitchableTrackGroup switchableTrackGroup : settings.trackGroupArray) {
					List<Integer> selectTrackIndexList = new ArrayList<Integer>();
					int targetGroupIndex = -2;
					int targetTrackIndex = -2;
					boolean disable = false;
					for (String tag : list) {
						String[] tagArray = tag.split("/");
						int rendererType = Integer.parseInt(tagArray[0]);
						int groupIndex = Integer.parseInt(tagArray[1]);
						int trackIndex = Integer.parseInt(tagArray[2]);
						if (rendererType != switchableTrackGroup.rendererType
							|| targetGroupIndex != -2 && targetGroupIndex != groupIndex) {
							continue;
						}

						targetTrackIndex = trackIndex;
						targetGroupIndex = groupIndex;

						if (targetGroupIndex >= 0) {
							selectTrackIndexList.add(targetTrackIndex);
						} else {
							disable = true;
						}
					}

					// A renderer with no matching tag keeps disable false and group -2, so it is
					// skipped below and its existing selection stays untouched.
					switchableTrackGroup.disable = disable;
					if (targetGroupIndex < 0 || selectTrackIndexList.isEmpty()) {
						continue;
					}

					// Replaces the renderer's selection with a single override for the chosen
					// group and the collected track indices.
					STRSelectionOverride override = new STRSelectionOverride(switchableTrackGroup.trackGroupArray.trackGroups[targetGroupIndex].trackGroup, selectTrackIndexList);
					switchableTrackGroup.setSelection(new STRSelectionOverride[]{override});
				}
			}
			break;
		}

		return settings;
	}

	/**
	 * Depth-first walk that collects the tags of checked radio buttons and check boxes; labels and
	 * other views are ignored. Within a section the disable option, being first, is collected
	 * before the tracks.
	 */
	private void getSelectedItems(View view, @NonNull List<String> list) {
		if (view instanceof ViewGroup) {
			ViewGroup container = (ViewGroup) view;
			int childCount = container.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = container.getChildAt(i);
				if (child instanceof ViewGroup) {
					getSelectedItems(child, list);
					continue;
				}

				if (child instanceof RadioButton) {
					RadioButton radioButton = (RadioButton) child;
					if (radioButton.isChecked()) {
						list.add((String) radioButton.getTag());
					}
				} else if (child instanceof CheckBox) {
					CheckBox checkBox = (CheckBox) child;
					if (checkBox.isChecked()) {
						list.add((String) checkBox.getTag());
					}
				}
			}
		}
	}

	@NonNull
	private List<Integer> convertIntegerList(int[] array) {
		if (array == null) {
			// Returns a shared immutable empty list, so a caller must not add to the result in the
			// null case.
			return Collections.emptyList();
		}

		List<Integer> list = new ArrayList<Integer>();
		for (int item : array) {
			list.add(item);
		}
		return list;
	}

	/**
	 * A null list gives null. Each element is unboxed, so a null element throws
	 * NullPointerException.
	 */
	private int[] convertIntegerArray(List<Integer> list) {
		if (list == null) {
			return null;
		}

		int[] array = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			array[i] = list.get(i);
		}

		return array;
	}
}
