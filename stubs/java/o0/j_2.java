// Stand-in for the watch build's renamed node: a() its id.
package o0;

public class j_2 {
    private final String id;

    j_2(String id) {
        this.id = id;
    }

    public String a() {
        return id;
    }
}
