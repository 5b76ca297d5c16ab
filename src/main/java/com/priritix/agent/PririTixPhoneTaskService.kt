package com.priritix.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Foreground service that keeps a phone task running while the agent works on other apps: one task
 * at a time, with a progress notification that counts completed steps and offers Stop, and an
 * optional progress overlay that dialogs and browser surfaces pause while they are shown.
 */
class PririTixPhoneTaskService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val taskId = intent?.getStringExtra(EXTRA_TASK_ID)
        if (intent?.action == ACTION_STOP) {
            if (taskId != null) stopTask(taskId)
            if (activeTaskId() == null) stopSelf()
            return START_NOT_STICKY
        }
        if (taskId == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        update(intent)
        return START_NOT_STICKY
    }

    /** Shows the task that [intent] describes; a refused foreground start leaves it inactive. */
    private fun update(intent: Intent) {
        val taskId = intent.getStringExtra(EXTRA_TASK_ID) ?: return
        val steps = intent.getStringArrayListExtra(EXTRA_STEPS).orEmpty()
        val remaining = intent.getStringArrayListExtra(EXTRA_REMAINING).orEmpty()
        val running = synchronized(lock) { current?.takeIf { it.taskId == taskId } }
        val task = Task(
            taskId = taskId,
            title = intent.getStringExtra(EXTRA_TITLE).orEmpty(),
            steps = steps,
            completed = (steps.size - remaining.size).coerceIn(0, steps.size),
            overlay = intent.getBooleanExtra(EXTRA_OVERLAY, false),
            silent = intent.getBooleanExtra(EXTRA_SILENT, false),
            startedAt = running?.startedAt ?: intent.getLongExtra(EXTRA_STARTED_AT, SystemClock.elapsedRealtime()),
            extras = intent.getSerializableExtra(EXTRA_RECEIPT) as? HashMap<*, *> ?: HashMap<String, Any?>(),
        )
        try {
            startForeground(NOTIFICATION_ID, notification(task))
        } catch (error: IllegalStateException) {
            // Android refuses a foreground start from the background; the task never becomes active.
            if (running == null) stopSelf()
            return
        }
        synchronized(lock) {
            // A new task replaces the previous one; its pauses go with it.
            if (running == null) pauses.clear()
            current = task
            service = this
        }
        updateOverlay()
    }

    override fun onDestroy() {
        synchronized(lock) {
            if (service === this) service = null
        }
        super.onDestroy()
    }

    private fun notification(task: Task): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.phone_task_channel), NotificationManager.IMPORTANCE_LOW)
        )
        val stop = PendingIntent.getService(
            this,
            task.taskId.hashCode(),
            Intent(this, PririTixPhoneTaskService::class.java).setAction(ACTION_STOP).putExtra(EXTRA_TASK_ID, task.taskId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(task.title.ifBlank { getString(R.string.phone_task_title) })
            .setContentText(
                if (task.steps.isEmpty()) getString(R.string.phone_task_body)
                else getString(R.string.phone_task_completed_steps, task.completed, task.steps.size)
            )
            .setProgress(task.steps.size, task.completed, false)
            .setOngoing(true)
            .setSilent(task.silent)
            .addAction(0, getString(R.string.phone_task_stop), stop)
            .build()
    }

    private class Task(
        val taskId: String,
        val title: String,
        val steps: List<String>,
        val completed: Int,
        val overlay: Boolean,
        val silent: Boolean,
        val startedAt: Long,
        val extras: Map<*, *>,
    )

    /**
     * Keeps the task's progress overlay hidden until released. Release is idempotent, so the
     * owners that release on several paths (dismissal, detach, replacement) release it once.
     */
    class OverlayPauseLease internal constructor(
        private val taskId: String,
        val hostId: String,
        val ownerId: String,
        val pauseId: String,
    ) {
        private val released = AtomicBoolean(false)

        fun release() {
            if (!released.compareAndSet(false, true)) return
            synchronized(lock) { pauses.remove(this) }
            updateOverlay()
        }

        fun ownsTask(taskId: String): Boolean = !released.get() && this.taskId == taskId
    }

    companion object {
        const val ACTION_STOP = "com.priritix.agent.action.STOP_PHONE_TASK"
        const val EXTRA_TASK_ID = "task_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_STEPS = "steps"
        const val EXTRA_REMAINING = "remaining"
        const val EXTRA_OVERLAY = "overlay"
        const val EXTRA_SILENT = "silent"
        const val EXTRA_STARTED_AT = "started_at"
        const val EXTRA_RECEIPT = "receipt"
        private const val CHANNEL_ID = "phone-task"
        private const val NOTIFICATION_ID = 4960

        private val lock = Any()
        private var current: Task? = null
        private var service: PririTixPhoneTaskService? = null
        private val pauses = mutableListOf<OverlayPauseLease>()

        /** Told the id of each task that ends, so state tied to it can go too. */
        @Volatile
        var stopped: ((String) -> Unit)? = null

        fun activeTaskId(): String? = synchronized(lock) { current?.taskId }

        /** What the agent needs to know about a task; "active" is true only while it runs. */
        fun agentReceipt(taskId: String): Map<String, Any?> = synchronized(lock) {
            val task = current?.takeIf { it.taskId == taskId && service != null }
                ?: return@synchronized mapOf("task_id" to taskId, "active" to false)
            LinkedHashMap<String, Any?>().apply {
                task.extras.forEach { (key, value) -> put(key.toString(), value) }
                put("task_id", taskId)
                put("active", true)
                put("completed_steps", task.completed)
                put("total_steps", task.steps.size)
                put("overlay", task.overlay)
                put("paused", pauses.any { it.ownsTask(taskId) })
                put("elapsed_ms", SystemClock.elapsedRealtime() - task.startedAt)
            }
        }

        /**
         * Pauses the progress overlay of [taskId] while the lease is held. Only the running task
         * can be paused; any other id, or none, gets no lease.
         */
        fun pauseProgress(taskId: String?, hostId: String, ownerId: String, pauseId: String): OverlayPauseLease? {
            val lease = synchronized(lock) {
                if (taskId == null || current?.taskId != taskId) return null
                OverlayPauseLease(taskId, hostId, ownerId, pauseId).also(pauses::add)
            }
            updateOverlay()
            return lease
        }

        /**
         * Starts the service for a task, as the automation module schedules it; the running task
         * is updated in place, so its receipt shows the update at once.
         */
        fun start(context: Context, intent: Intent) {
            val taskId = intent.getStringExtra(EXTRA_TASK_ID)
            val running = synchronized(lock) { service?.takeIf { current?.taskId == taskId } }
            if (running != null) running.update(intent)
            else context.startForegroundService(intent.setClass(context, PririTixPhoneTaskService::class.java))
        }

        private fun stopTask(taskId: String) {
            val ended = synchronized(lock) {
                val owner = service
                if (current?.taskId != taskId) return
                current = null
                pauses.clear()
                owner
            }
            PririTixAccessibilityService.showProgress(null)
            ended?.stopForeground(STOP_FOREGROUND_REMOVE)
            ended?.stopSelf()
            stopped?.invoke(taskId)
        }

        /** Shows the running task's progress through the accessibility overlay unless paused. */
        private fun updateOverlay() {
            val text = synchronized(lock) {
                val task = current?.takeIf { it.overlay && service != null }
                if (task == null || pauses.any { it.ownsTask(task.taskId) }) null
                else "${task.title.ifBlank { task.taskId }} · ${task.completed}/${task.steps.size}"
            }
            PririTixAccessibilityService.showProgress(text)
        }
    }
}
