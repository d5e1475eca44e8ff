/*
 * Runs the Play in-app update flow and reports its progress to one caller-supplied listener.
 * launchAppUpdateFlow stores the listener and update type, fetches update info through a
 * suspending bridge, and then either starts the Play update screen or reports the current state
 * straight to the listener. Starting the screen registers this object for activity callbacks, so
 * onResume can reopen an interrupted immediate update, onActivityResult can report a flexible
 * result, and onDestroy can detach everything. The install-state listener reports DOWNLOADED, and
 * the caller then calls completeUpdate to install. The manager, listener and update type are
 * shared state that the most recent launch overwrites.
 */
package com.galvivo.play.core.appupdate

import android.app.Activity
import android.content.Intent
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.Logger
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.galvivo.HiveActivity
import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class GoogleInAppUpdate : OnActivityLifecycle() {
    private var appUpdateManager: AppUpdateManager? = null
    private var updateFlowListener: GoogleBase.UpdateFlowListener? = null
    /**
     * onResume and onActivityResult branch on this value, and each launchAppUpdateFlow call
     * replaces it.
     */
    private var currentAppUpdateType = AppUpdateType.IMMEDIATE
    /**
     * Receives every install state change from the manager, but only DOWNLOADED is forwarded to
     * the listener.
     */
    private val installStatusListener = InstallStateUpdatedListener { state ->
        Logger.v("GoogleAppUpdate, InstallStatus: $state")
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            updateFlowListener?.onDownloaded()
        }
    }
    /**
     * Both startUpdateFlowForResult calls pass this code, and onActivityResult ignores results
     * carrying any other code.
     */
    private val appUpdateRequestCode = 23718

    /**
     * Creates the manager on first use and registers the install listener once for each manager it
     * creates. After onDestroy clears the field, the next call builds a new manager and registers
     * the listener again.
     */
    private fun getAppUpdateManager(): AppUpdateManager {
        return appUpdateManager ?: AppUpdateManagerFactory.create(HiveCoreInitializer.initContext).also {
            it.registerListener(installStatusListener)
            appUpdateManager = it
        }
    }

    /**
     * Turns the Play Task into a suspending call that returns null instead of throwing. This
     * covers a failed task, a null result and an exception thrown while the listener is attached.
     * The isActive checks stop a cancelled continuation from being resumed.
     */
    private suspend fun getAppUpdateInfo(): AppUpdateInfo? {
        return suspendCancellableCoroutine { cont ->
            try {
                getAppUpdateManager().appUpdateInfo.addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null) {
                        if (cont.isActive) cont.resume(task.result)
                    } else {
                        Logger.w("GoogleAppUpdate, getAppUpdateInfo - task failed.: ${task.exception}")
                        if (cont.isActive) cont.resume(null)
                    }
                }
            } catch (t: Throwable) {
                Logger.w("GoogleAppUpdate, getAppUpdateInfo - failed.: $t")
                if (cont.isActive) cont.resume(null)
            }
        }
    }

    fun launchAppUpdateFlow(@AppUpdateType appUpdateType: Int, listener: GoogleBase.UpdateFlowListener) {
        Logger.v("GoogleAppUpdate, startUpdateFlow($appUpdateType)")
        // The listener and type are stored before the asynchronous work starts, so later lifecycle
        // callbacks and install events report to the latest caller.
        updateFlowListener = listener
        currentAppUpdateType = appUpdateType

        // The scope is created fresh and is not tied to any lifecycle, so onDestroy does not
        // cancel this work.
        CoroutineScope(Dispatchers.Main).launch {
            getAppUpdateInfo().let {
                if (it != null) {
                    Logger.v(
                        "GoogleAppUpdate, appUpdateInfo: \n" +
                                "    updateAvailability: ${it.updateAvailability()}\n" +
                                "    installStatus: ${it.installStatus()}\n"
                    )

                    // The update screen starts only when an update exists and Play allows the
                    // requested type. The object registers for activity callbacks first, so the
                    // later onResume and onActivityResult calls reach it.
                    if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && it.isUpdateTypeAllowed(appUpdateType)) {
                        HiveActivity.registerHiveActivityLifecycleListeners(this@GoogleInAppUpdate)
                        Logger.v("GoogleAppUpdate, UPDATE_AVAILABLE, startUpdateFlowForResult.")
                        try {
                            getAppUpdateManager().startUpdateFlowForResult(
                                it,
                                appUpdateType,
                                HiveActivity.recentActivity,
                                appUpdateRequestCode
                            )
                        } catch (t: Throwable) {
                            Logger.w("GoogleAppUpdate, startUpdateFlowForResult - failed: $t}")
                            // If starting the screen fails, the caller hears the same outcome as
                            // when no update exists.
                            listener.onNotAvailable()
                        }
                    } else if (it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                        && it.installStatus() == InstallStatus.DOWNLOADING
                    ) {
                        Logger.v("GoogleAppUpdate, startUpdateFlow DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, DOWNLOADING.")
                        listener.onDownloading()
                    } else if (it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                        && it.installStatus() == InstallStatus.DOWNLOADED
                    ) {
                        Logger.v("GoogleAppUpdate, startUpdateFlow DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS.")
                        listener.onDeveloperTriggered()
                    } else {
                        Logger.v("GoogleAppUpdate, startUpdateFlow - not available.")
                        // This covers every other case, for example no update, or an available
                        // update whose requested type Play does not allow.
                        listener.onNotAvailable()
                    }
                } else {
                    // A null here means the info request failed inside getAppUpdateInfo.
                    listener.onNotAvailable()
                    Logger.w("GoogleAppUpdate, startUpdateFlow - getAppUpdateInfo error.")
                }
            }
        }
    }

    /**
     * Asks Play to install an update that has already downloaded. The optional callback receives
     * only whether the task succeeded.
     */
    fun completeUpdate(listener: ((Boolean) -> Unit)?) {
        Logger.v("GoogleAppUpdate, completeUpdate")
        getAppUpdateManager().completeUpdate().addOnCompleteListener {
            Logger.v("GoogleAppUpdate, completeUpdate - ${it.isSuccessful}: (${it.exception})")
            listener?.invoke(it.isSuccessful)
        }
    }

    override fun onResume(activity: Activity) {
        // Only an immediate update is reopened here. If the user leaves the blocking screen while
        // an update is still available or in progress, the screen is started again each time the
        // activity resumes.
        if(currentAppUpdateType == AppUpdateType.IMMEDIATE) {
            CoroutineScope(Dispatchers.Main).launch {
                getAppUpdateInfo().let {
                    if (it != null) {
                        Logger.v(
                            "GoogleAppUpdate, appUpdateInfo in onResume(): \n" +
                                    "    updateAvailability: ${it.updateAvailability()}\n" +
                                    "    installStatus: ${it.installStatus()}\n"
                        )

                        if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            || it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                        ) {
                            Logger.v("GoogleAppUpdate, IMMEDIATE Update, restart startUpdateFlowForResult in onResume().")
                            try {
                                getAppUpdateManager().startUpdateFlowForResult(
                                    it,
                                    currentAppUpdateType,
                                    HiveActivity.recentActivity,
                                    appUpdateRequestCode
                                )
                            } catch (t: Throwable) {
                                Logger.w("GoogleAppUpdate, startUpdateFlowForResult in onResume - failed: $t}")
                                updateFlowListener?.onNotAvailable()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.v("GoogleAppUpdate, onActivityResult requestCode: $requestCode, resultCode: $resultCode")
        // Only flexible updates are reported here. RESULT_OK means the user accepted, so the
        // download is reported as under way; any other result code counts as a cancel.
        if (requestCode == appUpdateRequestCode && currentAppUpdateType == AppUpdateType.FLEXIBLE) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.v("GoogleAppUpdate, Update Start.")
                updateFlowListener?.onDownloading()
            } else {
                Logger.v("GoogleAppUpdate, Update Canceled.")
                updateFlowListener?.onCanceled()
            }
        }
    }

    override fun onDestroy(activity: Activity) {
        Logger.v("GoogleAppUpdate, onDestroy")
        // This stops lifecycle callbacks and detaches the install listener. Clearing the field
        // makes the next launch build and register a new manager.
        HiveActivity.unregisterHiveActivityLifecycleListeners(this@GoogleInAppUpdate)
        getAppUpdateManager().unregisterListener(installStatusListener)
        appUpdateManager = null
    }
}
