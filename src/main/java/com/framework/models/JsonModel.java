/*
 * Base for entities that also map to JSON: subclasses must implement parse, and compose returns
 * null unless overridden.
 */
package com.framework.models;

import org.json.JSONObject;

/**
 * json序列化和反序列公共接口
 */
public abstract class JsonModel extends DbModel {

    public abstract void parse(JSONObject json);
    public JSONObject compose() {
        return null;
    }
}
