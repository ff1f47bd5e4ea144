/*
 * Parses a document whose root element is prtg into a map from child tag name to that child's
 * text, keeping only version and result children and skipping every other subtree. parse sets up a
 * namespace-unaware pull parser, and it returns null on malformed XML or read errors.
 */
package com.telnedor.prtgandroid.network;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
	private static final String TAG_PRTG = "prtg";
	private static final String TAG_VERSION = "version";
	public static final String TAG_RESULT = "result";

	// We don't use namespaces
	private static final String ns = null;

	/**
	 * Ends on the root's END_TAG; a repeated tag overwrites its earlier value. A root not named
	 * prtg makes require throw, and parse turns that into null.
	 */
	private Map readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
		Map results = new HashMap<>();

		parser.require(XmlPullParser.START_TAG, ns, TAG_PRTG);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String name = parser.getName();
			String result = null;

			if (name.equals(TAG_VERSION))
				result = readVersion(parser);
			else if (name.equals(XmlParser.TAG_RESULT))
				result = readResult(parser);
			else {
				skip(parser);
				continue;
			}

			results.put(name, result);
		}

		return results;
	}

	private String readResult(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, XmlParser.TAG_RESULT);
		String result = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, XmlParser.TAG_RESULT);
		return result;
	}

	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			// Moves onto the element's END_TAG so that the caller's require check passes; an empty
			// element returns "".
			parser.nextTag();
		}
		return result;
	}

	private String readVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, TAG_VERSION);
		String result = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, TAG_VERSION);
		return result;
	}

	private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Starts at 1 for the START_TAG already reached; for example, <a><b/></a> goes to 2, then
		// 1, then 0, and stops on </a>.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	public Map parse(InputStream inputStream) throws IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();
			return readFeed(parser);
		} catch (XmlPullParserException e) {
			// malformed XML yields null
		} catch (IOException e) {
			// read errors yield null
		} finally {
			// The stream is closed on every path, and an IOException from close propagates to the
			// caller.
			inputStream.close();
		}

		return null;
	}
}
