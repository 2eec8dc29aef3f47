/*
 * Counts remote ICE candidates the peer connection accepted in Call.candRemote and logs rejected
 * ones.
 */
package com.dalvanix.jialian

import android.util.Log
import org.webrtc.AddIceObserver

class CandidateAddObserver : AddIceObserver {
    override fun onAddSuccess() { Call.candRemote++ }
    override fun onAddFailure(err: String?) { Log.w("raincand2", "addIce FAIL $err") }
}
