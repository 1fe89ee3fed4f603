/*
 * Starts CASTestActivity from an activity, passing casId as the "casid" extra that the activity
 * reads on create; the deprecated overload forwards the manager's managerID.
 */
package com.velvovik.testsuit

import android.app.Activity
import android.content.Intent

import com.cleversolutions.ads.MediationManager

object TestSuit {

    @JvmStatic
    fun open(activity: Activity, casId: String) {
        activity.startActivity(Intent(activity, CASTestActivity::class.java).apply {
            putExtra("casid", casId)
        })
    }

    @JvmStatic
    @Deprecated("Use new open with casId:String instead")
    fun open(activity: Activity, manager: MediationManager) {
        open(activity, manager.managerID)
    }
}
