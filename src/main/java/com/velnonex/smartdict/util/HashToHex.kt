package com.velnonex.smartdict.util

/** 哈希值的无符号十六进制文本，如 -1 → "ffffffff"。 */
fun Int.hashToHex(): String = Integer.toHexString(this)
