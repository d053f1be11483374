/*
 * Sends identify and track calls. Each public method builds a JSON body with userId (plus event
 * for track), merges the two properties strings through a PropertyManager, and hands the body to
 * doStandardRequest. doStandardRequest adds the optional integrations, context and timestamp,
 * posts the body to the path named by the request string, and throws unless the response reports
 * success. The public methods then return a one-line summary with the number of properties sent
 * and the number of null properties left out.
 */
package com.galdalin.segment.cli.helpers;

import com.galdalin.segment.cli.SegmentClient;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;

public class GeneralHelper extends Helper
{
    public GeneralHelper(SegmentClient client)
    {
        super(client);
    }

    public String identifyUser(String userId, String properties, String properties2, String integrations, String context, String timestamp, boolean sendNullProperties) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Both counts stay 0 when neither properties string is set, which selects the short form
        // of the summary.
        int propertyCount = 0;
        int nullPropertyCount = 0;
        JSONObject traits;
        JSONObject json = new JSONObject();
        json.put("userId", userId);

        if (StringUtils.isNotBlank(properties) || StringUtils.isNotBlank(properties2))
        {
            // A new PropertyManager is created per call because its null count accumulates and is
            // never reset.
            PropertyManager propertyManager = new PropertyManager();
            traits = propertyManager.getProperties(properties, properties2, sendNullProperties);
            propertyCount = traits.size();
            nullPropertyCount = propertyManager.getNullPropertyCount();
            // For identify the merged properties go under traits, whereas trackEvent puts them
            // under properties.
            json.put("traits", traits);
        }

        doStandardRequest("identify", json, integrations, context, timestamp);

        // For example, two properties sent and one null dropped gives "User 'u1' has been
        // identified with 2 properties. 1 null properties not sent." With neither, the text ends
        // at "identified.".
        return "User '" + userId + "' has been identified" + (propertyCount == 0 ? "." : " with " + propertyCount + " properties. ")
            + (nullPropertyCount == 0 ? "" : nullPropertyCount + " null properties not sent.");
    }

    public String trackEvent(String userId, String event, String properties, String properties2, String integrations, String context, String timestamp, boolean sendNullProperties) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        int propertyCount = 0;
        int nullPropertyCount = 0;
        JSONObject props;
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("event", event);

        if (StringUtils.isNotBlank(properties) || StringUtils.isNotBlank(properties2))
        {
            PropertyManager propertyManager = new PropertyManager();
            props = propertyManager.getProperties(properties, properties2, sendNullProperties);
            // propertyCount counts only the entries actually placed in the body, not the dropped
            // nulls.
            propertyCount = props.size();
            nullPropertyCount = propertyManager.getNullPropertyCount();
            json.put("properties", props);
        }

        doStandardRequest("track", json, integrations, context, timestamp);

        return "Event '" + event + "' for user '" + userId + "' tracked" + (propertyCount == 0 ? "." : " with " + propertyCount + " properties. ")
            + (nullPropertyCount == 0 ? "" : nullPropertyCount + " null properties not sent.");
    }

    /**
     * Handle a standard request.
     *
     * @param jsonObject json object for use in request
     * @return the json response from request
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    protected JSONObject doStandardRequest(String request, JSONObject jsonObject, String integrations, String context, String timestamp) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Integrations and context are parsed into JSON objects so they nest in the body, while
        // timestamp is sent as a plain string. Blank values are left out entirely.
        if (StringUtils.isNotBlank(integrations))
        {
            jsonObject.put("integrations", JsonUtils.getJson(integrations));
        }
        if (StringUtils.isNotBlank(context))
        {
            jsonObject.put("context", JsonUtils.getJson(context));
        }
        if (StringUtils.isNotBlank(timestamp))
        {
            jsonObject.put("timestamp", timestamp);
        }

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // Each call gets its own helper from client.getRequestHelper, so POST and the post data
        // set here apply only to this request. The path is the request name with a leading slash,
        // such as /identify.
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(jsonObject);
        requestHelper.makeRequest("/" + request);

        // In debug mode the raw response text is printed before the success check, so it is shown
        // even for failed requests.
        if (client.getDebug())
        {
            client.getOut().println("\nResponse: " + requestHelper.getResponseData());
        }

        JSONObject jsonResponse = requestHelper.getResponseJsonLegacy();
        // When JsonUtils.getBoolean reports false for success, a ClientException carrying the
        // whole response is thrown and no result is returned.
        boolean success = JsonUtils.getBoolean(jsonResponse, "success");
        if (!success)
        {
            throw new CliClient.ClientException("Request was not successful. Response: " + jsonResponse.toString());
        }

        return jsonResponse;
    }

    /**
     * Manages processing of properties.
     */
    public static class PropertyManager
    {
        /**
         * Counts the null values left out; it is never reset, so one manager serves one merge.
         */
        protected int nullPropertyCount = 0;

        /**
         * Get first property and second properties string as json object.
         *
         * @param properties         properties string
         * @param properties2        properties2 string
         * @param sendNullProperties whether null properties are kept
         * @return json object of properties
         * @throws CliClient.RemoteRestException
         */
        public JSONObject getProperties(String properties, String properties2, boolean sendNullProperties) throws CliClient.RemoteRestException
        {
            JSONObject json = new JSONObject();
            JSONObject tempJson;
            // The first string is copied first, so for a key present in both strings the first
            // value wins unless it was a dropped null.
            tempJson = JsonUtils.getJson(properties);
            for (Object key : tempJson.keySet())
            {
                Object value = tempJson.get(key);
                if (!sendNullProperties && value == null)
                {
                    nullPropertyCount++;
                }
                else
                {
                    json.put(key, value);
                }
            }
            // Example with sendNullProperties false: properties {a:1,b:null} and properties2
            // {b:2,c:null}. The first pass keeps a and counts b (count 1); then b:2 is added and
            // the count drops to 0, and c counts (count 1), giving {a:1,b:2} with a count of 1.
            if (StringUtils.isNotBlank(properties2))
            {
                // firstJson keeps the whole parsed first object, including its null entries, so
                // the checks below can tell whether a key came from properties.
                JSONObject firstJson = tempJson;
                tempJson = JsonUtils.getJson(properties2);
                for (Object key : tempJson.keySet())
                {
                    Object value = tempJson.get(key);
                    // A null in properties2 is counted as not sent only when properties does not
                    // hold that key. A key that was null in properties and is sent from
                    // properties2 is taken out of the count.
                    if (!sendNullProperties && value == null)
                    {
                        if (!firstJson.containsKey(key))
                        {
                            nullPropertyCount++;
                        }
                    }
                    else if (!json.containsKey(key))
                    {
                        json.put(key, value);
                        if (firstJson.containsKey(key))
                        {
                            nullPropertyCount--;
                        }
                    }
                }
            }

            return json;
        }

        /**
         * Meaningful only after getProperties has run on this instance.
         */
        public int getNullPropertyCount()
        {
            return nullPropertyCount;
        }
    }
}
