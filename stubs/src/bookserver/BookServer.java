// A stand-in for the app's outside book server, for tests and tries. It is not the real server: it
// answers what the app's callers (Data, SiteUtil, checkUpdate, SearchResult, BookCorp, WebPage,
// GifUtil, BookImage) ask for, computing every reply from the data set in stubs/data/books.txt.
// The app reaches it only through the JVM proxy settings (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=PORT), so it answers by path and query whatever the host name.
// Run on its own: java stubs/src/bookserver/BookServer.java [port]   (default port 18080)
// From tests: BookServer s = BookServer.start(port); ... s.stop();   BookServer.feedback() lists
// the feedback texts (fucid=504) received so far.
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class BookServer {
	static final String ITEM = "<item>", SPLIT = "<split>", COUNT = "<count>";
	static final String COVER_HOST = "app1.books.example";
	private static final List<String> FEEDBACK = new CopyOnWriteArrayList<>();

	record Cls(int id, String name, String colour) {}
	record Site(int id, String name, String host, String tops, String font, String filter, int date) {}
	static class Book {
		int id, cls, site, reads;
		String name, author, state, updated, intro;
		List<Chapter> chapters = new ArrayList<>();
		Chapter last() { return chapters.get(chapters.size() - 1); }
	}
	static class Chapter {
		int id, number, pages; // pages > 0: an image chapter
		String name, text;
		Book book;
	}

	final Map<Integer, Cls> classes = new TreeMap<>();
	final Map<Integer, Site> sites = new TreeMap<>();
	final Map<Integer, Book> books = new TreeMap<>();
	final Map<Integer, Chapter> chapters = new HashMap<>();
	final Map<String, List<Integer>> ranks = new HashMap<>();
	String[] update, corp;
	private HttpServer server;
	private ExecutorService pool;

	/** Loads the data set and serves on 127.0.0.1:port (0 picks a free port, see port()). */
	public static BookServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		BookServer s = new BookServer();
		s.load(dataFile());
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", s::handle);
		s.pool = Executors.newCachedThreadPool();
		s.server.setExecutor(s.pool);
		s.server.start();
		return s;
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The feedback texts (fucid=504, "cnt" URL-decoded) received so far, oldest first. */
	public static List<String> feedback() { return FEEDBACK; }

	public static void main(String[] args) throws IOException {
		BookServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("Book server stand-in on 127.0.0.1:" + s.port() + " (" + s.books.size() + " books)");
	}

	static Path dataFile() {
		String p = System.getProperty("bookserver.data");
		if (p != null) return Path.of(p);
		for (String c : new String[] {"stubs/data/books.txt", "data/books.txt", "../data/books.txt", "../../data/books.txt"})
			if (Files.exists(Path.of(c))) return Path.of(c);
		throw new IllegalStateException("stubs/data/books.txt not found; set -Dbookserver.data=PATH");
	}

	void load(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.replace("\\n", "\n").split("\t", -1);
			switch (f[0]) {
			case "class" -> classes.put(num(f[1]), new Cls(num(f[1]), f[2], f[3]));
			case "site" -> sites.put(num(f[1]), new Site(num(f[1]), f[2], f[3], f[4], f[5], f[6], num(f[7])));
			case "book" -> addBook(num(f[1]), f[2], f[3], num(f[4]), num(f[5]), f[6], num(f[7]), f[8], f[9]);
			case "chapter" -> addChapter(num(f[1]), num(f[2]), f[3], f[4], 0);
			case "image" -> addChapter(num(f[1]), num(f[2]), f[3], "", num(f[4]));
			case "chapters" -> {
				for (int n = num(f[2]); n <= num(f[3]); n++)
					addChapter(num(f[1]), n, String.format(f[4], n), String.format(f[5], n), 0);
			}
			case "books" -> {
				for (int id = num(f[1]); id <= num(f[2]); id++) {
					int n = id - num(f[1]) + 1;
					addBook(id, String.format(f[5], n), String.format(f[6], n), num(f[3]), num(f[4]), f[7], 0, f[8], String.format(f[9], n));
					addChapter(id, 1, String.format(f[10], n), String.format(f[11], n), 0);
				}
			}
			case "rank" -> ranks.put(f[1] + "/" + f[2], List.of(f[3].split(",")).stream().map(BookServer::num).toList());
			case "update" -> update = f;
			case "corp" -> corp = f;
			default -> throw new IllegalArgumentException("unknown record: " + line);
			}
		}
		for (Book b : books.values()) b.chapters.sort(Comparator.comparingInt(c -> c.number));
	}

	void addBook(int id, String name, String author, int cls, int site, String state, int reads, String updated, String intro) {
		Book b = new Book();
		b.id = id; b.name = name; b.author = author; b.cls = cls; b.site = site;
		b.state = state; b.reads = reads; b.updated = updated; b.intro = intro;
		books.put(id, b);
	}

	void addChapter(int bookId, int number, String name, String text, int pages) {
		Chapter c = new Chapter();
		c.book = books.get(bookId);
		c.id = bookId * 1000 + number; c.number = number; c.name = name; c.text = text; c.pages = pages;
		c.book.chapters.add(c);
		chapters.put(c.id, c);
	}

	void handle(HttpExchange ex) throws IOException {
		// A proxied request carries the whole URL ("http://host/apps.aspx?.."), a direct one only
		// the path; getPath() and getRawQuery() give the same for both.
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		int code = 200;
		String type = "text/plain; charset=utf-8";
		byte[] body;
		Matcher m;
		try {
			if (path.equals("/apps.aspx")) {
				if ("POST".equals(ex.getRequestMethod()))
					q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				String reply = apps(q);
				// the feedback reply is plain text, all others Base64 of UTF-8 text
				body = reply == null ? null : num(q.get("fucid")) == 504 ? reply.getBytes(StandardCharsets.UTF_8) : base64(reply);
			} else if (path.equals("/booksearch.aspx")) {
				type = "text/html; charset=utf-8";
				body = search(q.getOrDefault("key", ""), "2".equals(q.get("kt"))).getBytes(StandardCharsets.UTF_8);
			} else if ((m = Pattern.compile("/book/(\\d+)/(\\d+)\\.html").matcher(path)).matches() && chapters.containsKey(num(m.group(2)))) {
				type = "text/html; charset=utf-8";
				body = sourcePage(chapters.get(num(m.group(2)))).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/corp/embedded.html")) {
				type = "text/html; charset=utf-8";
				body = html(corp[1], "<h1>" + corp[1] + "</h1>" + paragraphs(corp[2])).getBytes(StandardCharsets.UTF_8);
			} else if ((m = Pattern.compile("/cover/(\\d+)\\.png").matcher(path)).matches() && books.containsKey(num(m.group(1)))) {
				type = "image/png";
				Color c = Color.decode(classes.get(books.get(num(m.group(1))).cls).colour());
				body = png(90, 120, new Color(0xf0ece0), c, 10, 10, 70, 100);
			} else if ((m = Pattern.compile("/pic/(\\d+)/(\\d+)\\.png").matcher(path)).matches() && chapters.containsKey(num(m.group(1)))
					&& num(m.group(2)) >= 1 && num(m.group(2)) <= chapters.get(num(m.group(1))).pages) {
				// A page taller than a screen, with one shape (shorter than a screen) for GifUtil
				// to find: font colour on the site's first filter colour.
				type = "image/png";
				Site s = sites.get(chapters.get(num(m.group(1))).book.site);
				body = png(300, 1000, Color.decode(s.filter().split(",")[0]), Color.decode(s.font()), 20, 60, 260, 120 + 40 * num(m.group(2)));
			} else {
				body = null;
			}
			if (body == null) code = 404;
		} catch (RuntimeException e) {
			code = 500;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The apps.aspx replies by fucid, as plain text before Base64; null for an unknown fucid. */
	String apps(Map<String, String> q) {
		switch (num(q.get("fucid"))) {
		case 1: { // updates: books whose last chapter is newer than the one given
			String[] bids = q.getOrDefault("bids", "").split(","), aids = q.getOrDefault("aids", "").split(",");
			List<String> items = new ArrayList<>();
			for (int i = 0; i < bids.length; i++) {
				Book b = books.get(num(bids[i]));
				if (b == null || b.last().id <= (i < aids.length ? num(aids[i]) : 0)) continue;
				Chapter l = b.last();
				items.add(join(b.id, l.id, l.name, l.pages > 0 ? l.name : l.text.split("\n")[0], b.updated, b.state,
						b.chapters.size(), length(b), 1));
			}
			return String.join(ITEM, items);
		}
		case 2: // most read books
			return byReads(books.values().stream().filter(b -> b.reads > 0)).limit(10)
					.map(b -> join(b.id, b.name, b.author, classes.get(b.cls).name())).collect(Collectors.joining(ITEM));
		case 3: // famous sites
			return sites.values().stream().map(s -> join(s.id(), s.name(), s.tops())).collect(Collectors.joining(ITEM));
		case 4: // a site's ranking: otype 1 week, 2 month, 0 total
			return ranks.getOrDefault(q.get("sid") + "/" + num(q.get("otype")), List.of()).stream().map(books::get)
					.map(b -> join(b.name, b.author, classes.get(b.cls).name())).collect(Collectors.joining(ITEM));
		case 5: // classes, each with its three most read book names
			return classes.values().stream().map(c -> c.id() + SPLIT + c.name() + byReads(books.values().stream().filter(b -> b.cls == c.id()))
					.limit(3).map(b -> SPLIT + b.name).collect(Collectors.joining())).collect(Collectors.joining(ITEM));
		case 6: { // a class's books: all by id with state=all, else the hot ones (read at all) by reads
			int cid = num(q.get("cid"));
			List<String> items = ("all".equals(q.get("state")) ? books.values().stream().filter(b -> b.cls == cid)
					: byReads(books.values().stream().filter(b -> b.cls == cid && b.reads > 0)))
					.map(b -> join(b.id, b.name, b.author)).toList();
			return page(items, q);
		}
		case 7: { // book details, 13 fields
			Book b = books.get(num(q.get("bid")));
			if (b == null) return "";
			return join(b.id, b.name, "http://" + COVER_HOST + "/cover/" + b.id + ".png", b.cls, classes.get(b.cls).name(), b.author,
					b.state, b.last().id, b.last().name, b.updated, b.intro, b.chapters.get(0).id, b.chapters.size());
		}
		case 8: { // a book's chapter list
			Book b = books.get(num(q.get("bid")));
			return b == null ? "" : page(b.chapters.stream().map(c -> join(c.id, c.name)).toList(), q);
		}
		case 9: { // a chapter: 12 fields, 13 for an image chapter (state "1")
			Chapter c = chapters.get(num(q.get("aid")));
			if (c == null) return "";
			List<Chapter> all = c.book.chapters;
			int i = all.indexOf(c);
			String site = "http://" + sites.get(c.book.site).host();
			String reply = join(c.book.site, c.book.id, c.id, c.name, c.text.replace("\n", "<br>"),
					site + "/book/" + c.book.id + "/" + c.id + ".html", c.text.length(), c.pages > 0 ? "1" : "0", 1, i + 1,
					i > 0 ? all.get(i - 1).id : 0, i < all.size() - 1 ? all.get(i + 1).id : 0);
			for (int n = 1; n <= c.pages; n++)
				reply += (n == 1 ? SPLIT : "<br>") + site + "/pic/" + c.id + "/" + n + ".png";
			return reply;
		}
		case 12: { // all chapter ids of a book
			Book b = books.get(num(q.get("bid")));
			return b == null ? "" : b.chapters.stream().map(c -> String.valueOf(c.id)).collect(Collectors.joining(","));
		}
		case 504: // feedback
			FEEDBACK.add(q.getOrDefault("cnt", ""));
			return "ok";
		case 505: // update info: version id, name, notes, download address
			return join(update[1], update[2], update[3], update[4]);
		case 506: { // site colours newer than date
			int date = num(q.get("date"));
			return sites.values().stream().filter(s -> s.date() > date).map(s -> join(s.id(), s.font(), s.filter(), s.date()))
					.collect(Collectors.joining(ITEM));
		}
		default:
			return null;
		}
	}

	String search(String key, boolean byAuthor) {
		List<Book> found = books.values().stream().filter(b -> (byAuthor ? b.author : b.name).contains(key)).toList();
		StringBuilder sb = new StringBuilder("<p id=\"key\"></p>\n<ul>\n");
		for (Book b : found)
			sb.append("<li><a href=\"javascript:controller.openBook(").append(b.id).append(")\">").append(b.name)
					.append("</a> ").append(b.author).append(" [").append(classes.get(b.cls).name()).append("] ").append(b.state).append("</li>\n");
		sb.append("</ul>\n<script>\ndocument.getElementById('key').innerHTML = ").append(byAuthor ? "'作者：'" : "'书名：'")
				.append(" + window.controller.decodeString('").append(Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8)))
				.append("');\nwindow.controller.setCount(").append(found.size()).append(");\n</script>");
		return html("搜索结果", sb.toString());
	}

	String sourcePage(Chapter c) {
		String body = "<h1>" + c.name + "</h1>\n<p>" + c.book.name + " " + c.book.author + "</p>\n" + paragraphs(c.text);
		for (int n = 1; n <= c.pages; n++)
			body += "<p><img src=\"/pic/" + c.id + "/" + n + ".png\"></p>\n";
		return html(c.book.name + " " + c.name, body);
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
	}

	static String paragraphs(String text) {
		return text.isEmpty() ? "" : "<p>" + String.join("</p>\n<p>", text.split("\n")) + "</p>\n";
	}

	static java.util.stream.Stream<Book> byReads(java.util.stream.Stream<Book> s) {
		return s.sorted(Comparator.comparingInt((Book b) -> -b.reads).thenComparingInt(b -> b.id));
	}

	static int length(Book b) {
		return b.chapters.stream().mapToInt(c -> c.text.getBytes(StandardCharsets.UTF_8).length).sum();
	}

	static String page(List<String> items, Map<String, String> q) {
		int size = Math.max(1, q.containsKey("psize") ? num(q.get("psize")) : 50), p = Math.max(1, num(q.get("p")));
		int from = Math.min(items.size(), (p - 1) * size), to = Math.min(items.size(), p * size);
		return String.join(ITEM, items.subList(from, to)) + COUNT + (items.size() + size - 1) / size;
	}

	static String join(Object... fields) {
		return java.util.Arrays.stream(fields).map(String::valueOf).collect(Collectors.joining(SPLIT));
	}

	static byte[] base64(String text) {
		return Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] png(int w, int h, Color bg, Color fg, int x, int y, int x2, int y2) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setColor(fg);
		g.fillRect(x, y, x2 - x, y2 - y);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	static Map<String, String> params(String query) {
		Map<String, String> q = new HashMap<>();
		if (query == null) return q;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
		}
		return q;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) { // a raw "%" in free text
			return s;
		}
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
