package com.ralnoro.basis

import android.graphics.Bitmap

/**
 * Image and text helpers shared by the upload and the players.
 */
object ImageHelp {

    /**
     * Scales the bitmap down, keeping its aspect ratio, so that it fits in maxW x maxH. A bitmap
     * that already fits is returned as it is. For example, 2048x1536 into 1024x1024 gives 1024x768.
     */
    fun reviseImage(bitmap: Bitmap, maxW: Int, maxH: Int): Bitmap {
        val scale = Math.min(maxW.toFloat() / bitmap.width, maxH.toFloat() / bitmap.height)
        if (scale >= 1f) return bitmap
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (bitmap.width * scale).toInt()),
            Math.max(1, (bitmap.height * scale).toInt()), true)
    }

    /**
     * True when the text holds a Chinese, Japanese or Korean character.
     */
    fun isCJK(text: String): Boolean {
        for (c in text) {
            val block = Character.UnicodeBlock.of(c)
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HIRAGANA
                || block == Character.UnicodeBlock.KATAKANA
                || block == Character.UnicodeBlock.HANGUL_SYLLABLES
                || block == Character.UnicodeBlock.HANGUL_JAMO
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) return true
        }
        return false
    }
}
