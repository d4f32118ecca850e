/*
 * A custom View that, when built through its one- or two-argument constructor, passes its context
 * to Integralcore.send, so each such instance makes one send call. The three- and four-argument
 * constructors only call the View superclass and make no send call. onDraw and onSizeChanged add
 * nothing and just delegate to View, so the view draws only what View itself draws, such as its
 * background.
 */
package jp.co.renrevia.integralcore.views;

import android.Manifest;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import jp.co.renrevia.integralcore.Integralcore;

/***************************************************
 * Class 		: IntegralcoreMeasureView
 * Description	: 計測用カスタムView
 ***************************************************/
public class IntegralcoreMeasureView extends View{

	/***************************************************
	 * Method 	 	: IntegralcoreMeasureView
	 * Description	: コンストラクタ
	 ***************************************************/
	@RequiresPermission(allOf={ Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE })
	public IntegralcoreMeasureView(Context context) {
		// Used when the view is created in code; after super, getContext() gives back the context
		// passed in, and that is what Integralcore.send receives.
		super(context);

		// Integralcoreライブラリ : 計測送信
        Integralcore.send(getContext());
    }
	
	/***************************************************
	 * Method 	 	: IntegralcoreMeasureView
	 * Description	: コンストラクタ
	 ***************************************************/
	@RequiresPermission(allOf={ Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE })
	public IntegralcoreMeasureView(Context context, AttributeSet attrs) {
        // Layout inflation calls this two-argument constructor for views declared in XML, so every
        // inflated instance makes its own send call.
        super(context, attrs);

		// Integralcoreライブラリ : 計測送信
		Integralcore.send(getContext());
	}

	/***************************************************
	 * Method 	 	: IntegralcoreMeasureView
	 * Description	: コンストラクタ
	 ***************************************************/
	@RequiresPermission(allOf={ Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE })
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public IntegralcoreMeasureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// Unlike the first two constructors, this one makes no send call; the API 21 requirement
		// comes from the four-argument View constructor it calls.
		super(context, attrs, defStyleAttr, defStyleRes);
    }
	
	/***************************************************
	 * Method 	 	: IntegralcoreMeasureView
	 * Description	: コンストラクタ
	 ***************************************************/
	@RequiresPermission(allOf={ Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE })
	public IntegralcoreMeasureView(Context context, AttributeSet attrs, int defStyleAttr) {
		// The constructors don't call one another, so an instance created through this
		// style-attribute path also makes no send call.
		super(context, attrs, defStyleAttr);
	}

	/***************************************************
	 * Method 	 	: onDraw
	 * Description	: Viewの描画
	 ***************************************************/
	@Override
	protected void onDraw(Canvas canvas) {
		// No drawing of its own is added; everything drawn comes from View.
		super.onDraw(canvas);
	}
	
	/***************************************************
	 * Method 	 	: onSizeChanged
	 * Description	: サイズ変更時のイベント
	 ***************************************************/
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Size changes get no handling beyond View's own.
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
