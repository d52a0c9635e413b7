package de.torvito.smartcard;

import java.util.HexFormat;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * Waits for cards on any PC/SC terminal and hands each card's UID, as upper-case hex, to the
 * listener once per time the card is put on the reader.
 */
public class RFIDReader implements Runnable {
	// PC/SC GET DATA: the UID of the card on the reader.
	private static final CommandAPDU GETUID = new CommandAPDU(new byte[] { (byte)0xFF, (byte)0xCA, 0x00, 0x00, 0x00 });

	private RFIDReaderListener listener;

	public void setListener(RFIDReaderListener listener) { this.listener = listener; }

	@Override
	public void run() {
		while (true) {
			try {
				CardTerminals terminals = TerminalFactory.getDefault().terminals();
				while (true) {
					// Before the first wait this lists the cards already present.
					for (CardTerminal terminal : terminals.list(CardTerminals.State.CARD_INSERTION)) {
						Card card = terminal.connect("*");
						try {
							ResponseAPDU response = card.getBasicChannel().transmit(GETUID);
							if (response.getSW()==0x9000 && listener!=null) listener.scan(HexFormat.of().withUpperCase().formatHex(response.getData()));
						}
						finally { card.disconnect(false); }
					}
					terminals.waitForChange();
				}
			}
			catch (CardException | IllegalStateException e) {
				// No PC/SC service, no reader (waitForChange throws IllegalStateException), or the
				// card left too early: try again in a second.
				try { Thread.sleep(1000); } catch (InterruptedException i) { return; }
			}
		}
	}
}
