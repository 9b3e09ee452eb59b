package com.m4399.support.skin;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Looks skin resources up by name in one package's resources.
 */
public class ResourceManager {
    private final Resources resources;
    private final String packageName;

    public ResourceManager(Resources resources, String packageName) {
        this.resources = resources;
        this.packageName = packageName;
    }

    /**
     * getIdentifier returns 0 when there is no resource of that name and type. Every lookup below
     * treats 0 as missing.
     */
    private int getId(String name, String type) {
        return resources.getIdentifier(name, type, packageName);
    }

    /**
     * A drawable or a mipmap of that name, or null.
     */
    public Drawable getDrawableByName(String name) {
        int id = getId(name, "drawable");
        if (id == 0) {
            // A drawable wins over a mipmap of the same name.
            id = getId(name, "mipmap");
        }
        return id == 0 ? null : resources.getDrawable(id, null);
    }

    /**
     * The colour of that name, or -1 if there is none.
     */
    public int getColor(String name) {
        int id = getId(name, "color");
        return id == 0 ? -1 : resources.getColor(id, null);
    }

    public ColorStateList getColorStateList(String name) {
        // This searches the same color type as getColor, so a plain colour and a selector share
        // one namespace.
        int id = getId(name, "color");
        return id == 0 ? null : resources.getColorStateList(id, null);
    }

    public String getString(String name) {
        int id = getId(name, "string");
        // A missing string gives null, not an empty string.
        return id == 0 ? null : resources.getString(id);
    }
}
