/*
 * One ICE server: a url, a urls list, a username and an optional credential.
 */
package dh.health.digital.hospital.video.model

data class IceServer(
    val credential: String?,
    val url: String,
    val urls: List<String>,
    val username: String
)
