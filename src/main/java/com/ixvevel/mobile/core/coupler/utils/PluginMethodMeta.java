/*
 * Wraps a reflected method and sorts it into one of three call styles by its parameter count and
 * return type.
 */
package com.ixvevel.mobile.core.coupler.utils;

import java.lang.reflect.Method;

public class PluginMethodMeta {
    private Method method;
    public enum MethodTypes { TYPE_ASYNCHRONOUS, TYPE_EXECUTE_ONLY, TYPE_EXECUTE_WITH_RETURN };

    public PluginMethodMeta(Method method) {
        this.method =  method;
    }

    @Override
    public String toString() {
        return String.format("PluginMethodMeta{methodName='%s', method=%s, methodType=%s}", getMethodName(), getMethod(), getMethodType());
    }

    public String getMethodName() {
        return method.getName();
    }

    public Method getMethod() {
        return method;
    }

    // More than one parameter means the method takes a callback and runs asynchronously
    MethodTypes getMethodType() {
        MethodTypes types = MethodTypes.TYPE_EXECUTE_WITH_RETURN;
        // The parameter count is checked before the return type. For example, (String, callback)
        // is asynchronous even if it returns a value, (String) returning void is execute-only, and
        // (String) returning String, or zero parameters with a return, is execute-with-return.
        if (method.getParameterTypes().length > 1)
            return MethodTypes.TYPE_ASYNCHRONOUS;
        Class returnType = method.getReturnType();
        if (void.class.equals(returnType))
            types = MethodTypes.TYPE_EXECUTE_ONLY;
        return types;
    }
}
