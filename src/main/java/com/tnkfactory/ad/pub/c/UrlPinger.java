/*
 * Fires GET requests at tracking URLs and reports each outcome as a short text. invokeUrl puts the
 * given number in place of the "[ERRORCODE]" placeholder. It then opens either an HTTPS connection
 * using a TlsSocketFactory or a plain HTTP connection, based on the URL prefix, with 3-second
 * connect and read timeouts, and returns "… ResponseCode : <status>". invokeAll gives each URL its
 * own new thread, passes code 0 and drops the results. The single instance is created on the first
 * getInstance call and carries no fields.
 */
package com.tnkfactory.ad.pub.c;

import com.tnkfactory.ad.Logger;
import com.tnkfactory.ad.pub.a.TlsSocketFactory;

import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public final class UrlPinger {

  public static UrlPinger instance;

  public static UrlPinger getInstance() {
    if (instance == null) {
      instance = new UrlPinger();
    }

    return instance;
  }

  /**
   * Example: a URL ending "?e=[ERRORCODE]" called with impType 5 requests "?e=5". On the HTTPS
   * branch any failure returns null. On the other branch the exception's text is returned instead,
   * so a null URL reaches the plain branch and comes back as its failure text.
   */
  public static String invokeUrl(String actionUrl, int impType) {
    String result = null;

    if (actionUrl != null) {
      actionUrl = actionUrl.replace("[ERRORCODE]", "" + impType);
    }

    // This is a plain prefix match, so any URL not starting with "https", or none, takes the
    // HttpURLConnection branch.
    if (actionUrl != null && actionUrl.startsWith("https")) {
      HttpsURLConnection conn = null;
      try {
        URL url = new URL(actionUrl);
        conn = (HttpsURLConnection) url.openConnection();
        conn.setReadTimeout(3000);
        conn.setConnectTimeout(3000);
        conn.setDoOutput(false);
        conn.setUseCaches(false);
        conn.setRequestMethod("GET");
        conn.setSSLSocketFactory(new TlsSocketFactory());

        // getResponseCode sends the request and blocks for up to the timeouts; the finally block
        // still disconnects when it throws.
        result = "Https ResponseCode : " + conn.getResponseCode();

        conn.disconnect();
      } catch (SocketException e) {
        // failures leave the result null
      } catch (Exception e) {
        // failures leave the result null
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
      }
    } else {
      HttpURLConnection conn = null;
      try {
        URL url = new URL(actionUrl);
        conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);
        conn.setDoOutput(false);
        conn.setUseCaches(false);
        conn.setRequestMethod("GET");

        result = "HTTP ResponseCode : " + conn.getResponseCode();

        conn.disconnect();
      } catch (Exception e) {
        result = e.toString();
      } finally {
        try {
          if (conn != null) {
            conn.disconnect();
          }
        } catch (Exception ee) {
          // ignored
        }
      }
    }

    Logger.d("https invoke " + actionUrl + " : return code = " + result);

    return result;
  }

  public final void invokeAll(ArrayList<String> beaconAll) {
    if (beaconAll == null || beaconAll.isEmpty()) return;
    for (String url : beaconAll) {
      new Thread(
              () -> {
                try {
                  invokeUrl(url, 0);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              })
          .start();
    }
  }
}
