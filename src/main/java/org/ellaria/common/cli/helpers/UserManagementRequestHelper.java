package org.ellaria.common.cli.helpers;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.objects.RemoteUserCloud;

/**
 * This class provide a helper for making request End Point.
 * UserManagementRequestHelper is a subclass of the DefaultRequestHelper.
 *
 */
public class UserManagementRequestHelper extends DefaultRequestHelper {

    /**
     * UserManagementRequestHelper constructor.
     *
     * @param  client from where the request helper is called.
     */
    public UserManagementRequestHelper(DefaultRemoteClient client) {
        super(client);
    }

    @Override
    public String getService() {
        return "/admin/rest/um/1"; // TODO make a constant
    }

    @Override
    protected String getServer() {
        return client.getServer().replace("/wiki", ""); // TODO make a constant
    }

    /**
     * Check that session authentication is used.
     *
     * @throws  ClientException      Error.
     * @throws  RemoteRestException  Error.
     */
    protected void checkAuthentication() throws CliClient.ClientException, CliClient.RemoteRestException {
        // These endpoints require a session login; it is checked before any request is built.
        if ((client.getAuthenticationHelper() == null) || !client.getAuthenticationHelper()
                .isUsingSessionAuthentication()) {

            throw new CliClient.ClientException(
                "This user management request is not available when using basic authentication or API tokens.");
        }
    }
    /**
     * get user details.
     *
     * @param  userName of user, not the display name.
     *
     * @return  RemoteUser data
     *
     * @throws   ClientException      Error.
     * @throws   RemoteRestException  Error.
     */
    public RemoteUserCloud getUser(String userName) throws CliClient.ClientException, CliClient.RemoteRestException {

        checkAuthentication();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("username", userName);
        parameters.put("expand", "attributes");

        setParameters(parameters);
        // Request type is not set here, so it relies on the helper's default. Reusing an instance
        // after a PUT or POST would carry that type over.
        makeRequest("/user");

        return new RemoteUserCloud(getResponseJson());
    }
    /**
     * rename a users name.
     *
     * @param  userName of user, not the display name.
     *
     * @param  newName of user, not the display name.
     *
     * @param  newEmail new email of user.
     *
     * @param  newDisplayName new display name of user.
     *
     * @throws   ClientException      Error.
     * @throws   RemoteRestException  Error.
     */
    public void renameUser(String userName, String newName, String newEmail, String newDisplayName)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        checkAuthentication();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("username", userName);
        JSONObject postData = new JSONObject();
        postData.put("name", newName);
        postData.put("email", newEmail);
        postData.put("display-name", newDisplayName);

        setRequestType(DefaultRequestHelper.RequestType.PUT);
        setPostData(postData);

        setParameters(parameters);
        makeRequest("/user");
    }


    /**
     * de/activate a user.
     *
     * @param  userName of user, not the display name.
     *
     * @param  activate flag
     *
     * @throws   ClientException      Error.
     * @throws   RemoteRestException  Error.
     */
    public void activateOrDeactivateUser(String userName, boolean activate)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        checkAuthentication();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("username", userName);
        setRequestType(DefaultRequestHelper.RequestType.POST);
        setParameters(parameters);
        makeRequest("/user/" + (activate ? "activate" : "deactivate"));
    }
}
