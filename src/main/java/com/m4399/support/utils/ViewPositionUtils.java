/*
 * Hit-tests views against a point in screen coordinates, using each view's position from
 * getLocationOnScreen and its current width and height. findViewsByPosition applies that
 * containment test recursively to collect the views under the point.
 */
package com.m4399.support.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 用于判断 view 的位置
 */
public class ViewPositionUtils {

    /**
     * 通过坐标，获取对应的所有子View(包含父view,子view也包含他们的父view)
     */
    public static ArrayList<View> findViewsByPosition(View group, int targetX, int targetY) {
        // Returns null only for a null view. For a group with children, the hit direct children
        // come first in child order, followed by the results of recursing into each hit child
        // group; the group itself is not added. For example, a root whose hit children are A (a
        // group) and C, with B inside A also hit, gives [A, C, B]. A plain view or a childless
        // group is listed only if it contains the point.
        if (group == null) {
            return null;
        }

        ArrayList<View> list = new ArrayList<>();
        if (!(group instanceof ViewGroup)) {
            if (isViewConatinPoint(group, targetX, targetY)) {
                list.add(group);
            }
            return list;
        }

        ViewGroup viewGroup = (ViewGroup) group;
        int n = viewGroup.getChildCount();
        if (n > 0) {
            ArrayList<View> mark = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                View itemView = viewGroup.getChildAt(i);
                if (isViewConatinPoint(itemView, targetX, targetY)) {
                    if (itemView instanceof ViewGroup) {
                        mark.addAll(findViewsByPosition(itemView, targetX, targetY));
                    }
                    list.add(itemView);
                }
            }

            list.addAll(mark);
            return list;
        }
        if (isViewConatinPoint(group, targetX, targetY)) {
            list.add(group);
        }
        return list;
    }

    /**
     * 获取 View 在屏幕上的坐标
     */
    public static Rect getViewRect(View view) {
        Rect result = new Rect();
        int pos[] = new int[2];
        view.getLocationOnScreen(pos);
        result.left = pos[0];
        result.top = pos[1];

        result.right = result.left + view.getWidth();
        result.bottom = result.top + view.getHeight();
        return result;
    }


    /**
     * 查看 坐标是否在某个view上
     */
    public static boolean isViewConatinPoint(View view, int targetX, int targetY) {
        int[] leftTop = {0, 0};
        //获取控件在屏幕中的位置，返回的数组分别为控件左顶点的 x、y 的值
        view.getLocationOnScreen(leftTop);
        int left = leftTop[0];
        int top = leftTop[1];
        int bottom = top + view.getHeight();
        int right = left + view.getWidth();
        // A zero width or height fails left < right or top < bottom, so such a view never matches;
        // the right and bottom edges are exclusive.
        return left < right && top < bottom && targetX >= left && targetX < right && targetY >= top
                && targetY < bottom;
    }
}
