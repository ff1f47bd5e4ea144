// Stand-in for the watch build's renamed JSON parser: b(text) parses the text with the served Gson.
package q0;

import com.google.gson.JsonParser;

public class g_2 {
    public Element b(String text) {
        return new Element(JsonParser.parseString(text));
    }
}
