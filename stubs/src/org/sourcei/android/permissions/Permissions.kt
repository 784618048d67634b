// Stand-in for sourcei permissions: checks the storage-write permission, asks for it if missing, and reports granted or denied.
package org.sourcei.android.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object Permissions {
    /** Calls back (null, permission) when granted; otherwise asks the user and calls back (permission, null). */
    fun askWriteExternalStoragePermission(activity: Activity, callback: (denied: String?, granted: String?) -> Unit) {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback(null, permission)
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), 0)
            callback(permission, null)
        }
    }
}
