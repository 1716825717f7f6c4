package com.selvinex.guardian

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Launcher activity: restores the app state on start, brings it up to date on each return to the
 * foreground and hands notification taps on. The screens themselves are not part of this project.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SessionController.restoreOnLaunch()
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        SessionController.onAppForeground()
        SessionController.ensureFreshSession()
        SessionController.refreshLocationServiceState()
        SessionController.clearSmsBlockedIfGranted()
        SessionController.refreshGuardianHome()
    }

    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            GuardianNotify.ACTION_PROPOSAL_OPEN -> GuardianNotify.onProposalOpened(this)
            RoutineAlarms.ACTION_ROUTINE_ARM -> RoutineAlarms.onReminderOpened(this)
            GuardianNotify.ACTION_GUARDED_OPEN -> SessionController.openGuarded()
            GuardianNotify.ACTION_HOME_OPEN -> SessionController.refreshGuardianHome()
        }
    }
}
