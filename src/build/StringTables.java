import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: writes each string table sN.txt of the source folder as the resource "sN" in the
 * output folder, in the format Resources.loadStrings reads. A text line is one string, and a line
 * holding only "---" ends a group.
 */
public class StringTables {

	public static void main(String[] args) throws IOException {
		File outDir = new File(args[1]);
		outDir.mkdirs();
		for (int language = 0;; language++) {
			File source = new File(args[0], "s" + language + ".txt");
			if (!source.exists())
				break;
			List<byte[]> groups = new ArrayList<>();
			List<String> group = new ArrayList<>();
			for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
				if (line.equals("---")) {
					groups.add(writeGroup(group));
					group.clear();
				} else
					group.add(line);
			}
			if (!group.isEmpty())
				groups.add(writeGroup(group));

			try (DataOutputStream out = new DataOutputStream(
					new FileOutputStream(new File(outDir, "s" + language)))) {
				out.writeInt(groups.size());
				for (byte[] data : groups)
					out.writeInt(data.length);
				for (byte[] data : groups)
					out.write(data);
			}
		}
	}

	/** A group is its string count followed by the strings in writeUTF form. */
	private static byte[] writeGroup(List<String> strings) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(strings.size());
		for (String s : strings)
			out.writeUTF(s);
		return bytes.toByteArray();
	}
}
