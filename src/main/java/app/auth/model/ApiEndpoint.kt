package app.auth.model

/**
 * The partner API endpoints, each with its path.
 */
enum class ApiEndpoint(val path: String) {
    GetPublicKeys("/v1/sdk/auth/getPublicKeys"),
    GetPublicKeyById("/v1/sdk/auth/getPublicKeyById"),
    GetAuthInfo("/v1/sdk/auth/getAuthInfo"),
    Refresh("/v1/sdk/auth/refresh"),
    Revoke("/v1/sdk/auth/revoke"),
}
