package io.github.zentafen.vartovyisvitla.alerts

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import io.github.zentafen.vartovyisvitla.widget.Widgets
import java.util.concurrent.TimeUnit

/**
 * Периодическая фоновая проверка: WorkManager запускает её каждые ~15 мин (минимум для
 * периодических задач), а сама проверка выполняется в [Checker].
 */
class CheckWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // Periodic requests from enqueue carry no input data, so they always fall back to
        // "background".
        val reason = inputData.getString(KEY_REASON) ?: "background"
        try {
            Checker.run(applicationContext, reason)
        } finally {
            // Проверка по кнопке виджета: сообщить виджету, что обновление завершено
            // (и при ошибке тоже); фоновая проверка виджет здесь не трогает.
            if (reason == REASON_WIDGET) Widgets.refreshDone(applicationContext)
        }
        // Success is returned only when Checker.run completes; if it throws, the exception escapes
        // after the finally block and WorkManager records the run as failed.
        return Result.success()
    }

    companion object {
        private const val NAME = "schedule-check"
        private const val KEY_REASON = "reason"
        /**
         * doWork matches this exact string to decide whether to notify the widget.
         */
        private const val REASON_WIDGET = "widget button"

        /** Поставить периодическую проверку, если её ещё нет (KEEP не трогает настройку). */
        fun enqueue(context: Context) {
            val request = PeriodicWorkRequestBuilder<CheckWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED) // запускать только при наличии сети
                        .build()
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }

        /** Разовая проверка по кнопке в виджете. REPLACE — повторный тап перезапускает
         *  проверку, а не копит её в очереди. */
        fun runOnce(context: Context) {
            val request = OneTimeWorkRequestBuilder<CheckWorker>()
                .setInputData(workDataOf(KEY_REASON to REASON_WIDGET))
                // Выполнить как срочную задачу; если квоты нет — как обычную.
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // The one-time work needs its own unique name: unique names share one namespace, and
            // REPLACE under NAME would cancel the periodic check.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "$NAME-once", ExistingWorkPolicy.REPLACE, request,
            )
        }
    }
}
