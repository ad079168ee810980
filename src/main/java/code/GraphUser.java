/*
 * Public fields for a user ID, tenant ID, client ID and secret.
 */
package code;

public class GraphUser {

	public String userId;
	public String tenantId;
	public String clientId;
	public String secret;
}
