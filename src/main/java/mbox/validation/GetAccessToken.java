/*
 * Contract for token providers: access and refresh tokens, the signed-in user name, and reading
 * tokens or expiry from a serialized token cache.
 */
package mbox.validation;

public interface GetAccessToken {

    String getAccessToken();

    String getTokenRefreshFromTokenCache(String tokenCache);

    String getPersonalAccessToken();

    String getUserName();

    String getPersonalRefreshAccessTokenForGraph();

    String getRefreshToken();

    String getRefreshAccessToken();

    boolean getAccessTokenExpiryFromTokenCache(String accessToken);

    String getAccessTokenFromTokenCache(String tokenCache);

    String getRefreshAccessTokenForGraph();
}
