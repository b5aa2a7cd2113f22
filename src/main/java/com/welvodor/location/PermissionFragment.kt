/*
 * Requests runtime permissions through a framework Fragment and hands each result to the callback
 * registered for its request code. Each request takes the next code and stores its callback in a
 * map. When the result arrives, onRequestPermissionsResult removes that callback and calls it with
 * a map from permission to grant result. The fragment has to be attached to an activity before
 * requestPermissions is called.
 */
package com.welvodor.location

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class PermissionFragment : Fragment() {
    /**
     * The counter is incremented before use, so the first request uses code 1001.
     */
    private var requestCode = 1000
    private val permissionResultMap = mutableMapOf<Int, (Map<String, Int>) -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps the callback map across activity recreation, so a result
        // delivered after a rotation still finds its callback.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    fun requestPermissions(permissions: Array<String>, permissionResult: (Map<String, Int>) -> Unit) {
        this.requestCode++
        // 将回调函数存储到map中
        permissionResultMap[this.requestCode] = permissionResult
        requestPermissions(permissions, this.requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Removed on delivery, so the map keeps no callback it has answered.
        val permissionResult = permissionResultMap.remove(requestCode) ?: return
        val resultMap = mutableMapOf<String, Int>()
        var i = 0
        for (permission in permissions) {
            // grantResults lines up by index with permissions. Granting A and denying B yields {A:
            // 0, B: -1}, and a cancelled request passes an empty map.
            resultMap[permission] = grantResults[i]
            i++
        }
        // 调用回调函数并传递结果
        permissionResult(resultMap)
    }

    companion object{
        fun getInstance(): PermissionFragment {
            // Each call returns a new fragment, so callers share one only by keeping or looking it
            // up themselves.
            return PermissionFragment()
        }
    }
}
