/*
 * Reads the most recent process exit record the platform keeps for this app's package and turns it
 * into a flat map for reporting. One call, collectExitReasons, passes a chain of guards (package
 * name, API level, non-empty history). It then turns the numeric exit reason into a Korean
 * message, copies the raw ApplicationExitInfo fields, and writes an m.log string naming the guard
 * that stopped it or reporting success. Nothing is kept between calls; each call queries the
 * system again.
 */
package exitinfo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import io.ralvotro.sdk.core.IMQA
import java.text.SimpleDateFormat
import java.util.Date

object ExitReasonCollector {
    /**
     * Failures inside the try block never escape, because any Exception is caught. Callers
     * therefore always receive the same eight keys and must read m.log to tell a real record from
     * default values.
     */
    fun collectExitReasons(): MutableMap<String, Any?> {
        // These are the defaults a caller sees when a guard fails: null for the numeric and
        // nullable fields, and an empty string for exit.date and reason.message.
        var pid: Int? = null
        var processName: String? = null
        var exitDate = ""
        var timestamp: Long? = null
        var reason: Int? = null
        var reasonMessage = ""
        var description: String? = null
        var m_log = ""

        try {

            val packageName = IMQA.getContext().packageName
            if (packageName.isNotEmpty()) {
                val activityManager = IMQA.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // getHistoricalProcessExitReasons exists from API 30 (R); lower versions go
                // straight to the version error without touching the list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // A pid of 0 asks for every process of the package, and at most 10 records
                    // come back.
                    val exitList = activityManager.getHistoricalProcessExitReasons(IMQA.getContext().packageName, 0, 10)
                    if(exitList.size > 0){
                        // 정렬 결과는 사용되지 않으며, 목록의 첫 번째 항목만 사용
                        exitList.sortedWith(TimestampComparator())
                        val exitInfo = exitList[0]
                        // The date uses the device's default time zone and locale, with
                        // milliseconds after a colon; a timestamp of 0 in a UTC zone gives
                        // 1970-01-01 00:00:00:000.
                        exitDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(Date(exitInfo.timestamp))
                        // Each known reason constant maps to a fixed Korean message framed by two
                        // leading newlines and one trailing newline.
                        if (exitInfo.reason == ApplicationExitInfo.REASON_ANR) {
                            reasonMessage = "\n\n응답이 없어(ANR) 애플리케이션 프로세스가 종료되었습니다\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_CRASH) {
                            reasonMessage = "\n\n소스코드에서 처리되지 않은 예외로 인해 애플리케이션 프로세스가 중단되었습니다\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                            reasonMessage = "\n\n네이티브 충돌로 인해 애플리케이션 프로세스가 중단되었습니다\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_DEPENDENCY_DIED) {
                            reasonMessage = "\n\n종속성이 사라져 애플리케이션 프로세스가 종료되었습니다\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE) {
                            reasonMessage = "\n\n과도한 리소스 사용으로 인해 시스템에서 응용 프로그램 프로세스가 종료되었습니다\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_EXIT_SELF) {
                            reasonMessage = "\n\nSystem.exit() 종료 코드 사용으로 프로세스가 종료되었습니다\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_FREEZER) {
                            reasonMessage = "\n\n응용 프로그램 프로세스가 정지된 동안 동기화 바인더 트랜잭션을 수신했기 때문에 App Freezer 에 의해 종료되었습니다\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) {
                            reasonMessage = "\n\n초기화 실패로 인해 애플리케이션 프로세스가 종료되었습니다\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_LOW_MEMORY) {
                            reasonMessage = "\n\n응용 프로그램 프로세스가 시스템 메모리 부족으로 인해 종료되었습니다\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_OTHER) {
                            reasonMessage = "\n\n앱에서 조치를 취할 수 없는 다양한 다른 이유로 인해 시스템에서 애플리케이션 프로세스를 종료했습니다 (ex : 시스템 업데이트)\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_PERMISSION_CHANGE) {
                            reasonMessage = "\n\n런타임 권한 변경으로 인해 애플리케이션 프로세스가 종료되었습니다\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_SIGNALED) {
                            reasonMessage = "\n\nOS 신호의 결과로 인해 애플리케이션 프로세스가 중단되었습니다\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_UNKNOWN) {
                            reasonMessage = "\n\n알 수 없는 이유로 프로세스가 중단되었습니다\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_USER_REQUESTED) {
                            reasonMessage = "\n\n사용자 요청으로 인해 애플리케이션 프로세스가 종료되었습니다\n"
                        } else if (exitInfo.reason == ApplicationExitInfo.REASON_USER_STOPPED) {
                            reasonMessage = "\n\n여러 사용자가 있는 장치에서 실행 중인 사용자가 중지되었기 때문에 응용 프로그램 프로세스가 종료되었습니다\n"
                        } else {
                            // Unmatched codes keep the same framing around the raw number, so
                            // reason 99 yields two newlines, the text 99 and one newline.
                            reasonMessage = "\n\n" + exitInfo.reason + "\n";
                        }

                        // The raw fields are copied only after exitDate and reasonMessage are set,
                        // so an exception thrown while formatting leaves these five fields null.
                        pid = exitInfo.pid                                           // 프로세스 ID            :  {"process.id" : pid}
                        processName = exitInfo.processName                           // 프로세스 이름           :  {"process.name" : processName}
                        timestamp = exitInfo.timestamp                               // timestamp           :  {"exit.timestamp" : timestamp}
                        reason = exitInfo.reason                                     // 종료 사유 식별 번호    :  {"reason.code" : reason}
                        description = exitInfo.description                           // 종료 설명            :  {"description" : description}

                        m_log = "[Success] :: Get Exit Reason Check"
                    }else{
                        m_log = "[Error] :: Get exitList Fail :: Reason :: Exit List Is Null"
                    }

                } else {
                    m_log = "[Error] :: Get exitList Fail :: Reason :: Android Version 11 Low"
                }
            } else {
                m_log = "[Error] :: Input Data Is Null"
            }
        } catch (e: Exception) {
            // Only the exception message is kept; fields assigned before the throw stay in the
            // returned map.
            m_log = "[Exception] :: ${e.message}"
        }

        return mutableMapOf(
            "process.id" to pid,
            "process.name" to processName,
            "exit.date" to exitDate,
            "exit.timestamp" to timestamp,
            "reason.code" to reason,
            "reason.message" to reasonMessage,
            "description" to description,
            "m.log" to m_log
        )
    }


}
