package com.m4399.support.skin;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.m4399.support.skin2.attr.SkinAttr;
import com.m4399.support.skin2.attr.SkinAttrType;
import com.m4399.support.skin2.attr.SkinViewAttrs;
import com.m4399.support.skin2.attr.SkinViewTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Applies skin attributes to the views of bound pages (activities and fragments). A view takes
 * part through its tag, "skin:resName:attrType", several joined by "|", e.g.
 * "skin:colorPrimary:background|skin:bai_ffffff:textColor"; attrType is a SkinAttrType name.
 * The skin is the app's own resources; nothing in the library loads another one.
 */
public class SkinManager {
    private static final String TAG_PREFIX = "skin:";
    /**
     * Created eagerly, so every page shares one map and one ResourceManager.
     */
    private static final SkinManager INSTANCE = new SkinManager();

    /** Bound page -> views added to it besides its content. */
    private final Map<Object, List<SkinViewTarget>> pages = new WeakHashMap<>();
    /**
     * Built from the application context, so it holds no page.
     */
    private ResourceManager resourceManager;

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null until the first page is bound.
     */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * Whether a skin other than the app's own resources is in use.
     */
    public boolean needChangeSkin() {
        return false;
    }

    /**
     * Whether the page was recreated after its skin was lost; the app's own resources never are.
     */
    public boolean isRecycle(Activity activity) {
        return false;
    }

    public void bindByActivity(Activity activity) {
        bind(activity, activity);
    }

    public void bindByFragment(Fragment fragment) {
        bind(fragment, fragment.requireContext());
    }

    private void bind(Object page, Context context) {
        // Only the first bind builds this. Later binds reuse it whatever context they pass.
        if (resourceManager == null) {
            Context app = context.getApplicationContext();
            resourceManager = new ResourceManager(app.getResources(), app.getPackageName());
        }
        // Rebinding a bound page keeps its added views. The weak keys let a page that is never
        // unbound drop out once it is collected.
        if (!pages.containsKey(page)) {
            pages.put(page, new ArrayList<SkinViewTarget>());
        }
    }

    public void unBindByActivity(Activity activity) {
        pages.remove(activity);
    }

    public void unBindByFragment(Fragment fragment) {
        pages.remove(fragment);
    }

    public void addSkinViewByActivity(Activity activity, View view) {
        addSkinView(activity, view);
    }

    public void addSkinViewByFragment(Fragment fragment, View view) {
        addSkinView(fragment, view);
    }

    private void addSkinView(Object page, View view) {
        List<SkinViewTarget> targets = pages.get(page);
        // Views added to an unbound page, and null views, are ignored. Added views are always
        // walked with their children.
        SkinViewTarget target = new SkinViewTarget(view, true);
        if (targets != null && view != null && !targets.contains(target)) {
            targets.add(target);
        }
    }

    public void changeSkinByActivity(Activity activity) {
        // Only views under the content root are found here. Anything outside it is skinned only if
        // it was added with addSkinView.
        changeSkin(activity, activity.findViewById(android.R.id.content));
    }

    public void changeSkinByFragment(Fragment fragment) {
        // getView() is null before the fragment's view is created or after it is destroyed. Then
        // only the added views are skinned.
        changeSkin(fragment, fragment.getView());
    }

    /**
     * An unbound page (one that does not support skins) is left as it is.
     */
    private void changeSkin(Object page, View content) {
        List<SkinViewTarget> targets = pages.get(page);
        if (targets == null) {
            return;
        }
        if (content != null) {
            // Content is skinned first, then the added views. A view that is both inside content
            // and added is applied twice.
            apply(content, true);
        }
        for (SkinViewTarget target : targets) {
            apply(target.getView(), target.isIncludeChildren());
        }
    }

    private void apply(View view, boolean includeChildren) {
        // Only the view's plain tag is read, not keyed tags. A non-string tag means no skin
        // attributes.
        List<SkinAttr> attrs = parseSkinAttrs(view.getTag());
        if (!attrs.isEmpty()) {
            new SkinViewAttrs(view, attrs).apply();
        }
        if (includeChildren && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(group.getChildAt(i), true);
            }
        }
    }

    private static List<SkinAttr> parseSkinAttrs(Object tag) {
        List<SkinAttr> attrs = new ArrayList<>();
        // Only the whole tag must start with "skin:". The first part of later items is not
        // checked, so "skin:a:background|x:b:textColor" yields two attributes.
        if (!(tag instanceof String) || !((String) tag).startsWith(TAG_PREFIX)) {
            return attrs;
        }
        for (String item : ((String) tag).split("\\|")) {
            String[] parts = item.split(":");
            // A resource name containing ':' splits into more than three parts, so that item is
            // skipped, as is an empty name.
            if (parts.length != 3 || TextUtils.isEmpty(parts[1])) {
                continue;
            }
            for (SkinAttrType type : SkinAttrType.values()) {
                // An attrType matching no SkinAttrType name is dropped silently.
                if (type.getAttrType().equals(parts[2])) {
                    attrs.add(new SkinAttr(type, parts[1]));
                }
            }
        }
        return attrs;
    }
}
