/*
 * Hosts the same settings pages as an ordinary fragment for TV, sliding between pages in
 * next_page_area. The Builder packs the lists and selected indices into arguments, onCreate
 * restores them, and onCreateView opens the type 0 menu built with forTV(true). A menu choice
 * pushes a detail page through onFinishSelectMenu. Nothing is applied on submit here; instead,
 * when handleBackPressed runs, the shown page's values are read, forwarded by postCallback to the
 * parent fragment or activity, and the page is popped.
 */
package jp.melrovio.streaksplayer.widget.sample_player_setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.util.Assertions;

import java.util.Arrays;

import jp.melrovio.streaksplayer.ResourceIds;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;

public class STRSamplePlayerTVSettingFragment extends Fragment implements STRHandleBackPressedDispatcher, STRSamplePlayerSettingDetailFragment.Callback {
    public static final String TAG = "STRSamplePlayerTVSettingFragment";
    @Nullable
    private STRSamplePlayerSettingCallback callback;
    /**
     * The track groups change only through onCreate and updateTrackGroups, since postCallback
     * records the speed and pitch indices but not the tracks.
     */
    private STRSwitchableTrackGroup[] trackGroupArray = null;
    private int speedSelectIndex = -1;
    private String[] speedArray;
    private int pitchSelectIndex = -1;
    private String[] pitchArray;

    public static class Builder {
        STRSwitchableTrackGroup[] trackGroupArray = null;
        String[] speedArray;
        int speedSelectIndex = -1;
        String[] pitchArray;
        int pitchSelectIndex = -1;

        /**
         * 画質、音声一覧を設定する。
         * @param trackGroupArray 画質、音声一覧（必須）
         */
        public Builder trackGroup(@NonNull STRSwitchableTrackGroup[] trackGroupArray) {
            Assertions.checkArgument(trackGroupArray != null && trackGroupArray.length > 0, "トラックグループが空です。");
            this.trackGroupArray = trackGroupArray;
            return this;
        }

        /**
         * 倍速再生を設定する。
         * @param speedArray 倍速再生一覧（必須）
         * @param speedSelectIndex 選択index
         */
        public Builder speed(@NonNull String[] speedArray, int speedSelectIndex) {
            Assertions.checkArgument(speedArray != null && speedArray.length > 0, "スピード配列が空です。");
            Assertions.checkArgument(speedSelectIndex < speedArray.length, "スピードの選択状態は、配列より小さい必要があります。" + speedSelectIndex);
            this.speedArray = speedArray;
            this.speedSelectIndex = speedSelectIndex;
            return this;
        }

        /**
         * ピッチ機能を設定する。
         * @param pitchArray ピッチ再生一覧（必須）
         * @param pitchSelectIndex 選択index
         */
        public Builder pitch(@NonNull String[] pitchArray, int pitchSelectIndex) {
            Assertions.checkArgument(pitchArray != null && pitchArray.length > 0, "ピッチ配列が空です。");
            Assertions.checkArgument(pitchSelectIndex < pitchArray.length, "ピッチの選択状態は、配列より小さい必要があります。" + pitchSelectIndex);
            this.pitchArray = pitchArray;
            this.pitchSelectIndex = pitchSelectIndex;
            return this;
        }

        /**
         * Fragmentを生成する。
         *
         * @return STRSamplePlayerTVSettingFragment
         */
        public STRSamplePlayerTVSettingFragment build() {
            STRSamplePlayerTVSettingFragment frg = new STRSamplePlayerTVSettingFragment();
            Bundle bundle = new Bundle();
            // Every key is written even for lists never set, as a null value; onCreate's null
            // check on the track groups covers that case.
            bundle.putParcelableArray("trackGroup", trackGroupArray);
            bundle.putStringArray("speedArray", speedArray);
            bundle.putInt("speedSelectIndex", speedSelectIndex);
            bundle.putStringArray("pitchArray", pitchArray);
            bundle.putInt("pitchSelectIndex", pitchSelectIndex);
            frg.setArguments(bundle);
            return frg;
        }
    }

    /**
     * The four animations are enter, exit, pop-enter and pop-exit: a new page slides in from the
     * right while the old one leaves to the left, and popping reverses both. As in the dialog, the
     * first page is not on the back stack, so the menu is never popped.
     */
    private void moveToDetail(STRSamplePlayerSettingDetailFragment frg) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction tran = manager.beginTransaction()
                .setCustomAnimations(ResourceIds.Animations.slide_in_right, ResourceIds.Animations.slide_out_left,
                        ResourceIds.Animations.slide_in_left, ResourceIds.Animations.slide_out_right);
        if (!manager.getFragments().isEmpty()) {
            tran.addToBackStack(null);
        }
        tran.replace(ResourceIds.Ids.next_page_area, frg).commit();
    }

    /**
     * Forwards the shown page's values for types 1-3 as they are. Type 0 and unknown types send
     * nothing. The speed and pitch selections are kept for the next page.
     */
    private void postCallback(STRSamplePlayerSettingDetailFragment.Settings result) {
        if (result == null) {
            return;
        }
        switch (result.type) {
            case 1:
                if (callback != null) {
                    callback.onFinishTrackSettings(result.trackGroupArray);
                }
                break;
            case 2:
                speedSelectIndex = result.speedSelectIndex;
                if (callback != null) {
                    callback.onFinishSpeedSettings(result.speedSelectIndex);
                }
                break;
            case 3:
                pitchSelectIndex = result.pitchSelectIndex;
                if (callback != null) {
                    callback.onFinishPitchSettings(result.pitchSelectIndex);
                }
                break;
        }
    }

    @Override
    public boolean handleBackPressed() {
        // While hidden the fragment declines, leaving the back press to the caller.
        if (!isVisible()) {
            return false;
        }
        FragmentManager manager = getChildFragmentManager();
        Fragment frg = manager.findFragmentById(ResourceIds.Ids.next_page_area);
        // The shown page reports its current values before it is left, so backing out of a speed
        // page applies the speed selected there; results of type 0 pass through postCallback
        // without effect.
        if (frg instanceof STRSamplePlayerSettingDetailFragment) {
            STRSamplePlayerSettingDetailFragment.Settings result = ((STRSamplePlayerSettingDetailFragment) frg).getResult();
            postCallback(result);
        }
        // At the menu the back stack is empty, so false is returned and the caller must handle the
        // back press itself.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Fragment frg = getParentFragment();
        // The parent fragment wins over the activity when both implement the interface.
        if (frg instanceof STRSamplePlayerSettingCallback) {
            callback = (STRSamplePlayerSettingCallback)frg;
        } else if (getActivity() instanceof STRSamplePlayerSettingCallback) {
            callback = (STRSamplePlayerSettingCallback)getActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("trackGroup")) {
                Parcelable[] trackGroups = args.getParcelableArray("trackGroup");
                // Same conversion as in the dialog: a restored Bundle returns a plain
                // Parcelable[], so Arrays.copyOf builds the typed array.
                trackGroupArray = trackGroups == null ? null : Arrays.copyOf(trackGroups, trackGroups.length, STRSwitchableTrackGroup[].class);
            }
            if (args.containsKey("speedArray")) {
                speedArray = args.getStringArray("speedArray");
                speedSelectIndex = args.getInt("speedSelectIndex", 0);
            }
            if (args.containsKey("pitchArray")) {
                pitchArray = args.getStringArray("pitchArray");
                pitchSelectIndex = args.getInt("pitchSelectIndex", 0);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutInflater in = LayoutInflater.from(getActivity());
        View v = in.inflate(ResourceIds.Layouts.str_sample_player_tv_setting_fragment, container, false);
        // Skipped when the child manager has already restored a page after re-creation, so the
        // menu is not stacked twice.
        if (getChildFragmentManager().findFragmentById(ResourceIds.Ids.next_page_area) == null) {
            moveToDetail(new STRSamplePlayerSettingDetailFragment.Builder()
                    .type(0)
                    .forTV(true)
                    .build());
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it has left.
        callback = null;
    }

    @Override
    public void onFinishSelectMenu(int type) {
        STRSamplePlayerSettingDetailFragment frg;
        switch (type) {
            case 1:
                frg = new STRSamplePlayerSettingDetailFragment.Builder()
                        .trackGroups(trackGroupArray)
                        .forTV(true)
                        .build();
                moveToDetail(frg);
                break;
            case 2:
                frg = new STRSamplePlayerSettingDetailFragment.Builder()
                        .speed(speedArray, speedSelectIndex)
                        .forTV(true)
                        .build();
                moveToDetail(frg);
                break;
            case 3:
                frg = new STRSamplePlayerSettingDetailFragment.Builder()
                        .pitch(pitchArray, pitchSelectIndex)
                        .forTV(true)
                        .build();
                moveToDetail(frg);
                break;
        }
    }

    @Override
    public void onSubmitClicked(final STRSamplePlayerSettingDetailFragment.Settings result) {
    }

    /**
     * Only affects track pages opened after this call; a page already shown keeps its own array.
     */
    public void updateTrackGroups(STRSwitchableTrackGroup[] _trackGroupArray) {
        trackGroupArray = _trackGroupArray;
    }
}
