/*
 * Lists the membership levels returned by AvatarVipHelper.getVipKind.
 */
package com.velnonex.smartdict.buddy

enum class AvatarVipKind { NONE, VIP, SVIP }
