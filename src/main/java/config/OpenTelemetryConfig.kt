/*
 * Sets up and holds one OpenTelemetry SDK that exports traces, metrics and logs over OTLP HTTP to
 * a single collector, and keeps the current screen name and type. initialize first collects device
 * info if that option is on. On its first call it also starts a background loop that refreshes
 * CPU, memory, battery and network readings into AppMetadata every five seconds. It then builds a
 * Resource from service and device attributes, wires the three providers to that Resource, and
 * stores the result in sdk. The tracer, getTracer and getLogger all read sdk, so they only yield
 * something after initialize has run.
 */
package config

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log
import androidx.fragment.app.Fragment
import io.ralvotro.sdk.Version
import io.ralvotro.sdk.core.IMQA
import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.common.AttributesBuilder
import io.opentelemetry.api.logs.Logger
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import io.opentelemetry.context.propagation.ContextPropagators
import io.opentelemetry.context.propagation.TextMapPropagator
import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporter
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.logs.SdkLoggerProvider
import io.opentelemetry.sdk.logs.export.BatchLogRecordProcessor
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader
import io.opentelemetry.sdk.resources.Resource
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor
import io.opentelemetry.semconv.ServiceAttributes
import attributes.SpanAttributeKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import netinfo.AppMetadata
import netinfo.BatteryInfo
import netinfo.CpuInfo
import netinfo.CpuUsageReader
import netinfo.MemoryInfo
import netinfo.NetworkInfoHelper

object OpenTelemetryConfig {

    /**
     * Set by initialize and used as the service name resource attribute; it stays empty until
     * then.
     */
    var serviceName = ""

    /**
     * Null until initialize finishes. Every accessor here and the HTTP interceptor read it, so a
     * call made earlier gets null, an exception or no span.
     */
    @SuppressLint("StaticFieldLeak")
    var sdk: OpenTelemetrySdk? = null

    /**
     * Read once, when this object is first touched. initialize calls IMQA.getOption() again for
     * each check instead of using this value.
     */
    val option = IMQA.getOption()

    /**
     * Resolved on first access. A read before initialize throws, and since a failed lazy
     * initializer is not cached, a later read can still succeed. Once resolved, it keeps the
     * tracer of the SDK that existed at that moment.
     */
    val tracer: Lazy<Tracer> = lazy {
        sdk?.getTracer("imqa-sdk-android", Version.VERSION_TEXT)
            ?: throw IllegalStateException("OpenTelemetry is not initialized")
    }

    /**
     * Both stay "noscreen" until trackActivity or trackFragment runs; whichever of the two ran
     * last sets them.
     */
    var screenName = "noscreen"
    var screenType = "noscreen"

    /**
     * Overwrites the in-memory screen fields with the activity's simple class name and also hands
     * both values to IMQA's last-screen writers.
     */
    fun trackActivity(activity: Activity) {
        screenName = activity.javaClass.simpleName
        screenType = "activity"

        // activity 명을 screen name으로 기록
        IMQA.writeLastScreenName(screenName);
        IMQA.writeLastScreenType(screenType);
    }

    /**
     * Same as trackActivity, but with the fragment's class name and the type "fragment".
     */
    fun trackFragment(fragment: Fragment) {
        screenName = fragment.javaClass.simpleName
        screenType = "fragment"

        // fragment 클래스명을 screen name으로 기록
        IMQA.writeLastScreenName(screenName);
        IMQA.writeLastScreenType(screenType);
    }

    /**
     * The started flag limits the polling loop to the first call, while the attributes, resource,
     * providers and SDK are built anew on every call.
     */
    @SuppressLint("HardwareIds")
    fun initialize(
        serviceName: String,
        collectorEndpoint: String
    ) {

        this.serviceName = serviceName

        // Device Info
        if (IMQA.getOption().isDeviceInfoEnabled) {
            NetworkInfoHelper.collectDeviceInfo()
        }

        // The flag is checked and set without a lock, so the guard assumes initialize is not
        // entered from two threads at once.
        if (!started) {
            started = true;

            //TODO : 딜레이 & on & off 처리
            CoroutineScope(Dispatchers.Default).launch {
                while (isActive) {
                    // CPU 상태 캡처
                    if(IMQA.getOption().isCPUStatusEnabled){
                        // Only the CPU read is timed, and the duration is logged under the
                        // fetchCpuInfo tag.
                        val start = System.currentTimeMillis()
                        // An all-zero fallback is published when the read throws, so
                        // AppMetadata.cpuInfo is replaced on every pass either way.
                        var cpuInfo = CpuInfo(0f, 0f, 0f, 0f, 0f)
                        try {
                            cpuInfo = CpuUsageReader.readCpuUsage(android.os.Process.myPid().toString())
                        } catch (e: Exception) {
                            e.printStackTrace();
                        }
                        AppMetadata.cpuInfo = cpuInfo
                        val elapsedTime = System.currentTimeMillis() - start
                        Log.d("fetchCpuInfo", "elapsedTime:${elapsedTime}")
                    }

                    // 메모리 상태 캡처
                    if(IMQA.getOption().isMemoryStatusEnabled){
                        // These are heap figures for this process, in bytes. Used is total minus
                        // free: for example, 64 MB total and 24 MB free gives 40 MB used. Runtime
                        // is queried again for the used value, so it can differ slightly from the
                        // total and free stored beside it.
                        val totalMemory = Runtime.getRuntime().totalMemory()
                        val maxMemory = Runtime.getRuntime().maxMemory()
                        val freeMemory = Runtime.getRuntime().freeMemory()
                        val usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
                            .freeMemory()

                        AppMetadata.memoryInfo = MemoryInfo(
                            totalMemory,
                            maxMemory,
                            freeMemory,
                            usedMemory
                        )
                    }

                    // 배터리 정보 캡처
                    if(IMQA.getOption().isBatteryInfoEnabled){
                        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                        // Registering a null receiver for the sticky battery broadcast returns its
                        // last Intent without subscribing to updates. That Intent may be null,
                        // which is why every read has a -1 fallback.
                        val batteryStatus: Intent? = IMQA.getContext().registerReceiver(null, intentFilter)
                        val level: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                        val scale: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
                        // Percent from level over scale, for example level 45 with scale 50 gives
                        // 90.0, stored as the string "90.0%".
                        val batteryLevel = level / scale.toFloat() * 100
                        // Only BATTERY_STATUS_CHARGING counts as charging; full, discharging,
                        // unknown or a missing Intent all give false.
                        val isCharging = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING

                        AppMetadata.batteryInfo = BatteryInfo("$batteryLevel%", isCharging)
                    }

                    // 네트워크 상태 최신화
                    if(IMQA.getOption().isNetworkStatusEnabled){
                        NetworkInfoHelper.refreshNetworkStatus()
                    }

                    // The wait comes after the readings, so each pass takes five seconds plus
                    // however long the readings took.
                    delay(5000) // 5초 대기
                }
            }
        }

        // Each device attribute converts deviceInfo to JSON separately. A missing deviceInfo or
        // key gives an empty string rather than leaving the attribute out.
        resourceAttributes = Attributes.builder()
            .put(ServiceAttributes.SERVICE_NAME, this.serviceName)
            .put(ServiceAttributes.SERVICE_VERSION, IMQA.versionName)

            .put(SpanAttributeKeys.SDK_VERSION, Version.VERSION_TEXT)

            .put(SpanAttributeKeys.OS_NAME,
                AppMetadata.deviceInfo?.toJson()?.optString("osName", "") ?: "")
            .put(SpanAttributeKeys.OS_VERSION,
                AppMetadata.deviceInfo?.toJson()?.optString("osVersion", "") ?: "")
            .put(SpanAttributeKeys.DEVICE_ID,
                AppMetadata.deviceInfo?.toJson()?.optString("deviceId", "") ?: "")
            .put(SpanAttributeKeys.MANUFACTURER,
                AppMetadata.deviceInfo?.toJson()?.optString("manufacturer", "") ?: "")
            .put(SpanAttributeKeys.BRAND, AppMetadata.deviceInfo?.toJson()?.optString("brand", "") ?: "")
            .put(SpanAttributeKeys.MODEL, AppMetadata.deviceInfo?.toJson()?.optString("model", "") ?: "")

        // Resource 객체 생성
        resource = Resource.getDefault()
            .merge(Resource.create(resourceAttributes!!.build()));

        // All three signals share the same resource and send to the collector base endpoint with
        // /v1/traces, /v1/metrics or /v1/logs appended. The base must therefore not end with a
        // slash.
        tracerProvider = SdkTracerProvider.builder()
            .addSpanProcessor(
                BatchSpanProcessor.builder(
                    OtlpHttpSpanExporter.builder()
                        .setEndpoint("$collectorEndpoint/v1/traces")
                        .build()
                )
                    .build()
            )
            .setResource(resource)
            .build()

        // Metrics are pushed by a periodic reader at the SDK's default interval; no instruments
        // are created in this object.
        meterProvider = SdkMeterProvider.builder()
            .registerMetricReader(
                PeriodicMetricReader.builder(
                    OtlpHttpMetricExporter.builder()
                        .setEndpoint("$collectorEndpoint/v1/metrics")
                        .build()
                )
                    .build()
            )
            .setResource(resource) // Resource를 추가
            .build()

        loggerProvider = SdkLoggerProvider.builder()
            .addLogRecordProcessor(
                BatchLogRecordProcessor.builder(
                    OtlpHttpLogRecordExporter.builder()
                        .setEndpoint("$collectorEndpoint/v1/logs")
                        .build()
                )
                    .build()
            )
            .setResource(resource)
            .build()

        // The composite propagator handles both W3C trace context and baggage headers.
        // buildAndRegisterGlobal also publishes this SDK as the process-wide OpenTelemetry
        // instance.
        val openTelemetry = OpenTelemetrySdk.builder()
            .setTracerProvider(tracerProvider)
            .setMeterProvider(meterProvider)
            .setLoggerProvider(loggerProvider)
            .setPropagators(
                ContextPropagators.create(
                    TextMapPropagator.composite(
                        W3CTraceContextPropagator.getInstance(),
                        W3CBaggagePropagator.getInstance()
                    )
                )
            )
            .buildAndRegisterGlobal()

        // Assigned last, so readers only see a non-null sdk once every provider is wired.
        sdk = openTelemetry;
    }

    /**
     * Unlike the lazy tracer, this asks for a tracer without an instrumentation version, and it
     * logs and returns null instead of throwing.
     */
    fun getTracer(): Tracer? {
        return try {
            sdk?.getTracer(
                "imqa-sdk-android"
            ) ?: run {
                Log.w(
                    "OpenTelemetryConfig",
                    "OpenTelemetry is not initialized. Returning null Tracer."
                )
                null // SDK가 null일 경우 null을 반환
            }
        } catch (e: Exception) {
            Log.e("OpenTelemetryConfig", "Error while getting Tracer: ${e.message}", e)
            null // 예외 발생 시 null을 반환
        }
    }

    /**
     * The logger is obtained through logsBridge. It is null when initialize has not run or when
     * building it throws.
     */
    fun getLogger(): Logger? {
        return try {
            sdk?.logsBridge?.loggerBuilder("imqa-sdk-android")?.build() ?: run {
                Log.w(
                    "OpenTelemetryConfig",
                    "OpenTelemetry is not initialized. Returning null Logger."
                )
                null // SDK가 null일 경우 null을 반환
            }
        } catch (e: Exception) {
            Log.e("OpenTelemetryConfig", "Error while getting Logger: ${e.message}", e)
            null // 예외 발생 시 null을 반환
        }
    }

    /**
     * Replaced on each initialize call and used only while that call builds the SDK.
     */
    private var tracerProvider: SdkTracerProvider? = null
    private var meterProvider: SdkMeterProvider? = null
    private var loggerProvider: SdkLoggerProvider? = null
    private var resourceAttributes: AttributesBuilder? = null
    private var resource: Resource? = null
    /**
     * Once set, it stays true for the life of the object, so the polling loop is launched only
     * once.
     */
    private var started: Boolean = false

}
