package com.selvenia.melkfori.offline

import android.content.Context

/**
 * یک قانون نوتیفیکیشن آفلاین بر اساس یک شرط مشخص.
 *
 * هر قانون این چیزها را دارد:
 *  - [id]: شناسه یکتا (برای آمار و ثبت ارسال)
 *  - [matches]: آیا همین الان شرط برقرار است؟
 *  - [title] / [body]: متن نوتیفیکیشن
 *  - [target]: مقصد داخل اپ
 *  - [bigPicture]: تصویر بزرگ (اختیاری)
 */
interface NotificationRule {
    /**
     * Used as the analytics key prefix and matched by literal string in
     * OfflineNotifEngine.markRuleSent, so renaming it breaks those matches.
     */
    val id: String

    /**
     * The engine calls this once per run, in list order, and stops at the first true. A thrown
     * exception counts as false.
     */
    fun matches(context: Context): Boolean

    fun title(context: Context): String

    fun body(context: Context): String

    /** مقصد داخل اپ، مثلاً "search". */
    fun target(): String

    /** شناسه موجودیت مرتبط — اختیاری برای آمار */
    fun entityId(context: Context): Int? = null

    /** تصویر big-picture — اختیاری */
    fun bigPicture(context: Context): Int? = null
}
