/*
 * Reuses the default-viewer sheet's layout, button and listener calls, and replaces only the
 * message, which names the trial length.
 */
package app.bravavel.viewer

// The default-viewer sheet that offers a trial of trialInDays days with it.
class TrialViewerSheet(listener: DefaultViewerListener, private val trialInDays: Int) : DefaultViewerSheet(listener) {

    override fun message() =
        "Make this app your default PDF viewer and start your free $trialInDays-day trial: choose it and tap \"Always\"."
}
