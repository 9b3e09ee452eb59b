/*
 * Builds a message dialog with a title, a close icon and one or two horizontal buttons, all
 * inflated into the card of its parent class. Button clicks set mDialogResult, which the blocking
 * showDialog inherited from ModalDialog returns once dismiss ends its loop; listeners may replace
 * the default result. Registering a listener or applying a theme also chooses the button count.
 * The one-button variants hide the right button and its divider, and nothing in this class makes
 * them visible again. The four-string showDialog fills in the texts and shows the dialog without
 * blocking.
 */
package com.m4399.preload.tiandao.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dialog.theme.DialogOneButtonTheme;
import com.dialog.theme.DialogTwoButtonTheme;
import com.framework.utils.DensityUtils;
import com.m4399.preload.shwx.R;

public class DialogWithButtons extends CardDialog implements View.OnClickListener {
    protected LinearLayout mDialogContentTop;
    protected ImageButton mBtnClose;
    protected Button mLeftButton;
    protected Button mRightButton;

    protected View mHoriSplitLine;
    protected TextView mDialogTitle;
    protected TextView mDialogMsg;
    protected OnDialogTwoHorizontalBtnsClickListener mOnDialogTwoHorizontalBtnsClickListener;
    protected OnDialogOneButtonClickListener mOnDialogOneButtonClickListener;

    public DialogWithButtons(Context context) {
        super(context, R.style.App_Theme_Dialog);
        initView();
    }

    public DialogWithButtons(Context context, int theme) {
        super(context, theme);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View content = inflater.inflate(R.layout.m4399_app_view_dialog_with_buttons, null);
        mDialogContentTop = content.findViewById(R.id.app_ll_dialog_content_top);
        mBtnClose = content.findViewById(R.id.btn_close);
        mLeftButton = content.findViewById(R.id.btn_dialog_horizontal_left);
        mRightButton = content.findViewById(R.id.btn_dialog_horizontal_right);
        mHoriSplitLine = content.findViewById(R.id.v_horizontal_split_line);

        mBtnClose.setOnClickListener(this);
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);

        mDialogTitle = content.findViewById(R.id.tv_dialog_title);
        mDialogMsg = content.findViewById(R.id.tv_dialog_msg);

        // This goes through CardDialog's appending override, so the layout lands inside the card
        // instead of replacing it.
        setContentView(content);
    }

    /**
     * 获取弹框的内容TextView，如需设置样式，可获取此TextView设置
     * @return 内容TextView
     */
    public TextView getDialogMsg() {
        return mDialogMsg;
    }

    /**
     * 获取弹框的标题TextView，如需设置样式，可获取此TextView设置
     * @return 标题TextView
     */
    public TextView getDialogTitle() {
        return mDialogTitle;
    }

    @Override
    public void onClick(View v) {
        // The close icon dismisses without touching mDialogResult, so a blocking showDialog
        // returns whatever value it held before, which is null if no button was ever pressed.
        if (v == mBtnClose) {
            dismiss();

        } else if (v == mLeftButton) {
            // The left button defaults to Cancel. If both listeners are set, the one-button
            // listener runs last and its result wins.
            mDialogResult = DialogResult.Cancel;
            if (mOnDialogTwoHorizontalBtnsClickListener != null) {
                mDialogResult = mOnDialogTwoHorizontalBtnsClickListener.onLeftBtnClick();
            }
            if (mOnDialogOneButtonClickListener != null) {
                mDialogResult = mOnDialogOneButtonClickListener.onButtonClick();
            }
            // A left-button press always closes the dialog, whatever the listeners return.
            dismiss();

        } else if (v == mRightButton) {
            // The right button defaults to OK and closes the dialog only when
            // isCloseDialogWhenRightBtnClick allows it. A subclass returning false keeps the
            // dialog open, and a blocking showDialog keeps waiting.
            mDialogResult = DialogResult.OK;
            if (mOnDialogTwoHorizontalBtnsClickListener != null) {
                mDialogResult = mOnDialogTwoHorizontalBtnsClickListener.onRightBtnClick();
            }
            if (isCloseDialogWhenRightBtnClick()) {
                dismiss();
            }
        }
    }

    /**
     * 设置按钮的个数
     * @param btnNum 按钮个数， 取值主要为 1 (一个按钮) 和 2 (两个按钮)
     */
    protected void setButtonsNum(int btnNum) {
        // Any value other than 1 changes nothing, so passing 2 does not restore views hidden by an
        // earlier call with 1.
        if (btnNum == 1) {
            mHoriSplitLine.setVisibility(View.GONE);
            mRightButton.setVisibility(View.GONE);
        }
    }

    /**
     * 设置不带标题栏的内容
     * @param contentView 内容布局
     */
    public void setContentWithoutTitle(View contentView) {
        // The close icon is hidden with GONE, so it frees its space. Every existing child of the
        // top area is removed, and the given view becomes its only child.
        mBtnClose.setVisibility(View.GONE);
        mDialogContentTop.setPadding(0, 0, 0, 0);
        mDialogContentTop.removeAllViews();
        mDialogContentTop.addView(contentView, 0);
    }

    /**
     * 设置弹框内容
     * @param contentView 内容布局
     */
    public void setDialogContent(View contentView) {
        // Replaces the child at index 1, so the top area must have at least two children. It
        // cannot follow setContentWithoutTitle, which leaves only one. The new view keeps a 20dp
        // top margin, converted to pixels for this device.
        mDialogContentTop.removeViewAt(1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DensityUtils.dip2px(getContext(), 20.0f), 0, 0);
        mDialogContentTop.addView(contentView, 1, params);
    }

    /**
     * 设置弹框的主色调
     * @param themeColor
     */
    public void setDialogOneButtomTheme(DialogOneButtonTheme themeColor) {
        // The theme supplies a colour resource id, which is resolved here into a colour value. In
        // one-button mode the left button is the only one shown.
        mLeftButton.setTextColor(getContext().getResources().getColor(themeColor.getOneBtnTextColor()));
        setButtonsNum(1);
    }

    /**
     * 设置弹框的主色调
     * @param themeColor
     */
    public void setDialogTwoButtomTheme(DialogTwoButtonTheme  themeColor) {
        mLeftButton.setTextColor(getContext().getResources().getColor(themeColor.getLeftBtnTextColor()));
        mRightButton.setTextColor(getContext().getResources().getColor(themeColor.getRightBtnTextColor()));
        setButtonsNum(2);
    }

    /**
     * 设置是否显示 X 关闭按钮
     * @param isShow
     */
    public void setIsShowBtnClose(boolean isShow) {
        // INVISIBLE keeps the icon's space, unlike the GONE used in setContentWithoutTitle.
        mBtnClose.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    public void setMessageColor(int messageColor) {
        mDialogMsg.setTextColor(messageColor);
    }

    /**
     * 显示弹框
     * @param title  标题
     * @param content  内容
     * @param leftBtnContent  左按钮文本
     * @param rightBtnContent  右按钮文本
     */

    public void showDialog(String title, String content, String leftBtnContent, String rightBtnContent) {
        // A null or empty title or message hides its view entirely. Button texts are set as given.
        if (!TextUtils.isEmpty(title)) {
            mDialogTitle.setVisibility(View.VISIBLE);
            mDialogTitle.setText(title);
        } else {
            mDialogTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(content)) {
            mDialogMsg.setVisibility(View.VISIBLE);
            mDialogMsg.setText(content);
        } else {
            mDialogMsg.setVisibility(View.GONE);
        }

        mLeftButton.setText(leftBtnContent);
        mRightButton.setText(rightBtnContent);
        // This uses the non-blocking show path, so the method returns at once and callers learn
        // the outcome through the listeners.
        super.show();
    }

    /**
     * 设置两个按钮风格的弹框点击事件
     * @param listener
     */
    public void setOnDialogTwoHorizontalBtnsClickListener(OnDialogTwoHorizontalBtnsClickListener listener) {
        mOnDialogTwoHorizontalBtnsClickListener = listener;
        // Registering a listener also sets the button layout, so whichever listener setter runs
        // last decides whether the right button is hidden.
        setButtonsNum(2);
    }

    /**
     * 设置一个按钮风格的弹框点击事件
     * @param listener
     */
    public void setOnDialogOneButtonClickListener(OnDialogOneButtonClickListener listener) {
        mOnDialogOneButtonClickListener = listener;
        setButtonsNum(1);
    }

    /**
     * Hook read on every right-button press; returning false leaves closing the dialog to the
     * subclass.
     */
    protected boolean isCloseDialogWhenRightBtnClick() {
        return true;
    }

    /**
     * The value each callback returns becomes the dialog's result.
     */
    public interface OnDialogTwoHorizontalBtnsClickListener {
        DialogResult onLeftBtnClick();

        DialogResult onRightBtnClick();
    }

    public interface OnDialogOneButtonClickListener {
        DialogResult onButtonClick();
    }
}
