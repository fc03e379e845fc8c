/*
 * Gives Dart a method channel named "bluetooth_call_blocker" to turn the hands-free call profile
 * of one Bluetooth device off or on, and to ask whether it is off. On attach it reads the adapter
 * and asks for a HEADSET profile proxy, which arrives later through a listener and is kept in
 * headsetProfile. Every call is refused unless it has an address, Bluetooth is on and that proxy
 * is present. The handlers then resolve the address and call the headset's hidden
 * setConnectionPolicy or getConnectionPolicy through reflection. When disabling gets false back,
 * it falls back to a reflective disconnect that also turns off auto-connect.
 */
package cn.talrivia.idwod

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.lang.reflect.Method

class BluetoothCallBlockerPlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private var bluetoothManager: BluetoothManager? = null
    /**
     * Only the profile listener writes this: it is set when the HEADSET service connects and
     * cleared when it drops. While it is null, onMethodCall answers PROFILE_NOT_READY.
     */
    private var headsetProfile: BluetoothProfile? = null
    /**
     * This stays null when the manager or adapter is missing, and every later channel call then
     * fails the enabled check.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Passed as the policy argument to the headset's hidden setConnectionPolicy, with the values of
     * BluetoothProfile's CONNECTION_POLICY_ALLOWED and CONNECTION_POLICY_FORBIDDEN. The status check
     * treats only 0 as disabled, so any other value except -1 reads as enabled.
     */
    private val CONNECTION_POLICY_ALLOWED = 100
    private val CONNECTION_POLICY_FORBIDDEN = 0
    private val TAG = "BluetoothCallBlockerPlugin"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "bluetooth_call_blocker")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        // This must run after context is assigned, because the lookups read it.
        initBluetoothComponents()
    }

    private fun initBluetoothComponents() {
        bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        bluetoothAdapter = bluetoothManager?.adapter
        initHeadsetProfile()
    }

    private fun initHeadsetProfile() {
        // getProfileProxy returns at once and delivers the proxy later on the listener, so calls
        // that arrive just after attach still see a null headsetProfile.
        bluetoothAdapter?.getProfileProxy(
            context,
            object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        headsetProfile = proxy
                    }
                }

                override fun onServiceDisconnected(profile: Int) {
                    if (profile == BluetoothProfile.HEADSET) {
                        headsetProfile = null
                    }
                }
            },
            BluetoothProfile.HEADSET
        )
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The address is checked before the method name, so even an unknown method sent without an
        // address gets INVALID_ADDRESS rather than notImplemented.
        val address = call.argument<String>("address") ?: run {
            result.error("INVALID_ADDRESS", "蓝牙设备地址不能为空", null)
            return
        }

        // 检查蓝牙状态
        if (bluetoothAdapter?.isEnabled != true) {
            // With a null adapter, isEnabled evaluates to null, which also fails the != true test,
            // so devices without Bluetooth end up here as well.
            result.error("BLUETOOTH_DISABLED", "蓝牙未开启", null)
            return
        }

        // 检查HEADSET协议状态
        if (headsetProfile == null) {
            result.error("PROFILE_NOT_READY", "通话协议未准备好，请稍后重试", null)
            return
        }

        when (call.method) {
            "disableVoiceCall" -> handleDisableVoiceCall(address, result)
            "enableVoiceCall" -> handleEnableVoiceCall(address, result)
            "isVoiceCallDisabled" -> handleCheckVoiceCallStatus(address, result)
            else -> result.notImplemented()
        }
    }


    /**
     * Resolves the device and checks permission, then sets the FORBIDDEN policy directly and
     * reports its Boolean, with no disconnect fallback.
     */
    private fun handleDisableVoiceCallWithoutFallback(address: String, result: MethodChannel.Result) {
        val device = getDeviceByAddress(address) ?: run {
            result.error("DEVICE_NOT_FOUND", "未找到设备: $address", null)
            return
        }

        // 权限检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S), so older versions
            // skip this check.
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                result.error("PERMISSION_DENIED", "需要BLUETOOTH_CONNECT权限", null)
                return
            }
        }

        Log.i(TAG,"调用android 原始方法： disableVoiceCall 设备： "+device)

            result.success(reflectSetConnectionPolicy(address,CONNECTION_POLICY_FORBIDDEN))
    }

    private fun handleEnableVoiceCall(address: String, result: MethodChannel.Result) {
        val device = getDeviceByAddress(address) ?: run {
            result.error("DEVICE_NOT_FOUND", "未找到设备: $address", null)
            return
        }

        // 权限检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                result.error("PERMISSION_DENIED", "需要BLUETOOTH_CONNECT权限", null)
                return
            }
        }

        // A false result from the policy call reaches Dart as a successful false, not as an error.
        result.success(reflectSetConnectionPolicy(address,CONNECTION_POLICY_ALLOWED))
    }



    private fun handleCheckVoiceCallStatus(address: String, result: MethodChannel.Result) {
        val device = getDeviceByAddress(address) ?: run {
            result.error("DEVICE_NOT_FOUND", "未找到设备: $address", null)
            return
        }

        // 获取当前策略状态（100=允许，0=禁止）
        val policy = reflectGetConnectionPolicy(address)
        // reflectGetConnectionPolicy returns -1 for every failure, including a null adapter or a
        // missing hidden method.
        if (policy == -1) { // 无效返回值
            result.error("UNSUPPORTED", "设备不支持该功能", null)
            return
        }
        // The answer is true only for exactly 0. For example, 100 gives false, and so does any
        // other non -1 value.
        result.success(policy == CONNECTION_POLICY_FORBIDDEN)
    }

    /**
     * The policy call comes first; only if it returns false does the disconnect fallback run. Both
     * paths answer with success and a Boolean.
     */
    private fun handleDisableVoiceCall(address: String, result: MethodChannel.Result) {

        // 先尝试标准反射方案
        if (reflectSetConnectionPolicy(address, CONNECTION_POLICY_FORBIDDEN)) {
            result.success(true)
            return
        }

        // 标准方案失败时尝试小米适配
        Log.d("XiaomiFix", "标准方案失败，尝试小米适配方案")
        result.success(disableVoiceCallOnXiaomi(address))
    }


    /** 小米设备专用断开方法 */
    private fun disableVoiceCallOnXiaomi(deviceAddress: String): Boolean {
        // Without a bound proxy there is no list of connected devices, so the fallback gives up
        // with false.
        val headsetProxy = headsetProfile ?: return false.also {
            Log.e("XiaomiFix", "HEADSET协议未初始化")
        }

        // 获取已连接设备列表并断开目标设备
        val connectedDevices = headsetProxy.connectedDevices
        // Devices are matched on their address string, so a device that is paired but not
        // connected on HEADSET fails here.
        val targetDevice = connectedDevices?.firstOrNull {
            it.address == deviceAddress
        } ?: return false.also {
            Log.e("XiaomiFix", "目标设备未连接到HEADSET协议")
        }

        try {
            // 反射调用断开方法
            val disconnectMethod: Method = BluetoothHeadset::class.java.getDeclaredMethod(
                "disconnect", BluetoothDevice::class.java
            ).apply { isAccessible = true }
            // The Boolean returned by disconnect is ignored; only an exception counts as failure.
            disconnectMethod.invoke(headsetProfile, targetDevice)

            // 额外操作：取消自动连接
            val setAutoConnect: Method = BluetoothDevice::class.java.getDeclaredMethod(
                "setAutoConnect", Boolean::class.javaPrimitiveType
            ).apply { isAccessible = true }
            // Turning off auto-connect is meant to keep the device from re-establishing the call
            // link on its own after the disconnect.
            setAutoConnect.invoke(targetDevice, false)

            Log.d("XiaomiFix", "成功断开并禁止通话连接")
            // True means both reflective invocations completed without throwing.
            return true
        } catch (e: Exception) {
            Log.e("XiaomiFix", "断开通话连接失败", e)
            return false
        }
    }

    /** 通过反射调用私有API控制策略 */
    @SuppressLint("MissingPermission")
    private fun reflectSetConnectionPolicy(address: String, policy: Int): Boolean {
        // rtn stays false on every early return and on every caught exception, so true only comes
        // from the hidden method itself.
        var rtn=false
        if (bluetoothAdapter==null) {
            Log.e("ReflectError", "bluetoothAdapter is null")
            return rtn  // 明确返回失败
        }

        if (address.isEmpty()) {
            Log.e("ReflectError", "设备地址为空")
            return rtn
        }

        try {

            Log.d("ReflectDebug", " 调用 setConnectionPolicy，地址：，            策            略            ：            policy")
            // Int::class.java is the primitive int, so this looks up the headset's
            // (BluetoothDevice, int) overload.
            val method = BluetoothHeadset::class.java.getDeclaredMethod(
                "setConnectionPolicy",
                BluetoothDevice::class.java,  // 设备
                Int::class.java      // 策略常量
            ).apply {
                isAccessible = true  // 显式开启访问权限
            }
             // Invoking the method goes through headsetProfile, the live proxy, and the returned
             // object is cast to Boolean. A failed cast falls into the final Exception branch.
             rtn = method.invoke(headsetProfile, getDeviceByAddress(address), policy) as Boolean
            Log.d("ReflectSuccess", "setConnectionPolicy 调用成功，结果：result")
        } catch (e: NoSuchMethodException) {
            Log.e("ReflectError", "未找到setConnectionPolicy方法", e)
        }  catch (e: IllegalArgumentException) {
            Log.e("ReflectError", "参数类型不匹配，地址：address（类型：)       ，        策         略        ：     " +
                    "policy（类型：${Int::class.java}）", e)
        } catch (e: SecurityException) {
            // Reflection wraps exceptions thrown inside the invoked method in
            // InvocationTargetException, so a permission failure raised by the system service is
            // caught by the last branch, not this one.
            Log.e("ReflectError", "权限不足，需申请 BLUETOOTH_CONNECT", e)
        } catch (e: Exception) {
            Log.e("ReflectError", "setConnectionPolicy 调用失败", e)
        }
        return rtn
    }


    /** 获取指定设备的连接策略，失败时返回 -1 */
    @SuppressLint("MissingPermission")
    private fun reflectGetConnectionPolicy(address: String): Int {

        // -1 is the shared failure value that handleCheckVoiceCallStatus turns into UNSUPPORTED.
        if (bluetoothAdapter==null) {
            return -1
        }

        return try {
            val method = BluetoothHeadset::class.java.getDeclaredMethod(
                "getConnectionPolicy",
                BluetoothDevice::class.java
            ).apply {
                isAccessible = true
            }
            // A returned 0 becomes true in the status handler, and 100 becomes false. A failed
            // cast or lookup is caught and yields -1.
            method.invoke(headsetProfile, getDeviceByAddress(address)) as Int
        } catch (e: Exception) {
            -1
        }
    }


    /**
     * getRemoteDevice rejects only malformed addresses, and it returns an object for any
     * well-formed one. So null here means a bad format or a null adapter, not an unpaired device.
     */
    private fun getDeviceByAddress(address: String): BluetoothDevice? {
       return try {

        bluetoothAdapter?.getRemoteDevice(address) } catch (e: IllegalArgumentException) {
            null // 地址格式无效
        }
    }

    /**
     * The channel handler is removed first so no call arrives while the proxy is being closed.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        bluetoothAdapter?.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile)
    }
}
