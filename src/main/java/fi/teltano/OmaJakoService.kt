/*
 * Runs a foreground service that shares the phone's own position with the group's server and
 * checks the group's state in the background. onStartCommand checks the location permission, moves
 * the service to the foreground and checks that OmaJako holds a group and an identifier. It then
 * registers for GPS fixes every 10 seconds on the main looper and starts a five-minute check loop.
 * onLocationChanged throttles fixes and posts them as OsmAnd URLs from the shared coroutine scope.
 * Results and problems are reported through OmaJako.lahetetty and OmaJako.virhe, and onDestroy
 * unregisters the listener and cancels the scope.
 */
package fi.teltano

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import fi.teltano.yhteinen.Fix
import fi.teltano.yhteinen.OsmAndRequest

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Etualapalvelu, joka lähettää oman sijainnin OsmAnd-protokollalla porukan palvelimelle
 * ja tarkistaa porukan tilan taustalla.
 */
class OmaJakoService : Service(), LocationListener {

  /**
   * The SupervisorJob keeps a failing send coroutine from cancelling the check loop, and the IO
   * dispatcher suits the blocking execute() calls.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val client =
      OkHttpClient.Builder()
          .connectTimeout(15, TimeUnit.SECONDS)
          .readTimeout(20, TimeUnit.SECONDS)
          .build()
  private lateinit var sijainnit: LocationManager
  /**
   * Holds the last fix the server accepted, and throttling is measured from it; while it is null,
   * the first accurate fix is sent at once.
   */
  private var edellinen: Location? = null
  
  /**
   * Lets a repeated start command see that the check loop already runs instead of launching a
   * second one.
   */
  private var tarkistus: Job? = null
  /**
   * Written in an IO coroutine and read on the main thread, so it is volatile; it allows one send
   * at a time, and fixes that arrive during a send are dropped.
   */
  @Volatile private var lahetyksessa = false

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    sijainnit = getSystemService(LOCATION_SERVICE) as LocationManager
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The stop action, also sent by the notification's button, clears local sharing state, and
    // START_NOT_STICKY keeps the system from restarting the service.
    if (intent?.action == OmaJako.LOPETA) {
      OmaJako(this).lopetaPaikallisesti()
      stopSelf()
      return START_NOT_STICKY
    }
    val jako = OmaJako(this)
    // Ilman sijaintilupaa jakoa ei voi käynnistää.
    val lupa =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    if (!lupa) {
      OmaJako.virhe.value =
          "Sijaintilupa puuttuu. Salli sijainti puhelimen asetuksista: Sovellukset > Teltano > Luvat."
      stopSelf()
      return START_NOT_STICKY
    }
    // Jos etualalle siirtyminen estetään, siitä ilmoitetaan käyttäjälle.
    try {
      // The location service type exists from Android 10 (Q) on; earlier versions pass 0.
      ServiceCompat.startForeground(
          this,
          ILMOITUS,
          ilmoitus(),
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
              @Suppress("WrongConstant") ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
          else 0)
    } catch (e: SecurityException) {
      OmaJako.virhe.value =
          "Sijainnin jakoa ei voitu käynnistää. Avaa Teltano ja laita jako uudelleen päälle."
      stopSelf()
      return START_NOT_STICKY
    } catch (e: IllegalStateException) {
      stopSelf()
      return START_NOT_STICKY
    }
    // This runs after going foreground, so the notification is removed before the service stops.
    if (jako.porukka == null || jako.tunnus == null) {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }
    try {
      // Removing first leaves a single registration after repeated start commands; with a minimum
      // distance of 0, only time drives updates, and onLocationChanged does the filtering.
      sijainnit.removeUpdates(this)
      // GPS-sijainti 10 sekunnin välein
      sijainnit.requestLocationUpdates(
          LocationManager.GPS_PROVIDER, 10_000, 0f, this, Looper.getMainLooper())
      tarkistaTaustalla()
      // The error is cleared only once registration has succeeded.
      OmaJako.virhe.value = null
    } catch (e: SecurityException) {
      OmaJako.virhe.value =
          "Sijainnin jakoa ei voitu käynnistää. Avaa Teltano ja laita jako uudelleen päälle."
      stopSelf()
    } catch (e: IllegalArgumentException) {
      OmaJako.virhe.value = "Puhelimen GPS ei ole käytössä."
      stopSelf()
    }
    return START_NOT_STICKY
  }

  /**
   * The delay comes first, so the first check runs five minutes after start. CancellationException
   * is rethrown so scope.cancel() in onDestroy ends the loop, while other errors just wait for the
   * next round.
   */
  private fun tarkistaTaustalla() {
    if (tarkistus?.isActive == true) return
    tarkistus = scope.launch {
      while (true) {
        delay(300_000)
        try {
          val api = PorukkaApi(this@OmaJakoService)
          if (api.kaytossa) {
            val jako = OmaJako(this@OmaJakoService)
            jako.tarkista(api.lista())
          }
        } catch (e: CancellationException) {
          throw e
        } catch (_: Exception) {
          // Seuraava kierros yrittää uudelleen
        }
      }
    }
  }

  override fun onDestroy() {
    // Unregistering first stops new fixes from launching sends into a scope that is being
    // cancelled.
    sijainnit.removeUpdates(this)
    scope.cancel()
    super.onDestroy()
  }

  /** Akun varaus prosentteina (0..100), tai null jos laite ei kerro sitä. */
  private fun akku(): Int? {
    val bm = getSystemService(BATTERY_SERVICE) as? BatteryManager ?: return null
    val p = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    // Any reported value outside 0..100 is treated as unknown.
    return if (p in 0..100) p else null
  }

  override fun onLocationChanged(p: Location) {
    // Tunnus luetaan joka kerta: jos jako on lopetettu, mitään ei lähetetä.
    val tunnus = OmaJako(this).tunnus ?: return
    // Fixes without an accuracy or with an accuracy worse than 200 m are ignored, as are fixes
    // arriving while a send is in flight.
    if (lahetyksessa || !p.hasAccuracy() || p.accuracy > 200f) return
    
    val ed = edellinen
    if (ed != null) {
      val sDt = (p.time - ed.time) / 1000.0
      val dist = p.distanceTo(ed)
      
      // A fix is sent after at least 120 s, after 20 s with a move of at least 25 m, or after 5 s
      // with a move of at least 100 m. For example, 30 s and 40 m later it is sent, but 30 s and
      // 10 m later it waits until 120 s have passed.
      val okToSend = sDt >= PAIKALLAAN_S || 
                     (sDt >= VALI_S && dist >= SIIRTYMA_M) ||
                     (sDt >= 5.0 && dist >= 100f)
      
      if (!okToSend) return
    }
    
    // The flag is set on the main thread before launching, so the next fix cannot start a parallel
    // send.
    lahetyksessa = true
    scope.launch {
      try {
        val fix =
            Fix(
                p.time,
                p.latitude,
                p.longitude,
                if (p.hasSpeed()) p.speed else null,
                if (p.hasBearing()) p.bearing else null,
                if (p.hasAltitude()) p.altitude else null,
                p.accuracy,
                akku())
        val u = OsmAndRequest.url("https://gps.example", tunnus, fix)
        // The body is empty because OsmAndRequest puts all fix data in the URL.
        val pyynto = Request.Builder().url(u).post(ByteArray(0).toRequestBody()).build()
        client.newCall(pyynto).execute().use { vastaus ->
          if (vastaus.code in 200..299) {
            // Only an accepted fix moves the throttle baseline, so after a failure the next
            // qualifying fix is tried again.
            edellinen = p
            OmaJako.lahetetty.value = System.currentTimeMillis()
            // Only an error from this send path is cleared, since its message starts with
            // LAHETYSVIRHE; permission and GPS errors stay visible.
            if (OmaJako.virhe.value?.startsWith(LAHETYSVIRHE) == true) {
              OmaJako.virhe.value = null
            }
          } else {
            OmaJako.virhe.value =
                "Sijaintia ei saatu perille (palvelin ${vastaus.code}). Laita jako pois ja uudelleen päälle."
          }
        }
      } catch (e: Exception) {
        // Ei verkkoa: tämä sijainti jää lähettämättä
      } finally {
        // The finally block resets the flag even when the request throws, otherwise sending would
        // stop for good.
        lahetyksessa = false
      }
    }
  }

  @Deprecated("API < 29") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

  override fun onProviderEnabled(provider: String) {}

  override fun onProviderDisabled(provider: String) {}

  private fun ilmoitus(): Notification {
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(
        NotificationChannel(KANAVA, "Oman sijainnin jako", NotificationManager.IMPORTANCE_LOW))
    val avaa =
        PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // Request codes 0 and 1 keep the two PendingIntents distinct so one does not replace the
    // other.
    val lopeta =
        PendingIntent.getService(
            this,
            1,
            Intent(this, OmaJakoService::class.java).setAction(OmaJako.LOPETA),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    return NotificationCompat.Builder(this, KANAVA)
        .setSmallIcon(fi.teltano.yhteinen.R.drawable.ic_stat_tutka)
        .setContentTitle("Jaat sijaintisi porukalle")
        .setContentText("Lopeta tästä tai: Teltano > Valikko > Porukka > Oma sijaintini pois.")
        .setOngoing(true)
        .setContentIntent(avaa)
        .addAction(0, "Lopeta jako", lopeta)
        .build()
  }

  private companion object {
    const val KANAVA = "oma-jako"
    const val ILMOITUS = 4201
    const val LAHETYSVIRHE = "Sijaintia ei saatu perille"
    /**
     * These are the throttling limits for onLocationChanged: seconds of standing still, the
     * minimum seconds between moves, and the minimum move in metres.
     */
    const val PAIKALLAAN_S = 120.0
    const val VALI_S = 20.0
    const val SIIRTYMA_M = 25f
  }
}
