/*
 * Stand-in for an employee's card on the RFID reader. It plays a card with the given UID on the
 * virtual reader of vsmartcard-vpcd, the pcscd driver that waits on localhost port 35963, stays
 * on the reader for some seconds, then leaves.
 * Usage: java stubs/VirtualCard.java <uid-hex> [seconds]   (2 seconds by default)
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HexFormat;

public class VirtualCard {
	// TS 3B, T0 80 and TD1 80 ask for TD2 01 (T=1), then the check byte.
	static final byte[] ATR = { 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01 };

	public static void main(String[] args) throws Exception {
		byte[] uid = HexFormat.of().parseHex(args[0]);
		long end = System.currentTimeMillis() + 1000L * (args.length > 1 ? Integer.parseInt(args[1]) : 2);
		try (Socket socket = new Socket("localhost", 35963)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
				socket.setSoTimeout((int) left);
				byte[] message;
				try {
					message = new byte[in.readUnsignedShort()];
					in.readFully(message);
				} catch (SocketTimeoutException e) {
					break;
				}
				byte[] answer;
				if (message.length == 1) {
					// 0 power off, 1 power on and 2 reset need no answer; 4 asks for the ATR.
					if (message[0] != 4) continue;
					answer = ATR;
				} else if (message.length >= 2 && message[0] == (byte) 0xFF && message[1] == (byte) 0xCA) {
					answer = Arrays.copyOf(uid, uid.length + 2);
					answer[uid.length] = (byte) 0x90;
				} else {
					answer = new byte[] { 0x6D, 0x00 };
				}
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			}
		}
	}
}
