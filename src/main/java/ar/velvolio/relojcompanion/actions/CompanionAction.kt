/*
 * A sealed hierarchy of commands: variants that need arguments are data classes holding them, so
 * equal arguments give equal actions, and a when expression over every variant needs no else
 * branch.
 */
package ar.velvolio.relojcompanion.actions

sealed class CompanionAction {
    data class Dial(val target: String) : CompanionAction()
    data class SendSms(val target: String, val message: String) : CompanionAction()
    data class SearchMaps(val query: String) : CompanionAction()
    data class OpenApp(val packageName: String, val label: String) : CompanionAction()
    data class InstallApp(val packageName: String, val label: String) : CompanionAction()
    /**
     * Commands without arguments are data objects, so each has one shared instance.
     */
    data object MediaPrevious : CompanionAction()
    data object MediaPlay : CompanionAction()
    data object MediaPause : CompanionAction()
    data object MediaNext : CompanionAction()
    data object ReadNotifications : CompanionAction()
    data object ReadReminders : CompanionAction()
    data class SpeakOnly(val message: String) : CompanionAction()
}
