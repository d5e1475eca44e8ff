/* Stand-in for UniSDK's adv2 NewAdListener: the channel makes the ad of an ad unit and type (null for a type it lacks). */
package com.netease.ntunisdk.adv2;

public interface NewAdListener {
    AdCommonInterface newAdv(String adUnitId, String adType);
}
