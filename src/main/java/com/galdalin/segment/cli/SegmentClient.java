/*
 * Command-line client that turns an action name into either a run-style batch operation or a
 * single identify or track call against a fixed remote server. main passes the arguments to doWork
 * in the base client. This class supplies the option definitions, the action names and help text,
 * and the dispatch in handleRequest, all through overridden methods. handleRequest copies the
 * token option into the client before any action runs. Run actions then go through the run helper,
 * while identifyUser and trackEvent go through a lazily created GeneralHelper that posts JSON
 * through a fresh RequestHelper.
 */
package com.galdalin.segment.cli;

import com.galdalin.segment.cli.helpers.GeneralHelper;
import com.galdalin.segment.cli.requesthelpers.RequestHelper;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.Parameter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.ActionHelp;

/**
 * Extends default client. Adds specific methods.
 */
public class SegmentClient extends DefaultRemoteClient
{
	/**
	 * Null until the first getGeneralHelper call creates it; after that the same instance is
	 * reused for the life of this client.
	 */
	protected GeneralHelper generalHelper = null;

	/**
	 * Service path handed to every RequestHelper this client builds, and also returned by
	 * getDefaultServiceExtension.
	 */
	static final String DEFAULT_SERVICE = "/v1";

	public SegmentClient(Base base)
	{
		super(base);
	}

	@Override
	public RequestHelper getRequestHelper()
	{
		// A new helper is built on each call rather than cached, so each request made in
		// GeneralHelper starts from its own instance.
		return new RequestHelper(this, DEFAULT_SERVICE);
	}

	public String getDefaultServiceExtension()
	{
		return DEFAULT_SERVICE;
	}

	public GeneralHelper getGeneralHelper()
	{
		if (generalHelper == null)
		{
			generalHelper = new GeneralHelper(this);
		}

		return generalHelper;
	}

	public static void main(String[] args)
	{
		// With a null or empty argument array the client runs as if --help had been given, instead
		// of getting no action.
		if ((args == null) || (args.length == 0))
		{
			args = new String[]
				{
					"--help"
				};
		}
		CliClient.ExitCode exitCode = new SegmentClient(new Base()).doWork(args);
		// The exit code from doWork becomes the process exit status.
		System.exit(exitCode.value());
	}

	public CliClient getNewClient()
	{
		// The copy shares this client's Base, and cloneClient then copies state over from this
		// client.
		SegmentClient client = new SegmentClient(getBase());
		client.cloneClient(this);
		return client;
	}

	public String getClientName()
	{
		return "segment";
	}

	public String getServer()
	{
		// Fixed server: addParameters removes the inherited server option, so this value cannot be
		// changed through that option.
		return "https://api.segment.io";
	}

	/**
	 * Append the token augments to the line.
	 */
	public String augmentLine(String line, CliClient fromClient) throws CliClient.ClientException, CliClient.RemoteRestException
	{
        // The cast requires fromClient to be a DefaultRemoteClient, and any other CliClient throws
        // ClassCastException. The augment text is appended after the unchanged line.
        return line + lineAugmentsForToken(line, (DefaultRemoteClient) fromClient);
    }

	/*------------------------------------------------------------------------------------------------
	 * SUPPORT METHODS
	 *------------------------------------------------------------------------------------------------*/

	protected enum Action
	{
		/**
		 * Each constant's name is the action name users type. Matching ignores case because input
		 * is upper-cased before valueOf.
		 */
		GETCLIENTINFO,
		RUN,
		RUNIF,
		RUNFROMSQL,
		RUNFROMCSV,
		RUNFROMLIST,
		IDENTIFYUSER,
		TRACKEVENT;

		private static Action toAction(String string)
		{
			// Any failure, including an unknown name or a null string, yields null instead of an
			// exception, so callers must test for null.
			try
			{
				return valueOf(string.toUpperCase());
			}
			catch (Exception whatever)
			{
				return null;
			}
		}

		private static Action getActionWithException(String string) throws CliClient.InvalidActionClientException
		{
			// Same lookup as toAction, but an unknown name raises InvalidActionClientException
			// with the standard not-found message, so callers need no null check.
			try
			{
				return valueOf(string.toUpperCase());
			}
			catch (Exception whatever)
			{
				throw new CliClient.InvalidActionClientException(CliClient.getActionNotFoundMessage(string));
			}
		}
	}

	/**
	 * Add available actions.
	 *
	 * @param actionHelps list of action helps
	 */
	protected void addActionHelp(List<ActionHelp> actionHelps)
	{
		// Each constant's toString is its upper-case name, which toAction maps back to the same
		// constant. Every constant has a case in getActionHelp(Action), so no null is added.
		for (Action action : Action.values())
		{
			actionHelps.add(getActionHelp(action.toString()));
		}
	}

	/**
	 * Get action help.
	 *
	 * @param actionString action string
	 * @return action help
	 */
	protected ActionHelp getActionHelp(String actionString)
	{
		Action action = Action.toAction(actionString);
		return (action == null) ? null : getActionHelp(action);
	}

	/**
	 * Determines if the action is valid.
	 *
	 * @param action action command
	 * @return true if action command is valid, else false
	 */
	public boolean isValidAction(String action)
	{
		// Null is reported as invalid without attempting a lookup.
		return (action != null) && (Action.toAction(action.toUpperCase()) != null);
	}

	/**
	 * Handle the request.
	 *
	 * @param actionString action string
	 * @return text after request is processed
	 * @throws CliClient.ClientException       exception
	 * @throws CliClient.RemoteRestException exception
	 */
	public String handleRequest(String actionString) throws ClientException, RemoteRestException
	{
		Action action = Action.getActionWithException(actionString);

		// The token is set before dispatch, so every action, including the run actions and
		// getClientInfo, sees the value given on the command line.
		setToken(getString("token"));

		// getClientInfo returns here, before the switch, and so skips the token check made for the
		// identify and track actions.
		if (action.equals(Action.GETCLIENTINFO))
		{
			return getClientInfo();
		}

		switch (action)
		{
			case RUN:
			{
				// Each run action calls runFromSetUp first. The continue, quiet and simulate
				// switches are then passed as booleans that are true only when the user gave them.
				runFromSetUp();
				return getRunHelper().run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			}
			case RUNIF:
			{
				runFromSetUp();
				// runIf additionally needs the required value option and the pattern from
				// getRegexPattern.
				return getRunHelper().runIf(getRequiredString("value"), getRegexPattern(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			}
			case RUNFROMSQL:
			{
				runFromSetUp();
				return getRunHelper().runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			}
			case RUNFROMCSV:
			{
				runFromSetUp();
				return getRunHelper().runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			}
			case RUNFROMLIST:
			{
				runFromSetUp();
				return getRunHelper().runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			}
			default:
			{
				// Only identifyUser and trackEvent reach this point. When no token was set,
				// getRequiredString is called on token so it is checked as a required parameter;
				// run actions skip this check.
				if (StringUtils.isBlank(getToken()))
				{
					getRequiredString("token");
				}
				switch (action)
				{
					case IDENTIFYUSER:
					{
						// The JSON options are validated while the arguments are built. A
						// malformed properties, properties2 or integrations value therefore fails
						// with ClientException before any request is sent, while context and
						// timestamp are passed on unvalidated.
						String result = getGeneralHelper().identifyUser(
								getRequiredString("userId"),
								getValidatedJsonParameter("properties"),
								getValidatedJsonParameter("properties2"),
								getValidatedJsonParameter("integrations"),
								getString("context"),
								getString("timestamp"),
								jsapResult.userSpecified("sendNullProperties"));
						// The summary text goes through handleAfterSql, matching the afterSql
						// option listed in the help for these actions.
						return handleAfterSql(result);
					}
					case TRACKEVENT:
					{
						String result = getGeneralHelper().trackEvent(
								getRequiredString("userId"),
								getRequiredString("event"),
								getValidatedJsonParameter("properties"),
								getValidatedJsonParameter("properties2"),
								getValidatedJsonParameter("integrations"),
								getString("context"),
								getString("timestamp"),
								jsapResult.userSpecified("sendNullProperties"));
						return handleAfterSql(result);
					}
					default:
					{
						// Not reached by any current constant, since every other action returns
						// earlier.
						return "";
					}
				}
			}
		}
	}

	protected ActionHelp getActionHelp(Action action)
	{
		switch (action)
		{
			case RUN:
			{
				return getRunHelper().actionHelpForRun();
			}
			case RUNIF:
			{
				return getRunHelper().actionHelpForRunIf();
			}
			case RUNFROMSQL:
			{
				return getRunHelper().actionHelpForRunFromSql();
			}
			case RUNFROMCSV:
			{
				return getRunHelper().actionHelpForRunFromCsv();
			}
			case RUNFROMLIST:
			{
				return getRunHelper().actionHelpForRunFromList();
			}
			case IDENTIFYUSER:
			{
				// The required and optional lists are help text only; the actual checks are the
				// getRequiredString calls in handleRequest.
				return new ActionHelp("identifyUser", "Associates a user to a recognizable userId and properties.", "token, userId",
						"properties, properties2, integrations, context, timestamp, afterSql");
			}
			case TRACKEVENT:
			{
				return new ActionHelp("trackEvent", "Track an event for a user with associated properties.", "token, userId, event",
						"properties, properties2, integrations, context, timestamp, afterSql");
			}
			case GETCLIENTINFO:
			{
				return actionHelpForGetClientInfo();
			}
		}

		return null;
	}

	protected String getDefaultDbTableKeys(String actionString) throws InvalidActionClientException
	{
		// An unknown action throws here. Known actions other than getClientInfo have no default
		// table keys and get an empty string.
		Action action = Action.getActionWithException(actionString);

		switch (action)
		{
			case GETCLIENTINFO:
			{
				return "client,version,name";
			}
		}

		return "";
	}

	/*------------------------------------------------------------------------------------------------
	 * SETUP
	 *------------------------------------------------------------------------------------------------*/

	/**
	 * Add parameters.
	 */
	@Override
	protected void addParameters()
	{
		super.addParameters();

		// Remove server. Has fixed default.
		Parameter removeParameter = null;
		// Finds the server option by ID and removes it after the loop, so the list is not modified
		// while it is being iterated.
		for (Parameter parameter : parameterList)
		{
			if (parameter.getID().equals("server"))
			{
				removeParameter = parameter;
			}
		}
		parameterList.remove(removeParameter);

		// These options feed identifyUser and trackEvent. Their JSON format is checked later by
		// getValidatedJsonParameter, not by the parser.
		addOption("userId", "Unique identifier for a user. For example, an email address.");
		addOption("event", "Event name.");
		addOption("properties", "A free-form dictionary of event properties or user traits associated to a the user, like email or name. Must be in JSON format.");
		addOption("properties2", "Additional properties. A duplicate property is ignored. Must be in JSON format.");
		addOption("integrations", "A dictionary of integrations to either enable or disable. Must be in JSON format.");
		addOption("context", "The context is a dictionary of extra information that provides useful context about a message. Must be in JSON format.");
		addOption("timestamp", "Timestamp associated with entry. By default, Segment will default this to time entry was added. Must be in JSON date or ISO-8601 format.");
		addSwitch("sendNullProperties", "Send property even if it is null. By default null properties are not sent.");
	}

	protected void addParametersForCredentials()
	{
		// Declared optional, with no default, short flag t and long flag token. handleRequest
		// enforces it only for identifyUser and trackEvent.
		parameterList.add(new FlaggedOption("token", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 't', "token", "Authentication token (key) for remote access."));
	}

	/*------------------------------------------------------------------------------------------------
	 * COMMON METHODS
	 *------------------------------------------------------------------------------------------------*/

	public int getLimitParameter()
	{
		return jsapResult.getInt("limit");
	}

	protected String getValidatedJsonParameter(String parameter) throws ClientException
	{
		String json = getString(parameter);
		// A blank or missing value is returned unchanged, so an absent option is not an error.
		// Only non-blank text that JsonUtils rejects as JSON throws, and the message names the
		// parameter.
		if (StringUtils.isNotBlank(json) && !JsonUtils.isJson(json))
		{
			throw new CliClient.ClientException("Parameter " + parameter + " is not in JSON format.");
		}
		return json;
	}

	protected String getValidatedJsonRequiredParameter(String parameter) throws ClientException
	{
		// The required check runs first, so a missing value is reported as missing rather than as
		// bad JSON. Its return value is discarded and the value is read again.
		getRequiredString(parameter);
		return getValidatedJsonParameter(parameter);
	}
}
