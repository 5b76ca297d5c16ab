/*
 * A job that initializes DeviceRuntimeManager and, when boot restore of the wireless runtime is
 * allowed, starts activation and stays running until activation reports completion.
 */
package com.priritix.agent.runtime

import android.app.job.JobParameters
import android.app.job.JobService

class DeviceRuntimeRestoreJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        DeviceRuntimeManager.initialize(this)
        // Returning false ends the job at once, with no reschedule.
        if (!DeviceRuntimeManager.canRestoreWirelessOnBoot()) return false
        DeviceRuntimeManager.activate(
            null,
            null,
            null,
            false,
            bootRestore = true,
            finished = { jobFinished(params, false) },
        )
        // Returning true keeps the job alive until the finished callback calls jobFinished without
        // a reschedule.
        return true
    }

    /**
     * A stopped job is not rescheduled.
     */
    override fun onStopJob(params: JobParameters): Boolean = false

    companion object {
        const val ID = 1297635154
    }
}
