/*
 * Holds a script body rebuilt line by line, so its line count is known when mapping error
 * positions. The constructor trims the body and feeds each line to appendLine, which puts the
 * default separator before every line except the first. append adds raw text without counting a
 * line. A blank body yields an empty buffer and zero lines.
 */
package pl.dormezo.mpp.mp.service.function.rhino.testinvoker;

import io.oblevik.runtime.engine.util.Separator;

import java.util.Scanner;

public class PreparedRhinoScript {

	private StringBuilder buffer;
	private int lineCount;

	public PreparedRhinoScript(String body) {
		parse(body);
	}

	public StringBuilder append(String text) {
		return buffer.append(text);
	}

	public StringBuilder appendLine(String text) {
		// Post-increment: the first call sees zero and adds no separator, and every later call
		// adds one.
		if (lineCount++ > 0) {
			buffer.append(Separator.DEFAULT.getValue());
		}
		return buffer.append(text);
	}

	public String getBody() {
		return buffer.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(buffer.length() + 128);
		sb.append("PreparedRhinoScript: (lines=").append(lineCount).append(") \n");
		sb.append("===\n").append(buffer).append("\n===");
		return sb.toString();
	}

	private void parse(String body) {
		// Sized with a little headroom over the original length, since separators may differ from
		// the original line breaks.
		int initialLength = body.length() + 16;
		buffer = new StringBuilder(initialLength);
		Scanner scanner = new Scanner(body.trim());
		for (; scanner.hasNextLine(); ) {
			String line = scanner.nextLine();
			appendLine(line);
		}
		scanner.close();
	}

	public int getLineCount() {
		return lineCount;
	}
}
