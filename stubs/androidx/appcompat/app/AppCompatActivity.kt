// Stand-in for androidx.appcompat's AppCompatActivity: a plain Activity, as AppCompat can't be linked here
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
