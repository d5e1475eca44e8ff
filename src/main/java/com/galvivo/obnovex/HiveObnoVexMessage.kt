/*
 * Gives TPMessage a HiveObnoVex subtype built from a JsonObject.
 */
package com.galvivo.obnovex

import com.google.gson.JsonObject
import io.obnovex.entity.channel.TPMessage

class HiveObnoVexMessage : TPMessage {
    constructor(jsonObject: JsonObject) : super(jsonObject)
}
