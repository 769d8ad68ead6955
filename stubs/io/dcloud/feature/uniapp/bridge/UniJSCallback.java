// Stand-in for uni-app's module API (not served here): hands a result back to the JavaScript caller.
package io.dcloud.feature.uniapp.bridge;

/**
 * Unlike uni-app's interface, this stub has no invokeAndKeepAlive.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
