/*
 * Stand-in for the phone's JSR-75 PIM (MicroEmulator has none): one contact of the contact list.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
}
