/*
 * Stand-in OTLP/HTTP collector, not a real OpenTelemetry Collector: it listens on 127.0.0.1,
 * decodes the protobuf bodies POSTed to /v1/traces, /v1/metrics and /v1/logs with the
 * opentelemetry-proto classes, prints one line per span, log record and metric, and answers 200.
 * The tests start it in-process and read what it received.
 */
package stubs

import com.google.protobuf.ByteString
import com.sun.net.httpserver.HttpServer
import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceRequest
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.common.v1.AnyValue
import io.opentelemetry.proto.common.v1.KeyValue
import io.opentelemetry.proto.logs.v1.LogRecord
import io.opentelemetry.proto.resource.v1.Resource
import io.opentelemetry.proto.trace.v1.Span
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class Collector(port: Int = 4318, private val echo: Boolean = false) {
    val resources = CopyOnWriteArrayList<Resource>()
    val spans = CopyOnWriteArrayList<Span>()
    val logs = CopyOnWriteArrayList<LogRecord>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        for (path in listOf("/v1/traces", "/v1/metrics", "/v1/logs")) {
            server.createContext(path) { exchange ->
                val body = exchange.requestBody.readBytes()
                val status = try {
                    receive(path, body)
                    200
                } catch (e: Exception) {
                    println("bad request on $path: $e")
                    400
                }
                exchange.responseHeaders.add("Content-Type", "application/x-protobuf")
                exchange.sendResponseHeaders(status, -1)
                exchange.close()
            }
        }
        server.start()
    }

    /**
     * Bodies are always parsed as binary protobuf, with no handling of Content-Encoding or JSON,
     * so a gzip or JSON export gets a 400 here. The OpenTelemetry Collector's OTLP/HTTP receiver
     * accepts both.
     */
    private fun receive(path: String, body: ByteArray) {
        when (path) {
            "/v1/traces" -> for (rs in ExportTraceServiceRequest.parseFrom(body).resourceSpansList) {
                resource(rs.resource)
                for (span in rs.scopeSpansList.flatMap { it.spansList }) {
                    spans += span
                    out("span \"${span.name}\" id=${hex(span.spanId)} parent=${hex(span.parentSpanId)} status=${span.status.code} ${attributes(span.attributesList)}")
                }
            }
            "/v1/logs" -> for (rl in ExportLogsServiceRequest.parseFrom(body).resourceLogsList) {
                resource(rl.resource)
                for (log in rl.scopeLogsList.flatMap { it.logRecordsList }) {
                    logs += log
                    out("log ${log.severityText} \"${text(log.body)}\" ${attributes(log.attributesList)}")
                }
            }
            else -> for (rm in ExportMetricsServiceRequest.parseFrom(body).resourceMetricsList) {
                // Metrics are only printed by name and never stored, unlike a real collector,
                // which passes them into its pipelines.
                rm.scopeMetricsList.flatMap { it.metricsList }.forEach { out("metric ${it.name}") }
            }
        }
    }

    private fun resource(resource: Resource) {
        resources += resource
        out("resource ${attributes(resource.attributesList)}")
    }

    private fun out(line: String) {
        if (echo) println(line)
    }

    companion object {
        fun attributes(list: List<KeyValue>): Map<String, String> = list.associate { it.key to text(it.value) }

        fun hex(bytes: ByteString): String = bytes.toByteArray().joinToString("") { "%02x".format(it) }

        fun text(value: AnyValue): String = if (value.hasStringValue()) value.stringValue else value.toString().trim()
    }
}

fun main(args: Array<String>) {
    val collector = Collector(args.firstOrNull()?.toInt() ?: 4318, echo = true)
    println("Stand-in OTLP/HTTP collector listening on ${collector.url}")
}
