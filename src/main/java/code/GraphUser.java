package code;

public class GraphUser {

	public String userId;
	public String tanentId;
	public String clientId;
	public String secret;
}
