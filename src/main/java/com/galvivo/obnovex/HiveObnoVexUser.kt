/*
 * Gives TPUser a HiveObnoVex subtype built from a JsonObject.
 */
package com.galvivo.obnovex

import com.google.gson.JsonObject
import io.obnovex.entity.user.TPUser

class HiveObnoVexUser : TPUser {
    constructor(jsonObject: JsonObject) : super(jsonObject)
}
