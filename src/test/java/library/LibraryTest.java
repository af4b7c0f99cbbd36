/*
 * Library tests that run scripts in the emulator through Phone and read main's result from the VM
 * stack. The iolib test serves a local socket and HTTP page; the uilib test plays the user on the
 * screens the script opens; the medialib test checks the players' states and the form item
 * playVideo adds.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import App.Main;
import App.Phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import library.lib_iolib.jcc_InputStream;
import library.lib_iolib.jcc_OutputStream;
import library.lib_medialib.jcc_Player;

import org.junit.Test;

import runtime.JccVM;

/** Each library's functions, called from a script that App.Main runs in the emulator. */
public class LibraryTest
{
	/**
	 * Takes the top of the stack only after waitDone, when main has returned.
	 */
	static Object run(String src) throws Exception
	{
		JccVM vm = Phone.run(src);
		Phone.waitDone(vm);
		return vm.stack[vm.sp];
	}

	@Test
	public void mathlib() throws Exception
	{
		// toDegrees(toRadians(90.0)) round-trips exactly to 90.0.
		assertEquals("3 2.5 5 2.5 2 1.5 0.0 1.0 4.0 90.0 3.1415927",
				run("import mathlib;\nString main() { return abs(-3) + \" \" + abs(-2.5) + \" \" + max(2, 5) + \" \" + max(2.5, 1.5)\n"
						+ " + \" \" + min(2, 5) + \" \" + min(2.5, 1.5) + \" \" + sin(0.0) + \" \" + cos(0.0) + \" \" + sqrt(16.0)\n"
						+ " + \" \" + toDegrees(toRadians(90.0)) + \" \" + toRadians(180.0); }"));
	}

	@Test
	public void rmslib() throws Exception
	{
		// The record gets id 1, and byte -1 reads back unchanged.
		assertEquals("1 2 7 -1", run("import rmslib;\nString main() { byte[] d = new byte[2]; d[0] = (byte)7; d[1] = (byte)-1;\n"
				+ "int id = rmsWrite(\"libTest\", d); byte[] back = rmsRead(\"libTest\", id); deleteRecord(\"libTest\", id);\n"
				+ "return id + \" \" + back.length + \" \" + back[0] + \" \" + back[1]; }"));
		// Opened without creating, as the script already made the store; getRecord(1) must throw
		// because the script deleted that record.
		RecordStore rs = RecordStore.openRecordStore("libTest", false);
		try
		{
			rs.getRecord(1);
			fail("record 1 not deleted");
		}
		catch (InvalidRecordIDException e)
		{
		}
		rs.closeRecordStore();
	}

	@Test
	public void iolib() throws Exception
	{
		// Port 0 picks any free port and backlog 1 allows the one connection, on loopback only.
		final ServerSocket socketServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = socketServer.accept();
					// Echoes the first byte plus one, so the script's write(65) reads back 66.
					s.getOutputStream().write(s.getInputStream().read() + 1);
					s.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws java.io.IOException
			{
				// The length 4 matches the four bytes of "page".
				ex.sendResponseHeaders(200, 4);
				OutputStream out = ex.getResponseBody();
				out.write("page".getBytes());
				out.close();
			}
		});
		http.start();
		try
		{
			JccVM vm = Phone.run("import iolib;\n"
					+ "String readAll(InputStream in) { String s = \"\"; int c = in.read(); while (c != -1) { s = s + (char)c; c = in.read(); } in.close(); return s; }\n"
					+ "String main() { SocketConnection c = openSocketConnection(\"socket://127.0.0.1:" + socketServer.getLocalPort() + "\");\n"
					+ "OutputStream o = c.openOutputStream(); o.write(65); InputStream i = c.openInputStream(); int r = i.read(); c.close();\n"
					+ "HttpConnection h = openHttpConnection(\"http://127.0.0.1:" + http.getAddress().getPort() + "/\");\n"
					+ "String page = readAll(h.openInputStream()); h.close();\n"
					+ "InputStream ni = new InputStream(); OutputStream no = new OutputStream();\n"
					+ "return readAll(getResourceAsStream(\"/hello.txt\")) + r + \" \" + page; }");
			Phone.waitDone(vm);
			assertEquals("hello\n66 page", vm.stack[vm.sp]);
			// Locals are numbered in declaration order, c through page taking 0 to 5, so slots 6
			// and 7 are ni and no.
			assertTrue(vm.frames[0][6] instanceof jcc_InputStream);
			assertTrue(vm.frames[0][7] instanceof jcc_OutputStream);
			// A resource that doesn't exist gives null.
			assertNull(new iolib().getResourceAsStream("/missing.txt"));
		}
		finally
		{
			// Both servers are shut in finally so a failed assertion doesn't leave them listening.
			socketServer.close();
			http.stop(0);
		}
	}

	@Test
	public void uilib() throws Exception
	{
		Main main = Phone.start();
		main.f.append("old");
		// Expected: the first list picks index 2, the second is cancelled for -1, the first
		// textbox returns the typed text, and the cancelled one returns the empty string.
		JccVM vm = Phone.run("import uilib;\nString main() { String[] items = new String[3]; items[0] = \"a\"; items[1] = \"b\"; items[2] = \"c\";\n"
				+ "int picked = choiceList(\"Pick\", items); int cancelled = choiceList(\"Pick\", items);\n"
				+ "String typed = textbox(\"Name\", \"x\"); String none = textbox(\"Name\", \"y\");\n"
				+ "clearOutputForm(); showOutputForm(); return picked + \" \" + cancelled + \" \" + typed + \"|\" + none; }");
		List list = (List) Phone.waitFor(List.class);
		assertEquals(3, list.size());
		list.setSelectedIndex(2, true);
		Phone.access().commandAction(List.SELECT_COMMAND, list);
		// Passing the old list waits for the second list rather than returning the first still
		// shown.
		Phone.waitFor(List.class, list);
		Phone.press("Cancel");
		TextBox box = (TextBox) Phone.waitFor(TextBox.class);
		assertEquals("x", box.getString());
		box.setString("typed");
		Phone.press("OK");
		Phone.waitFor(TextBox.class, box);
		Phone.press("Cancel");
		Phone.waitDone(vm);
		assertEquals("2 -1 typed|", vm.stack[vm.sp]);
		// clearOutputForm removed the "old" item added above, and showOutputForm left f shown.
		assertEquals(main.f, main.display.getCurrent());
		assertEquals(0, main.f.size());
	}

	@Test
	public void medialib() throws Exception
	{
		Main main = Phone.start();
		// The form's size before the script, to check that playVideo adds one item.
		int items = main.form.size();
		File clip = File.createTempFile("clip", ".mpg");
		clip.deleteOnExit();
		String midi = new File(LibraryTest.class.getResource("/tone.mid").toURI()).getPath();
		java.util.prefs.Preferences.userRoot(); // the sound system's settings; a first run says it made their folder
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Everything printed to System.err is captured, and the check below requires nothing
		// printed.
		System.setErr(new PrintStream(printed, true));
		Object[] players;
		try
		{
			players = (Object[]) run("import medialib;\n"
					+ "Player midi() { return createPlayer(getResourceAsStream(\"/tone.mid\"), \"audio/midi\"); }\n"
					+ "Player[] main() { Player[] p = new Player[4]; p[0] = midi(); p[3] = createPlayer(\"" + midi + "\");\n"
					+ "p[1] = midi(); p[1].start(); p[1].stop(); p[2] = midi(); p[2].start(); p[2].close();\n"
					+ "playTone(69, 100, 50); playVideo(\"file://" + clip.getPath() + "\");\n"
					+ "p[0].start(); p[3].start(); return p; }"); // the tune ends after half a second
		}
		finally
		{
			System.setErr(err);
		}
		assertEquals("", printed.toString());
		assertEquals(Player.STARTED, ((jcc_Player) players[0]).pl.getState());
		// p[1] was started then stopped, which returns it to PREFETCHED.
		assertEquals(Player.PREFETCHED, ((jcc_Player) players[1]).pl.getState());
		assertEquals(Player.CLOSED, ((jcc_Player) players[2]).pl.getState());
		assertEquals(Player.STARTED, ((jcc_Player) players[3]).pl.getState());
		assertEquals(items + 1, main.form.size());
		// The added item is itself a Player, left STARTED.
		assertEquals(Player.STARTED, ((Player) main.form.get(items)).getState());
		// Removing the item and closing the two started players leaves the form and sound as they
		// were for later tests.
		main.form.delete(items);
		((jcc_Player) players[0]).pl.close();
		((jcc_Player) players[3]).pl.close();
	}
}
