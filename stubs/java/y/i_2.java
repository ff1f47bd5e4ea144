// Stand-in for the watch build's renamed result of a Play services call: i() gives its status,
// whose l() tells whether the call succeeded and k() its message (the served Status's).
package y;

public class i_2 {
    private final com.google.android.gms.common.api.Status status;

    public i_2(com.google.android.gms.common.api.Status status) {
        this.status = status;
    }

    public Status i() {
        return new Status();
    }

    public class Status {
        public boolean l() {
            return status.isSuccess();
        }

        public String k() {
            return status.getStatusMessage();
        }
    }
}
