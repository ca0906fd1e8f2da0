package com.dalnoren.hulitong

import android.app.Application
import com.tencent.mmkv.MMKV

class HuLiTongApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // MMKVStore opens its instance on first access, so MMKV is initialized before anything runs.
        MMKV.initialize(this)
    }
}
