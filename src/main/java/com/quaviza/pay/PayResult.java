/*
 * Extracts the resultStatus field from a raw payment result string.
 */
package com.quaviza.pay;

/**
 * 支付宝支付结果："resultStatus={9000};result={...};memo={...}"
 */
public class PayResult {
	private String resultStatus;

	public PayResult(String rawResult) {
		String prefix = "resultStatus={";
		int start = rawResult.indexOf(prefix);
		// Without the prefix, resultStatus stays null.
		if (start >= 0) {
			start += prefix.length();
			// This reads up to the first "}" that follows the prefix.
			resultStatus = rawResult.substring(start, rawResult.indexOf("}", start));
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
