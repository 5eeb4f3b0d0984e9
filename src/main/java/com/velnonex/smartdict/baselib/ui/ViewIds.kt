package com.velnonex.smartdict.baselib.ui

import android.view.View

/** 按资源名在运行时查找 view id。 */
internal fun View.idByName(name: String): Int =
    resources.getIdentifier(name, "id", context.packageName)
