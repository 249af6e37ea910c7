package com.selvenia.melkfori.offline

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.selvenia.melkfori.MainActivity
import com.selvenia.melkfori.R

/**
 * ساخت کانال و ارسال نوتیفیکیشن‌های آفلاین.
 *
 * لمس نوتیف MainActivity را با مقصد، موجودیت، کلید و قانون نوتیف باز می‌کند
 * تا صفحهٔ مقصد باز شود و رویداد opened_target ثبت شود.
 */
object OfflineNotifier {

    private const val CHANNEL_ID = "melkfori_offline"

    // تصاویر big-picture مراحل «عدم ورود»
    val IMAGE_HOME_30: Int = R.drawable.notif_home_3
    val IMAGE_HOME: Int = R.drawable.notif_home_2
    val IMAGE_BUYER: Int = R.drawable.notif_buyer_1

    /** کانال اعلان‌ها (از API 26) */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(CHANNEL_ID, "اعلان‌های ملک فوری", NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * ارسال نوتیف؛ هر قانون شناسهٔ نوتیف خودش را دارد، پس نوتیف تازهٔ همان قانون جایگزین قبلی می‌شود.
     */
    fun post(
        context: Context,
        ruleId: String,
        title: String,
        body: String,
        target: String,
        entityId: Int?,
        bigPicture: Int?
    ) {
        val notifKey = "$ruleId-${System.currentTimeMillis()}"
        val open = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(MainActivity.EXTRA_OPEN_TARGET, target)
            if (entityId != null) putExtra(MainActivity.EXTRA_OPEN_ENTITY, entityId)
            putExtra(MainActivity.EXTRA_NOTIF_KEY, notifKey)
            putExtra(MainActivity.EXTRA_NOTIF_RULE, ruleId)
        }
        val tap = PendingIntent.getActivity(
            context, ruleId.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_bell)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(tap)
            .setAutoCancel(true)
        if (bigPicture != null) {
            builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(BitmapFactory.decodeResource(context.resources, bigPicture))
                    .setSummaryText(body)
            )
        }
        NotificationManagerCompat.from(context).notify(ruleId.hashCode(), builder.build())
    }
}
