/*
 * Shows the player settings as a cancelable dialog whose body is a stack of detail pages in the
 * child container next_page_area. The Builder writes the track groups, the speed list and the
 * pitch list with their selected indices into the arguments, and onCreate reads them back into
 * fields. onCreateView opens the type 0 menu page, and a menu choice arrives in
 * onFinishSelectMenu, which pushes a type 1, 2 or 3 page built from the current fields. A
 * submitted page comes back through onSubmitClicked, which checks it, stores it, reports it to the
 * host and pops back to the menu, while the back key pops pages before the dialog closes.
 */
package jp.melrovio.streaksplayer.widget.sample_player_setting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.util.Assertions;

import java.util.Arrays;

import jp.melrovio.streaksplayer.ResourceIds;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;

public class STRSamplePlayerSettingDialogFragment extends DialogFragment implements STRSamplePlayerSettingDetailFragment.Callback {
    public static final String TAG = "STRSamplePlayerSettingDialogFragment";
    @Nullable
    private STRSamplePlayerSettingCallback settingCallback;
    @Nullable
    private DialogCallback dialogCallback;
    /**
     * Working copies of the arguments: onSubmitClicked overwrites the track groups and the
     * selected indices, so a page opened again from the menu shows the latest choice, while the
     * speed and pitch lists themselves are only set in onCreate.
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
            // A null or empty array fails here with IllegalArgumentException, at build time rather
            // than when the track page is later opened.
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
         * @return STRSamplePlayerSettingDialogFragment
         */
        public STRSamplePlayerSettingDialogFragment build() {
            STRSamplePlayerSettingDialogFragment frg = new STRSamplePlayerSettingDialogFragment();
            Bundle bundle = new Bundle();
            // Every key is written even when its setter was never called, so an unset list arrives
            // in onCreate as a present key holding null, with its index left at -1.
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
     * Returns the shorter of the default display's width and height in pixels, or -1 when no
     * window manager is available; a 1080x1920 screen gives 1080 in either orientation.
     */
    private static int getShortSideSize(Context con) {
        WindowManager wm = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return -1;
        }
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        return Math.min(size.x, size.y);
    }

    /**
     * The very first page is not put on the back stack, so popping can return to the menu but
     * never empties the container; each later page is pushed, so popBackStack returns to the page
     * before it.
     */
    private void moveToDetail(STRSamplePlayerSettingDetailFragment frg) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction tran = manager.beginTransaction();
        if (!manager.getFragments().isEmpty()) {
            tran.addToBackStack(null);
        }
        tran.replace(ResourceIds.Ids.next_page_area, frg).commit();
    }

    /**
     * Sizes the dialog to 90% of the screen's short side, so a 1080-pixel short side gives 972
     * pixels in portrait and landscape alike, and dims the content behind it to 0.9.
     */
    private void resize() {
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        getDialog().setCancelable(true);
        // setLayout fixes the height to wrap the content; the width it sets is replaced by the
        // computed width just below.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (getShortSideSize(getContext()) * 0.9f);
        params.dimAmount = 0.9f;
        window.setAttributes(params);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog window exists by this point; resize runs again on every configuration change
        // so the size follows rotation.
        resize();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Fragment parentFrg = getParentFragment();
        FragmentActivity act = getActivity();
        // Each callback is looked up on its own, and the parent fragment wins over the activity
        // when both implement the interface.
        if (parentFrg instanceof STRSamplePlayerSettingCallback) {
            settingCallback = (STRSamplePlayerSettingCallback) parentFrg;
        } else if (act instanceof STRSamplePlayerSettingCallback) {
            settingCallback = (STRSamplePlayerSettingCallback) act;
        }
        if (parentFrg instanceof DialogCallback) {
            dialogCallback = (DialogCallback) parentFrg;
        } else if (act instanceof DialogCallback) {
            dialogCallback = (DialogCallback) act;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resize();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Builder always writes this key, possibly with null, hence the null check;
            // Arrays.copyOf builds a typed STRSwitchableTrackGroup[] because a Bundle restored
            // from a parcel hands back a plain Parcelable[] that cannot be cast.
            if (args.containsKey("trackGroup")) {
                Parcelable[] parcelables = args.getParcelableArray("trackGroup");
                trackGroupArray = parcelables == null ? null
                        : Arrays.copyOf(parcelables, parcelables.length, STRSwitchableTrackGroup[].class);
            }
            if (args.containsKey("speedArray")) {
                speedArray = args.getStringArray("speedArray");
                // The default 0 applies only to arguments not made by Builder, which always stores
                // the index, -1 when no list was given.
                speedSelectIndex = args.getInt("speedSelectIndex", 0);
            }
            if (args.containsKey("pitchArray")) {
                pitchArray = args.getStringArray("pitchArray");
                pitchSelectIndex = args.getInt("pitchSelectIndex", 0);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // On key-up, Back pops one detail page and consumes the key; with nothing to pop, and on
        // key-down, it returns false and the dialog's own back handling runs, which closes it
        // since it is cancelable.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                FragmentManager manager = getChildFragmentManager();
                if (manager.getBackStackEntryCount() > 0) {
                    manager.popBackStack();
                    return true;
                }
            }
            return false;
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutInflater in = LayoutInflater.from(getActivity());
        View v = in.inflate(ResourceIds.Layouts.str_sample_player_setting_dialog, container, false);
        // The top menu page (type 0) is added as the first page when no page is shown yet.
        if (getChildFragmentManager().findFragmentById(ResourceIds.Ids.next_page_area) == null) {
            moveToDetail(new STRSamplePlayerSettingDetailFragment.Builder()
                    .type(0)
                    .build());
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it has left.
        settingCallback = null;
        dialogCallback = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reached on any dismissal, whether from the type 0 submit or a back-key cancel.
        if(dialogCallback != null) dialogCallback.onDismiss();
    }

    @Override
    public void onFinishSelectMenu(int type) {
        STRSamplePlayerSettingDetailFragment frg;
        switch (type) {
            case 1:
                frg = new STRSamplePlayerSettingDetailFragment.Builder()
                        .trackGroups(trackGroupArray)
                        .build();
                moveToDetail(frg);
                break;
            case 2:
                frg = new STRSamplePlayerSettingDetailFragment.Builder()
                        .speed(speedArray, speedSelectIndex)
                        .build();
                moveToDetail(frg);
                break;
            case 3:
                frg = new STRSamplePlayerSettingDetailFragment.Builder()
                        .pitch(pitchArray, pitchSelectIndex)
                        .build();
                moveToDetail(frg);
                break;
        }
    }

    @Override
    public void onSubmitClicked(final STRSamplePlayerSettingDetailFragment.Settings result) {
        if (result == null) {
            return;
        }

        // An accepted value is stored, reported and followed by the pop at the end; a rejected
        // value returns early, so the page stays open and nothing is reported.
        switch (result.type) {
            case 1:
                STRSwitchableTrackGroup[] trackGroupArray = result.trackGroupArray;
                if (trackGroupArray == null || trackGroupArray.length <= 0) {
                    return;
                }
                // The local array shadows the field, so this.trackGroupArray is needed to store
                // it.
                this.trackGroupArray = trackGroupArray;
                if (settingCallback != null) {
                    settingCallback.onFinishTrackSettings(trackGroupArray);
                }
                break;
            case 2:
                int selectIndex = result.speedSelectIndex;
                // Only the upper bound is checked: with 5 speeds, index 4 is stored and reported,
                // index 5 is dropped.
                if (speedArray == null || speedArray.length <= selectIndex) {
                    return;
                }
                this.speedSelectIndex = selectIndex;
                if (settingCallback != null) {
                    settingCallback.onFinishSpeedSettings(selectIndex);
                }
                break;
            case 3:
                int pitchIndex = result.pitchSelectIndex;
                if (pitchArray == null || pitchArray.length <= pitchIndex) {
                    return;
                }
                this.pitchSelectIndex = pitchIndex;
                if (settingCallback != null) {
                    settingCallback.onFinishPitchSettings(pitchIndex);
                }
                break;
            // Closes the whole dialog without popping; the host hears of it through onDismiss and
            // dialogCallback.
            case 0:
                dismiss();
                return;
            default:
                return;
        }

        // Returns from the finished page to the page below it, normally the menu.
        getChildFragmentManager().popBackStack();
    }

    /**
     * Only affects track pages opened after this call; a page already shown keeps the array it was
     * built with.
     */
    public void updateTrackGroups(STRSwitchableTrackGroup[] _trackGroupArray) {
        trackGroupArray = _trackGroupArray;
    }

    public interface DialogCallback {
        void onDismiss();
    }
}
