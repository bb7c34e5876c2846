/*
 * Initializes Repo and notification channels once per process, before any activity runs.
 */
package com.misafen.tdahremember

import android.app.Application
import com.misafen.tdahremember.data.Repo
import com.misafen.tdahremember.notify.Notif

class TdahApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Repo.init(this)
        Notif.ensureChannels(this)
    }
}
