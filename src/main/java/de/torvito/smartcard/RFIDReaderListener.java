/*
 * Callback through which a card reader reports each scanned identifier.
 */
package de.torvito.smartcard;

public interface RFIDReaderListener {
	void scan(String scannedbarcodeuid);
}
