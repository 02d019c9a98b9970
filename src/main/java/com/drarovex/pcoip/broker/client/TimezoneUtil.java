/*
 * Maps a time zone ID to a second name read from an XML stream, using each mapZone inside
 * mapTimezones inside windowsZones, with its type attribute as key and its other attribute as
 * value. The stream is parsed lazily on the first lookup and at most once. Unknown IDs and parse
 * failures both yield an empty string, never null.
 */
package com.drarovex.pcoip.broker.client;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TimezoneUtil
{
    /**
     * Consumed by the first parse; it is neither reset nor closed here.
     */
    private final InputStream timezoneXml;
    /**
     * Null until the first lookup, never null afterwards, even when parsing failed.
     */
    private HashMap<String, String> timezoneMap;

    public TimezoneUtil(InputStream timezoneXml)
    {
        this.timezoneXml = timezoneXml;
    }

    private void parseTimezoneXml()
    {
        if (timezoneMap == null) {

            // Created before parsing, so after an exception the map keeps the entries stored so
            // far and no retry happens.
            this.timezoneMap = new HashMap<String, String>();

            try {
                final DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
                final DocumentBuilder db = dbf.newDocumentBuilder();
                final Document document = db.parse(this.timezoneXml);
                final NodeList windowsZones = document.getElementsByTagName("windowsZones");

                for (int i = 0; i < windowsZones.getLength(); i++) {

                    final NodeList mapTimezones =
                            ((Element) windowsZones.item(i))
                                    .getElementsByTagName("mapTimezones");

                    for (int j = 0; j < mapTimezones.getLength(); j++) {

                        final NodeList mapZones =
                                ((Element) mapTimezones.item(j))
                                        .getElementsByTagName("mapZone");

                        for (int k = 0; k < mapZones.getLength(); k++) {

                            final Element e = ((Element) mapZones.item(k));
                            // Per DOM, getAttribute returns an empty string for an absent
                            // attribute, so such entries pass the null check below with empty keys
                            // or values.
                            final String timezone = e.getAttribute("type");
                            final String windowsTimezone = e
                                    .getAttribute("other");

                            if ((windowsTimezone != null)
                                    && (timezone != null)) {
                                Log.v(this.getClass().getSimpleName(),
                                        "Mapped timezone: " + timezone + " -> "
                                                + windowsTimezone);
                                // A repeated type overwrites the earlier value; the whole type
                                // string is the key, unsplit.
                                timezoneMap.put(timezone, windowsTimezone);
                            }
                        }
                    }
                }
            } catch (final IOException e) {
                Log.e(this.getClass().getSimpleName(),
                        "Failed to parse timezone mapping XML due to I/O error: "
                                + e);
            } catch (final ParserConfigurationException e) {
                Log.e(this.getClass().getSimpleName(),
                        "Failed to parse timezone mapping XML due to parser configuration: "
                                + e);
            } catch (final SAXException e) {
                Log.e(this.getClass().getSimpleName(),
                        "Failed to parse timezone mapping XML: " + e);
            }
        }
    }

    public String getWindowsTimezone(String androidTimezone)
    {
        parseTimezoneXml();

        // For example, after a mapZone with type Europe/Paris, looking up Europe/Paris returns
        // that element's other value.
        String res = this.timezoneMap.get(androidTimezone);

        if (res == null) {
            res = "";
        }

        return res;
    }

    /**
     * Uses the default TimeZone ID, so the result follows the default in effect at call time.
     */
    public String getWindowsTimezone()
    {
        return getWindowsTimezone(TimeZone.getDefault().getID());
    }
}
