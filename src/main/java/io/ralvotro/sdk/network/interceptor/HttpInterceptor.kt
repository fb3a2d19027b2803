/*
 * Wraps each OkHttp call in an "xhr" span when both telemetry and HTTP instrumentation are on;
 * otherwise the request passes through untouched. If a click root span name is set, the call
 * becomes a child span under that click through SpanManager, and the click is cleared once a
 * response or failure arrives. Otherwise a standalone span is started and made current for the
 * call. That span is tagged with any pending click trace id and marked as an error, with an error
 * log, for non-2xx responses. In every traced path, the span is finished before the response or
 * exception goes back to the caller.
 */
package io.ralvotro.sdk.network.interceptor

import app.crash.MessageException
import app.crashreport.SpanManager
import app.log.LogEmitter
import io.ralvotro.sdk.Version
import io.ralvotro.sdk.core.IMQA
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Scope
import config.OpenTelemetryConfig
import attributes.SpanAttributeKeys
import telemetry.tracing.SpanAttributes
import okhttp3.Interceptor
import okhttp3.Response

class HttpInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val option = IMQA.getOption();
        val isSdkTelemetryEnabled = option.sendTelemetry; // 텔레메트리 전송 여부
        val isHttpInstEnabled = option.isHttpInstEnabled; // HTTP 계측을 전용으로 끄는 옵션

        if (!isSdkTelemetryEnabled || !isHttpInstEnabled) {
            // 텔레메트리 전송이 비활성화 되어 있거나, HTTP 계측 옵션이 비활성화 되어 있으면
            // SpanManager 쪽도 완전히 건드리지 않고 원본 요청만 진행
            return chain.proceed(chain.request())
        }

        val request = chain.request()
        // When sdk is null, the !! throws and the request proceeds with no span at all, so calls
        // made before initialize are never traced.
        val tracer = try {
            OpenTelemetryConfig.sdk!!.getTracer("imqa-sdk-android", Version.VERSION_TEXT)
        } catch (e: Exception) {
            return chain.proceed(request)
        }

        // if exists root span
        var span: Span?
        if (IMQA.clickRootSpanName.isNotEmpty()) {
            val key = IMQA.clickRootSpanName
            // The name is the method and URL, each in parentheses, for example (GET):(the full
            // URL).
            val spanName = "(" + request.method + "):" + "(" + request.url + ")"

            // REQUEST_BODY stores request.body.toString(), which is the text "null" for requests
            // without a body, such as a GET.
            span = SpanManager.startChildSpan(tracer, key, "xhr", spanName, mapOf(
                SpanAttributeKeys.URL to request.url.toString(),
                SpanAttributeKeys.HOST to request.url.host,
                SpanAttributeKeys.SCHEME to request.url.scheme,
                SpanAttributeKeys.METHOD to request.method.uppercase(java.util.Locale.ROOT),
                SpanAttributeKeys.REQUEST_HEADERS to request.headers.toString(),
                SpanAttributeKeys.REQUEST_BODY to request.body.toString()))

            val response = try {
                chain.proceed(request)
            } catch (e: Exception) {
                // A call that fails without an answer still ends its spans and the click.
                span?.setStatus(StatusCode.ERROR)
                SpanManager.endChildSpan(key, span)
                SpanManager.clearRootSpan(key)
                IMQA.clickRootSpanName = ""
                throw e
            }

            // RESPONSE_BODY_SIZE is contentLength as text: "-1" when the length is unknown, or
            // "null" when there is no body.
            span?.setAttribute(SpanAttributeKeys.STATUS_CODE, response.code.toString())
            span?.setAttribute(SpanAttributeKeys.RESPONSE_HEADERS, response.headers.toString())
            span?.setAttribute(SpanAttributeKeys.RESPONSE_BODY_SIZE, response.body?.contentLength().toString())
            SpanManager.endChildSpan(key, span)

            // The click ends with its first request: the root span is cleared and the shared name
            // is reset.
            SpanManager.clearRootSpan(IMQA.clickRootSpanName)

            IMQA.clickRootSpanName = ""

            return response
        }

        // create span
        val spanBuilder = tracer.spanBuilder("(" + request.method + "):" + request.url)
        // No explicit parent is set, so the span's parent is whatever context is current on this
        // thread when the request runs.
        span = SpanAttributes
            .addSpanAttributes(spanBuilder, "xhr")
            .setAttribute(SpanAttributeKeys.URL, request.url.toString())
            .setAttribute(SpanAttributeKeys.HOST, request.url.host)
            .setAttribute(SpanAttributeKeys.SCHEME, request.url.scheme)
            .setAttribute(SpanAttributeKeys.METHOD, request.method.uppercase(java.util.Locale.ROOT))
            .setAttribute(SpanAttributeKeys.REQUEST_HEADERS, request.headers.toString())
            .setAttribute(SpanAttributeKeys.REQUEST_BODY, request.body.toString())
            .startSpan()

        // Kept per call: each request closes its own scope on its own thread.
        val requestScope: Scope = span.makeCurrent()

        // if request was from click event
        if (SpanAttributes.defaultValue != "") {

            // A pending click trace id is attached to the first request that sees it and then
            // cleared, so only one request per click carries it.
            span?.setAttribute("click.trace.id", SpanAttributes.defaultValue);

            SpanAttributes.defaultValue = ""
        }

        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            // A call that fails without an answer (no network, a timeout) still ends its span.
            span.setStatus(StatusCode.ERROR)
            span.end()
            requestScope.close()
            throw e
        }

        span?.setAttribute(SpanAttributeKeys.STATUS_CODE, response.code.toString())
        span?.setAttribute(SpanAttributeKeys.RESPONSE_HEADERS, response.headers.toString())

        // Any code outside 200–299 counts as a failure, for example 304 or 404, and also emits an
        // error log.
        if(response.code<200 || response.code>=300){
            span?.setStatus(StatusCode.ERROR);
            val message = "XHR Response Code is " + response.code;
            // The exception is only built, not thrown, so the span and log get a type name and a
            // stack trace that points into this interceptor.
            val exception = MessageException(message);

            span?.setAttribute(SpanAttributeKeys.EXCEPTION_TYPE, exception.javaClass.simpleName)
            span?.setAttribute(SpanAttributeKeys.EXCEPTION_MESSAGE, message)
            span?.setAttribute(SpanAttributeKeys.EXCEPTION_STACKTRACE, exception.stackTraceToString())

            LogEmitter.emitErrorLog("ServerResponseException", message, exception, span.spanContext)
        }

        // The span is ended before its scope is closed, the same order as on the failure path
        // above.
        span?.end()
        requestScope.close()

        return response;
    }
}
