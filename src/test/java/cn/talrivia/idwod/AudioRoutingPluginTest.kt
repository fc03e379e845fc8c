/*
 * Checks that setAudioDevice moves call audio to a Bluetooth SCO device, the earpiece or the
 * speaker, and rejects a call without a device argument.
 */
package cn.talrivia.idwod

import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

class AudioRoutingPluginTest : AppTest() {
    private val channel = "audio_routing"

    @Test
    fun routesCallAudio() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        val sco = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
        // Registers a Bluetooth SCO output so the bluetooth route has a device to pick as the
        // communication device.
        shadowOf(audio).addOutputDevice(sco, false)
        assertAnswer("success", true, send(channel, "setAudioDevice", "device" to "bluetooth"))
        assertEquals(sco, audio.communicationDevice)

        assertAnswer("success", true, send(channel, "setAudioDevice", "device" to "earpiece"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
        // Choosing the earpiece leaves communication mode on, the speaker off and no communication
        // device set.
        assertNull(audio.communicationDevice)
        assertAnswer("success", true, send(channel, "setAudioDevice", "device" to "speaker"))
        assertTrue(audio.isSpeakerphoneOn)

        assertAnswer("error", "INVALID_ARG", send(channel, "setAudioDevice"))
    }
}
