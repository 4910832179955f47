package app.dorverex.field

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.dorverex.field.ui.theme.DorverexTheme

class MainActivity : ComponentActivity() {

    // Deep link 목적지 탭 — onNewIntent 로 갱신되어 DorveRexApp 으로 전달된다.
    private val requestedTab: MutableState<AppTab?> = mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Stays null when the launch intent is not a tab deep link.
        requestedTab.value = tabFromIntent(intent)
        setContent {
            DorverexTheme {
                DorveRexApp(requestedTab = requestedTab)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return this deep link instead of
        // the launch intent.
        setIntent(intent)
        // A missing or unknown tab keeps the current request, so an unrelated intent does not
        // reset the chosen tab.
        tabFromIntent(intent)?.let { requestedTab.value = it }
    }

    /** 딥링크의 tab 파라미터를 AppTab 으로 변환. */
    private fun tabFromIntent(intent: Intent?): AppTab? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val tab = intent.data?.getQueryParameter("tab") ?: return null
        // Matching ignores case, e.g. "?tab=Sync" gives SYNC.
        return when (tab.lowercase()) {
            "points", "mypoints" -> AppTab.POINTS
            "sync" -> AppTab.SYNC
            "collect" -> AppTab.COLLECT
            else -> null
        }
    }
}
