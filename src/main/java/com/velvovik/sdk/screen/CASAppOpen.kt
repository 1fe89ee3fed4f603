/*
 * Exposes the app-open ad through the ScreenAdContent interface by forwarding every call to one
 * AppOpenController built from the constructor's context and casId. The controller holds all the
 * state, so this class keeps nothing but that reference; the callback is written to the
 * controller's handler but read back through currentCallback().
 */
package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context

import com.velvovik.internal.content.screen.AppOpenController
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

@Suppress("unused")
class CASAppOpen(context: Context?, casId: String) : ScreenAdContent {

    /**
     * Passes a null context to the controller; load and show take a context or activity later.
     */
    constructor(casId: String) : this(null, casId)

    private val content = AppOpenController(context, casId)

    override fun destroy() = content.destroy()

    override fun getContentCallback() = content.currentCallback()

    override fun setContentCallback(callback: ScreenAdContentCallback?) {
        content.handler.contentCallback = callback
    }

    override fun getContentInfo() = content.contentInfo

    override fun getOnImpressionListener() = content.impressionListener

    override fun setOnImpressionListener(listener: OnAdImpressionListener?) {
        content.impressionListener = listener
    }

    override fun getPlacement() = content.handler.placement

    override fun setPlacement(name: String?) = content.changePlacement(name)

    override fun isAutoloadEnabled() = content.autoload

    override fun setAutoloadEnabled(value: Boolean) {
        content.changeAutoload(value)
    }

    fun isAutoshowEnabled() = content.autoshow

    fun setAutoshowEnabled(value: Boolean) {
        content.changeAutoshow(value)
    }

    override val isLoaded get() = content.isAdLoaded()

    override fun load(context: Context?) {
        content.load(context, 0)
    }

    fun show(activity: Activity?) {
        content.show(activity, false)
    }
}
