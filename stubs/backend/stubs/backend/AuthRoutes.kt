// Part of the backend stand-in (see BackendServer.kt): the Auth0 authentication API as the Auth0
// Android SDK 1.x (AuthenticationAPIClient) calls it, under /auth0/.
package stubs.backend

import com.google.gson.JsonObject
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private val AUTH0_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
private val signingKey = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }

fun auth0Error(status: Int, error: String, description: String) = ok(jo("error" to error, "error_description" to description), status)

private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

/** An HS256 JWT naming the user, signed with a key made at start. */
private fun Store.idToken(u: AuthUser): String {
    val now = System.currentTimeMillis() / 1000
    val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
    val body = b64(jo("iss" to "backend-stand-in", "sub" to u.userId, "email" to u.email, "iat" to now, "exp" to now + 86400).toString().toByteArray())
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
    return "$head.$body." + b64(mac.doFinal("$head.$body".toByteArray()))
}

/** Credentials as the SDK's CredentialsDeserializer reads them; each token then identifies the user. */
private fun Store.credentials(u: AuthUser, scope: String?): Res {
    val access = hex(24)
    val id = idToken(u)
    val refresh = hex(24)
    // Access and id tokens stay valid here until the server stops, while Auth0 rejects an access
    // token once its expires_in has passed.
    tokens[access] = u.userId
    tokens[id] = u.userId
    refreshTokens[refresh] = u.userId
    return ok(jo("access_token" to access, "id_token" to id, "refresh_token" to refresh, "token_type" to "Bearer",
        "expires_in" to 86400, "scope" to (scope ?: "openid profile email offline_access")))
}

private fun Store.passwordLogin(b: JsonObject, status: Int, error: String): Res {
    // The realm, connection and client_id sent are ignored, while Auth0 rejects an unknown
    // client_id.
    val u = authUsers.firstOrNull { it.email.equals(b.str("username") ?: b.str("email"), true) }
    if (u == null || u.password != b.str("password")) return auth0Error(status, error, "Wrong email or password.")
    return credentials(u, b.str("scope"))
}

/** POST /oauth/token: password / password-realm grants (login) and refresh_token grant (renewAuth). */
fun Store.oauthToken(r: Req): Res {
    if (r.body.str("grant_type") == "refresh_token") {
        val u = authUser(refreshTokens[r.body.str("refresh_token")]) ?: return auth0Error(403, "invalid_grant", "Unknown or invalid refresh token.")
        return credentials(u, r.body.str("scope"))
    }
    return passwordLogin(r.body, 403, "invalid_grant")
}

/** POST /oauth/ro: the legacy resource-owner login the SDK uses when the client isn't OIDC conformant. */
fun Store.oauthRo(r: Req) = passwordLogin(r.body, 401, "invalid_user_password")

/** POST /dbconnections/signup: createUser / signUp. */
fun Store.auth0Signup(r: Req): Res {
    val email = r.body.str("email")
    val password = r.body.str("password")
    // Any non-blank password is accepted, while Auth0 rejects one that fails the connection's
    // password policy.
    if (email.isNullOrBlank() || password.isNullOrBlank())
        return ok(jo("code" to "invalid_signup", "description" to "Invalid sign up", "name" to "BadRequestError", "statusCode" to 400), 400)
    if (authUsers.any { it.email.equals(email, true) })
        return ok(jo("code" to "user_exists", "description" to "The user already exists.", "name" to "BadRequestError", "statusCode" to 400), 400)
    val u = AuthUser("auth0|" + hex(12), email, password, now())
    authUsers += u
    return ok(jo("_id" to u.userId.removePrefix("auth0|"), "email" to u.email, "email_verified" to false, "username" to r.body.str("username")))
}

/** POST /dbconnections/change_password: recorded (see BackendServer.passwordResetRequests); Auth0 answers the same text for any email. */
fun Store.changePassword(r: Req): Res {
    passwordResets += jo("email" to r.body.str("email"), "connection" to r.body.str("connection"), "client_id" to r.body.str("client_id"),
        "at" to now().format(STAMP))
    return Res(200, "We've just sent you an email to reset your password.", "text/plain; charset=utf-8")
}

private fun Store.profile(u: AuthUser) = ok(jo("user_id" to u.userId, "sub" to u.userId, "email" to u.email, "email_verified" to false,
    "name" to u.email, "nickname" to u.email.substringBefore('@'), "created_at" to u.created.format(AUTH0_DATE),
    "user_metadata" to JsonObject(), "app_metadata" to JsonObject()))

/** GET /userinfo with the access token as bearer. */
fun Store.userInfo(r: Req) = authUser(r.token?.let { tokens[it] })?.let { profile(it) } ?: auth0Error(401, "unauthorized", "Invalid token")

/** POST /tokeninfo {id_token}: legacy profile lookup. */
fun Store.tokenInfo(r: Req) = authUser(tokens[r.body.str("id_token")])?.let { profile(it) } ?: auth0Error(401, "invalid_token", "Invalid token")

/** POST /oauth/revoke {token}: the refresh token stops working. */
fun Store.revoke(r: Req): Res {
    refreshTokens.remove(r.body.str("token"))
    return Res(200)
}

/** GET pusher/beams-auth (UserController's Beams token provider): a Beams token for the signed-in user. */
fun Store.beamsAuth(r: Req): Res {
    val u = authUser(r.token?.let { tokens[it] }) ?: return detail(401, "Authentication credentials were not provided.")
    return ok(jo("token" to idToken(u)))
}
