// Stand-in for the watch build's renamed JSON object, handing on to the served Gson: q(name) tells
// whether it has the member, p(name) gives it.
package q0;

import com.google.gson.JsonObject;

public class e_2 {
    private final JsonObject json;

    e_2(JsonObject json) {
        this.json = json;
    }

    public boolean q(String name) {
        return json.has(name);
    }

    public Element p(String name) {
        return new Element(json.get(name));
    }
}
