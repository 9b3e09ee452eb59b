/*
 * Inflates a bar that shows a request error message, opens the matching system settings screen
 * when tapped, and hides itself on its close button or once the network returns. show inserts the
 * bar into a SupportTipsLinearLayout and registers a network listener. hide removes it from that
 * layout and unregisters the listener, so calls are expected in show-then-hide order. setErrorCode
 * picks which settings screen a tap opens.
 */
package com.m4399.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.framework.helpers.SettingsIntents;
import com.framework.manager.network.NetworkStatus;
import com.framework.manager.network.NetworkStatusManager;
import com.m4399.support.R;

/**
 * 描述：网络请求失败展示视图 网络异常、时间异常
 */

public class RequestErrorBarView extends LinearLayout {

    private TextView messageView;
    private ImageButton removeButton;
    private NetworkStatusManager.NetworkChange networkListener;
    //网络异常错误。点击进入网络设置界面
    private final static int ERROR_NETWORK_ERROR = 0;
    //时间设置错误。点击进入时间设置
    private final static int ERROR_TIME_ERROR = -101;
    /**
     * Defaults to 0, so without setErrorCode a tap opens network settings.
     */
    private int errorCode;

    public RequestErrorBarView(Context context) {
        super(context);
        initView(context);
    }


    public RequestErrorBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 打开错误类型对应的页面--网络设置或时间设置
     */
    private void openErrorSettings(Context context) {
        // Only the two known codes open a screen; any other code makes the tap do nothing.
        switch (errorCode) {
            case ERROR_TIME_ERROR:
                context.startActivity(SettingsIntents.createSystemDateSetting());
                break;
            case ERROR_NETWORK_ERROR:
                context.startActivity(SettingsIntents.createNetworkSetting());
                break;
        }
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.m4399_view_request_error_bar, this, true);
        messageView = (TextView) root.findViewById(R.id.tv_net_status_bar);
        removeButton = (ImageButton) root.findViewById(R.id.iv_net_status_bar_remove);

        // With attachToRoot true, inflate returns this view itself, so a tap anywhere outside the
        // close button opens the settings.
        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openErrorSettings(context);
            }
        });
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        setBackgroundResource(R.color.transparent);
    }

    /**
     * The bar is placed only when content is a SupportTipsLinearLayout, but the network listener
     * is registered in every case.
     */
    public void show(View content, View relatedView, int relatePosition) {
        if (content instanceof SupportTipsLinearLayout) {
            ((SupportTipsLinearLayout) content).addTipsView(this, relatedView, relatePosition);
        }
        registerNetworkListener();
    }

    /**
     * Hides first, then lets a SupportTipsLinearLayout parent remove its tips view, then stops
     * listening for network changes.
     */
    public void hide() {
        setVisibility(GONE);
        ViewParent parent = getParent();
        if (parent instanceof SupportTipsLinearLayout) {
            ((SupportTipsLinearLayout) parent).removeTipsView();
        }
        NetworkStatusManager.removeNetworkChangeListener(networkListener);
    }

    /**
     * @param message 错误状态描述
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * @param errorCode 错误码，用以区分网络设置和时间设置
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Removes the bar from any ViewGroup parent directly, without going through
     * SupportTipsLinearLayout or the network listener.
     */
    public void hiden() {
        if (getParent() != null && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * 注册网络状态监听器
     */
    private void registerNetworkListener() {
        // A null status is ignored; any status that reports the network available hides the bar,
        // which also unregisters the stored listener.
        networkListener = new NetworkStatusManager.NetworkChange() {
            @Override
            public void change(NetworkStatus state) {
                if (state == null) {
                    return;
                }
                if (state.networkAvalible()) {
                    hide();
                }
            }
        };
        NetworkStatusManager.addNetworkChangeListener(networkListener);
    }

}
