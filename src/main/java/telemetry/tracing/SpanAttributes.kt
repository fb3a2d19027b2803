/*
 * Stamps a span builder with session, screen, user and device-state attributes read from IMQA,
 * OpenTelemetryConfig and AppMetadata. Device values go through each info object's toJson, so an
 * attribute becomes an empty string when the object is null or its SDK option is off, because
 * optString returns "" for a missing key.
 */
package telemetry.tracing

import attributes.SpanAttributeKeys
import config.OpenTelemetryConfig
import io.ralvotro.sdk.core.IMQA
import io.opentelemetry.api.trace.SpanBuilder
import netinfo.AppMetadata

object SpanAttributes {
    @JvmField
    var defaultValue: String = ""

    @JvmStatic
    fun addSpanAttributes(spanBuilder: SpanBuilder, spanType: String):SpanBuilder {
        // Each setAttribute returns the builder, so the chain hands back the builder it was given.
        // Booleans arrive as "true" or "false" via optString, and a fresh JSONObject is built for
        // every attribute. cpuUser reads CpuInfo.user directly rather than through toJson, and
        // extra is always empty.
        return spanBuilder.setAttribute(SpanAttributeKeys.sessionId, IMQA.getSessionId())
            .setAttribute(SpanAttributeKeys.localIp,AppMetadata.localIp)
            .setAttribute(SpanAttributeKeys.screenName, OpenTelemetryConfig.screenName)
            .setAttribute(SpanAttributeKeys.screenType, OpenTelemetryConfig.screenType)
            .setAttribute(SpanAttributeKeys.spanType, spanType)
            .setAttribute(SpanAttributeKeys.userId, IMQA.custom.userId)
            .setAttribute(SpanAttributeKeys.areaCode,IMQA.custom.areaCode)
            .setAttribute(SpanAttributeKeys.extra,"")
            .setAttribute(SpanAttributeKeys.batteryLevel, AppMetadata.batteryInfo?.toJson()?.optString("level")?:"")
            .setAttribute(SpanAttributeKeys.batteryCharging, AppMetadata.batteryInfo?.toJson()?.optString("isCharging")?:"")
            .setAttribute(SpanAttributeKeys.cpuUser, AppMetadata.cpuInfo?.user?.toString()?:"")
            .setAttribute(SpanAttributeKeys.totalMemory, AppMetadata.memoryInfo?.toJson()?.optString("totalMemory")?:"")
            .setAttribute(SpanAttributeKeys.freeMemory, AppMetadata.memoryInfo?.toJson()?.optString("freeMemory")?:"")
            .setAttribute(SpanAttributeKeys.allocatedMemory, AppMetadata.memoryInfo?.toJson()?.optString("allocated")?:"")
            .setAttribute(SpanAttributeKeys.availableNetwork, AppMetadata.networkInfo?.toJson()?.optString("availableNetwork")?:"")
            .setAttribute(SpanAttributeKeys.hasMobileData, AppMetadata.networkInfo?.toJson()?.optString("hasMobileData")?:"")
            .setAttribute(SpanAttributeKeys.hasWifi, AppMetadata.networkInfo?.toJson()?.optString("hasWifi")?:"")
    }
}
