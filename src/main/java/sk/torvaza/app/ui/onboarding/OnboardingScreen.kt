package sk.torvaza.app.ui.onboarding

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sk.torvaza.app.di.ServiceLocator
import sk.torvaza.app.tracking.TrackingService
import sk.torvaza.app.ui.permissions.Permissions

@Composable
fun OnboardingScreen(onFinished: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Výsledok sa nepoužíva: pokračovanie si polohu overí samo.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Vitaj v TorvaZa", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Kniha jázd, ktorá sama zaznamenáva jazdy autom podľa GPS a Bluetooth auta. " +
                "Vedie vozidlá, tankovanie a pomenované miesta a jazdy exportuje a zálohuje.",
        )
        Text(
            "Na automatické sledovanie potrebuje prístup k polohe, rozpoznaniu aktivity, " +
                "Bluetooth pripojeniu auta a upozorneniam.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(
            onClick = { launcher.launch(Permissions.onboardingPermissions()) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Povoliť prístup") }
        Button(
            onClick = {
                // Main, so onFinished navigates on the main thread after the database writes.
                scope.launch(Dispatchers.Main) {
                    val settings = ServiceLocator.provide(context).settingsRepository
                    settings.update { it.copy(onboardingCompleted = true) }
                    // Sledovanie sa spustí len ak je zapnuté a poloha povolená.
                    if (settings.getOrDefault().trackingEnabled && Permissions.foregroundLocationGranted(context)) {
                        TrackingService.start(context)
                    }
                    onFinished()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Pokračovať") }
    }
}
