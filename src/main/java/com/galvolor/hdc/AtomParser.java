/*
 * Reads an Atom/OPDS XML feed from a stream into a Feed object using a pull parser. `parse`
 * positions the parser on the root element and hands it to `readFeed`, which sends each top-level
 * child to a reader and skips unknown ones. Entries go through `readEntry`, and `isValid` drops
 * placeholder entries. Every reader starts on its element's START_TAG and must finish on the
 * matching END_TAG, because the enclosing while-loops stop at the first END_TAG they reach. The
 * input stream is closed in all cases, including when parsing throws.
 */
package com.galvolor.hdc;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AtomParser {
    public  static class Entry {
        public String title;
        public String author;
        public List<String> tags; // e.g., 偵探推理
        public String category; // label of the "free" category

        public String coverImageUrl;
        public String thumbUrl;
        public String summary;
        public List<Link> links;

        /**
         * Rejects an entry whose title is the fixed marker string, or whose only link is the fixed
         * search link. A null title would throw here.
         */
        public boolean isValid() {
            if (this.title.equals("[無]")) {
                return false;
            }
            if (this.links.size() == 1) {
                String HD_SEARCH_LINK = "https://cse.google.com/cse?cx=YOUR_SEARCH_ENGINE_ID&q=%E5%85%B8%E8%97%8F%E7%89%88";
                if (this.links.get(0).href.equals(HD_SEARCH_LINK)) {
                    return false;
                }
            }
            return true;
        }
    }
    public static class Link {
        public String relType;
        public String href;
        public String type;
        public String title;
    }

    public  static class Feed {
        public List<Entry> entries = new ArrayList<>();
        public Feed nextFeed;

        public String title;
        public String author;

        public URI uri;
        public Link nextLink;
        public Link searchLink;
    }

    // We don't use namespaces
    private static final String namespace = null;

    /**
     * A null encoding lets the parser detect it from the document, and nextTag moves past the
     * prolog to the root element.
     */
    public void parse(InputStream inputStream, Feed feed) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, null);
            parser.nextTag();
            readFeed(parser, feed);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    private void readFeed(XmlPullParser parser, Feed feed) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "feed");

        // Ends at </feed> only because every child's END_TAG has already been consumed by its
        // reader or by skip.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "entry":
                    final Entry entry = readEntry(parser);
                    if (entry.isValid()) {
                        feed.entries.add(entry);
                    }
                    break;

                case "link":
                    final Link link = readLink(parser);
                    // Only "search" and "next" links are kept; other feed-level links are read and
                    // dropped.
                    if ("search".equals(link.relType)) {
                        feed.searchLink = link;
                    }
                    else if ("next".equals(link.relType)) {
                        feed.nextLink = link;
                    }
                    break;

                case "author":
                    feed.author = readAuthor(parser);
                    break;
                case "title":
                    feed.title = readText(parser, "title");
                    break;

                default:
                    skip(parser);
                    break;
            }
        }
    }

    private Entry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "entry");
        final Entry entry = new Entry();
        entry.links = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Repeated elements overwrite earlier ones, so the last title, summary, author or
            // category wins; a later non-free category resets category to null.
            switch (parser.getName()) {
                case "title":
                    entry.title = readText(parser, "title");
                    break;
                case "summary":
                    entry.summary = readText(parser, "summary");
                    break;
                case "author":
                    entry.author = readAuthor(parser);
                    break;
                case "category":
                    entry.category = readCategory(parser);
                    break;
                case "link":
                    final Link link = readLink(parser);
                    // A thumbnail link sets thumbUrl and is kept out of links; all other links are
                    // kept in document order.
                    if (relTypeIsThumb(link.relType)) {
                        entry.thumbUrl = link.href;
                    }
                    else {
                        entry.links.add(link);
                    }
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return entry;
    }

    private String readText(XmlPullParser parser, final String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        final String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, tag);
        return text;
    }

    /**
     * Takes the author from its text or from a <name> child. Any other children are skipped until
     * </author>.
     */
    private String readAuthor(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "author");

        String author = null;
        int nextTag = parser.next();
        // Leading whitespace is passed over, so "<author> <name>X</name></author>" still yields X.
        if (nextTag == XmlPullParser.TEXT && parser.isWhitespace()) {
            nextTag = parser.nextTag();
        }
        if (nextTag == XmlPullParser.TEXT) {
            author = parser.getText();
            nextTag = parser.nextTag();
        }
        else if (nextTag == XmlPullParser.START_TAG && parser.getName().equals("name")) {
            author = readText(parser, "name");
            nextTag = parser.nextTag();
        }

        // Skips any child elements left after the text or name, leaving the parser on </author>;
        // if neither was found the result is null.
        skipRestTags(parser, nextTag);

        parser.require(XmlPullParser.END_TAG, namespace, "author");
        return author;
    }

    private String readCategory(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "category");

        String category = null;
        // Only a category whose term is "free" yields its label; any other term returns null.
        final String term = parser.getAttributeValue(null, "term");
        if (term.equals("free")) {
            category = parser.getAttributeValue(null, "label");
        }
        // Expects the element to be empty apart from whitespace; any child element fails the
        // require that follows.
        parser.nextTag();

        parser.require(XmlPullParser.END_TAG, namespace, "category");
        return category;
    }

    private boolean relTypeIsThumb(final String relType) {
        if (!UtilString.isEmpty(relType)) {
            return relType.equals("http://opds-spec.org/opds-cover-image-thumbnail");
        }
        return false;
    }
    private Link readLink(XmlPullParser parser) throws IOException, XmlPullParserException {
        final Link link = new Link();
        parser.require(XmlPullParser.START_TAG, namespace, "link");
        // Attributes that are absent come back as null.
        link.relType = parser.getAttributeValue(null, "rel");
        link.href = parser.getAttributeValue(null, "href");
        link.title = parser.getAttributeValue(null, "title");
        link.type = parser.getAttributeValue(null, "type");
        // skip uninteresting part
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, namespace, "link");

        return link;
    }

    /**
     * Returns "" for an element with no text, e.g. <title/>, where next() already lands on the end
     * tag. With text present, nextTag moves on to the closing tag.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private void skipRestTags(XmlPullParser parser, int nextTag) throws XmlPullParserException, IOException {
        // Stops at the first END_TAG, which is the enclosing element's closing tag.
        for (; nextTag == XmlPullParser.START_TAG; nextTag = parser.nextTag()) {
            // ignore extra tags
            final String tag = parser.getName();
            parser.require(XmlPullParser.START_TAG, namespace, tag);
            skip(parser);
        }
    }

    /**
     * Counts nesting to consume a whole subtree: for <a><b/></a> the depth goes 1, 2, 1, 0 and the
     * parser stops on </a>.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }
}
