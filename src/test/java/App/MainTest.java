/*
 * End-to-end tests that drive App.Main in the emulator through Phone: one runs a script and checks
 * the record it stored, one checks the error shown for an empty script, one runs the example
 * copied from README.md.
 */
package App;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import runtime.JccVM;

public class MainTest
{
	@Test
	public void runsAScriptThatWritesARecord() throws Exception
	{
		JccVM vm = Phone.run("import rmslib;\nint main() { byte[] d = new byte[3]; d[0] = (byte)65; d[1] = (byte)66; d[2] = (byte)200;\n"
				+ "return rmsWrite(\"mainTest\", d); }");
		Phone.waitDone(vm);
		// Once main has returned, its int result, the record id, is on top of the VM stack at sp.
		int id = ((Integer) vm.stack[vm.sp]).intValue();
		RecordStore rs = RecordStore.openRecordStore("mainTest", false);
		// The script's (byte)200 is stored as 200 - 256 = -56.
		assertArrayEquals(new byte[] { 65, 66, -56 }, rs.getRecord(id));
		rs.closeRecordStore();
	}

	@Test
	public void emptyScriptShowsItsErrorInTheOutputForm() throws Exception
	{
		Main main = Phone.start();
		main.f.deleteAll();
		// Compilation fails, so Run leaves main.vm null and the error appears on the output form.
		assertNull(Phone.run(""));
		Phone.waitFor(main.f);
		assertEquals("line 1: no function 'main()'\n", ((StringItem) main.f.get(0)).getText());
		Phone.press("Back");
		Phone.waitFor(main.form);
	}

	@Test
	public void readmeExampleRuns() throws Exception
	{
		FileInputStream in = new FileInputStream("README.md");
		byte[] b = new byte[in.available()];
		in.read(b);
		in.close();
		String readme = new String(b, "UTF-8");
		// 17 is the length of "## Example script", so the substring starts right after the
		// heading; removing the four-space indent turns the Markdown code block back into source.
		String example = readme.substring(readme.indexOf("## Example script") + 17).replace("\n    ", "\n");
		JccVM vm = Phone.run(example);
		Alert alert = (Alert) Phone.waitFor(Alert.class);
		assertEquals("square(4)=16 sqrt(2)=1.4142135", alert.getString());
		Phone.waitDone(vm);
	}
}
