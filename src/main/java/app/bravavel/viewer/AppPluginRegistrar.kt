/*
 * Holds one process-wide MethodChannel to Dart, plus the purchase flag that Dart sets on it.
 * afterConfigSetup must run with the engine first: until then every invoke is silently dropped,
 * and no call from Dart is handled. Calls from Dart other than setUnlocked go to the handler that
 * attachActivity stored last, or are answered notImplemented when there is none. Native
 * notifications travel the other way, through invoke.
 */
package app.bravavel.viewer

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The viewer's bridge to Dart, on its own channel. Dart tells it the purchase state with setUnlocked; every
 * other call from Dart goes to the attached viewer. The viewer's notifications go to Dart under their names.
 */
object AppPluginRegistrar {
    private const val channelName = "io.flutter.channel/viewer_methods"
    private var channel: MethodChannel? = null
    private var activity: MethodChannel.MethodCallHandler? = null
    // Locked until Dart says otherwise
    private var unlocked = false

    fun afterConfigSetup(flutterEngine: FlutterEngine) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName).apply {
            setMethodCallHandler { call, result ->
                if (call.method == "setUnlocked") {
                    // An argument that is not a Boolean, null included, makes this cast throw
                    // inside the handler.
                    unlocked = call.arguments as Boolean
                    result.success(null)
                } else {
                    activity?.onMethodCall(call, result) ?: result.notImplemented()
                }
            }
        }
    }

    /**
     * Replaces any earlier handler, which the object keeps until another is attached.
     */
    fun attachActivity(activity: MethodChannel.MethodCallHandler) {
        this.activity = activity
    }

    fun isUnlocked() = unlocked

    fun requestWhatsAppShare() = invoke("requestWhatsAppShare")

    fun requestPrint(password: String?) = invoke("requestPrint", password)

    fun openFileOption(option: PdfFileOption) = invoke("openFileOption", option.name)

    fun onOutsidePdfClosed() = invoke("onOutsidePdfClosed")

    fun setMoreHidden(hidden: Boolean) = invoke("setMoreHidden", hidden)

    fun openUrl() = invoke("openUrl")

    fun onDefaultDialogOpened() = invoke("onDefaultDialogOpened")

    fun onTrialDialogOpened() = invoke("onTrialDialogOpened")

    fun onTrialDialogClosed() = invoke("onTrialDialogClosed")

    private fun invoke(method: String, argument: Any? = null) {
        channel?.invokeMethod(method, argument)
    }
}
