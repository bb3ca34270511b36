package app.auth.net

/**
 * The revoke response carries no data the SDK reads.
 */
class NetRevokeResponse
