// Stand-in for Play services' remote-call callback: runs a call with a client and a completion source.
package adapters;

public interface Component {
    void accept(Object client, Object source);
}
