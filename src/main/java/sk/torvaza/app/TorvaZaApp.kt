package sk.torvaza.app

import android.app.Application
import androidx.work.Configuration

import sk.torvaza.app.di.ServiceLocator

class TorvaZaApp : Application(), Configuration.Provider {
    // WorkManager initialises itself on first use from this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity or worker in this process.
        ServiceLocator.provide(this)
    }
}
