package model

/**
 * Client platform as the partner API numbers it.
 */
enum class ClientType(val value: Int) {
    ANDROID(1)
}
