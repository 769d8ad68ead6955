// Stand-in for uni-app's module API (not served here): the base of a module that JavaScript calls.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    protected UniSDKInstance mUniSDKInstance;

    /**
     * Called by the host once it has created the module.
     */
    public void bindInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
    }
}
