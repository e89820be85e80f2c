/*
 * Stand-in for NativeActivity's native glue, which Robolectric can't run: the platform's onCreate
 * casts the class loader to BaseDexClassLoader and loads native code. Like the platform, it finds
 * the library through the activity's android.app.lib_name meta-data (default "main") and refuses to
 * start unless that is "luckywheel", the library ShadowMainActivity stands in for. Then it does
 * Activity's part of onCreate and gives the window a plain content view, so MainActivity's own
 * onCreate, lifecycle callbacks and services run unchanged.
 */
package stubs

import android.app.Activity
import android.app.NativeActivity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(NativeActivity::class)
open class ShadowNativeActivity : ShadowActivity() {

    @Implementation
    protected fun onCreate(savedInstanceState: Bundle?) {
        val info = realActivity.packageManager.getActivityInfo(
            realActivity.componentName, PackageManager.GET_META_DATA)
        val libName = info.metaData?.getString(NativeActivity.META_DATA_LIB_NAME) ?: "main"
        require(libName == "luckywheel") { "Unable to find native library $libName" }
        reflector(ActivityReflector::class.java, realActivity).onCreate(savedInstanceState)
        realActivity.setContentView(View(realActivity))
    }

    @ForType(Activity::class)
    interface ActivityReflector {
        @Direct
        fun onCreate(savedInstanceState: Bundle?)
    }
}
