package org.ellaria.common.cli;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TimeDurationUtils {

    /**
     * sub elements: w ==> week d ==> day h ==> hour m ==> minute s ==> second
     *
     * valid formats:
     *
     * 5m
     * 10m 3s
     *
     * invalid format 1m30 1m1
     */
    public static long getSeconds(String s) throws CliClient.ClientException {
        Long seconds = null;
        if (StringUtils.isBlank(s)) {
            seconds = 0L;
        } else {
            // Each unit letter must be followed by a space or end of input, so "1m30" never
            // matches its trailing "30" and "1m1" keeps only "1m".
            String regex = "(\\d+)(?:([smhdw])(?:(?: )|(?:$)))";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(s);

            // Seconds stays null until at least one part matches, which separates "no valid part"
            // from a zero duration.
            while (matcher.find()) {
                if (seconds == null) {
                    seconds = 0L;
                }
                int value = CliUtils.getInteger(matcher.group(1), 0);
                String period = matcher.group(2);
                switch (period) {
                    case "s":
                        seconds += value;
                        break;
                    case "m":
                        // Multiplication is done in long, so large counts do not overflow; for
                        // example "10m 3s" gives 600 + 3 = 603.
                        seconds += value * 60L;
                        break;
                    case "h":
                        seconds += value * 60L * 60;
                        break;
                    case "d":
                        seconds += value * 60L * 60 * 24;
                        break;
                    case "w":
                        seconds += value * 60L * 60 * 24 * 7;
                        break;
                    default:
                }
            }
        }
        // Blank input yields 0, while non-blank text with no matching part is rejected.
        if (seconds == null) {
            throw new CliClient.ClientException(CliUtils.quoteString(s) + " is an invalid time duration.");
        } else {
            return seconds;
        }
    }
}
