package sk.torvaza.app

import android.app.Application

import sk.torvaza.app.di.ServiceLocator

class TorvaZaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity or worker in this process.
        ServiceLocator.provide(this)
    }
}
