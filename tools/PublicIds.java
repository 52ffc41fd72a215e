/*
 * Reads R.java as text and records each resource type's int constants as hex ids, skipping the
 * styleable class. It then lists every type/name pair that the res folder defines: tags in values
 * XML files, and file names in the other folders. Only after both passes does it write the two
 * files. Each public.xml entry pairs an R.java id with a resource that res defines, and ids always
 * get an entry.
 */
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step: gives the resources under a res folder the ids that the given R.java holds.
 * Writes values/public.xml (one entry per resource that res defines and R.java names) and
 * values/ids.xml (every id of R.java), which aapt then honours.
 * Usage: java tools/PublicIds.java path/to/R.java resDir
 */
public class PublicIds {
	public static void main(String[] args) throws Exception {
		String r = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8);
		File res = new File(args[1]);

		// type -> (name -> id) from R.java
		Map<String, Map<String, String>> ids = new LinkedHashMap<String, Map<String, String>>();
		String type = null;
		// The two alternatives run in one pass, so each constant is filed under the most recent
		// class header seen before it.
		Matcher m = Pattern.compile("class (\\w+) \\{|static final int (\\w+) = (\\d+);").matcher(r);
		while (m.find()) {
			if (m.group(1) != null) {
				type = m.group(1);
			} else if (!"styleable".equals(type)) {
				if (!ids.containsKey(type)) ids.put(type, new LinkedHashMap<String, String>());
				// The id is converted from decimal to hex, for example 2131165184 becomes
				// 0x7f070000.
				ids.get(type).put(m.group(2), "0x" + Long.toHexString(Long.parseLong(m.group(3))));
			}
		}

		// what res defines: "type/name"
		Set<String> defined = new TreeSet<String>();
		Pattern value = Pattern.compile("<(string|color|dimen|style|string-array|integer-array|array|bool|integer|plurals|item)\\s[^>]*?name=\"([^\"]+)\"([^>]*)>");
		Pattern itemType = Pattern.compile("type=\"(\\w+)\"");
		for (File dir : res.listFiles()) {
			// Folder qualifiers are dropped, so drawable-hdpi counts as drawable and values-fr
			// counts as values.
			String t = dir.getName().replaceAll("-.*", "");
			for (File f : dir.listFiles()) {
				if (t.equals("values")) {
					Matcher v = value.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
					while (v.find()) {
						String vt = v.group(1);
						// Both string-array and integer-array map to the single type array.
						if (vt.endsWith("array")) vt = "array";
						// An item tag counts only when it carries a type attribute: item type="id"
						// name="x" gives id/x, and an untyped item is skipped.
						if (vt.equals("item")) {
							Matcher it = itemType.matcher(v.group(0));
							if (!it.find()) continue;
							vt = it.group(1);
						}
						defined.add(vt + "/" + v.group(2));
					}
				} else {
					// The name stops at the first dot, so icon.9.png gives drawable/icon.
					defined.add(t + "/" + f.getName().replaceAll("\\..*", ""));
				}
			}
		}

		File values = new File(res, "values");
		// The folder is created in case res has no values folder.
		values.mkdirs();
		PrintWriter pub = new PrintWriter(new File(values, "public.xml"), "UTF-8");
		PrintWriter idx = new PrintWriter(new File(values, "ids.xml"), "UTF-8");
		pub.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>");
		idx.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>");
		for (Map.Entry<String, Map<String, String>> e : ids.entrySet()) {
			for (Map.Entry<String, String> n : e.getValue().entrySet()) {
				boolean isId = e.getKey().equals("id");
				if (isId) idx.println("\t<item type=\"id\" name=\"" + n.getKey() + "\"/>");
				// Ids skip the defined check because ids.xml, written alongside, declares every
				// one of them.
				if (isId || defined.contains(e.getKey() + "/" + n.getKey())) {
					pub.println("\t<public type=\"" + e.getKey() + "\" name=\"" + n.getKey() + "\" id=\"" + n.getValue() + "\"/>");
				}
			}
		}
		pub.println("</resources>");
		idx.println("</resources>");
		pub.close();
		idx.close();
	}
}
