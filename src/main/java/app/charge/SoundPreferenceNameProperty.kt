/*
 * The same name property reference on SoundPreference.SoundType; a receiver of another type fails
 * the cast in get.
 */
package app.charge

import com.su.sharkmanfunc.SoundPreference

import kotlin.jvm.internal.PropertyReference1Impl

object SoundPreferenceNameProperty : PropertyReference1Impl(
    SoundPreference.SoundType::class.java,
    "name", "name()Ljava/lang/String;", 0
) {
    override fun get(receiver: Any?) =
        (receiver as SoundPreference.SoundType).name
}
