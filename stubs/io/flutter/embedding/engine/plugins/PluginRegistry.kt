// Stand-in for the Flutter embedding's plug-in registry: attaches and detaches plug-ins.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class PluginRegistry(applicationContext: Context, binaryMessenger: BinaryMessenger) {
    private val binding = FlutterPlugin.FlutterPluginBinding(applicationContext, binaryMessenger)
    private val plugins = mutableListOf<FlutterPlugin>()

    /**
     * A repeated plug-in class attaches again here; Flutter skips it.
     */
    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    fun removeAll() {
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
