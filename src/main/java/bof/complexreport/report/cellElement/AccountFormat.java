package bof.complexreport.report.cellElement;

import java.text.DecimalFormat;

/**
 * Accounting number format: thousands separators, two decimals, negative amounts in
 * parentheses. Its class name is stored in template formats and compared by the metric code.
 */
public class AccountFormat extends DecimalFormat {

	public static final String DEFAULT_PATTERN = "#,##0.00;(#,##0.00)";

	public AccountFormat() {
		// Example: 1234.5 formats as 1,234.50 and -1234.5 as (1,234.50).
		super(DEFAULT_PATTERN);
	}
}
