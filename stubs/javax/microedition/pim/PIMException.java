/*
 * Stand-in for the phone's JSR-75 PIM (MicroEmulator has none): the checked exception of its calls.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
