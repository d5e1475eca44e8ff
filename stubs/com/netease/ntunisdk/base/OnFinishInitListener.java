/* Stand-in for UniSDK's OnFinishInitListener: how a channel tells UniSDK that its init ended (0 success). */
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
