package org.ellaria.common.cli.helpers;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;

/**
 * This class provide helper methods for shared group calls.
 */
public class SharedHelper extends Helper {
    /**
     * account ID for Jira (Cloud) or user ID (server).
     */
    public static final String accountIdRegex = "[a-f0-9]{24,}|\\d{6,}:[-a-f0-9]{36,}";

    /**
     * Constructor.
     *
     * @param  clientVal  CLI client.
     */
    public SharedHelper(DefaultRemoteClient clientVal) {
        super(clientVal);
    }

    /**
     * This will create a clean SharedRequestHelper.
     *
     * @return  SharedRequestHelper which does not share state with this one.
     */
    public SharedRequestHelper getSharedRequestHelper() {
        // A new helper per call keeps request type, parameters and post data from leaking between
        // operations.
        return new SharedRequestHelper((DefaultRemoteClient)client);
    }

    /**
     * This will add a group.
     *
     * @param   group      to add.
     * @param   shouldNotLowercaseGroup  true to keep the group name case.
     * @param   doContinue   continue flag
     *
     * @return  message.
     *
     * @throws  RemoteRestException  RemoteRestException.
     * @throws  ClientException      exception.
     */
    public String addGroup(String group, boolean shouldNotLowercaseGroup, boolean doContinue)
            throws CliClient.RemoteRestException, CliClient.ClientException {

        String result;

        if (!shouldNotLowercaseGroup) {
            // Group names are lowercased unless asked otherwise, so "Admins" is created as
            // "admins".
            group = group.toLowerCase();
        }

        // prepare request call
        JSONObject postData = new JSONObject();
        postData.put("name", group);

        DefaultRequestHelper rh = getSharedRequestHelper();
        rh.setRequestType(DefaultRequestHelper.RequestType.POST);
        rh.setPostData(postData);

        try {
            rh.makeStandardRequest("/group");

            result = "Group " + CliUtils.quoteString(group) + " added.";
        } catch (CliClient.RemoteInvalidRequestException e) {
            // allow case where group already exists.
            if (doContinue && e.getMessage().contains("already exists")) {
                result = e.getMessage() + " Ignore.";
            } else {
                throw e;
            }
        }

        return result;
    }
    
    /**
     * This will remove a group.
     *
     * @param   group         group to remove.
     * @param   swapGroup     group to replace the removed group.
     * @param   doContinue   continue flag
     *
     * @return  message.
     *
     * @throws  ClientException      exception.
     * @throws  RemoteRestException  RemoteRestException.  
     */
    public String removeGroup(String group, String swapGroup, boolean doContinue)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        String result;
        String defaultGroupMsg = "";
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("groupname", group);

        if (!StringUtils.isBlank(swapGroup)) {
            paramMap.put("swapGroup", swapGroup);
            defaultGroupMsg = " Users moved to default group: " + swapGroup + ".";
        }

        // prepare request call
        DefaultRequestHelper rh = getSharedRequestHelper();
        rh.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        rh.setParameters(paramMap);

        try {
            // Unlike the other calls this path has no leading slash; how it joins the service path
            // depends on DefaultRequestHelper.
            rh.makeStandardRequest("group");

            result = "Group " + CliUtils.quoteString(group) + " removed." + defaultGroupMsg;

        } catch (CliClient.RemoteResourceNotFoundException e) {
            if (doContinue) {
                result = e.getMessage() + ". Ignore.";
            } else {
                throw e;
            }
        }

        return result;
    }

    /**
     * This will add a user to a group.
     *
     * @param   userID  of user.
     * @param   group    group.
     * @param   isJiraCloud  flag for Jira cloud. otherwise server
     * @param   doContinue   continue flag
     *
     * @return  message, or null when the user was added.
     *
     * @throws  RemoteRestException  RemoteRestException.
     * @throws  ClientException  exception.
     */
    public String addUserToGroup(String userID, String group, boolean isJiraCloud, boolean doContinue)
            throws CliClient.RemoteRestException, CliClient.ClientException {

        String result = null;

        // prepare request call
        JSONObject postData = new JSONObject();
        // Cloud identifies users by accountId, server by name, so userID must be in the matching
        // form.
        postData.put(isJiraCloud ? "accountId" : "name", userID);

        DefaultRequestHelper rh = getSharedRequestHelper();
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("groupname", group);
        rh.setRequestType(DefaultRequestHelper.RequestType.POST);
        rh.setPostData(postData);
        rh.setParameters(paramMap);

        try {
            rh.makeStandardRequest("/group/user");
        } catch (CliClient.RemoteInvalidRequestException e) {

            // The server message may carry a "{1}" placeholder, which is filled with the group
            // name before it is shown or rethrown.
            String msg = e.getMessage().replace("{1}", group);
            // allow case where user is already a member.
            if (doContinue && isAlreadyMember(e.getMessage())) {
                result = msg + ". Ignore.";
            } else {
                throw new CliClient.RemoteInvalidRequestException(msg);
            }
        } catch (CliClient.RemoteResourceNotFoundException e) {
            // a not found response may be caused by a missing user
            if (rh.getResponseData().contains("UserNotFoundException")) {
                throw new CliClient.ClientException("User " + CliUtils.quoteString(userID) + " not found.");
            } else {
                throw e;
            }
        }

        return result;
    }

    /**
     * Check if the message indicates user is already member.
     *
     * @param   message  to check.
     *
     * @return  true if so.
     */
    protected boolean isAlreadyMember(String message) {
        // The server message can be in English or German, so both wordings are checked.
        return message.contains("is already a member") || message.contains("ist bereits Mitglied");
    }
}
