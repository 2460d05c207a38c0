/*
 * Stand-in for the phone's JSR-75 PIM (MicroEmulator has none): a list of PIM items.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    Enumeration itemsByCategory(String category) throws PIMException;

    String[] getCategories() throws PIMException;

    void close() throws PIMException;
}
