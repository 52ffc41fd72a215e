/*
 * Loads an application's content description from an XML file into public string fields and lists,
 * and keeps a comma-separated bookmark list in a file in the same folder. Each constructor sets
 * the content id, which fixes the folder path through dir() and localdir(), and then calls
 * loadXML(localfile()). loadXML walks one section per tag name (settings, icon, cover, app info,
 * book, social links, albums, purchase, skins, videos, library, cartoons, magazines, slides and
 * photos), filling scalar fields or appending entries built from the inner classes. The bookmark
 * methods read and write the bookmarks list under dir(), so they use whatever setting_ais holds
 * after loading, including a value the XML replaced. Callers read and change the fields directly;
 * the class has no getters and no locking.
 */
package com.galvalor;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppData {
	/**
	 * Log tag used by the verbose and error messages of the two bookmark methods.
	 */
	static final String TAG = "BINDAPP_AppData";

	/**
	 * Content id that names the dot-prefixed folder in every derived path; loadXML overwrites it
	 * when the setting section has an ais element, which moves dir() and the bookmark file to that
	 * id.
	 */
	public String setting_ais;
	/**
	 * Subpath inserted between the storage root and the content folder; only the no-argument
	 * constructor sets it from GlobalOptions, so AppData(String) keeps the empty default.
	 */
	public String setting_ais_previewpath = "";
	public String setting_template = "";
	public String setting_skin;
	/**
	 * Holds the text "true" or "false" after loadXML maps adflag values 1 and 0; any other adflag
	 * text is stored unchanged, and this default stays when the element is absent.
	 */
	public String setting_adflag = "true";
	/**
	 * Folder path with a trailing slash, so callers append a bare file name. If the storage root
	 * were "/s", with an empty preview path and ais "abc", this gives "/s/.abc/". Both bookmark
	 * methods build their paths from it.
	 */
	public String dir() {
		return GlobalOptions.StorageDir2() + setting_ais_previewpath + "/." + setting_ais + "/";
	}
	/**
	 * Same folder as dir() but without the trailing slash; localfile() adds the separator itself,
	 * giving "/s/.abc/appdata.xml" in the example above.
	 */
	public String localdir() {
		return GlobalOptions.StorageDir2() + setting_ais_previewpath + "/." + setting_ais;
	}
	public String localfile() {
		return localdir() + "/appdata.xml";
	}

	public String icon_image;

	public String cover_title = "";
	public String cover_subtitle;
	public String cover_image;
	public String cover_author;
	public String appinfo_image;
	public String appinfo_authordesc;
	public String appinfo_appdesc;

	public String sns_facebook_active = "";
	public String sns_twitter_active = "";
	public String sns_email_active = "";
	public String sns_browser_active = "";
	public String sns_googlemarket_active = "";
	public String sns_applemarket_active = "";
	public String sns_facebook = "";
	public String sns_twitter = "";
	public String sns_email = "";
	public String sns_browser = "";
	public String sns_googlemarket = "";
	public String sns_applemarket = "";

	public String book_epub = "";
	/**
	 * Albums get one AlbumFolder per album item, with one file per list child; magazines reuse the
	 * class but are filled from folder elements, where every file element inside files becomes its
	 * own AlbumFile.
	 */
	public ArrayList<AppData.AlbumFolder> albums = new ArrayList<AppData.AlbumFolder>();
	public ArrayList<AppData.AlbumFolder> magazines = new ArrayList<AppData.AlbumFolder>();

	public String slideinfo_appdesc = "";
	/**
	 * Source names of slide items in document order; loadXML reads only src from each item and
	 * ignores type, url and uid.
	 */
	public ArrayList<String> slideinfos = new ArrayList<String>();
	/**
	 * Parallel lists: for each photo src loadXML appends the name here and a null to photos_link,
	 * so the two grow together and an index into one matches the other.
	 */
	public ArrayList<String> photos_image = new ArrayList<String>();
	public ArrayList<String> photos_link = new ArrayList<String>();

	/**
	 * One entry per photo item, each holding only default values; an item with two src elements
	 * adds two names to photos_image but one Photofile, so indexes here need not line up with
	 * photos_image.
	 */
	public ArrayList<Photofile> photos = new ArrayList<AppData.Photofile>();
	/**
	 * Non-static inner class, like the others here, so every instance needs an enclosing AppData;
	 * loadXML creates them with its own object as the enclosing one.
	 */
	public class Photofile {
		public String reply_info_reply_content_uid = "";
		public String reply_info_cnt = "0";
		public String reply_info_date = "0";
	}

	/**
	 * Background images and text colors for a top bar and a list body; skinvideo is filled from
	 * the videoskin section and skinlibrary from libraryskin, where the top child feeds the top_
	 * fields and the list child feeds the body_ fields.
	 */
	public class SkinVideo {
		public String top_bg_img = "";
		public String top_text_color = "";
		public String body_bg_img = "";
		/**
		 * Kept when the skin section's list child has no text_color element.
		 */
		public String body_text_color = "616161";
	}
	public SkinVideo skinvideo = new SkinVideo();
	public SkinVideo skinlibrary = new SkinVideo();

	
	/**
	 * Purchase defaults used when the XML lacks them; the iap section replaces flag, free_count,
	 * product_id, unitprice and unitprice_dollar, and apk_key comes from the setting section
	 * instead.
	 */
	public String iap_apk_key = "String";
	public String iap_flag = "0";
	public String iap_free_count = "2";
	public String iap_product_id = "00000003721.acoustic_guitar_lesson_1";
	public String iap_unitprice = "3000";
	public String iap_unitprice_dollar = "";
	public String iap_good_code = "";

	/**
	 * A titled group of files. For albums, loadXML replaces coverimage with the first file's
	 * thumbnail when the folder has files; magazine folders keep the coverimage element's text.
	 */
	public class AlbumFolder {
		public String title = "";
		public String theme = "";
		public String coverimage = "";
		public ArrayList<AlbumFile> files = new ArrayList<AlbumFile>();

		public String reply_info_reply_folder_uid = "";
		public String reply_info_cnt = "0";
		public String reply_info_date = "0";
	}

	/**
	 * One media entry. Album parsing maps share 1 and 0 to on and off, maps mediatype IMG to image
	 * and derives a thumb_ thumbnail from the name; magazine parsing stores every value exactly as
	 * written.
	 */
	public class AlbumFile {
		public String name = "";
		public String caption = "";
		public String share = "";
		public String mediatype = "";
		public String thumbnail = "";
		public String url = "";
		public String date = "";
		public String size = "0";
		public String uid = "";
		public String reply_info_reply_content_uid = "";
		public String reply_info_cnt = "0";
		public String reply_info_date = "0";
	}

	/**
	 * Replaced wholesale by readBookmarkInfoFromFile and saved by writeBookmarInfoToFile as one
	 * comma-separated line.
	 */
	public ArrayList<String> bookmarks = new ArrayList<String>();
	/**
	 * Each loadXML call adds exactly one CartoonBooks holding every cartoon item, and adds it even
	 * when the document has no cartoon element, so the list is never empty after loading and its
	 * entry's name stays empty.
	 */
	public ArrayList<CartoonBooks> cartoons = new ArrayList<AppData.CartoonBooks>();
	public class CartoonBooks {
		public String name = "";
		public List<CartoonBook> files = new ArrayList<AppData.CartoonBook>();
	}
	public class CartoonBook {
		public String type = "";
		public String src = "";
		public String url = "";
		public String uid = "";
	}


	/**
	 * One VideoFile per video item in document order; the per-video purchase fields come from that
	 * item's subiap child.
	 */
	public ArrayList<AppData.VideoFile> videos = new ArrayList<AppData.VideoFile>();
	public class VideoFile {
		public String thumbnail = "";
		public String name = "";
		public String caption = "";
		public String chapter = "";
		public String url = "";
		public String date = "";
		public String size = "";
		public String playtime = "";
		public String uid = "";

		public String src = "";
		public String type = "";

		public String reply_info_reply_content_uid = "";
		public String reply_info_cnt = "0";
		public String reply_info_date = "0";
		
		public String iap_flag = "";
		public String iap_product_id = "";
		public String iap_unitprice = "";
		public String iap_unitprice_dollar = "";
		public String iap_good_code = "";
	}

	
	/**
	 * One LibraryFile per library item, each naming another content id with its template, skin,
	 * app name and icon, plus purchase fields read from the item's own iap child.
	 */
	public ArrayList<AppData.LibraryFile> librarys = new ArrayList<AppData.LibraryFile>();
	public class LibraryFile {
		public String ais = "";
		public String template = "";
		public String skin = "";
		public String app_name = "";
		public String icon_image = "";

		public String iap_flag = "";
		public String iap_product_id = "";
		public String iap_unitprice = "";
		public String iap_unitprice_dollar = "";
		public String iap_good_code = "";
	}


	/**
	 * Debug dump of the main scalar settings and of list sizes, not list contents; browser and
	 * market links, skins, purchase values, photos_link and the library list are not included.
	 */
	public String toString() {
		return "setting_ais="+setting_ais+"\n"+
			"setting_template="+setting_template+"\n"+
			"setting_skin="+setting_skin+"\n"+
			"setting_adflag="+setting_adflag+"\n"+
			"icon_image="+icon_image+"\n"+
			"cover_title="+cover_title+"\n"+
			"cover_subtitle="+cover_subtitle+"\n"+
			"cover_image="+cover_image+"\n"+
			"cover_author="+cover_author+"\n"+
			"appinfo_image="+appinfo_image+"\n"+
			"appinfo_authordesc="+appinfo_authordesc+"\n"+
			"appinfo_appdesc="+appinfo_appdesc+"\n"+	
			"sns_facebook="+sns_facebook+"\n"+
			"sns_twitter="+sns_twitter+"\n"+
			"sns_email="+sns_email+"\n"+
			"sns_facebook_active="+sns_facebook_active+"\n"+
			"sns_twitter_active="+sns_twitter_active+"\n"+
			"sns_email_active="+sns_email_active+"\n"+
			"book_epub="+book_epub+"\n"+
			"albums="+albums.size()+"\n"+
			"magazines="+magazines.size()+"\n"+
			"photos_image="+photos_image.size()+"\n"+
			"cartoons="+cartoons.size()+"\n"+
			"slideinfo_appdesc="+slideinfo_appdesc+"\n"+
			"slideinfos="+slideinfos.size()+"\n"+
			"videos="+videos.size()+"\n"+
			"\n";
	}


	
	/**
	 * Takes the content id and preview subpath from GlobalOptions and loads at once. The return
	 * value of loadXML is ignored, so after a failed load the object still exists with its
	 * defaults plus whatever fields were set before the error.
	 */
	public AppData() {
		setting_ais = GlobalOptions.selected_ais;
		setting_ais_previewpath = GlobalOptions.selected_ais_previewpath;
		loadXML(localfile());
	}
	
	/**
	 * Loads the given content id with the empty preview subpath, so the content folder sits
	 * directly under the storage root; errors are handled as in the other constructor.
	 */
	public AppData(String ais) {
		setting_ais = ais;
		loadXML(localfile());
	}
	
	/**
	 * Reloads from the default file. Lists are appended to, never cleared, so calling this on a
	 * loaded object adds every album, video, library, photo, slide and magazine entry a second
	 * time and a second cartoons entry.
	 */
	public AppData loadXML() {
		return loadXML(localfile());
	}
	/**
	 * Returns this on success, or null after printing the stack trace when any exception escapes
	 * while parsing or walking the tree; fields set before that point keep their new values. For
	 * each section getElementsByTagName searches the whole document at any depth with exact name
	 * matching, and only item(0), the first match in document order, is read.
	 */
	public AppData loadXML(String xmlfile) {
		try {
			Document doc = null;
			NodeList categorynodes = null;
			Node condnode = null;
			NodeList condnodes = null;
			Node cond2node = null;
			NodeList cond2nodes = null;
			String nodeValue = null;
			String nodeName = null;
			// Loop counters shared by all sections: i walks section children, j item children, k
			// nested lists and l the fields of a magazine file.
			int i, j, k ,l;

			doc = GlobalFunctions.parseXMLtoDOM(xmlfile);
			categorynodes = doc.getElementsByTagName("setting");
			// A missing section leaves condnodes null, and the null test in the loop condition
			// then skips the section instead of throwing.
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				// Child lists include whitespace text nodes; these have no children, so they get
				// an empty value and the name #text, which matches no branch. For container
				// elements the value read here is discarded and read again for each child.
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				if (nodeName.equals("ais")) {
					this.setting_ais = nodeValue;
				} else if (nodeName.equals("template")) {
					// Stored lowercase, so Book and book in the XML give the same template value.
					this.setting_template = nodeValue.toLowerCase();
				} else if (nodeName.equals("skin")) {
					this.setting_skin = nodeValue;
				} else if (nodeName.equals("adflag")) {
					// Maps the digits to the words used by the default: 1 gives "true", 0 gives
					// "false"; other text, including an empty element, is stored as it is.
					if (nodeValue.equals("1")) {
						this.setting_adflag = "true";
					} else if (nodeValue.equals("0")){
						this.setting_adflag = "false";
					} else {
						this.setting_adflag = nodeValue;
					}
				} else if (nodeName.equals("apk_key")) {
					this.iap_apk_key = nodeValue;
				}
			} // end of for(setting nodes count)
			

			categorynodes = doc.getElementsByTagName("icon");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				// Only the image child is read; if the icon section repeats it, the last one in
				// document order wins.
				if (nodeName.equals("image")) {
					this.icon_image = nodeValue;
				}
			} // end of for(icon nodes count)
			
				
			categorynodes = doc.getElementsByTagName("cover");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				if (nodeName.equals("title")) {
					this.cover_title = nodeValue;
				} else if (nodeName.equals("subtitle")) {
					this.cover_subtitle = nodeValue;
				} else if (nodeName.equals("cover_image")) {
					this.cover_image = nodeValue;
				} else if (nodeName.equals("image")) {
					this.cover_image = nodeValue;
				} else if (nodeName.equals("author")) {
					this.cover_author = nodeValue;
				}
			} // end of for(cover nodes count)
				
				
			categorynodes = doc.getElementsByTagName("appinfo");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				if (nodeName.equals("profile_image")) {
					this.appinfo_image = nodeValue;
				} else if (nodeName.equals("authordesc")) {
					this.appinfo_authordesc = nodeValue;
				} else if (nodeName.equals("appdesc")) {
					this.appinfo_appdesc = nodeValue;
				}
			} // end of for(appinfo nodes count)

			
			categorynodes = doc.getElementsByTagName("book");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				if (nodeName.equals("epub")) {
					this.book_epub = nodeValue;
				}
			} // end of for(book nodes count)

				
			categorynodes = doc.getElementsByTagName("sns");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				// Each network element holds active and value children read by its own inner loop.
				// The inner loop overwrites nodeName, which is harmless because the outer else-if
				// chain has already been decided for this child.
				if (nodeName.equals("facebook")) {
					cond2nodes = condnode.getChildNodes();
					for (j = 0; j < cond2nodes.getLength(); j++) {
						cond2node = cond2nodes.item(j);
						if (cond2node.getFirstChild() != null) {
							nodeValue = cond2node.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node.getNodeName();
						if (nodeName.equals("active")) {
							this.sns_facebook_active = nodeValue;
						} else if (nodeName.equals("value")) {
							this.sns_facebook = nodeValue;
						}
					}
				} else if (nodeName.equals("twitter")) {
					cond2nodes = condnode.getChildNodes();
					for (j = 0; j < cond2nodes.getLength(); j++) {
						cond2node = cond2nodes.item(j);
						if (cond2node.getFirstChild() != null) {
							nodeValue = cond2node.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node.getNodeName();
						if (nodeName.equals("active")) {
							this.sns_twitter_active = nodeValue;
						} else  if (nodeName.equals("value")) {
							this.sns_twitter = nodeValue;
						}
					}
				} else if (nodeName.equals("email")) {
					cond2nodes = condnode.getChildNodes();
					for (j = 0; j < cond2nodes.getLength(); j++) {
						cond2node = cond2nodes.item(j);
						if (cond2node.getFirstChild() != null) {
							nodeValue = cond2node.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node.getNodeName();
						if (nodeName.equals("active")) {
							this.sns_email_active = nodeValue;
						} else  if (nodeName.equals("value")) {
							this.sns_email = nodeValue;
						}
					}
				} else if (nodeName.equals("browser")) {
					cond2nodes = condnode.getChildNodes();
					for (j = 0; j < cond2nodes.getLength(); j++) {
						cond2node = cond2nodes.item(j);
						if (cond2node.getFirstChild() != null) {
							nodeValue = cond2node.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node.getNodeName();
						if (nodeName.equals("active")) {
							this.sns_browser_active = nodeValue;
						} else  if (nodeName.equals("value")) {
							this.sns_browser = nodeValue;
						}
					}
				} else if (nodeName.equals("googlemarket")) {
					cond2nodes = condnode.getChildNodes();
					for (j = 0; j < cond2nodes.getLength(); j++) {
						cond2node = cond2nodes.item(j);
						if (cond2node.getFirstChild() != null) {
							nodeValue = cond2node.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node.getNodeName();
						if (nodeName.equals("active")) {
							this.sns_googlemarket_active = nodeValue;
						} else  if (nodeName.equals("value")) {
							this.sns_googlemarket = nodeValue;
						}
					}
				} else if (nodeName.equals("applemarket")) {
					cond2nodes = condnode.getChildNodes();
					for (j = 0; j < cond2nodes.getLength(); j++) {
						cond2node = cond2nodes.item(j);
						if (cond2node.getFirstChild() != null) {
							nodeValue = cond2node.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node.getNodeName();
						if (nodeName.equals("active")) {
							this.sns_applemarket_active = nodeValue;
						} else  if (nodeName.equals("value")) {
							this.sns_applemarket = nodeValue;
						}
					}
				}
			} // end of for(sns nodes count)
			
			
			categorynodes = doc.getElementsByTagName("album");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				
				// Only item children make folders; every list child inside the item yields one
				// AlbumFile, so an item with three list children becomes a folder with three
				// files.
				if (nodeName.equals("item")) {
					NodeList folder = condnode.getChildNodes();
					AlbumFolder albumFolder = new AlbumFolder(); 
					for (j = 0; j < folder.getLength(); j++) {
						cond2node = folder.item(j);
						if (cond2node.getFirstChild() != null) {
							nodeValue = cond2node.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node.getNodeName();
						if (nodeName.equals("title")) {
							albumFolder.title = nodeValue;
						} else if (nodeName.equals("theme")) {
							albumFolder.theme = nodeValue;
						} else if (nodeName.equals("coverimage")) {
							albumFolder.coverimage = nodeValue;
						} else if (nodeName.equals("list")){
							NodeList files = cond2node.getChildNodes();
							// A new AlbumFile per list element; fields repeated inside one list
							// element overwrite each other, the last one winning.
							AlbumFile albumFile = new AlbumFile();
							for (k = 0; k < files.getLength(); k++) {
								Node cond2node2 = files.item(k);
								if (cond2node2.getFirstChild() != null) {
									nodeValue = cond2node2.getFirstChild().getNodeValue();
								} else {
									nodeValue = "";
								}
								nodeName = cond2node2.getNodeName();
								// Both src and name set the name and derive the thumbnail by
								// prefixing it: name "a.jpg" gives thumbnail "thumb_a.jpg". A
								// thumbnail element after it overrides this value, while one
								// before it is overwritten.
								if (nodeName.equals("src")) {
									albumFile.name = nodeValue;
									albumFile.thumbnail = "thumb_"+nodeValue;
								} else if (nodeName.equals("name")) {
									albumFile.name = nodeValue;
									albumFile.thumbnail = "thumb_"+nodeValue;
								} else if (nodeName.equals("caption")) {
									albumFile.caption = nodeValue;
								} else if (nodeName.equals("share")) {
									// Album share is normalized: "1" becomes "on", "0" becomes
									// "off", anything else is kept.
									if (nodeValue.equals("1")) {
										albumFile.share = "on";
									} else if (nodeValue.equals("0")) {
										albumFile.share = "off";
									} else {
										albumFile.share = nodeValue;
									}
								} else if (nodeName.equals("mediatype")) {
									// IMG becomes "image"; mediatype and type are handled alike,
									// so if both appear the later one decides.
									if (nodeValue.equals("IMG")) {
										albumFile.mediatype = "image";
									} else {
										albumFile.mediatype = nodeValue;
									}
								} else if (nodeName.equals("type")) {
									if (nodeValue.equals("IMG")) {
										albumFile.mediatype = "image";
									} else {
										albumFile.mediatype = nodeValue;
									}
								} else if (nodeName.equals("thumbnail")) {
									albumFile.thumbnail = nodeValue;
								} else if (nodeName.equals("url")) {
									albumFile.url = nodeValue;
								} else if (nodeName.equals("date")) {
									albumFile.date = nodeValue;
								} else if (nodeName.equals("size")) {
									albumFile.size = nodeValue;
								} else if (nodeName.equals("uid")) {
									albumFile.uid = nodeValue;
								}
								
							}
							albumFolder.files.add(albumFile);
						}
					}
					// The cover image of an album folder is replaced by the thumbnail of
					// its first file, so a "coverimage" element inside an album item is
					// overwritten here; a folder without files keeps its own.
					if (albumFolder.files.size() > 0)
						albumFolder.coverimage = albumFolder.files.get(0).thumbnail;
					albums.add(albumFolder);
				}
			} // end of for(album nodes count)

			
			categorynodes = doc.getElementsByTagName("iap");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				if (nodeName.equals("flag")) {
					this.iap_flag = nodeValue;
				} else if (nodeName.equals("free_count")) {
					// Stored lowercase; the other purchase values are stored exactly as written.
					this.iap_free_count = nodeValue.toLowerCase();
				} else if (nodeName.equals("product_id")) {
					this.iap_product_id = nodeValue;
				} else if (nodeName.equals("unitprice")) {
					this.iap_unitprice = nodeValue;
				} else if (nodeName.equals("unitprice_dollar")) {
					this.iap_unitprice_dollar = nodeValue;
				}
			} // end of for(iap nodes count)
			
			
			// Tag matching is exact, so this section is separate from video and libraryskin even
			// though the names overlap.
			categorynodes = doc.getElementsByTagName("videoskin");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				// The top child fills the top bar fields and the list child fills the body fields;
				// any other child, such as whitespace, is ignored.
				if (nodeName.equals("top")) {
					NodeList files = condnode.getChildNodes();
					for (k = 0; k < files.getLength(); k++) {
						Node cond2node2 = files.item(k);
						if (cond2node2.getFirstChild() != null) {
							nodeValue = cond2node2.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node2.getNodeName();
						if (nodeName.equals("bg_img")) {
							this.skinvideo.top_bg_img = nodeValue;
						} else if (nodeName.equals("text_color")) {
							this.skinvideo.top_text_color = nodeValue;
						}
					}
				} else if (nodeName.equals("list")){
					NodeList files = condnode.getChildNodes();
					for (k = 0; k < files.getLength(); k++) {
						Node cond2node2 = files.item(k);
						if (cond2node2.getFirstChild() != null) {
							nodeValue = cond2node2.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node2.getNodeName();
						if (nodeName.equals("bg_img")) {
							this.skinvideo.body_bg_img = nodeValue;
						} else if (nodeName.equals("text_color")) {
							this.skinvideo.body_text_color = nodeValue;
						}
					}						
				}
			} // end of for(videoskin nodes count)
			
			
			// Matches only elements named exactly video; the videoskin section is not picked up
			// here.
			categorynodes = doc.getElementsByTagName("video");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				if (nodeName.equals("item")) {
					NodeList folder = condnode.getChildNodes();
					VideoFile videofile = new VideoFile(); 
					// Later duplicates of a field inside one item replace earlier ones.
					for (j = 0; j < folder.getLength(); j++) {
						cond2node = folder.item(j);
						if (cond2node.getFirstChild() != null) {
							nodeValue = cond2node.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node.getNodeName();
						if (nodeName.equals("type")) {
							videofile.type = nodeValue;
						} else if (nodeName.equals("src")) {
							videofile.src = nodeValue;
						} else if (nodeName.equals("name")) {
							videofile.name = nodeValue;
						} else if (nodeName.equals("chapter")) {
							videofile.chapter = nodeValue;
						} else if (nodeName.equals("caption")) {
							videofile.caption = nodeValue;
						} else if (nodeName.equals("date")) {
							videofile.date = nodeValue;
						} else if (nodeName.equals("size")) {
							videofile.size = nodeValue;
						} else if (nodeName.equals("playtime")) {
							videofile.playtime = nodeValue;
						} else if (nodeName.equals("uid")) {
							videofile.uid = nodeValue;
						} else if (nodeName.equals("url")) {
							videofile.url = nodeValue;
						} else if (nodeName.equals("subiap")) {
							NodeList files = cond2node.getChildNodes();
							for (k = 0; k < files.getLength(); k++) {
								Node cond2node2 = files.item(k);
								if (cond2node2.getFirstChild() != null) {
									nodeValue = cond2node2.getFirstChild().getNodeValue();
								} else {
									nodeValue = "";
								}
								nodeName = cond2node2.getNodeName();
								if (nodeName.equals("flag")) {
									videofile.iap_flag = nodeValue;
								} else if (nodeName.equals("product_id")) {
									videofile.iap_product_id = nodeValue;
								} else if (nodeName.equals("unitprice")) {
									videofile.iap_unitprice = nodeValue;
								} else if (nodeName.equals("unitprice_dollar")) {
									videofile.iap_unitprice_dollar = nodeValue;
								} else if (nodeName.equals("good_code")) {
									videofile.iap_good_code = nodeValue;
								}
							}
						}
					}
					// Added for every item, even one with no recognized children, in which case
					// all its fields keep their empty defaults.
					videos.add(videofile);
				}
			} // end of for(video nodes count)

			
			categorynodes = doc.getElementsByTagName("libraryskin");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				if (nodeName.equals("top")) {
					NodeList files = condnode.getChildNodes();
					for (k = 0; k < files.getLength(); k++) {
						Node cond2node2 = files.item(k);
						if (cond2node2.getFirstChild() != null) {
							nodeValue = cond2node2.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node2.getNodeName();
						if (nodeName.equals("bg_img")) {
							this.skinlibrary.top_bg_img = nodeValue;
						} else if (nodeName.equals("text_color")) {
							this.skinlibrary.top_text_color = nodeValue;
						}
					}
				} else if (nodeName.equals("list")){
					NodeList files = condnode.getChildNodes();
					for (k = 0; k < files.getLength(); k++) {
						Node cond2node2 = files.item(k);
						if (cond2node2.getFirstChild() != null) {
							nodeValue = cond2node2.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node2.getNodeName();
						if (nodeName.equals("bg_img")) {
							this.skinlibrary.body_bg_img = nodeValue;
						} else if (nodeName.equals("text_color")) {
							this.skinlibrary.body_text_color = nodeValue;
						}
					}						
				}
			} // end of for(libraryskin nodes count)
			
			
			categorynodes = doc.getElementsByTagName("library");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				// Each item becomes one LibraryFile; its nested iap child is read here as a
				// per-entry block.
				if (nodeName.equals("item")) {
					NodeList folder = condnode.getChildNodes();
					LibraryFile libraryfile = new LibraryFile(); 
					for (j = 0; j < folder.getLength(); j++) {
						cond2node = folder.item(j);
						if (cond2node.getFirstChild() != null) {
							nodeValue = cond2node.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node.getNodeName();
						if (nodeName.equals("ais")) {
							libraryfile.ais = nodeValue;
						} else if (nodeName.equals("template")) {
							libraryfile.template = nodeValue;
						} else if (nodeName.equals("skin")) {
							libraryfile.skin = nodeValue;
						} else if (nodeName.equals("app_name")) {
							libraryfile.app_name = nodeValue;
						} else if (nodeName.equals("icon_image")) {
							libraryfile.icon_image = nodeValue;
						} else if (nodeName.equals("iap")) {
							NodeList files = cond2node.getChildNodes();
							for (k = 0; k < files.getLength(); k++) {
								Node cond2node2 = files.item(k);
								if (cond2node2.getFirstChild() != null) {
									nodeValue = cond2node2.getFirstChild().getNodeValue();
								} else {
									nodeValue = "";
								}
								nodeName = cond2node2.getNodeName();
								if (nodeName.equals("flag")) {
									libraryfile.iap_flag = nodeValue;
								} else if (nodeName.equals("product_id")) {
									libraryfile.iap_product_id = nodeValue;
								} else if (nodeName.equals("unitprice")) {
									libraryfile.iap_unitprice = nodeValue;
								} else if (nodeName.equals("unitprice_dollar")) {
									libraryfile.iap_unitprice_dollar = nodeValue;
								} else if (nodeName.equals("good_code")) {
									libraryfile.iap_good_code = nodeValue;
								}
							}
						}
					}
					librarys.add(libraryfile);
				}
			} // end of for(library nodes count)

			
			categorynodes = doc.getElementsByTagName("cartoon");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			// Created once before the loop, so all cartoon items land in this single container
			// rather than in one per item.
			CartoonBooks cartoonbooks = new CartoonBooks();
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				if (nodeName.equals("item")) {
					NodeList folder = condnode.getChildNodes();
					CartoonBook cartoonBook = new CartoonBook(); 
					for (j = 0; j < folder.getLength(); j++) {
						cond2node = folder.item(j);
						if (cond2node.getFirstChild() != null) {
							nodeValue = cond2node.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node.getNodeName();
						if (nodeName.equals("type")) {
							cartoonBook.type = nodeValue;
						} else if (nodeName.equals("src")) {
							cartoonBook.src = nodeValue;
						} else if (nodeName.equals("url")) {
							cartoonBook.url = nodeValue;
						} else if (nodeName.equals("uid")) {
							cartoonBook.uid = nodeValue;
						}
					}
					// Every item adds a CartoonBook, with empty fields when its children are not
					// recognized.
					cartoonbooks.files.add(cartoonBook); 
				}
			} // end of for(cartoon nodes count)
			cartoons.add(cartoonbooks);

			
			categorynodes = doc.getElementsByTagName("magazine");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				// Magazines use folder elements, with their files nested one level deeper inside a
				// files element than album files.
				if (nodeName.equals("folder")) {
					NodeList folder = condnode.getChildNodes();
					AlbumFolder albumFolder = new AlbumFolder(); 
					for (j = 0; j < folder.getLength(); j++) {
						cond2node = folder.item(j);
						if (cond2node.getFirstChild() != null) {
							nodeValue = cond2node.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node.getNodeName();
						if (nodeName.equals("title")) {
							albumFolder.title = nodeValue;
						} else if (nodeName.equals("theme")) {
							albumFolder.theme = nodeValue;
						} else if (nodeName.equals("coverimage")) {
							albumFolder.coverimage = nodeValue;
						} else if (nodeName.equals("files")) {
							NodeList files = cond2node.getChildNodes();
							for (k = 0; k < files.getLength(); k++) {
								Node cond2node2 = files.item(k);
								// Only file elements become entries; whitespace text nodes and
								// other children are skipped by the name check.
								if (cond2node2 != null && cond2node2.getNodeName().equals("file")) {
									NodeList nodefile = cond2node2.getChildNodes();
									AlbumFile albumFile = new AlbumFile();
									for (l = 0; l < nodefile.getLength(); l++) {
										Node cond2node3 = nodefile.item(l);
										if (cond2node3.getFirstChild() != null) {
											nodeValue = cond2node3.getFirstChild().getNodeValue();
										} else {
											nodeValue = "";
										}
										nodeName = cond2node3.getNodeName();
										if (nodeName.equals("name")) {
											albumFile.name = nodeValue;
										} else if (nodeName.equals("caption")) {
											albumFile.caption = nodeValue;
										} else if (nodeName.equals("share")) {
											// Stored raw, without the album mapping of 1 and 0 to
											// on and off; mediatype below is likewise kept as
											// written, and no thumb_ thumbnail is derived.
											albumFile.share = nodeValue;
										} else if (nodeName.equals("mediatype")) {
											albumFile.mediatype = nodeValue;
										} else if (nodeName.equals("thumbnail")) {
											albumFile.thumbnail = nodeValue;
										} else if (nodeName.equals("url")) {
											albumFile.url = nodeValue;
										} else if (nodeName.equals("date")) {
											albumFile.date = nodeValue;
										} else if (nodeName.equals("size")) {
											albumFile.size = nodeValue;
										}
										
									}
									albumFolder.files.add(albumFile);
								}
							}
						}
					}
					// Each folder is added with its own coverimage, unlike albums, whose cover is
					// taken from the first file.
					magazines.add(albumFolder);
				}
			} // end of for(magazine nodes count)

			
			categorynodes = doc.getElementsByTagName("slideinfo");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				if (nodeName.equals("item")) {
					NodeList folder = condnode.getChildNodes();
					for (j = 0; j < folder.getLength(); j++) {
						cond2node = folder.item(j);
						if (cond2node.getFirstChild() != null) {
							nodeValue = cond2node.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node.getNodeName();
						// The type, url and uid branches match these names and do nothing, so only
						// src values reach slideinfos.
						if (nodeName.equals("type")) {
						} else if (nodeName.equals("src")) {
							slideinfos.add(nodeValue);
						} else if (nodeName.equals("url")) {
						} else if (nodeName.equals("uid")) {
						}
					}
				} else if (nodeName.equals("appdesc")) {
					// An appdesc child directly in the slide section sets the description; if
					// there are several, the last one wins.
					slideinfo_appdesc = nodeValue;
				}
			} // end of for(slideinfo nodes count)
				
			
			categorynodes = doc.getElementsByTagName("photo");
			if (categorynodes.item(0) != null) {
				condnodes = categorynodes.item(0).getChildNodes();
			} else {
				condnodes = null;
			}
			for (i = 0; condnodes != null && i < condnodes.getLength(); i++) {
				condnode = condnodes.item(i);
				if (condnode.getFirstChild() != null) {
					nodeValue = condnode.getFirstChild().getNodeValue();
				} else {
					nodeValue = "";
				}
				nodeName = condnode.getNodeName();
				if (nodeName.equals("item")) {
					// Created per item before its children are read and added after them, so
					// photos has one entry for each item no matter how many src children it has.
					Photofile mPhotofile = new Photofile();
					NodeList folder = condnode.getChildNodes();
					for (j = 0; j < folder.getLength(); j++) {
						cond2node = folder.item(j);
						if (cond2node.getFirstChild() != null) {
							nodeValue = cond2node.getFirstChild().getNodeValue();
						} else {
							nodeValue = "";
						}
						nodeName = cond2node.getNodeName();
						if (nodeName.equals("type")) {
						} else if (nodeName.equals("src")) {
							photos_image.add(nodeValue);
							// A null placeholder keeps photos_link the same length as
							// photos_image.
							photos_link.add(null);
						} else if (nodeName.equals("url")) {
						} else if (nodeName.equals("uid")) {
						}
					}
					photos.add(mPhotofile);
				}
			} // end of for(photo nodes count)

		} catch(Exception e) {
			e.printStackTrace();
			// Signals failure to callers of loadXML; both constructors ignore this value.
			return null;
		}
		return this;
	}

	/**
	 * Reads the bookmark file in dir() and rebuilds the bookmarks list from its comma-separated
	 * text, returning the number of entries; a null name selects the file named bookmarks.
	 */
	public int readBookmarkInfoFromFile(String bminfofile)
	{
		String bmfile;
		String[] strlist;
		
		bmfile = bminfofile;
		// With a null name this concatenation produces the text "null" at the end of the path,
		// which the next statement replaces.
		bmfile = dir() + bmfile;
		if (bminfofile == null)
			bmfile = dir() + "bookmarks";
		Log.v(TAG, "readBookmarkInfoFromFile="+bmfile);
		
		// Cleared before the file is opened, so a missing file leaves an empty list and the method
		// returns 0.
		bookmarks = new ArrayList<String>();
		FileInputStream inputstream;
		try {
			inputstream = new FileInputStream(bmfile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return 0;
		}

		String data = GlobalFunctions.convertStreamToString(inputstream);
		// Trailing whitespace such as a final newline is removed so it is not kept in the last
		// entry; for "p3,,p7\n" the split gives p3, an empty string and p7, the empty one is
		// dropped, and the method returns 2.
		data = data.replaceAll("\\s+$", "");
		strlist = data.split(",");
		for (int i = 0; strlist != null && i < strlist.length; i++)
			if (strlist[i].length() > 0) bookmarks.add(strlist[i]);
		return bookmarks.size();
	}

	/**
	 * Writes the bookmarks list as one comma-separated line to a file in dir(), with a null name
	 * selecting bookmarks, and returns the byte count written or a negative code on failure.
	 */
	public int writeBookmarInfoToFile(String bminfofile)
	{
		String bmfile;
		String datastr;
		byte[] buffer;
		
		bmfile = bminfofile;
		bmfile = dir() + bmfile;
		if (bminfofile == null)
			bmfile = dir() + "bookmarks";
		Log.v(TAG, "writeBookmarInfoToFile="+bmfile);
		datastr = "";
		// Joins entries with commas and no trailing comma: p3 and p7 become "p3,p7". An empty list
		// yields an empty string, because the loop bound is -1 and the size test below fails.
		for (int i = 0; i < bookmarks.size()-1; i++)
			datastr = datastr + bookmarks.get(i) + ",";
		if (bookmarks.size() > 0)
			datastr = datastr + bookmarks.get(bookmarks.size()-1);
		// Encoded with the platform default charset; the return value is this byte count, not the
		// number of bookmarks, so "p3,p7" returns 5.
		buffer = datastr.getBytes();
		try {
			// Opened without append, so the existing file is replaced by the new list rather than
			// added to.
			FileOutputStream save = new FileOutputStream(bmfile);
			save.write(buffer, 0, buffer.length);
			save.flush();
			save.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "writeBookmarInfoToFile:FileNotFoundException "+e.toString());
			return -2;
		} catch (IOException e) {
			Log.e(TAG, "writeBookmarInfoToFile:IOException "+e.toString());
			return -1;
		}
    	// An empty bookmark list writes an empty file and returns 0, which
    	// readBookmarkInfoFromFile reads back as an empty list.
    	return buffer.length;
	}
}
