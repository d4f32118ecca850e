/*
 * Paints the backdrop revealed behind a RecyclerView row while ItemTouchHelper swipes it: a
 * coloured rectangle, an optional icon and optional text on the uncovered side. A caller creates
 * an instance through Builder with the same values ItemTouchHelper.Callback.onChildDraw receives,
 * sets colours, icon resources and text for either side, then calls draw(). Settings named left
 * are used when the row moves right (dX > 0), and settings named right when it moves left (dX <
 * 0); the two-sided setters write both at once. draw() only paints on the given canvas and leaves
 * moving the row itself to the caller.
 */
package jp.telrolix.vplayer.free.Helper.Decorate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeActionDecorator {
    private Context context;
    private Canvas canvas;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder viewHolder;
    /**
     * Horizontal swipe offset in pixels; its sign picks which side is drawn and its size sets the
     * background's width.
     */
    private float dX, dY;
    /**
     * Compared with ItemTouchHelper.ACTION_STATE_SWIPE in draw(); any other state, such as
     * dragging, draws nothing.
     */
    private int actionState;
    private boolean isCurrentlyActive;
    /**
     * Gap in pixels between the canvas edge and the icon, and half of it between icon and text.
     */
    private int iconMargin;

    /**
     * Drawable resource ids; 0 means no icon is drawn on that side.
     */
    private int rightIconRes, leftIconRes;
    /**
     * ARGB colours; the value Color.TRANSPARENT, which is also the default, means no background
     * rectangle is drawn at all.
     */
    private int rightBackgroundColor, leftBackgroundColor;

    /**
     * Label for the side uncovered when swiping left; null or empty skips the text, and its size
     * is converted from rightTextSizeUnit to pixels at draw time.
     */
    private String rightText;
    private float rightTextSize = 14f;
    private int rightTextSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    private int rightTextColor = Color.DKGRAY;
    private Typeface rightTypeface = Typeface.SANS_SERIF;

    /**
     * Same settings for the side uncovered when swiping right, with the same defaults.
     */
    private String leftText;
    private float leftTextSize = 14f;
    private int leftTextSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    private int leftTextColor = Color.DKGRAY;
    private Typeface leftTypeface = Typeface.SANS_SERIF;

    public SwipeActionDecorator(Context context, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        this.context = context;
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.dX = dX;
        this.dY = dY;
        this.actionState = actionState;
        this.isCurrentlyActive = isCurrentlyActive;

        this.rightBackgroundColor = Color.TRANSPARENT;
        this.leftBackgroundColor = Color.TRANSPARENT;

        this.rightIconRes = 0;
        this.leftIconRes = 0;

        // Converted once here with the context's display metrics, so at density 2.0 this is 32 px;
        // setIconMargin later replaces it with a raw pixel value, not dp.
        this.iconMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
    }

    /**
     * Reads the current settings on every call, so setters called before draw() take effect. A dX
     * of exactly 0 matches neither branch and draws nothing.
     */
    public void draw() {
        // Any exception while drawing, such as Resources.NotFoundException for an unknown resource
        // id, ends this frame's decoration without reaching the caller.
        try {
            if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
                return;
            }

            if (dX > 0) {//swipe right
                if (leftBackgroundColor != Color.TRANSPARENT) {
                    ColorDrawable background = new ColorDrawable(leftBackgroundColor);
                    // Spans from x = 0 to where the row's left edge has slid, so the strip grows
                    // with dX: left 0 and dX 120 give a 120 px band over the row's full height.
                    background.setBounds(0, viewHolder.itemView.getTop(), viewHolder.itemView.getLeft() + (int) dX, viewHolder.itemView.getBottom());
                    background.draw(canvas);
                }

                int iconWidth = 0;
                if (leftIconRes != 0) {
                    Drawable icon = ContextCompat.getDrawable(context, leftIconRes);
                    // Half the intrinsic height, used to centre the icon vertically: a row from
                    // 100 to 300 and a 48 px icon give top = 100 + 100 - 24 = 176.
                    int iconHeight = icon.getIntrinsicHeight() / 2;
                    int top = viewHolder.itemView.getTop() + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - iconHeight;
                    // Pinned at iconMargin from x = 0 and drawn at intrinsic size, so the icon
                    // stays put while the row slides.
                    icon.setBounds(0 + iconMargin, top, icon.getIntrinsicWidth() + iconMargin, top + icon.getIntrinsicHeight());
                    icon.draw(canvas);

                    // Stays 0 when no icon is set, which tells the text step below to drop the
                    // icon gap.
                    iconWidth = icon.getIntrinsicWidth();
                }

                //draw text
                if (leftText != null && leftText.length() > 0) {
                    TextPaint painter = new TextPaint();
                    painter.setAntiAlias(true);
                    // The unit is applied here, so TypedValue.COMPLEX_UNIT_SP follows the user's
                    // font scale.
                    painter.setTextSize(TypedValue.applyDimension(leftTextSizeUnit, leftTextSize, context.getResources().getDisplayMetrics()));
                    painter.setColor(leftTextColor);
                    painter.setTypeface(leftTypeface);
                    // The baseline sits half the text size below the row's centre to roughly
                    // centre the glyphs: row 100 to 300 and 28 px text give y = 214.
                    int y = (int) (viewHolder.itemView.getTop() + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 + painter.getTextSize() / 2);

                    // x is the margin, plus the icon width and half a margin when an icon exists:
                    // margin 32 and a 48 px icon put the text at 32 + 48 + 16 = 96; without an
                    // icon it starts at 32.
                    canvas.drawText(leftText, iconMargin + iconWidth + (iconWidth > 0 ? iconMargin / 2 : 0), y, painter);
                }
            } else if (dX < 0) {
                if (rightBackgroundColor != Color.TRANSPARENT) {
                    ColorDrawable background = new ColorDrawable(rightBackgroundColor);
                    // Mirror of the right-swipe case: with right 1080 and dX -200 the band runs
                    // from 880 to 1080.
                    background.setBounds(viewHolder.itemView.getRight() + (int) dX, viewHolder.itemView.getTop(), viewHolder.itemView.getRight(), viewHolder.itemView.getBottom());
                    background.draw(canvas);
                }

                // Starts at the row's right edge so that, without an icon, the text is placed
                // against that edge; equality with getRight() later means no icon was drawn.
                int iconLeft = viewHolder.itemView.getRight();
                if (rightIconRes != 0) {
                    Drawable icon = ContextCompat.getDrawable(context, rightIconRes);
                    int iconHeight = icon.getIntrinsicHeight() / 2;
                    int top = viewHolder.itemView.getTop() + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - iconHeight;
                    // The icon box ends iconMargin before the row's right edge, and iconLeft
                    // becomes the anchor the text is aligned against.
                    iconLeft = viewHolder.itemView.getRight() - iconMargin - iconHeight * 2;
                    icon.setBounds(iconLeft, top, viewHolder.itemView.getRight() - iconMargin, top + icon.getIntrinsicHeight());
                    icon.draw(canvas);
                }

                //draw text
                if (rightText != null && rightText.length() > 0) {
                    TextPaint painter = new TextPaint();
                    painter.setAntiAlias(true);
                    painter.setTextSize(TypedValue.applyDimension(rightTextSizeUnit, rightTextSize, context.getResources().getDisplayMetrics()));
                    painter.setColor(rightTextColor);
                    painter.setTypeface(rightTypeface);
                    // The measured width lets the text end just before the icon or the row edge.
                    float width = painter.measureText(rightText);
                    int y = (int) (viewHolder.itemView.getTop() + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 + painter.getTextSize() / 2);

                    // Text ends a full margin before the row edge when there is no icon, or half a
                    // margin before the icon: right 1080, margin 32, no icon and 100 px of text
                    // give x = 948.
                    canvas.drawText(rightText, iconLeft - width - (iconLeft == viewHolder.itemView.getRight() ? iconMargin : iconMargin / 2), y, painter);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Sets the same icon for both directions; a later setLeftIconRes or setRightIconRes overrides
     * one side.
     */
    public void setIconRes(int iconRes) {
        this.rightIconRes = iconRes;
        this.leftIconRes = iconRes;
    }
    /**
     * Sets both sides at once; Color.TRANSPARENT here turns both backgrounds off.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.rightBackgroundColor = backgroundColor;
        this.leftBackgroundColor = backgroundColor;
    }
    /**
     * Used as pixels directly, unlike the dp-based default set in the constructor.
     */
    public void setIconMargin(int iconMargin) {
        this.iconMargin = iconMargin;
    }
    public void setRightIconRes(int rightIconRes) {
        this.rightIconRes = rightIconRes;
    }
    public void setRightBackgroundColor(int rightBackgroundColor) {
        this.rightBackgroundColor = rightBackgroundColor;
    }
    public void setRightText(String rightText) {
        this.rightText = rightText;
    }
    public void setRightTextColor(int rightTextColor) {
        this.rightTextColor = rightTextColor;
    }
    /**
     * The unit is a TypedValue.COMPLEX_UNIT_* constant; both values are applied together in
     * draw().
     */
    public void setRightTextSize(int rightTextSizeUnit, float rightTextSize) {
        this.rightTextSizeUnit = rightTextSizeUnit;
        this.rightTextSize = rightTextSize;
    }
    public void setRightTypeface(Typeface rightTypeface) {
        this.rightTypeface = rightTypeface;
    }

    public void setLeftIconRes(int leftIconRes) {
        this.leftIconRes = leftIconRes;
    }
    public void setLeftBackgroundColor(int leftBackgroundColor) {
        this.leftBackgroundColor = leftBackgroundColor;
    }
    public void setLeftText(String leftText) {
        this.leftText = leftText;
    }
    public void setLeftTextColor(int leftTextColor) {
        this.leftTextColor = leftTextColor;
    }
    public void setLeftTextSize(int leftTextSizeUnit, float leftTextSize) {
        this.leftTextSizeUnit = leftTextSizeUnit;
        this.leftTextSize = leftTextSize;
    }
    public void setLeftTypeface(Typeface leftTypeface) {
        this.leftTypeface = leftTypeface;
    }

    /**
     * Creates the decorator up front and forwards each setter to it; build() returns that same
     * instance, so two build() calls share one object and later Builder calls still change it.
     */
    public static class Builder {

        private SwipeActionDecorator helper;

        public Builder(Context context, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            helper = new SwipeActionDecorator(context, canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        public Builder setIconRes(int iconRes) {
            helper.setIconRes(iconRes);
            return this;
        }
        public Builder setBackgroundColor(int backgroundColor) {
            helper.setBackgroundColor(backgroundColor);
            return this;
        }

        public Builder setIconMargin(int iconMargin) {
            helper.setIconMargin(iconMargin);
            return this;
        }

        public Builder setRightIconRes(int rightIconRes) {
            helper.setRightIconRes(rightIconRes);
            return this;
        }

        public Builder setRightBackgroundColor(int rightBackgroundColor) {
            helper.setRightBackgroundColor(rightBackgroundColor);
            return this;
        }

        public Builder setRightText(String rightText) {
            helper.setRightText(rightText);
            return this;
        }

        public Builder setRightTextColor(int rightTextColor) {
            helper.setRightTextColor(rightTextColor);
            return this;
        }

        public Builder setRightTextSize(int unit, float size) {
            helper.setRightTextSize(unit, size);
            return this;
        }

        public Builder setRightTypeface(Typeface typeface) {
            helper.setRightTypeface(typeface);
            return this;
        }

        public Builder setLeftIconRes(int leftIconRes) {
            helper.setLeftIconRes(leftIconRes);
            return this;
        }

        public Builder setLeftBackgroundColor(int leftBackgroundColor) {
            helper.setLeftBackgroundColor(leftBackgroundColor);
            return this;
        }

        public Builder setLeftText(String leftText) {
            helper.setLeftText(leftText);
            return this;
        }

        public Builder setLeftTextColor(int leftTextColor) {
            helper.setLeftTextColor(leftTextColor);
            return this;
        }

        public Builder setLeftTextSize(int unit, float size) {
            helper.setLeftTextSize(unit, size);
            return this;
        }

        public Builder setLeftTypeface(Typeface typeface) {
            helper.setLeftTypeface(typeface);
            return this;
        }

        public SwipeActionDecorator build() {
            return helper;
        }
    }
}
