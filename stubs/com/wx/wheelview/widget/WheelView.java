// Stand-in for WheelView (com.wx.wheelview, not served by any registry): a small wheel picker on
// ListView. It shows wheelSize rows, keeps the row at the middle selected, snaps to it when
// scrolling stops and tells the listener. Padding of half the wheel above and below lets the first
// and last items reach the middle, so a list position is an item's index.
package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.wx.wheelview.adapter.BaseWheelAdapter;

import java.util.List;

public class WheelView<T> extends ListView {
    public enum Skin { Common, Holo, None }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    public static class WheelViewStyle {
        public int backgroundColor = -1;
        public int holoBorderColor = -1;
        public int textColor = Color.GRAY;
        public int selectedTextColor = Color.BLACK;
        public float selectedTextZoom = 1f;
    }

    private BaseWheelAdapter<T> adapter;
    private int wheelSize = 3;
    private int selection;
    private WheelViewStyle style = new WheelViewStyle();
    private OnWheelItemSelectedListener<T> listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setVerticalScrollBarEnabled(false);
        setClipToPadding(false);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (state == SCROLL_STATE_IDLE) settle();
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                paintRows();
            }
        });
    }

    private int half() {
        return wheelSize / 2;
    }

    private int rowHeight() {
        View row = getChildAt(0);
        return row != null && row.getHeight() > 0 ? row.getHeight() : (int) (40 * getResources().getDisplayMetrics().density);
    }

    public void setWheelAdapter(BaseWheelAdapter<T> wheelAdapter) {
        adapter = wheelAdapter;
        setAdapter(wheelAdapter);
    }

    public void setWheelData(List<T> data) {
        adapter.setData(data);
    }

    public void setWheelSize(int size) {
        wheelSize = size;
        requestLayout();
    }

    /**
     * The skin is ignored here, so no wheel background or Holo border lines are drawn and
     * holoBorderColor has no effect; the library draws these according to the chosen skin.
     */
    public void setSkin(Skin skin) {
    }

    public void setStyle(WheelViewStyle wheelStyle) {
        style = wheelStyle;
        if (style.backgroundColor != -1) setBackgroundColor(style.backgroundColor);
        paintRows();
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> l) {
        listener = l;
    }

    /** Puts item position in the middle (the top of the padded list) and selects it. */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        select(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int row = rowHeight();
        if (getPaddingTop() != row * half()) setPadding(0, row * half(), 0, row * half());
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(row * wheelSize, MeasureSpec.EXACTLY));
    }

    /** Selects the row nearest the middle. */
    private void settle() {
        if (getChildCount() == 0 || adapter == null) return;
        int middle = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (Math.abs(getChildAt(i).getTop() - getPaddingTop()) < Math.abs(getChildAt(middle).getTop() - getPaddingTop())) middle = i;
        }
        setSelection(getFirstVisiblePosition() + middle);
    }

    private void select(int position) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) return;
        selection = position;
        post(this::paintRows);
        if (listener != null) listener.onItemSelected(position, adapter.getItem(position));
    }

    private void paintRows() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView text = findText(getChildAt(i));
            if (text == null) continue;
            boolean selected = getFirstVisiblePosition() + i == selection;
            text.setTextColor(selected ? style.selectedTextColor : style.textColor);
            text.setScaleX(selected ? style.selectedTextZoom : 1f);
            text.setScaleY(selected ? style.selectedTextZoom : 1f);
        }
    }

    private static TextView findText(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) view).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }
}
