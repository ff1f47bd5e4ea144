// Stand-in for the watch build's renamed result callback: a(result) gets a call's result.
package y;

public interface j_2 {
    void a(i_2 result);
}
