/*
 * Holds the list of ICE servers, each with its addresses and credentials.
 */
package dh.health.digital.hospital.video.model

data class IceConfig(
    val iceServers: List<IceServer>
)
