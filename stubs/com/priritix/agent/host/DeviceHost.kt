// Part of the host stand-in (see HostMain.kt): the `host.` lines for what the rest of the phone does
// around the device runtime (see DeviceAdbDaemon.kt for the phone's adb daemon):
//
//   host.adbd "123456"                 wireless debugging on, showing this pairing code and the
//                                      pairing and connection ports, which a line types as
//                                      ${pairingPort} and ${connectPort} (Host.kt)
//   host.adbShell "command"            a computer's `adb shell command` (uid 2000), printing its output
//   host.startService class {extras}   starts a service of the app as Android would
//   host.reply id "text"               types text into the reply field of notification id and sends it
//   host.posted id                     waits for notification id and prints its text
//   host.advance ms                    lets that much time pass
//   host.provider uid "method"         calls DeviceRuntimeProvider as that uid, from a binder thread;
//                                      its result is the answer a later ${answer.key} reads
//   host.boot                          restarts the phone: the runtime process ends, boot jobs run
//   host.dialog                        prints the dialog on screen
//   host.started                       prints the Activity the app started last
//   host.installSources true|false     whether the user lets the app install apps (Settings)
package com.priritix.agent.host

import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.priritix.agent.runtime.DeviceServer
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBinder

class DeviceHost(
    private val application: Application,
    private val out: (String) -> Unit,
    private val answered: (Any?) -> Unit,
) {
    var daemon: DeviceAdbDaemon? = null

    init {
        // Android creates the app's content providers when its process starts.
        application.packageManager.getPackageInfo(application.packageName, android.content.pm.PackageManager.GET_PROVIDERS)
            .providers.orEmpty().forEach { application.contentResolver.acquireContentProviderClient(it.authority)?.close() }
    }

    fun call(name: String, args: List<Any?>): Boolean {
        when (name) {
            "adbd" -> {
                daemon?.close()
                daemon = DeviceAdbDaemon(application, args[0] as String)
            }
            "adbShell" -> out(checkNotNull(daemon) { "wireless debugging is off" }.shell(args[0] as String).trimEnd())
            "startService" -> application.startService(Intent().setClassName(application, args[0] as String).apply {
                (args.getOrNull(1) as? JSONObject)?.let { extras ->
                    extras.keys().forEach { key ->
                        when (val value = extras.get(key)) {
                            is Boolean -> putExtra(key, value)
                            is Number -> putExtra(key, value.toLong())
                            else -> putExtra(key, value.toString())
                        }
                    }
                }
            })
            "reply" -> {
                val action = waitFor { notification((args[0] as Number).toInt())?.actions?.firstOrNull { it.remoteInputs != null } }
                val intent = Intent(shadowOf(action.actionIntent).savedIntent)
                RemoteInput.addResultsToIntent(action.remoteInputs, intent, Bundle().apply {
                    putCharSequence(action.remoteInputs[0].resultKey, args[1] as String)
                })
                application.startService(intent)
            }
            "posted" -> {
                val shown = waitFor { notification((args[0] as Number).toInt()) }
                out("notification ${args[0]}: ${shown.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            "advance" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((args[0] as Number).toLong()))
            "provider" -> provider((args[0] as Number).toInt(), args[1] as String)
            "boot" -> boot()
            "dialog" -> {
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                val shadow = dialog?.let { shadowOf(it) }
                out("dialog: ${shadow?.title} / ${shadow?.message}")
            }
            "installSources" -> shadowOf(application.packageManager).setCanRequestPackageInstalls(args[0] as Boolean)
            "started" -> {
                val intent = shadowOf(application).nextStartedActivity
                out("started: ${intent?.action} ${intent?.data} ${intent?.type ?: ""} ${intent?.component?.className ?: ""}".trimEnd())
            }
            else -> return false
        }
        return true
    }

    private fun notification(id: Int): Notification? =
        shadowOf(application.getSystemService(NotificationManager::class.java)).getNotification(id)

    private fun <T : Any> waitFor(find: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            find()?.let { return it }
            Host.idle()
            Thread.sleep(5)
        }
        error("nothing came within 30 s")
    }

    private fun provider(uid: Int, method: String) {
        var answer = ""
        var result: Any? = null
        val caller = Thread {
            ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder().setUid(uid).setPid(uid).build())
            answer = runCatching {
                application.contentResolver.call(Uri.parse("content://com.priritix.agent.runtime"), method, null, null)
            }.fold({ result = it?.let(Arguments::fromBundle); "result ${toJson(result)}" }, { "error ${it.javaClass.simpleName}: ${it.message}" })
        }
        caller.start()
        while (caller.isAlive) {
            Host.idle()
            Thread.sleep(5)
        }
        out(answer)
        answered(result)
    }

    private fun boot() {
        // The phone restarts: the runtime process ends with it.
        DeviceServer.runtimeLooper?.quitSafely()
        waitFor { Unit.takeIf { DeviceServer.runtimeLooper == null } }
        val scheduler = application.getSystemService(JobScheduler::class.java)
        for (job in scheduler.allPendingJobs.filter { it.isPersisted }) {
            scheduler.cancel(job.id)
            val service = Robolectric.buildService(Class.forName(job.service.className) as Class<out JobService>).create().get()
            val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
            val params = constructor.parameterTypes.map { type ->
                when (type) {
                    Int::class.javaPrimitiveType -> job.id
                    Boolean::class.javaPrimitiveType -> false
                    android.os.IBinder::class.java -> Binder()
                    android.os.PersistableBundle::class.java -> job.extras
                    Bundle::class.java -> job.transientExtras
                    else -> null
                }
            }
            out("job ${job.id} started: ${service.onStartJob(constructor.newInstance(*params.toTypedArray()) as JobParameters)}")
            waitFor { Unit.takeIf { shadowOf(service).isJobFinished } }
            out("job ${job.id} finished")
        }
    }
}
