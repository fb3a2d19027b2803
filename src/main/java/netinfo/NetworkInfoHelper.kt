/*
 * Collects device and network details and stores them on AppMetadata for later reporting.
 * refreshNetworkStatus first writes an empty NetworkInfo and starts an asynchronous public IP
 * lookup. It then fills in network data by API level: directly on 23 and up and below 21, and
 * through a registered NetworkChangeCallback on 21 and 22. buildNetworkInfo builds the same kind
 * of record from a given network, and collectDeviceInfo fills DeviceInfo once. IMQA option flags
 * gate device collection, network refresh and whether getLocalIpAddress returns anything.
 */
package netinfo

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.provider.Settings
import android.util.Log
import connectioninfo.ConnectionInfoBuilder
import io.ralvotro.sdk.core.IMQA
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NetworkInfoHelper {
    /**
     * Holds the last callback registered in the API 21-22 branch so the next refresh can
     * unregister it before registering a new one; it stays null on other API levels.
     */
    private var networkChangeCallback: NetworkChangeCallback? = null

    fun buildNetworkInfo(
        activeNetwork: Network?,
        connectivityManager: ConnectivityManager
    ): NetworkInfo {
        // Fire-and-forget: the returned NetworkInfo never waits for this lookup, so ipAddress
        // below is the local interface address.
        CoroutineScope(Dispatchers.IO).launch {
            IpFetchTask(IpResultHandler).run()
        }

        // A null network or unknown capabilities give null caps, and the == true checks then
        // report both transports as false.
        val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
        val isWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val isMobile = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true

        // apiVersion is a fixed label here, whatever the actual SDK level.
        return NetworkInfo(
            apiVersion       = "API 21-22 Network Available",
            hasWifi          = isWifi,
            hasMobileData    = isMobile,
            localIP          = getLocalIpAddress(),
            availableNetwork = ConnectionInfoBuilder(IMQA.getContext()).build()
        ).also {
            // The record is stored as a side effect as well as returned, overwriting any record
            // written by refreshNetworkStatus.
            AppMetadata.networkInfo = it
        }
    }

    /**
     * collectDeviceInfo()
     * - 기기 정보(DeviceInfo)를 수집해서 AppMetadata.deviceInfo 에 저장
     * - 프로퍼티 활성화 시에만 동작
     */
    fun collectDeviceInfo() {
        // Checking the existing value makes later calls do nothing once a DeviceInfo has been
        // stored; the option is rechecked on each call.
        if (AppMetadata.deviceInfo == null && IMQA.getOption().isDeviceInfoEnabled) {

            val manufacturer = Build.MANUFACTURER
            val model        = Build.MODEL
            val brand        = Build.BRAND
            val device       = Build.DEVICE
            val product      = Build.PRODUCT
            val sdkInt       = Build.VERSION.SDK_INT
            val release      = Build.VERSION.RELEASE
            val codeName     = Build.VERSION.CODENAME
            // ANDROID_ID 가져오기
            val androidId = Settings.Secure.getString(
                IMQA.getContext().contentResolver,
                Settings.Secure.ANDROID_ID
            )

            AppMetadata.deviceInfo = DeviceInfo(
                manufacturer = manufacturer,
                model        = model,
                brand        = brand,
                deviceName      = device,
                product         = product,
                sdkVersion      = sdkInt,
                osVersion       = release,
                versionCodename = codeName,
                deviceId        = androidId
            )
        }
    }

    /**
     * refreshNetworkStatus()
     * - Android SDK 버전별로 네트워크 상태를 수집해 AppMetadata.networkInfo 에 저장
     * - 프로퍼티 비활성화 시 건너뜀
     */
    fun refreshNetworkStatus() {
        // With the option off nothing is written, so AppMetadata.networkInfo keeps its previous
        // value.
        if (!IMQA.getOption().isNetworkStatusEnabled) return

        // 1) 빈 NetworkInfo 초기화
        AppMetadata.networkInfo = NetworkInfo("", false, false, "", false)

        // 2) IP 주소 비동기 조회 시작
        CoroutineScope(Dispatchers.IO).launch {
            IpFetchTask(LocalIpUpdater).run()
        }

        // 3) SDK 버전별 ConnectivityManager 정보 수집
        val cm = IMQA.getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Branches are checked top-down, so API 23 and above never reach the callback-based
        // branch.
        when {
            // API 23+
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                // activeNetwork may be null when offline, which makes the capabilities null and
                // both flags false.
                val activeNetwork = cm.activeNetwork
                val networkCapabilities = cm.getNetworkCapabilities(activeNetwork)
                val isWifi = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                val isMobile = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true

                val isNetworkAvailable = isWifi || isMobile

                val networkStatus = when {
                    isNetworkAvailable -> "API 23+"
                    else -> "API 23+"
                }

                val connectionInfo = ConnectionInfoBuilder(IMQA.getContext()).build()
                // 마지막으로 네트워크 정보를 저장
                AppMetadata.networkInfo = NetworkInfo(
                    apiVersion = networkStatus,
                    hasWifi = isWifi,
                    hasMobileData = isMobile,
                    localIP = getLocalIpAddress(),
                    availableNetwork = connectionInfo
                )
            }

            // API 21~22
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                // No synchronous fill here: the placeholder stays until NetworkChangeCallback
                // fires. The callback of the previous call is unregistered first, so one stays.
                networkChangeCallback?.let { cm.unregisterNetworkCallback(it) }
                cm.registerNetworkCallback(
                    NetworkRequest.Builder().build(),
                    NetworkChangeCallback(cm).also { networkChangeCallback = it }
                )
            }

            // API <21
            else -> {
                // activeNetworkInfo is null when no network is active, and the null-safe checks
                // then give false for connection, Wi-Fi and mobile.
                @Suppress("DEPRECATION")
                val active = cm.activeNetworkInfo
                val isNetConn = active?.isConnected == true
                val isWifi = active?.type == ConnectivityManager.TYPE_WIFI
                val isMobile = active?.type == ConnectivityManager.TYPE_MOBILE
                val networkStatus = when {
                    isNetConn -> "API < 21"
                    else -> "API < 21"
                }

                val connectionInfo = ConnectionInfoBuilder(IMQA.getContext()).build()
                // 마지막으로 네트워크 정보를 저장
                AppMetadata.networkInfo = NetworkInfo(
                    apiVersion = networkStatus,
                    hasWifi = isWifi,
                    hasMobileData = isMobile,
                    localIP = getLocalIpAddress(),
                    availableNetwork = connectionInfo
                )
            }
        }
    }


    fun getLocalIpAddress(): String {
        var ip = ""
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    // 마지막으로 발견된 IPv4 주소가 남음
                    if (!addr.isLoopbackAddress && addr.address.size == 4) {
                        // A null hostAddress ends only the current interface's address loop;
                        // scanning continues with the next interface.
                        ip = addr.hostAddress ?: break
                    }
                }
            }
        } catch (e: Exception) {
            // On failure, the address found before the error, or an empty string, is still used.
            Log.e("IPInfo", "Error getting IP address", e)
        }
        // The option is checked after the scan, so a disabled flag still pays for the enumeration
        // but returns an empty string.
        if(IMQA.getOption().isNetworkStatusEnabled){
            return ip
        }else{
            return ""
        }
    }
}
