package sk.torvaza.app

/**
 * Build identity: version name and version code of the installed build.
 */
object AppVersion {
    const val NAME = "0.4.10"
    /**
     * Const values are inlined into callers at compile time.
     */
    const val CODE = 23
}
