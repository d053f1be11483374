package org.ellaria.common.cli.objects;

import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.AbstractEntity;

/**
 * Status of an application link, shown as one more column after the link's own columns.
 */
public class RemoteApplicationLinkStatus extends AbstractEntity {

	protected String status;

	public static void appendCsvHeader(StringBuilder builder) {
		// One column. It must match the single field from appendCsv and the single empty field
		// from appendCsvEmpty.
		builder.append("\"Status\"");
	}

	/**
	 * Fills the status columns for a link without a status; each field carries its own comma.
	 */
	public static void appendCsvEmpty(StringBuilder builder) {
		CliUtils.appendEmptyFields(builder, 1);
	}

	@Override
	public void appendCsv(StringBuilder builder) {
		// Writes one quoted field, so the row keeps the same column count as the header.
		CliUtils.appendDoubleQuoteString(builder, status);
	}

	@Override
	public void appendFormattedOutput(StringBuilder builder) {
		PrettyUtils.appendLine(builder, "Status", status);
	}
}
