/*
 * Turns off night mode for the whole app when the process starts, so every screen uses the light
 * theme.
 */
package sk.gov.renrilio.activities

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate

class AppEntryPoint:Application() {
    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
