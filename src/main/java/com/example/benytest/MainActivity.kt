package com.example.benytest

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableLongStateOf
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {

    private val clearD2Token = mutableLongStateOf(0L)
    private val openMachinesToken = mutableLongStateOf(0L)
    private lateinit var easterEgg: EasterEggState

    /**
     * Configuration changes keep the draft; leaving the screen for real clears the stored build
     * value and bumps the token so the UI clears its field too.
     */
    override fun onStop() {
        if (!isChangingConfigurations) {
            getSharedPreferences("zbv", MODE_PRIVATE).edit().remove("build").apply()
            clearD2Token.longValue++
        }
        super.onStop()
    }

    /**
     * The intent is replaced so later reads of intent see the new extras; the counter changes on
     * every request so repeated opens still trigger.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra("openMachines", false)) openMachinesToken.longValue += 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Open the machine list when launched with the openMachines extra
        if (intent.getBooleanExtra("openMachines", false)) openMachinesToken.longValue += 1
        easterEgg = ViewModelProvider(this).get(EasterEggState::class.java)
        val results = ViewModelProvider(this).get(ResultSession::class.java)
        // Force dark is turned off here, leaving colours to ZbvTheme.
        window.decorView.isForceDarkAllowed = false
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            ZbvTheme {
                RollApp(
                    openMachinesToken = openMachinesToken.longValue,
                    easterEgg = easterEgg,
                    clearD2Token = clearD2Token.longValue,
                    results = results,
                )
            }
        }
    }
}
