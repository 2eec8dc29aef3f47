/*
 * Obtains device location fixes from the system LocationManager and the AMap SDK, and builds map
 * links. current() chains the other lookups in order: a recent accurate last-known fix, then
 * amapOnce, then systemBest, then a shorter amapOnce retry, and finally the cached fix. amapOnce
 * and systemBest block the calling thread on a CountDownLatch until a fix of 15 m or better
 * arrives or the timeout passes. systemBest registers its listener on the main looper, so it
 * cannot get fixes if it is called on the main thread. startUpdates instead streams fixes and
 * hands back a lambda that removes its listener.
 */
package com.dalvanix.jialian

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Location helpers: last known fix, AMap (高德) SDK fix, system GPS/network fix,
 * map links and continuous updates.
 */
object Loc {

    /**
     * Either fine or coarse permission is enough, so a true result may still mean only
     * low-accuracy fixes are available.
     */
    fun hasPermission(ctx: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Picks the newest fix by timestamp across the GPS, network and passive providers. A provider
     * that throws is skipped. Null means no provider had a fix or the location service was
     * unavailable.
     */
    fun lastKnown(ctx: Context): Location? {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        var best: Location? = null
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
            try {
                lm.getLastKnownLocation(p)?.let { if (best == null || it.time > best!!.time) best = it }
            } catch (_: Exception) {}
        }
        return best
    }

    /**
     * 高德 (AMap) SDK fix: collects fixes until one reaches ≤15 m or the timeout
     * ends, and returns the most accurate one seen.
     */
    @SuppressLint("MissingPermission")
    fun amapOnce(ctx: Context, timeoutMs: Long = 12000L): Location? {
        var out: Location? = null
        try {
            val client = AMapLocationClient(ctx.applicationContext)
            val opt = AMapLocationClientOption().apply {
                setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                setGpsFirst(true)
                setOnceLocation(false)            // continuous: don't stop on the first fix
                setNeedAddress(false)             // plain location, no reverse-geocode
                setMockEnable(false)              // reject mock locations
                setLocationCacheEnable(false)     // don't serve a stale cached fix
                setOnceLocationLatest(true)
                setGpsFirstTimeout(10000L)
                setHttpTimeOut(10000L)
                setInterval(1500L)
            }
            client.setLocationOption(opt)
            val latch = CountDownLatch(1)
            // Take the most‑accurate fix within the timeout; stop early once
            // we reach ≤15 m so a good fix returns fast.
            val best = arrayOfNulls<Location>(1)
            client.setLocationListener { amap ->
                if (amap != null) {
                    try {
                        if (amap.errorCode == 0) {
                            val l = Location("amap").apply {
                                latitude = amap.latitude
                                longitude = amap.longitude
                                // A zero or negative accuracy from the SDK is replaced with 30 m,
                                // so the comparisons below always have a usable radius.
                                accuracy = if (amap.accuracy > 0f) amap.accuracy else 30f
                                time = if (amap.time > 0) amap.time else System.currentTimeMillis()
                            }
                            // Keeps the smallest accuracy radius seen. For example, fixes of 40 m
                            // then 25 m leave 25 m as the best, and a later 12 m fix replaces it
                            // and releases the latch.
                            if (best[0] == null || l.accuracy < best[0]!!.accuracy) best[0] = l
                            if ((best[0]?.accuracy ?: 999f) <= 15f) latch.countDown()
                        }
                    } catch (_: Exception) {}
                }
            }
            client.startLocation()
            // The await result is ignored, so on timeout the best fix gathered so far, or null, is
            // still returned.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            // Stopping and destroying the client runs both on early release and on timeout, so the
            // SDK client never outlives this call.
            try { client.stopLocation() } catch (_: Exception) {}
            try { client.onDestroy() } catch (_: Exception) {}
            out = best[0]
        } catch (_: Exception) {}
        return out
    }

    /** Wait for a fresh best fix from the system GPS/network. */
    @SuppressLint("MissingPermission")
    private fun systemBest(ctx: Context, timeoutMs: Long): Location? {
        var out: Location? = null
        try {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            var best: Location? = null
            val latch = CountDownLatch(1)
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    if (best == null || location.accuracy < best!!.accuracy) best = location
                    // Same rule as amapOnce: a best fix of 15 m or better ends the wait early.
                    if ((best?.accuracy ?: 999f) <= 15f) latch.countDown()
                }
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            }
            var got = false
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                try {
                    // Callbacks arrive on the main looper. If this method runs on the main thread,
                    // the await below holds that thread and no fix can be delivered before the
                    // timeout.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper()); got = true
                } catch (_: Exception) {}
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                try {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, listener, Looper.getMainLooper()); got = true
                } catch (_: Exception) {}
            }
            if (!got) return lastKnown(ctx) // no usable provider: fall straight to last-known
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            try { lm.removeUpdates(listener) } catch (_: Exception) {}
            out = best
        } catch (_: Exception) {}
        return out
    }

    /** Best-effort current fix: recent cache → 高德 → system GPS/network → 高德 short retry → cache. */
    @SuppressLint("MissingPermission")
    fun current(ctx: Context): Location? {
        val cached = lastKnown(ctx)
        // The cached fix is reused only if it is under two minutes old and within 30 m. For
        // example, a 90-second-old fix at 20 m is returned at once, while a 3-minute-old one falls
        // through.
        if (cached != null && System.currentTimeMillis() - cached.time < 120_000 && cached.accuracy <= 30f) {
            return cached
        }
        // An AMap fix coarser than 50 m is discarded here. The system step below accepts any
        // accuracy.
        amapOnce(ctx)?.let { if (it.accuracy <= 50f) return it }
        systemBest(ctx, 10_000L)?.let { return it }
        // The last retry gets 6 s. If it yields nothing, the cached fix is returned even when it
        // was too old or coarse for the first check, and it may be null.
        return amapOnce(ctx, 6_000L) ?: cached
    }

    /** AMap marker link for the given point and name. */
    @Throws(UnsupportedEncodingException::class)
    fun amapUri(lat: Double, lng: Double, name: String): String =
        "https://uri.amap.com/marker?position=$lng,$lat&name=${URLEncoder.encode(name, "UTF-8")}&callnative=1"

    /** geo: URI that map apps can open. */
    fun geoUri(lat: Double, lng: Double): String = "geo:$lat,$lng?q=$lat,$lng"

    /**
     * Stream live fixes to [onLocation] (GPS + network). Returns an unregister
     * lambda. If no provider could be registered, the last known fix is
     * delivered once instead.
     */
    fun startUpdates(ctx: Context, onLocation: (Location) -> Unit): () -> Unit {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return {}
        val listener = object : LocationListener {
            // Exceptions thrown by the caller's callback are swallowed, so they do not reach the
            // location framework.
            override fun onLocationChanged(location: Location) { try { onLocation(location) } catch (_: Exception) {} }
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        var got = false
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (lm.isProviderEnabled(p)) {
                    // Updates are throttled to at most one every 3 s and only after 2 m of
                    // movement, unlike the unthrottled requests in systemBest.
                    lm.requestLocationUpdates(p, 3000L, 2f, listener, Looper.getMainLooper()); got = true
                }
            } catch (_: Exception) {}
        }
        if (!got) { try { lastKnown(ctx)?.let(onLocation) } catch (_: Exception) {} }
        return { try { lm.removeUpdates(listener) } catch (_: Exception) {} }
    }
}
