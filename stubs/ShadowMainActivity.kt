/*
 * Stand-in for the native library "luckywheel", which is not part of this project. Robolectric
 * turns MainActivity's System.loadLibrary("luckywheel") into a no-op (robolectric.properties names
 * the package as instrumented) and routes its external functions here. It keeps every call, in
 * order, in `calls`, and answers nothing and calls nothing by itself.
 */
package stubs

import com.quatato.luckywheel.MainActivity
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MainActivity::class)
class ShadowMainActivity : ShadowNativeActivity() {

    /** The calls received, oldest first, such as "nativeSuspend(false)" or "nativeText(pick, …)". */
    val calls: MutableList<String> = CopyOnWriteArrayList()

    @Implementation
    fun nativeText(key: String, value: String) { calls += "nativeText($key, $value)" }

    @Implementation
    fun nativeBack() { calls += "nativeBack()" }

    @Implementation
    fun nativeSuspend(on: Boolean) { calls += "nativeSuspend($on)" }
}
