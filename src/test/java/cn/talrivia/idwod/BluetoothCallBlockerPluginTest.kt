package cn.talrivia.idwod

import android.Manifest
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BluetoothCallBlockerPluginTest : AppTest() {
    private val channel = "bluetooth_call_blocker"
    private val address = "00:11:22:33:44:55"

    @Test
    fun voiceCallPolicyIsUnsupportedOnThisFramework() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertAnswer("success", false, send(channel, "disableVoiceCall", "address" to address))
        assertAnswer("success", false, send(channel, "enableVoiceCall", "address" to address))
        assertAnswer("error", "UNSUPPORTED", send(channel, "isVoiceCallDisabled", "address" to address))
    }

    @Test
    fun needsAnAddressBluetoothAndTheHeadsetProxy() {
        assertAnswer("error", "INVALID_ADDRESS", send(channel, "noSuchMethod"))
        assertAnswer("error", "BLUETOOTH_DISABLED", send(channel, "disableVoiceCall", "address" to address))
        // Bluetooth was off when the plug-in asked for the proxy, so none arrives.
        shadowOf(adapter).setEnabled(true)
        assertAnswer("error", "PROFILE_NOT_READY", send(channel, "disableVoiceCall", "address" to address))
    }

    @Test
    fun checksTheDeviceThePermissionAndTheMethod() {
        shadowOf(adapter).setEnabled(true)
        assertAnswer("error", "DEVICE_NOT_FOUND", send(channel, "isVoiceCallDisabled", "address" to "not an address"))
        assertAnswer("error", "PERMISSION_DENIED", send(channel, "enableVoiceCall", "address" to address))
        assertAnswer("notImplemented", null, send(channel, "noSuchMethod", "address" to address))
    }
}
