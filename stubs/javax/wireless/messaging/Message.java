// Stand-in written for this project: the JSR-120 members the game calls.
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
