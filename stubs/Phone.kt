/*
 * The start: Robolectric plays the phone. Run as a program (main), it runs itself as a Robolectric
 * test class so that the app lives in a sandbox, opens the launcher activity, and then reads one
 * command a line from standard input, playing the user's hands and the system's part, and prints
 * the screen after each. The commands are listed in the README.
 */
package mw.host.stubs

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.system.exitProcess
import mw.host.nkc.CANCEL
import mw.host.nkc.MainActivity
import mw.host.nkc.NkcVpnService
import mw.host.nkc.OK
import mw.host.nkc.answerConsent
import mw.host.nkc.app
import mw.host.nkc.boot
import mw.host.nkc.deliver
import mw.host.nkc.launch
import mw.host.nkc.network
import mw.host.nkc.pick
import mw.host.nkc.press
import mw.host.nkc.tick
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Phone {
    private lateinit var a: MainActivity
    private var service: ServiceController<NkcVpnService>? = null
    private val networks = mutableListOf<Network>()
    private var nextNetId = 200

    @Test fun run() {
        a = launch()
        settle(); show()
        while (true) {
            val line = readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val w = line.split(Regex("\\s+"), limit = 3)
            try { command(w) } catch (e: Exception) { println("?? $e") }
            settle(); show()
        }
    }

    private fun view(name: String): View =
        a.findViewById(a.resources.getIdentifier(name, "id", a.packageName)) ?: error("no view $name")

    private fun command(w: List<String>) {
        when (w[0]) {
            "type" -> (view(w[1]) as TextView).text = w.getOrElse(2) { "" }
            "tap" -> view(w[1]).performClick()
            "pick" -> if (w.size == 2) pick(w[1].toInt()) else (view(w[1]) as Spinner).setSelection(w[2].toInt())
            "press" -> press(if (w[1] == "ok") OK else CANCEL)
            "consent" -> a.answerConsent(w[1] == "yes")
            "wait" -> repeat((w[1].toDouble() * 10).toInt()) { Thread.sleep(20); tick(100) }
            "boot" -> boot()
            "restart" -> service = Robolectric.buildService(NkcVpnService::class.java, null).create().startCommand(0, 1)
            "revoke" -> service?.get()?.onRevoke()
            "net" -> network(w[1])
            "quit" -> exitProcess(0)
            else -> println("?? commands: type, tap, pick, press, consent, wait, boot, restart, revoke, net, quit")
        }
    }

    /** The underlying network becomes [kind] (wifi, cellular or none): the new one comes, then the old ones go. */
    private fun network(kind: String) {
        val cm = app().getSystemService(ConnectivityManager::class.java)
        val old = networks.toList(); networks.clear()
        if (kind != "none") {
            val n = network(nextNetId++, if (kind == "wifi") NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
            networks.add(n)
            shadowOf(cm).networkCallbacks.forEach { it.onAvailable(n) }
        }
        old.forEach { n -> shadowOf(cm).networkCallbacks.forEach { it.onLost(n) } }
    }

    /** Lets the app's background work finish and hands the services it asked for to the system. */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(app()).peekNextStartedService() != null) service = deliver(service)
            Thread.sleep(10)
        }
    }

    private fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun show() {
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            // Only the app's own ids: the framework's inside spinners and dialogs are left out.
            val name = if (v.id != View.NO_ID && a.resources.getResourcePackageName(v.id) == a.packageName)
                a.resources.getResourceEntryName(v.id) else null
            if (name != null) {
                val text = when (v) {
                    is Spinner -> "${v.selectedItem ?: ""}  (${v.count} items, #${v.selectedItemPosition})"
                    is TextView -> v.text.toString().replace("\n", "\n    ")
                    else -> ""
                }
                val state = (if (v is CheckBox) if (v.isChecked) " [x]" else " [ ]" else "") + if (!v.isEnabled) " (disabled)" else ""
                if (text.isNotEmpty() || state.isNotEmpty() || v is TextView) println("  $name$state: $text")
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        dialog()?.let { d ->
            val items = d.listView?.adapter?.let { ad -> (0 until ad.count).map { "$it: ${ad.getItem(it)}" } }.orEmpty()
            val buttons = listOf(DialogInterface.BUTTON_POSITIVE to "ok", DialogInterface.BUTTON_NEGATIVE to "cancel")
                .mapNotNull { (b, w) -> d.getButton(b)?.takeIf { it.visibility == View.VISIBLE }?.let { "$w=${it.text}" } }
            val title = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text ?: ""
            println("  dialog: $title ${d.findViewById<TextView>(android.R.id.message)?.text ?: ""} ${items.joinToString("; ")} [${buttons.joinToString(", ")}]")
        }
        val opened = shadowOf(a).nextStartedActivity
        if (shadowOf(a).peekNextStartedActivityForResult() != null) println("  system asks: VPN consent (consent yes|no)")
        else opened?.let { println("  opened: ${it.action}") }
        app().getSystemService(NotificationManager::class.java).activeNotifications.lastOrNull()?.let {
            println("  notification: ${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        if (ShadowNative.reconnects > 0) println("  engine reconnects after network switches: ${ShadowNative.reconnects}")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Phone::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
