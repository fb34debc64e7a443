/*
 * Callbacks to start a QR scan, optionally titled, and to report its end.
 */
package com.calverel.interfaces;

public interface QRCodeScannerListener {
	void startScanningQRCode();
	void startScanningQRCodeWithTitle(String confirmationTitle);
	void finishedScanningQRCode();
}
