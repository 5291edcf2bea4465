/*
 * Builds an RS256-signed JWT whose user claim holds the given user serialized to JSON by Jackson.
 * Expiry, audience and issuer come from IWConf with defaults, and the signing key is read through
 * KeyManager from the keystore at keystore_path.
 */
package milerix.tools.jwt;

import com.google.common.base.Preconditions;

import milerix.tools.config.IWConf;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.PrivateKey;
import java.util.Date;

import org.codehaus.jackson.map.ObjectMapper;

public class JwtTokenGenerator {

  public static String generateToken(IWUser user) throws Exception {

    Claims claims = Jwts.claims().setSubject("Milerix Cube Access Token");

    ObjectMapper mapper = new ObjectMapper();
    String jsonUser= mapper.writeValueAsString(user);
    claims.put("user", jsonUser);

    Long expOffset = Long.parseLong(IWConf.getConfig().getString("jwt_expire_time", "5")); //Default set to 5 minutes
    // jwt_expire_time is in minutes: the default 5 becomes 5 * 60000 = 300000 ms added to the
    // current time, and a non-numeric value makes parseLong throw NumberFormatException.
    expOffset = expOffset * 60000;
    claims.setExpiration(new Date(new Date().getTime() + expOffset));
    claims.setNotBefore(new Date());
    claims.setIssuedAt(new Date());
    claims.setAudience(IWConf.getConfig().getString("jwt_audience", "milerix-cube"));
    claims.setIssuer(IWConf.getConfig().getString("jwt_issuer", "issuer.example"));


    String keystoreFile = IWConf.getConfig().getString("keystore_path", null);
    // keystore_path has no default, so when it is unset checkNotNull throws NullPointerException
    // with this message.
    Preconditions.checkNotNull(keystoreFile, "Keystore file is not defined");
    PrivateKey privateKey = KeyManager.getPrivateKeyFromKeystore(keystoreFile);

    return Jwts.builder()
            .setClaims(claims)
            .signWith(SignatureAlgorithm.RS256, privateKey)
            .compact();
  }
}
