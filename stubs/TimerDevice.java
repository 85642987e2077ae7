/*
 * TimerDevice: a plain stand-in for the Wi-Fi timer device, not the device itself. It listens on
 * 127.0.0.1:8899 and answers the byte protocol that TimerActivity's NetThread speaks. It keeps the
 * passcode (none at first), the program, its clock, its name and Wi-Fi channel, and reports the
 * battery byte given on its command line. It prints one line for each request it handles.
 *
 *	java stubs/TimerDevice.java [battery byte]
 */
package stubs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class TimerDevice extends Thread {
	static final int ACCESS_DENIED=173;
	ServerSocket server;
	int battery;								// 127 to 227: 0 to 100%, above 236: charging, 4: not available
	int[] passcode = {255,255,255,255};			// 255s: no passcode set
	int[] program = new int[26];
	int minuteofday,second;
	String name="",channel="";
	boolean skipsleep=false;

	public TimerDevice(int battery) throws IOException {
		this.battery = battery;
		Arrays.fill(program, 255);
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8899));
	}

	public static void main(String[] args) throws IOException {
		TimerDevice timer = new TimerDevice(args.length > 0 ? Integer.parseInt(args[0]) : 200);
		System.out.println("timer listening on 127.0.0.1:8899, battery byte "+timer.battery);
		timer.run();
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				new Thread() {
					public void run() {serve(socket);}
				}.start();
			}
		} catch (IOException e) {}			// closed
	}

	public void close() throws IOException {
		server.close();
	}

	void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			int b;
			while ((b = in.read()) != -1)
				if (b == 0) request(in, out);		// every request starts with 0
		} catch (IOException e) {}
	}

	static int read(InputStream in) throws IOException {
		int b = in.read();
		if (b == -1) throw new EOFException();
		return b;
	}

	static int[] read(InputStream in, int count) throws IOException {
		int[] data = new int[count];
		for(int x=0;x<count;x++) data[x] = read(in);
		return data;
	}

	synchronized void request(InputStream in, OutputStream out) throws IOException {
		int first = read(in);
		if (first == 170) {								// the app reads the passcode
			System.out.println("passcode read");
			answer(out, passcode[0], passcode[1], passcode[2], passcode[3], 0, 0, 0, 0);
			return;
		}
		int[] given = {first, read(in), read(in), read(in)};
		int command = read(in);
		int[] data = {};
		if (command == 1) data = read(in, read(in) + 3);		// the program, then the clock
		if (command == 82) data = read(in, read(in));
		if (command == 2) data = new int[read(in)];
		if (command == 171) data = read(in, 8);
		if (passcode[0] != 255 && !Arrays.equals(given, passcode)) {
			System.out.println("command "+command+": wrong passcode");
			answer(out, ACCESS_DENIED, ACCESS_DENIED);
			return;
		}
		switch (command) {
		case 1:											// program and clock
			System.arraycopy(data, 0, program, 0, data.length - 3);
			minuteofday = data[data.length-3] + data[data.length-2]*256;
			second = data[data.length-1];
			System.out.println(String.format("program received, clock set to %d:%02d:%02d", minuteofday/60, minuteofday%60, second));
			answer(out, minuteofday & 255, minuteofday >>> 8, second, battery, 0);
			break;
		case 2:											// read or verify the program
			System.out.println("program read");
			answer(out, Arrays.copyOf(program, data.length));
			break;
		case 10:
			System.out.println("test run");
			answer(out, battery);
			break;
		case 12:
			System.out.println("battery read");
			answer(out, battery);
			break;
		case 24:
			skipsleep = true;
			System.out.println("wifi sleep skipped tonight");
			answer(out, 1);
			break;
		case 82:										// "NAME,CH" and the channel, then 13
			StringBuilder text = new StringBuilder();
			for(int c : data) if (c != 13) text.append((char) c);
			int ch = text.lastIndexOf(",CH");
			name = text.substring(0, ch);
			channel = text.substring(ch + 3);
			System.out.println("renamed to "+name+", channel "+channel);
			answer(out, 82);
			break;
		case 171:										// the new passcode twice
			if (!Arrays.equals(Arrays.copyOf(data, 4), Arrays.copyOfRange(data, 4, 8))) {
				System.out.println("new passcode refused: the two copies differ");
				answer(out, 0);
				break;
			}
			passcode = Arrays.copyOf(data, 4);
			System.out.println(passcode[0] == 255 ? "passcode cleared" : "new passcode set");
			answer(out, 171);
			break;
		default:
			System.out.println("unknown command "+command);
		}
	}

	static void answer(OutputStream out, int... bytes) throws IOException {
		for(int b : bytes) out.write(b);
		out.flush();
	}
}
