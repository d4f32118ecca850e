// Stand-in for WheelView (com.wx.wheelview, not served by any registry): a small wheel picker on
// ListView. It shows wheelSize rows, keeps the row at the middle selected, snaps to it when
// scrolling stops and tells the listener.
package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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
        // Blank rows above and below let the first and last items reach the middle.
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount() + 2 * half();
            }

            @Override
            public Object getItem(int position) {
                int i = position - half();
                return i >= 0 && i < adapter.getCount() ? adapter.getItem(i) : null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return getItem(position) == null ? 1 : 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int i = position - half();
                if (i < 0 || i >= adapter.getCount()) {
                    View blank = convertView != null ? convertView : new View(getContext());
                    blank.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight()));
                    return blank;
                }
                return adapter.getView(i, convertView, parent);
            }
        });
    }

    public void setWheelData(List<T> data) {
        adapter.setData(data);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    public void setWheelSize(int size) {
        wheelSize = size;
        requestLayout();
    }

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

    /** Puts item position in the middle and selects it. */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        select(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(rowHeight() * wheelSize, MeasureSpec.EXACTLY));
    }

    private void settle() {
        View first = getChildAt(0);
        if (first == null || adapter == null || adapter.getCount() == 0) return;
        int position = getFirstVisiblePosition() + (-first.getTop() > first.getHeight() / 2 ? 1 : 0);
        position = Math.max(0, Math.min(position, adapter.getCount() - 1));
        super.setSelection(position);
        select(position);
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
            boolean selected = getFirstVisiblePosition() + i - half() == selection;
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
