/*
 * Obtains OAuth access tokens in three ways: an app-only client credential behind a Graph client,
 * an interactive public-client sign-in, and a refresh based on a serialized token cache. Static
 * fields carry state between calls. getAccessToken stores the serialized cache and the token, and
 * getRefreshAccessToken and getUserName read that stored cache, so they need it set first. Refresh
 * tokens, expiry times and the username are pulled out of the cache JSON by plain string and regex
 * search.
 */
package code;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.InteractiveRequestParameters;
import com.microsoft.aad.msal4j.Prompt;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.RefreshTokenParameters;
import com.microsoft.aad.msal4j.TokenCache;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.requests.GraphServiceClient;

import java.net.MalformedURLException;
import java.net.URI;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

public class GetAccessToken {

	
	/**
	 * Last access token from the interactive or refresh flow; returned when no cache entry has
	 * expired.
	 */
	static String token;

	/**
	 * Authority shared by both public-client builders.
	 */
	public static String authority="https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
	private static final String EWS_SCOPE = "https://outlook.office.com/.default";
	
	/**
	 * Serialized token cache, replaced after each interactive or refresh acquisition.
	 */
	public static String tokenCacheString;

	public static String getTokenCacheString() {
		return tokenCacheString;
	}

	public static void setTokenCacheString(String tokenCacheString) {
		System.out.println("+++++++++++++++++++++++++++");
		System.out.println("+++++++++++++++++++++++++++");
		GetAccessToken.tokenCacheString = tokenCacheString;
	}

	/**
	 * The credential built from client ID, tenant and secret is passed to the Graph auth provider,
	 * which requests its own tokens from it. The check below only keeps the shared cachedToken
	 * current.
	 */
	public static GraphServiceClient<Request> getGraphClientUsingTenant(
	        String clientID,
	        String tenantId,
	        String clientSecretValue,
	        String username) throws Exception {

	    // 1. Build the secret key credential using Client Secret
	    ClientSecretCredential credential = new ClientSecretCredentialBuilder()
	            .clientId(clientID)
	            .clientSecret(clientSecretValue)
	            .tenantId(tenantId)
	            .build();

	    // 2. Define the Graph API scope
	    TokenRequestContext requestContext = new TokenRequestContext()
	            .addScopes("https://graph.microsoft.com/.default");

	    // 3. Acquire the token using Azure SDK
	    
	    if (cachedToken != null && 
                !cachedToken.getExpiresAt().isBefore(OffsetDateTime.now().plusMinutes(1))) {
               // Reached when a token exists that expires no sooner than a minute from now; one
               // expiring in two minutes is reused, one expiring in thirty seconds is fetched
               // again.
               System.out.println("Using cached access token");
           } else {
               // Fetch a new token
               cachedToken = credential.getToken(requestContext).block();
               System.out.println("Fetched new access token:");
           }

	    // 4. Prepare the authentication provider for Graph
	    TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(
	            List.of("https://graph.microsoft.com/.default"),
	            credential
	    );

	    // 5. Create GraphServiceClient using the provider
	    return GraphServiceClient.builder()
	            .authenticationProvider(authProvider)
	            .buildClient();
	}
	
	
	

	
	/**
	 * Runs the interactive sign-in, then prints the username found in the resulting cache.
	 */
	public static void main(String[] args) throws Exception {
		getAccessToken();
		String username=getUserName();
		System.out.println(username);
	}
	
	/**
	 * Interactive sign-in that lets the user pick an account and waits on a local redirect port;
	 * join blocks until it finishes. The cache is serialized afterwards so later refresh and
	 * username lookups have data.
	 */
	public static String getAccessToken() throws Exception, Error {
		String CLIENT_ID = "YOUR_CLIENT_ID";
		PublicClientApplication publicClientApplication = PublicClientApplication.builder(CLIENT_ID)
				.authority(authority).build();
		Set<String> scopes = Collections
				.singleton(EWS_SCOPE);
		InteractiveRequestParameters parameters = InteractiveRequestParameters.builder(new URI("http://localhost:35246"))
				.httpPollingTimeoutInSeconds(150).prompt(Prompt.SELECT_ACCOUNT).scopes(scopes).build();
		IAuthenticationResult result = publicClientApplication.acquireToken(parameters).join();
		TokenCache tokenCache = publicClientApplication.tokenCache();
		String tokenCacheString = tokenCache.serialize();
		setTokenCacheString(tokenCacheString);
		 token=result.accessToken();
		return token;
	}
	
	public static String getRefreshAccessToken() throws MalformedURLException {
		String tokenCacheString=getTokenCacheString();
		// Captures the quoted digit string of each "expires_on" entry as epoch seconds.
		Pattern pattern = Pattern.compile("\"expires_on\"\\s*:\\s*\"(\\d+)\"");
		Matcher matcher = pattern.matcher(tokenCacheString);

		// Entries still in the future are skipped. The first expired one triggers a refresh and
		// returns its token, and if none has expired, the stored token is returned.
		while (matcher.find()) {
			String epochStr = matcher.group(1);
			long epoch = Long.parseLong(epochStr);
			// Both sides of the comparison use the system zone, so the zone itself does not change
			// the result.
			LocalDateTime tokenExpiryDate = Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime now=LocalDateTime.now();
			if(tokenExpiryDate.isAfter(now)) {
				System.out.println("✅ Token is still valid.");
				continue;
			}
				// A new application instance is built here, so the refresh token is passed in
				// explicitly rather than looked up in that instance's cache.
				String refreshToken=getTokenRefreshFromTokenCache(tokenCacheString);
			
				String CLIENT_ID = "YOUR_CLIENT_ID";
				PublicClientApplication publicClientApplication = PublicClientApplication.builder(CLIENT_ID)
						.authority(authority).build();
				Set<String> scopes = Collections
						.singleton(EWS_SCOPE);
				RefreshTokenParameters parameters = RefreshTokenParameters.builder(scopes, refreshToken).build();
				IAuthenticationResult result = publicClientApplication.acquireToken(parameters).join();
				TokenCache tokenCache = publicClientApplication.tokenCache();
				tokenCacheString=tokenCache.serialize();
				setTokenCacheString(tokenCacheString);
				token=result.accessToken();
				
				 return result.accessToken();
		
			
		}
		return token;
	}
	
	/**
	 * Finds the first "RefreshToken" object, then the first "secret" value after it, and returns
	 * the text up to the next quote; for {"RefreshToken":{"k":{"secret":"abc"}}} it returns abc.
	 */
	public static String getTokenRefreshFromTokenCache(String tokenCache) {
		
		String startKey = "\"RefreshToken\":{";
		String secretKey= "\"secret\":\"";
		int startIndex = tokenCache.indexOf(startKey)+startKey.length();
		int endIndex=tokenCache.indexOf(secretKey, startIndex)+secretKey.length();
		
	return tokenCache.substring(endIndex, tokenCache.indexOf("\"", endIndex));
	}



	/**
	 * App-only token shared across calls to getGraphClientUsingTenant.
	 */
	private static AccessToken cachedToken;

	
	/**
	 * Returns the first quoted "username" value in the stored cache, using the same
	 * key-then-next-quote search.
	 */
	public static String getUserName() {
		tokenCacheString=getTokenCacheString();
		String key ="\"username\":\"";
		int startIndex=tokenCacheString.indexOf(key)+key.length();
		return tokenCacheString.substring(startIndex, tokenCacheString.indexOf("\"", startIndex));
	}


}
