/* Stand-in for the LINE SDK's LineApiResponseCode (LINE sign-in is a sign-in service, not rebuilt). */
package com.linecorp.linesdk;

public enum LineApiResponseCode { SUCCESS, CANCEL, AUTHENTICATION_AGENT_ERROR, SERVER_ERROR, NETWORK_ERROR, INTERNAL_ERROR }
