/*
 * A library-pager tab with a fixed id, stored name and shown title, and an on/off flag that stays
 * mutable. The flag changes through setEnabled while the other fields never do.
 */
package us.music.model;

/**
 * One tab of the library pager: its id (which page it is), the name it is stored under in
 * "choose_tab", the title it shows and whether it is on.
 */
public class LibraryItem {
    private final int id;
    private final String name;
    private final String title;
    /**
     * The only mutable field; the tab chooser changes it through setEnabled.
     */
    private boolean enabled;

    public LibraryItem(int id, String name, String title, boolean enabled) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
