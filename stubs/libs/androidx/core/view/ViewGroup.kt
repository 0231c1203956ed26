// Stand-in for the one core-ktx extension the app uses (core-ktx would bring AndroidX into this support-library app).
package androidx.core.view

import android.view.View
import android.view.ViewGroup

val ViewGroup.children: Sequence<View>
    get() = (0 until childCount).asSequence().map { getChildAt(it) }
