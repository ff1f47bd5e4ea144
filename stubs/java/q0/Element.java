// Stand-in for the watch build's JSON value (its renamed name is not in the code), handing on to the
// served Gson: f() as an object, e() as an array, i() a string, d() an int, h() a long, a() a boolean.
package q0;

import com.google.gson.JsonElement;

public class Element {
    private final JsonElement json;

    Element(JsonElement json) {
        this.json = json;
    }

    public e_2 f() {
        return new e_2(json.getAsJsonObject());
    }

    public a_2 e() {
        return new a_2(json.getAsJsonArray());
    }

    public String i() {
        return json.getAsString();
    }

    public int d() {
        return json.getAsInt();
    }

    public long h() {
        return json.getAsLong();
    }

    public boolean a() {
        return json.getAsBoolean();
    }
}
