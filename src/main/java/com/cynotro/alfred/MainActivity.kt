package com.cynotro.alfred

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.cynotro.alfred.briefings.BriefingsSheet
import com.cynotro.alfred.data.PairLink
import com.cynotro.alfred.push.Push
import com.cynotro.alfred.quick.QuickAction
import com.cynotro.alfred.settings.SettingsFragment
import com.cynotro.alfred.t3.T3Links
import com.cynotro.alfred.todo.TodoListFragment

/** The single activity: hosts the navigation graph and routes links, shortcuts and notification taps. */
class MainActivity : AppCompatActivity() {

    /**
     * Looked up again on every read rather than cached. The cast throws unless R.id.nav_host holds
     * a NavHostFragment, so this only works after the layout is set.
     */
    private val nav: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Push.init(this)
        // On recreation the intent has already been routed and NavHostFragment restores its back
        // stack, so routing it again would push a second copy of the destination.
        if (savedInstanceState == null) handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of getIntent see this one rather than the
        // launch intent.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        when (intent.action) {
            ACTION_OPEN_BRIEFING -> {
                val todoId = intent.getIntExtra(EXTRA_TODO_ID, 0)
                val url = intent.getStringExtra(EXTRA_BRIEFING_URL)
                when {
                    todoId > 0 -> nav.navigate(R.id.todoListFragment, bundleOf(TodoListFragment.ARG_OPEN_TODO_ID to todoId))
                    !url.isNullOrBlank() -> T3Links.open(this, nav, url)
                    else -> BriefingsSheet.show(supportFragmentManager)
                }
                return
            }
            ACTION_INSTALL_UPDATE -> {
                val versionCode = intent.getIntExtra(EXTRA_UPDATE_VERSION_CODE, 0)
                nav.navigate(R.id.settingsFragment, SettingsFragment.installArgs(versionCode))
                return
            }
        }
        PairLink.fromUri(intent.data)?.let {
            nav.navigate(R.id.settingsFragment, SettingsFragment.argsFor(it))
            return
        }
        QuickAction.todoId(intent.data)?.let {
            nav.navigate(R.id.todoListFragment, bundleOf(TodoListFragment.ARG_OPEN_TODO_ID to it))
            return
        }
        // Last fallback. When no quick action matches, nothing navigates and the current
        // destination stays.
        QuickAction.of(intent)?.let { nav.navigate(it.destination, it.args()) }
    }

    companion object {
        // The strings notify/Notifier.kt writes into its intents.
        const val ACTION_OPEN_BRIEFING = "com.example.alfred.action.OPEN_BRIEFING"
        const val ACTION_INSTALL_UPDATE = "com.example.alfred.action.INSTALL_UPDATE"
        const val EXTRA_BRIEFING_URL = "com.example.alfred.extra.BRIEFING_URL"
        const val EXTRA_TODO_ID = "com.example.alfred.extra.TODO_ID"
        const val EXTRA_UPDATE_VERSION_CODE = "com.example.alfred.extra.UPDATE_VERSION_CODE"
    }
}
