/*
 * Captures a reflected method with its target and arguments so the call can be made later through
 * invoke.
 */
package com.framework.models;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 方法调用元数据
 */
public class MethodInvocation {
    private Object target;
    private Method method;
    private Object[] args;

    public MethodInvocation(Method method, Object target, Object[] args){
        this.method = method;
        this.target = target;
        this.args = args;
    }

    public Object invoke() {
        Object ret;
        try {
            if (method != null) {
                // target may be null for a static method; the captured arguments are passed as
                // they are.
                ret = method.invoke(target, args);
            } else {
                return null;
            }
        } catch (IllegalAccessException e) {
            // Access and target exceptions are printed and turned into null, the same result as a
            // method that returns null; an IllegalArgumentException from wrong arguments is not
            // caught and propagates.
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
        return ret;
    }
}
