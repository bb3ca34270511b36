/*
 * A revoke request made of an encryption key id, an encrypted app key, an iv and a content JSON
 * string. RevokeContent is a content shape naming client, grant and bundle.
 */
package app.auth.net

data class NetRevokeRequest(
    val encryptKeyId: String,
    val encryptedAppKey: String,
    val iv: String,
    val contentJson: String
) {
    data class RevokeContent(
        val clientId: String,
        val grantId: String,
        val bundleId: String
    ) {
        // The fixed clientType (1) and reason take part in the hash
        override fun hashCode(): Int {
            var result = clientId.hashCode() * 31 + 1.hashCode()
            result = result * 31 + grantId.hashCode()
            result = result * 31 + bundleId.hashCode()
            // Equality still compares only the three declared fields, and this constant shifts
            // every hash alike.
            return result * 31 + 776389857
        }

        override fun toString(): String =
            "Content(clientId=$clientId, clientType=1, grantId=$grantId, bundleId=$bundleId, reason=partner_logout)"
    }

}
