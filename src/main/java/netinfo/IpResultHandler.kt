/*
 * Callback that stores whatever string IpFetchTask delivers, error text included, in
 * AppMetadata.ipAddress.
 */
package netinfo

object IpResultHandler : (String) -> Unit {
    override fun invoke(ip: String) {
        AppMetadata.ipAddress = ip
    }
}
