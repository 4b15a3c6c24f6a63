package mw.host.nkc

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Looper
import java.time.Duration
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/** Test helpers: the user's hands and the system's part, as the app meets them. */
const val SERVER = "ctl.nkc.test:7443"

fun app(): Application = RuntimeEnvironment.getApplication()

/** Runs the main looper until [cond] holds; background work of the app runs meanwhile. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** Lets [ms] of the app's time pass on the main looper; 2 s is one refresh of the main screen. */
fun tick(ms: Long = 2000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }

/** Opens the launcher activity as Android does. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
    app().packageManager.getLaunchIntentForPackage(app().packageName)).setup().get()

fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()
fun MainActivity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
fun MainActivity.tap(id: Int) { findViewById<TextView>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
fun MainActivity.enabled(id: Int) = findViewById<Button>(id).isEnabled

fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
fun press(which: Int) { dialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }
fun pick(idx: Int) {
    val list = dialog().listView
    list.performItemClick(list.adapter.getView(idx, null, list), idx, idx.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

/** Signs in with the stand-in controller's account: the first tap shows the print, the second trusts it. */
fun MainActivity.signIn() {
    type(R.id.server, SERVER); type(R.id.user, "alice"); type(R.id.pass, "alice-pass"); type(R.id.totp, "246810")
    tap(R.id.btnLogin)
    waitFor("fingerprint") { text(R.id.fpBox).isNotEmpty() }
    tap(R.id.btnLogin)
    waitFor("exits") { findViewById<android.widget.Spinner>(R.id.exits).count > 0 }
}

/** Plays the system: the service the app last asked for gets the intent. */
fun deliver(service: ServiceController<NkcVpnService>?): ServiceController<NkcVpnService> {
    val intent = shadowOf(app()).nextStartedService ?: error("the app started no service")
    return (service?.withIntent(intent) ?: Robolectric.buildService(NkcVpnService::class.java, intent).create())
        .startCommand(0, 1)
}

/** Taps connect on exit [idx] and starts the service; waits for the worker to settle. */
fun MainActivity.connect(idx: Int, full: Boolean = true): ServiceController<NkcVpnService> {
    findViewById<android.widget.Spinner>(R.id.exits).setSelection(idx)
    findViewById<android.widget.CheckBox>(R.id.full).isChecked = full
    tap(R.id.btnConnect)
    answerConsent(true)
    return deliver(null)
}

/** Plays the system's VPN consent screen, if the app asked for it; once granted it is not asked again. */
fun MainActivity.answerConsent(grant: Boolean) {
    val asked = shadowOf(this).nextStartedActivityForResult ?: return
    shadowOf(this).receiveResult(asked.intent, if (grant) android.app.Activity.RESULT_OK else android.app.Activity.RESULT_CANCELED, null)
    if (grant) ShadowVpnService.setPrepareResult(null)
}

/** Plays the system: the boot broadcast. */
fun boot() {
    app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().packageName))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Plays the system: a network [id] with the given transport, known to the ConnectivityManager. */
fun network(id: Int, transport: Int): Network {
    val cm = app().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
    return ShadowNetwork.newInstance(id).also { shadowOf(cm).setNetworkCapabilities(it, caps) }
}

/** Ends any tunnel a test left running and forgets the service's last error, as a new process would. */
fun resetService() {
    Native.nativeStop()
    waitFor("worker ends") { !NkcVpnService.busy }
    NkcVpnService::class.java.getDeclaredField("lastError").apply { isAccessible = true }.set(null, null)
}

const val OK = DialogInterface.BUTTON_POSITIVE
const val CANCEL = DialogInterface.BUTTON_NEGATIVE
