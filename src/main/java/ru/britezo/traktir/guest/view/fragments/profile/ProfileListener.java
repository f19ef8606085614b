/*
 * Implemented by a component able to refresh the profile drawer.
 */
package ru.britezo.traktir.guest.view.fragments.profile;

public interface ProfileListener {

    public void refreshProfileDrawer();
}
