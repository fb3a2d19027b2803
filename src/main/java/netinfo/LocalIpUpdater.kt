/*
 * A (String) -> Unit callback that stores each received IP in AppMetadata.localIp.
 */
package netinfo

object LocalIpUpdater : (String) -> Unit {
    override fun invoke(ip: String) {
        AppMetadata.localIp = ip
    }
}
