/*
 * Packs every stored room's messages and room name into one JSON document, encrypts it under a
 * password, and writes it to a content URI; import reverses each step and saves the messages back
 * into Store. The key is derived from the password and a random per-file salt. The salt is
 * therefore stored in the container header, and decrypt must read it back before it can rebuild
 * the key. Room names are kept in the "rain" preferences under roomname_<room id> in both
 * directions.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * 聊天记录备份/恢复。单文件加密容器：
 *   明文为 JSON（全部房间+消息），用 PBKDF2WithHmacSHA256(12万次) 从密码派生 AES-256 密钥，
 *   AES/GCM 加密。容器格式：RAINCHAT1 魔数(9B) | salt(16B) | iv(12B) | 密文(含GCM tag)。
 */
object ChatBackup {

    /**
     * Nine bytes at offset 0; decrypt checks these byte by byte before reading anything else, so a
     * file of another kind is rejected early.
     */
    private val MAGIC = "RAINCHAT1".toByteArray(Charsets.US_ASCII)

    /**
     * The same password and salt always give the same 256-bit key, which is why only the salt
     * needs storing.
     */
    private fun key(password: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password.toCharArray(), salt, 120000, 256)
        return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
    }

    fun encrypt(payload: String, password: String): ByteArray {
        // A fresh salt and IV on each call, so encrypting the same text twice gives different
        // bytes and no IV is reused with a key.
        val salt = ByteArray(16); SecureRandom().nextBytes(salt)
        val iv = ByteArray(12); SecureRandom().nextBytes(iv)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        // doFinal appends the 128-bit tag, so ct is 16 bytes longer than the UTF-8 payload.
        val ct = c.doFinal(payload.toByteArray(Charsets.UTF_8))
        // Offsets: magic 0–8, salt 9–24, iv 25–36, ciphertext from 37; a 100-byte payload gives
        // 9+16+12+116 = 153 bytes.
        val out = ByteArray(MAGIC.size + 16 + 12 + ct.size)
        System.arraycopy(MAGIC, 0, out, 0, MAGIC.size)
        System.arraycopy(salt, 0, out, MAGIC.size, 16)
        System.arraycopy(iv, 0, out, MAGIC.size + 16, 12)
        System.arraycopy(ct, 0, out, MAGIC.size + 16 + 12, ct.size)
        return out
    }

    fun decrypt(bytes: ByteArray, password: String): String {
        // There must be at least one byte after the 37-byte header, otherwise this throws
        // IllegalArgumentException before the cipher is reached.
        require(bytes.size > MAGIC.size + 16 + 12) { "备份文件不完整" }
        for (i in MAGIC.indices) require(bytes[i] == MAGIC[i]) { "不是 rain 聊天备份文件" }
        val salt = bytes.copyOfRange(MAGIC.size, MAGIC.size + 16)
        val iv = bytes.copyOfRange(MAGIC.size + 16, MAGIC.size + 16 + 12)
        val ct = bytes.copyOfRange(MAGIC.size + 16 + 12, bytes.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A wrong password or any changed byte fails the GCM tag check in doFinal and throws,
        // instead of returning garbled text.
        c.init(Cipher.DECRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        return String(c.doFinal(ct), Charsets.UTF_8)
    }

    /** 把全部房间+消息导出并加密写到 uri。返回消息数。 */
    fun export(ctx: Context, uri: Uri, password: String): Int {
        val prefs = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
        val rooms = JSONArray()
        var total = 0
        for (rid in Store.roomIds()) {
            // Up to 20000 messages are read per room, and rooms with none are left out of the
            // backup.
            val msgs = Store.messages(rid, 20000)
            if (msgs.isEmpty()) continue
            val ja = JSONArray()
            for (m in msgs) {
                val o = JSONObject()
                o.put("id", m.id); o.put("sender", m.sender); o.put("text", m.text); o.put("ts", m.ts)
                o.put("mine", m.mine); o.put("type", m.msgtype); o.put("url", m.url)
                o.put("dur", m.duration)
                o.put("geo", m.geo)
                o.put("qn", m.quoteName); o.put("qt", m.quoteText)
                ja.put(o); total++
            }
            val ro = JSONObject()
            ro.put("id", rid)
            ro.put("name", prefs.getString("roomname_$rid", "") ?: "")
            ro.put("messages", ja)
            rooms.put(ro)
        }
        val root = JSONObject()
        // Import checks only "format"; version, exportedAt and count are written but not read
        // back.
        root.put("format", FORMAT); root.put("version", 1); root.put("exportedAt", System.currentTimeMillis())
        root.put("count", total); root.put("rooms", rooms)
        val blob = encrypt(root.toString(), password)
        // If the resolver gives no stream, the elvis throws, so a failed write is never reported
        // as a message count.
        ctx.contentResolver.openOutputStream(uri)?.use { it.write(blob) }
            ?: throw RuntimeException("无法写入备份文件")
        return total
    }

    /** 解密并把消息写回本地历史。返回恢复的消息条数。 */
    fun import(ctx: Context, uri: Uri, password: String): Int {
        val data = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw RuntimeException("无法读取备份文件")
        val txt = decrypt(data, password)
        val root = JSONObject(txt)
        // A missing key gives "", so JSON without a format field is rejected too.
        if (root.optString("format") != FORMAT) throw RuntimeException("备份格式不兼容")
        val rooms = root.optJSONArray("rooms") ?: JSONArray()
        var restored = 0
        for (i in 0 until rooms.length()) {
            // Malformed rooms and messages are skipped instead of aborting the whole import.
            val ro = rooms.optJSONObject(i) ?: continue
            val rid = ro.optString("id"); if (rid.isBlank()) continue
            val ja = ro.optJSONArray("messages") ?: continue
            val arr = ArrayList<ChatMsg>()
            for (k in 0 until ja.length()) {
                val o = ja.optJSONObject(k) ?: continue
                val id = o.optString("id"); if (id.isBlank()) continue
                // Missing fields fall back to "", 0 or false, and the type falls back to "m.text";
                // fields never exported take the ChatMsg defaults.
                arr.add(ChatMsg(id, o.optString("sender"), o.optString("text"), o.optLong("ts"),
                    o.optBoolean("mine"), o.optString("type", "m.text"), o.optString("url"),
                    o.optLong("dur"), o.optString("geo"),
                    quoteName = o.optString("qn"), quoteText = o.optString("qt")))
                restored++
            }
            // Only rooms with at least one message that has a non-blank id reach Store.save, once
            // per room with the whole list.
            if (arr.isNotEmpty()) Store.save(rid, arr)
            // The room's name goes back where export read it from.
            val name = ro.optString("name")
            if (name.isNotBlank()) ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).edit().putString("roomname_$rid", name).apply()
        }
        return restored
    }

    private const val FORMAT = "rain.chat.backup"
}
