/*
 * Bridges a Flutter method channel named "audio_routing" to Android's AudioManager so Dart code
 * can move audio output between the speakerphone, the earpiece and a Bluetooth SCO device.
 * onAttachedToEngine must run first: it creates the channel, registers this object as its handler
 * and fetches AudioManager from the application context. Each call then goes through onMethodCall,
 * which only understands "setAudioDevice". Detaching unregisters the handler.
 */
package cn.talrivia.idwod

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AudioRoutingPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Set on attach; every use goes through ?., so a null manager turns each routing step into a
     * no-op.
     */
    private var audioManager: AudioManager? = null
    private val TAG = "AudioRoutingPlugin"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "audio_routing")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The device argument is checked before the method name, so a call without "device" gets
        // INVALID_ARG even when its method is unknown.
        val deviceType = call.argument<String>("device")
        if (deviceType == null) {
            result.error("INVALID_ARG", "设备类型不能为空", null)
            return
        }

        Log.i(TAG , "调用android 原始方法： ${call.method} 设备： $deviceType")
        when (call.method) {
            "setAudioDevice" -> {
                when (deviceType) {
                    "speaker" -> {
                        audioManager?.isSpeakerphoneOn = true
                    }
                    "earpiece" -> {
                        // Communication mode is set before the speakerphone is switched off.
                        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
                        audioManager?.isSpeakerphoneOn = false
                        // Drops a Bluetooth headset chosen before, so the call audio leaves it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            audioManager?.clearCommunicationDevice()
                        }
                    }
                    "bluetooth" -> {
                        val devices: Array<AudioDeviceInfo>? = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                        if (devices != null) {
                            // Route communication audio to the first Bluetooth SCO output found
                            for (deviceInfo in devices) {
                                if (deviceInfo.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                                    audioManager?.setCommunicationDevice(deviceInfo)
                                    break
                                }
                            }
                        }
                    }
                }
                // Reports true for any device string, including unrecognised ones, and also when
                // no SCO output was found.
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; audioManager keeps its reference.
        channel.setMethodCallHandler(null)
    }
}
