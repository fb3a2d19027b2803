/*
 * Reverses the natural timestamp order by comparing b against a, so a timestamp of 200 sorts
 * before 100.
 */
package exitinfo

import android.app.ApplicationExitInfo
import android.os.Build
import androidx.annotation.RequiresApi

/** Orders exit records newest first. */
@RequiresApi(Build.VERSION_CODES.R)
class TimestampComparator : Comparator<ApplicationExitInfo> {
    override fun compare(a: ApplicationExitInfo, b: ApplicationExitInfo): Int =
        b.timestamp.compareTo(a.timestamp)
}
