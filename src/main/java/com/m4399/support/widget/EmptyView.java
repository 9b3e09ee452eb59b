/*
 * A vertically centred placeholder for empty or failed-load screens that inflates a layout into
 * itself and then fills in that layout's button, icon and tip text. Each setter finds its child by
 * id, does nothing when the child is missing or of another type, and returns this so calls can be
 * chained.
 */
package com.m4399.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m4399.support.R;

/**
 * 空数据，加载失败页面
 */
public class EmptyView extends LinearLayout {

	/**
	 * Because inflate is given this as root, it returns this view itself rather than the inflated
	 * layout.
	 */
	protected View emptyView;


	public EmptyView(Context context) {
		super(context);
		initView(context);
	}
	
	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public EmptyView(Context context, OnClickListener onClickListener) {
		super(context);
		// The listener is attached only after initView, since the button exists only once the
		// layout is inflated.
		initView(context);
		if(getEmptyBtn() != null){
			getEmptyBtn().setOnClickListener(onClickListener);
		}
	}

	@SuppressWarnings({"ResourceType"})
	public void initView(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(getResources().getColor(R.color.window_background));
		// getLayoutId is called from the constructor, so an override runs before the subclass's
		// own fields are set.
		emptyView = inflate(context, getLayoutId(), this);
	}
	
	protected int getLayoutId(){
		return R.layout.m4399_view_request_empty;
	}
	
	public EmptyView onEmptyBtnClick(OnClickListener onClickListener){
		if(getEmptyBtn() != null){
			getEmptyBtn().setOnClickListener(onClickListener);
		}
		return this;
	}
	
	public Button getEmptyBtn() {
		return (Button) findViewById(R.id.btn_empty);
	}
	
	public EmptyView setEmptyBtnVisiable(int visibility) {
		View emptyBtn = findViewById(R.id.btn_empty);
		if(emptyBtn != null){
			emptyBtn.setVisibility(visibility);
		}
		return this;
	}
	
	public EmptyView setEmptyIcon(int resId){
		// The instanceof check makes a missing or non-image icon a silent no-op.
		View iconView = findViewById(R.id.iv_empty_icon);
		if(iconView != null && iconView instanceof ImageView){
			((ImageView)iconView).setImageResource(resId);
		}
		return this;
	}
	
	public EmptyView setEmptyIcon(int resId, LayoutParams params){
		View iconView = findViewById(R.id.iv_empty_icon);
		if(iconView != null && iconView instanceof ImageView){
			((ImageView)iconView).setImageResource(resId);
			iconView.setLayoutParams(params);
		}
		return this;
	}
	
	public EmptyView setEmptyTip(int resId) {
		// Resolves the resource to a string, then uses the CharSequence overload so both paths
		// share its checks.
		setEmptyTip(getResources().getString(resId));
		return this;
	}

	public EmptyView setEmptyTip(CharSequence charSequence) {
		View tipView = findViewById(R.id.tv_empty_tip);
		if(tipView != null && tipView instanceof TextView){
			((TextView)tipView).setText(charSequence);
		}
		return this;
	}

}
