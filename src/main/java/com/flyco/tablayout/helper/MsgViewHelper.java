/*
 * Sizes and fills a MsgView badge placed in a RelativeLayout. setSize forces a square of the given
 * pixel width, and show picks a dot or a numbered badge from the count. Both methods return
 * silently on a null view and cast its layout params to RelativeLayout.LayoutParams without
 * checking.
 */
package com.flyco.tablayout.helper;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.flyco.tablayout.widget.MsgView;

public class MsgViewHelper {

    public static void setSize(MsgView tipView, int width) {
        if (tipView == null) return;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
        lp.width = width;
        lp.height = width;
        tipView.setLayoutParams(lp);
    }

    public static void show(MsgView tipView, int num) {
        if (tipView == null) return;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
        DisplayMetrics dm = tipView.getResources().getDisplayMetrics();
        tipView.setVisibility(View.VISIBLE);

        // A count of zero or less gives a 5dp dot with no text and no stroke; at density 2.0 that
        // is 10x10 px.
        if (num <= 0) {// <=0显示小红点
            tipView.setStrokeWidth(0);
            tipView.setText("");
            lp.width = (int) (5 * dm.density);
            lp.height = (int) (5 * dm.density);
            tipView.setLayoutParams(lp);
        } else {
            // Numbered badges are 18dp high: 1..9 get an 18dp circle, 10..99 wrap their text with
            // 6dp side padding, and anything above 99 shows the fixed text 99+ with the same wrap
            // and padding.
            lp.height = (int) (18 * dm.density);
            if (num > 0 && num < 10) {//圆形
                lp.width = (int) (18 * dm.density);
                tipView.setText(num + "");
            } else if (num > 9 && num < 100) {//宽度自适应
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                tipView.setPadding((int) (6 * dm.density), 0, (int) (6 * dm.density), 0);
                tipView.setText(num + "");
            } else {//大于99,显示99+
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                tipView.setPadding((int) (6 * dm.density), 0, (int) (6 * dm.density), 0);
                tipView.setText("99+");
            }
            tipView.setLayoutParams(lp);
        }
    }
}
