/*
 * Mutable record whose fields start as false, an empty string and zero.
 */
package ru.britezo.traktir.guest.database.helpers;

public class RegistrationInfo {
    public boolean regSuccessful = false;
    public String WSAdress = "";
    public int WSPort = 0;
}
