/*
 * Tests the channel that turns a headset's voice calls off and on for one device address. The
 * headset helper binds a fake system headset service, so each test decides what connection-policy
 * calls answer and sees what the plug-in set. The error tests show which error answers when the
 * address, Bluetooth, the headset proxy, a valid device or the permission is missing.
 */
package cn.talrivia.idwod

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.bluetooth.IBluetoothHeadset
import android.os.Looper
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class BluetoothCallBlockerPluginTest : AppTest() {
    private val channel = "bluetooth_call_blocker"
    private val address = "00:11:22:33:44:55"

    /** Hands the plug-in a headset proxy bound to [service], which plays the system's headset service. */
    private fun headset(service: (String, Array<Any?>) -> Any?): BluetoothHeadset {
        var headset: BluetoothHeadset? = null
        adapter.getProfileProxy(app, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) { headset = proxy as BluetoothHeadset }
            override fun onServiceDisconnected(profile: Int) {}
        }, BluetoothProfile.HEADSET)
        // Delivers the queued onServiceConnected, so headset is set before the lines below use it.
        shadowOf(Looper.getMainLooper()).idle()
        // Every IBluetoothHeadset call on this dynamic proxy is passed to service by method name
        // with its arguments, and service's result becomes the call's result.
        val binder = Proxy.newProxyInstance(IBluetoothHeadset::class.java.classLoader, arrayOf(IBluetoothHeadset::class.java)) { _, method, args -> service(method.name, args) }
        // Putting the proxy into the headset's private mService field routes the headset's calls
        // to the fake service.
        ReflectionHelpers.setField(headset, "mService", binder)
        // The shadow adapter then hands this same headset to the plug-in when it asks for the
        // headset profile.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        return headset!!
    }

    @Test
    fun blocksAndAllowsVoiceCallsThroughTheHeadsetPolicy() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val policies = mutableMapOf<String, Int>()
        // The fake stores each setConnectionPolicy value per device address and answers any other
        // call with the stored value, or -1 when none was set.
        headset { method, args ->
            val device = (args[0] as BluetoothDevice).address
            when (method) {
                "setConnectionPolicy" -> { policies[device] = args[1] as Int; true }
                else -> policies[device] ?: -1
            }
        }
        // Before any policy is stored the fake answers -1, and the channel answers UNSUPPORTED.
        assertAnswer("error", "UNSUPPORTED", send(channel, "isVoiceCallDisabled", "address" to address))
        assertAnswer("success", true, send(channel, "disableVoiceCall", "address" to address))
        assertAnswer("success", true, send(channel, "isVoiceCallDisabled", "address" to address))
        assertAnswer("success", true, send(channel, "enableVoiceCall", "address" to address))
        assertAnswer("success", false, send(channel, "isVoiceCallDisabled", "address" to address))
    }

    @Test
    fun disconnectsTheHeadsetWhenThePolicyIsRefused() {
        shadowOf(adapter).setEnabled(true)
        // This fake service refuses every call by answering false.
        val headset = headset { _, _ -> false }
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice(address))
        send(channel, "disableVoiceCall", "address" to address)
        // After the refused policy the headset has no connected device left, so the plug-in
        // disconnected it.
        assertEquals(emptyList<BluetoothDevice>(), headset.connectedDevices)
    }

    @Test
    fun needsAnAddressBluetoothAndTheHeadsetProxy() {
        // Even an unknown method fails with INVALID_ADDRESS when no address is given.
        assertAnswer("error", "INVALID_ADDRESS", send(channel, "noSuchMethod"))
        // This first send also creates the activity, so the plug-in starts while Bluetooth is off.
        assertAnswer("error", "BLUETOOTH_DISABLED", send(channel, "disableVoiceCall", "address" to address))
        // Bluetooth was off when the plug-in asked for the proxy, so none arrives.
        shadowOf(adapter).setEnabled(true)
        assertAnswer("error", "PROFILE_NOT_READY", send(channel, "disableVoiceCall", "address" to address))
    }

    @Test
    fun checksTheDeviceThePermissionAndTheMethod() {
        shadowOf(adapter).setEnabled(true)
        // A string that is not a Bluetooth address answers DEVICE_NOT_FOUND.
        assertAnswer("error", "DEVICE_NOT_FOUND", send(channel, "isVoiceCallDisabled", "address" to "not an address"))
        // BLUETOOTH_CONNECT is not granted in this test, so a valid address fails on permission.
        assertAnswer("error", "PERMISSION_DENIED", send(channel, "enableVoiceCall", "address" to address))
        // An unknown method with a valid address answers notImplemented although the permission is
        // still missing.
        assertAnswer("notImplemented", null, send(channel, "noSuchMethod", "address" to address))
    }
}
