/*
 * Decides which TorriLio events count as WeChat APIs, and checks ECDSA P-256-signed JWTs against
 * an embedded public key. verifyAndDecodePayload parses the token, builds the key from base64
 * X.509 bytes and verifies the signature. Only after that does it decode the payload segment into
 * UTF-8 text.
 */
package app.jwt

import android.util.Base64
import app.core.TorriLioEvent
import app.torrilio.api.LoginWithWechatApi
import app.torrilio.api.NavigateToWxMpApi
import app.torrilio.api.ShareMiniProgramHandler
import app.torrilio.api.ShareWebpageHandler
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.interfaces.ECPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * True only for the four WeChat API event types listed.
 */
internal fun TorriLioEvent<*>.isWechatApi(): Boolean {
    return this is LoginWithWechatApi
            || this is NavigateToWxMpApi
            || this is ShareMiniProgramHandler
            || this is ShareWebpageHandler
}

/**
 * Decoding throws on a malformed token, and verify throws when the signature or algorithm does not
 * match. A returned string therefore always comes from a verified token.
 */
@Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
internal fun verifyAndDecodePayload(jwtToken: String): String {
    val decodedJWT = JWT.decode(jwtToken)
    val kf = KeyFactory.getInstance("EC")
    val keySpec = X509EncodedKeySpec(
        Base64.decode(
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAElxQEcsn0tqXv5UZJ3SedxhEAuaPZO+fGjpHNG2ro/65DaMxapMBcRf4uRz16Sdy5pPXvpaOfv494hUa0FfUkew==",
            Base64.DEFAULT
        )
    )

    val publicKey = kf.generatePublic(keySpec) as ECPublicKey
    // The private key is null because this verifier only checks signatures and never signs.
    val verifier = JWT.require(Algorithm.ECDSA256(publicKey, null))
        .build()
    verifier.verify(decodedJWT)

    // The payload part (base64url, unpadded) is decoded as UTF-8 text and returned.
    return String(Base64.decode(decodedJWT.payload, Base64.URL_SAFE or Base64.NO_WRAP), Charset.forName("UTF-8"))
}
