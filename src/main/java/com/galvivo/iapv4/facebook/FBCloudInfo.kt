/*
 * Builds a readable description of the bundled Facebook SDK, with its SDK and Graph API versions,
 * plus a tag when the gaming services class loads.
 */
package com.galvivo.iapv4.facebook

import com.facebook.FacebookSdk

object FBCloudInfo {
      fun getVersion(): String {

            var version = "not imported"
            try {
                  version = "${FacebookSdk.getSdkVersion()}, (graphAPI : ${FacebookSdk.getGraphApiVersion()}\n"
                  Class.forName("com.facebook.gamingservices.GamingServices")
                  version += "(facebook gamingservices)"
            }catch (e:Throwable){
                  // After any failure, this only reports whether the core SDK class can be loaded.
                  try{
                        Class.forName("com.facebook.FacebookSdk")
                        version = "imported"
                  }catch(e:Throwable) {
                        version = "not imported"
                  }
            }
            return version
      }
}
