// Stand-in for the uni-app host's module base class: the host creates the module, then sets
// mUniSDKInstance to the page instance.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public class UniModule {

    public AbsSDKInstance mUniSDKInstance;
}
