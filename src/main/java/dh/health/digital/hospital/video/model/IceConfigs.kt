/*
 * Pairs an ICE server configuration with call info and a ttl value.
 */
package dh.health.digital.hospital.video.model

data class IceConfigs(
    val ice_config: IceConfig,
    val info: Info,
    val ttl: Int
)
