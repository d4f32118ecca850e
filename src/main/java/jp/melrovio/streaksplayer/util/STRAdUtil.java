/*
 * Converts between IMA ad objects and the SDK's ad model. Companion slots are built one per
 * non-null parameter entry. Both conversion entry points end in create, which takes pod info from
 * the IMA ad when it has some and otherwise falls back to the podInfo argument.
 */
package jp.melrovio.streaksplayer.util;

import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRAdPodInfo;
import jp.melrovio.streaksplayer.player.CompanionAdSlotParams;

/**
 * IMAの広告オブジェクトとSDKの広告モデルの変換。
 */
public final class STRAdUtil {
    private STRAdUtil() {
    }

    /**
     * コンパニオン広告の枠を作る。リスナーがあれば枠のクリックを伝える。
     */
    public static Collection<CompanionAdSlot> getCompanionAdSlots(@Nullable List<CompanionAdSlotParams> params) {
        List<CompanionAdSlot> slots = new ArrayList<>();
        // A null parameter list gives an empty collection.
        if (params == null) return slots;
        for (CompanionAdSlotParams param : params) {
            // Null entries are skipped, so the result can be shorter than the input.
            if (param == null) continue;
            CompanionAdSlot slot = ImaSdkFactory.getInstance().createCompanionAdSlot();
            slot.setContainer(param.getCompanionAdSlot());
            slot.setSize(param.getWidth(), param.getHeight());
            final CompanionAdSlotParams.Listener listener = param.getListener();
            // The click listener is added only when one is supplied; otherwise the slot has none.
            if (listener != null) slot.addClickListener(listener::onCompanionAdClick);
            slots.add(slot);
        }
        return slots;
    }

    public static STRAd convertImaAd(AdEvent event, STRAd.STRAdRoll roll) {
        return convertImaAd(event, roll, null);
    }

    /**
     * IMAのイベントをSTRAdにする。広告のポッド情報がなければpodInfoを使う。
     */
    public static STRAd convertImaAd(AdEvent event, STRAd.STRAdRoll roll, @Nullable STRAdPodInfo podInfo) {
        // The IMA event type name must match an STRAdEventType constant by name; any other name
        // makes valueOf throw IllegalArgumentException.
        return create(STRAd.STRAdEventType.valueOf(event.getType().name()), event.getAd(), roll, podInfo);
    }

    /**
     * 再生中の広告からSTRAdを作る（イベント種別はSTARTED）。adがnullならnull。
     */
    @Nullable
    public static STRAd createSTRAdFromImaAd(@Nullable Ad ad, STRAd.STRAdRoll roll) {
        return ad == null ? null : create(STRAd.STRAdEventType.STARTED, ad, roll, null);
    }

    private static STRAd create(STRAd.STRAdEventType type, @Nullable Ad ad, STRAd.STRAdRoll roll, @Nullable STRAdPodInfo podInfo) {
        // Without an ad, only type, roll and the given podInfo are kept, and the ad fields are
        // null.
        if (ad == null) return new STRAd(type, roll, podInfo, null, null, null, null);
        AdPodInfo imaPod = ad.getAdPodInfo();
        STRAdPodInfo pod = podInfo;
        // IMA pod info, when present, replaces the podInfo argument and also carries the pod
        // index.
        if (imaPod != null) {
            pod = new STRAdPodInfo(imaPod.getAdPosition(), imaPod.getTotalAds(), imaPod.getTimeOffset());
            pod.setPodIndex(imaPod.getPodIndex());
        }
        return new STRAd(type, roll, pod, ad.getAdId(), ad.getCreativeId(), ad.getTitle(), ad.toString())
                .setAdInfo(ad.getAdSystem(), ad.getDescription(), ad.getContentType(), ad.getDuration());
    }
}
