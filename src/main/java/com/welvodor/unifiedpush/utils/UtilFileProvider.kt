/*
 * Runs Utils.init with the application context when the platform creates this provider, then
 * continues with FileProvider's own setup.
 */
package com.welvodor.unifiedpush.utils

import android.app.Application
import androidx.core.content.FileProvider

internal class UtilFileProvider : FileProvider() {
    override fun onCreate(): Boolean {
        Utils.init(context?.applicationContext as Application)
        return super.onCreate()
    }
}
