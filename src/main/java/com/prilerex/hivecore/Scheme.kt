/*
 * Wraps a scheme URL string as its own type for passing and logging.
 */
package com.prilerex.hivecore

/** A URL of the SDK's own scheme that a page opens to answer the app, e.g. c2s://marketSelectResult?result=google. */
class Scheme(val url: String) {
    override fun toString() = "Scheme($url)"
}
