/*
 * Keeps started OpenTelemetry spans grouped under a root name, so callers can open a root span,
 * start child spans under it and end them by name. Both maps are keyed by the hashCode of the root
 * name, so names with equal hash codes share one entry. startRootSpan must run for a name before
 * startChildSpan, or the child call returns null. Every public method does nothing, or returns
 * null, when the sendTelemetry option is off. The maps are plain mutable maps with no locking.
 */
package app.crashreport

import android.util.Log
import io.ralvotro.sdk.core.IMQA
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.AttributeType
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context
import telemetry.tracing.SpanAttributes

object SpanManager {
    private const val TAG = "SpanManager"

    /**
     * Holds one root span per name hash. A second startRootSpan with the same name replaces the
     * entry without ending the earlier span.
     */
    val rootSpans = mutableMapOf<Int, Span>() // (rootSpanName hash, rootSpan)
    /**
     * Reset to an empty list by each startRootSpan. clearRootSpan leaves this entry in place.
     */
    val childSpans = mutableMapOf<Int, MutableList<Span>>() // (rootSpanName hash, child spans)

    // 루트 스팬 종료 및 데이터 정리
    fun clearRootSpan(rootSpanName: String) {
        if (!IMQA.getOption().sendTelemetry) {
            return
        }

        val rootSpanNameHash = rootSpanName.hashCode()


        // 루트 스팬 종료
        rootSpans[rootSpanNameHash]?.end()
        rootSpans.remove(rootSpanNameHash)


        Log.d(TAG, "RootSpan and related ChildSpans cleared for name: $rootSpanName")
    }

    // 루트 스팬 생성
    fun startRootSpan(
        tracer: Tracer?,
        rootSpanName: String,
        spanType: String,
        name: String,
        attributes: Map<AttributeKey<*>, Any>
    ): Span? {
        if (!IMQA.getOption().sendTelemetry) {
            return null
        }

        val rootSpanNameHash = rootSpanName.hashCode()

        // AttributeKey로 속성 설정
        val spanBuilder = tracer!!.spanBuilder(name)
        for ((key, value) in attributes) {
            // Dispatch is on the value's runtime type. An Int such as 5 is not a Long, so it
            // reaches the warning branch and is dropped.
            when (value) {
                is String -> spanBuilder.setAttribute(key as AttributeKey<String>, value)
                is Long -> spanBuilder.setAttribute(key as AttributeKey<Long>, value)
                is Double -> spanBuilder.setAttribute(key as AttributeKey<Double>, value)
                is Boolean -> spanBuilder.setAttribute(key as AttributeKey<Boolean>, value)
                else -> Log.w(TAG, "Unsupported attribute type for key: $key")
            }
        }

        // 스팬에 속성 추가
        val rootSpan = SpanAttributes.addSpanAttributes(spanBuilder, spanType).startSpan()

        rootSpans[rootSpanNameHash] = rootSpan
        // Starting a root discards any child list kept under that name; the spans in it are not
        // ended.
        childSpans[rootSpanNameHash] = mutableListOf() // 자식 스팬 초기화

        Log.d(TAG, "RootSpan created: $rootSpan with name: $rootSpanName")
        return rootSpan
    }

    // 자식 스팬 생성
    fun startChildSpan(
        tracer: Tracer?,
        rootSpanName: String,
        spanType: String,
        name: String,
        attributes: Map<AttributeKey<*>, Any>
    ): Span? {
        if (!IMQA.getOption().sendTelemetry) {
            return null
        }

        val rootSpanNameHash = rootSpanName.hashCode()

        // Looked up by name hash, so the child is parented to whichever root span is stored at
        // that moment.
        val parentSpan = rootSpans[rootSpanNameHash]
        if (parentSpan == null) {
            Log.e(TAG, "ParentSpan with name $rootSpanName is null. Cannot create ChildSpan for: $name")
            return null
        }

        // AttributeKey로 속성 설정
        val spanBuilder = tracer!!.spanBuilder(name)
            .setParent(Context.current().with(parentSpan)) // 부모 설정
        for ((key, value) in attributes) {
            // Unlike startRootSpan, dispatch is on the key's declared type and the value is cast
            // to match. An Int under a LONG key throws ClassCastException. Array-typed keys take
            // the warning branch.
            when (key.type) {
                AttributeType.STRING -> spanBuilder.setAttribute(key as AttributeKey<String>, value as String)
                AttributeType.LONG -> spanBuilder.setAttribute(key as AttributeKey<Long>, value as Long)
                AttributeType.DOUBLE -> spanBuilder.setAttribute(key as AttributeKey<Double>, value as Double)
                AttributeType.BOOLEAN -> spanBuilder.setAttribute(key as AttributeKey<Boolean>, value as Boolean)
                else -> Log.w(TAG, "Unsupported attribute type for key: $key")
            }
        }

        // 스팬에 속성 추가
        val childSpan = SpanAttributes.addSpanAttributes(spanBuilder, spanType).startSpan()

        // 자식 스팬 리스트에 추가
        childSpans[rootSpanNameHash]?.add(childSpan)

        // If no list exists for the name, the span is still returned but is not tracked.
        Log.d(TAG, "ChildSpan created: $childSpan under RootSpan name: $rootSpanName")
        return childSpan
    }


    // 자식 스팬 종료
    fun endChildSpan(rootSpanName: String, childSpan: Span?) {
        if (!IMQA.getOption().sendTelemetry) {
            return
        }

        val rootSpanNameHash = rootSpanName.hashCode()

        if (childSpan == null) {
            Log.e(TAG, "Cannot end a null ChildSpan for RootSpan name: $rootSpanName")
            return
        }

        // The span is ended even if it is not listed under this name; the removal below then does
        // nothing.
        childSpan.end() // 자식 스팬 종료
        childSpans[rootSpanNameHash]?.remove(childSpan) // 자식 스팬 리스트에서 제거

        Log.d(TAG, "ChildSpan ended - rootSpanName : $rootSpanName / childSpan : $childSpan")
    }
}
