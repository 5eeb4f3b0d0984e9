/*
 * Turns an ArticleCardDto into ready-to-draw values for a knowledge card. Color strings from the
 * server are parsed, checked against dark mode, and replaced by theme colors when they are missing
 * or too bright. The background class picks a drawable, and the duration in seconds becomes a
 * minute label. toCardUi is the entry point; it calls resolveColor, which calls parseColorOrNull.
 */
package com.velnonex.smartdict.knowledge

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.velnonex.smartdict.R
import com.velnonex.smartdict.network.model.ArticleCardDto
import java.util.regex.Pattern

object ArticleUiMapper {

    /**
     * Keeps the untouched dto beside the resolved color ints, drawable resource and label, so the
     * card needs no further parsing.
     */
    data class CardUi(
        val raw: ArticleCardDto,
        val icon: String,
        val iconBgColor: Int,
        val cardBgRes: Int,
        val tagBgColor: Int,
        val tagTextColor: Int,
        val durationLabel: String
    )

    /**
     * Accepts "#..." hex, rgb/rgba(...) or any string Color.parseColor understands, and any
     * exception becomes null. For example, "rgba(255, 0, 0, 0.5)" gives alpha (0.5*255).toInt() =
     * 127.
     */
    fun parseColorOrNull(s: String?): Int? {
        val v = s?.trim().orEmpty()
        if (v.isEmpty()) return null
        return runCatching {
            when {
                v.startsWith("#") -> Color.parseColor(v)
                else -> {
                    val m = Pattern.compile("rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+)(?:,\\s*([\\d.]+))?\\)")
                        .matcher(v)
                    if (m.find()) {
                        val r = m.group(1).toInt()
                        val g = m.group(2).toInt()
                        val b = m.group(3).toInt()
                        // A missing alpha means fully opaque, and an alpha above 1 is clamped to
                        // 255.
                        val a = m.group(4)?.toFloatOrNull() ?: 1f
                        Color.argb((a * 255).toInt().coerceIn(0, 255), r, g, b)
                    } else {
                        Color.parseColor(v)
                    }
                }
            }
        }.getOrNull()
    }

    fun resolveColor(
        resId: Int,
        colorString: String?,
        context: Context
    ): Int {
        val parsed = parseColorOrNull(colorString)
        if (parsed != null) {
            val isDark = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            if (isDark) {
                // 深色模式下过亮的颜色回退到主题色
                val lum = ((0.2126 * (Color.red(parsed) / 255.0)) +
                    (0.7152 * (Color.green(parsed) / 255.0)) +
                    (0.0722 * (Color.blue(parsed) / 255.0)))
                if (lum > 0.65) {
                    return ContextCompat.getColor(context, resId)
                }
            }
            return parsed
        }
        return ContextCompat.getColor(context, resId)
    }

    /**
     * Rounds down to whole minutes: 125 gives "2分钟". Anything under 60 seconds, zero or negative
     * gives an empty label.
     */
    fun formatMinutes(seconds: Int): String {
        if (seconds <= 0) return ""
        val m = seconds / 60
        if (m <= 0) return ""
        return "${m}分钟"
    }

    fun toCardUi(context: android.content.Context, dto: ArticleCardDto): CardUi {
        return CardUi(
            raw = dto,
            icon = dto.icon?.takeIf { it.isNotBlank() } ?: "📖",
            iconBgColor = resolveColor(R.color.theme_accent, dto.iconBg, context),
            cardBgRes = when (dto.bgClass?.trim()) {
                "bg-green" -> R.drawable.bg_knowledge_card_green
                "bg-blue" -> R.drawable.bg_knowledge_card_blue
                "bg-rose" -> R.drawable.bg_knowledge_card_rose
                else -> R.drawable.bg_knowledge_card_purple
            },
            tagBgColor = resolveColor(R.color.theme_icon_tag_bg, dto.tagBg, context),
            tagTextColor = resolveColor(R.color.theme_icon_tag_text, dto.tagColor, context),
            durationLabel = formatMinutes(dto.duration)
        )
    }
}
