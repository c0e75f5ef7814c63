// Stand-in for AndroidX AppCompat's AppCompatActivity, which only Google's Maven repository
// serves. It hands everything on to the platform's Activity.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
