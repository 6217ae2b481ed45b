/*
 * String extensions that produce an MD5 hex digest, measure text width in pixels and spell a
 * numeric string as a Chinese uppercase money amount. toChineseCapital rounds the value to cents
 * and splits it into whole yuan and a jiao/fen remainder. It spells the yuan in four-digit groups
 * for 亿, 万 and units through a nested convert, then appends the jiao and fen and strips leading 零.
 */
package com.talvidor.crmv.helper

import android.graphics.Paint
import android.graphics.Rect
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

fun String.toMD5(): String? {
    // Empty input gives null rather than the digest of empty bytes.
    if (this.isEmpty()) return null
    var md5Result: String? = ""
    try {
        // 创建具有指定算法名称的信息摘要
        val instance = MessageDigest.getInstance("MD5")
        // 使用指定的字节数组对摘要进行最后更新，然后完成摘要计算
        val digest = instance.digest(this.toByteArray())

        // 将得到的字节数组变成16进制的字符串
        for (b in digest) {
            // Masking with 0xff maps each signed byte to 0..255, and single digits are padded, so
            // -1 gives "ff" and 10 gives "0a"; the result always has 32 characters.
            val shaHex = Integer.toHexString(b.toInt() and 0xff)
            md5Result += if (shaHex.length == 1) {
                "0${shaHex}"
            } else {
                shaHex
            }
        }
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
        return null
    }

    return md5Result
}

/**
 * Makes a fresh Paint with the default typeface each call; getTextBounds gives the tight glyph
 * bounds, so the width can differ from the advance width.
 */
fun String.strWidth(textSize: Float): Int {
    val rect = Rect()
    val paint = Paint()
    paint.textSize = textSize
    paint.getTextBounds(this, 0, this.length, rect)

    return rect.width()
}
/**
 * 换成大写金额
 */
fun String.toChineseCapital(): String {
    // Text that does not parse as a number is returned unchanged.
    val moncywuhanyanjia = this.toDoubleOrNull()
    if (moncywuhanyanjia == null) {
        return this
    } else {
        var money = moncywuhanyanjia
        var result = ""
        // Rounds to cents first: "1234.56" gives 123456, so number is 1234 and suijiao is 56.
        var number = Math.round(money * 100) / 100
        var suijiao = (Math.round(money * 100) % 100).toInt()

        val chineseChar = listOf("零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖")

        if (number > 1000000000000L) {
            return "大于万亿"
        }
        // Spells one group from 0 to 9999, with a 零 for each gap. convert(1005) gives 壹仟零伍, and
        // convert(205) gives 零贰佰零伍, where the leading 零 marks the gap after a higher group.
        fun convert(number: Int): String {
            var haveZero = false
            var result = ""
            if (number >= 10000) return ""
            // 千位
            if (number / 1000 != 0) {
                result += chineseChar.get(number / 1000)
                result += "仟"
            } else if (number / 100 != 0) {
                haveZero = true
                result += "零"
            }
            // 百位
            if (number % 1000 / 100 != 0) {
                haveZero = false
                result += chineseChar.get(number % 1000 / 100)
                result += "佰"
            } else if (number % 1000 / 10 != 0 && haveZero != true) {
                haveZero = true
                result += "零"
            }

            // 十位
            if (number % 100 / 10 != 0) {
                haveZero = false
                result += chineseChar.get(number % 100 / 10)
                result += "拾"
            } else if (number % 100 != 0 && number > 10 && haveZero != true) {
                result += "零"
            }

            // 个位
            if (number % 10 != 0) {
                result += chineseChar.get(number % 10)
            }
            return result
        }
        var yi = 100000000
        if ((number) >= yi) {
            result += convert(((number) / yi).toInt());
            result += "亿";
            number = number % yi
        }

        var wan = 10000
        if ((number) >= wan) {
            result += convert(((number) / wan).toInt());
            result += "万"
            number = number % wan
        }
        // Yuan are added only when the low group is at least 1, so 20000 yields 贰万 with no 元, and
        // "0" yields an empty string.
        if (number >= 1) {
            result += convert(number.toInt())
            result += "元"
        }

        // The fraction is always prefixed with 零: 1234.56 gives 壹仟贰佰叁拾肆元零伍角陆分, and 0.5 gives 零伍角
        // before stripping.
        if (suijiao != 0) {
            result += "零"
            if (suijiao / 10 != 0) {
                result += chineseChar.get(suijiao / 10)
                result += "角"
            }
            if (suijiao % 10 != 0) {
                result += chineseChar.get(suijiao % 10)
                result += "分"
            }
        }
        // 去掉开头的零
        while (result.startsWith("零")) {
            result = result.removePrefix("零")
        }
        return result
    }
}
