/*
 * Samples CPU usage by running top through a shell, filtered to lines containing the given
 * package, and parses the first matching line into a CpuInfo. Empty output or any exception yields
 * an all-zero CpuInfo, and the reader and process are released in finally on every path.
 */
package netinfo

import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader

object CpuUsageReader {

    // CPU 사용률 수집 함수
    @JvmStatic
    fun readCpuUsage(packageName: String): CpuInfo {
        var reader: BufferedReader? = null
        var process: Process? = null
        try {
            // SDK 버전 확인
            val command = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0 (Oreo) 이상
                // Android 26 이상에서의 명령어 변경
                "top -m 100 -d 1 -n 1 -o \"PID,%CPU\" | grep \"\$1\""
            } else {
                // Android 26 미만
                "top -m 100 -d 1 -n 1 | grep \"\$1\""
            }
            Log.d("SystemUsage", "command: $command")

            // 패키지 이름은 셸 위치 인자($1)로 전달
            process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command, "sh", packageName))
            reader = BufferedReader(InputStreamReader(process.inputStream))

            // Only the first matching line is read; any later lines that also contain the name are
            // ignored.
            val line = reader.readLine()?.trim()
            var cpuInfo:CpuInfo ? = null
            if (line != null) {
                Log.d("SystemUsage", "result: $line")
                val token = line.split(" +".toRegex())

                // Columns are taken by position after splitting on runs of spaces, with "%"
                // stripped, e.g. "12.5%" gives 12.5; a missing or non-numeric column becomes 0.
                fun token(index:Int):Float{
                    return  token.getOrNull(index)?.replace("%", "")?.toFloatOrNull() ?: 0f
                }
                var userCpuUsage = token(1)
                // 100%를 넘는 값은 0으로 처리
                if (userCpuUsage > 100f) {
                    userCpuUsage = 0f
                }
                val systemUsage = token(2)
                val idleUsage = token(3)
                val niceUsage = token(4)

                // The total uses the clamped value, e.g. token 1 = 150 and token 2 = 3 give 0 + 3
                // = 3.
                val totalCpuUsage = userCpuUsage + systemUsage

                Log.d("SystemUsage", "User CPU Usage: $userCpuUsage%, System CPU Usage: $systemUsage%, Idle CPU Usage: $idleUsage%, Nice CPU Usage: $niceUsage%")
                cpuInfo =CpuInfo(totalCpuUsage, systemUsage, userCpuUsage, idleUsage, niceUsage)
            } else {
                cpuInfo = CpuInfo(0f, 0f, 0f, 0f, 0f) // 기본 CPU 값
            }

            return cpuInfo
        } catch (e: Exception) {
            Log.e("SystemUsage", "CPU 사용량 수집 실패: ${e.message}", e)
        } finally {
            reader?.close()
            process?.destroy()
        }

        // Reached only after an exception, because both branches of the try return earlier.
        return CpuInfo(0f, 0f, 0f, 0f, 0f) // 기본 CPU 값
    }
}
