/*
 * Wraps a TPChannel built from a JsonObject and overrides its user and message getters so each
 * result goes through the HiveObnoVex converters. Every getter call reads the superclass data
 * again and builds a new collection, so changes to a returned list or map do not reach the
 * channel.
 */
package com.galvivo.obnovex

import com.google.gson.JsonObject
import io.obnovex.entity.channel.TPChannel
import io.obnovex.entity.user.TPUser

/**
 * Returns members, banned and muted users and the last message as HiveObnoVex wrapper types.
 */
class HiveObnoVexChannel : TPChannel {
    constructor(jsonObject: JsonObject) : super(jsonObject)

    /**
     * Copies each superclass entry into a new map under its original key, with only the value
     * converted by toHtpUser.
     */
    override fun getMemberMap(): Map<String, HiveObnoVexUser?> {
        val map: MutableMap<String, HiveObnoVexUser> = mutableMapOf<String, HiveObnoVexUser>()
        val memberMap: Map<String, TPUser> = super.getMemberMap()
        for ((key, value) in memberMap) {
            map[key] = HiveObnoVex.toHtpUser(value)
        }
        return map
    }

    override fun getMembers(): List<HiveObnoVexUser?> {
        return super.getMembers().map { HiveObnoVex.toHtpUser(it) }.toMutableList()
    }

    override fun getBannedUsers(): List<HiveObnoVexUser?> {
        return super.getBannedUsers().map { HiveObnoVex.toHtpUser(it) }.toMutableList()
    }

    override fun getMutedUsers(): List<HiveObnoVexUser?> {
        return super.getMutedUsers().map { HiveObnoVex.toHtpUser(it) }.toMutableList()
    }

    /**
     * A missing last message stays null and toHtpMessage is not called.
     */
    override fun getLastMessage(): HiveObnoVexMessage? {
        return super.getLastMessage()?.let { HiveObnoVex.toHtpMessage(it) }
    }
}
