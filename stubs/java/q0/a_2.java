// Stand-in for the watch build's renamed JSON array, handing on to the served Gson: size(), and o(i)
// its i-th value.
package q0;

import com.google.gson.JsonArray;

public class a_2 {
    private final JsonArray json;

    a_2(JsonArray json) {
        this.json = json;
    }

    public int size() {
        return json.size();
    }

    public Element o(int i) {
        return new Element(json.get(i));
    }
}
