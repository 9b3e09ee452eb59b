/*
 * Shows a toast-like text bubble by adding a TextView straight to the WindowManager and removing
 * it after a timer. Every show and dismiss runs on the main thread through one Handler, so calls
 * from any thread are serialised. show resets the time to 2000 ms, and each display schedules its
 * own dismissal after the remaining duration. rebindContext moves a bubble that is still showing
 * onto a new Context when the switch comes within 500 ms of the last show, and it then keeps only
 * the time left.
 */
package com.m4399.support.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.framework.utils.ActivityUtils;
import com.framework.utils.DensityUtils;
import com.framework.utils.DeviceUtils;
import com.m4399.support.R;

import java.lang.ref.WeakReference;

/**
 *
 * 自定义toast，通过WindowManager添加视图来显示
 */
public class WindowToast{
	//上下间距
	public static final float VERTICAL_MARGIN = 0.12f;
	//显示的时间
	private long duration=2000;
	//上次显示的时间
	private long lastShowTime=0;
	//显示的内容
	private String message;
	//对应的上下文（弱引用，防止内存泄露）
	private WeakReference<Context> contextRef;
	//对应的视图
	private TextView textView;
	/**
	 * 0: show
	 * 1: dismiss
	 * 2: reshow with new context
	 * 3: update remaining time and dismiss
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		// Messages are handled in the order sent, so a 3 followed by a 2 removes the view before
		// it is added again.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Removes any earlier bubble and its pending timer, so calling show again restarts
				// the full display.
				dismissView();
				lastShowTime=System.currentTimeMillis();
				showView(msg.what,(String) msg.obj);
				break;
			case 1:
				// A duration of 0 makes hasTimeLeft false, so later rebind and update calls do
				// nothing.
				duration=0;//改为0
				dismissView();
				break;
			case 2:
				lastShowTime=System.currentTimeMillis();
				showView(msg.what,(String) msg.obj);
				break;
			case 3:
				// Keeps only the time not yet shown, for example 2000 minus 300 elapsed leaves
				// 1700 ms for the next display.
				duration-=System.currentTimeMillis()-lastShowTime;
				dismissView();
				break;
			}

		};
	};


	/**
	 * Window type used for the added view; the makeToast overload with a windowType argument
	 * replaces it.
	 */
	private int windowType = WindowManager.LayoutParams.TYPE_APPLICATION;

	/**
	 * 展示气泡
	 */
	public WindowToast(Context context) {
		contextRef = new WeakReference<>(context);
		// The TextView is created once with this first Context and is reused after rebinding.
		initView(context);
	}

	public static WindowToast makeToast(Context context, String content) {
		WindowToast toast = new WindowToast(context);
		toast.message = content;
		return toast;
	}

	/**
	 * 取消当前的气泡
	 */
	public void hide() {
		handler.sendEmptyMessage(1);
	}

	/**
	 * 显示气泡
	 */
	public void show() {
		this.duration=2000;
		Message msg = new Message();
		msg.what = 0;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	/**
	 * 是否还在显示期限
	 */
	private boolean hasTimeLeft() {
		return this.duration>0;
	}

	/**
	 * 初始化Toast
	 */
	private void initView(Context context) {
		textView = new TextView(context);
		// 5 dp of padding on all sides, converted to pixels for the current screen density.
		int p = DensityUtils.dip2px(context, 5);
		textView.setPadding(p, p, p, p);
		textView.setSingleLine(false);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		textView.setTextColor(context.getResources().getColor(R.color.bai_ffffff));
		textView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.m4399_shape_snack_bar_text_bg));
	}

	public static WindowToast makeToast(Context context, String content, int windowType) {
		WindowToast toast = new WindowToast(context);
		toast.windowType = windowType;
		toast.message = content;
		return toast;
	}

	private void showView(int mode,String content) {
		if (textView==null) {
			return;
		}
		// Adds the view only when it is not already attached, so a repeated show request without a
		// dismissal changes nothing.
		if (null == textView.getParent()) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.type = windowType;

			if (ActivityUtils.isDestroy(contextRef.get())) {
				return;
			}

			// 窗口宽高自适应内容
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;

			params.format = PixelFormat.TRANSLUCENT;
			// Mode 2, a reshow after rebinding, uses the app's own animation; other modes use the
			// system toast animation.
			params.windowAnimations = mode==2?R.style.Toast_App_Animation:android.R.style.Animation_Toast;
			params.setTitle("Toast");
			// The window takes neither focus nor touches, so input keeps going to the screen
			// underneath.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

			params.packageName=contextRef.get().getPackageName();

			// 设置初始位置（底部）
			int deviceHeight = (int) (DeviceUtils.getDeviceHeightPixels(contextRef.get()) * VERTICAL_MARGIN);

			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			params.x = 0;
			params.y = deviceHeight;
			// The message is parsed as HTML, so markup in it is rendered.
			textView.setText(Html.fromHtml(content));
			try {
				WindowManager wm = (WindowManager) contextRef.get().getSystemService(Context.WINDOW_SERVICE);
				if (wm != null) {
					wm.addView(textView, params);
				}
				// Scheduled even if no WindowManager was found, so the timer still clears the
				// state.
				handler.sendEmptyMessageDelayed(1, duration);
			} catch (NullPointerException | IllegalStateException | WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}
	}

	private void dismissView() {
		// Drops a pending auto-dismiss so an old timer cannot cut a newer display short.
		handler.removeMessages(1);
		if (textView==null) {
			return;
		}
		if (null != textView.getParent()) {
			try {
				WindowManager wm = (WindowManager) contextRef.get().getSystemService(Context.WINDOW_SERVICE);
				if (wm != null) {
					wm.removeView(this.textView);
				}
			} catch (NullPointerException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新剩余的时间
	 */
	void updateRemainingTime() {
		if (!hasTimeLeft()) {
			return;
		}
		handler.sendEmptyMessage(3);
	}

	/**
	 * 更新上下文环境
	 */
	void rebindContext(Context context) {

		if(!hasTimeLeft()) {
			return;
		}
		// A change of Context within 500 ms of the last show keeps the bubble by cutting its
		// remaining time and showing it again; after that it is hidden.
		if(context != contextRef.get()){
			long interval=System.currentTimeMillis()-lastShowTime;
			if(interval>500){
				hide();
				return;
			}else {
				updateRemainingTime();
			}
		}

		// Reached also when the Context is unchanged; the reshow then finds the view still
		// attached and does nothing.
		contextRef = new WeakReference<>(context);
		Message msg = new Message();
		msg.what = 2;
		msg.obj = message;
		handler.sendMessage(msg);
	}
}
