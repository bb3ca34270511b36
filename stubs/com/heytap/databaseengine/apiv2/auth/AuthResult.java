// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// the result of an authorisation request.
package com.heytap.databaseengine.apiv2.auth;

public class AuthResult {
}
