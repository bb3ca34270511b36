package app.auth.net

/**
 * The hash is clientId.hashCode() * 31 + 1; for "a" that gives 97 * 31 + 1 = 3008.
 */
data class NetGetPublicKeysRequest(
    val clientId: String
) {
    // The fixed clientType (1) takes part in the hash
    override fun hashCode(): Int = clientId.hashCode() * 31 + 1.hashCode()

    override fun toString(): String =
        "NetGetPublicKeysRequest(clientId=$clientId, clientType=1)"
}
