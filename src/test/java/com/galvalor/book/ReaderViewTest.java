/*
 * Builds small EPUB books on disk, opens each in BookActivity under Robolectric and checks the
 * ReaderView it yields: the text pulled from the chapters, the contents tree, the line and page
 * breaks, and bookmarks. open writes the app's appdata.xml and a zip of the given entries, sets
 * the GlobalOptions selection, and only then builds the activity, so setup() already finds the
 * book. epub3 builds the one shared two-chapter book that three tests read.
 */
package com.galvalor.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvalor.GlobalOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The reader's rules: EPUB text and contents, pages, bookmark places. */
@RunWith(RobolectricTestRunner.class)
public class ReaderViewTest {
	/**
	 * The container file every test book carries; it points to OPS/package.opf, so each book must
	 * put its package document at exactly that path.
	 */
	static final String CONTAINER = "<?xml version=\"1.0\"?><container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\">"
			+ "<rootfiles><rootfile full-path=\"OPS/package.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>";
	/**
	 * new char[400] holds 400 '\0' characters and replace turns each into 'x', giving one
	 * 400-letter word with no space, wider than a line at the tested page width, so the breaker
	 * must split inside a word.
	 */
	static final String LONGWORD = new String(new char[400]).replace('\0', 'x');

	/** An app folder with appdata.xml and book.epub of the given entries (name, text, ...); its reader. */
	static ReaderView open(String ais, String... entries) throws Exception {
		// The reader finds its app through these static globals; they stay set after the test, and
		// the next open overwrites them.
		GlobalOptions.selected_ais = ais;
		GlobalOptions.selected_ais_previewpath = "";
		// The folder is a dot plus the ais under StorageDir2(); mkdirs keeps an existing folder,
		// and the FileOutputStreams below truncate, so a rerun replaces the files rather than
		// adding to them.
		File dir = new File(GlobalOptions.StorageDir2() + "/." + ais);
		dir.mkdirs();
		FileOutputStream xml = new FileOutputStream(new File(dir, "appdata.xml"));
		// The epub element must name the same file as the zip written below, book.epub.
		xml.write(("<appdata><setting><ais>" + ais + "</ais><template>book</template><skin>basic</skin><adflag>0</adflag></setting>"
				+ "<book><epub>book.epub</epub></book></appdata>").getBytes("UTF-8"));
		xml.close();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "book.epub")));
		// Entries come in pairs (name, text), so i steps by 2; an odd count makes entries[i + 1]
		// throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes("UTF-8"));
		}
		// Closing the ZipOutputStream writes the zip's central directory; without it the archive
		// cannot be read as an EPUB.
		zip.close();
		// setup() takes the activity through create, start and resume; the reader is read from its
		// readerView field afterwards.
		return Robolectric.buildActivity(BookActivity.class).setup().get().readerView;
	}

	/**
	 * Wraps a body in a complete XHTML 1.1 page whose style sets paragraph margins to 0; title and
	 * body are pasted in raw, so they must already be well-formed markup.
	 */
	static String page(String title, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title><style>p { margin: 0 }</style></head><body>" + body
				+ "</body></html>";
	}

	/** EPUB 3: package in OPS/, chapters in OPS/text/, a nav document (nested toc and landmarks), no NCX. */
	static ReaderView epub3() throws Exception {
		// The contents link a.xhtml#s2 matches the h2 id in chapter a, and "Part <b>One</b>"
		// checks that markup inside a link is flattened to its text; chapter a also carries a
		// script, doubled spaces, an entity and a br to exercise text extraction.
		return open("00000009001", "META-INF/container.xml", CONTAINER, "OPS/package.opf",
				"<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
						+ "<dc:title>Nav Book</dc:title></metadata><manifest>"
						+ "<item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>"
						+ "<item id=\"a\" href=\"text/a.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "<item id=\"b\" href=\"text/b.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
						+ "<spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>",
				"OPS/nav.xhtml", page("Contents", "<nav xmlns:epub=\"http://www.idpf.org/2007/ops\" epub:type=\"toc\"><ol>"
						+ "<li><a href=\"text/a.xhtml\">Part <b>One</b></a><ol><li><a href=\"text/a.xhtml#s2\">Second part</a></li></ol></li>"
						+ "<li><a href=\"text/b.xhtml\">Part Two</a></li></ol></nav>"
						+ "<nav xmlns:epub=\"http://www.idpf.org/2007/ops\" epub:type=\"landmarks\"><ol><li><a href=\"text/b.xhtml\">Start</a></li></ol></nav>"),
				"OPS/text/a.xhtml", page("A", "<h1>Part One</h1><p>First  words\n of the book.</p><script>var x = 1;</script>"
						+ "<div><p>Tea &amp; cake<br/>next line</p></div><h2 id=\"s2\">Second part</h2><p>" + LONGWORD + "</p>"),
				"OPS/text/b.xhtml", page("B", "<h1>Part Two</h1><p>Last words.</p>"));
	}

	@Test
	public void epubTextAndNavContents() throws Exception {
		ReaderView r = epub3();
		// The doubled space and the newline in "First  words\n of" collapse to one space, the
		// script's text is dropped, &amp; becomes &, and both br and each block's end become '\n'.
		assertTrue(r.mText.startsWith("Part One\nFirst words of the book.\nTea & cake\nnext line\nSecond part\nxxx"));
		// Every block ends with '\n', the last one included, so the text ends with one.
		assertTrue(r.mText.endsWith("\nPart Two\nLast words.\n"));
		// One chapter start is recorded for each spine item, a and b.
		assertEquals(2, r.mChapters.size());
		// the landmarks nav is not contents
		assertEquals(2, r.mTOC.getChildCount());
		// The first entry's name has the <b> tag removed; its nested child has level 1, one below
		// the root's children.
		TOCItem one = r.mTOC.getChild(0);
		assertEquals("Part One", one.getName());
		assertEquals("Second part", one.getChild(0).getName());
		assertEquals(1, one.getChild(0).mLevel);
		// Positions are offsets into mText; the first "Second part" in the text is the h2, as the
		// nav document adds no text.
		assertEquals(r.mText.indexOf("Second part"), one.getChild(0).mPos);
		assertEquals(r.mText.indexOf("Part Two"), r.mTOC.getChild(1).mPos);
		// getPage counts from 1 while pageOf counts from 0, hence the + 1.
		assertEquals(r.pageOf(r.mText.indexOf("Part Two")) + 1, r.mTOC.getChild(1).getPage());

		// a book without contents has an empty root; the menu still opens on it
		ReaderView plain = open("00000009002", "META-INF/container.xml", CONTAINER, "OPS/package.opf",
				"<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest><item id=\"a\" href=\"a.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "</manifest><spine><itemref idref=\"a\"/></spine></package>",
				"OPS/a.xhtml", page("A", "<p>Only text.</p>"));
		// Without a nav item or an NCX in the manifest, the root has no children, and the text is
		// the one paragraph plus its '\n'.
		assertEquals(0, plain.mTOC.getChildCount());
		assertEquals("Only text.\n", plain.mText);
		// showBookMenu is called on the activity directly; the flag shows the menu dialog was
		// opened even with nothing to list.
		plain.mActivity.showBookMenu();
		assertTrue(plain.BookMenuDlgFlag);
	}

	@Test
	public void pagesBreakAtSpacesWithinTheWidthAndChaptersStartAPage() throws Exception {
		ReaderView r = epub3();
		// Lays the text out on pages 120 wide and 200 high, in pixels.
		r.paginate(120, 200);
		// The margin is taken off both sides, leaving the width a line's letters may fill.
		float width = 120 - 2 * r.mMargin;
		// Lines per page are the usable height divided by the line height, rounded down.
		int lines = (200 - 2 * r.mMargin) / r.mLineHeight;
		int next = 0;
		ArrayList<Integer> firsts = new ArrayList<Integer>();
		// mPages holds pages, each a list of lines given as [start, end) offsets into mText; next
		// carries the offset where the following line must start.
		for (ArrayList<int[]> page : r.mPages) {
			assertTrue(page.size() <= lines);
			firsts.add(page.get(0)[0]);
			for (int[] line : page) {
				// every letter once, in order, a paragraph's '\n' between lines; within the width
				assertEquals(next, line[0]);
				// charAt(line[1]) stays in range because the text always ends with '\n', which no
				// line includes.
				char end = r.mText.charAt(line[1] - 1);
				char after = r.mText.charAt(line[1]);
				// A trailing space is left out when measuring, so a line may end in one space
				// beyond the width.
				assertTrue(r.mPaint.measureText(r.mText, line[0], end == ' ' ? line[1] - 1 : line[1]) <= width);
				// broken after a space, at the paragraph's end, or inside a word longer than a line
				assertTrue(end == ' ' || after == '\n' || r.mText.substring(line[0], line[1]).indexOf(' ') < 0);
				// The '\n' between paragraphs belongs to no line, so the next line starts one past
				// it.
				next = after == '\n' ? line[1] + 1 : line[1];
			}
		}
		// All lines together cover the text up to its end, with nothing skipped or repeated.
		assertEquals(r.mText.length(), next);
		// Each chapter's start offset must be the first line of some page.
		for (int chapter : r.mChapters)
			assertTrue(firsts.contains(chapter));
		// the 400-letter word goes on several lines
		assertTrue(r.pageOf(r.mText.indexOf(LONGWORD) + 399) > r.pageOf(r.mText.indexOf(LONGWORD)));

		// a larger type keeps the reader's place
		r.goToPage(2);
		// The place to keep is the reader's position on page 2 before the font changes.
		int pos = r.mPos;
		Properties s = r.getSettings();
		// Raising the font size through the settings makes setSettings lay the pages out again;
		// the page then shown must still contain the old position.
		s.setInt("crengine.font.size", 60);
		r.setSettings(s, null);
		ArrayList<int[]> page = r.mPages.get(r.mPage);
		assertTrue(page.get(0)[0] <= pos && pos < page.get(page.size() - 1)[1]);
	}

	@Test
	public void bookmarksArePlacesInPercentOneAPage() throws Exception {
		ReaderView r = epub3();
		// Moves to the page given by the second value of getPagePosition(); pageStart then gives
		// that page's first offset.
		r.goToPage(r.getPagePosition()[1]);
		int start = r.pageStart(r.mPage);
		// Percent is in hundredths: start * 10000 / length, done in long so a large start cannot
		// overflow int; start 500 in a 2000-letter text gives 2500.
		assertEquals((int) ((long) start * 10000 / r.mText.length()), r.getCurrentPageBookmarkInternal().getPercent());
		// A bookmark's text is its page start's paragraph up to the next '\n'.
		assertEquals(r.mText.substring(start, r.mText.indexOf('\n', start)), r.getCurrentPageBookmarkInternal().getPosText());
		r.addCustomBookmark(0, "Part Two");
		// A second bookmark on the same page replaces the first, so only "again" remains from this
		// page.
		r.addCustomBookmark(0, "again");
		r.goToPage(1);
		// Added last but placed first, since the list is kept in the book's order and this page
		// starts at offset 0.
		r.addCustomBookmark(0, "Part One");
		// one a page, in the book's order
		assertEquals(2, r.getBookInfo().getBookmarkCount());
		assertEquals("Part One", r.getBookInfo().getBookmark(0).getPosText());
		assertEquals(0, r.getBookInfo().getBookmark(0).getPercent());
		assertEquals("again", r.getBookInfo().getBookmark(1).getPosText());
		// Removes the bookmark of the page now shown, which is the "Part One" one.
		r.removeCurrentBookmark(0);
		assertEquals(1, r.getBookInfo().getBookmarkCount());
		assertEquals("again", r.getBookInfo().getBookmark(0).getPosText());
	}
}
