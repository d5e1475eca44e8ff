/* Stand-in for UniSDK's adv2 AdCommonInterface: one ad of a channel, loaded and shown for its ad unit. */
package com.netease.ntunisdk.adv2;

public interface AdCommonInterface {
    void load(AdUnit adUnit);

    /** True when the ad shows. */
    boolean show(AdUnit adUnit);
}
