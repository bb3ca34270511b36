/*
 * A refresh request made of an encryption key id, an encrypted app key, an iv and a content JSON
 * string. RefreshContent gives a content shape with client, grant, user and bundle ids.
 */
package app.auth.net

data class NetRefreshRequest(
    val encryptKeyId: String,
    val encryptedAppKey: String,
    val iv: String,
    val contentJson: String
) {
    data class RefreshContent(
        val clientId: String,
        val grantId: String,
        val userId: String,
        val bundleId: String
    ) {
        // The fixed clientType (1) takes part in the hash
        override fun hashCode(): Int {
            // Since 1.hashCode() is 1, a clientId hash of 2 gives 63; later steps multiply by 31
            // and wrap silently on Int overflow.
            var result = clientId.hashCode() * 31 + 1.hashCode()
            result = result * 31 + grantId.hashCode()
            result = result * 31 + userId.hashCode()
            return result * 31 + bundleId.hashCode()
        }

        override fun toString(): String =
            "Content(clientId=$clientId, clientType=1, grantId=$grantId, userId=$userId, bundleId=$bundleId)"
    }

}
