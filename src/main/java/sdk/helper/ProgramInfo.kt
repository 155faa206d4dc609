/*
 * Holds an app id with its version name and code, and orders two infos of the same app by the
 * difference of their numeric version codes.
 */
package sdk.helper

data class ProgramInfo(
    val appId: String,
    val versionName: String,
    val versionCode: String,
    val downloadPath: String = "",
) : Comparable<ProgramInfo> {

    /**
     * a - b yields compareTo, so codes 12 and 10 give 2, and 10 against 12 gives -2.
     */
    operator fun minus(right: ProgramInfo): Int {
        return compareTo(right)
    }

    // Int.MIN_VALUE when the app ids differ or a version code is not a number
    override fun compareTo(other: ProgramInfo): Int {
        // App ids are matched ignoring case.
        if (appId.equals(other.appId, true)) {
            return try {
                Integer.parseInt(versionCode)
            } catch (e: Exception) {
                return Int.MIN_VALUE
            } - try {
                Integer.parseInt(other.versionCode)
            } catch (e: Exception) {
                return Int.MIN_VALUE
            }
        } else {
            return Int.MIN_VALUE
        }
    }
}
