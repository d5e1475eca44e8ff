/* Stand-in for Google Mobile Ads' AdMob adapter: the key of AdMob's own extras in an ad request. */
package com.google.ads.mediation.admob

/**
 * An empty body, unlike the real adapter.
 */
class AdMobAdapter
