package net.fenbezo.app.ui

import android.content.Context
import android.media.MediaPlayer
import net.fenbezo.app.R

/** The sounds DeviceUiPreferences.shakeSound names, with the label the settings show. */
object ShakeSounds {
    val all = linkedMapOf(
        "EGG" to ("摇鸡蛋" to R.raw.shake_egg),
        "COIN" to ("硬币" to R.raw.shake_coin),
        "BOTTLE" to ("瓶子" to R.raw.shake_bottle),
        "CEREAL" to ("麦片" to R.raw.shake_cereal),
        "PILLS" to ("药丸" to R.raw.shake_pills),
        "RATTLE" to ("拨浪鼓" to R.raw.shake_rattle),
        "LOCK" to ("锁扣" to R.raw.shake_lock),
        "RELOAD" to ("上膛" to R.raw.shake_reload),
        "ARROW_IMPACT" to ("中箭" to R.raw.shake_arrow_impact),
        "BURNING_ARROW" to ("火箭" to R.raw.shake_burning_arrow),
        "SWORD_DRAW" to ("拔剑" to R.raw.shake_sword_draw),
        "SWORD_CLASH" to ("刀剑相击" to R.raw.shake_sword_clash),
    )

    /** An unknown name plays the default egg; a player that cannot be built plays nothing. */
    fun play(context: Context, name: String) {
        val resource = (all[name] ?: all.getValue("EGG")).second
        MediaPlayer.create(context.applicationContext, resource)?.apply {
            setOnCompletionListener { it.release() }
            start()
        }
    }
}
