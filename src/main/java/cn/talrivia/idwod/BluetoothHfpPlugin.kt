/*
 * Gives Dart a method channel for connecting and disconnecting a device's hands-free (HEADSET)
 * profile and for checking whether it is connected. No proxy is requested at attach. Only
 * enableHfpProfile obtains one and stores it in hfpProxy, which disableHfpProfile, startCall and
 * endCall then read. Those three therefore see no connection until an enable call's listener has
 * run. Connect and disconnect go through methods looked up by reflection, while startCall and
 * endCall only report the connection state.
 */
package cn.talrivia.idwod

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class BluetoothHfpPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private var bluetoothManager: BluetoothManager? = null
    /**
     * Only the enable listener writes this proxy, and it is cleared by disconnectHfp and by the
     * listener's onServiceDisconnected.
     */
    private var hfpProxy: BluetoothProfile? = null

    private val TAG = "BluetoothHfp"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.talrivia.channel/bluetooth_hfp")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val address = call.argument<String>("address") ?: run {
            result.error("INVALID_ARG", "设备地址不能为空", null)
            return
        }

        // getRemoteDevice returns an object for any well-formed address, so DEVICE_NOT_FOUND is
        // reached only when the manager or adapter is null.
        val device = bluetoothManager?.adapter?.getRemoteDevice(address) ?: run {
            result.error("DEVICE_NOT_FOUND", "未找到设备", null)
            return
        }

        Log.i(TAG,"调用android 原始方法： "+call.method + " 设备： "+device)


        // Every branch receives a device that has already been resolved, so the handlers check
        // only the connection state.
        when (call.method) {
            "enableHfpProfile" -> connectHfp(device, result)
            "disableHfpProfile" -> disconnectHfp(device, result)
            "startCall" -> startCall(device, result)
            "endCall" -> endCall(device, result)
            else -> result.notImplemented()
        }
    }


    private fun connectHfp(device: BluetoothDevice, result: MethodChannel.Result) {
        // Each enable call closes the proxy it held and requests a fresh one, and result is answered
        // later from the listener callback, not from this method.
        bluetoothManager?.adapter?.closeProfileProxy(BluetoothProfile.HEADSET, hfpProxy)
        bluetoothManager?.adapter?.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
            // A MethodChannel result may be answered only once. This flag lets
            // onServiceDisconnected reply only when onServiceConnected has not already done so.
            private var answered = false

            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                if (profile == BluetoothProfile.HEADSET) {
                    hfpProxy = proxy

                    // 检查是否已连接
                    if (proxy.connectedDevices.contains(device)) {
                        // A device that is already connected is reported as success without
                        // calling connect again.
                        answered = true
                        result.success(true)
                        return
                    }

                    // 通过反射调用 connect 建立 HFP 连接
                    try {
                        // getMethod finds only public methods, so it resolves the proxy's public
                        // connect(BluetoothDevice). Its Boolean result goes to Dart as a success
                        // value.
                        val method = proxy::class.java.getMethod("connect", BluetoothDevice::class.java)
                        val success = method.invoke(proxy, device) as Boolean
                        answered = true
                        result.success(success)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.i(TAG,"CONNECT_FAILEDHFP 连接失败：${e.message}")
                        answered = true
                        result.error("CONNECT_FAILED", "HFP 连接失败：${e.message}", null)
                    }
                } else {
                    answered = true
                    result.error("WRONG_PROFILE", "不是 HFP 协议", null)
                    Log.i(TAG,"WRONG_PROFILE不是 HFP 协议")
                }
            }

            // If the service drops while the enable call is still unanswered, it is answered with
            // SERVICE_DISCONNECTED. Closing the proxy in disableHfpProfile also lands here.
            override fun onServiceDisconnected(profile: Int) {
                if (profile == BluetoothProfile.HEADSET) {
                    hfpProxy = null
                    if (!answered) result.error("SERVICE_DISCONNECTED", "HFP 服务已断开", null)
                }
            }
        }, BluetoothProfile.HEADSET)
    }


    /**
     * With no proxy held, the disconnect step is skipped and the call still answers true. The
     * Boolean returned by disconnect is not checked.
     */
    private fun disconnectHfp(device: BluetoothDevice, result: MethodChannel.Result) {
        try {
            // 尝试主动断开连接
            hfpProxy?.let { proxy ->
                val method = proxy::class.java.getMethod("disconnect", BluetoothDevice::class.java)
                method.invoke(proxy, device)
            }
            bluetoothManager?.adapter?.closeProfileProxy(BluetoothProfile.HEADSET, hfpProxy)
            // Clearing the field means startCall and endCall report NOT_CONNECTED until the next
            // enable call binds a new proxy.
            hfpProxy = null

            result.success(true)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i(TAG,"DISCONNECT_FAILED断开失败：${e.message}")
            result.error("DISCONNECT_FAILED", "断开失败：${e.message}", null)
        }
    }

    /**
     * With a null proxy the safe-call chain yields null, which fails the == true test and gives
     * NOT_CONNECTED.
     */
    private fun startCall(device: BluetoothDevice, result: MethodChannel.Result) {
        // 实际通话由系统通过系统电话服务处理，此处返回即可
        if (hfpProxy?.connectedDevices?.contains(device) == true) {
            result.success(true)
        } else {
            result.error("NOT_CONNECTED", "设备未连接 HFP", null)

        }
    }

    /**
     * This answers exactly as startCall does; nothing here acts on a call.
     */
    private fun endCall(device: BluetoothDevice, result: MethodChannel.Result) {
        // 同上，由系统处理
        if (hfpProxy?.connectedDevices?.contains(device) == true) {
            result.success(true)
        } else {
            result.error("NOT_CONNECTED", "设备未连接 HFP", null)
        }
    }

    /**
     * This closes whatever proxy the last enable call left behind.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        bluetoothManager?.adapter?.closeProfileProxy(BluetoothProfile.HEADSET, hfpProxy)
    }
}
