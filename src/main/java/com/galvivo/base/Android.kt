/*
 * Reads device and locale facts on every access, and converts Serializable objects to Base64 text
 * and back so they can be stored as strings. serialize and deserialize are inverses: the text from
 * serialize gives back an equal object graph through deserialize.
 */
package com.galvivo.base

import android.os.Build
import android.util.Base64
import com.prilerex.hivecore.HiveKeys
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Locale

/** Facts of the device, and the serialization of the SDK's stored objects. */
object Android {
    /**
     * Read on each access, so a change of the default locale shows at the next read.
     */
    @JvmStatic
    val language: String get() = Locale.getDefault().language

    /** The app's version name. */
    @JvmStatic
    val appVersion: String get() = HiveKeys.KEY_app_version.currentValue() as String

    @JvmStatic
    val country: String get() = Locale.getDefault().country

    /** The device's model, null where the build names none. */
    @JvmStatic
    val deviceModel: String? get() = Build.MODEL?.ifBlank { null }

    /**
     * The user-visible Android release string, for example "13".
     */
    @JvmStatic
    val OSVersion: String get() = Build.VERSION.RELEASE

    /** The object as Base64 text of its Java serialization; null when it can't be serialized. */
    @JvmStatic
    fun serialize(value: Serializable): String? = runCatching {
        val bytes = ByteArrayOutputStream()
        // use closes the stream, flushing it, before the bytes are read. A non-serializable object
        // anywhere in the graph throws, and the whole call returns null.
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        // NO_WRAP keeps the text on one line and matches the flag deserialize decodes with.
        Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }.getOrNull()

    /** The object that [serialize] wrote; throws on other text. */
    @JvmStatic
    fun deserialize(text: String): Any? = ObjectInputStream(ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).use { it.readObject() }
}
