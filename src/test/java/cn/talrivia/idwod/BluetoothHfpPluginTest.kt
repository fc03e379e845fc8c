/*
 * Drives the HFP channel through connecting a bonded headset, starting and ending a call and
 * disconnecting, then checks its errors.
 */
package cn.talrivia.idwod

import android.bluetooth.BluetoothProfile
import java.lang.reflect.Proxy
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BluetoothHfpPluginTest : AppTest() {
    private val channel = "com.talrivia.channel/bluetooth_hfp"
    private val address = "00:11:22:33:44:55"

    @Test
    fun connectsCallsAndDisconnectsTheHeadset() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(address)))
        assertAnswer("success", true, send(channel, "enableHfpProfile", "address" to address))
        assertAnswer("success", true, send(channel, "startCall", "address" to address))
        assertAnswer("success", true, send(channel, "endCall", "address" to address))
        assertAnswer("success", true, send(channel, "disableHfpProfile", "address" to address))
        // Once the profile is disabled, starting a call answers NOT_CONNECTED.
        assertAnswer("error", "NOT_CONNECTED", send(channel, "startCall", "address" to address))
        assertAnswer("error", "INVALID_ARG", send(channel, "startCall"))
    }

    @Test
    fun answersConnectFailedWhenTheHeadsetHidesConnect() {
        shadowOf(adapter).setEnabled(true)
        // This headset implements only BluetoothProfile and answers every call with an empty list,
        // so it offers none of BluetoothHeadset's own methods, and enabling the profile answers
        // CONNECT_FAILED.
        val headset = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BluetoothProfile::class.java)) { _, _, _ -> emptyList<Any>() }
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset as BluetoothProfile)
        assertAnswer("error", "CONNECT_FAILED", send(channel, "enableHfpProfile", "address" to address))
    }
}
