package Q

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * From API 26 the channel gives what DEFAULT_ALL gives the builder before it.
 */
object a_2 {

    fun i(id: String, name: String) = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)

    fun t(channel: NotificationChannel) = channel.enableVibration(true)

    fun C(channel: NotificationChannel) = channel.enableLights(true)
}
