/*
 * Hosts the Compose UI: onCreate sets up ad consent, draws edge to edge, then renders FenbezoApp
 * in the app theme.
 */
package net.fenbezo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import net.fenbezo.app.ui.AdConsentManager
import net.fenbezo.app.ui.AppViewModel
import net.fenbezo.app.ui.FenbezoApp
import net.fenbezo.app.ui.theme.FenbezoTheme

class MainActivity : ComponentActivity() {
    /**
     * Lazy: the factory runs on first access, after FenbezoApplication.onCreate has set
     * repository.
     */
    private val viewModel: AppViewModel by viewModels {
        AppViewModel.Factory((application as FenbezoApplication).repository)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdConsentManager.initialize(this)
        enableEdgeToEdge()
        // Reading viewModel here runs its factory, so the repository must already exist; the view
        // model outlives configuration changes while this content is rebuilt.
        setContent { FenbezoTheme { FenbezoApp(viewModel) } }
    }
}
