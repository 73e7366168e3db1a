/*
 * Groups a token, a url and the ICE servers for one call.
 */
package dh.health.digital.hospital.video.model

data class VideoCall(
    val token: String,
    val url: String,
    val iceServers: List<IceServer>
)
